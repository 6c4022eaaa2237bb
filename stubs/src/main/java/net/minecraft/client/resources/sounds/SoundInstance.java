// Stand-in for Minecraft's SoundInstance (not the real game code): a sound to play, by id, with volume, pitch and looping.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
	Identifier getIdentifier();

	float getVolume();

	float getPitch();

	boolean isLooping();

	enum Attenuation { NONE, LINEAR }
}
