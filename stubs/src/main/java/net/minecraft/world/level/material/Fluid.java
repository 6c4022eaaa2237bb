// Stand-in for Minecraft's Fluid (not the real game code): a fluid kind with the tags it belongs to.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

public class Fluid {
	private final Set<TagKey<Fluid>> tags;
	private final FluidState defaultState;

	// host:
	public Fluid(Set<TagKey<Fluid>> tags) {
		this.tags = Set.copyOf(tags);
		this.defaultState = new FluidState(this);
	}

	// host:
	public FluidState defaultFluidState() { return defaultState; }

	boolean is(TagKey<Fluid> tag) { return tags.contains(tag); }
}
