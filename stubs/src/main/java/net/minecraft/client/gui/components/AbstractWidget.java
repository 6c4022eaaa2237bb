// Stand-in for Minecraft's AbstractWidget (not the real game code): a box with a message that can be active, visible and focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
	private int x;
	private int y;
	protected int width;
	protected int height;
	private Component message;
	public boolean active = true;
	public boolean visible = true;
	private boolean focused;

	protected AbstractWidget(int x, int y, int width, int height, Component message) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	public int getX() { return x; }
	public int getY() { return y; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public void setX(int x) { this.x = x; }
	public void setY(int y) { this.y = y; }
	public void setWidth(int width) { this.width = width; }
	public Component getMessage() { return message; }
	public void setMessage(Component message) { this.message = message; }

	@Override
	public boolean isFocused() { return focused; }

	@Override
	public void setFocused(boolean focused) { this.focused = focused; }

	@Override
	public boolean isMouseOver(double mouseX, double mouseY) {
		return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
	}

	/** A left click inside the widget calls onClick. */
	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// A left click on an active, visible widget runs onClick with no click sound, unlike
		// Minecraft, whose widgets play the button sound before onClick.
		if (event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
		onClick(event);
		return true;
	}

	public void onClick(MouseButtonEvent event) {}

	// host: draws the widget when visible.
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		if (visible) extractWidgetRenderState(g, mouseX, mouseY, partialTick);
	}

	protected abstract void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);
}
