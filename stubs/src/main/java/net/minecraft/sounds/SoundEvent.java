// Stand-in for Minecraft's SoundEvent (not the real game code): a sound named by its id.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvent {
	private final Identifier location;

	private SoundEvent(Identifier location) {
		this.location = location;
	}

	public static SoundEvent createVariableRangeEvent(Identifier location) {
		return new SoundEvent(location);
	}

	// host: the sound's id, to print what is played.
	public Identifier location() {
		return location;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SoundEvent s && s.location.equals(location);
	}

	@Override
	public int hashCode() {
		return location.hashCode();
	}

	@Override
	public String toString() {
		return location.toString();
	}
}
