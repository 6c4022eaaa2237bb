// Stand-in for Minecraft's SoundManager (not the real game code): no audio; sounds played are printed and stay active until stopped.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
	// host: every sound played, in order.
	public final List<SoundInstance> played = new ArrayList<>();
	private final List<SoundInstance> active = new ArrayList<>();

	public void play(SoundInstance sound) {
		played.add(sound);
		// Stays active until stopped; Minecraft ends finished sounds.
		active.add(sound);
		Minecraft.out.accept("[son] " + sound);
	}

	public void stop(SoundInstance sound) {
		if (active.remove(sound)) Minecraft.out.accept("[son arrêté] " + sound.getIdentifier());
	}

	public boolean isActive(SoundInstance sound) { return active.contains(sound); }

	// host: ends every sound still playing.
	public void stopAll() { active.clear(); }
}
