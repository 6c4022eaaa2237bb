// Stand-in for Minecraft's TooltipComponent (not the real game code): data for an image drawn inside a tooltip.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
