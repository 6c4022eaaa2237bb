// Stand-in for Minecraft's BlockItem (not the real game code): an item that places a block.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
	private Block block;

	public BlockItem(Block block, Properties properties) {
		super(properties);
		this.block = block;
	}

	/** The block given, else (Items' block items) the block registered under this item's id. */
	public Block getBlock() {
		// Lazy lookup; Minecraft's block is set at construction.
		if (block == null) block = BuiltInRegistries.BLOCK.getValue(id());
		return block;
	}

	@Override
	public String getDescriptionId() { return "block." + id().toString().replace(':', '.'); }
}
