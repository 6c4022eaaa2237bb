/*
 * Talks to the mod's HTTP API, whose base URL comes from the system property zalsato_qol.api. init
 * starts one daemon thread that runs step every two seconds: a cloud save sync, then, only with
 * the idle module on and on the home server, sign-in when there is no token (at most every five
 * minutes), a rank push while shareDirty (at most once a minute), and a refresh of badges and the
 * server season every five minutes. Top-ten fetches and rank deletion run on their own short
 * daemon threads through runAsync. State shared with the game and chat threads lives in volatile
 * fields and a ConcurrentHashMap. A 401 from the rank, badge or top requests clears the token, so
 * the loop signs in again.
 */
package fr.zalsato.qol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zalsato.qol.features.IdleExtra;
import fr.zalsato.qol.features.IdleMine;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.network.chat.Component;

/**
 * Accès à l'API en ligne du mod (base : propriété système {@code zalsato_qol.api}), connexion du
 * joueur, partage du rang BlokaMine Idle, badges des autres joueurs, saison du serveur (que la partie prend) et top 10.
 */
public final class IdleOnline {
    /**
     * One client is shared by all threads; connection attempts give up after 10 s, and request
     * adds a 20 s limit per request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /** A shared rank is pushed at most once a minute. */
    private static final long PUSH_EVERY_MS = 60_000L;

    /** Crochet testeur : remise à zéro de sa propre partie (null : pas de bouton). */
    public static volatile Runnable onRankChanged;
    /** Crochet administrateur : vider le classement en ligne (null : pas de bouton). */
    public static volatile Runnable afterSave;
    /** Plus ancienne version publique qui compte dans le classement, telle que le site la donne. */
    public static volatile String bulletin = "";

    /**
     * Parallel to rankKeys: index 3 shows "Profondeur" and queries by=depth; rankIndex indexes
     * both.
     */
    public static final String[] rankLabels = {"Rang", "Ascensions", "Prestiges", "Profondeur", "Boss", "Succès", "Semaine", "Saison"};
    public static final String[] rankKeys = {"total", "asc", "pres", "depth", "boss", "ach", "week", "season"};

    /**
     * One top-ten row; missing or null numbers become 0 and a missing skin stays null.
     */
    public record TopEntry(String name, int asc, int pres, int ptotal, int depth, int bosses, int ach,
                           double week, double sxp, double total, String skin) {}

    /**
     * One player's entry from the badge list; skin defaults to "or" when the reply has none.
     */
    private record Badge(int asc, int pres, String skin) {}

    /**
     * Keyed by lower-case name; filled by the loop thread and read from the chat thread in
     * safeLookup.
     */
    private static final Map<String, Badge> BADGES = new ConcurrentHashMap<>();
    /**
     * Always replaced by a new immutable list, never changed in place.
     */
    private static volatile List<TopEntry> topEntries = List.of();
    /**
     * Allows only one top fetch at a time; cleared in that fetch's finally block.
     */
    private static volatile boolean topLoading;
    private static volatile long lastTopFetch;
    private static volatile int rankIndex;
    /**
     * 0 until a top reply sets it, and again after a ranking change.
     */
    private static volatile int myPlace;
    private static volatile String statusMessage = "";
    private static volatile String pushMessage;
    private static volatile long lastPushAt;
    /**
     * Time of the last push attempt, which spaces retries after failures too; lastPushAt records
     * only successes.
     */
    private static volatile long lastPushTry;
    /**
     * Starts true, so the first eligible loop pass pushes the rank.
     */
    private static volatile boolean shareDirty = true;
    /**
     * 0 until a badge reply carries a season.
     */
    private static volatile int serverSeason;
    /**
     * 0 means sign in on the next pass; clearToken resets it to 0.
     */
    private static volatile long nextSignIn;
    /**
     * Not volatile: only the loop thread uses nextRefresh, and started is only used inside
     * synchronized init.
     */
    private static long nextRefresh;
    private static boolean started;

    private IdleOnline() {
    }

    /** Requête synchrone vers l'API du mod ; le jeton, s'il est donné, part en en-tête d'autorisation. */
    public static HttpResponse<String> request(String method, String path, String jsonBody, String token)
            throws IOException, InterruptedException {
        String base = System.getProperty("zalsato_qol.api");
        if (base == null || base.isBlank()) throw new IOException("site du mod non configuré");
        // One trailing slash is removed, because every path here starts with "/" and would
        // otherwise give a double slash.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofSeconds(20))
                .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(jsonBody));
        if (jsonBody != null) builder.header("Content-Type", "application/json");
        if (token != null) builder.header("Authorization", "Bearer " + token);
        return HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static String getToken() {
        // The token is stored in the main save, so it persists with the game data.
        return IdleMine.mainSave().token;
    }

    /** Oublie le jeton refusé : la boucle se reconnecte ensuite. */
    public static void clearToken() {
        IdleMine.mainSave().token = null;
        IdleMine.saveGame();
        // Lets the loop try to sign in again on its next pass, without the five-minute wait.
        nextSignIn = 0;
    }

    public static int getServerSeason() {
        return serverSeason;
    }

    /** Lance la boucle en ligne : connexion, envoi du rang partagé, badges et saison du serveur. */
    public static synchronized void init() {
        // Repeated calls are ignored, so only one loop thread ever runs.
        if (started) return;
        started = true;
        Thread thread = new Thread(IdleOnline::loop, "ZalsatoQoL-rang");
        thread.setDaemon(true);
        thread.start();
    }

    private static void loop() {
        while (true) {
            try {
                // Sleeps before each step, so the first step runs two seconds after init; an
                // interrupt ends the thread.
                Thread.sleep(2_000);
                step();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable e) {
                // Any other failure is reported and the loop carries on with the next pass.
                ErrorReporter.report("IdleOnline.loop", e);
            }
        }
    }

    private static void step() throws Exception {
        // Cloud save of the official game, from this loop since syncSave waits on the client thread.
        DeviceLink.syncSave(IdleMine.mainSave(), ModuleRegistry.isEnabled("idle") && IdleMine.isOnHomeServer());
        if (!ModuleRegistry.isEnabled("idle") || !IdleMine.isOnHomeServer()) return;
        long now = System.currentTimeMillis();
        if (getToken() == null && now >= nextSignIn) {
            // The next attempt is scheduled before this one, so a failed or refused sign-in is
            // retried five minutes later.
            nextSignIn = now + 300_000L;
            signIn();
        }
        // Measured from the last attempt rather than the last success, so a failing push is
        // retried once a minute.
        if (shareDirty && now - lastPushTry >= PUSH_EVERY_MS) pushRank();
        if (now >= nextRefresh) {
            nextRefresh = now + 300_000L;
            // Badges come first because that reply also updates serverSeason, which
            // takeServerSeason then reads.
            refreshBadges();
            takeServerSeason();
        }
    }

    /** La partie prend la saison du serveur (sur le fil du jeu), puis les récompenses de saison sont demandées. */
    private static void takeServerSeason() throws Exception {
        int season = serverSeason;
        // The season is copied for the lambda, the call runs on the game thread, and this thread
        // waits at most 10 s; a timeout propagates to loop and is reported there.
        if (Minecraft.getInstance().submit(() -> IdleMine.takeServerSeason(season)).get(10, TimeUnit.SECONDS)) {
            IdleExtra.trySeasonZero();
            IdleExtra.trySeasonEnd();
        }
    }

    /** POST /auth {name, uuid} → {token} (service de connexion de remplacement). */
    private static void signIn() throws Exception {
        User user = Minecraft.getInstance().getUser();
        if (user == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("name", user.getName());
        // The profile UUID is sent without dashes, as 32 hex digits.
        body.addProperty("uuid", user.getProfileId().toString().replace("-", ""));
        HttpResponse<String> res = request("POST", "/auth", body.toString(), null);
        // A non-200 reply or a reply without a token ends quietly; the retry time was already set
        // in step.
        if (res.statusCode() != 200) return;
        JsonObject got = JsonParser.parseString(res.body()).getAsJsonObject();
        if (!got.has("token")) return;
        IdleMine.mainSave().token = got.get("token").getAsString();
        IdleMine.saveGame();
    }

    /** Programme un envoi du rang (au plus une fois par minute) si le partage est activé. */
    public static void markShareDirty() {
        // Only sets the flag; the loop sends the push within its once-a-minute limit.
        shareDirty = true;
    }

    public static void setShared(boolean shared) {
        IdleMine.currentSave().share = shared;
        IdleMine.saveGame();
        if (shared) {
            markShareDirty();
            return;
        }
        // Turning sharing off resets the local push state at once, and the server copy is deleted
        // on a separate thread.
        lastPushAt = 0;
        pushMessage = null;
        runAsync("ZalsatoQoL-rang-efface", () -> {
            HttpResponse<String> res = request("DELETE", "/idle/rank", null, getToken());
            if (res.statusCode() == 401) clearToken();
        });
    }

    /** POST /idle/rank : pseudo, UUID et rang de la partie officielle. */
    private static void pushRank() {
        IdleMine.Save s = IdleMine.currentSave();
        // An unshared game, test mode or a test build clears the flag without sending, so nothing
        // is retried until the next markShareDirty.
        if (!Boolean.TRUE.equals(s.share) || IdleMine.isTestMode() || ModInfo.isTestBuild()) {
            shareDirty = false;
            return;
        }
        String token = getToken();
        User user = Minecraft.getInstance().getUser();
        // Without a token or user, the flag stays set and lastPushTry is unchanged, so the next
        // two-second pass tries again.
        if (token == null || user == null) return;
        // Set before sending, so a failure also waits a full minute before the next try.
        lastPushTry = System.currentTimeMillis();
        JsonObject body = new JsonObject();
        body.addProperty("v", ModInfo.getCurrentVersion());
        body.addProperty("name", user.getName());
        body.addProperty("uuid", user.getProfileId().toString().replace("-", ""));
        body.addProperty("asc", s.ascensionsTotal);
        body.addProperty("pres", s.prestiges);
        body.addProperty("ptotal", s.prestigesTotal);
        body.addProperty("depth", s.maxDepth);
        body.addProperty("bosses", s.bossesBeaten);
        // Only the number of achievements is sent, not the list.
        body.addProperty("ach", s.achievements.size());
        body.addProperty("week", s.weekEarned);
        body.addProperty("sxp", s.seasonXp);
        body.addProperty("total", s.allTime);
        body.addProperty("skin", s.skin);
        try {
            HttpResponse<String> res = request("POST", "/idle/rank", body.toString(), token);
            // Only a 200 clears the flag; any other outcome leaves it set, so the loop retries.
            if (res.statusCode() == 200) {
                shareDirty = false;
                lastPushAt = System.currentTimeMillis();
                pushMessage = null;
            } else if (res.statusCode() == 401) {
                clearToken();
                pushMessage = "connexion au site à refaire, nouvel essai dans un instant";
            } else {
                pushMessage = errorText(res);
            }
        } catch (Exception e) {
            pushMessage = "site injoignable : " + message(e);
        }
    }

    /** GET /idle/badges → {season, bulletin, players: [{name, asc, pres, skin}]}. */
    private static void refreshBadges() throws Exception {
        HttpResponse<String> res = request("GET", "/idle/badges", null, getToken());
        // A 401 clears the token; like any non-200 reply, it leaves badges, season and bulletin
        // unchanged.
        if (res.statusCode() == 401) clearToken();
        if (res.statusCode() != 200) return;
        JsonObject got = JsonParser.parseString(res.body()).getAsJsonObject();
        // Season and bulletin are updated only when the reply contains them.
        if (got.has("season")) serverSeason = got.get("season").getAsInt();
        if (got.has("bulletin")) bulletin = got.get("bulletin").getAsString();
        if (!got.has("players")) return;
        Map<String, Badge> fresh = new java.util.HashMap<>();
        for (JsonElement el : got.getAsJsonArray("players")) {
            JsonObject p = el.getAsJsonObject();
            // Stored under the lower-case name, which is what safeLookup looks up.
            fresh.put(p.get("name").getAsString().toLowerCase(Locale.ROOT),
                    new Badge(num(p, "asc"), num(p, "pres"), p.has("skin") ? p.get("skin").getAsString() : "or"));
        }
        // Players missing from the new list lose their badge; retainAll then putAll updates the
        // map without ever emptying it.
        BADGES.keySet().retainAll(fresh.keySet());
        BADGES.putAll(fresh);
    }

    /** Badge ✧/✦ à placer devant un pseudo (liste Tab), ou null ; ne lève jamais d'exception. */
    public static Component safeLookup(String playerName) {
        try {
            // Returns null when the name is null, the idle module is off or the current save has
            // badges turned off.
            if (playerName == null || !ModuleRegistry.isEnabled("idle") || !IdleMine.currentSave().badges) return null;
            Badge b = BADGES.get(playerName.toLowerCase(Locale.ROOT));
            if (b == null) return null;
            String ranks = IdleMine.rankBadges(b.asc(), b.pres());
            // An empty rank string from rankBadges means no badge.
            if (ranks.isEmpty()) return null;
            IdleMine.Cosmetic skin = IdleMine.findCosmetic(b.skin());
            return Component.literal(skin.symbol() + ranks + " ")
                    .withStyle(skin.id().equals("or") && b.asc() > 0 ? ChatFormatting.LIGHT_PURPLE : skin.color());
        } catch (Throwable t) {
            return null;
        }
    }

    // ---------- Top 10 (onglet Classement de BlokaMine Idle) ----------

    /** GET /idle/top?by=KEY → {top: [...], place}; au plus une fois par minute sauf force. */
    public static void fetchTop(boolean force) {
        long now = System.currentTimeMillis();
        // Skipped while a fetch is running or, unless forced, within 60 s of the last one.
        if (topLoading || (!force && now - lastTopFetch < 60_000L)) return;
        topLoading = true;
        lastTopFetch = now;
        // The ranking is captured now, so the reply can be checked against the ranking chosen when
        // it arrives.
        int index = rankIndex;
        runAsync("ZalsatoQoL-top", () -> {
            try {
                HttpResponse<String> res = request("GET", "/idle/top?by=" + rankKeys[index], null, getToken());
                if (res.statusCode() == 401) clearToken();
                if (res.statusCode() != 200) {
                    statusMessage = errorText(res);
                    return;
                }
                JsonObject got = JsonParser.parseString(res.body()).getAsJsonObject();
                List<TopEntry> list = new ArrayList<>();
                for (JsonElement el : got.getAsJsonArray("top")) {
                    JsonObject e = el.getAsJsonObject();
                    list.add(new TopEntry(e.get("name").getAsString(), num(e, "asc"), num(e, "pres"), num(e, "ptotal"),
                            num(e, "depth"), num(e, "bosses"), num(e, "ach"), dbl(e, "week"), dbl(e, "sxp"), dbl(e, "total"),
                            e.has("skin") && !e.get("skin").isJsonNull() ? e.get("skin").getAsString() : null));
                }
                // A reply for a ranking the player has since left is dropped and fetched again.
                if (index != rankIndex) {
                    lastTopFetch = 0;
                    return;
                }
                // The reply is applied only when it still matches the chosen ranking, and a
                // successful load clears the status text.
                topEntries = List.copyOf(list);
                myPlace = num(got, "place");
                statusMessage = "";
            } catch (Exception e) {
                statusMessage = "Classement indisponible : " + message(e);
            } finally {
                // Cleared in every case, including errors and dropped replies, so later fetches
                // are not blocked.
                topLoading = false;
            }
        });
    }

    public static List<TopEntry> getTopEntries() {
        return topEntries;
    }

    public static boolean isTopLoading() {
        return topLoading;
    }

    public static int getRankIndex() {
        return rankIndex;
    }

    public static void setRankIndex(int index) {
        // Ignores out-of-range or unchanged indices; a change empties the list, resets the place
        // and lets the next fetchTop run at once.
        if (index == rankIndex || index < 0 || index >= rankKeys.length) return;
        rankIndex = index;
        topEntries = List.of();
        myPlace = 0;
        lastTopFetch = 0;
    }

    public static String getStatusMessage() {
        return statusMessage;
    }

    public static int getMyPlace() {
        return myPlace;
    }

    /** Dernière erreur d'envoi du rang, ou null si tout va bien. */
    public static String getPushMessage() {
        return pushMessage;
    }

    public static long getLastPushAt() {
        return lastPushAt;
    }

    // ---------- Outils ----------

    private interface Task {
        void run() throws Exception;
    }

    /**
     * Each task gets its own daemon thread, so it never keeps the game from exiting, and any
     * failure goes to ErrorReporter under the thread name.
     */
    private static void runAsync(String name, Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                ErrorReporter.report(name, t);
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Texte d'erreur d'une réponse : le champ "error" du site, sinon le code. */
    private static String errorText(HttpResponse<String> res) {
        try {
            // The body may be non-JSON or lack "error"; in both cases the message falls back to
            // the status code.
            JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
            if (o.has("error")) return o.get("error").getAsString();
        } catch (Exception ignored) {
            // Not JSON: the status code is enough.
        }
        return "site indisponible (" + res.statusCode() + ")";
    }

    private static String message(Exception e) {
        // Falls back to the exception's class name when it has no message.
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    private static int num(JsonObject o, String key) {
        // Missing or JSON-null numbers read as 0.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private static double dbl(JsonObject o, String key) {
        // Same fallback as num: missing or JSON-null values read as 0.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }
}
