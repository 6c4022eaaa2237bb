// Stand-in for Minecraft's ParticleOptions (not the real game code): what kind of particle to spawn.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
