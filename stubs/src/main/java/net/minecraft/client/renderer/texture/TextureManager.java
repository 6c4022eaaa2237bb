// Stand-in for Minecraft's TextureManager (not the real game code): the textures registered at run time, by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
	private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

	public void register(Identifier id, AbstractTexture texture) {
		textures.put(id, texture);
	}

	// host: the texture registered under id, or null.
	public AbstractTexture getTexture(Identifier id) { return textures.get(id); }
}
