// Stand-in for Minecraft's RandomSource (not the real game code): a source of random numbers.
package net.minecraft.util;

import java.util.Random;

public final class RandomSource {
	private final Random random = new Random();

	private RandomSource() {
	}

	public static RandomSource create() {
		return new RandomSource();
	}

	// host: a random float in [0, 1).
	public float nextFloat() {
		return random.nextFloat();
	}
}
