package fr.zalsato.qol;

import java.util.List;

import net.minecraft.client.Minecraft;

/** Zone (monde) où joue le joueur ; applique le thème et le profil du HUD de la zone quand les réglages le demandent. */
public final class ZoneTracker {
    private ZoneTracker() {
    }

    public static final List<String> DIMENSIONS = List.of("OVERWORLD", "NETHER", "END", "HEAVENS");

    /** Zone, réglages de zone déjà appliqués (pour n'agir qu'au changement). */
    private static String applied;

    /** Zone actuelle (OVERWORLD, NETHER, END, HEAVENS), ou null hors partie. */
    public static String getCurrentZone() {
        if (Minecraft.getInstance().player == null) return null;
        return DimensionHelper.miningStats.getWorld();
    }

    public static String zoneDisplayName(String zone) {
        return RareTracker.worldLabel(zone);
    }

    public static void tick(Minecraft client) {
        String zone = getCurrentZone();
        // applied is kept while out of a game, so rejoining the same zone with the same toggles
        // does nothing.
        if (zone == null) return;
        boolean themes = ModuleRegistry.config.zoneThemes, profiles = ModuleRegistry.config.zoneProfilesOn;
        // Putting both toggles in the key makes a settings change reapply the zone settings even
        // without leaving the zone.
        String key = zone + "|" + themes + "|" + profiles;
        if (key.equals(applied)) return;
        applied = key;
        // detect() prend le thème de la zone si zoneThemes est actif (sauf thème d'événement en cours), sinon le thème choisi.
        Palette.detect();
        if (profiles) {
            String profile = ModuleRegistry.config.zoneProfiles.getOrDefault(zone, "");
            // Switches only to a profile that is set and not already active.
            if (!profile.isEmpty() && !profile.equals(ModuleRegistry.config.activeProfile)) HudManager.switchProfile(profile);
        }
    }
}
