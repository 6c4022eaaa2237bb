// Stand-in for Minecraft's SoundSource (not the real game code): the volume category a sound plays in.
package net.minecraft.sounds;

/**
 * Only four of the game's categories exist here; the game also has MASTER, MUSIC and others.
 */
public enum SoundSource {
	// host: UI is the category of SimpleSoundInstance.forUI.
	UI, HOSTILE, PLAYERS, RECORDS
}
