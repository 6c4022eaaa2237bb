// Stand-in for Minecraft's ConfirmLinkScreen (not the real game code): the link the player is asked to open is printed.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;

public class ConfirmLinkScreen {
	public static void confirmLinkNow(Screen lastScreen, String url) {
		// Only prints the link, where the game opens a confirmation screen.
		Minecraft.out.accept("[lien] " + url);
	}
}
