/*
 * Keeps the site's community statistics and challenge progress up to date and shows that progress
 * in a HUD panel. A refresh runs on its own background thread, fills the cached stats and records
 * any error message. `init` registers the module and its panel, starts the leaderboard tracker and
 * launches a daemon loop. While on the home server, that loop posts a presence ping at most every
 * 60 s with the mined-earnings delta and, if sharing is on, the balance. The challenge total and
 * target are volatile fields written by both the refresh and ping threads and read when the panel
 * is built.
 */
package fr.zalsato.qol.features;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zalsato.qol.ErrorReporter;
import fr.zalsato.qol.EcoClientMod;
import fr.zalsato.qol.EcoTracker;
import fr.zalsato.qol.FileIo;
import fr.zalsato.qol.HudManager;
import fr.zalsato.qol.InfoPanel;
import fr.zalsato.qol.IdleOnline;
import fr.zalsato.qol.LeaderboardTracker;
import fr.zalsato.qol.ModInfo;
import fr.zalsato.qol.Module;
import fr.zalsato.qol.ModuleRegistry;
import fr.zalsato.qol.core.QolConfig;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

// stats globales du site, ping de presence et defi de la communaute
public final class ServerStats {
    public static final String MODULE_ID = "stats";
    public static final String DISPLAY_NAME = "Stats globales";

    private ServerStats() {}

    /**
     * Replaced as a whole object on each successful refresh, so readers on other threads see
     * either the old or the new response, never a partial one.
     */
    private static volatile JsonObject cachedStats;
    private static volatile long lastFetchTime;
    /**
     * Starts at 0, so the first ping fires on the first loop pass once the player is on the home
     * server.
     */
    private static volatile long nextPingTime;
    private static volatile boolean fetching;
    private static volatile String errorMessage = "";
    /**
     * The challenge total and target stay 0 until a response carries a challenge; the panel treats
     * a target of 0 or less as no active challenge.
     */
    private static volatile long communityTotal;
    private static volatile long communityTarget;
    /**
     * Only the presence thread uses this; -1 means no baseline yet, so the first ping sends no
     * earnings.
     */
    private static double lastEarnBalance = -1;

    // la derniere reponse de /stats
    public static JsonObject getStats() { return cachedStats; }

    public static String error() { return errorMessage; }

    public static boolean isFetching() { return fetching; }

    // lance un rafraichissement en tache de fond (pas plus d'un tous les 60 s, sauf force)
    public static void refreshStats(boolean force) {
        // A forced refresh still waits while another fetch is running. Without force, calls within
        // 60 s of the last start are ignored.
        if (fetching || (!force && System.currentTimeMillis() - lastFetchTime < 60_000)) return;
        fetching = true;
        // Set when the fetch starts rather than when it succeeds, so a failed attempt also counts
        // toward the 60 s throttle.
        lastFetchTime = System.currentTimeMillis();
        Thread t = new Thread(() -> {
            try {
                HttpResponse<String> reponse = IdleOnline.request("GET", "/stats",
                        null, IdleOnline.getToken());
                // A 401 drops the stored token. The body is then still parsed and, since the
                // status is not 200, the attempt ends in an error.
                if (reponse.statusCode() == 401) IdleOnline.clearToken();
                // The body is parsed before the status check so that an "error" field from the
                // site can become the message. A body that is not JSON throws, and that
                // exception's text is shown instead.
                JsonObject corps = JsonParser.parseString(reponse.body()).getAsJsonObject();
                if (reponse.statusCode() != 200) {
                    throw new IllegalStateException(corps.has("error") ? corps.get("error").getAsString()
                            : "site indisponible (" + reponse.statusCode() + ")");
                }
                // Stamps the local fetch time into the object before it is published.
                corps.addProperty("", System.currentTimeMillis());
                cachedStats = corps;
                // With no "chal" member this passes null, and `applyChallenge` keeps the previous
                // challenge values.
                applyChallenge(corps.getAsJsonObject("chal"));
                errorMessage = "";
            } catch (Exception e) {
                // Exceptions without a message fall back to their simple class name, so the error
                // text is never null.
                errorMessage = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            } finally {
                // Cleared in every case so that a failed fetch does not block later refreshes.
                fetching = false;
            }
        }, "ZalsatoQoL-stats");
        // Daemon, so a pending request never keeps the game process alive.
        t.setDaemon(true);
        t.start();
    }

    private static void applyChallenge(JsonObject chal) {
        if (chal == null) return;
        communityTotal = chal.get("total").getAsLong();
        communityTarget = chal.get("target").getAsLong();
    }

    // ------------------------------------------------------------------
    //  Ping de presence (toutes les 60 s, seulement sur le serveur Zalsato)
    // ------------------------------------------------------------------

    private static void presenceLoop() {
        while (true) {
            try {
                // Polls every 2 s, but the check below limits pings to one per 60 s.
                Thread.sleep(2_000);
                long now = System.currentTimeMillis();
                if (!IdleMine.isOnHomeServer() || now < nextPingTime) continue;
                // The next slot is booked before the request, so a failing or slow ping still
                // waits the full 60 s before retrying.
                nextPingTime = now + 60_000;

                JsonObject corps = new JsonObject();
                corps.addProperty("", ModInfo.getCurrentVersion());
                // gain depuis le dernier ping (delta du total)
                EcoTracker tracker = EcoClientMod.session;
                double soldeActuel = tracker.getMiningTotal();
                double gain;
                // The mining total is cumulative, so each ping sends only what was earned since
                // the previous one. For example, 500 then 700 gives 200. If the total drops, for
                // example from 500 to 120, it is treated as restarted and the whole 120 counts. On
                // the first ping the baseline is only recorded.
                if (lastEarnBalance < 0) gain = 0; // 1er ping : on part de la
                else if (soldeActuel >= lastEarnBalance) gain = soldeActuel - lastEarnBalance;
                else gain = soldeActuel;
                lastEarnBalance = soldeActuel;
                if (gain > 0) corps.addProperty("earn", gain);
                // Opting out sends an explicit -1 marker. With sharing on, a balance is added only
                // when it is a number of 0 or more; otherwise nothing is sent.
                if (!getSave().share) {
                    corps.addProperty("", -1); // opt-out : rien n'est montre
                } else if (!Double.isNaN(tracker.getBalance()) && tracker.getBalance() >= 0) {
                    corps.addProperty("", tracker.getBalance());
                }
                HttpResponse<String> reponse = IdleOnline.request("POST", "/stats/ping",
                        corps.toString(), IdleOnline.getToken());
                if (reponse.statusCode() == 401) IdleOnline.clearToken();
                // A successful ping can also carry fresh challenge numbers, so the panel updates
                // without a full refresh.
                if (reponse.statusCode() == 200) {
                    JsonObject rep = JsonParser.parseString(reponse.body()).getAsJsonObject();
                    if (rep.has("chal")) applyChallenge(rep.getAsJsonObject("chal"));
                }
                // These calls run after every ping attempt, whatever its status.
                IdleExtra.trySeasonZero();
                IdleExtra.trySeasonEnd();
                IdleExtra.sendTestTrack();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable e) {
                ErrorReporter.report("ServerStats.loop", e);
            }
        }
    }

    // ------------------------------------------------------------------
    //  Reglage de partage + module + panneau HUD
    // ------------------------------------------------------------------

    public static final class Save {
        public boolean share = true;   // partager son solde (total uniquement, jamais le montant)
        public boolean ladders = true; // lire les classements du serveur (/baltop, prestiges) pour le site
    }

    private static Save saveData;

    /**
     * Loaded lazily on first use. A missing file, a read or parse failure, or JSON that yields
     * null all fall back to a fresh Save with both options on.
     */
    private static Save getSave() {
        if (saveData == null) {
            try {
                Path f = FabricLoader.getInstance().getConfigDir().resolve("zalsato_qol_stats.json");
                if (Files.exists(f)) saveData = new Gson().fromJson(Files.readString(f), Save.class);
            } catch (Exception e) {
                ErrorReporter.report("ServerStats.data0", e);
            }
            if (saveData == null) saveData = new Save();
        }
        return saveData;
    }

    private static void saveSettings() {
        try {
            FileIo.writeString(FabricLoader.getInstance().getConfigDir().resolve("zalsato_qol_stats.json"), new Gson().toJson(getSave()));
        } catch (Exception e) {
            ErrorReporter.report("ServerStats.persist", e);
        }
    }

    public static boolean isShare() { return getSave().share; }
    public static boolean isLaddersEnabled() { return getSave().ladders; }

    /**
     * Each setter writes the whole Save to disk right away; a write failure is reported, and the
     * in-memory value stays changed.
     */
    public static void setLadders(boolean v) { getSave().ladders = v; saveSettings(); }

    public static void setShare(boolean v) { getSave().share = v; saveSettings(); }

    public static void init() {
        // The HUD settings act on the "communaute" layout registered below. Size stores scale ×
        // 100 in steps of 10, so a scale of 1.2 shows as 120 %. Opacity keeps the raw 0–255 alpha
        // in steps of 15 and displays it as a percentage, so 135 shows as 53 %.
        ModuleRegistry.register(new Module(MODULE_ID, DISPLAY_NAME,
                "Les chiffres de tous les joueurs du mod : blocs min\u00e9s, heures de jeu, argent, "
                        + "BlokaMine Idle, Zalsato TCG, heures de pointe et records (hub > Stats globales). "
                        + "Et le d\u00e9fi de la communaut\u00e9 : un objectif de blocs \u00e0 atteindre "
                        + "tous ensemble chaque semaine, avec un pack dor\u00e9 \u00e0 gagner.",
                Module.Category.AFFICHAGE, () -> Items.MAP, true)
                .withSettings(() -> java.util.List.of(
                        Module.boolSetting("Partager mon solde (seul le total de tous les joueurs "
                                        + "est affich\u00e9)", ServerStats::isShare, ServerStats::setShare),
                        Module.boolSetting("Relever les classements du serveur (/baltop, prestiges du "
                                        + "chat) pour le site de la communaut\u00e9",
                                ServerStats::isLaddersEnabled, ServerStats::setLadders),
                        Module.labelSetting("Panneau du HUD"),
                        Module.boolSetting("Afficher le d\u00e9fi de la communaut\u00e9",
                                () -> HudManager.isVisible("communaute"),
                                b -> HudManager.setVisible("communaute", b)),
                        Module.steppedSetting("Taille", 50, 250, 10,
                                () -> Math.round(HudManager.layoutOf("communaute").scale * 100f),
                                v -> HudManager.layoutOf("communaute").scale = v / 100f, v -> v + " %"),
                        Module.steppedSetting("Opacit\u00e9 du fond", 0, 255, 15,
                                () -> HudManager.layoutOf("communaute").alpha,
                                v -> HudManager.layoutOf("communaute").alpha = v,
                                v -> Math.round(v * 100f / 255f) + " %")))
                .withRequirements(
                        "Le temps de jeu, les blocs et l'argent min\u00e9 comptent seulement connect\u00e9 "
                                + "\u00e0 Zalsato, pour tous les joueurs du mod.",
                        "Ton solde n'est jamais affich\u00e9 : le site additionne les soldes de ceux qui "
                                + "l'acceptent et ne montre que le total. Tu peux refuser dans les r\u00e9glages du module.",
                        "Classements du serveur : quand tu ouvres le menu du /baltop (ou un autre classement "
                                + "du menu \u00ab Type \u00bb), le mod lit les pseudos et montants affich\u00e9s et les envoie "
                                + "au site. Ils alimentent le classement de l'argent des stats publiques "
                                + "(onglet Stats du site de la communaut\u00e9). D\u00e9sactivable dans les r\u00e9glages.",
                        "Prestiges : le badge devant le pseudo dans le chat donne le prestige du joueur qui parle. "
                                + "Le mod le rel\u00e8ve (et r\u00e8gle ton propre prestige tout seul) pour le classement "
                                + "des prestiges du site.",
                        "D\u00e9fi de la communaut\u00e9 : un objectif de blocs pour la semaine "
                                + "(du lundi au dimanche), calcul\u00e9 d'apr\u00e8s la semaine d'avant. S'il "
                                + "est atteint, chaque joueur qui a min\u00e9 au moins 10 000 blocs cette "
                                + "semaine-l\u00e0 re\u00e7oit un pack dor\u00e9 Zalsato TCG : 5 cartes "
                                + "Rare ou mieux, dont une L\u00e9gendaire ou mieux."));

        // The panel id must match the "communaute" key used by the module settings, or those
        // settings would edit a different layout.
        HudManager.register(new InfoPanel("communaute", "Stats globales", MODULE_ID,
                new QolConfig.PanelLayout(false, 1f, 140, 1, 0, 0, 4),
                ServerStats::buildPanelEntries));

        LeaderboardTracker.init();
        // Daemon, so the endless presence loop does not block shutdown.
        Thread t = new Thread(ServerStats::presenceLoop, "ZalsatoQoL-presence");
        t.setDaemon(true);
        t.start();
    }

    private static java.util.List<InfoPanel.Line> buildPanelEntries(boolean preview) {
        java.util.List<InfoPanel.Line> lignes = new java.util.ArrayList<>();
        // Outside the settings preview, the panel stays empty when the player is not on the home
        // server.
        if (!preview && !IdleMine.isOnHomeServer()) return lignes;
        // preview : valeurs d'exemple tant qu'aucun defi n'est connu
        long total = preview && communityTarget == 0 ? 1_240_000 : communityTotal;
        long cible = preview && communityTarget == 0 ? 2_000_000 : communityTarget;
        // pas de defi actif -> rien a afficher
        if (cible <= 0) return lignes;
        // The fraction is capped at 1. For example, 1,240,000 / 2,000,000 gives 0.62 with gold
        // text and bar, while reaching or passing the target gives 1 and switches both to green.
        float progression = Math.min(1f, (float) total / cible);
        lignes.add(InfoPanel.Line.bar(Component.literal("D\u00e9fi de la communaut\u00e9 : ")
                        .withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(GuildStats.formatNumber(total) + " / "
                                + GuildStats.formatNumber(cible)).withStyle(progression >= 1f
                                ? ChatFormatting.GREEN : ChatFormatting.GOLD))
                        .append(Component.literal(" blocs" + (progression >= 1f ? "" : ""))
                                .withStyle(ChatFormatting.GRAY)),
                progression, progression >= 1f ? 0xFF7CE07C : 0xFFFFC23D));
        return lignes;
    }
}
