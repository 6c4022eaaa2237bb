// Stand-in for Minecraft's NoteBlock (not the real game code): a block with instrument, note and powered properties.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

/**
 * Placing, using or powering this block does nothing here, unlike Minecraft, where it plays its
 * note.
 */
public class NoteBlock extends Block {
	public static final EnumProperty<NoteBlockInstrument> INSTRUMENT = EnumProperty.create("instrument", NoteBlockInstrument.class);
	public static final IntegerProperty NOTE = IntegerProperty.create("note", 0, 24);
	public static final BooleanProperty POWERED = BooleanProperty.create("powered");

	public NoteBlock(Properties properties) {
		super(properties);
		registerDefaultState(defaultBlockState().setValue(INSTRUMENT, NoteBlockInstrument.HARP).setValue(NOTE, 0).setValue(POWERED, false));
	}
}
