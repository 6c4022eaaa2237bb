// Stand-in for Minecraft's BlockState (not the real game code): a block with its property values.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
	public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
		super(owner, values);
	}

	// host: a copy of this state with one property set
	public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
		// Accepts unknown properties and values; Minecraft throws.
		Map<Property<?>, Comparable<?>> copy = new HashMap<>(values);
		copy.put(property, value);
		return new BlockState(owner, copy);
	}
}
