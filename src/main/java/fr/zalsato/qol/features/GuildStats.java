/*
 * Counts guild points and mined blocks per Paris calendar day, keeps the last 60 days in a JSON
 * config file, pushes today's totals to the mod's site and caches rankings fetched from it. Points
 * come from text matched in game messages and, every 20 ticks, in boss bar texts. Blocks come from
 * the MiningStats callback. Both add to the array that today() returns and set dirty. The tick
 * handler then saves and uploads, each at most once a minute, with the upload on a daemon thread.
 * rankingFor fetches rankings on demand into PAGES, keyed "metric/period", and FETCHING keeps one
 * request per key in flight.
 */
package fr.zalsato.qol.features;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zalsato.qol.AmountFormat;
import fr.zalsato.qol.ChatGroups;
import fr.zalsato.qol.EcoTracker;
import fr.zalsato.qol.ErrorReporter;
import fr.zalsato.qol.FileIo;
import fr.zalsato.qol.HubBase;
import fr.zalsato.qol.HudManager;
import fr.zalsato.qol.IdleOnline;
import fr.zalsato.qol.InfoPanel;
import fr.zalsato.qol.MiningStats;
import fr.zalsato.qol.ModInfo;
import fr.zalsato.qol.Module;
import fr.zalsato.qol.ModuleRegistry;
import fr.zalsato.qol.core.QolConfig;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Items;

/**
 * Stats de guilde : points de guilde et blocs minés par jour et par semaine (heure de Paris),
 * envoyés au site du mod, et classements joueurs / guildes / ma guilde / blocs.
 */
public final class GuildStats {
    /**
     * Shared key for the registry entry, the HUD panel and its layout, so switching the module off
     * also stops counting through isActive.
     */
    public static final String MODULE_ID = "guilde";
    /**
     * Days roll over at midnight in this zone whatever the player's system zone is, and both day
     * keys and the Monday-start week are computed in it.
     */
    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");
    /** The points shown by the server next to its red banner (boss bar, action bar or message). */
    private static final Pattern POINTS = Pattern.compile("(?i)(?:⚑|points? de guilde\\s*:?)\\s*([0-9][0-9  .,]*)");
    private static final Gson GSON = new Gson();

    /**
     * One ranking line as built by row(). An absent field becomes "" or 0, and a JSON null guild
     * becomes "".
     */
    public record TopRow(String name, String guild, int members, long blocks, long gpts) {}

    /**
     * A cached ranking holds the rows in server order, the player's own row or null, their place
     * (0 when the server sent none) and an error that is null after a success. After a failed
     * refresh it keeps the previous rows with the error set.
     */
    public record TopPage(List<TopRow> rows, TopRow mine, int place, String error) {}

    /** Saved data: {blocks, points} by Paris day (yyyy-mm-dd) and the HUD text alpha. */
    private static final class Data {
        /**
         * Index 0 holds blocks and index 1 holds points. Sorting by the ISO date string keeps days
         * in chronological order, which today() relies on to drop the oldest.
         */
        Map<String, long[]> days = new TreeMap<>();
        /**
         * Changed from the module settings, which save the file at once because the tick handler
         * saves only while dirty.
         */
        int hudAlpha = 255;
    }

    /**
     * Loaded lazily. Every read goes through the synchronized data().
     */
    private static Data data;
    /**
     * Written by fetch threads and read from the game thread, hence a concurrent map.
     */
    private static final Map<String, TopPage> PAGES = new ConcurrentHashMap<>();
    /**
     * Start time of the last request per key. It is set before the thread runs, so a failed fetch
     * also waits a minute before an automatic retry.
     */
    private static final Map<String, Long> FETCHED_AT = new ConcurrentHashMap<>();
    private static final Set<String> FETCHING = ConcurrentHashMap.newKeySet();
    /**
     * Shared by every ranking key, so it reflects whichever fetch finished last.
     */
    private static volatile String status = "";
    /** Last points reading of this session, NaN until one is seen. */
    private static volatile double reading = Double.NaN;
    /**
     * Set whenever today's counters change and cleared when an upload starts. A failed upload sets
     * it again, so a later tick retries.
     */
    private static volatile boolean dirty;
    /**
     * Stops a second upload from starting while one is still running.
     */
    private static volatile boolean uploading;
    private static long lastUpload;
    private static long lastSave;
    /**
     * Counts client ticks so the handler works only on every 20th one.
     */
    private static int ticks;

    private GuildStats() {
    }

    /**
     * Registers the module and its settings, the HUD panel and three hooks: the block callback,
     * the game message listener and the end-of-tick handler. Each call adds another set of
     * listeners, so it is meant to run once.
     */
    public static void init() {
        ModuleRegistry.register(new Module(MODULE_ID, "Guilde",
                "Tes points de guilde et tes blocs minés du jour et de la semaine, et les classements des joueurs du mod, "
                        + "des guildes et de ta guilde (hub > Guilde et Classement).",
                Module.Category.AFFICHAGE, () -> Items.BANNER.pick(DyeColor.RED), true)
                .withSettings(() -> List.of(
                        Module.boolSetting("Panneau en jeu", () -> HudManager.isVisible(MODULE_ID), v -> HudManager.setVisible(MODULE_ID, v)),
                        Module.steppedSetting("Taille", 50, 250, 10, () -> Math.round(HudManager.layoutOf(MODULE_ID).scale * 100.0F), v -> HudManager.layoutOf(MODULE_ID).scale = v / 100.0F, v -> v + " %"),
                        Module.steppedSetting("Opacité du fond", 0, 255, 15, () -> HudManager.layoutOf(MODULE_ID).alpha, v -> HudManager.layoutOf(MODULE_ID).alpha = v, v -> Math.round(v * 100.0F / 255.0F) + " %"),
                        Module.steppedSetting("Opacité du texte et des icônes", 30, 255, 15, () -> data().hudAlpha, v -> {
                            // Saved directly, since this change does not set dirty and the tick
                            // handler would never write it.
                            data().hudAlpha = v;
                            save();
                        }, v -> Math.round(v * 100.0F / 255.0F) + " %")))
                .withRequirements(
                        "Tes points et tes blocs ne comptent que connecté au serveur Zalsato.",
                        "Ta guilde : tape /guild puis ouvre le menu « Membres » une fois."));
        HudManager.register(new InfoPanel(MODULE_ID, "Guilde", MODULE_ID,
                new QolConfig.PanelLayout(false, 1.0F, 140, 1, 2, 4, 120), GuildStats::hudLines));

        // Assigning the static field replaces any callback set before. Blocks count only while the
        // module is on and the player is on the home server.
        MiningStats.onBlockCounted = () -> {
            if (!isActive()) return;
            today()[0]++;
            dirty = true;
        };
        // The overlay flag is ignored, so chat lines and action-bar texts are both scanned for
        // points.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> readPoints(message.getString()));
        ClientTickEvents.END_CLIENT_TICK.register(GuildStats::tick);
    }

    private static void tick(Minecraft client) {
        // With the usual 20 ticks per second, the rest runs about once a second.
        if (++ticks % 20 != 0 || !isActive()) return;
        for (String text : EcoTracker.readBossBarTexts(client)) readPoints(text);
        long now = System.currentTimeMillis();
        if (dirty && now - lastSave > 60_000L) {
            lastSave = now;
            save();
        }
        // An upload needs pending changes, no upload in flight, a minute since the last one and a
        // non-test build.
        if (dirty && !uploading && now - lastUpload > 60_000L && !ModInfo.isTestBuild()) upload();
    }

    /** A new points reading: a rise counts as points earned, a drop (a purchase) removes nothing. */
    private static void readPoints(String text) {
        if (text == null || !isActive()) return;
        Matcher m = POINTS.matcher(text);
        if (!m.find()) return;
        double value = AmountFormat.parseAmount(m.group(1).strip());
        // An unparsable (NaN) or negative value is ignored and leaves the last reading as it was.
        if (Double.isNaN(value) || value < 0) return;
        // Any comparison with NaN is false, so the first reading of a session only sets the
        // baseline. For example, readings of 1000, 1250, 900 (a purchase) and 950 add 250 and then
        // 50 to today's points.
        if (value > reading) {
            today()[1] += Math.round(value - reading);
            dirty = true;
        }
        // A drop also becomes the new baseline, so points earned after a purchase count up from
        // the lower value.
        reading = value;
    }

    /** POST /guild/push {v, day, blocks, gpts, guild} : les totaux du jour. */
    private static void upload() {
        // A snapshot taken on the tick thread before the request thread starts, so later
        // increments do not change the body being sent.
        long[] day = today().clone();
        JsonObject body = new JsonObject();
        body.addProperty("v", ModInfo.getCurrentVersion());
        body.addProperty("day", LocalDate.now(PARIS).toString());
        body.addProperty("blocks", day[0]);
        body.addProperty("gpts", day[1]);
        body.addProperty("guild", guild());
        // These flags are set before the thread starts. uploading blocks new uploads, lastUpload
        // starts the one-minute wait, and clearing dirty lets changes made during the request mark
        // another upload.
        uploading = true;
        lastUpload = System.currentTimeMillis();
        dirty = false;
        Thread t = new Thread(() -> {
            try {
                HttpResponse<String> res = IdleOnline.request("POST", "/guild/push", body.toString(), IdleOnline.getToken());
                // A 401 forgets the stored token. Any non-200 answer, like an exception, sets
                // dirty again so the same day's totals are resent later.
                if (res.statusCode() == 401) IdleOnline.clearToken();
                if (res.statusCode() != 200) dirty = true;
            } catch (Exception e) {
                dirty = true;
                ErrorReporter.report("GuildStats.upload", e);
            } finally {
                uploading = false;
            }
        }, "ZalsatoQoL-guilde");
        // A daemon thread does not keep the JVM alive when the game exits.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Classement en cache pour metric (blocks, gpts, guilds, members) et period (day, week), ou null
     * avant la première réponse ; recharge en arrière-plan s'il date de plus d'une minute ou si force.
     */
    public static TopPage rankingFor(String metric, String period, boolean force) {
        String key = metric + "/" + period;
        long now = System.currentTimeMillis();
        // A new fetch starts only if none is running for this key and either force is set or the
        // last start was over a minute ago. A key never fetched reads 0, so it always qualifies.
        // The members ranking waits until the guild is known, because it needs the guild name.
        if (!FETCHING.contains(key) && (force || now - FETCHED_AT.getOrDefault(key, 0L) > 60_000L)
                && !(metric.equals("members") && guild() == null)) {
            FETCHING.add(key);
            // Marked before the thread starts, so a second call in the same tick sees the key as
            // fetching.
            FETCHED_AT.put(key, now);
            Thread t = new Thread(() -> fetch(key, metric, period), "ZalsatoQoL-guilde-top");
            t.setDaemon(true);
            t.start();
        }
        // Returns at once with whatever is cached, which may be stale or null, while any refresh
        // runs in the background.
        return PAGES.get(key);
    }

    /** GET /guild/top?metric=&period=[&guild=] → {rows: [{name, guild, members, blocks, gpts}], mine, place}. */
    private static void fetch(String key, String metric, String period) {
        try {
            String guild = guild();
            // Only the members ranking gets the guild parameter, URL-encoded. metric and period
            // are inserted as given.
            String path = "/guild/top?metric=" + metric + "&period=" + period
                    + (metric.equals("members") && guild != null ? "&guild=" + URLEncoder.encode(guild, StandardCharsets.UTF_8) : "");
            HttpResponse<String> res = IdleOnline.request("GET", path, null, IdleOnline.getToken());
            if (res.statusCode() == 401) IdleOnline.clearToken();
            // The body is parsed before the status check so an error answer's "error" field can
            // become the message. A body that is not a JSON object throws and ends in the catch
            // below.
            JsonObject body = JsonParser.parseString(res.body()).getAsJsonObject();
            if (res.statusCode() != 200) {
                throw new IllegalStateException(body.has("error") ? body.get("error").getAsString()
                        : "site indisponible (" + res.statusCode() + ")");
            }
            List<TopRow> rows = new ArrayList<>();
            for (JsonElement el : body.getAsJsonArray("rows")) rows.add(row(el.getAsJsonObject()));
            // A "mine" that is absent or JSON null leaves mine null.
            TopRow mine = body.has("mine") && body.get("mine").isJsonObject() ? row(body.getAsJsonObject("mine")) : null;
            // place defaults to 0, which pointsRankNow and blockRankNow report as unknown.
            PAGES.put(key, new TopPage(List.copyOf(rows), mine, body.has("place") ? body.get("place").getAsInt() : 0, null));
            status = "Classement à jour.";
        } catch (Exception e) {
            // Falls back to the exception's class name when it has no message.
            String error = "Classement indisponible : " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            TopPage old = PAGES.get(key);
            // On failure the last good rows stay visible with the error attached. A key that never
            // succeeded gets an empty page carrying the error.
            PAGES.put(key, old == null ? new TopPage(List.of(), null, 0, error) : new TopPage(old.rows(), old.mine(), old.place(), error));
            status = error;
        } finally {
            // Always cleared, even after a failure, so rankingFor can start the next fetch.
            FETCHING.remove(key);
        }
    }

    private static TopRow row(JsonObject o) {
        return new TopRow(o.has("name") ? o.get("name").getAsString() : "",
                o.has("guild") && !o.get("guild").isJsonNull() ? o.get("guild").getAsString() : "",
                o.has("members") ? o.get("members").getAsInt() : 0,
                o.has("blocks") ? o.get("blocks").getAsLong() : 0,
                o.has("gpts") ? o.get("gpts").getAsLong() : 0);
    }

    public static boolean isFetching(String metric, String period) {
        return FETCHING.contains(metric + "/" + period);
    }

    /** "" avant tout chargement, "Classement à jour." après un succès, sinon l'erreur. */
    public static String statusText() {
        return status;
    }

    /** Module actif et joueur connecté au serveur Zalsato. */
    public static boolean isActive() {
        return ModuleRegistry.isEnabled(MODULE_ID) && IdleMine.isOnHomeServer();
    }

    /** Guilde apprise par /guild → Membres (ou le tchat de guilde), ou null. */
    public static String guild() {
        return ChatGroups.chatConfig == null ? null : ChatGroups.chatConfig.guildName;
    }

    public static Identifier bannerIcon() {
        return IdleMine.textureFor("guild_banner");
    }

    /** Points affichés à côté de la bannière rouge à la dernière lecture, NaN si inconnus. */
    public static double currentReading() {
        return reading;
    }

    public static long pointsToday() {
        return today()[1];
    }

    public static long blocksToday() {
        return today()[0];
    }

    public static long pointsThisWeek() {
        return week(1);
    }

    public static long blocksThisWeek() {
        return week(0);
    }

    /** Meilleure journée enregistrée : 0 = blocs, 1 = points. */
    public static long peakDaily(int index) {
        // Scans every stored day, at most 60, and returns 0 for an empty history. index must be 0
        // or 1.
        long best = 0;
        for (long[] day : data().days.values()) best = Math.max(best, day[index]);
        return best;
    }

    /** Place du jour au classement des points (≤ 0 : inconnue). */
    public static int pointsRankNow() {
        // Reads the cache only and never starts a fetch, so it stays 0 until something has
        // requested the daily points ranking.
        TopPage page = PAGES.get("gpts/day");
        return page == null ? 0 : page.place();
    }

    public static int blockRankNow() {
        TopPage page = PAGES.get("blocks/day");
        return page == null ? 0 : page.place();
    }

    /** Les 7 derniers jours, du plus ancien à aujourd'hui : {blocs, points}. */
    public static List<long[]> recentDays() {
        // Returns copies, so callers cannot change stored counters. Days without an entry come
        // back as {0, 0}.
        LocalDate today = LocalDate.now(PARIS);
        List<long[]> out = new ArrayList<>();
        // i runs from 6 down to 0, so the oldest day comes first and today comes last.
        for (int i = 6; i >= 0; i--) {
            long[] day = data().days.get(today.minusDays(i).toString());
            out.add(day == null ? new long[2] : day.clone());
        }
        return out;
    }

    public static String formatNumber(long value) {
        return HubBase.NumberFormat.formatWithSpaces(value);
    }

    public static int hudAlphaValue() {
        return data().hudAlpha;
    }

    private static List<InfoPanel.Line> hudLines(boolean preview) {
        List<InfoPanel.Line> lines = new ArrayList<>();
        // In preview the lines are built even when inactive, so the layout editor has something to
        // show. Otherwise an inactive module shows nothing.
        if (!preview && !isActive()) return lines;
        String guild = guild();
        lines.add(InfoPanel.Line.icon(bannerIcon(), 9, Component.literal(guild == null ? "Guilde" : "Guilde " + guild)
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD)));
        lines.add(InfoPanel.Line.of(Component.literal("Points : +" + formatNumber(pointsToday()) + " auj. · +"
                + formatNumber(pointsThisWeek()) + " sem.").withStyle(ChatFormatting.GOLD)));
        lines.add(InfoPanel.Line.of(Component.literal("Blocs : " + formatNumber(blocksToday()) + " auj. · "
                + formatNumber(blocksThisWeek()) + " sem.").withStyle(ChatFormatting.AQUA)));
        return lines;
    }

    // ---------- Données ----------

    private static long week(int index) {
        // Sums from this week's Monday through today in Paris time. On a Wednesday that is Monday,
        // Tuesday and Wednesday; on a Sunday it is seven days; on a Monday it is today only.
        LocalDate today = LocalDate.now(PARIS);
        long sum = 0;
        for (LocalDate d = today.with(DayOfWeek.MONDAY); !d.isAfter(today); d = d.plusDays(1)) {
            long[] day = data().days.get(d.toString());
            if (day != null) sum += day[index];
        }
        return sum;
    }

    /**
     * Returns the live array for today's Paris date and creates it on the first call of each day.
     * Callers increment it in place, so the arrays that are saved and uploaded are this same
     * object.
     */
    private static synchronized long[] today() {
        Data d = data();
        String key = LocalDate.now(PARIS).toString();
        long[] day = d.days.get(key);
        // Trimming happens only when a day is added. The TreeMap's first key is the earliest date,
        // so adding a 61st day drops the oldest one.
        if (day == null) {
            day = new long[2];
            d.days.put(key, day);
            // Only the last 60 days are kept.
            while (d.days.size() > 60) d.days.remove(d.days.keySet().iterator().next());
        }
        return day;
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("zalsato_qol_guilde.json");
    }

    /**
     * Loads the file on the first call. A missing file, or a read or parse error (which is
     * reported), leaves a fresh Data.
     */
    private static synchronized Data data() {
        if (data == null) {
            try {
                if (Files.exists(file())) data = GSON.fromJson(Files.readString(file()), Data.class);
            } catch (Exception e) {
                ErrorReporter.report("GuildStats.load", e);
            }
            // Also covers a parse that yields null instead of throwing.
            if (data == null) data = new Data();
            if (data.days == null) data.days = new TreeMap<>();
            // Gson may fill days with its own map type, or with null if the JSON holds null.
            // Copying into a TreeMap restores the date order that today()'s trimming needs.
            data.days = new TreeMap<>(data.days);
        }
        return data;
    }

    private static synchronized void save() {
        try {
            // Writes the whole Data, every stored day and the alpha. On error the in-memory data
            // stays as it is, and dirty is never touched here.
            FileIo.writeString(file(), GSON.toJson(data()));
        } catch (Exception e) {
            ErrorReporter.report("GuildStats.save", e);
        }
    }
}
