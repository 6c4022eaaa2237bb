package fr.zalsato.qol;

import fr.zalsato.qol.chat.ChatConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

/**
 * Discussions de groupe entre joueurs ayant Zalsato QoL, transportées par MP.
 * Une conversation de groupe est identifiée par « #id ».
 *
 * <p>Préfixes : « [GR:id] » pour un message, « [GR:id:S] » pour l'état du groupe,
 * « [GR:id:I] » pour une invitation et « [GR:id:OK] » pour la réponse du mod invité.
 *
 * <p>Les ajouts, retraits et départs sont annoncés dans le chat du groupe.
 */
public class GroupChatManager {

    public static final int MAX_MEMBERS = 10;
    public static final int MAX_GROUP_NAME_LENGTH = 24;
    public static final int MAX_MESSAGE_LENGTH = 220;

    private static final Pattern GROUP_TAG_PATTERN =
            Pattern.compile("^\\[GR:([a-z0-9]{4,8})(:S|:I|:OK)?\\]\\s?(.*)$", Pattern.DOTALL);

    /**
     * Invitations envoyées en attente d'un « OK » (clé « id|pseudo », valeur : heure
     * d'envoi).
     */
    private static final Map<String, Long> pendingInvites = new HashMap<>();
    /**
     * Dernier « OK » renvoyé par clé « id|pseudo », pour ne pas répondre plusieurs fois
     * à la même invitation (oublié au bout d'une minute).
     */
    private static final Map<String, Long> recentAcks = new HashMap<>();
    private static final long INVITE_TIMEOUT_MS = 20_000L;

    private static final Pattern NAME_PATTERN = Pattern.compile("^[A-Za-z0-9_]{2,16}$");
    private static final String ID_ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ChatConfig config;

    /** Remplacent, s'ils sont définis, le joueur local et la liste des joueurs en ligne. */
    public static String playerNameOverride;
    public static Set<String> onlinePlayersOverride;

    public GroupChatManager(ChatConfig config) {
        this.config = config;
    }

    /** Un identifiant de conversation est un groupe quand il commence par « # ». */
    public static boolean isGroupTag(String tag) {
        return tag != null && tag.startsWith("#");
    }

    public static String toGroupTag(String groupId) {
        return "#" + groupId;
    }

    public static String groupIdFromTag(String tag) {
        return tag.substring(1).toLowerCase(Locale.ROOT);
    }

    public ChatConfig.Group findGroup(String groupId) {
        return groupId == null ? null : config.groups.get(groupId.toLowerCase(Locale.ROOT));
    }

    public ChatConfig.Group findGroupByTag(String tag) {
        return isGroupTag(tag) ? findGroup(groupIdFromTag(tag)) : null;
    }

    public static boolean isValidName(String name) {
        return name != null && NAME_PATTERN.matcher(name).matches();
    }

    private static boolean containsIgnoreCase(List<String> names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    public static boolean listContains(List<String> names, String name) {
        return containsIgnoreCase(names, name);
    }

    public boolean isModUser(String player) {
        return player.equalsIgnoreCase(getPlayerName()) || containsIgnoreCase(config.modUsers, player);
    }

    /** Message d'échec quand un joueur n'est pas connu comme ayant le mod. */
    public static String notModUserMessage(String player) {
        return player + " n'a pas Zalsato QoL (ou n'a pas encore été repéré) : impossible "
                + "de l'ajouter. Il est repéré automatiquement dès qu'il écrit dans le chat "
                + "ou t'envoie un MP avec le mod.";
    }

    /** Retient qu'un joueur a le mod. */
    public void registerModUser(String player) {
        addModUser(player);
    }

    private void addModUser(String player) {
        if (!isValidName(player) || containsIgnoreCase(config.modUsers, player)) return;
        config.modUsers.add(player);
        config.noModUsers.remove(player.toLowerCase(Locale.ROOT));
        config.save();
    }

    private static String inviteKey(String groupId, String player) {
        return groupId + "|" + player.toLowerCase(Locale.ROOT);
    }

    /**
     * Envoie une invitation lisible au joueur et note l'heure d'envoi ; son mod doit y
     * répondre par « OK » avant le délai d'attente.
     */
    private void sendInvite(ChatConfig.Group group, String recipient) {
        pendingInvites.put(inviteKey(group.id, recipient), System.currentTimeMillis());
        CommandQueue.enqueue("msg " + recipient + " [GR:" + group.id + ":I] Invitation au "
                + "groupe « " + group.name + " » de Zalsato QoL (sans le mod, ignore ce message).");
    }

    /** Ne fait rien : un membre sans le mod ne reçoit aucun contenu du groupe. */
    private void notifyNonModMember(ChatConfig.Group group, String recipient, Set<String> online) {
    }

    /**
     * À appeler périodiquement : passé le délai d'attente sans « OK » d'un destinataire,
     * il est signalé au groupe et rangé parmi les joueurs sans le mod.
     */
    public void tick() {
        // Each tick watches pending invitees plus members without a detected mod; anyone whose
        // invite is older than INVITE_TIMEOUT_MS (20 s) without an OK is recorded in noModUsers
        // and announced.
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (ChatConfig.Group group : config.groups.values()) {
            if (!group.active) continue;
            // This is a copy, so group.pending can be changed inside the loop without breaking the
            // iteration.
            List<String> toExpire = new ArrayList<>(group.pending);
            for (String member : group.members) {
                // seuls les membres sans le mod repéré sont surveillés
                if (isModUser(member)) continue;
                if (!containsIgnoreCase(toExpire, member)) toExpire.add(member);
            }
            for (String player : toExpire) {
                Long sentAt = pendingInvites.get(inviteKey(group.id, player));
                // With no recorded invitation there is nothing to time out, so only a leftover
                // pending entry is cleaned up.
                if (sentAt == null) {
                    // aucune invitation envoyée : on le retire seulement de la file d'attente
                    if (containsIgnoreCase(group.pending, player)) {
                        group.pending.removeIf(p -> p.equalsIgnoreCase(player));
                        changed = true;
                    }
                    continue;
                }
                if (now - sentAt < INVITE_TIMEOUT_MS) continue;
                pendingInvites.remove(inviteKey(group.id, player));
                config.noModUsers.put(player.toLowerCase(Locale.ROOT), now);
                changed = true;
                if (containsIgnoreCase(group.pending, player)) {
                    group.pending.removeIf(p -> p.equalsIgnoreCase(player));
                    postLocalNotice(group.id, player + " n'a pas répondu : il n'a sans doute "
                            + "pas Zalsato QoL. Il a seulement reçu une invitation lisible, rien "
                            + "d'autre ne lui sera envoyé.");
                } else {
                    postLocalNotice(group.id, player + " n'a pas Zalsato QoL (pas de réponse) : "
                            + "il ne reçoit plus les messages du groupe.");
                }
            }
        }
        // Acknowledgements older than 60 s are forgotten, so a later invitation from the same
        // sender for the same group gets a fresh OK.
        recentAcks.values().removeIf(t -> now - t > 60_000L);
        if (changed) {
            config.save();
        }
    }

    public List<String> getPendingList(ChatConfig.Group group) {
        return group == null ? List.of() : group.pending;
    }

    private static String getPlayerName() {
        if (playerNameOverride != null) return playerNameOverride;
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.player != null ? mc.player.getPlainTextName() : "";
    }

    public static Set<String> getOnlinePlayerNames() {
        if (onlinePlayersOverride != null) return new HashSet<>(onlinePlayersOverride);
        Set<String> result = new HashSet<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.getConnection() == null) return result;
        for (PlayerInfo info : mc.getConnection().getOnlinePlayers()) {
            result.add(info.getProfile().name().toLowerCase(Locale.ROOT));
        }
        return result;
    }

    public static boolean isOnline(Set<String> online, String player) {
        return online.contains(player.toLowerCase(Locale.ROOT));
    }

    private static String sanitizeGroupName(String name) {
        // '|' and ',' are replaced because they separate fields and members in the sync payload; a
        // name containing them would split wrongly on the receiving side.
        String cleaned = name.replace("|", " ").replace(",", " ").replaceAll("\\s+", " ").strip();
        if (cleaned.length() > MAX_GROUP_NAME_LENGTH) {
            cleaned = cleaned.substring(0, MAX_GROUP_NAME_LENGTH);
        }
        // A name that is empty after cleaning becomes "Groupe", so the payload's name field is
        // never blank.
        return cleaned.isEmpty() ? "Groupe" : cleaned;
    }

    private String newGroupId() {
        String id;
        do {
            StringBuilder sb = new StringBuilder();
            // Five characters from a 36-symbol alphabet gives 36^5 = 60,466,176 possible ids; the
            // length stays within the 4 to 8 characters GROUP_TAG_PATTERN accepts.
            for (int i = 0; i < 5; i++) {
                sb.append(ID_ALPHABET.charAt(RANDOM.nextInt(ID_ALPHABET.length())));
            }
            id = sb.toString();
        } while (config.groups.containsKey(id));
        return id;
    }

    public static boolean isAdmin(ChatConfig.Group group, String player) {
        return group.admin != null && group.admin.equalsIgnoreCase(player);
    }

    public static boolean isMod(ChatConfig.Group group, String player) {
        return containsIgnoreCase(group.mods, player);
    }

    /**
     * Groupe « ouvert » : aucun administrateur n'est désigné, donc tous les membres
     * ont tous les droits d'administration.
     */
    public static boolean hasNoAdmin(ChatConfig.Group group) {
        return group.admin == null;
    }

    /** L'admin peut tout retirer ; un mod ne peut retirer qu'un simple membre lambda. */
    public static boolean canRemoveMember(ChatConfig.Group group, String actor, String target) {
        // Leaving is always allowed, whatever the role.
        if (actor.equalsIgnoreCase(target)) return true; // chacun peut quitter
        if (hasNoAdmin(group) || isAdmin(group, actor)) return true;
        // A moderator may only remove members who are neither admin nor moderator.
        return isMod(group, actor) && !isAdmin(group, target) && !isMod(group, target);
    }

    /** Admin, modérateur, ou tout membre d'un groupe ouvert (sans admin désigné). */
    public static boolean canManageGroup(ChatConfig.Group group, String actor) {
        return hasNoAdmin(group) || isAdmin(group, actor) || isMod(group, actor);
    }

    /** Vrai seulement pour l'admin désigné du groupe. */
    public static boolean isAdminOf(ChatConfig.Group group, String player) {
        return isAdmin(group, player);
    }

    public static String getLocalPlayerName() {
        return getPlayerName();
    }

    private void postLocalNotice(String groupId, String text) {
        ChatGroups.chatManager.recordMessage(Minecraft.getInstance(), toGroupTag(groupId), "*", false, text);
    }

    /**
     * Crée un groupe avec les deux joueurs donnés, qui doivent être connus comme ayant
     * le mod. Retourne le tag « #id » du groupe, ou un message d'erreur préfixé par « ! ».
     */
    public String createGroup(String conversationPartner, String requestedPlayer) {
        String self = getPlayerName();
        if (!isValidName(requestedPlayer)) return "!Pseudo invalide : " + requestedPlayer;
        if (requestedPlayer.equalsIgnoreCase(self)) return "!Tu fais déjà partie du groupe.";

        ChatConfig.Group group = new ChatConfig.Group();
        group.id = newGroupId();
        group.members.add(self);
        group.name = sanitizeGroupName("Groupe de " + self);
        group.admin = self;

        getOnlinePlayerNames();
        List<String> onlineMod = new ArrayList<>();
        // Both players must already be known to have the mod. The first unknown one aborts
        // creation, before the group is stored.
        for (String player : List.of(conversationPartner, requestedPlayer)) {
            // Skipping the local player and duplicates covers the case where conversationPartner and
            // requestedPlayer are the same person.
            if (player.equalsIgnoreCase(self) || containsIgnoreCase(group.members, player)
                    || containsIgnoreCase(group.pending, player)) continue;
            if (isModUser(player)) {
                group.members.add(player); // preuve qu'il a le mod, il rejoint le groupe
            } else {
                return "!" + notModUserMessage(player);
            }
        }
        config.groups.put(group.id, group);

        // Members after index 0 are the ones added, since the creator is always added first.
        if (group.members.size() > 1) {
            postLocalNotice(group.id, "Groupe créé avec "
                    + String.join(", ", group.members.subList(1, group.members.size())) + ".");
        } else {
            postLocalNotice(group.id, "Groupe créé.");
        }
        if (!onlineMod.isEmpty()) {
            postLocalNotice(group.id, "Invitation envoyée à " + String.join(", ", onlineMod)
                    + " : ajouté dès que son mod Zalsato QoL répond (quelques secondes).");
        }
        // Envoie l'état du groupe aux membres ayant le mod.
        syncGroup(group, List.of());
        // Invitations : on ne les ajoute au groupe qu'une fois que leur mod répond.
        for (String player : onlineMod) {
            sendInvite(group, player);
        }
        config.save();
        return toGroupTag(group.id);
    }

    /** Retourne null en cas de succès, sinon un message d'erreur humain. */
    public String addMember(String groupId, String player) {
        ChatConfig.Group group = findGroup(groupId);
        if (group == null || !group.active) return "Ce groupe n'est plus actif.";
        if (!isValidName(player)) return "Pseudo invalide : " + player;
        if (containsIgnoreCase(group.members, player)) return player + " est déjà dans le groupe.";
        if (containsIgnoreCase(group.pending, player)) {
            return player + " est déjà invité : on attend la réponse de son mod.";
        }
        // Pending invitations count toward the limit too, so the members plus pending never go
        // past MAX_MEMBERS.
        if (group.members.size() + group.pending.size() >= MAX_MEMBERS) {
            return "Le groupe est plein (" + MAX_MEMBERS + " personnes maximum).";
        }
        boolean present = isOnline(getOnlinePlayerNames(), player);
        if (isModUser(player)) {
            group.members.add(player); // preuve du mod, il rejoint le groupe
            postLocalNotice(groupId, "Tu as ajouté " + player + "." + (present ? "" : " (hors ligne : il recevra le groupe à ta prochaine écriture quand il sera là)"));
            syncGroup(group, List.of());
            config.save();
            return null;
        }
        return notModUserMessage(player);
    }

    /** Retourne null en cas de succès, sinon un message d'erreur humain. */
    public String removeMember(String groupId, String player) {
        ChatConfig.Group group = findGroup(groupId);
        if (group == null || !group.active) return "Ce groupe n'est plus actif.";
        // Removing yourself goes through leaveGroup so the admin handover, archiving and closing
        // of the chat all still happen.
        if (player.equalsIgnoreCase(getPlayerName())) {
            leaveGroup(groupId); // s'enlever soi-même = quitter le groupe (mêmes effets de bord)
            return null;
        }
        if (containsIgnoreCase(group.pending, player) && !containsIgnoreCase(group.members, player)) {
            group.pending.removeIf(p -> p.equalsIgnoreCase(player)); // annule une invitation en attente
            pendingInvites.remove(inviteKey(groupId, player));
            postLocalNotice(groupId, "Invitation de " + player + " annulée.");
            config.save();
            return null;
        }
        if (!containsIgnoreCase(group.members, player)) return player + " n'est pas dans le groupe.";
        if (!canRemoveMember(group, getPlayerName(), player)) {
            return isMod(group, getPlayerName())
                    ? "Un modérateur ne peut pas retirer l'admin ou un autre modérateur."
                    : "Seuls l'admin et les modérateurs peuvent retirer quelqu'un.";
        }
        // The player is also dropped from mods and unsynced, so no role or pending state outlives
        // their membership.
        group.members.removeIf(p -> p.equalsIgnoreCase(player));
        group.mods.removeIf(p -> p.equalsIgnoreCase(player));
        group.unsynced.removeIf(p -> p.equalsIgnoreCase(player));
        postLocalNotice(groupId, "Tu as retiré " + player + ".");
        // The removed player is passed as an extra recipient, because they are no longer in
        // members and would otherwise never get the state.
        syncGroup(group, List.of(player)); // le retiré saura qu'il n'est plus dans le groupe
        config.save();
        return null;
    }

    /** Quitte le groupe, prévient les autres, archive et ferme le chat. */
    public void leaveGroup(String groupId) {
        ChatConfig.Group group = findGroup(groupId);
        if (group == null || !group.active) return;
        String self = getPlayerName();
        group.members.removeIf(p -> p.equalsIgnoreCase(self));
        group.mods.removeIf(p -> p.equalsIgnoreCase(self));
        // L'admin qui part cède son rôle au premier modérateur, à défaut au premier
        // membre restant.
        String newAdmin = null;
        if (isAdmin(group, self) && !group.members.isEmpty()) {
            // The first moderator is preferred as the new admin, then the first remaining member;
            // that person is then taken out of mods, because the admin is never also a moderator.
            newAdmin = group.mods.isEmpty() ? group.members.get(0) : group.mods.get(0);
            group.admin = newAdmin;
            String transferred = newAdmin;
            group.mods.removeIf(m -> m.equalsIgnoreCase(transferred));
        }
        // The state is synced while the group is still active, before the local archive, so the
        // others receive the list without us and the new admin.
        syncGroup(group, List.of()); // les autres apprennent que je pars
        group.active = false;
        postLocalNotice(groupId, "Tu as quitté le groupe."
                + (newAdmin != null ? " " + newAdmin + " devient admin." : ""));
        archiveGroup(group);
        ChatGroups.chatManager.closeConversation(toGroupTag(groupId));
        config.save();
    }

    /** Archive l'historique du groupe dans un fichier texte lisible (config/). */
    private void archiveGroup(ChatConfig.Group group) {
        try {
            Path dir = FabricLoader.getInstance().getConfigDir()
                    .resolve("zalsato_chat_archives");
            Files.createDirectories(dir);
            // Only letters, digits, '_', '-' and spaces survive, so the group name cannot add path
            // separators to the archive file name; the id keeps names unique.
            String safeName = group.name.replaceAll("[^A-Za-z0-9_ -]", "").strip().replace(' ', '_');
            if (safeName.isEmpty()) safeName = "Groupe";
            Path file = dir.resolve(safeName + "_" + group.id + ".txt");
            DateTimeFormatter format = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
            StringBuilder content = new StringBuilder();
            content.append("Groupe : ").append(group.name).append('\n');
            content.append("Membres : ").append(String.join(", ", group.members)).append("\n\n");
            for (ChatConfig.Line line : ChatGroups.chatManager.getHistory(toGroupTag(group.id))) {
                String date = format.format(LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(line.time), ZoneId.systemDefault()));
                // Lines from "*" are system announcements and get a bullet instead of a speaker.
                String who = "*".equals(line.from) ? "•"
                        : (line.from != null ? line.from : (line.fromMe ? getPlayerName() : "?")) + " :";
                content.append('[').append(date).append("] ").append(who).append(' ').append(line.text).append('\n');
            }
            Files.writeString(file, content.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // l'archivage est accessoire : une erreur est seulement signalée
            System.err.println("[ZalsatoChat] Archive impossible : " + e);
        }
    }

    /** Retourne null en cas de succès, sinon un message d'erreur humain. */
    public String renameGroup(String groupId, String newName) {
        ChatConfig.Group group = findGroup(groupId);
        if (group == null || !group.active) return "Ce groupe n'est plus actif.";
        if (!canManageGroup(group, getPlayerName())) {
            return "Seuls l'admin et les modérateurs peuvent renommer le groupe.";
        }
        group.name = sanitizeGroupName(newName);
        postLocalNotice(groupId, "Tu as renommé le groupe en « " + group.name + " ».");
        syncGroup(group, List.of());
        config.save();
        return null;
    }

    /** Réservé à l'admin : nomme ou démet un modérateur. */
    public String setModerator(String groupId, String player, boolean asMod) {
        ChatConfig.Group group = findGroup(groupId);
        if (group == null || !group.active) return "Ce groupe n'est plus actif.";
        if (!isAdminOf(group, getPlayerName())) return "Seul l'admin du groupe peut nommer les modérateurs.";
        // Non-members and the admin are silently ignored, and null is returned as if it had
        // succeeded.
        if (!containsIgnoreCase(group.members, player) || isAdmin(group, player)) return null;
        // Asking for a role the player already has is a no-op.
        if (asMod == isMod(group, player)) return null;
        if (asMod) group.mods.add(player);
        else group.mods.removeIf(p -> p.equalsIgnoreCase(player));
        postLocalNotice(groupId, asMod
                ? "Tu as nommé " + player + " modérateur."
                : "Tu as retiré le rôle de modérateur à " + player + ".");
        syncGroup(group, List.of()); // rôles envoyés aux autres membres, nommé compris
        config.save();
        return null;
    }

    /**
     * Envoie un message du joueur dans le chat d'un groupe à chaque membre connecté
     * ayant le mod. Les membres en attente d'état (`unsynced`) et connectés reçoivent
     * d'abord l'état du groupe.
     *
     * <p>Retourne null en cas de succès, ou un court message d'erreur humain.
     */
    public String sendGroupChat(String groupId, String text) {
        ChatConfig.Group group = findGroup(groupId);
        if (group == null || !group.active) return "Tu ne fais plus partie de ce groupe.";
        String clean = text.strip();
        if (clean.isEmpty()) return null;
        // Messages are cut at MAX_MESSAGE_LENGTH (220) characters after stripping, so the "msg"
        // command with its prefix stays short.
        if (clean.length() > MAX_MESSAGE_LENGTH) clean = clean.substring(0, MAX_MESSAGE_LENGTH);

        String self = getPlayerName();
        Set<String> online = getOnlinePlayerNames();

        // Membres qui n'ont pas encore reçu l'état du groupe
        List<String> toInit = new ArrayList<>();
        for (String member : group.unsynced) {
            // Only members who are online and have the mod get the state here; the others stay in
            // unsynced until a later send.
            if (isOnline(online, member) && isModUser(member)) toInit.add(member);
        }
        if (!toInit.isEmpty()) {
            String stateMsg = buildSyncPayload(group);
            for (String member : toInit) {
                // The state is sent before the chat message itself, so a member who was offline
                // learns about the group before its first message arrives.
                CommandQueue.enqueue("msg " + member + " [GR:" + group.id + ":S] " + stateMsg);
            }
            // Seuls ceux à qui l'état vient d'être envoyé sont marqués synchronisés ;
            // les autres restent dans `unsynced`.
            group.unsynced.removeIf(p -> containsIgnoreCase(toInit, p));
        }

        int delivered = 0;
        for (String member : group.members) {
            if (member.equalsIgnoreCase(self)) continue;
            if (!isOnline(online, member)) continue;
            // Members without the mod never receive group content.
            if (!isModUser(member)) {
                // membre sans le mod présent : on l'exclut silencieusement (jamais de contenu)
                notifyNonModMember(group, member, online);
                continue;
            }
            CommandQueue.enqueue("msg " + member + " [GR:" + group.id + "] " + clean);
            delivered++;
        }
        ChatGroups.chatManager.recordMessage(Minecraft.getInstance(), toGroupTag(groupId), self, true, clean);
        config.save();
        // The message is recorded locally even when nobody received it; only that case returns a
        // notice.
        return delivered == 0 ? "Personne du groupe n'est connecté : ton message est gardé "
                + "ici mais n'a été envoyé à personne." : null;
    }

    /** État du groupe sous forme compacte : « nom|m1,m2,...|adminIdx|IdxModo,IdxModo,... ». */
    private static String buildSyncPayload(ChatConfig.Group group) {
        StringBuilder mods = new StringBuilder();
        for (String mod : group.mods) {
            int idx = indexOfMember(group.members, mod);
            if (idx < 0) continue;
            if (mods.length() > 0) mods.append(',');
            mods.append(idx);
        }
        // The admin and the moderators are sent as positions in the member list. For example,
        // members "a,b,c" with admin b and moderator c give "name|a,b,c|1|2", and an empty admin
        // field means no admin.
        int adminIdx = group.admin == null ? -1 : indexOfMember(group.members, group.admin);
        return group.name + "|" + String.join(",", group.members)
                + "|" + (adminIdx < 0 ? "" : adminIdx) + "|" + mods;
    }

    private static int indexOfMember(List<String> members, String player) {
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).equalsIgnoreCase(player)) return i;
        }
        return -1;
    }

    /** Résout un index numérique (position dans la liste) ou un pseudo en pseudo. */
    private static String resolveMember(List<String> members, String token) {
        String t = token.strip();
        // One or two digits are read as a list position, and anything else as a name; an
        // out-of-range index gives null.
        if (t.matches("\\d{1,2}")) {
            int idx = Integer.parseInt(t);
            return idx < members.size() ? members.get(idx) : null;
        }
        for (String member : members) {
            if (member.equalsIgnoreCase(t)) return member;
        }
        return null;
    }

    /**
     * Pousse l'état du groupe aux membres *avec le mod* (sauf soi). Un membre hors ligne
     * est retenu dans `unsynced` jusqu'à ce qu'il soit contacté ; un membre sans le mod
     * n'est jamais ciblé, et les `extraRecipients` permettent de prévenir un membre
     * qui vient d'être retiré.
     */
    private void syncGroup(ChatConfig.Group group, List<String> extraRecipients) {
        String self = getPlayerName();
        Set<String> online = getOnlinePlayerNames();
        List<String> targets = new ArrayList<>();
        for (String member : group.members) {
            if (!member.equalsIgnoreCase(self)) targets.add(member);
        }
        for (String extra : extraRecipients) {
            if (!containsIgnoreCase(targets, extra) && !extra.equalsIgnoreCase(self)) targets.add(extra);
        }
        String payload = buildSyncPayload(group);
        for (String target : targets) {
            // un membre sans le mod ne reçoit aucun contenu du groupe
            if (!isModUser(target)) {
                if (containsIgnoreCase(group.members, target)) {
                    notifyNonModMember(group, target, online);
                }
                continue;
            }
            // Offline mod users are queued in unsynced, but only while they are still members; an
            // extra recipient who was removed is not kept.
            if (isOnline(online, target)) {
                CommandQueue.enqueue("msg " + target + " [GR:" + group.id + ":S] " + payload);
                group.unsynced.removeIf(p -> p.equalsIgnoreCase(target));
            } else if (containsIgnoreCase(group.members, target) && !containsIgnoreCase(group.unsynced, target)) {
                // garde l'état à lui envoyer à son retour
                group.unsynced.add(target);
            }
        }
    }

    /** Appelé pour chaque PM reçu : intercepte les messages de groupe, sinon délègue. */
    public boolean onChatMessage(Minecraft minecraft, ChatParser.Whisper whisper) {
        // Only whispers whose whole text matches the group tag are handled here; anything else
        // returns false so the caller treats it as an ordinary private message.
        Matcher matcher = GROUP_TAG_PATTERN.matcher(whisper.text());
        if (!matcher.matches()) return false;

        // Our own outgoing group packets come back as whispers; they are swallowed so they are
        // neither parsed again nor shown twice.
        if (whisper.fromMe()) return true; // notre propre message de groupe
        String groupId = matcher.group(1);
        String tag = matcher.group(2);
        boolean sync = ":S".equals(tag);
        String content = matcher.group(3);
        String sender = whisper.otherPlayer();
        String self = getPlayerName();
        ChatConfig.Group group = findGroup(groupId);

        // Any packet carrying a group tag proves the sender runs the mod, so the sender is
        // remembered before any early return below.
        addModUser(sender); // un paquet groupe révèle qu'il a le mod

        // Invitation reçue : le mod répond « OK », une seule fois par groupe et par
        // expéditeur tant que la réponse précédente n'a pas été oubliée.
        if (":I".equals(tag)) {
            // The key is the group id plus the lowercased sender, so repeated invitations from the
            // same sender for the same group share one entry until tick() drops it after 60
            // seconds.
            String key = inviteKey(groupId, sender);
            if (!recentAcks.containsKey(key)) {
                recentAcks.put(key, System.currentTimeMillis());
                CommandQueue.enqueue("msg " + sender + " [GR:" + groupId + ":OK]");
            }
            return true;
        }
        if (":OK".equals(tag)) {
            // The pending invite is cleared even when the group is gone or inactive, so tick()
            // will not later mark this sender as having no mod.
            pendingInvites.remove(inviteKey(groupId, sender));
            if (group == null || !group.active) return true;
            if (containsIgnoreCase(group.pending, sender)) {
                group.pending.removeIf(p -> p.equalsIgnoreCase(sender));
                // The size check counts members only, because the sender has just been taken out
                // of pending.
                if (group.members.size() >= MAX_MEMBERS) {
                    postLocalNotice(groupId, sender + " a Zalsato QoL mais le groupe est plein.");
                } else {
                    group.members.add(sender);
                    postLocalNotice(groupId, sender + " a Zalsato QoL : il rejoint le groupe.");
                    syncGroup(group, List.of());
                }
            } else if (containsIgnoreCase(group.members, sender)) {
                // réponse tardive d'un membre déjà là : l'état au moins lui est donné
                CommandQueue.enqueue("msg " + sender + " [GR:" + group.id + ":S] " + buildSyncPayload(group));
                group.unsynced.removeIf(p -> p.equalsIgnoreCase(sender));
            }
            config.save();
            return true;
        }

        if (sync) {
            // The limit of -1 keeps trailing empty fields, so "name|a,b||" still gives four parts:
            // an empty admin field means no admin rather than a missing field.
            String[] parts = content.split("\\|", -1);
            // A payload without a member list is ignored but still consumed, so it never shows up
            // as a plain message.
            if (parts.length < 2) return true;
            String name = sanitizeGroupName(parts[0]);
            List<String> members = new ArrayList<>();
            for (String token : parts[1].split(",")) {
                String member = token.strip();
                // Invalid, duplicate (ignoring case) and surplus names are dropped silently; at
                // most MAX_MEMBERS names are kept, in the order received, and admin and moderator
                // indexes are resolved against this filtered list.
                if (isValidName(member) && !containsIgnoreCase(members, member)
                        && members.size() < MAX_MEMBERS) {
                    members.add(member);
                }
            }
            // Payloads with only "name|members" carry no role information; that case keeps the
            // local roles further down instead of clearing them.
            boolean hasAdminField = parts.length >= 3;
            String admin = hasAdminField ? resolveMember(members, parts[2]) : null;
            List<String> mods = new ArrayList<>();
            if (parts.length >= 4) {
                for (String token : parts[3].split(",")) {
                    String mod = resolveMember(members, token);
                    // The admin is never listed as a moderator, and duplicates are skipped.
                    if (mod != null && !mod.equalsIgnoreCase(admin) && !containsIgnoreCase(mods, mod)) {
                        mods.add(mod);
                    }
                }
            }
            boolean selfIn = containsIgnoreCase(members, self);

            // An unknown group is only created when the local player is in the received member
            // list; otherwise the packet is discarded.
            if (group == null) {
                if (!selfIn) return true;
                ChatConfig.Group created = new ChatConfig.Group();
                created.id = groupId;
                created.name = name;
                created.members = members;
                created.admin = admin;
                created.mods = mods;
                config.groups.put(groupId, created);
                postLocalNotice(groupId, sender + " t'a ajouté au groupe « " + name + " ».");
                config.save();
                return true;
            }

            // Synchronisation d'un groupe existant : on n'accepte que les changements que
            // l'expéditeur avait le droit de faire, pour qu'un simple membre ne puisse pas
            // pousser de faux paquets d'état, et qu'un mod ne puisse pas se nommer admin.
            if (!containsIgnoreCase(group.members, sender)) return true;
            // Each member who would disappear must be one the sender may remove. Since
            // canRemoveMember lets anyone remove themselves, a sender can always drop out of the
            // list.
            for (String member : group.members) {
                if (!containsIgnoreCase(members, member)
                        && !canRemoveMember(group, sender, member)) {
                    return true;
                }
            }
            // renommer : admin, modérateurs, ou tout membre d'un groupe sans admin
            if (!name.equals(group.name) && !canManageGroup(group, sender)) return true;

            String newAdmin;
            List<String> newMods;
            if (!hasAdminField) {
                // paquet d'état sans rôles : on garde les rôles des membres restants
                newAdmin = group.admin != null && containsIgnoreCase(members, group.admin)
                        ? group.admin : null;
                newMods = new ArrayList<>();
                for (String mod : group.mods) {
                    if (containsIgnoreCase(members, mod)) newMods.add(mod);
                }
            } else {
                newAdmin = admin;
                newMods = mods;
                // tant que l'admin actuel reste membre, lui seul peut changer l'admin
                if ((newAdmin == null ? group.admin != null : !newAdmin.equalsIgnoreCase(group.admin))
                        && !hasNoAdmin(group) && !isAdmin(group, sender)
                        && containsIgnoreCase(members, group.admin)) {
                    return true;
                }
                // les modérateurs ne sont (dé)nommés que par l'admin (ou dans un groupe ouvert)
                if (!isAdmin(group, sender) && !hasNoAdmin(group)) {
                    for (String mod : newMods) {
                        if (!isMod(group, mod)) return true;
                    }
                    for (String mod : group.mods) {
                        if (containsIgnoreCase(members, mod)
                                && !mod.equalsIgnoreCase(newAdmin)
                                && !containsIgnoreCase(newMods, mod)) return true;
                    }
                }
            }

            // messages narrateurs de ce qui a changé
            for (String member : members) {
                if (!containsIgnoreCase(group.members, member)) {
                    postLocalNotice(groupId, sender + " a ajouté "
                            + (member.equalsIgnoreCase(self) ? "toi" : member) + ".");
                }
            }
            for (String member : group.members) {
                // The local player's own removal is not narrated here; the "retiré du groupe"
                // message further down covers it.
                if (!containsIgnoreCase(members, member) && !member.equalsIgnoreCase(self)) {
                    postLocalNotice(groupId, member.equalsIgnoreCase(sender)
                            ? sender + " a quitté le groupe."
                            : sender + " a retiré " + member + ".");
                }
            }
            if (!name.equals(group.name)) {
                postLocalNotice(groupId, sender + " a renommé le groupe en « " + name + " ».");
            }
            if (newAdmin != null && !newAdmin.equalsIgnoreCase(group.admin)) {
                postLocalNotice(groupId, (newAdmin.equalsIgnoreCase(self) ? "Tu es" : newAdmin + " est")
                        + " maintenant admin du groupe.");
            }
            for (String mod : newMods) {
                if (!isMod(group, mod)) {
                    postLocalNotice(groupId, sender + " a nommé "
                            + (mod.equalsIgnoreCase(self) ? "toi" : mod) + " modérateur.");
                }
            }
            for (String mod : group.mods) {
                if (!containsIgnoreCase(newMods, mod) && containsIgnoreCase(members, mod)
                        && !mod.equalsIgnoreCase(newAdmin)) {
                    postLocalNotice(groupId, sender + " a retiré le rôle de modérateur à "
                            + (mod.equalsIgnoreCase(self) ? "toi" : mod) + ".");
                }
            }

            // The group is deactivated and archived when we are removed. A later payload that
            // lists us again turns it back on.
            if (!selfIn && group.active) {
                // on m'a retiré du groupe
                postLocalNotice(groupId, sender + " t'a retiré du groupe.");
                group.active = false;
                archiveGroup(group);
            } else if (selfIn && !group.active) {
                group.active = true; // on m'a (ré)ajouté
            }
            // The state is only replaced once every permission check above has passed; any refusal
            // returns before the group is changed.
            group.name = name;
            group.members = members;
            group.admin = newAdmin;
            group.mods = newMods;
            config.save();
            return true;
        }

        // Message ordinaire d'un groupe dont on fait partie : ajouté à SON chat.
        if (group != null && !group.active) return true; // groupe quitté : message ignoré
        if (group != null && containsIgnoreCase(group.members, sender)) {
            ChatGroups.chatManager.recordMessage(minecraft, toGroupTag(groupId), sender, false, content);
            return true;
        }

        // Groupe inconnu ou expéditeur qui n'en est plus membre : traité comme un PM classique.
        ChatGroups.chatManager.handleWhisper(minecraft, new ChatParser.Whisper(sender, false, content));
        return true;
    }
}
