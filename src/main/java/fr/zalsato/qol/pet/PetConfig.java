package fr.zalsato.qol.pet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.zalsato.qol.FileIo;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/** Réglages des pets : persistés dans config/zalsato_pet.json, éditables à la main. */
public class PetConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** État masqué ou visible. */
    public boolean hidden = true;
    /** Rayon, en blocs (borné 2–64 au chargement). */
    public int radius = 6;
    /** Match par nom. */
    public boolean byName = true;
    /** Masquer aussi les passagers. */
    public boolean hideRiders = true;
    /** Les pets enregistrés. */
    public List<Part> parts = new ArrayList<>();

    /** Un pet enregistré. */
    public static class Part {
        public String type = "";
        public String name = "";

        public Part() {
        }

        public Part(String type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    /**
     * Resolved on each call rather than cached.
     */
    private static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("zalsato_pet.json");
    }

    /** Charge la config ; si elle est absente ou illisible, écrit les valeurs par défaut. */
    public static PetConfig load() {
        try {
            if (Files.exists(configFile())) {
                try (Reader r = Files.newBufferedReader(configFile(), StandardCharsets.UTF_8)) {
                    PetConfig c = GSON.fromJson(r, PetConfig.class);
                    if (c != null) {
                        // An explicit null in the file replaces the initialized list, so an empty
                        // one is restored here.
                        if (c.parts == null) c.parts = new ArrayList<>();
                        // les entrées sans type sont ignorées
                        c.parts.removeIf(p -> p == null || p.type == null);
                        // Null names become "" so later reads need no null check; an empty type
                        // string is still kept.
                        for (Part p : c.parts) if (p.name == null) p.name = "";
                        // Out-of-range radii are clamped, e.g. 100 becomes 64 and 0 becomes 2. The
                        // clamped value reaches the file only when save is called.
                        c.radius = Math.clamp(c.radius, 2, 64);
                        // A successfully loaded file is not rewritten here, unlike the defaults
                        // path.
                        return c;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[ZalsatoPet] Config illisible, valeurs par défaut utilisées : " + e);
            FileIo.keepBackup(configFile());
        }
        // A parse error lands here, and the default save replaces the hand-edited file (kept as .bak).
        PetConfig def = new PetConfig();
        def.save();
        return def;
    }

    public void save() {
        try {
            Files.createDirectories(configFile().getParent());
            FileIo.writeString(configFile(), GSON.toJson(this));
        } catch (Exception e) {
            System.err.println("[ZalsatoPet] Impossible de sauvegarder la config : " + e);
        }
    }
}
