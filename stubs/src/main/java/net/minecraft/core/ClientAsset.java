// Stand-in for Minecraft's ClientAsset (not the real game code): an asset of the client named by id, such as a skin texture.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
	Identifier id();

	interface Texture extends ClientAsset {
		Identifier texturePath();
	}

	record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
	}
}
