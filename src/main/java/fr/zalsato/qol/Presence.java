package fr.zalsato.qol;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * Détection de présence Zalsato QoL : un marqueur invisible est ajouté aux messages
 * sortants et reconnu dans les messages reçus.
 */
public final class Presence {

    private Presence() {}

    /** Marqueur de présence invisible (caractères de largeur nulle). */
    public static final String baseMarker = "\u200c\u200c\u200c";

    /** Suffixe ajouté aux messages sortants. Lu à chaque envoi. */
    public static volatile String markerSuffix = baseMarker;
    /** Second marqueur reconnu en réception uniquement : son expéditeur a une version personnelle. */
    public static volatile String extraMarker = null;

    /** Joueurs détectés avec une version personnelle de Zalsato QoL (via extraMarker). */
    private static final Set<String> personalPlayers = ConcurrentHashMap.newKeySet();

    /** Badge des possesseurs d'une version personnelle : ◈ vert (distinct du cyan standard). */
    public static final String personalPrefix = "◈ ";

    /** Commandes de MP reconnues. */
    private static final Set<String> whisperCommands = Set.of("msg", "tell", "w", "whisper", "m", "r", "reply", "mp");

    /** Longueur maximale d'un message ou d'une commande. */
    private static final int maxChatLength = 256;

    /** Instant jusqu'auquel un écran de vérification est considéré comme affiché. */
    private static volatile long verifyScreenUntil = 0;

    /** Champs du HUD lus par réflexion : titre, sous-titre, action bar et leurs durées. */
    private static Field titleField, subtitleField, titleTimeField, overlayField, overlayTimeField;
    /**
     * Field lookup runs at most once; if a field is not found it stays null and its checks are
     * skipped from then on.
     */
    private static boolean fieldResolved;

    public static boolean isPersonal(String name) {
        return name != null && personalPlayers.contains(name.toLowerCase(Locale.ROOT));
    }

    /** Badge vert pour une version personnelle détectée, sinon badge standard. */
    public static Component withPersonalBadge(Component msg, String senderName) {
        if (!isPersonal(senderName)) return withPresenceBadge(msg);
        MutableComponent badge = Component.literal(personalPrefix).withStyle(s -> s.withColor(ChatFormatting.GREEN)
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Version personnelle de Zalsato QoL (visible seulement par toi)").withStyle(ChatFormatting.GREEN))));
        return badge.append(msg);
    }

    /** Préfixe visuel : "◈ " cyan devant un message. */
    public static Component withPresenceBadge(Component msg) {
        MutableComponent badge = Component.literal("◈ ").withStyle(s -> s.withColor(ChatFormatting.AQUA)
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Ce joueur a Zalsato QoL").withStyle(ChatFormatting.AQUA))));
        return badge.append(msg);
    }

    private static boolean announcesPresence() {
        return ModuleRegistry.isEnabled("chat") && ChatGroups.chatConfig.announcePresence;
    }

    /**
     * Vrai si un écran de vérification est affiché, ou l'était il y a moins de 5 s :
     * les messages sortants ne sont alors pas marqués.
     */
    public static boolean isVerifyScreenShown() {
        long now = System.currentTimeMillis();
        if (now < verifyScreenUntil) return true;
        // A detected verification screen keeps the state active for 5 s, so messages typed just
        // after it disappears are not tagged either.
        if (screenSaysVerify()) { verifyScreenUntil = now + 5000; return true; }
        return false;
    }

    /**
     * Lit par réflexion le titre, le sous-titre et l'action bar du HUD pour détecter
     * un écran de vérification anti-AFK. Textes normalisés avant comparaison.
     */
    private static boolean screenSaysVerify() {
        try {
            Hud hud = Minecraft.getInstance().gui.hud;
            if (hud == null) return false;
            if (!fieldResolved) {
                // This is set before the scan, so a failure during reflection is not retried on
                // every call.
                fieldResolved = true;
                // Repérage par nom, en vérifiant le type attendu.
                for (Field f : hud.getClass().getDeclaredFields()) {
                    // Fields are matched by name and also by type, so a same-named field of
                    // another type is ignored.
                    boolean isComponent = Component.class.isAssignableFrom(f.getType());
                    switch (f.getName()) {
                        case "title":
                            if (isComponent) titleField = f;
                            break;
                        case "subtitle":
                            if (isComponent) subtitleField = f;
                            break;
                        case "titleTime":
                            if (f.getType() == int.class) titleTimeField = f;
                            break;
                        case "overlayMessageString":
                            if (isComponent) overlayField = f;
                            break;
                        case "overlayMessageTime":
                            if (f.getType() == int.class) overlayTimeField = f;
                            break;
                        default:
                            // Fields that matched no case skip setAccessible.
                            continue;
                    }
                    f.setAccessible(true);
                }
            }
            // Titre/sous-titre : uniquement tant que le titre est affiché.
            if ((titleTimeField == null || titleTimeField.getInt(hud) > 0)
                    && (fieldSaysVerify(titleField, hud) || fieldSaysVerify(subtitleField, hud))) {
                return true;
            }
            // Action bar : uniquement tant qu'elle est affichée.
            if (overlayField == null || overlayTimeField != null && overlayTimeField.getInt(hud) <= 0
                    || !(overlayField.get(hud) instanceof Component c)) {
                return false;
            }
            String p = ChatParser.normalize(c.getString());
            // The action bar counts as a verification prompt only when it contains both words,
            // after normalization.
            return p.contains("essai") && p.contains("restant");
        } catch (Throwable t) {
            ErrorReporter.report("Presence.screenSaysVerify", t);
            return false;
        }
    }

    /** Vrai si le champ contient un texte de vérification. */
    private static boolean fieldSaysVerify(Field f, Object hud) throws IllegalAccessException {
        if (f == null || !(f.get(hud) instanceof Component c)) return false;
        String t = ChatParser.normalize(c.getString());
        return t.contains("dans le chat") || t.startsWith("calcul") || t.contains("verification")
                || t.contains("captcha") || t.contains("anti-afk") || t.contains("antiafk");
    }

    /**
     * Ajoute le marqueur à un message contenant au moins une lettre, hors écran de
     * vérification et dans la limite de longueur.
     */
    public static String tagOutgoing(String message) {
        String suffix = markerSuffix;
        // A message that already ends with the suffix is returned unchanged, so it is never tagged
        // twice.
        if (!announcesPresence() || message == null || message.isEmpty() || message.endsWith(suffix)) return message;
        // Only messages containing at least one letter are tagged, so replies made only of digits
        // or symbols, such as verification answers, stay unchanged.
        if (message.codePoints().anyMatch(Character::isLetter) && !isVerifyScreenShown()) {
            // If adding the suffix would exceed 256 characters, the message is sent untagged
            // rather than cut.
            if (message.length() + suffix.length() > maxChatLength) return message;
            return message + suffix;
        }
        return message;
    }

    /** Ajoute le marqueur à une commande de MP contenant un message (hors messages de groupe). */
    public static String tagWhisper(String message) {
        String suffix = markerSuffix;
        if (!announcesPresence() || message == null || message.endsWith(suffix) || isVerifyScreenShown()) return message;
        // The limit of 3 keeps the message text intact as the last part; for example "msg Bob
        // salut toi" gives ["msg", "Bob", "salut toi"].
        String[] parts = message.split("\\s+", 3);
        String cmd = parts[0].toLowerCase(Locale.ROOT);
        if (!whisperCommands.contains(cmd)) return message;
        // /r et /reply n'ont pas de cible : le texte commence dès le deuxième mot.
        boolean reply = cmd.equals("r") || cmd.equals("reply");
        int textIdx = reply ? 1 : 2;
        // A command with no message text, such as "msg Bob", is left untagged.
        if (parts.length < textIdx + 1) return message;
        // Group messages, which carry these tags, are never marked.
        if (message.contains("[GR:") || message.contains("[G] ")) return message;
        // The +1 adds one more character of headroom than tagOutgoing allows.
        if (message.length() + suffix.length() + 1 > maxChatLength) return message;
        return message + suffix;
    }

    /**
     * Repère le marqueur dans un message reçu et enregistre son expéditeur comme
     * utilisateur du mod (version personnelle si c'est le second marqueur).
     */
    public static void handleIncomingMarker(String rawMessage) {
        if (rawMessage == null) return;
        boolean personal = false;
        // The base marker takes precedence: a message that contains it is never flagged as
        // personal, even if it also contains extraMarker.
        if (!rawMessage.contains(baseMarker)) {
            // The volatile field is read once into a local, so a concurrent change cannot make the
            // null check and contains() see different values.
            String extra = extraMarker;
            if (extra == null || !rawMessage.contains(extra)) return;
            personal = true;
        }
        ChatParser.Whisper w = ChatParser.parseWhisper(rawMessage);
        String name = null;
        if (w != null) {
            // The player's own outgoing whispers are ignored, so the local user is never
            // registered as a mod user.
            if (!w.fromMe()) name = w.otherPlayer();
        } else {
            name = ChatParser.extractSender(rawMessage);
        }
        // Names that fail validation are dropped, and a personal flag, once set, is never removed
        // here.
        if (name != null && GroupChatManager.isValidName(name)) {
            ChatGroups.groupChat.registerModUser(name);
            if (personal) personalPlayers.add(name.toLowerCase(Locale.ROOT));
        }
    }

}
