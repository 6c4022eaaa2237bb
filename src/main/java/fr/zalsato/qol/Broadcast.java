/*
 * Fetches server-wide messages on a background thread and shows them one at a time as a timed HUD
 * banner. The daemon thread waits 20 s and, once a level and player exist, fetches every ids above
 * the saved cursor `broadcastSeen`. It then waits a further 100 s. Each new message is handed to
 * the client thread through `Minecraft.execute`, where `enqueue` posts it to chat and adds it to
 * the queue. `renderMessage` takes messages from that queue, shows each for 14 s with a fade in
 * and out, and draws a bar that empties over that time. The cursor is saved to the config, so ids
 * already seen are not shown again.
 */
package fr.zalsato.qol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpResponse;
import java.util.ArrayDeque;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * Messages diffusés à tous les joueurs. Le service est interrogé en tâche
 * de fond (/msg?since=N) ; chaque nouveau message est annoncé dans le chat
 * puis affiché en bannière HUD en haut de l'écran avec un son pendant
 * 14 secondes, en file d'attente si nécessaire. Le dernier identifiant lu
 * est enregistré : l'historique n'est jamais rejoué.
 */
public final class Broadcast {

    private Broadcast() {
    }

    /** Message diffusé : identifiant, titre et texte. */
    public record BroadcastMessage(long id, String title, String text) {
    }

    /**
     * Filled by `enqueue` and drained by `renderMessage`, both on the client thread, so the poller
     * thread never touches this state directly.
     */
    private static final ArrayDeque<BroadcastMessage> messageQueue = new ArrayDeque<>();
    private static BroadcastMessage currentMessage = null;
    private static long currentShownMillis = 0;
    /**
     * Total time on screen, including the final 800 ms fade-out.
     */
    private static final long DISPLAY_MILLIS = 14_000;
    private static final long FADE_MILLIS = 800;

    /** Enregistre la bannière HUD et lance l'interrogation en tâche de fond. */
    public static void init() {
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("zalsato_qol", "broadcast"),
                (extractor, tickCounter) -> renderMessage(extractor));
        Thread poller = new Thread(Broadcast::pollLoop, "ZalsatoQoL-broadcast");
        // A daemon thread, so the endless loop does not keep the JVM alive on exit.
        poller.setDaemon(true);
        poller.start();
    }

    public static void broadcast(String title, String text) {
        // Local messages use id -1 and never go through `fetchMessages`, so they do not move the
        // `broadcastSeen` cursor.
        Minecraft.getInstance().execute(() -> enqueue(new BroadcastMessage(-1, title, text)));
    }

    private static void pollLoop() {
        while (true) {
            try {
                Thread.sleep(20_000);
                Minecraft minecraft = Minecraft.getInstance();
                // On n'interroge le service qu'en partie.
                if (minecraft.level == null || minecraft.player == null) continue;
                fetchMessages();
                // toutes les ~2 min pour les nouveaux messages
                Thread.sleep(100_000);
            } catch (InterruptedException interrupted) {
                return;
            } catch (Throwable any) {
                ErrorReporter.report("Broadcast.loop", any);
            }
        }
    }

    private static void fetchMessages() throws Exception {
        long seen = ModuleRegistry.config.broadcastSeen;
        HttpResponse<String> response = IdleOnline.request(
                "GET", "/msg?since=" + seen, null, null);
        // A status other than 200 leaves the cursor unchanged, so the same `since` value is
        // requested next time.
        if (response.statusCode() != 200) return;
        JsonObject payload = JsonParser.parseString(response.body()).getAsJsonObject();
        long newest = seen;
        for (JsonElement element : payload.getAsJsonArray("msgs")) {
            JsonObject message = element.getAsJsonObject();
            long id = message.get("id").getAsLong();
            // Ids at or below the cursor are dropped, even if the service returns them.
            if (id <= seen) continue;
            newest = Math.max(newest, id);
            BroadcastMessage broadcastMessage = new BroadcastMessage(
                    id,
                    message.has("title") ? message.get("title").getAsString() : "",
                    message.get("text").getAsString());
            Minecraft.getInstance().execute(() -> enqueue(broadcastMessage));
        }
        // The cursor only moves forward. For example, with `seen` 5 and ids 6 and 9 returned, it
        // becomes 9 and is saved once.
        if (newest > seen) {
            ModuleRegistry.config.broadcastSeen = newest;
            ModuleRegistry.config.save();
        }
    }

    private static void enqueue(BroadcastMessage message) {
        messageQueue.add(message);
        // The chat line is sent when the message is queued, even while another banner is still on
        // screen. An empty title gets the default heading.
        ModuleRegistry.sendMessage(
                Component.literal("✦ " + (message.title().isEmpty() ? "Message de Vantorel" : message.title()) + " : ")
                        .withStyle(ChatFormatting.GOLD)
                        .append(Component.literal(message.text()).withStyle(ChatFormatting.WHITE)));
    }

    private static void renderMessage(GuiGraphicsExtractor extractor) {
        Minecraft minecraft = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        // Chaque message reste affiché une durée fixe.
        if (currentMessage != null && now - currentShownMillis > DISPLAY_MILLIS) {
            currentMessage = null;
        }
        if (currentMessage == null) {
            currentMessage = messageQueue.poll();
            if (currentMessage == null) return;
            currentShownMillis = now;
            try {
                minecraft.getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_CHIME, 1.2F));
            } catch (Exception any) {
                ErrorReporter.report("Broadcast.draw", any);
            }
        }
        // When the HUD is hidden, the timer still runs, so a message can expire without being
        // drawn.
        if (minecraft.gui.hud.isHidden()) return;
        long age = now - currentShownMillis;
        // Linear fade-in over 300 ms, then linear fade-out over the last 800 ms. At age 150 the
        // factor is 0.5; at age 13 600 it is (14 000 − 13 600) / 800 = 0.5.
        float fade = age < 300 ? age / 300F : (age > DISPLAY_MILLIS - FADE_MILLIS
                ? Math.max(0F, (DISPLAY_MILLIS - age) / (float) FADE_MILLIS) : 1F);
        int width = Math.min(340, extractor.guiWidth() - 40);
        int padding = 8;
        List<FormattedCharSequence> lines = minecraft.font.split(
                FormattedText.of(currentMessage.text()), width - 2 * padding);
        if (lines.size() > 6) lines = lines.subList(0, 6);
        // Header plus 10 px per line. With the 6-line cap the height is 26 + 60 = 86.
        int height = padding + 12 + lines.size() * 10 + padding - 2;
        int x = (extractor.guiWidth() - width) / 2;
        int y = 28;
        int alpha = Math.round(fade * 255);
        if (alpha < 8) return;
        extractor.fill(x, y, x + width, y + height, Palette.withAlpha(0xFF14101C, Math.round(fade * 225)));
        extractor.fill(x, y, x + width, y + 2, Palette.withAlpha(0xFFFFC23D, alpha));
        extractor.outline(x, y, width, height, Palette.withAlpha(0xFFB08A30, alpha));
        String heading = "✦ " + (currentMessage.title().isEmpty() ? "Message de Vantorel" : currentMessage.title());
        extractor.text(minecraft.font, Component.literal(heading).withStyle(ChatFormatting.BOLD),
                x + padding, y + padding, Palette.withAlpha(0xFFFFD75A, alpha), true);
        for (int line = 0; line < lines.size(); line++) {
            extractor.text(minecraft.font, lines.get(line), x + padding,
                    y + padding + 13 + line * 10, Palette.withAlpha(0xFFF2EAD8, alpha), true);
        }
        // Décompte de lecture : la barre se vide.
        int progressWidth = Math.round((width - 2) * (1F - Math.min(1F, age / (float) DISPLAY_MILLIS)));
        extractor.fill(x + 1, y + height - 2, x + 1 + progressWidth, y + height - 1, Palette.withAlpha(0xFFFFC23D, alpha / 2));
    }
}
