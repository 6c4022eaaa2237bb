// Stand-in for Minecraft's Biome (not the real game code): only a type; biomes are told apart by their holder's key.
package net.minecraft.world.level.biome;

public class Biome {
}
