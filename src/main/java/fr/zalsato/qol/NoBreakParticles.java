package fr.zalsato.qol;

import fr.zalsato.qol.features.IdleMine;

import net.minecraft.world.item.Items;

/**
 * Module that removes block breaking particles.
 */
public final class NoBreakParticles {
    private NoBreakParticles() {}

    /** True if the {@code nobreakparticles} module is enabled. */
    public static boolean isParticlesEnabled() {
        // Both methods check the same module flag.
        return ModuleRegistry.isEnabled("nobreakparticles");
    }

    /** True if the {@code nobreakparticles} module is enabled. */
    public static boolean isParticlesActive() {
        return ModuleRegistry.isEnabled("nobreakparticles");
    }

    /** Particle toggles. */
    public static final class NoBreakParticlesSettings {
        public boolean blockParticles = true;
        public boolean debrisParticles = true;
    }

    public static void init() {
        // The final false argument is passed to Module; its meaning is defined there.
        ModuleRegistry.register(new Module("nobreakparticles", "Particules",
                "Plus de morceaux de bloc quand tu mines : tu vois mieux et tu gagnes des FPS. Idée de Coralwing.",
                Module.Category.AFFICHAGE, () -> Items.BRUSH, false)
                .withIconId(IdleMine.textureFor("mod_particules")));
    }
}
