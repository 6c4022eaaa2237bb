// Stand-in for Minecraft's ClientTooltipComponent (not the real game code): a block of a tooltip with a size and an image part.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface ClientTooltipComponent {
	int getHeight(Font font);

	int getWidth(Font font);

	default void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor g) {}
}
