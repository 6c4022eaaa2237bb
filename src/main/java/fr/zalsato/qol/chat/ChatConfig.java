package fr.zalsato.qol.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.zalsato.qol.GroupChatManager;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/** Préférences persistées du module chat (zalsato_chat.json). */
public class ChatConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static class Line {
        public long time;
        public boolean fromMe;
        public String text;
        /** Expéditeur (utilisé dans les historiques des canaux de groupe). */
        public String from;
        public Line() {}
        public Line(long time, boolean fromMe, String text) {
            this.time = time; this.fromMe = fromMe; this.text = text;
        }
    }

    /** Un groupe de chat : nom, membres, administrateur, modérateurs et candidatures en attente. */
    public static class Group {
        public String id;
        public String name;
        public List<String> members = new ArrayList<>();
        public boolean active = true;
        public List<String> unsynced = new ArrayList<>();
        /** Administrateur du groupe (nom), peut être null. */
        public String admin;
        /** Modérateurs du groupe. */
        public List<String> mods = new ArrayList<>();
        /** Candidats en attente de validation. */
        public List<String> pending = new ArrayList<>();
    }

    public boolean antiSpam = true;
    public boolean mentionSound = true;
    public boolean highlightAnnouncements = true;
    public List<String> rareWords = new ArrayList<>(List.of(
            "ancestral", "mythique", "divin", "celeste", "astral",
            "primordial", "spectral", "pulsar", "void"));

    /** true = mini-fenêtres MP visibles. */
    public boolean windowsVisible = true;

    /** Son quand un MP arrive. */
    public boolean mpSound = true;

    /** Mode Ne-pas-déranger. */
    public boolean dnd = false;

    /** Position et largeur des mini-fenêtres MP. */
    public int mpRight = 4, mpBottom = 44, mpWidth = 200;
    public boolean mpInChat = false;
    /** Position de l'onglet « Chat » ; -1,-1 = position automatique. */
    public int tabX = -1, tabY = -1;
    /** Échelle des mini-fenêtres (bornée 0.5-2.0 au chargement). */
    public float mpScale = 1.0f;
    /** Opacité des fonds des mini-fenêtres (0-255). */
    public int mpAlpha = 170;
    /** Nombre max de fenêtres MP ouvertes en même temps. */
    public int maxWindows = 3;
    /** Fermeture automatique d'une fenêtre MP après N secondes. */
    public int mpAutoClose = 120;
    /** Lignes visibles par fenêtre (bornées 2-30 au chargement). */
    public int linesPerWindow = 5;

    /** Mots (ou pseudos) qui déclenchent une alerte quand ils apparaissent dans un message. */
    public List<String> keywords = new ArrayList<>();
    /** Jouer le son de mention sur un mot-clé. */
    public boolean keywordSound = true;

    /** Pseudos ignorés. */
    public List<String> ignored = new ArrayList<>();

    /** Liste d'amis. */
    public List<String> friends = new ArrayList<>();
    /** Notification en jeu quand un ami se connecte ou se déconnecte. */
    public boolean friendNotify = true;
    public boolean announcePresence = true;
    public boolean modBadge = true;
    /** Afficher l'heure devant les lignes. */
    public boolean showTime = true;
    /** Brouillons de saisie, par cible. */
    public Map<String, String> drafts = new LinkedHashMap<>();
    /** Nom de la guilde connue ; null = aucune. */
    public String guildName = null;
    public List<String> guildMembers = new ArrayList<>();

    /** Chaque convo MP : id de conversation → état de la mini-fenêtre. */
    public Map<String, WindowState> windows = new LinkedHashMap<>();

    /** Canaux de groupe définis par l'utilisateur (chacun son historique). */
    public Map<String, Group> groups = new LinkedHashMap<>();
    /** Joueurs connus comme ayant le mod. */
    public List<String> modUsers = new ArrayList<>();
    /** Joueurs sans le mod, avec un horodatage. */
    public Map<String, Long> noModUsers = new LinkedHashMap<>();
    /** Remplissage initial de modUsers déjà effectué. */
    public boolean modUsersSeeded = false;

    public List<String> minimizedWindows = new ArrayList<>();
    /** id → historique (canaux groupe: id commence par '#'). */
    public Map<String, List<Line>> history = new LinkedHashMap<>();

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("zalsato_chat.json");
    }

    public static ChatConfig load() {
        try {
            if (Files.exists(path())) {
                try (Reader r = Files.newBufferedReader(path(), StandardCharsets.UTF_8)) {
                    // Gson returns null for an empty file; that case skips this block and ends on
                    // the defaults path below.
                    ChatConfig c = GSON.fromJson(r, ChatConfig.class);
                    if (c != null) {
                        // Fichiers plus anciens : remplace les listes et maps absentes.
                        if (c.history == null) c.history = new LinkedHashMap<>();
                        if (c.rareWords == null) c.rareWords = new ArrayList<>();
                        if (c.guildMembers == null) c.guildMembers = new ArrayList<>();
                        if (c.minimizedWindows == null) c.minimizedWindows = new ArrayList<>();
                        if (c.windows == null) c.windows = new LinkedHashMap<>();
                        if (c.groups == null) c.groups = new LinkedHashMap<>();
                        // Group entries are read from JSON, so the field initializers of Group do
                        // not apply to keys missing from the file; each list is restored here.
                        for (Group g : c.groups.values()) {
                            if (g.mods == null) g.mods = new ArrayList<>();
                            if (g.unsynced == null) g.unsynced = new ArrayList<>();
                            if (g.pending == null) g.pending = new ArrayList<>();
                        }
                        if (c.modUsers == null) c.modUsers = new ArrayList<>();
                        if (c.noModUsers == null) c.noModUsers = new LinkedHashMap<>();
                        // Remplissage unique : administrateurs des groupes existants
                        // et expéditeurs valides de leurs historiques.
                        if (!c.modUsersSeeded) {
                            for (Map.Entry<String, Group> ge : c.groups.entrySet()) {
                                Group gg = ge.getValue();
                                if (gg.admin != null && !GroupChatManager.listContains(c.modUsers, gg.admin)) c.modUsers.add(gg.admin);
                                // Group histories are stored under the group id prefixed with '#',
                                // e.g. group "abc" reads history "#abc".
                                List<Line> lines = c.history.get("#" + ge.getKey());
                                if (lines == null) continue;
                                // "*" is excluded as a sender; names failing isValidName and names
                                // already in modUsers are also skipped, so no duplicates are
                                // added.
                                for (Line l : lines) if (l.from != null && !"*".equals(l.from) && GroupChatManager.isValidName(l.from) && !GroupChatManager.listContains(c.modUsers, l.from)) c.modUsers.add(l.from);
                            }
                            c.modUsersSeeded = true;
                        }
                        if (c.keywords == null) c.keywords = new ArrayList<>();
                        if (c.ignored == null) c.ignored = new ArrayList<>();
                        if (c.friends == null) c.friends = new ArrayList<>();
                        if (c.drafts == null) c.drafts = new LinkedHashMap<>();
                        // Valeurs hors bornes → clamp (échelle/largeur/lignes).
                        c.mpScale = Math.clamp(c.mpScale, 0.5f, 2.0f);
                        c.mpWidth = Math.clamp(c.mpWidth, 120, 420);
                        c.linesPerWindow = Math.clamp(c.linesPerWindow, 2, 30);
                        // Saving on every successful load also stores the modUsersSeeded flag and
                        // any defaults filled in above.
                        c.save(); // réécrit le fichier avec les valeurs normalisées
                        return c;
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[ZalsatoChat] Config illisible, valeurs par défaut utilisées : " + e);
            fr.zalsato.qol.FileIo.keepBackup(path());
        }
        // Reached when the file is missing, empty, or unreadable.
        ChatConfig fresh = new ChatConfig();
        fresh.save();
        return fresh;
    }

    public void save() {
        try {
            // The config directory may not exist yet on a first start.
            Files.createDirectories(path().getParent());
            fr.zalsato.qol.FileIo.writeString(path(), GSON.toJson(this));
        } catch (Exception e) {
            System.err.println("[ZalsatoChat] Impossible de sauvegarder la config : " + e);
        }
    }

    /**
     * Per-conversation state of one mini-window, stored in windows under the conversation id.
     */
    public static class WindowState {
        /** Position de la fenêtre ; -1 = défaut. */
        public int x = -1, y = -1;
        /** Largeur / hauteur (lignes) ; 0 = défaut. */
        public int w = 0, lines = 0;
    }
}
