package fr.zalsato.qol;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stateless parsing of chat lines: category, whispers, sender and message body.
 */
public final class ChatParser {

    /** Chat categories. */
    public enum MessageCategory { TOUT, MENTIONS, JOUEURS, PRIVE, GUILDE, ANNONCES, SERVEUR }

    /**
     * Whisper line {@code [sender -> receiver] text}; the arrow may be {@code →}, {@code ->},
     * {@code ➜}, {@code »} or {@code >}.
     */
    private static final Pattern whisperPattern = Pattern.compile(
            "^\\s*\\[\\s*([^\\]\\s]+)\\s*(?:→|->|➜|»|>)\\s*([^\\]\\s]+)\\s*\\]\\s?(.*)$",
            Pattern.DOTALL
    );

    /**
     * Player chat line: an optional prefix (symbols or an upper-case rank) then
     * {@code author: message}.
     */
    private static final Pattern playerPattern = Pattern.compile(
            "^(?:[^A-Za-z0-9_\\[]|[A-Z]{2,12}\\s)*?([A-Za-z0-9_]{2,16})\\s*:\\s(.*)$",
            Pattern.DOTALL
    );

    /**
     * Chat line {@code [Serv:Salon] Nick: message} (channel then player). Nick: 2 to 16
     * characters.
     */
    private static final Pattern bracketPattern = Pattern.compile(
            "^\\s*\\[([^\\]:]{1,32}):([^\\]]{1,32})\\]\\s*" + "([A-Za-z0-9_]{2,16})\\s*:\\s?(.*)$",
            Pattern.DOTALL
    );

    private ChatParser() {
    }

    /** True if the line has the {@code [Serv:Salon] Nick: message} form. */
    public static boolean isBracketedChat(String stripped) {
        return bracketPattern.matcher(stripped).matches();
    }

    public static MessageCategory classify(String stripped) {
        // 1) Guild chat: `[Guilde] ` prefix, bracketed channel lines or the guild chat mode notice.
        if (stripped.startsWith("[Guilde] ")) return MessageCategory.GUILDE;
        String nrm = normalize(stripped);
        // The bracketed [Serv:Salon] form is tested before the player pattern, because that
        // pattern would also match it.
        if (bracketPattern.matcher(stripped).matches()
                || nrm.startsWith("mode chat de guilde"))
            return MessageCategory.GUILDE;
        // 2) A whisper takes priority over the generic player line.
        if (parseWhisper(stripped) != null) return MessageCategory.PRIVE;
        // 3) Broadcasts, before the generic cases.
        if (isBroadcast(stripped)) return MessageCategory.ANNONCES;
        // 4) Player line: `Nick: body`, with a possible prefix.
        if (playerPattern.matcher(stripped).matches()) return MessageCategory.JOUEURS;
        // 5) Mining announcements, before the catch-all.
        if (isMiningAnnouncement(normalize(stripped))) return MessageCategory.ANNONCES;
        return MessageCategory.SERVEUR;
    }

    /** A whisper; {@code fromMe} = sent by me ({@code [me -> other]}). */
    public record Whisper(String otherPlayer, boolean fromMe, String text) {}

    /**
     * Parses a whisper, either {@code [me -> other] msg} or {@code [other -> me] msg}.
     * {@code null} if the line is not a whisper, or if both or neither side is a self pronoun.
     */
    public static Whisper parseWhisper(String stripped) {
        Matcher m = whisperPattern.matcher(stripped);
        if (!m.matches()) return null;

        String sender = m.group(1);
        String receiver = m.group(2);
        String text = m.group(3).strip();

        // Exactly one side must be a self pronoun; when both or neither are, the result is null
        // and classify goes on to the later checks.
        if (isSelfPronoun(sender) && !isSelfPronoun(receiver))
            return new Whisper(receiver, true, text);     // [me -> other]
        if (isSelfPronoun(receiver) && !isSelfPronoun(sender))
            return new Whisper(sender, false, text);      // [other -> me]
        return null;
    }

    /** True if the token, once normalized, is a pronoun meaning the local player. */
    private static boolean isSelfPronoun(String token) {
        String t = normalize(token);
        return t.equals("toi") || t.equals("moi") || t.equals("vous") || t.equals("me") || t.equals("you");
    }

    /** True if the line is a screenshot confirmation. */
    public static boolean isScreenshotMessage(String stripped) {
        String t = normalize(stripped);
        return t.startsWith("saved screenshot") || t.startsWith("capture d'ecran")
                || t.startsWith("[chat]");
    }

    /** Mining announcements; expects a normalized line. */
    public static boolean isMiningAnnouncement(String stripped) {
        return stripped.contains(" vient de miner un ")
                || stripped.contains(" vient de passer a la pioche");
    }

    /** True if the line starts with a broadcast or announcement marker. */
    public static boolean isBroadcast(String stripped) {
        String t = normalize(stripped);
        return t.startsWith("network broadcast") || t.startsWith("broadcast")
                || t.startsWith("[broadcast]") || t.startsWith("[annonce]");
    }

    /** Author of a player message, or {@code null}. */
    public static String extractSender(String stripped) {
        if (isBroadcast(stripped)) return null;

        // `[channel] author: message` lines: the author follows the channel markup.
        Matcher b = bracketPattern.matcher(stripped);
        if (b.matches()) return b.group(3);

        Matcher m = playerPattern.matcher(stripped);
        if (m.matches()) return m.group(1);

        if (isMiningAnnouncement(normalize(stripped)))
            return stripped.strip().split("\\s+", 2)[0].replaceAll("[^A-Za-z0-9_]", "");

        return null;
    }

    /** Body of a player message, or {@code null}. */
    public static String extractMessage(String stripped) {
        if (isBroadcast(stripped)) return null;

        Matcher b = bracketPattern.matcher(stripped);
        if (b.matches()) return b.group(4);

        Matcher m = playerPattern.matcher(stripped);
        return m.matches() ? m.group(2) : null;
    }

    /**
     * Normalized form of a line for comparisons:
     *
     * <ul>
     *   <li>Unicode NFD and removal of combining marks;</li>
     *   <li>non-breaking spaces (\u00A0) replaced by normal spaces;</li>
     *   <li>lower case with {@link Locale#ROOT}, then stripped.</li>
     * </ul>
     */
    public static String normalize(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replace('\u00A0', ' ')
                .toLowerCase(Locale.ROOT).strip();
    }

    /** True if the normalized haystack contains the needle as a whole word. */
    public static boolean containsWord(String nrmHaystack, String needle) {
        String n = normalize(needle);
        // The pattern is built again on every call, and the needle is quoted so regex characters
        // in it match literally.
        return java.util.regex.Pattern
                .compile("(?<![a-z0-9_])" + java.util.regex.Pattern.quote(n) + "(?![a-z0-9_])")
                .matcher(nrmHaystack).find();
    }
}
