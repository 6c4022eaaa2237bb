package fr.zalsato.qol;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import org.jetbrains.annotations.Nullable;

/** Détecte quand un joueur de ta liste d'amis se connecte ou se déconnecte. Vérifié toutes les secondes.
 */
public final class FriendTracker {

    /** Pseudos en minuscules connus pour être en ligne au check précédent. Null tant que la liste n'a pas encore été comparée. */
    @Nullable private static Set<String> knownOnline;

    /**
     * Counts ticks since the last check; at 20 ticks per second a check runs about once a second.
     */
    private static int tickCounter;

    /** Ticks d'attente avant la première vérification après une remise à zéro. */
    private static int startupDelay;

    private FriendTracker() {
    }

    /** Remet le suivi à zéro, avec un délai avant la première vérification. */
    public static void reset() {
        knownOnline = null;
        // 100 ticks is about five seconds before the first check, giving the player list time to
        // fill after joining.
        startupDelay = 100;
    }

    public static boolean isFriend(String name) {
        return containsIgnoreCase(ChatGroups.chatConfig.friends, name);
    }

    /**
     * Ajoute ou retire un ami.
     *
     * @return le message à envoyer
     */
    public static String toggleFriendWithMessage(String player) {
        // Seuls les utilisateurs du mod peuvent être ajoutés ; un ami déjà présent peut toujours être retiré.
        if (!isFriend(player) && !ChatGroups.groupChat.isModUser(player)) {
            return GroupChatManager.notModUserMessage(player);
        }
        return toggleFriend(player)
                ? "★ " + player + " ajouté à tes amis. Tu seras prévenu dans le chat quand il se connecte."
                : player + " retiré de tes amis.";
    }

    /**
     * @return vrai si l'ami vient d'être ajouté, faux s'il a été retiré
     */
    public static boolean toggleFriend(String name) {
        List<String> friends = ChatGroups.chatConfig.friends;
        boolean added;
        if (isFriend(name)) {
            // Removes every case-insensitive match, so duplicates differing only in case all go.
            friends.removeIf(friend -> friend.equalsIgnoreCase(name));
            added = false;
        } else {
            friends.add(name);
            added = true;
            // Vu en ligne au moment même : ne pas annoncer « vient de se connecter » juste après l'ajout.
            if (knownOnline != null && GroupChatManager.isOnline(GroupChatManager.getOnlinePlayerNames(), name)) {
                // Names are stored lowercase so lookups match the keys built in tick.
                knownOnline.add(name.toLowerCase(Locale.ROOT));
            }
        }
        ChatGroups.chatConfig.save();
        return added;
    }

    public static boolean containsIgnoreCase(List<String> names, String name) {
        if (name == null) return false;
        for (String current : names) {
            if (current.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /** En ligne d'abord, puis alphabétique. */
    public static List<String> getSortedFriends() {
        Set<String> online = GroupChatManager.getOnlinePlayerNames();
        List<String> sorted = new ArrayList<>(ChatGroups.chatConfig.friends);
        // false sorts before true, so online friends (negated to false) come first, then names
        // ignoring case.
        sorted.sort(Comparator.comparing((String name) -> !GroupChatManager.isOnline(online, name))
                .thenComparing((String name) -> name.toLowerCase(Locale.ROOT)));
        return sorted;
    }

    public static int countOnline() {
        Set<String> online = GroupChatManager.getOnlinePlayerNames();
        int count = 0;
        for (String friend : ChatGroups.chatConfig.friends) {
            if (GroupChatManager.isOnline(online, friend)) count++;
        }
        return count;
    }

    /** À appeler chaque tick client. */
    public static void tick(Minecraft client) {
        // No check and no countdown while outside a world; the startup delay only runs once
        // connected.
        if (client.player == null || client.getConnection() == null) return;

        if (startupDelay > 0) {
            startupDelay--;
            return;
        }
        // Pre-increment: the 20th call after a reset of the counter runs the check and zeroes it.
        if (++tickCounter < 20) return;
        tickCounter = 0;

        Set<String> online = GroupChatManager.getOnlinePlayerNames();
        Set<String> currentlyOnline = new HashSet<>();
        for (String friend : ChatGroups.chatConfig.friends) {
            if (GroupChatManager.isOnline(online, friend)) {
                currentlyOnline.add(friend.toLowerCase(Locale.ROOT));
            }
        }

        // knownOnline encore null = première lecture : elle sert de référence, elle ne notifie pas.
        if (knownOnline != null && ChatGroups.chatConfig.friendNotify) {
            for (String friend : ChatGroups.chatConfig.friends) {
                String key = friend.toLowerCase(Locale.ROOT);
                boolean nowOnline = currentlyOnline.contains(key);
                boolean wasOnline = knownOnline.contains(key);
                if (nowOnline == wasOnline) continue;

                client.player.sendSystemMessage(Component.literal("[Chat] ")
                        .withStyle(ChatFormatting.LIGHT_PURPLE)
                        .append(Component.literal("● ").withStyle(nowOnline ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY))
                        .append(Component.literal(friend).withStyle(ChatFormatting.WHITE))
                        .append(Component.literal(nowOnline ? " vient de se connecter" : " s'est déconnecté").withStyle(ChatFormatting.GRAY)));

                // La connexion fait aussi un petit bruit, la déconnexion reste silencieuse.
                if (nowOnline) {
                    client.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BIT, 1.5F));
                }
            }
        }
        // Replaced even when nothing was announced, so each change is reported only once.
        knownOnline = currentlyOnline;
    }
}
