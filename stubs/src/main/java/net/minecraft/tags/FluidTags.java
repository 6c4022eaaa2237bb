// Stand-in for Minecraft's FluidTags (not the real game code): the fluid tags the mod tests.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
	/**
	 * Only LAVA is defined here; the game's FluidTags also has WATER.
	 */
	public static final TagKey<Fluid> LAVA = TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace("lava"));

	private FluidTags() {
	}
}
