// Stand-in for Minecraft's Position (not the real game code): a point with double coordinates.
package net.minecraft.core;

public interface Position {
	double x();

	double y();

	double z();
}
