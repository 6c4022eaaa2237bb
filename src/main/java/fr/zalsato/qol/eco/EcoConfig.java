package fr.zalsato.qol.eco;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.zalsato.qol.FileIo;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Réglages du panneau Argent, objectif et totaux de toujours.
 * Persistés dans {@code <config>/zalsato_eco.json}.
 */
public class EcoConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once, when the class loads.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("zalsato_eco.json");

    public boolean hudVisible = true;
    /** Position du panneau ; x négatif = ancré à droite. */
    public int x = -1;
    public int y = 4;
    public float hudScale = 1.0f;
    public static final float MIN_SCALE = 0.5f;
    public static final float MAX_SCALE = 2.0f;
    public int backgroundAlpha = 140; // 0 = invisible, 255 = opaque

    /** Objectif d'argent (0 = aucun). */
    public double goal = 0;
    /** Pause au-delà de laquelle le temps n'est plus compté, en secondes. */
    public int idleSeconds = 60;

    // Totaux depuis toujours, par source.
    public double totalMining = 0;
    public double totalAhSales = 0;
    public double totalAhPurchases = 0;
    public double totalShopSales = 0;
    public double totalShopPurchases = 0;

    /** Totaux de l'AH lus sur l'objet de statistiques (-1 = pas encore lus). */
    public double ahStatsEarned = -1;
    public double ahStatsSpent = -1;

    /** Meilleur net par heure d'une session. */
    public double bestNetPerHour = 0;

    public static EcoConfig load() {
        if (Files.exists(FILE)) {
            try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                EcoConfig config = GSON.fromJson(reader, EcoConfig.class);
                if (config != null) {
                    // Saves right after reading, so the clamped scale and any fields missing from
                    // the file are written back with their values.
                    config.hudScale = Math.clamp(config.hudScale, MIN_SCALE, MAX_SCALE);
                    config.save();
                    return config;
                }
            } catch (Exception e) {
                System.err.println("[ZalsatoEco] Config illisible, valeurs par défaut utilisées : " + e);
                // Backup first, because the save() below replaces the unreadable file with
                // defaults.
                FileIo.keepBackup(FILE);
            }
        }
        EcoConfig config = new EcoConfig();
        config.save();
        return config;
    }

    public void save() {
        try {
            Files.createDirectories(FILE.getParent());
            FileIo.writeString(FILE, GSON.toJson(this));
        } catch (Exception e) {
            System.err.println("[ZalsatoEco] Impossible de sauvegarder la config : " + e);
        }
    }
}
