// Stand-in for Minecraft's PlayerTabOverlay (not the real game code): the name shown for a player in the tab list.
package net.minecraft.client.gui.components;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
	public Component getNameForDisplay(PlayerInfo info) {
		// Always the bare profile name, unlike the game, which prefers the tab-list display name
		// and applies team styling.
		return Component.literal(info.getProfile().name());
	}
}
