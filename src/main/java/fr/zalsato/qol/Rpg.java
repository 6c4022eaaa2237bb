package fr.zalsato.qol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zalsato.qol.features.IdleMine;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Items;

/** Le RPG de Noël (« Sauvons Noël ») : progression locale, réglages du module et synchro
 *  avec l'API (config distante, sauvegarde, journal d'événements). */
public final class Rpg {

    /**
     * A single Gson instance shared for reading and writing; pretty printing is built separately
     * in save.
     */
    private static final Gson gson = new Gson();

    private Rpg() {}

    /** Visible si le RPG distant est ouvert au public ou si l'accès prioritaire est actif. */
    public static boolean visible() {
        return remoteOpen || isOverride();
    }

    /** Accès prioritaire : autorise le module même si le RPG distant n'est pas ouvert. */
    private static boolean isOverride() {
        return CraftModule.autoCraftAvailable;
    }

    // ---- Préférences locales (réglages du module, config/zalsato_qol_rpg_prefs.json) ----
    public static final class Prefs {
        public int language;                 /** 0 = français, 1 = english */
        public boolean notesEnabled = true;
        public int chatMode = 1;             /** 0, 1 ou 2 */
        public boolean soundEnabled = true;
        public boolean bannerEnabled = true;
    }

    /** Progression locale, sauvegardée dans config/zalsato_qol_rpg.json. */
    public static final class PlayerData {
        public int version = 1;
        public long xp;
        public long mineXp;
        public long fightXp;
        public int healthStat;
        public int forceStat;
        public int defenseStat;
        public int chanceStat;
        public int healthCurrent = -1;   // < 0 = plein
        public int inventoryCount;
        public long sessionStart;
        public String blockType = "stone";
        // Compteurs de succès.
        public int creaturesKilled;
        public int chestsOpened;
        public int craftCount;
        public long playTime;             // ms cumulées en partie
        // Compteurs libres et historique.
        public Map<String, Integer> counters = new HashMap<>();
        public List<String> history = new ArrayList<>();
        public long createdAt;
        public long revision;            // révision de la sauvegarde cloud
        /**
         * Set from a bad signature on load and cleared only by a cloud pull. It makes fetchSave
         * pull or reset before any push.
         */
        public boolean tampered;         // signature invalide : jamais envoyé au cloud
        public String signature;
        public double multiplier;
    }

    /** Équilibrage, remplacé par la config distante (/rpg/config ou /rpg/save). */
    public static final class Balance {
        public double baseXp = 100;
        public double xpExponent = 1.5;
        public int pointsPerLevel = 2;
        public int skillPointsPerLevel = 1;
        public int baseMaxHealth = 10;
        public int healthPerPoint = 5;
        public int attackPerPoint = 3;
        public int defensePerPoint = 2;
        public int defenseCap = 60;
        public int chancePerPoint = 1;
        public int capacityCap = 30;
        public int maxReward = 500;
        public int syncIntervalMs = 3000;
        public int encounterChance = 5;
        public int encounterCooldown = 60;
        public int minLayer = 1;
        public int flatLayerLimit = 3;
        public int krampusDamage = 4;
        public int krampusHealth = 5;
        public int lootTier = 6;
        public int craftTier = 6;
        public int mineCooldown = 12;
        public int fightCooldown = 15;
        public int reviveCost = 25;
        public double krampusBaseHealth = 30;
        public double krampusHealthPerLevel = 2;
        public double rewardBase = 20;
        public double rewardPerLevel = 10;
        public double critChance = 0.5;
        public int equipCostA = 100;
        public int equipCostB = 100;
        public int equipCostC = 100;
        public int equipCostD = 100;
        public int tierAUnlock = 3;
        public int tierBUnlock = 3;
        public int tierCUnlock = 3;
        public int tierDUnlock = 10;
        public int tierEUnlock = 10;
        public int tierFUnlock = 25;
        public int tierGUnlock = 15;
        public int bonusA = 0;
        public int bonusB = 4;
        public int bonusC = 6;
        public int bonusD = 8;
        public int bonusE = 10;
        public int bonusF = 13;
        public int limitA = 120;
        public int limitB = 25;
        public int levelCapA = 311;
        public int levelCapB = 251;
        public int levelCapC = 251;
    }

    private static PlayerData data;
    private static Prefs prefs;
    /** Équilibrage courant : remplacé depuis le thread réseau, lu partout (on prend
     *  l'instantané au début d'un calcul). */
    private static volatile Balance balance = new Balance();
    /** L'interrupteur serveur (« ouvert au public »). */
    private static volatile boolean remoteOpen;
    private static volatile boolean idleMining;
    /** Vrai quand la progression locale a été modifiée : déclenche un push. */
    private static volatile boolean dirty;
    private static volatile String status = "";
    /** Journal d'événements en attente d'envoi, plafonné pour résister au
     *  hors-ligne : on garde les plus récents. */
    private static final Deque<JsonObject> eventQueue = new ArrayDeque<>();
    // Localisation : français + English.
    private static Map<String, String> langFr;
    private static Map<String, String> langEn;

    public static boolean isBannerEnabled() { return getPrefs().bannerEnabled; }
    public static boolean isNotesEnabled() { return getPrefs().notesEnabled; }
    public static int getChatMode() { return getPrefs().chatMode; }
    public static boolean isSoundEnabled() { return getPrefs().soundEnabled; }

    /** Compteur libre par clé (0 si absent). */
    public static int getCounter(String key) {
        Integer v = getData().counters.get(key);
        return v == null ? 0 : v;
    }

    public static void addCounter(String key, int delta) {
        PlayerData d = getData();
        d.counters.merge(key, delta, Integer::sum);
        markDirty();
    }

    /** Marque la progression comme modifiée et la sauvegarde : push planifié. */
    public static void markChanged() { markDirty(); }

    public static PlayerData getData() {
        if (data == null) {
            data = loadData();
            // Stamped once, on the first load, when the file had no creation time.
            if (data.createdAt == 0) data.createdAt = System.currentTimeMillis();
        }
        return data;
    }
    public static Balance getBalance() { return balance; }
    public static String getStatus() { return status; }

    /** On joue si le RPG est visible, le module activé et le joueur sur le serveur. */
    public static boolean playing() {
        return visible() && ModuleRegistry.isEnabled(MOD_ID) && idleMining;
    }

    public static boolean isIdleMining() { return idleMining; }

    // ---- Calculs (XP + points injectés, effets) ----

    /** XP nécessaire pour passer du palier 'level' au suivant : base × (level^exposant). */
    public static long xpForLevel(int level) {
        // Reads the volatile balance once, so a remote config swap in the middle of the
        // calculation cannot mix two balances.
        Balance b = balance;
        // The level is raised to at least 1, so levels 0 and 1 cost the same. With the defaults
        // (base 100, exponent 1.5), level 0 costs 100, level 1 costs 100 and level 2 costs
        // round(100 × 2^1.5) = 283. The result is never below 1, which keeps the levelling loops
        // and the progress division from hitting zero.
        return Math.max(1L, Math.round(b.baseXp * Math.pow(Math.max(1, level), b.xpExponent)));
    }

    public static int levelFor(long totalXp) {
        int level = 0;
        long remaining = totalXp;
        // Walks up the levels, subtracting each cost, and stops at 1000 so a tiny or zero cost
        // cannot loop for ever. With the defaults, 250 XP gives 250 − 100 − 100 = 50 left, which
        // is below 283, so the result is level 2.
        while (level < 1000 && remaining >= xpForLevel(level)) {
            remaining -= xpForLevel(level);
            level++;
        }
        return level;
    }

    public static long xpIntoLevel(long totalXp) {
        int level = 0;
        long remaining = totalXp;
        // Same walk as levelFor, but it returns what is left over. With the defaults, 250 XP
        // leaves 50 into level 2.
        while (level < 1000 && remaining >= xpForLevel(level)) {
            remaining -= xpForLevel(level);
            level++;
        }
        return remaining;
    }

    /** Progression dans le palier courant, 0–1 (barre d'XP du HUD). */
    public static float levelProgress(long totalXp) {
        int level = levelFor(totalXp);
        long into = xpIntoLevel(totalXp);
        long need = xpForLevel(level);
        // With the defaults, 250 XP gives 50 / 283 ≈ 0.18. The clamp bounds the result even if the
        // balance changes between the calls above.
        return Math.clamp((float) into / need, 0f, 1f);
    }

    public static int level() { return levelFor(getData().xp); }
    public static int getMineLevel() { return levelFor(getData().mineXp); }
    public static int getFightLevel() { return levelFor(getData().fightXp); }

    public static int getAvailablePoints() {
        PlayerData d = getData();
        // Points earned minus points spent. For example, level 3 with 2 points per level gives 6;
        // with 4 spent, 2 remain. The result is floored at 0 because a remote balance can lower
        // pointsPerLevel below what was already spent.
        return Math.max(0, level() * balance.pointsPerLevel - (d.healthStat + d.forceStat + d.defenseStat + d.chanceStat));
    }

    public static int getMaxHealth() {
        return balance.baseMaxHealth + getData().healthStat * balance.healthPerPoint;
    }

    public static int getCurrentHealth() {
        PlayerData d = getData();
        // A negative value means full health, so it follows the current maximum. The min keeps a
        // stored value from going above a maximum the balance has lowered.
        int cur = d.healthCurrent < 0 ? getMaxHealth() : d.healthCurrent;
        return Math.min(cur, getMaxHealth());
    }

    public static int getAttackDamage() { return getData().forceStat * balance.attackPerPoint; }

    public static int getDefenseValue() {
        return Math.min(balance.defenseCap, getData().defenseStat * balance.defensePerPoint);
    }

    public static int getChanceValue() { return getData().chanceStat * balance.chancePerPoint; }

    public static int getCurrentCapacity() {
        PlayerData d = getData();
        return Math.min(d.inventoryCount, balance.capacityCap);
    }

    public static String getMiningBlock() {
        PlayerData d = getData();
        return d.blockType == null ? "stone" : d.blockType;
    }

    public static int getCreaturesKilled() { return getData().creaturesKilled; }
    public static int getChestsOpened() { return getData().chestsOpened; }
    public static int getCraftCount() { return getData().craftCount; }
    public static long getPlayTime() { return getData().playTime; }

    /** 0 vie, 1 force, 2 défense, 3 chance. */
    public static int getStat(int index) {
        PlayerData d = getData();
        return switch (index) {
            case 0 -> d.healthStat;
            case 1 -> d.forceStat;
            case 2 -> d.defenseStat;
            default -> d.chanceStat;
        };
    }

    /** Monte un stat si on a un point libre, journalise l'événement et marque la
     *  progression comme modifiée. */
    public static boolean upgradeStat(int index) {
        if (!playing() || getAvailablePoints() <= 0) return false;
        PlayerData d = getData();
        switch (index) {
            case 0 -> d.healthStat++;
            case 1 -> d.forceStat++;
            case 2 -> d.defenseStat++;
            default -> d.chanceStat++;
        }
        // Only a health value that is not full is stored explicitly, so only that one needs the
        // bonus added. A full value (< 0) already follows getMaxHealth.
        if (index == 0 && d.healthCurrent >= 0) d.healthCurrent += balance.healthPerPoint; // les PV suivent l'upgrade
        // The clamp maps any index above 3 to "chance", matching the default branch of the switch.
        // A negative index throws no error in the switch but is logged as "sante" while raising
        // chance.
        logEvent("stat", new String[]{"sante", "force", "defense", "chance"}[Math.clamp(index, 0, 3)]);
        markDirty();
        return true;
    }

    // ---- XP et réinitialisation ----

    /** Ajoute de l'XP : toujours au TOTAL, puis au métier (0 minage, sinon combat).
     *  Un palier total gagné montre la bannière et un message de chat (avec les points
     *  gagnés), un palier de métier un message de chat. */
    public static void addXp(int skill, long amount) {
        if (amount <= 0 || !playing()) return;
        PlayerData d = getData();
        int levelBefore = levelFor(d.xp);
        // The job level is read before the XP is added, so the level difference counts every level
        // crossed by one large gain.
        int skillBefore = levelFor(skill == 0 ? d.mineXp : d.fightXp);
        d.xp += amount;
        if (skill == 0) d.mineXp += amount; else d.fightXp += amount;
        int levelAfter = levelFor(d.xp);
        int skillAfter = levelFor(skill == 0 ? d.mineXp : d.fightXp);
        if (levelAfter > levelBefore) {
            logEvent("level", String.valueOf(levelAfter));
            RpgHud.showLevelUp(translate("rpg.toast.level", levelAfter),
                    translate("rpg.toast.level_sub", (levelAfter - levelBefore) * balance.pointsPerLevel));
            sendChatMessage(translate("rpg.chat.level", levelAfter,
                    (levelAfter - levelBefore) * balance.pointsPerLevel), RpgHud.COLOR_GOLD);
        }
        if (skillAfter > skillBefore) {
            String name = translate(skill == 0 ? "rpg.skill.mine" : "rpg.skill.fight");
            logEvent("skill", (skill == 0 ? "mine " : "fight ") + skillAfter);
            sendChatMessage(translate("rpg.chat.skill", name, skillAfter,
                    (skillAfter - skillBefore) * balance.skillPointsPerLevel), RpgHud.COLOR_GOLD);
        }
        markDirty();
    }

    /** Repart sur un profil vierge en gardant le numéro de révision. */
    public static void resetData() {
        // The revision is kept so the next push sends revision + 1 above what the cloud already
        // holds, instead of restarting at 1.
        long rev = getData().revision;
        data = new PlayerData();
        data.createdAt = System.currentTimeMillis();
        data.revision = rev;
        markDirty();
    }

    /**
     * Every change also writes the file straight away; the cloud push comes later from the sync
     * thread.
     */
    private static void markDirty() { dirty = true; save(); }

    /** Message de notification dans le chat, dans le style du mod (« ❄ RPG › … »). */
    public static void sendChatMessage(String text, int colorRgb) {
        MutableComponent line = Component.literal("❄ RPG ")
                .withStyle(style -> style.withColor(0xE23B3B))
                .append(Component.literal("› ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(text).withStyle(style -> style.withColor(colorRgb)));
        Minecraft mc = Minecraft.getInstance();
        // The chat is touched only on the client thread; callers may be on the sync thread.
        mc.execute(() -> ModuleRegistry.sendMessage(line));
    }

    // ---- Préréglage de langue + traduction ----

    public static int getLanguage() { return getPrefs().language; }

    /** Change la langue et sauvegarde tout de suite (réglage local uniquement). */
    public static void setLanguage(int lang) {
        // Only 0 (French) and 1 (English) exist.
        getPrefs().language = Math.clamp(lang, 0, 1);
        savePrefs();
    }

    public static boolean isEnglish() { return getPrefs().language == 1; }

    /** Texte traduit selon la langue choisie, depuis les fichiers lang/ du mod. */
    public static String translate(String key, Object... args) {
        // Both tables are loaded on first use. Only keys starting with "zalsato_qol.rpg." are
        // kept.
        if (langFr == null) {
            langEn = loadLang("en_us");
            langFr = loadLang("fr_fr");
        }
        String fullKey = "zalsato_qol." + key;
        String template = (isEnglish() ? langEn : langFr).get(fullKey);
        // Lookup order is the chosen language, then French, then the bare key, so a missing entry
        // never gives null.
        if (template == null) template = langFr.getOrDefault(fullKey, key);
        if (args.length == 0) return template;
        try {
            // Locale.ROOT keeps number formatting the same whatever the system locale is.
            return String.format(Locale.ROOT, template, args);
        } catch (Exception e) {
            return template; // mauvais argument de format : on rend le texte brut
        }
    }

    private static Map<String, String> loadLang(String code) {
        Map<String, String> map = new HashMap<>();
        try (InputStream in = Rpg.class.getResourceAsStream("/assets/zalsato_qol/lang/" + code + ".json")) {
            if (in == null) return map;
            JsonObject obj = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var entry : obj.entrySet())
                if (entry.getKey().startsWith("zalsato_qol.rpg."))
                    map.put(entry.getKey(), entry.getValue().getAsString());
        } catch (Exception ex) {
            ErrorReporter.report("Rpg.langFile", ex);
        }
        return map;
    }

    // ---- Sauvegarde : un seul fichier de progression + les réglages du module ----

    private static Path configFile(String name) {
        return FabricLoader.getInstance().getConfigDir().resolve(name);
    }

    private static PlayerData loadData() {
        try {
            Path path = configFile("zalsato_qol_rpg.json");
            if (Files.exists(path)) {
                JsonObject body = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                // The signature is checked on the raw JSON before mapping. A "bad" verdict flags
                // the data without discarding it.
                String verdict = SaveSigner2.checkSignature(body);
                PlayerData d = gson.fromJson(body, PlayerData.class);
                if (d != null) {
                    if ("bad".equals(verdict)) d.tampered = true; // présente mais invalide
                    fillDefaults(d);
                    return d;
                }
            }
        } catch (Exception e) {
            ErrorReporter.report("Rpg.load", e);
        }
        // An unreadable or missing file falls back to a blank profile. createdAt is then set by
        // getData.
        return new PlayerData();
    }

    /** Complète les champs absents d'une sauvegarde. */
    private static void fillDefaults(PlayerData d) {
        if (d.counters == null) d.counters = new HashMap<>();
        if (d.history == null) d.history = new ArrayList<>();
        if (d.blockType == null) d.blockType = "stone";
    }

    public static void save() {
        try {
            // The signature is added to the JSON tree, not to PlayerData, just before writing.
            JsonObject body = gson.toJsonTree(getData()).getAsJsonObject();
            SaveSigner2.sign(body);
            FileIo.writeString(configFile("zalsato_qol_rpg.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(body));
        } catch (Exception e) {
            ErrorReporter.report("Rpg.persist", e);
        }
    }

    private static Prefs getPrefs() {
        if (prefs == null) {
            try {
                Path path = configFile("zalsato_qol_rpg_prefs.json");
                if (Files.exists(path))
                    prefs = gson.fromJson(Files.readString(path), Prefs.class);
            } catch (Exception e) {
                ErrorReporter.report("Rpg.prefs", e);
            }
            // A missing or unreadable prefs file leaves the defaults in place.
            if (prefs == null) prefs = new Prefs();
        }
        return prefs;
    }

    private static void savePrefs() {
        try {
            FileIo.writeString(configFile("zalsato_qol_rpg_prefs.json"), gson.toJson(getPrefs()));
        } catch (Exception e) {
            ErrorReporter.report("Rpg.savePrefs", e);
        }
    }

    // ---- Moteur de synchro distant ----

    private static void onClientTick(Minecraft client) {
        // Updated each tick from the server check. The sync thread reads it through the volatile
        // field.
        idleMining = IdleMine.isOnHomeServer();
        boolean active = playing();

        // Suivi du temps de jeu (compteur de succès) : on n'ajoute que les vrais écarts
        // en partie (< 5 s, pour ignorer les retours d'AFK/écrans de chargement).
        long now = System.currentTimeMillis();
        // Time is counted only between two consecutive playing ticks. Gaps of 5 s or more, such as
        // loading screens or pauses, are dropped.
        if (active && wasPlaying && lastTickTime > 0) {
            long elapsed = now - lastTickTime;
            if (elapsed > 0 && elapsed < 5000) getData().playTime += elapsed;
        }
        // Journal : départ / arrêt de session.
        if (active != wasPlaying) {
            logEvent(active ? "start" : "stop", null);
            // Forces a final push for the sync thread's end-of-session branch.
            if (!active) dirty = true; // push à l'arrêt (sortie de partie)
        }
        wasPlaying = active;
        lastTickTime = now;
        RpgMiner.tick();
    }

    private static boolean wasPlaying; // dernier état joué/arrêté (détection des bords)
    private static long lastTickTime;

    private static volatile boolean saveFetched; // sauvegarde récupérée cette session-jeu
    private static volatile boolean saveConflict; // conflit de révision : plus de push auto pendant la session
    private static long nextConfigFetch;
    private static long nextSavePush;
    private static long nextEventFlush;
    private static boolean syncActive;

    /** Thread de synchro : toutes les 3 s, applique ce qui doit l'être (config toutes les
     *  10 min, sauvegarde + push à l'activation puis toutes les 2 min, événements toutes
     *  les 60 s). Une erreur est affichée comme statut. */
    private static void runSyncLoop() {
        while (true) {
            try {
                // Work happens at most every 3 s. The sync thread waits on the main thread through
                // runOnMainThread.
                Thread.sleep(3000);
                syncTick();
            } catch (InterruptedException e) {
                return; // arrêt de l'application
            } catch (Exception e) {
                // Any other failure is shown as the status, and the loop keeps running.
                status = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
        }
    }

    private static void syncTick() throws Exception {
        long now = System.currentTimeMillis();
        // Config distante : relue toutes les 10 min.
        if (now > nextConfigFetch) {
            // The next fetch is scheduled before the call, so a failing fetch is retried in 10 min
            // rather than every 3 s.
            nextConfigFetch = now + 600_000;
            loadRemoteConfig();
        }
        // Same condition as playing(), read from the sync thread.
        boolean engaged = idleMining && visible() && ModuleRegistry.isEnabled(MOD_ID);
        if (!engaged) {
            // Fin de session : un dernier push si le local a des changements non envoyés.
            if (syncActive && saveFetched && !saveConflict && dirty) uploadSave(false);
            // Fin de session : on vide aussi le journal des événements en attente.
            if (syncActive) flushEvents();
            syncActive = false;
            return;
        }
        // Fetch and conflict flags are reset at each session start, so one conflict blocks pushes
        // only until the next session.
        if (!syncActive) { // entrée de session
            syncActive = true;
            saveFetched = false;
            saveConflict = false;
        }
        String token = IdleOnline.getToken();
        if (token == null) return; // pas de jeton : rien à synchroniser

        // The flag is set before the call. A failure therefore does not repeat the fetch every 3
        // s, except after a 401, which clears the flag.
        if (!saveFetched) { // 1re sauvegarde de la session : fetch AVANT tout push
            saveFetched = true;
            fetchSave(token);
            nextSavePush = now + 120_000; // push planifié toutes les 2 min
        } else {
            if (!saveConflict && dirty && now > nextSavePush) {
                nextSavePush = now + 120_000;
                uploadSave(false);
            }
        }
        // The queue is also flushed early once 50 events wait, which keeps it well under the 500
        // cap.
        if (now > nextEventFlush || eventQueue.size() >= 50) {
            nextEventFlush = now + 60_000;
            flushEvents();
        }
    }

    /** GET /rpg/config (public) : l'interrupteur et l'équilibrage, appliqués à la volée. */
    private static void loadRemoteConfig() {
        try {
            HttpResponse<String> resp = IdleOnline.request("GET", "/rpg/config", null, null);
            if (resp.statusCode() != 200) return;
            applyRemoteConfig(JsonParser.parseString(resp.body()).getAsJsonObject());
        } catch (Exception e) {
            ErrorReporter.report("Rpg.loadConfig", e); // réseau indisponible : on garde la balance en cours
        }
    }

    /** Applique une réponse de sauvegarde ou de config : interrupteur + balance. */
    private static void applyRemoteConfig(JsonObject json) {
        if (json.has("open")) remoteOpen = json.get("open").getAsBoolean();
        if (json.has("cfg")) {
            Balance remote = gson.fromJson(json.get("cfg"), Balance.class);
            // Replaces the whole balance. Gson builds Balance through its no-arg constructor, so
            // fields absent from "cfg" keep the defaults above, not the previous remote values.
            if (remote != null) balance = remote;
        }
    }

    /** GET /rpg/save : ramène la sauvegarde cloud si elle est plus récente (ou si le local
     *  est compromis), puis envoie la progression locale avec claim=true. */
    private static void fetchSave(String token) throws Exception {
        HttpResponse<String> resp = IdleOnline.request("GET", "/rpg/save", null, token);
        // The token is dropped, and the flag is reset so the fetch runs again once a new token
        // exists.
        if (resp.statusCode() == 401) { IdleOnline.clearToken(); saveFetched = false; return; }
        if (resp.statusCode() != 200) return;

        JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
        applyRemoteConfig(json);

        // PlayerData belongs to the client thread, so it is read there.
        PlayerData local = runOnMainThread(Rpg::getData);
        if (json.get("has").getAsBoolean()) {
            long rev = json.get("rev").getAsLong();
            boolean mine = json.get("mine").getAsBoolean();
            // Ramène si : local compromis, ou autre appareil au moins aussi récent, ou plus récent.
            if (local.tampered || (!mine && rev >= local.revision) || rev > local.revision) {
                String data = json.get("data").getAsString();
                boolean replaced = runOnMainThread(() -> applyCloudSave(data, rev));
                // The chat notice appears only when the data came from another device.
                if (replaced && !mine) sendChatMessage(translate("rpg.chat.other_device"), 0x8FD3FF);
            }
        } else if (local.tampered) {
            // Pas de copie cloud et local compromis : profil neuf avant d'envoyer.
            runOnMainThread(() -> { resetData(); return true; });
        }
        // Always sent after the pull decision above. With claim=true, this device is marked as the
        // writer for the account.
        uploadSave(true); // pull-before-push : le push va forcément APRÈS le fetch ci-dessus
    }

    /** POST /rpg/save : concurrence par révision. 200 = confirmé ; 409 = un autre
     *  appareil a écrit (on ramène sa version) ; 422 = refusé par le serveur (on s'aligne
     *  sur sa version, ou on repart d'un profil neuf s'il n'en a pas). */
    private static void uploadSave(boolean claim) throws Exception {
        String token = IdleOnline.getToken();
        if (token == null) return;
        if (runOnMainThread(() -> getData().tampered)) return; // local compromis : jamais envoyé au cloud
        // The next revision is local + 1. The server answers 409 if the cloud has moved on.
        long rev = runOnMainThread(() -> getData().revision) + 1;
        String dataStr = runOnMainThread(Rpg::serializeData);

        JsonObject body = new JsonObject();
        body.addProperty("data", dataStr);
        body.addProperty("rev", rev);
        body.addProperty("claim", claim);
        // Cleared before the request, so a change made during the upload sets it again and
        // triggers a later push.
        dirty = false; // une modif pendant l'envoi relancera un push

        HttpResponse<String> resp = IdleOnline.request("POST", "/rpg/save", body.toString(), token);
        if (resp.statusCode() == 200) {
            // The new revision is stored only after the server confirms it.
            runOnMainThread(() -> { getData().revision = rev; save(); return true; });
            status = translate("rpg.status.saved");
        } else if (resp.statusCode() == 409) {
            // The cloud version replaces the local one; automatic pushes stop until the next
            // session.
            saveConflict = true; // plus de push auto jusqu'à la prochaine session
            HttpResponse<String> cloud = IdleOnline.request("GET", "/rpg/save", null, token);
            if (cloud.statusCode() == 200) {
                JsonObject json = JsonParser.parseString(cloud.body()).getAsJsonObject();
                if (json.get("has").getAsBoolean()) {
                    long cloudRev = json.get("rev").getAsLong();
                    String cloudData = json.get("data").getAsString();
                    runOnMainThread(() -> applyCloudSave(cloudData, cloudRev));
                }
            }
            status = translate("rpg.status.other");
            sendChatMessage(status, RpgHud.COLOR_GOLD);
        } else if (resp.statusCode() == 422) {
            // Le serveur a refusé l'écriture et renvoie sa version s'il en a une :
            // on s'y aligne par la même voie que la ramenée cloud.
            JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
            // A 422 body may lack "has", in which case it is treated as having no server copy.
            if (json.has("has") && json.get("has").getAsBoolean()) {
                long cloudRev = json.get("rev").getAsLong();
                String cloudData = json.get("data").getAsString();
                runOnMainThread(() -> applyCloudSave(cloudData, cloudRev));
            } else {
                // Pas de version serveur : profil neuf au rang courant.
                runOnMainThread(() -> { resetData(); return true; });
                // Cleared after the reset, so the blank profile is not pushed automatically.
                dirty = false;
            }
            status = translate("rpg.status.refused");
            sendChatMessage(status, 0xFF6A5C);
        } else {
            // Any other status restores dirty, so the push is retried at the next 2 min slot.
            dirty = true; // autre erreur : on réessaiera au prochain créneau
        }
    }

    /** Sérialise la progression locale (sans les drapeaux de surveillance) pour le push. */
    private static String serializeData() {
        JsonObject obj = gson.toJsonTree(getData()).getAsJsonObject();
        // The tampered flag is stripped before sending.
        obj.remove("sig");
        obj.remove("cloudRev");
        obj.remove("tampered");      // drapeau de surveillance : jamais envoyé au cloud
        return obj.toString();
    }

    /** Prend la version cloud du compte : elle écrase le local, épingle la révision et
     *  efface le drapeau de surveillance. Enregistre immédiatement. */
    private static boolean applyCloudSave(String json, long rev) {
        try {
            PlayerData d = gson.fromJson(json, PlayerData.class);
            if (d == null) return false;
            fillDefaults(d);
            // The cloud revision is pinned and the flag cleared, so the next push goes from this
            // revision.
            d.revision = rev;
            d.tampered = false;
            // Must run on the client thread; callers go through runOnMainThread.
            data = d;
            save();
            return true;
        } catch (Exception e) {
            ErrorReporter.report("Rpg.replaceFromCloud", e);
            return false;
        }
    }

    /** Journalise un événement (départ/arrêt, montée de niveau, palier de métier,
     *  stat…). Le timestamp est posé ICI, au moment de l'action — l'envoi peut attendre
     *  (queue + thread de synchro). */
    public static void logEvent(String type, String value) {
        JsonObject ev = new JsonObject();
        // The timestamp records when the action happened, not when it is sent.
        ev.addProperty("t", System.currentTimeMillis());
        ev.addProperty("type", type);
        if (value != null) ev.addProperty("v", value);
        synchronized (eventQueue) {
            eventQueue.addLast(ev);
            while (eventQueue.size() > 500) eventQueue.removeFirst(); // hors-ligne prolongé : on jette les vieux
        }
    }

    /** POST /rpg/events : envoie jusqu'à 100 événements de la queue. En cas d'échec, ils
     *  sont remis en tête de file dans l'ordre initial. */
    private static void flushEvents() {
        List<JsonObject> pending = new ArrayList<>();
        synchronized (eventQueue) {
            while (!eventQueue.isEmpty() && pending.size() < 100) pending.add(eventQueue.removeFirst());
        }
        // Nothing queued means no request.
        if (pending.isEmpty()) return;
        try {
            String token = IdleOnline.getToken();
            JsonArray arr = new JsonArray();
            pending.forEach(arr::add);
            JsonObject body = new JsonObject();
            body.add("events", arr);
            HttpResponse<String> resp = IdleOnline.request("POST", "/rpg/events", body.toString(), token);
            // Success removes the whole batch. Any other status or exception falls through to the
            // requeue below.
            if (resp.statusCode() == 200) return; // accepté d'un bloc
        } catch (Exception e) {
            ErrorReporter.report("Rpg.flushEvents", e);
        }
        synchronized (eventQueue) { // échec : on remet tout en tête, dans l'ordre initial
            // Walking backwards with addFirst restores the batch at the head in its original
            // order. Overflow is then trimmed from the newest end.
            for (int i = pending.size() - 1; i >= 0; i--) eventQueue.addFirst(pending.get(i));
            while (eventQueue.size() > 500) eventQueue.removeLast();
        }
    }

    private static <T> T runOnMainThread(Supplier<T> supplier) throws Exception {
        // Runs on the client thread. Waiting longer than 10 s throws a TimeoutException, which the
        // sync loop shows as the status.
        Future<T> future = Minecraft.getInstance().submit(supplier::get);
        return future.get(10, TimeUnit.SECONDS);
    }

    // ---- Enregistrement du module ----
    public static final String MOD_ID = "rpg";
    public static final String MOD_TITLE = "Sauvons Noël";

    public static void init() {
        ModuleRegistry.register(new Module(MOD_ID, MOD_TITLE,
                "RPG de Noël : monte ton personnage en minant, combats les créatures de "
                        + "Krampus sur les couches plates, fabrique ton équipement et sauve Noël. "
                        + "Tout se passe dans le mod : rien ne change sur Zalsato.",
                Module.Category.AFFICHAGE, () -> Items.SNOWBALL, false)
                .withIconId(IdleMine.textureFor("mod_rpg"))
                .withSettings(() -> List.of(
                        Module.textSetting(() -> translate("rpg.settings.info", level(), getAvailablePoints())),
                        new Module.ChoiceSetting(translate("rpg.settings.lang"),
                                List.of("Français", "English"),
                                Rpg::getLanguage, Rpg::setLanguage),
                        Module.boolSetting(translate("rpg.settings.notes"),
                                () -> getPrefs().notesEnabled, v -> { getPrefs().notesEnabled = v; savePrefs(); }),
                        new Module.ChoiceSetting(translate("rpg.settings.chat"),
                                List.of(translate("rpg.settings.chat.0"), translate("rpg.settings.chat.1"),
                                        translate("rpg.settings.chat.2")),
                                Rpg::getChatMode,
                                v -> { getPrefs().chatMode = Math.clamp(v, 0, 2); savePrefs(); }),
                        Module.boolSetting(translate("rpg.settings.sound"),
                                () -> getPrefs().soundEnabled, v -> { getPrefs().soundEnabled = v; savePrefs(); }),
                        Module.boolSetting(translate("rpg.settings.banner"),
                                () -> getPrefs().bannerEnabled, v -> { getPrefs().bannerEnabled = v; savePrefs(); }),
                        Module.textSetting(() -> translate("rpg.privacy")))));
        RpgHud.register();
        RpgMiner.init();
        ClientCombat.init();
        ClientTickEvents.END_CLIENT_TICK.register(Rpg::onClientTick);
        // The thread is a daemon, so it never keeps the game process alive on exit.
        Thread t = new Thread(Rpg::runSyncLoop, "ZalsatoQoL-rpg");
        t.setDaemon(true);
        t.start();
    }
}
