/*
 * Publishes a Discord Rich Presence status built from the game state while the player is on a
 * server whose address passes isOnZalsatoServer. The client thread runs onClientTick, which only
 * builds an activity JSON string and stores it in the volatile activityJson. A daemon thread,
 * started lazily by ensureThread, wakes every two seconds and calls update. update owns the IPC
 * connection: it performs the handshake, sends SET_ACTIVITY when the JSON has changed, and clears
 * the status and disconnects when the string is empty. The two threads share activityJson, state,
 * lastMessage and startTime, and IpcConnection carries the framed messages over a named pipe or a
 * Unix socket.
 */
package fr.zalsato.qol;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zalsato.qol.features.AutoMine;
import fr.zalsato.qol.features.GuildStats;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

public final class DiscordPresence {

    /**
     * Sent as client_id in the handshake. When it is empty, update returns early with
     * NOT_CONFIGURED or OFF and never opens a connection.
     */
    public static final String CLIENT_ID = "YOUR_DISCORD_APPLICATION_ID";

    private DiscordPresence() {}

    /**
     * Value reported by getState; only update and sendActivity write it, both on the IPC thread.
     */
    public enum DiscordState {
        /** Le module est désactivé. */
        OFF,
        /** Aucun ID d'application configuré. */
        NOT_CONFIGURED,
        /** Module actif, mais pas sur le serveur Zalsato — rien à afficher. */
        WAITING,
        /** Connecté au serveur mais Discord ne répond pas / pas installé. */
        NO_DISCORD,
        /** Le statut est affiché dans Discord. */
        CONNECTED
    }

    /**
     * Volatile because the IPC thread writes it while getState may read it from any other thread.
     */
    private static volatile DiscordState state = DiscordState.OFF;
    /** Corps JSON du champ "activity" décidé par le jeu ("" = rien à afficher). */
    private static volatile String activityJson = "";
    /** Dernier message de Discord (diagnostic). */
    private static volatile String lastMessage = "";

    public static DiscordState getState() {
        return state;
    }

    public static String getLastMessage() {
        return lastMessage;
    }

    /**
     * Last JSON that Discord acknowledged, used only on the IPC thread; resetting it to empty
     * forces the next update to resend the activity, which is why close and a fresh handshake both
     * clear it.
     */
    private static String lastSentActivity = "";
    /**
     * Epoch seconds shown as the elapsed timer, with 0 meaning not started; update resets it
     * whenever nothing is shown, so leaving and rejoining restarts the timer.
     */
    private static long startTime;
    /**
     * Only assigned while null and never cleared, so at most one loop runs for the whole session.
     */
    private static Thread thread;

    // ───────────────────── côté client Minecraft (léger, pas de réseau) ─────────────────────

    /** Décide tous les 20 ticks ce qu'il y a à mettre sur le statut. */
    public static void onClientTick(Minecraft mc) {
        // Off-cycle ticks still call ensureThread, so the loop starts even before a player exists,
        // and with no player the activity is cleared so the loop erases the status. The modulo
        // limits the real work to one tick in 20, about once a second at the normal 20 ticks per
        // second.
        if (mc.player == null || mc.player.tickCount % 20 != 0) {
            if (mc.player == null) activityJson = "";
            ensureThread();
            return;
        }
        ensureThread();

        // Clearing activityJson is how the client side asks the IPC thread to erase the status and
        // release the connection.
        if (!ModuleRegistry.isEnabled("discord") || !isOnZalsatoServer(mc)) {
            activityJson = "";
            return;
        }

        if (startTime == 0) startTime = System.currentTimeMillis() / 1000L;

        JsonObject activity = new JsonObject();
        activity.addProperty("details", ModuleRegistry.config.discordActivity
                ? describeActivity(mc) : "Sur play.zalsato.fr");

        // Zone and guild are joined with a separator only when both exist, e.g. "Zone : X · Guilde
        // Y"; with neither, the state field is left out rather than sent empty.
        StringBuilder stateText = new StringBuilder();
        if (ModuleRegistry.config.discordZone) {
            String zone = currentZone();
            if (!zone.isEmpty()) stateText.append("Zone : ").append(zone);
        }
        if (ModuleRegistry.config.discordGuild) {
            String g = GuildStats.guild();
            if (g != null && !g.isEmpty()) {
                if (!stateText.isEmpty()) stateText.append(" · ");
                stateText.append("Guilde ").append(g);
            }
        }
        if (!stateText.isEmpty()) activity.addProperty("state", stateText.toString());

        // Discord counts elapsed time up from this start value, given in epoch seconds.
        if (ModuleRegistry.config.discordTime) {
            JsonObject ts = new JsonObject();
            ts.addProperty("start", startTime);
            activity.add("timestamps", ts);
        }

        JsonObject assets = new JsonObject();
        assets.addProperty("large_image", "logo");
        assets.addProperty("large_text", "Zalsato");
        activity.add("assets", assets);

        JsonArray buttons = new JsonArray();
        JsonObject btn = new JsonObject();
        btn.addProperty("label", "Jouer sur Zalsato");
        btn.addProperty("url", "https://www.zalsato.fr");
        buttons.add(btn);
        activity.add("buttons", buttons);

        // One string write hands the whole activity to the IPC thread at once; the JSON objects
        // themselves never leave this thread.
        activityJson = activity.toString();
    }

    /**
     * Checks run in priority order: a running auto-mine beats a block mined within the last 10 000
     * ms, which beats an open menu.
     */
    private static String describeActivity(Minecraft mc) {
        if (AutoMine.isAnyRunning()) return "Auto-mine en cours";
        if (DimensionHelper.miningStats.getMillisSinceLastBlock() < 10_000L) return "En train de miner";
        if (mc.gui.screen() != null) return "Dans les menus";
        return "Sur play.zalsato.fr";
    }

    private static boolean isOnZalsatoServer(Minecraft mc) {
        ServerData server = mc.getCurrentServer();
        // Matching is a case-insensitive substring on the address, so any host containing
        // "zalsato" qualifies.
        return server != null && server.ip != null
                && server.ip.toLowerCase(Locale.ROOT).contains("zalsato");
    }

    /**
     * An empty string means no zone, which onClientTick uses to leave the zone part out.
     */
    private static String currentZone() {
        String zoneId = ZoneTracker.getCurrentZone();
        if (zoneId == null) return "";
        return ZoneTracker.zoneDisplayName(zoneId);
    }

    // ───────────────────── thread IPC ─────────────────────

    private static synchronized void ensureThread() {
        if (thread != null) return;
        thread = new Thread(DiscordPresence::runLoop, "ZalsatoQoL-discord");
        thread.setDaemon(true);
        thread.start();
    }

    private static IpcConnection ipc;
    private static long retryAt;
    private static final String LOG_NAME = "zalsato_qol_discord.log";

    /**
     * Sleeping before each update spaces passes two seconds apart. An interrupt ends the loop for
     * good, while any other error is reported and the loop carries on.
     */
    private static void runLoop() {
        while (true) {
            try {
                Thread.sleep(2000);
                update();
            } catch (InterruptedException e) {
                break;
            } catch (Throwable t) {
                ErrorReporter.report("DiscordStatus.loop", t);
            }
        }
    }

    private static void update() {
        // Reads the volatile once so the whole pass works on one snapshot, even if the client
        // thread replaces it meanwhile.
        String json = activityJson;

        if (CLIENT_ID.isEmpty()) {
            state = ModuleRegistry.isEnabled("discord") ? DiscordState.NOT_CONFIGURED : DiscordState.OFF;
            return;
        }

        if (json.isEmpty()) {
            // Pas sur Zalsato (ou module coupé) → on efface le statut et on libère la connexion.
            if (ipc != null) {
                // SET_ACTIVITY with no activity erases the status before the connection is
                // dropped.
                sendActivity(null);
                close();
            }
            startTime = 0;
            state = ModuleRegistry.isEnabled("discord") ? DiscordState.WAITING : DiscordState.OFF;
            return;
        }

        if (ipc == null) {
            // On ne retente pas plus d'une fois toutes les 30 s.
            if (System.currentTimeMillis() < retryAt) return;
            // The deadline is set before the attempt, so a failed open or handshake at t=0 allows
            // the next try only from t=30 000 ms.
            retryAt = System.currentTimeMillis() + 30_000;
            ipc = IpcConnection.open();
            if (ipc == null) {
                state = DiscordState.NO_DISCORD;
                log("Discord introuvable (canal discord-ipc absent : l'appli Discord est-elle ouverte ?)");
                return;
            }
            try {
                // The handshake is opcode 0 carrying protocol version 1 and the application ID.
                // Its single reply is read here so it is not mistaken for the answer to the first
                // command.
                JsonObject hs = new JsonObject();
                hs.addProperty("v", 1);
                hs.addProperty("client_id", CLIENT_ID);
                ipc.sendFrame(0, hs.toString());
                String resp = ipc.readFrame();
                log("Connecté à Discord : " + (resp.length() > 120 ? resp.substring(0, 120) + "…" : resp));
                handleResponse(resp);
                // A fresh connection shows nothing yet, so the activity must be sent even if it
                // matches what an earlier connection had.
                lastSentActivity = "";
            } catch (Exception e) {
                log("Échec de la connexion : " + e);
                close();
                state = DiscordState.NO_DISCORD;
                return;
            }
        }
        state = DiscordState.CONNECTED;

        // Only changed JSON is sent. A failed send closes the connection, so a later pass
        // reconnects after the retry delay and sends again.
        if (!json.equals(lastSentActivity)) {
            if (sendActivity(json)) lastSentActivity = json;
        }
    }

    /** Envoie une commande SET_ACTIVITY. Renvoie false si la connexion a sauté. */
    private static boolean sendActivity(String json) {
        try {
            JsonObject args = new JsonObject();
            // The pid tells Discord which process owns the activity, and the random nonce lets the
            // reply be matched to this request.
            args.addProperty("pid", ProcessHandle.current().pid());
            if (json != null) args.add("activity", JsonParser.parseString(json));
            JsonObject req = new JsonObject();
            req.addProperty("cmd", "SET_ACTIVITY");
            req.add("args", args);
            req.addProperty("nonce", UUID.randomUUID().toString());
            ipc.sendFrame(1, req.toString());
            // Exactly one reply frame is read per command, which keeps requests and replies in
            // step on the stream.
            handleResponse(ipc.readFrame());
            log((json == null ? "Statut effacé" : "Statut envoyé") + (lastMessage.isEmpty() ? "" : " → " + lastMessage));
            if (json == null) lastSentActivity = "";
            return true;
        } catch (Exception e) {
            // Any I/O or parse failure is treated as a lost connection; update reconnects on a
            // later pass.
            close();
            state = DiscordState.NO_DISCORD;
            return false;
        }
    }

    /** Analyse la réponse de Discord et retient son message d'erreur éventuel. */
    private static void handleResponse(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            // An error reply carries evt "ERROR" with the reason in data.message. A top-level code
            // and message pair is the frame Discord sends before closing the link. Anything else
            // clears the stored message.
            boolean error = o.has("evt") && !o.get("evt").isJsonNull()
                    && "ERROR".equals(o.get("evt").getAsString());
            if (error && o.has("data")) {
                JsonObject data = o.getAsJsonObject("data");
                lastMessage = data.has("message") ? data.get("message").getAsString() : "erreur Discord";
                log("Discord a refusé : " + json);
            } else if (o.has("code") && o.has("message")) {
                lastMessage = o.get("message").getAsString();
                log("Discord a fermé le lien : " + json);
            } else {
                lastMessage = "";
            }
        } catch (Exception e) {
            // An unreadable reply leaves lastMessage as it was.
            log("Réponse illisible : " + json);
        }
    }

    /** Écrit dans config/zalsato_qol_discord.log. */
    private static void log(String message) {
        try {
            Path file = FabricLoader.getInstance().getConfigDir().resolve(LOG_NAME);
            // Garde-fou : un log qui grossit tout seul pendant une longue session → on repart à zéro.
            if (Files.exists(file) && Files.size(file) > 20_000) Files.delete(file);
            Files.writeString(file,
                    LocalTime.now().withNano(0) + " " + message + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            ErrorReporter.report("DiscordStatus.log", e);
        }
    }

    /**
     * Called only from the IPC thread. It also clears lastSentActivity, so a reconnect resends the
     * activity.
     */
    private static void close() {
        if (ipc != null) {
            try { ipc.close(); } catch (Exception ignored) {}
        }
        ipc = null;
        lastSentActivity = "";
    }

    /** Quitter le jeu : on ferme la connexion. */
    public static void shutdown() {
        // Copies the field to a local so the null check and close act on the same object while the
        // IPC thread may be changing it.
        IpcConnection c = ipc;
        if (c != null) {
            try { c.close(); } catch (Exception ignored) {}
        }
    }

    // ───────────────────── transport IPC ─────────────────────

    /** Canal vers l'appli Discord : un pipe nommé sous Windows, un socket Unix ailleurs. */
    public static abstract class IpcConnection implements Closeable {
        private IpcConnection() {}

        /**
         * Implementations must write every byte and fill the whole buffer or throw, because frames
         * are parsed by fixed sizes.
         */
        public abstract void writeBytes(byte[] bytes) throws Exception;
        public abstract void readBytes(byte[] buffer) throws Exception;

        /**
         * Frame layout is a little-endian int opcode, a little-endian int body length, then the
         * UTF-8 body; opcode 1 with "{}" gives 8 + 2 = 10 bytes.
         */
        public void sendFrame(int opcode, String json) throws Exception {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ByteBuffer buf = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(opcode).putInt(body.length).put(body);
            writeBytes(buf.array());
        }

        public String readFrame() throws Exception {
            byte[] header = new byte[8];
            readBytes(header);
            ByteBuffer buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            buf.getInt(); // opcode (ignoré)
            int len = buf.getInt();
            // Bad lengths are rejected before allocating, so a corrupt header cannot force a huge
            // array.
            if (len < 0 || len > 1_000_000) throw new IllegalStateException("réponse invalide");
            byte[] body = new byte[len];
            readBytes(body);
            return new String(body, StandardCharsets.UTF_8);
        }

        public static IpcConnection open() {
            // Any os.name containing "win", in any case, selects named pipes instead of sockets.
            boolean windows = System.getProperty("os.name", "")
                    .toLowerCase(Locale.ROOT).contains("win");
            // Discord may listen on any index from 0 to 9. The first index that opens is used, and
            // an index that throws is skipped silently.
            for (int i = 0; i < 10; ++i) {
                try {
                    if (windows) {
                        RandomAccessFile pipe = new RandomAccessFile("\\\\.\\pipe\\discord-ipc-" + i, "rw");
                        return new IpcConnection() {
                            public void writeBytes(byte[] b) throws Exception { pipe.write(b); }
                            public void readBytes(byte[] b) throws Exception { pipe.readFully(b); }
                            public void close() throws IOException { pipe.close(); }
                        };
                    }
                    // These variables are tried in this order before the /tmp fallback; unset ones
                    // are skipped, and a socket is used only if its file exists.
                    String[] dirs = {"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"};
                    for (String dir : dirs) {
                        String base = System.getenv(dir);
                        if (base == null) continue;
                        Path socket = Path.of(base, "discord-ipc-" + i);
                        if (Files.exists(socket)) {
                            return fromChannel(SocketChannel.open(UnixDomainSocketAddress.of(socket)));
                        }
                    }
                    Path tmp = Path.of("/tmp", "discord-ipc-" + i);
                    if (Files.exists(tmp)) {
                        return fromChannel(SocketChannel.open(UnixDomainSocketAddress.of(tmp)));
                    }
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        /**
         * SocketChannel may move fewer bytes than asked, so both methods loop until the buffer is
         * done; a read returning -1 means the peer closed and becomes an EOFException.
         */
        private static IpcConnection fromChannel(SocketChannel ch) {
            return new IpcConnection() {
                public void writeBytes(byte[] bytes) throws Exception {
                    ByteBuffer buf = ByteBuffer.wrap(bytes);
                    while (buf.hasRemaining()) ch.write(buf);
                }
                public void readBytes(byte[] buffer) throws Exception {
                    ByteBuffer buf = ByteBuffer.wrap(buffer);
                    while (buf.hasRemaining()) {
                        if (ch.read(buf) < 0) throw new EOFException();
                    }
                }
                public void close() throws IOException { ch.close(); }
            };
        }
    }
}
