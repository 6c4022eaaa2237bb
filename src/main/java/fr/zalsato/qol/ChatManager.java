package fr.zalsato.qol;

import fr.zalsato.qol.chat.ChatConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/**
 * État des conversations MP et de groupe : fenêtres ouvertes, messages non lus, brouillons,
 * historique (zalsato_chat.json), bandeau « Nouveau message » et fermeture automatique.
 */
public class ChatManager {

    /** Choix « Fermeture auto sans message » ; délais en secondes, 0 = jamais. */
    public static final List<String> AUTO_CLOSE_LABELS = List.of("Jamais", "30 s", "1 min", "2 min", "5 min", "10 min");
    /**
     * Indexes match AUTO_CLOSE_LABELS one to one; tick converts the seconds to milliseconds.
     */
    public static final int[] AUTO_CLOSE_DELAYS = {0, 30, 60, 120, 300, 600};
    /** Lignes gardées par conversation. */
    private static final int MAX_HISTORY = 500;
    /** Durée du bandeau « ✉ Nouveau message de X ». */
    private static final long POPUP_MS = 3000L;

    private final ChatConfig config;
    /** Fenêtres ouvertes, de la plus ancienne à la plus récente. */
    private final List<String> open = new ArrayList<>();
    /** Clés en minuscules. */
    private final Map<String, Integer> unread = new HashMap<>();
    private final Map<String, Long> lastActivity = new HashMap<>();
    private String popupName;
    private long popupUntil;
    /** Dernière conversation où l'on a reçu un message (touche de réponse). */
    private String lastIncoming;

    public ChatManager(ChatConfig config) {
        this.config = config;
    }

    private static String low(String tag) {
        return tag.toLowerCase(Locale.ROOT);
    }

    /** Clé existante de l'historique pour ce tag (sans tenir compte de la casse), sinon le tag. */
    private String historyKey(String tag) {
        // The first key matching without regard to case wins, so "Bob" and "bob" share one
        // history; this is a linear scan over every conversation.
        for (String k : config.history.keySet()) if (k.equalsIgnoreCase(tag)) return k;
        return tag;
    }

    private int indexOf(String tag) {
        for (int i = 0; i < open.size(); i++) if (open.get(i).equalsIgnoreCase(tag)) return i;
        return -1;
    }

    public List<String> getOpenWindows() {
        return List.copyOf(open);
    }

    /** Ouvre la fenêtre ; au-delà de maxWindows, la plus ancienne est fermée. */
    public void openConversation(String tag) {
        if (tag == null) return;
        // Refreshed even when the window is already open, which restarts its auto-close delay.
        lastActivity.put(low(tag), System.currentTimeMillis());
        if (indexOf(tag) >= 0) return;
        open.add(tag);
        while (open.size() > Math.max(1, config.maxWindows)) closeConversation(open.get(0));
    }

    public void closeConversation(String tag) {
        int i = indexOf(tag);
        if (i >= 0) open.remove(i);
        unread.remove(low(tag));
        // Closing also forgets whether the window was minimised.
        config.minimizedWindows.removeIf(t -> t.equalsIgnoreCase(tag));
    }

    public boolean isMinimized(String tag) {
        return FriendTracker.containsIgnoreCase(config.minimizedWindows, tag);
    }

    public void setMinimized(String tag, boolean minimized) {
        config.minimizedWindows.removeIf(t -> t.equalsIgnoreCase(tag));
        if (minimized) config.minimizedWindows.add(tag);
    }

    public int getUnread(String tag) {
        return unread.getOrDefault(low(tag), 0);
    }

    public void clearUnread(String tag) {
        unread.remove(low(tag));
    }

    /** Conversations de l'historique, la plus récemment active d'abord. */
    public List<String> getRecentConversations(int max) {
        List<String> tags = new ArrayList<>(config.history.keySet());
        // Removing empty histories keeps lastTime from reading index -1.
        tags.removeIf(t -> config.history.get(t).isEmpty());
        tags.sort((a, b) -> Long.compare(lastTime(b), lastTime(a)));
        // max must be 0 or more; the result is a view of a local copy.
        return tags.subList(0, Math.min(max, tags.size()));
    }

    private long lastTime(String key) {
        List<ChatConfig.Line> lines = config.history.get(key);
        return lines.get(lines.size() - 1).time;
    }

    /** Pseudo, ou nom du groupe pour un tag « #id ». */
    public String getTitle(String tag) {
        ChatConfig.Group group = ChatGroups.groupChat.findGroupByTag(tag);
        return group != null ? group.name : tag;
    }

    public String getDraft(String tag) {
        return config.drafts.getOrDefault(low(tag), "");
    }

    public void setDraft(String tag, String text) {
        if (text == null || text.isBlank()) config.drafts.remove(low(tag));
        else config.drafts.put(low(tag), text);
    }

    public List<ChatConfig.Line> getHistory(String tag) {
        return config.history.getOrDefault(historyKey(tag), List.of());
    }

    /**
     * Ajoute une ligne à la conversation (expéditeur « * » = ligne système) et ouvre sa fenêtre ;
     * un message reçu compte comme non lu sauf si sa fenêtre a le focus.
     */
    public void recordMessage(Minecraft mc, String tag, String sender, boolean fromMe, String text) {
        ChatConfig.Line line = new ChatConfig.Line(System.currentTimeMillis(), fromMe, text);
        line.from = sender;
        List<ChatConfig.Line> lines = config.history.computeIfAbsent(historyKey(tag), k -> new ArrayList<>());
        lines.add(line);
        // For example, at 501 lines the oldest line is removed, which keeps the newest 500.
        if (lines.size() > MAX_HISTORY) lines.subList(0, lines.size() - MAX_HISTORY).clear();
        openConversation(tag);
        // Écran MP ouvert : sa fenêtre active est lue, et les lignes système viennent des actions du joueur.
        boolean focused = mc.gui.screen() instanceof PrivateMessagesScreen s && ("*".equals(sender) || tag.equalsIgnoreCase(s.getTarget()));
        if (!fromMe && !focused) unread.merge(low(tag), 1, Integer::sum);
        // Own lines and system lines never become the target of the reply key.
        if (!fromMe && !"*".equals(sender)) lastIncoming = tag;
        // The whole config is written on every recorded line.
        config.save();
    }

    /** MP ordinaire (reçu ou envoyé) : historique, fenêtre, son et bandeau sauf en Ne pas déranger. */
    public void handleWhisper(Minecraft mc, ChatParser.Whisper whisper) {
        String name = whisper.otherPlayer();
        recordMessage(mc, name, whisper.fromMe() ? null : name, whisper.fromMe(), whisper.text());
        // Do not disturb only silences the sound and the banner; the message is still recorded and
        // counted as unread.
        if (whisper.fromMe() || config.dnd) return;
        if (config.mpSound) mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_CHIME, 1.2f));
        popupName = name;
        popupUntil = System.currentTimeMillis() + POPUP_MS;
    }

    /** Nom affiché dans le bandeau « Nouveau message », ou null. */
    public String activePopup() {
        // Turning on Do not disturb hides a banner that is already showing.
        return popupName != null && System.currentTimeMillis() < popupUntil && !config.dnd ? popupName : null;
    }

    /** Conversation du dernier message reçu, ou null. */
    public String lastConversation() {
        return lastIncoming;
    }

    /** Ferme les fenêtres sans message depuis mpAutoClose secondes (hors écran MP et non lus). */
    public void tick(Minecraft mc) {
        if (config.mpAutoClose <= 0 || mc.gui.screen() instanceof PrivateMessagesScreen) return;
        // For example, at 120 s a window closes after more than 120000 ms without activity.
        long limit = System.currentTimeMillis() - config.mpAutoClose * 1000L;
        // Iterates over a copy because closeConversation removes entries from open.
        for (String tag : List.copyOf(open)) {
            // A window with unread messages never auto-closes; a window with no recorded activity
            // counts as idle since time 0.
            if (getUnread(tag) == 0 && lastActivity.getOrDefault(low(tag), 0L) < limit) closeConversation(tag);
        }
    }
}
