// Stand-in for Minecraft's TooltipFlag (not the real game code): normal or advanced (F3+H) tooltips.
package net.minecraft.world.item;

public interface TooltipFlag {
	TooltipFlag NORMAL = () -> false;
	TooltipFlag ADVANCED = () -> true;

	boolean isAdvanced();
}
