// Stand-in for Minecraft's Mth (not the real game code): small math helpers.
package net.minecraft.util;

public final class Mth {
	private Mth() {
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : Math.min(value, max);
	}

	public static double clamp(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}

	/** The angle brought into [-180, 180). */
	public static float wrapDegrees(float degrees) {
		float d = degrees % 360.0F;
		if (d >= 180.0F) d -= 360.0F;
		if (d < -180.0F) d += 360.0F;
		return d;
	}

	public static double atan2(double y, double x) {
		// This is exact; the game's Mth.atan2 uses its own approximation.
		return Math.atan2(y, x);
	}
}
