// Stand-in for Minecraft's Abilities (not the real game code): the player's flying state.
package net.minecraft.world.entity.player;

public class Abilities {
	public boolean flying;
}
