// Stand-in for Minecraft's PlayerModelType (not the real game code): wide or slim arms.
package net.minecraft.world.entity.player;

public enum PlayerModelType { SLIM, WIDE }
