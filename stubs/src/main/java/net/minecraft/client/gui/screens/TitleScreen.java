// Stand-in for Minecraft's TitleScreen (not the real game code): the main menu, with nothing on it.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
	public TitleScreen() {
		super(Component.literal("Minecraft"));
	}
}
