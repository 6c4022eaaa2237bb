package fr.zalsato.qol;

import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.network.chat.Component;

/**
 * Mode streamer (pour la session, jamais enregistré) : cache ce que les réglages {@code stream*} désignent
 * (panneaux argent, coordonnées, guilde, idle ; fenêtres MP ; coordonnées dans le chat).
 */
public final class Filters {
    private Filters() {
    }

    /**
     * Kept only in memory, so every launch starts with streamer mode off.
     */
    private static boolean active;
    /** « x: 12 », « Y = -40 »… */
    private static final Pattern LABELED = Pattern.compile("(?i)\\b([xyz])\\s*([:=])\\s*-?\\d+(?:[.,]\\d+)?");
    /** « 12, 64, -40 » ou « 12/64/-40 ». */
    private static final Pattern TRIPLET = Pattern.compile("(?<![\\w.])-?\\d+(?:\\.\\d+)?(?:\\s*[,;/]\\s*-?\\d+(?:\\.\\d+)?){2}(?![\\w.])");

    /** Coordonnées des messages du serveur remplacées par « ••• » en mode streamer. */
    public static void init() {
        ClientReceiveMessageEvents.MODIFY_GAME.register((message, overlay) -> {
            if (!active || overlay || !ModuleRegistry.config.streamChatCoords) return message;
            String text = message.getString();
            // Labelled coordinates are masked first, then triplets in the result.
            String masked = TRIPLET.matcher(LABELED.matcher(text).replaceAll("$1$2 •••")).replaceAll("•••");
            // An unchanged message keeps its component; a changed one becomes a flat literal with
            // only the root style.
            return masked.equals(text) ? message : Component.literal(masked).withStyle(message.getStyle());
        });
    }

    public static boolean isActive() {
        return active;
    }

    public static void toggleStreamerMode() {
        active = !active;
        ModuleRegistry.sendGrayMessage("Mode streamer " + (active ? "activé" : "désactivé") + ".");
    }

    /** Un panneau du HUD à cacher : celui d'un module que le mode streamer restreint. */
    public static boolean isBlocked(String panelTitle) {
        InfoPanel panel = HudManager.getPanel(panelTitle);
        // A title that HudManager does not know is used as the module id itself.
        return isRestricted(panel != null ? panel.moduleId : panelTitle);
    }

    /** Le mode streamer est actif et ses réglages cachent ce module. */
    public static boolean isRestricted(String moduleId) {
        // Module ids not listed below are never restricted.
        if (!active || moduleId == null) return false;
        var c = ModuleRegistry.config;
        return switch (moduleId) {
            case "eco" -> c.streamMoney;
            case "coords" -> c.streamCoords;
            case "chat" -> c.streamMp;
            case "guilde" -> c.streamGuild;
            case "idle" -> c.streamIdle;
            default -> false;
        };
    }
}
