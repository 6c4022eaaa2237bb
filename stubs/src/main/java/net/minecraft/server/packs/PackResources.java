// Stand-in for Minecraft's PackResources (not the real game code): an opened resource pack, known by its id.
package net.minecraft.server.packs;

public interface PackResources {
	String packId();
}
