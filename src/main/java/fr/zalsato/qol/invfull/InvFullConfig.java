package fr.zalsato.qol.invfull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.zalsato.qol.FileIo;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Réglages Inventory Full persistés dans config/zalsato_inv_full.json, éditables à la main.
 * Chargée puis réécrite immédiatement pour que chaque clé apparaisse dans le fichier.
 */
public class InvFullConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("zalsato_inv_full.json");

    /** Seuil d'alerte d'inventaire, en nombre de slots libres. */
    public int freeSlotsAlert = 1;
    /** Joue un son lors de l'alerte. */
    public boolean alertSound = true;
    /** Exécute sellCommand automatiquement. */
    public boolean autoSell = false;
    /** Commande de vente, sans la barre oblique, ex. "sell". */
    public String sellCommand = "sell";
    /** Durée de présence, en secondes. */
    public int presenceSeconds = 10;

    /**
     * Missing keys keep their field defaults because Gson builds the object through the no-arg
     * constructor. The save below then writes those defaults back into the file.
     */
    public static InvFullConfig load() {
        if (Files.exists(FILE)) {
            try (Reader r = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                InvFullConfig c = GSON.fromJson(r, InvFullConfig.class);
                // An empty file parses to null and falls through to the defaults.
                if (c != null) {
                    c.save();   // régénère les clés éditées à la main / manquantes
                    return c;
                }
            } catch (Exception e) {
                // A parse error also falls through to the defaults; the unreadable file is kept as
                // .bak before the save below replaces it.
                System.err.println("[ZalsatoInvFull] Config illisible, valeurs par défaut utilisées : " + e);
                FileIo.keepBackup(FILE);
            }
        }
        InvFullConfig c = new InvFullConfig();
        c.save();
        return c;
    }

    public void save() {
        try {
            // Creates the config directory if it is absent, so the first write does not fail on a
            // missing parent.
            Files.createDirectories(FILE.getParent());
            FileIo.writeString(FILE, GSON.toJson(this));
        } catch (IOException e) {
            System.err.println("[ZalsatoInvFull] Impossible de sauvegarder la config : " + e);
        }
    }
}
