/*
 * Keeps a saved guild name and member list in ChatConfig up to date from two sources, then uses
 * that list to send a guild message as private messages. scanGuildScreen reads member items from
 * an open "Membres de" container screen and merges its pages using lastScreen and seenMembers.
 * onChatMessage reacts to "[guildes]" chat lines about joining, invitations and leaving. Both
 * paths write into config and call config.save(). sendGuildMessage matches the stored members
 * against the online player list and queues one "msg" command per target through CommandQueue.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.chat.ChatConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/**
 * Suivi de la guilde : on apprend l'appartenance à la guilde via
 * /guild → Membres (liste persistée) et via le tchat [guildes]
 * (arrivées, invitations, départs).
 * L'envoi d'un message de guilde envoie en réalité un MP à chaque membre de la
 * guilde connecté.
 */
public class GuildTracker {

    /** Préfixe ajouté aux MP envoyés aux membres de la guilde. */
    public static final String SHORT_TAG = "[G] ";
    /** Label affiché dans NOTRE tchat local quand on envoie un message guilde. */
    public static final String GUILD_TAG = "[Guilde] ";

    /**
     * Eight characters, the length of "rejoint " with its trailing space, used to skip past that
     * word in the raw message so the guild name keeps its original case.
     */
    private static final int JOINED_KEYWORD_LENGTH = "rejoint ".length();

    /**
     * Matched against the normalized title: "Membres de Foo 2/3" gives group 1 "foo", group 2 "2"
     * and group 3 "3"; without a page counter, groups 2 and 3 are null.
     */
    private static final Pattern MEMBER_TITLE_PATTERN =
            Pattern.compile("^membres de (.+?)(?:\\s+(\\d+)\\s*/\\s*(\\d+))?$");
    private static final Pattern JOINED_SELF_PATTERN =
            Pattern.compile("vous avez rejoint ([^,.]+)");
    /**
     * The name group allows only 2 to 16 lowercase letters, digits or underscores; because the
     * text is normalized, findOriginalCase restores the capitals.
     */
    private static final Pattern JOINED_OTHER_PATTERN =
            Pattern.compile("^\\[guildes\\]\\s*([a-z0-9_]{2,16}) a rejoint ([^,.]+)");
    private static final Pattern INVITED_BY_PATTERN =
            Pattern.compile("invite par ([a-z0-9_]{2,16})");
    /**
     * Only the start of the line is anchored, so any reason text after the verb is ignored.
     */
    private static final Pattern LEFT_GUILD_PATTERN =
            Pattern.compile("^\\[guildes\\]\\s*([a-z0-9_]{2,16}) (?:a quitte|a ete expulse|a ete exclu)");

    private final ChatConfig config;
    /**
     * Compared by identity to tell a newly opened members screen from another page of the same
     * one; reset to null whenever no container screen is open.
     */
    private Object lastScreen;
    /**
     * Names gathered across every page of the current screen instance; lets repeated scans of an
     * unchanged page return early without saving again.
     */
    private final Set<String> seenMembers = new HashSet<>();

    public GuildTracker(ChatConfig config) {
        this.config = config;
    }

    /**
     * False right after joining without a known inviter, because the member list is still empty.
     */
    public boolean hasGuild() {
        return config.guildName != null && !config.guildMembers.isEmpty();
    }

    public String name() {
        return config.guildName;
    }

    public boolean isMember(String playerName) {
        for (String member : config.guildMembers) {
            if (member.equalsIgnoreCase(playerName)) {
                return true;
            }
        }
        return false;
    }

    // --- Lecture de l'écran /guild → Membres ---

    public void scanGuildScreen(Minecraft minecraft) {
        Object screen = minecraft.gui.screen();
        if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) {
            lastScreen = null;
            return;
        }
        Matcher title = MEMBER_TITLE_PATTERN.matcher(ChatParser.normalize(containerScreen.getTitle().getString()));
        // A container whose title does not match leaves lastScreen unchanged.
        if (!title.matches()) {
            return;
        }
        if (containerScreen != lastScreen) {
            lastScreen = containerScreen;
            seenMembers.clear();
        }
        // Taken from the raw title to keep its case, assuming it starts with "Membres de "; e.g.
        // "Membres de Foo 2/3" becomes "Foo".
        String guildName = containerScreen.getTitle().getString().strip()
                .substring("Membres de ".length())
                .replaceAll("\\s+\\d+\\s*/\\s*\\d+\\s*$", "").strip();
        // Page 1 of any count also counts as single, so opening the list resets it to the first
        // page's names and later pages only append.
        boolean singlePage = title.group(2) == null || title.group(2).equals("1");

        Set<String> members = new LinkedHashSet<>();
        for (Slot slot : containerScreen.getMenu().slots) {
            // Skips the player's own inventory slots, so only the container's items are read.
            if (slot.container instanceof Inventory) {
                continue;
            }
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) {
                continue;
            }
            ItemLore lore = stack.get(DataComponents.LORE);
            if (lore == null) {
                continue;
            }
            boolean isMember = false;
            for (Component line : lore.lines()) {
                // An item counts as a member only if some lore line starts with "grade" after
                // normalization.
                if (ChatParser.normalize(line.getString()).startsWith("grade")) {
                    isMember = true;
                }
            }
            if (isMember) {
                // Keeps only name characters and drops any decoration from the item's display
                // name.
                members.add(stack.getHoverName().getString().replaceAll("[^A-Za-z0-9_]", ""));
            }
        }
        // Nothing to record when the page has no members or every name was already seen on this
        // screen.
        if (members.isEmpty() || seenMembers.containsAll(members)) {
            return;
        }
        seenMembers.addAll(members);

        boolean nameChanged = !guildName.equals(config.guildName);
        if (nameChanged || singlePage) {
            config.guildName = guildName;
            // After a guild name change on a later page, the list is rebuilt from every name seen
            // on this screen so far.
            config.guildMembers = new ArrayList<>(singlePage ? members : seenMembers);
        } else {
            // Page suivante d'une liste multi-pages : on n'ajoute que les nouveaux arrivants.
            for (String member : members) {
                // isMember ignores case, so a name already stored with different capitals is not
                // added twice.
                if (!isMember(member)) {
                    config.guildMembers.add(member);
                }
            }
        }
        config.save();
        if (minecraft.player != null) {
            minecraft.player.sendSystemMessage(buildChatMessage(
                    "Guilde " + guildName + " : " + config.guildMembers.size() + " membre(s) enregistré(s)."));
        }
    }

    // --- Suivi des arrivées/départs via le tchat ---

    public void onChatMessage(String message) {
        String normalized = ChatParser.normalize(message);
        if (!normalized.startsWith("[guildes]")) {
            return;
        }
        Matcher matcher = JOINED_SELF_PATTERN.matcher(normalized);
        // Checked before the other-player join pattern so our own join is treated as a guild
        // change; for "[Guildes] Vous avez rejoint Foo, invité par Bob." the raw text after
        // "rejoint " is cut at the first comma or period, giving "Foo".
        if (matcher.find()) {
            // « Vous avez rejoint <guilde> » : nouvelle guilde (ou membre de nouveau).
            String name = message.substring(message.toLowerCase(Locale.ROOT).indexOf("rejoint ") + JOINED_KEYWORD_LENGTH)
                    .split("[,.]")[0].strip();
            // Joining a guild with a different name drops the old member list; rejoining the same
            // name keeps it.
            if (!name.equals(config.guildName)) {
                config.guildMembers = new ArrayList<>();
            }
            config.guildName = name;
            // Le serveur nous annonce qui nous a invités : premier membre connu de la guilde.
            Matcher inviter = INVITED_BY_PATTERN.matcher(normalized);
            if (inviter.find()) {
                addMember(findOriginalCase(message, inviter.group(1)));
            }
            config.save();
        } else if ((matcher = JOINED_OTHER_PATTERN.matcher(normalized)).find()) {
            addMember(findOriginalCase(message, matcher.group(1)));
            config.save();
        } else if (normalized.contains("vous avez quitte") || normalized.contains("vous avez ete expulse")
                || normalized.contains("dissoute")) {
            // Our own departure or expulsion, or a dissolution, clears the guild, so hasGuild
            // becomes false.
            config.guildName = null;
            config.guildMembers = new ArrayList<>();
            config.save();
        } else if ((matcher = LEFT_GUILD_PATTERN.matcher(normalized)).find()) {
            String leaver = matcher.group(1);
            // The matched name is lowercased, so removal ignores case.
            config.guildMembers.removeIf(m -> m.equalsIgnoreCase(leaver));
            config.save();
        }
    }

    private void addMember(String name) {
        // Without a client instance or player, no self check is made.
        Minecraft minecraft = Minecraft.getInstance();
        // On ne s'ajoute jamais soi-même.
        if (minecraft != null && minecraft.player != null
                && name.equalsIgnoreCase(minecraft.player.getPlainTextName())) {
            return;
        }
        if (!isMember(name)) {
            config.guildMembers.add(name);
        }
    }

    /** Récupère la casse d'origine du nom (la normalisation passe tout en minuscules). */
    private static String findOriginalCase(String message, String loweredName) {
        // Returns the first case-insensitive match in the raw message; if none is found, the
        // lowercased name is returned unchanged.
        int index = message.toLowerCase(Locale.ROOT).indexOf(loweredName);
        return index >= 0 ? message.substring(index, index + loweredName.length()) : loweredName;
    }

    // --- Envoi ---

    /** @return null si envoyé, sinon un message d'erreur à afficher */
    public String sendGuildMessage(Minecraft minecraft, String message) {
        if (minecraft.player == null || minecraft.getConnection() == null) {
            return "Pas connecté.";
        }
        if (!hasGuild()) {
            return "Ouvre une fois /guild → Membres pour que le mod connaisse ta guilde.";
        }
        String self = minecraft.player.getPlainTextName();
        Set<String> onlineNames = new HashSet<>();
        // Online names are lowercased so membership is tested without regard to case.
        for (PlayerInfo player : minecraft.getConnection().getOnlinePlayers()) {
            onlineNames.add(player.getProfile().name().toLowerCase(Locale.ROOT));
        }
        List<String> targets = new ArrayList<>();
        // Example: stored [Alice, bob, Me], self "Me", online "alice" and "me" gives targets
        // [Alice].
        for (String member : config.guildMembers) {
            if (member.equalsIgnoreCase(self)) {
                continue;
            }
            if (onlineNames.contains(member.toLowerCase(Locale.ROOT))) {
                targets.add(member);
            }
        }
        if (targets.isEmpty()) {
            return "Aucun membre de " + config.guildName + " connecté pour l'instant.";
        }
        // Each online member gets a separate private message prefixed with SHORT_TAG, queued
        // rather than sent at once; the local echo is then added only to our own chat.
        for (String target : targets) {
            CommandQueue.enqueue("msg " + target + " " + SHORT_TAG + message);
        }
        // Affichage local du message envoyé.
        minecraft.gui.hud.getChat().addClientSystemMessage(buildGuildMessage(self, message, true));
        return null;
    }

    // --- Rendu ---

    public static MutableComponent buildGuildMessage(String player, String message, boolean self) {
        // Our own lines show "Toi" in aqua and other lines show the player name in gold, after a
        // green GUILD_TAG.
        return Component.literal(GUILD_TAG).withStyle(ChatFormatting.GREEN)
                .append(Component.literal(self ? "Toi" : player)
                        .withStyle(self ? ChatFormatting.AQUA : ChatFormatting.GOLD))
                .append(Component.literal(" : ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(message).withStyle(ChatFormatting.WHITE));
    }

    /**
     * Used for the mod's own notices, such as the member count after a screen scan.
     */
    static MutableComponent buildChatMessage(String message) {
        return Component.literal("[Chat] ").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.literal(message).withStyle(ChatFormatting.GRAY));
    }
}
