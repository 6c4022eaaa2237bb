// Stand-in for Minecraft's ParticleTypes (not the real game code): the particle kinds the mod spawns.
package net.minecraft.core.particles;

/**
 * In this stub these particle kinds are only named and never registered, unlike the game, which
 * registers each one in its built-in particle type registry.
 */
public final class ParticleTypes {
	public static final SimpleParticleType CRIT = new SimpleParticleType("crit");
	public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod");
	public static final SimpleParticleType FLAME = new SimpleParticleType("flame");
	public static final SimpleParticleType GLOW = new SimpleParticleType("glow");
	public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("happy_villager");
	public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("large_smoke");
	public static final SimpleParticleType POOF = new SimpleParticleType("poof");
	public static final SimpleParticleType PORTAL = new SimpleParticleType("portal");
	public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType("reverse_portal");
	public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");
	public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType("snowflake");
	public static final SimpleParticleType WAX_ON = new SimpleParticleType("wax_on");

	private ParticleTypes() {
	}
}
