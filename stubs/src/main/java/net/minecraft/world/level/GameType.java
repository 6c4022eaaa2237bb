// Stand-in for Minecraft's GameType (not the real game code): the game modes.
package net.minecraft.world.level;

public enum GameType { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
