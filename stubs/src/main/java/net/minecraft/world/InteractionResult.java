// Stand-in for Minecraft's InteractionResult (not the real game code): outcome of a use/attack callback.
package net.minecraft.world;

public enum InteractionResult { SUCCESS, CONSUME, FAIL, PASS }
