// Stand-in for Minecraft's PlayerFaceExtractor (not the real game code): records a player's face drawn at a size.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerFaceExtractor {
	public static void extractRenderState(GuiGraphicsExtractor g, PlayerSkin skin, int x, int y, int size) {
		g.record("face", x, y, x + size, y + size, -1, skin == null || skin.body() == null ? "skin par défaut" : String.valueOf(skin.body()));
	}
}
