// Stand-in for Minecraft's AbstractTexture (not the real game code): a texture the texture manager holds.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
