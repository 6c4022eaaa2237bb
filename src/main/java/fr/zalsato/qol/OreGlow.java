package fr.zalsato.qol;

import fr.zalsato.qol.features.IdleMine;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/** Minerais lumineux : les minerais rares (voir {@link Rarities#rarityOf}) éclairent autour d'eux. */
public final class OreGlow {
    /** Lu à chaque calcul de lumière d'un bloc (OreLightMixin) : suit l'état du module. */
    public static volatile boolean active;

    private OreGlow() {
    }

    /** Niveau de lumière émis par un minerai rare (1 à 15). */
    public static class OreGlowSettings {
        public int level = 10;
    }

    public static void init() {
        ModuleRegistry.register(new Module("oreglow", "Minerais lumineux",
                "Les minerais rares éclairent autour d'eux, même dans le noir.",
                Module.Category.AFFICHAGE, () -> Items.GLOWSTONE_DUST, false)
                .withIconId(IdleMine.textureFor("mod_lumineux"))
                .withToggleListener(on -> active = on));
        active = ModuleRegistry.isEnabled("oreglow");
    }

    /** Lumière à émettre pour ce bloc : le niveau réglé pour un minerai rare, 0 sinon (lumière normale). */
    public static int getLightLevel(BlockState state) {
        return Rarities.rarityOf(state) != null ? Math.clamp(ModuleRegistry.config.oreGlow.level, 1, 15) : 0;
    }
}
