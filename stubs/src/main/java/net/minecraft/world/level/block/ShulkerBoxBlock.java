// Stand-in for Minecraft's ShulkerBoxBlock (not the real game code): a shulker box block with an optional dye colour.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public class ShulkerBoxBlock extends Block {
	private final DyeColor color;

	public ShulkerBoxBlock(DyeColor color, Properties properties) {
		super(properties);
		this.color = color;
	}

	public DyeColor getColor() { return color; }
}
