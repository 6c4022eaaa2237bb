// Stand-in for Minecraft's DeltaTracker (not the real game code): the partial tick used to interpolate positions.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
	/** A whole tick: positions are drawn where they are now. */
	DeltaTracker ONE = runsNormally -> 1.0F;

	float getGameTimeDeltaPartialTick(boolean runsNormally);
}
