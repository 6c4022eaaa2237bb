// Stand-in for Minecraft's SimpleSoundInstance (not the real game code): a sound with its id, channel, volume, pitch, looping and position.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
	private final Identifier location;
	private final SoundSource source;
	private final float volume;
	private final float pitch;
	private final boolean looping;
	private final Attenuation attenuation;
	private final double x;
	private final double y;
	private final double z;

	/**
	 * In this stub the random source, delay and relative arguments are dropped, unlike the game's
	 * sound instance, which keeps the delay and relative flag and uses the random source when it
	 * picks a sound variant.
	 */
	public SimpleSoundInstance(Identifier location, SoundSource source, float volume, float pitch, RandomSource random, boolean looping, int delay,
			Attenuation attenuation, double x, double y, double z, boolean relative) {
		this.location = location;
		this.source = source;
		this.volume = volume;
		this.pitch = pitch;
		this.looping = looping;
		this.attenuation = attenuation;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** A menu sound at volume 0.25. */
	public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
		return forUI(sound, pitch, 0.25F);
	}

	public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
		return forUI(sound.value(), pitch);
	}

	public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
		return new SimpleSoundInstance(sound.location(), SoundSource.UI, volume, pitch, RandomSource.create(), false, 0, Attenuation.NONE, 0.0, 0.0, 0.0, true);
	}

	@Override
	public Identifier getIdentifier() { return location; }

	@Override
	public float getVolume() { return volume; }

	@Override
	public float getPitch() { return pitch; }

	@Override
	public boolean isLooping() { return looping; }

	// host:
	public SoundSource getSource() { return source; }

	@Override
	public String toString() {
		return location + " (" + source + ", volume " + volume + ", hauteur " + pitch + (looping ? ", en boucle" : "") + ")";
	}
}
