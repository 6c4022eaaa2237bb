// Stand-in for Blaze3D's Window (not the real game code): the GUI scale and scaled size the host sets.
package com.mojang.blaze3d.platform;

public class Window {
	private int guiScale = 2;
	private int guiScaledWidth = 427;
	private int guiScaledHeight = 240;

	public int getGuiScale() { return guiScale; }

	// host: the GUI size screens are laid out in, and its setters.
	public int getGuiScaledWidth() { return guiScaledWidth; }
	public int getGuiScaledHeight() { return guiScaledHeight; }
	public void setGuiScale(int guiScale) { this.guiScale = guiScale; }
	public void setGuiScaledSize(int width, int height) {
		this.guiScaledWidth = width;
		this.guiScaledHeight = height;
	}
}
