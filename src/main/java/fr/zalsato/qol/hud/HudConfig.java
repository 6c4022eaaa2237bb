package fr.zalsato.qol.hud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.zalsato.qol.FileIo;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

// le reglage du widget : position, taille, fond
public class HudConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("zalsato_hud.json");

    public boolean hudVisible = true;
    public int x = 4;
    public int y = 4;
    // echelle du panneau
    public float hudScale = 1.0f;
    public static final float MIN_SCALE = 0.5f;
    public static final float MAX_SCALE = 2.0f;
    public int backgroundAlpha = 140; // 0 = invisible, 255 = opaque
    public boolean showPickaxe = true;
    public boolean showBlocks = true;
    public int idleSeconds = 60;        // secondes d'inactivite
    public int speedWindowSeconds = 10; // sur combien de secondes on mesure la vitesse
    public long totalBlocks = 0;        // blocs mines au total
    public boolean showRares = true;    // ligne "raretes trouvees" dans le widget
    public boolean rareAlert = true;
    // blocs mines par monde : cle = nom du monde
    public Map<String, Long> worldBlocks = new HashMap<>();
    // raretes trouvees : cle = nom de la rarete, valeur = quantite
    public Map<String, Long> rareFinds = new HashMap<>();
    // mots qui excluent un message
    public List<String> rareExcludeWords = defaultExcludeWords();
    // les raretes : mots qui identifient le message
    public List<RareRule> rareRules = RareRule.defaultRules();
    // version des regles enregistrees (voir RARE_RULES_VERSION)
    public int rareRulesVersion = 0;
    // nom du monde -> nom de la dimension
    public Map<String, String> dimensionWorlds = new HashMap<>();
    // dernier monde vu
    public String lastWorld = "OVERWORLD";

    private static List<String> defaultExcludeWords() {
        return new ArrayList<>(List.of("pioche", "", "casque", "plastron", "pantalon", "bottes", "familier", ""));
    }

    // version des regles par defaut : a monter pour migrer ou regenerer les regles existantes
    // (3 : ajout du glyphe des rangs aux mots-cles)
    // (5 : ajout de la regle "Halloween")
    public static final int RARE_RULES_VERSION = 5;

    public static HudConfig load() {
        if (Files.exists(FILE)) {
            try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                HudConfig config = GSON.fromJson(reader, HudConfig.class);
                if (config != null) {
                    if (config.worldBlocks == null) config.worldBlocks = new HashMap<>();
                    if (config.rareFinds == null) config.rareFinds = new HashMap<>();
                    if (config.rareExcludeWords == null) config.rareExcludeWords = new ArrayList<>();
                    if (config.rareRules == null) config.rareRules = RareRule.defaultRules();
                    if (config.dimensionWorlds == null) config.dimensionWorlds = new HashMap<>();
                    // anciennes versions : compteurs remis a zero
                    if (config.rareRulesVersion < 2) config.rareFinds = new HashMap<>();
                    if (config.rareRulesVersion == 4) {
                        // ajout de la regle Halloween si absente, sans rien reinitialiser
                        boolean present = false;
                        for (RareRule r : config.rareRules) present |= "Halloween".equals(r.name);
                        if (!present) config.rareRules.add(RareRule.halloweenRule());
                        config.rareRulesVersion = RARE_RULES_VERSION;
                    }
                    if (config.rareRulesVersion == 3) {
                        // glyphes ajoutes aux mots-cles + regle Halloween : migration legere,
                        // sans rien reinitialiser
                        for (RareRule rule : config.rareRules) {
                            String glyphe = RareRule.GLYPHS.get(rule.name);
                            if (glyphe != null) rule.addKeyword(glyphe);
                        }
                        config.rareRules.add(RareRule.halloweenRule());
                        config.rareRulesVersion = RARE_RULES_VERSION;
                    }
                    if (config.rareRulesVersion < RARE_RULES_VERSION) {
                        // versions plus anciennes : on repart des regles par defaut
                        config.rareRules = RareRule.defaultRules();
                        config.rareExcludeWords = defaultExcludeWords();
                        config.rareRulesVersion = RARE_RULES_VERSION;
                    }
                    config.hudScale = Math.clamp(config.hudScale, MIN_SCALE, MAX_SCALE);
                    config.save();
                    return config;
                }
            } catch (Exception e) {
                System.err.println("[Zalsato HUD] Config illisible, valeurs par défaut utilisées : " + e);
                FileIo.keepBackup(FILE);
            }
        }
        HudConfig config = new HudConfig();
        config.rareRulesVersion = RARE_RULES_VERSION; // neuf : rien a migrer
        config.save();
        return config;
    }

    public void save() {
        try {
            Files.createDirectories(FILE.getParent());
            FileIo.writeString(FILE, GSON.toJson(this));
        } catch (IOException e) {
            System.err.println("[Zalsato HUD] Impossible de sauvegarder la config : " + e);
        }
    }
}
