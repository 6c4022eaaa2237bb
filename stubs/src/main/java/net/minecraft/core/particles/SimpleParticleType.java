// Stand-in for Minecraft's SimpleParticleType (not the real game code): a particle kind with no options, named by id.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public final class SimpleParticleType implements ParticleOptions {
	private final Identifier id;

	SimpleParticleType(String path) {
		this.id = Identifier.withDefaultNamespace(path);
	}

	@Override
	public String toString() {
		return id.toString();
	}
}
