/*
 * Loads the server wiki on a background thread, trying three sources in turn: the web page parsed
 * from HTML, then a JSON mirror fetched through IdleOnline, then the JSON copy saved in the config
 * directory. A success from the site or the mirror rewrites that saved copy. Every success
 * publishes the pages, the commands found in them, a timestamp, the site's failure reason and the
 * source through volatile fields that the getters read. Nothing loads until load is called. If all
 * three sources fail, the state becomes ERROR and the error holds the reason the site failed.
 */
package fr.zalsato.qol;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Wiki du serveur : le site (propriété système {@code zalsato_qol.wiki} pour une autre adresse), sinon sa copie de
 * secours sur l'API du mod, sinon la dernière copie enregistrée dans le dossier de config.
 */
public final class Wiki {
    /**
     * Default address, used only when the system property read in fetch is absent.
     */
    private static final String SITE = "https://mineritecommunity.fr/wiki/";
    private static final Path CACHE = FabricLoader.getInstance().getConfigDir().resolve("zalsato_qol_wiki.json");
    /**
     * Case-insensitive, and dot matches newlines; group 1 is the tag name, group 2 the inner HTML
     * up to the first closing tag of the same name.
     */
    private static final Pattern TAG = Pattern.compile("(?is)<(h1|h2|h3|li|p)\\b[^>]*>(.*?)</\\1\\s*>");
    /**
     * Group 1 is the usage: a slash word, then any number of " <arg>" or " lowercase-word" parts;
     * group 2 is the description after an optional colon, hyphen or dash. Matching is greedy, so
     * "/tpa <joueur> - Demander" gives "/tpa <joueur>" and "Demander", while "/warp list all"
     * gives "/warp list" and "all".
     */
    private static final Pattern COMMAND = Pattern.compile("^(/[^ ]+(?: <[^>]+>| [a-z][a-z-]*)*)\\s+(?:[:\\-\u2013\u2014]\\s*)?(.+)$");

    /**
     * ITEM comes from li tags and TEXT from p tags.
     */
    public enum BlockKind { H1, H2, H3, ITEM, TEXT }

    /**
     * OK, MIRROR and CACHE name the source that succeeded.
     */
    public enum LoadState { NONE, LOADING, OK, MIRROR, CACHE, ERROR }

    public record Block(BlockKind kind, String text) {}

    /**
     * Sections built from HTML start with their own H1 block.
     */
    public record Section(String title, List<Block> blocks) {}

    /** Commandes du serveur quand le wiki n'a rien donné : {usage, description}. */
    public static final List<String[]> COMMANDS = List.of(
            new String[] {"/spawn", "Retourner au spawn."},
            new String[] {"/hub", "Retourner au hub."},
            new String[] {"/serveurs", "Choisir un serveur."},
            new String[] {"/warp", "Liste des warps."},
            new String[] {"/home", "Aller à ton home."},
            new String[] {"/tpa <joueur>", "Demander à te téléporter à un joueur."},
            new String[] {"/tpaccept", "Accepter une demande de téléportation."},
            new String[] {"/money", "Voir ton argent."},
            new String[] {"/baltop", "Classement de l'argent."},
            new String[] {"/ah", "Ouvrir l'hôtel des ventes."},
            new String[] {"/sell", "Vendre l'objet en main."},
            new String[] {"/sellall", "Vendre tous les objets de l'inventaire."},
            new String[] {"/shop", "Ouvrir la boutique."},
            new String[] {"/trade <joueur>", "Échanger avec un joueur."},
            new String[] {"/prestige", "Passer au prestige suivant."},
            new String[] {"/craft", "Ouvrir la table de craft."},
            new String[] {"/minerais", "Les minerais et leurs recettes."},
            new String[] {"/pioche", "Ta pioche et ses paliers."},
            new String[] {"/msg <joueur> <message>", "Message privé."},
            new String[] {"/r <message>", "Répondre au dernier message privé."},
            new String[] {"/guild", "Menu de la guilde."},
            new String[] {"/vote", "Voter pour le serveur."},
            new String[] {"/pet", "Activer / gérer ton pet."},
            new String[] {"/ignore <joueur>", "Ignorer un joueur."});

    /**
     * Only the loader thread writes these fields, and it always replaces them with a new immutable
     * list rather than changing a list in place.
     */
    private static volatile List<Section> pages = List.of();
    private static volatile List<String[]> commands = List.of();
    private static volatile LoadState state = LoadState.NONE;
    private static volatile String error = "";
    /**
     * Epoch milliseconds of the fetch, or the value stored in the cache; 0 if the cache has none.
     */
    private static volatile long loadedAt;

    private Wiki() {
    }

    public static List<Section> getPages() { return pages; }

    public static LoadState getState() { return state; }

    public static String error() { return error; }

    public static long getLoadedAt() { return loadedAt; }

    /**
     * Holds only commands found in the wiki text; the fixed COMMANDS list is not merged in here.
     */
    public static List<String[]> getCommands() { return commands; }

    /** Charge le wiki en tâche de fond ; sans {@code force}, seulement s'il n'a pas encore été chargé. */
    public static synchronized void load(boolean force) {
        // Synchronized so the check and the switch to LOADING are atomic. load(false) runs only
        // from NONE, and load(true) also reloads after OK, MIRROR, CACHE or ERROR, but never
        // starts a second thread while LOADING.
        if (state == LoadState.LOADING || !force && state != LoadState.NONE) return;
        state = LoadState.LOADING;
        Thread thread = new Thread(Wiki::fetch, "zalsato-wiki");
        // A daemon thread does not keep the JVM alive on exit.
        thread.setDaemon(true);
        thread.start();
    }

    private static void fetch() {
        String reason;
        try {
            // The property is read on each fetch, so a forced reload picks up a changed address.
            HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("zalsato_qol.wiki", SITE)))
                    .timeout(Duration.ofSeconds(15)).header("User-Agent", "ZalsatoQoL").GET().build();
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NORMAL).build().send(request, HttpResponse.BodyHandlers.ofString());
            // A non-200 status counts as an empty result; its code becomes the reason below.
            List<Section> parsed = response.statusCode() == 200 ? parseHtml(response.body()) : List.of();
            if (!parsed.isEmpty()) {
                done(parsed, LoadState.OK, "", System.currentTimeMillis(), true);
                return;
            }
            reason = response.statusCode() == 200 ? "page vide" : "erreur HTTP " + response.statusCode();
        } catch (Exception e) {
            reason = describe(e);
        }
        try {
            // Mirror failures leave the site's reason untouched; that reason is what later states
            // report.
            HttpResponse<String> response = IdleOnline.request("GET", "/wiki", null, null);
            List<Section> parsed = response.statusCode() == 200 ? parseJson(JsonParser.parseString(response.body()).getAsJsonObject()) : List.of();
            if (!parsed.isEmpty()) {
                done(parsed, LoadState.MIRROR, reason, System.currentTimeMillis(), true);
                return;
            }
        } catch (Exception ignored) {
            // Pas de copie de secours : la copie locale prend le relais.
        }
        try {
            if (Files.exists(CACHE)) {
                JsonObject json = JsonParser.parseString(Files.readString(CACHE)).getAsJsonObject();
                List<Section> parsed = parseJson(json);
                if (!parsed.isEmpty()) {
                    // No save, because the file is already the source; its own loadedAt is kept so
                    // the age of the copy shows.
                    done(parsed, LoadState.CACHE, reason, json.has("loadedAt") ? json.get("loadedAt").getAsLong() : 0L, false);
                    return;
                }
            }
        } catch (Exception e) {
            ErrorReporter.report("Wiki.cache", e);
        }
        // The error is written before the state, so a thread that sees ERROR also sees the reason.
        error = reason;
        state = LoadState.ERROR;
    }

    /**
     * Also extracts the commands; with save, writes the same JSON shape that parseJson reads back.
     */
    private static void done(List<Section> parsed, LoadState newState, String reason, long at, boolean save) {
        List<String[]> found = new ArrayList<>();
        for (Section section : parsed) {
            for (Block block : section.blocks()) {
                if (block.kind() != BlockKind.ITEM && block.kind() != BlockKind.TEXT) continue;
                // Only ITEM and TEXT blocks are tested, so a heading such as "/spawn Retourner"
                // never becomes a command.
                Matcher m = COMMAND.matcher(block.text().strip());
                if (m.matches()) found.add(new String[] {m.group(1), m.group(2)});
            }
        }
        pages = List.copyOf(parsed);
        commands = List.copyOf(found);
        loadedAt = at;
        error = reason;
        // The state is written last, so readers that see the new state also see the new pages,
        // commands and reason.
        state = newState;
        if (save) {
            try {
                JsonObject json = new JsonObject();
                json.addProperty("loadedAt", at);
                JsonArray array = new JsonArray();
                for (Section section : parsed) {
                    JsonObject s = new JsonObject();
                    s.addProperty("title", section.title());
                    JsonArray blocks = new JsonArray();
                    for (Block block : section.blocks()) {
                        JsonObject b = new JsonObject();
                        b.addProperty("kind", block.kind().name());
                        b.addProperty("text", block.text());
                        blocks.add(b);
                    }
                    s.add("blocks", blocks);
                    array.add(s);
                }
                json.add("pages", array);
                FileIo.writeString(CACHE, json.toString());
            } catch (Exception e) {
                ErrorReporter.report("Wiki.save", e);
            }
        }
    }

    /** Copie de secours ou locale : {"pages": [{"title": "...", "blocks": [{"kind": "H2", "text": "..."}]}]}. */
    private static List<Section> parseJson(JsonObject json) {
        List<Section> out = new ArrayList<>();
        if (!json.has("pages")) return out;
        for (JsonElement p : json.getAsJsonArray("pages")) {
            JsonObject page = p.getAsJsonObject();
            List<Block> blocks = new ArrayList<>();
            if (page.has("blocks")) {
                for (JsonElement b : page.getAsJsonArray("blocks")) {
                    JsonObject block = b.getAsJsonObject();
                    // Upper-cased, so a mirror may send "h2" as well as "H2".
                    blocks.add(new Block(BlockKind.valueOf(block.get("kind").getAsString().toUpperCase(Locale.ROOT)), block.get("text").getAsString()));
                }
            }
            // A page without a title is named "Wiki".
            out.add(new Section(page.has("title") ? page.get("title").getAsString() : "Wiki", List.copyOf(blocks)));
        }
        return out;
    }

    /** Page du site : chaque titre h1 ouvre une page ; h2, h3, li et p en deviennent les blocs. */
    private static List<Section> parseHtml(String html) {
        List<Section> out = new ArrayList<>();
        String title = null;
        List<Block> blocks = new ArrayList<>();
        Matcher m = TAG.matcher(html);
        while (m.find()) {
            // A br becomes a space and other tags are stripped. &amp; is decoded last, so
            // "&amp;lt;" ends as "&lt;" rather than "<". Whitespace is then collapsed and trimmed.
            String text = m.group(2).replaceAll("(?i)<br\\s*/?>", " ").replaceAll("<[^>]*>", "")
                    .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&#39;", "'").replace("&amp;", "&").replaceAll("\\s+", " ").strip();
            // Elements that are empty after stripping are dropped, so an empty h1 never opens a
            // section.
            if (text.isEmpty()) continue;
            BlockKind kind = switch (m.group(1).toLowerCase(Locale.ROOT)) {
                case "h1" -> BlockKind.H1;
                case "h2" -> BlockKind.H2;
                case "h3" -> BlockKind.H3;
                case "li" -> BlockKind.ITEM;
                default -> BlockKind.TEXT;
            };
            if (kind == BlockKind.H1) {
                // Closes the previous section; content before the first h1 becomes a section
                // titled "Wiki".
                if (title != null || !blocks.isEmpty()) out.add(new Section(title == null ? "Wiki" : title, List.copyOf(blocks)));
                title = text;
                blocks = new ArrayList<>();
            }
            // The H1 itself is also kept, as the first block of its new section.
            blocks.add(new Block(kind, text));
        }
        // Flushes the last section; a page with no matching tags yields an empty list.
        if (title != null || !blocks.isEmpty()) out.add(new Section(title == null ? "Wiki" : title, List.copyOf(blocks)));
        return out;
    }

    private static String describe(Exception e) {
        // Falls back to the exception's simple class name when the message is null or blank.
        return e.getMessage() == null || e.getMessage().isBlank() ? e.getClass().getSimpleName() : e.getMessage();
    }
}
