// Stand-in for Minecraft's WorldVersion (not the real game code): the game version's name.
package net.minecraft;

public interface WorldVersion {
	String name();
}
