// Stand-in for Minecraft's FluidState (not the real game code): the fluid in a block position.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
	private final Fluid type;

	FluidState(Fluid type) { this.type = type; }

	// host:
	public Fluid getType() { return type; }

	public boolean isEmpty() { return type == Fluids.EMPTY; }

	public boolean is(TagKey<Fluid> tag) { return type.is(tag); }
}
