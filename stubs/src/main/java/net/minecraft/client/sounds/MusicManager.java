// Stand-in for Minecraft's MusicManager (not the real game code): whether the game's background music plays.
package net.minecraft.client.sounds;

public class MusicManager {
	private boolean playing = true;

	public void stopPlaying() { playing = false; }

	// host:
	public boolean isPlaying() { return playing; }
}
