package fr.zalsato.qol.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/** Préférences persistées du module qol (zalsato_qol.json). */
public class QolConfig {

    /** Réglages d'un panneau dans un profil : affichage + placement. */
    public static class PanelLayout {
        /**
         * Defaults: visible, scale 1.0, alpha 140, anchor 0/0, offset 4/4 pixels.
         */
        public boolean visible = true;
        public float scale = 1.0f;
        public int alpha = 140;
        /** Placement : ancre (ax/ay) + décalage (dx/dy). */
        public int ax = 0, ay = 0, dx = 4, dy = 4;

        public PanelLayout() {}

        public PanelLayout(boolean visible, float scale, int alpha, int ax, int ay, int dx, int dy) {
            this.visible = visible; this.scale = scale; this.alpha = alpha;
            this.ax = ax; this.ay = ay; this.dx = dx; this.dy = dy;
        }

        public PanelLayout copy() { return new PanelLayout(visible, scale, alpha, ax, ay, dx, dy); }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** nom du module → actif ? */
    public Map<String, Boolean> modules = new LinkedHashMap<>();
    /** Favoris du lanceur. */
    public List<String> favorites = new ArrayList<>();
    public String favTop = "";
    /** Thème visuel. */
    public String theme = "zalsato";
    /** Index de la couleur d'accent. */
    public int accent = 0;
    /** Panneaux HUD habillés du thème. */
    public boolean themedHud = true;
    /** Bordure sur les panneaux HUD. */
    public boolean hudBorder = false;
    /** Catégories repliées du hub. */
    public List<String> hubCollapsed = new ArrayList<>();
    /** Animations visuelles. */
    public boolean animations = true;
    public boolean menuTab = true;
    public boolean craftDefaultOn = false;
    public boolean idleDefaultOn = false;
    /** Slots verrouillés. */
    public Set<Integer> lockedSlots = new java.util.TreeSet<>();

    /** Thèmes automatiques par zone. */
    public boolean zoneThemes = false;
    /** Profils automatiques par zone : zoneProfiles = zone → profil. */
    public boolean zoneProfilesOn = false;
    public java.util.Map<String, String> zoneProfiles = new java.util.LinkedHashMap<>();
    /** Mode de tri d'inventaire (0 = désactivé). */
    public int sortMode = 0;
    /** Inclure la barre d'accès rapide dans le tri. */
    public boolean sortHotbar = false;
    public boolean sortInstant = true;
    public boolean oreWorld = true, oreColor = true;
    /** Niveau de prestige (0 = aucun). */
    public int prestige = 0;
    /** Informations partagées dans la présence Discord. */
    public boolean discordZone = true, discordTime = true, discordActivity = true, discordGuild = false;
    /** Thèmes automatiques pendant les événements. */
    public boolean eventThemes = true;
    /** id de l'événement dont l'utilisateur a refusé le thème. */
    public String eventOptOut = "";
    /** id du dernier événement annoncé. */
    public String eventAnnounced = "";
    /** id du dernier armistice annoncé. */
    public String armisticeAnnounced = "";
    public String silenceDone = "";
    public fr.zalsato.qol.OreGlow.OreGlowSettings oreGlow = new fr.zalsato.qol.OreGlow.OreGlowSettings();
    public fr.zalsato.qol.NoBreakParticles.NoBreakParticlesSettings noBreakParticles = new fr.zalsato.qol.NoBreakParticles.NoBreakParticlesSettings();
    /** Macros locales. */
    public fr.zalsato.qol.MacroManager.MacroConfig macros = new fr.zalsato.qol.MacroManager.MacroConfig();
    /** Thème actif avant l'application d'un thème d'événement ; "" = aucun. */
    public String themeBeforeEvent = "";
    public boolean eventSound = true;
    public boolean eventHudFx = true;
    /** Profil de disposition actif. */
    public String activeProfile = "Minage";
    /** Profil → (panneau → disposition). */
    public Map<String, Map<String, PanelLayout>> profiles = new LinkedHashMap<>();

    public boolean snap = true;
    /** Ne casser les blocs qu'avec une pioche. */
    public boolean breakOnlyPickaxe = true;
    public boolean walkSprint = true, stopOnDamage = true;
    public boolean autoStatus = false;
    /** Coordonnées : direction + angles. */
    public boolean coordsDirection = true, coordsAngles = true;
    /** Historique des sessions. */
    public List<Session> sessions = new ArrayList<>();
    public int maxSessions = 50;
    /** Notifications en jeu. */
    public boolean notifySound = true, notifyPickaxe = true, notifyQuest = true;
    public boolean notifyInventory = true, notifyRare = true, notifyAutomine = true;
    public boolean streamMoney = true, streamCoords = true, streamChatCoords = true;
    public boolean streamMp = true, streamGuild = true, streamIdle = true;
    /** Niveau de zoom. */
    public int zoomLevel = 4;
    public boolean zoomSmooth = true;
    /** Pense-bête : lignes de notes persistées. */
    public List<String> notes = new ArrayList<>(java.util.List.of("Mes notes : ouvre le hub > Pense-bête pour les modifier."));
    /** Aperçu du contenu des shulkers dans l'info-bulle. */
    public boolean shulkerTooltip = true;
    /** Max de lignes d'aperçu dans l'info-bulle. */
    public int shulkerLines = 12;
    public int shulkerMode = 0;
    public boolean ahTooltip = true;
    public boolean ahShare = true;

    public boolean welcomed = false;
    public boolean joinHint = true;
    /** Vérification des mises à jour + version que l'utilisateur a choisi de passer. */
    public boolean updateCheck = true;
    public List<String> favCommands = new ArrayList<>();
    public String skippedVersion = "";
    /** Dernière version du changelog vue + dernière version annoncée. */
    public String seenChangelog = "";
    public String announcedChangelog = "";
    /** Horodatage du dernier vote par clé. */
    public java.util.Map<String, Long> votes = new java.util.LinkedHashMap<>();
    public boolean voteSound = true;
    /** Rappel de vote toutes les N minutes. */
    public int voteRepeat = 30;

    /** Dernière diffusion déjà vue. */
    public long broadcastSeen = 0L;

    /** Chemin du fichier de config. */
    public static java.nio.file.Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("zalsato_qol.json");
    }

    /**
     * Si la lecture globale échoue, relit le JSON champ par champ : un champ illisible
     * garde sa valeur par défaut (et est signalé), les autres sont conservés.
     */
    private static QolConfig parseLenient(com.google.gson.JsonElement tree) {
        if (tree == null || !tree.isJsonObject()) return null;
        try {
            return GSON.fromJson(tree, QolConfig.class);
        } catch (Exception ignored) {
        }
        QolConfig c = new QolConfig();
        for (var e : tree.getAsJsonObject().entrySet()) {
            try {
                // getField only finds public fields, so private or unknown keys throw here and are
                // reported as unreadable.
                java.lang.reflect.Field f = QolConfig.class.getField(e.getKey());
                // Static fields such as GSON are never overwritten from the file.
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                // The generic type keeps element types for maps and lists, e.g. Map<String, Long>
                // is not read as a raw map.
                f.set(c, GSON.fromJson(e.getValue(), f.getGenericType()));
            } catch (Exception ignored) {
                System.err.println("[ZalsatoQoL] Réglage « " + e.getKey() + " » illisible, valeur par défaut gardée.");
            }
        }
        return c;
    }

    public static QolConfig load() {
        try {
            if (Files.exists(configPath())) {
                try (Reader r = Files.newBufferedReader(configPath(), StandardCharsets.UTF_8)) {
                    QolConfig c = parseLenient(com.google.gson.JsonParser.parseReader(r));
                    if (c != null) {
                        // Champs absents ou nuls dans le fichier : valeurs par défaut.
                        if (c.modules == null) c.modules = new LinkedHashMap<>();
                        if (c.favorites == null) c.favorites = new ArrayList<>();
                        if (c.profiles == null) c.profiles = new LinkedHashMap<>();
                        if (c.sessions == null) c.sessions = new ArrayList<>();
                        if (c.notes == null) c.notes = new ArrayList<>();
                        if (c.votes == null) c.votes = new LinkedHashMap<>();
                        if (c.theme == null) c.theme = "zalsato";
                        if (c.lockedSlots == null) c.lockedSlots = new java.util.TreeSet<>();
                        if (c.zoneProfiles == null) c.zoneProfiles = new java.util.LinkedHashMap<>();
                        if (c.activeProfile == null) c.activeProfile = "Minage";
                        // Retire les entrées nulles des profils.
                        c.profiles.values().removeIf(pp -> pp == null);
                        for (java.util.Map<String, PanelLayout> pp : c.profiles.values())
                            pp.values().removeIf(l -> l == null);
                        // Sessions are read from JSON, so rares and curve can be null in older or
                        // edited entries, and an entry itself can be null.
                        c.sessions.removeIf(s -> s == null);
                        for (Session s : c.sessions) {
                            if (s.rares == null) s.rares = new LinkedHashMap<>();
                            if (s.curve == null) s.curve = new ArrayList<>();
                        }
                        return c;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[ZalsatoQoL] Config illisible, valeurs par défaut utilisées : " + e);
            fr.zalsato.qol.FileIo.keepBackup(configPath());
        }
        return new QolConfig();
    }

    public void save() {
        try {
            Files.createDirectories(configPath().getParent());
            fr.zalsato.qol.FileIo.writeString(configPath(), GSON.toJson(this));
        } catch (Exception e) {
            System.err.println("[ZalsatoQoL] Impossible de sauvegarder la config : " + e);
        }
    }

    public static class Session {
        public long start;
        public long end;
        public long blocks;
        public long activeMs;
        public double money;
        public Map<String, Long> rares = new LinkedHashMap<>();
        public List<float[]> curve = new ArrayList<>();
    }
}
