/*
 * Collects leaderboard data from two sources and posts it to the site's /ladder endpoint. Chat
 * lines are scanned for prestige glyphs placed before a player name, which fills ranksByName;
 * maybeSendBoard turns changed ranks into a "prestige" batch at most once a minute. Every tenth
 * player tick, an open container whose title reads "Classement : …" is read slot by slot into
 * entries keyed by rank and merged into pendingEntries for that board kind. sendBoard hands the
 * pending batch to a daemon thread and clears it. The sending flag and a 2.5 s gap between send
 * starts stop a new request from starting while one is in flight.
 */
package fr.zalsato.qol;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fr.zalsato.qol.features.IdleMine;
import fr.zalsato.qol.features.ServerStats;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Classements : lit les menus « Classement : … » et les rangs de prestige affichés devant les
 * pseudos dans le tchat, puis envoie les entrées au site ({@code /ladder}).
 */
public final class LeaderboardTracker {
    /**
     * Matched against the normalized, stripped screen title; group 1 is the board name, with any
     * page counter removed later.
     */
    private static final Pattern leaderboardTitlePattern = Pattern.compile("^classement\\s*:\\s*(.+)$");
    /** Nom d'objet d'une entrée de classement : « #rang pseudo ». */
    private static final Pattern rankEntryPattern = Pattern.compile("^#\\s*(\\d{1,6})\\s+([A-Za-z0-9_]{2,16})$");
    /** Premier nombre d'une ligne : « 1 247 100 », « 3.2M », etc. */
    private static final Pattern numberPattern = Pattern.compile("-?\\d[\\d\\s,.\u00a0\u202f]*");

    /**
     * Title plus entries of the last board read; a re-read that is identical on a later tick is
     * skipped.
     */
    private static String lastBoardKey = "";
    /**
     * Earliest time the pending batch may go out: immediately once it holds 48 entries or more,
     * otherwise 1.5 s after the last merge, so further reads can join it.
     */
    private static long nextSendTime;
    private static long lastSendStart;
    private static String boardKind;
    /**
     * Batch waiting to be sent, keyed by rank, or by a running index for prestige; null when
     * nothing is pending, which also holds back maybeSendBoard.
     */
    private static Map<Integer, JsonObject> pendingEntries;
    /**
     * Set on the tick thread before a send and cleared by the worker thread, hence volatile.
     */
    private static volatile boolean sending;

    // Glyphes dessinant les chiffres du prestige devant le pseudo
    private static final char digitGlyphFirst = '\ua5af';
    /**
     * Ten consecutive code points, so c - digitGlyphFirst is the digit 0 to 9.
     */
    private static final char digitGlyphLast = '\ua5b8';
    // Autre plage de glyphes, sans chiffre : prestige 0
    private static final char rankGlyphFirst = '\ua577';
    /**
     * One of these glyphs before the name with no digit glyph means prestige 0.
     */
    private static final char rankGlyphLast = '\ua589';

    private LeaderboardTracker() {
    }

    public static void init() {
        // System messages count only when they are not shown as the action-bar overlay; player
        // chat messages are always scanned.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) {
                onChatMessage(message.getString());
            }
        });
        ClientReceiveMessageEvents.CHAT.register((message, signature, sender, params, received) ->
                onChatMessage(message.getString()));
        ClientTickEvents.END_CLIENT_TICK.register(LeaderboardTracker::onClientTick);
    }

    // Pseudo suivi de « : » ou « » » dans une ligne de tchat.
    private static final Pattern chatNamePattern =
            Pattern.compile("([A-Za-z0-9_]{3,16})\\s*(?::|»)");
    /**
     * Latest prestige seen in chat for each name. Access to this map, lastSentRanks and
     * uuidsByName is synchronized on this map.
     */
    private static final Map<String, Integer> ranksByName = new HashMap<>();
    /**
     * Rank last queued for each name, so only changes are sent. It is updated when an entry is
     * queued, not when the send succeeds.
     */
    private static final Map<String, Integer> lastSentRanks = new HashMap<>();
    private static final Map<String, String> uuidsByName = new HashMap<>();
    private static long lastSendCheck;

    public static void onChatMessage(String text) {
        try {
            Matcher match = chatNamePattern.matcher(text);
            // Only the first name-like token followed by ':' or '»' is used, and every character
            // before it is scanned for glyphs.
            if (!match.find()) {
                return;
            }
            int nameStart = match.start();
            int rank = -1;
            boolean sawRankGlyph = false;
            StringBuilder digits = new StringBuilder();
            for (int k = 0; k < nameStart; k++) {
                char c = text.charAt(k);
                // Example: the glyphs digitGlyphFirst+1 and digitGlyphFirst+2 before the name
                // build "12", giving rank 12.
                if (c >= digitGlyphFirst && c <= digitGlyphLast) {
                    digits.append((char) ('0' + (c - digitGlyphFirst)));
                } else if (c >= rankGlyphFirst && c <= rankGlyphLast) {
                    sawRankGlyph = true;
                }
            }
            // One to three digit glyphs give the rank, even next to a rank glyph. More than three,
            // or neither kind of glyph, leaves -1 and the line is ignored.
            if (digits.length() > 0 && digits.length() <= 3) {
                rank = Integer.parseInt(digits.toString());
            } else if (sawRankGlyph && digits.length() == 0) {
                rank = 0;
            }
            if (rank < 0) {
                return;
            }
            String name = match.group(1);

            var client = Minecraft.getInstance();
            // The player's own prestige is changed on the client thread, and only when it differs
            // and is at most 10.
            if (client.player != null && name.equalsIgnoreCase(client.player.getPlainTextName()) && rank != Prestige.prestige() && rank <= 10) {
                final int newPrestige = rank;
                client.execute(() -> Prestige.setPrestige(newPrestige));
            }

            // UUID from the tab list entry with this name, or null when the name is not listed.
            String uuid = findPlayerUuid(client, name);
            synchronized (ranksByName) {
                ranksByName.put(name, rank);
                if (uuid != null) {
                    uuidsByName.put(name, uuid);
                }
            }
        } catch (Throwable t) {
            ErrorReporter.report("Classements.onChat", t);
        }
    }

    private static void maybeSendBoard(long now) {
        // At most one check every 60 s, and none while a request is in flight or another batch is
        // pending. lastSendCheck is not advanced on these early returns, so the next tick check
        // tries again.
        if (now - lastSendCheck < 60_000L || sending || pendingEntries != null) {
            return;
        }
        Map<Integer, JsonObject> building = new LinkedHashMap<>();
        synchronized (ranksByName) {
            int nextKey = 0;
            for (Map.Entry<String, Integer> e : ranksByName.entrySet()) {
                // Names whose rank equals the last queued value are skipped; for a name never
                // sent, get returns null and equals is false.
                if (e.getValue().equals(lastSentRanks.get(e.getKey()))) {
                    continue;
                }
                JsonObject entry = new JsonObject();
                // Prestige entries have no board position, so r is 0 and the map key is a running
                // index.
                entry.addProperty("r", 0);
                entry.addProperty("n", e.getKey());
                String uuid = uuidsByName.get(e.getKey());
                if (uuid != null) {
                    entry.addProperty("u", uuid);
                }
                entry.addProperty("v", e.getValue());
                entry.addProperty("t", "Prestige " + e.getValue());
                building.put(nextKey++, entry);
                lastSentRanks.put(e.getKey(), e.getValue());
                // A batch holds at most 60 entries. Names left over are not yet in lastSentRanks,
                // so the next check a minute later picks them up.
                if (building.size() >= 60) {
                    break;
                }
            }
        }
        // The check time advances even when nothing changed, so an empty scan also waits a minute.
        lastSendCheck = now;
        if (building.isEmpty()) {
            return;
        }
        boardKind = "prestige";
        pendingEntries = building;
        sendBoard();
    }

    public static void onClientTick(Minecraft client) {
        if (client.player == null || client.player.tickCount % 10 != 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // A pending batch goes out once its delay has passed, no request is in flight, and at
        // least 2.5 s separate send starts. This runs before the home-server check, so a batch
        // queued earlier is still sent after leaving.
        if (pendingEntries != null && now >= nextSendTime && !sending && now - lastSendStart > 2500L) {
            sendBoard();
        }
        if (!ServerStats.isLaddersEnabled() || !IdleMine.isOnHomeServer()) {
            return;
        }
        maybeSendBoard(now);
        // Clearing lastBoardKey when no container is open makes reopening the same board count as
        // a new read.
        if (!(client.gui.screen() instanceof AbstractContainerScreen<?> screen)) {
            lastBoardKey = "";
            return;
        }
        Matcher title = leaderboardTitlePattern.matcher(
                ChatParser.normalize(screen.getTitle().getString()).strip());
        if (!title.matches()) {
            return;
        }
        // Strips a trailing page counter so every page of one board shares a kind; "Coins 2 / 5"
        // becomes "Coins".
        String kind = title.group(1).replaceAll("\\s+\\d+\\s*/\\s*\\d+\\s*$", "").strip();
        Map<Integer, JsonObject> building = new LinkedHashMap<>();
        for (Slot slot : screen.getMenu().slots) {
            // The player's own inventory slots in the menu are skipped, so only the container's
            // items can be entries.
            if (slot.container instanceof Inventory) {
                continue;
            }
            ItemStack item = slot.getItem();
            if (item.isEmpty()) {
                continue;
            }
            Matcher rankEntry = rankEntryPattern.matcher(
                    item.getHoverName().getString().replaceAll("§.", "").strip());
            if (!rankEntry.matches()) {
                continue;
            }
            String lore = "";
            ItemLore itemLore = item.get(DataComponents.LORE);
            if (itemLore != null) {
                // The first non-empty lore line is both the text sent, cut to 48 characters, and
                // the source of the numeric value.
                for (Component line : itemLore.lines()) {
                    String clean = line.getString().replaceAll("§.", "").strip();
                    if (!clean.isEmpty()) {
                        lore = clean;
                        break;
                    }
                }
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("r", Integer.parseInt(rankEntry.group(1)));
            entry.addProperty("n", rankEntry.group(2));
            String ownerUuid = getSkullOwnerUuid(item);
            if (ownerUuid != null) {
                entry.addProperty("u", ownerUuid);
            }
            entry.addProperty("t", lore.length() > 48 ? lore.substring(0, 48) : lore);
            double value = parseNumber(lore);
            if (!Double.isNaN(value)) {
                entry.addProperty("v", value);
            }
            // Keyed by rank, so a rank read twice keeps the later entry, and putAll below
            // overwrites the same ranks from earlier pages.
            building.put(Integer.parseInt(rankEntry.group(1)), entry);
        }
        if (building.isEmpty()) {
            return;
        }
        // The snapshot uses the JSON text of every entry, so any change in name, text or value
        // counts as a new read.
        String snapshot = kind + building.values();
        if (snapshot.equals(lastBoardKey)) {
            return;
        }
        // A different board with entries still pending is flushed first, because one request
        // carries a single kind. While the previous one is still being sent it cannot be merged
        // either; the page is read again on a later check.
        if (pendingEntries != null && !kind.equals(boardKind)) {
            if (sending) {
                return;
            }
            sendBoard(); // autre classement : envoie d'abord le précédent
        }
        lastBoardKey = snapshot;
        if (pendingEntries == null) {
            pendingEntries = new LinkedHashMap<>();
        }
        boardKind = kind;
        pendingEntries.putAll(building); // fusion avec les entrées déjà lues
        // Example: 20 pending entries wait 1.5 s, while 48 or more go out at the next tenth-tick
        // check.
        nextSendTime = now + (pendingEntries.size() >= 48 ? 0L : 1500L); // page complète -> envoi direct
    }

    /**
     * Returns the head's profile id as text, or null when the profile or id is missing, the id has
     * every bit zero, or reading it fails.
     */
    private static String getSkullOwnerUuid(ItemStack skull) {
        try {
            ResolvableProfile profile = skull.get(DataComponents.PROFILE);
            if (profile == null || profile.partialProfile() == null || profile.partialProfile().id() == null) {
                return null;
            }
            UUID id = profile.partialProfile().id();
            if (id.getMostSignificantBits() == 0L && id.getLeastSignificantBits() == 0L) {
                return null;
            }
            return id.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    private static String findPlayerUuid(Minecraft client, String name) {
        try {
            ClientPacketListener connection = client.getConnection();
            PlayerInfo info = connection == null ? null : connection.getPlayerInfo(name);
            return info == null || info.getProfile().id() == null ? null : info.getProfile().id().toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Nombre lu dans une ligne de description : « 1 247 100 », « 3.2M ». */
    public static double parseNumber(String line) {
        Matcher m = numberPattern.matcher(line);
        if (!m.find()) {
            return Double.NaN;
        }
        // Ordinary, no-break and narrow no-break spaces are group separators and are dropped: "1
        // 247 100" becomes "1247100".
        String raw = m.group().replaceAll("[\\s\u00a0\u202f]", "");
        int lastDot = raw.lastIndexOf('.');
        int lastComma = raw.lastIndexOf(',');
        // When both marks are present, the later one is the decimal point: "1,247.5" and "1.247,5"
        // both give 1247.5.
        if (lastDot >= 0 && lastComma >= 0) {
            raw = lastDot > lastComma ? raw.replace(",", "") : raw.replace(".", "").replace(',', '.');
        } else if (lastComma >= 0) {
            // A single comma followed by exactly two characters is a decimal mark ("3,25" gives
            // 3.25); otherwise commas are thousands separators ("1,247" gives 1247).
            raw = raw.length() - lastComma == 3 && raw.indexOf(',') == lastComma
                    ? raw.replace(',', '.') : raw.replace(",", "");
        } else if (lastDot >= 0 && raw.indexOf('.') != lastDot) {
            raw = raw.replace(".", ""); // points-milliers « 1.247.100 »
        }
        try {
            double value = Double.parseDouble(raw);
            // The suffix right after the number, in any case, scales the value: k by 1e3, md or b
            // by 1e9, m by 1e6, each only when no letter follows. So "3.2M" gives 3200000, while
            // "5 min" is not scaled.
            String suffix = line.substring(m.end()).strip().toLowerCase();
            if (suffix.matches("k(?!\\p{L}).*")) {
                value *= 1e3;
            } else if (suffix.matches("md(?!\\p{L}).*") || suffix.matches("b(?!\\p{L}).*")) {
                value *= 1e9;
            } else if (suffix.matches("m(?!\\p{L}).*")) {
                value *= 1e6;
            }
            return value;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static void sendBoard() {
        // The batch is taken and pendingEntries cleared on the calling thread before the worker
        // starts, so later reads build a fresh batch while this one is posted.
        String kind = boardKind;
        Map<Integer, JsonObject> entries = pendingEntries;
        pendingEntries = null;
        lastSendStart = System.currentTimeMillis();
        sending = true;
        Thread sender = new Thread(() -> {
            try {
                // The body carries the mod version, the board kind and the entries in insertion
                // order.
                JsonObject body = new JsonObject();
                body.addProperty("v", ModInfo.getCurrentVersion());
                body.addProperty("kind", kind);
                JsonArray list = new JsonArray();
                entries.values().forEach(list::add);
                body.add("e", list);
                HttpResponse<String> response = IdleOnline.request("POST", "/ladder", body.toString(), IdleOnline.getToken());
                if (response.statusCode() == 401) {
                    IdleOnline.clearToken(); // jeton refusé : on l'oublie
                }
            } catch (Throwable t) {
                // Failures are only reported; the batch is not queued again.
                ErrorReporter.report("Classements.send", t);
            } finally {
                // finally always sets sending back to false, which lets the tick loop and
                // maybeSendBoard send again.
                sending = false;
            }
        }, "ZalsatoQoL-classements");
        sender.setDaemon(true);
        sender.start();
    }
}
