// Stand-in for Minecraft's Fluids (not the real game code): the empty, water and lava fluids.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.FluidTags;

public final class Fluids {
	public static final Fluid EMPTY = new Fluid(Set.of());
	/**
	 * No water tag here, unlike Minecraft.
	 */
	public static final Fluid WATER = new Fluid(Set.of());
	public static final Fluid LAVA = new Fluid(Set.of(FluidTags.LAVA));

	private Fluids() { }
}
