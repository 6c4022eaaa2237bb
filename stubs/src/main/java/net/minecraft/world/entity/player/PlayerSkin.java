// Stand-in for Minecraft's PlayerSkin (not the real game code): body, cape and elytra textures with the model type.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra, PlayerModelType model, boolean secure) {
}
