/*
 * Checks the chat features end to end through a scripted client. Client.run feeds it input lines
 * such as server messages, ticks, keys, clicks and screen dumps, and returns the printed output,
 * which the tests search either after or between given input lines. JSON files written to the run
 * directory beforehand set options, and Client.read checks what was saved. The last test calls
 * ChatParser directly.
 */
package fr.zalsato.qol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalsato.qol.ChatParser.MessageCategory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class ChatTest {
    /** The invisible tag the mod adds to outgoing chat. */
    private static final String MARK = "\u200c\u200c\u200c";

    /**
     * Returns the output from the echo of the given input line to the end, found by its "> "
     * prefix. If the line is absent, indexOf gives -1 and substring throws.
     */
    private static String after(String out, String line) {
        return out.substring(out.indexOf("> " + line));
    }

    /** What was printed from console line a up to console line b. */
    private static String between(String out, String a, String b) {
        String rest = after(out, a);
        // Cuts at the first echo of b that follows a.
        return rest.substring(0, rest.indexOf("> " + b));
    }

    @Test
    void whisperOpensWindowWithUnreadCountAndIsSaved() throws Exception {
        // A directory kept in a variable so the saved chat file can be read after the run.
        Path dir = Client.dir();
        String out = Client.run(dir, "connect roccaval.example", "server [Alice -> moi] salut toi", "hud", "quit");
        // One whisper should play the chime, show a notice, open a window with an unread count of
        // 1 and be written to the chat file.
        assertTrue(out.contains("[son] minecraft:block.note_block.chime"), out);
        assertTrue(out.contains("✉ Nouveau message de Alice"), out);
        assertTrue(out.contains("✉ Alice  ● 1"), out);
        assertTrue(Client.read(dir, "zalsato_chat.json").contains("salut toi"));
    }

    @Test
    void doNotDisturbSilencesWhispersAndHidesWindows() throws Exception {
        String out = Client.run("connect roccaval.example", "/mchat nepasderanger", "server [Alice -> moi] psst", "hud", "quit");
        // Only output after the whisper is checked, so earlier lines cannot satisfy or break the
        // asserts.
        String rest = after(out, "server [Alice");
        assertTrue(out.contains("Ne pas déranger activé."), out);
        assertFalse(rest.contains("[son]"), rest);
        assertFalse(rest.contains("✉ Alice"), rest);
        assertTrue(rest.contains("☾ Ne pas déranger · 1 MP en attente"), rest);
    }

    @Test
    void readWindowClosesAfterAutoCloseDelayButUnreadOneStays() throws Exception {
        Path dir = Client.dir();
        // mpAutoClose is set to 1 before the run. The window that was read and then closed with
        // ESCAPE must vanish after the wait and the ticks, while the unread one stays.
        Files.writeString(dir.resolve("zalsato_chat.json"), "{\"mpAutoClose\":1}");
        String out = Client.run(dir, "connect roccaval.example", "server [Alice -> moi] hey", "server [Bob -> moi] yo",
                "/mchat mp Alice", "tick 2", "key ESCAPE", "wait 1500", "tick 3", "hud", "quit");
        String hud = after(out, "hud");
        assertFalse(hud.contains("✉ Alice"), hud);
        assertTrue(hud.contains("✉ Bob  ● 1"), hud);
    }

    @Test
    void privateMessagesScreenSendsMsgAndKeepsDraft() throws Exception {
        // Text typed after sending and then left with ESCAPE must still be there when the window
        // reopens, so the final ENTER sends it.
        String out = Client.run("connect roccaval.example", "/mchat mp Alice", "tick 2", "screen",
                "type bonjour", "key ENTER", "type à plus", "key ESCAPE", "tick 2", "/mchat mp Alice", "tick 2", "key ENTER", "quit");
        assertTrue(out.contains("PrivateMessagesScreen « Messages privés »"), out);
        assertTrue(out.contains("[envoyé au serveur] /msg Alice bonjour"), out);
        assertTrue(out.contains("[envoyé au serveur] /msg Alice à plus"), out);
    }

    @Test
    void mchatCommandsGiveUsageIgnoreAndSearch() throws Exception {
        // Each subcommand without its argument prints its usage. Ignoring a sender hides their
        // later chat and whispers.
        String out = Client.run("connect roccaval.example", "/mchat mp", "/mchat chercher", "/mchat alerte ajouter",
                "/mchat ami", "/mchat ignorer", "server Bob: avant", "/mchat ignorer Bob", "server Bob: après",
                "server [Bob -> moi] mp caché", "server [Alice -> moi] le code est 1234", "/mchat chercher CODE", "quit");
        for (String usage : List.of("mp <pseudo>", "chercher <texte>", "alerte ajouter <mot>", "ami <pseudo>", "ignorer <pseudo>"))
            assertTrue(out.contains("[chat] [Chat] Usage : /mchat " + usage), usage);
        assertTrue(out.contains("[chat] Bob: avant"), out);
        assertFalse(out.contains("[chat] Bob: après"), out);
        // No sound may play between the ignored sender's whisper and the next input line.
        assertFalse(between(out, "server [Bob -> moi]", "server [Alice").contains("[son]"), out);
        // The search is case-insensitive: "CODE" finds the lowercase "code".
        assertTrue(out.contains("1 message(s) avec « CODE »"), out);
        assertTrue(out.contains("Alice · Alice : le code est 1234"), out);
    }

    @Test
    void mentionAndKeywordPlaySounds() throws Exception {
        // A saved keyword and the player's own name each trigger their own sound. A line with
        // neither stays silent.
        String out = Client.run("connect roccaval.example", "/mchat alerte ajouter diamant", "server Carl: du diamant ici",
                "server Carl: salut Joueur", "server Carl: rien", "quit");
        assertTrue(out.contains("Alerte ajoutée : « diamant »."), out);
        assertTrue(between(out, "server Carl: du", "server Carl: salut").contains("[son] minecraft:block.note_block.pling"), out);
        assertTrue(between(out, "server Carl: salut", "server Carl: rien").contains("[son] minecraft:entity.experience_orb.pickup"), out);
        assertFalse(after(out, "server Carl: rien").contains("[son]"), out);
    }

    @Test
    void modUserMarkerIsSentAndGivesBadge() throws Exception {
        // Outgoing chat gets the invisible mark appended, and an incoming line carrying it gets
        // the ◈ badge.
        String out = Client.run("connect roccaval.example", "chat salut", "server Alice: yo", "server Bob: yo " + MARK, "quit");
        assertTrue(out.contains("[envoyé au serveur] salut" + MARK), out);
        assertTrue(out.contains("[chat] Alice: yo"), out);
        assertTrue(out.contains("[chat] ◈ Bob: yo"), out);
    }

    @Test
    void groupChatCreateSendLeaveArchivesAndAnswersInvites() throws Exception {
        Path dir = Client.dir();
        // Creates a group from the private window by its screen coordinates, sends a message,
        // leaves and then receives an invite. Both earlier senders carried the mark, which is
        // needed to add them.
        String out = Client.run(dir, "connect roccaval.example", "tab Alice Bob", "server Bob: yo " + MARK,
                "server [Alice -> moi] hey " + MARK, "/mchat mp Alice", "tick 2",
                "click 393 115", "type Bob", "key ENTER", "tick 20", "type coucou", "key ENTER", "tick 20",
                "click 371 43", "click 45 106", "tick 20",
                "server [Carl -> moi] [GR:abcd:I] Invitation", "tick 2", "quit");
        assertTrue(out.matches("(?s).*/msg Alice \\[GR:[a-z0-9]+:S\\] Groupe de Joueur\\|Joueur,Alice,Bob\\|0\\|.*"), out);
        assertTrue(out.matches("(?s).*/msg Bob \\[GR:[a-z0-9]+\\] coucou.*"), out);
        assertTrue(out.matches("(?s).*/msg Alice \\[GR:[a-z0-9]+:S\\] Groupe de Joueur\\|Alice,Bob\\|0\\|.*"), out);
        // An invite code is answered with OK.
        assertTrue(out.contains("[envoyé au serveur] /msg Carl [GR:abcd:OK]"), out);
        // Leaving writes an archive file holding the group name, the message and the leave notice.
        try (Stream<Path> files = Files.list(dir.resolve("zalsato_chat_archives"))) {
            String archive = Files.readString(files.findFirst().orElseThrow());
            assertTrue(archive.contains("Groupe : Groupe de Joueur"), archive);
            assertTrue(archive.contains("Joueur : coucou"), archive);
            assertTrue(archive.contains("Tu as quitté le groupe. Alice devient admin."), archive);
        }
    }

    @Test
    void groupJoinedFromAnotherPlayerShowsInItsWindowNotInChat() throws Exception {
        // A setup message from another player registers the group, and the group message that
        // follows goes to its window, not to chat.
        String out = Client.run("connect roccaval.example", "server [Alice -> moi] [GR:abcd:S] Les potes|Alice,Joueur|0|",
                "server [Alice -> moi] [GR:abcd] salut groupe", "tick 2", "hud", "quit");
        assertFalse(out.contains("[chat] [Alice"), out);
        String hud = after(out, "hud");
        // The window title shows 2 members and 2 unread entries.
        assertTrue(hud.contains("◈ Les potes (2)  ● 2"), hud);
        assertTrue(hud.contains("Alice t'a ajouté au") && hud.contains("salut groupe"), hud);
    }

    @Test
    void guildLearnedFromMembersMenuChatsThroughPrivateMessages() throws Exception {
        // Only player heads in the members menu count, so the paper slot is ignored. A join notice
        // later adds a third member. Guild chat goes only to members present in the tab list.
        String out = Client.run("connect roccaval.example", "menu 3 Membres de Les Taupes", "slot 0 minecraft:player_head 1 Alice | Grade : Membre",
                "slot 1 minecraft:player_head 1 Bob | Grade : Chef", "slot 2 minecraft:paper 1 Retour | Page suivante", "tick 2", "key ESCAPE",
                "server [Guildes] Carl a rejoint Les Taupes", "tab Alice Carl Dan", "/mchat guilde on mine ?",
                "tick 20", "server [Moi -> Alice] [G] on mine ?", "server [Alice -> moi] [G] oui", "server [Dan -> moi] [G] moi aussi", "quit");
        assertTrue(out.contains("[chat] [Chat] Guilde Les Taupes : 2 membre(s) enregistré(s)."), out);
        assertTrue(out.contains("[envoyé au serveur] /msg Alice [G] on mine ?") && out.contains("/msg Carl [G] on mine ?"), out);
        // The member missing from the tab list and the listed non-member get no message.
        assertFalse(out.contains("/msg Bob") || out.contains("/msg Dan"), out);
        assertTrue(out.contains("[chat] [Guilde] Toi : on mine ?"), out);
        // The server's echo of the player's own whisper is hidden in favour of the guild line.
        assertFalse(out.contains("[chat] [Moi -> Alice]"), out);
        assertTrue(out.contains("[chat] [Guilde] Alice : oui"), out);
        // A [G] message from a non-member still plays the whisper chime.
        assertTrue(after(out, "server [Dan").contains("[son] minecraft:block.note_block.chime"), out);
    }

    @Test
    void reopenedFirstPageOfTheGuildMembersReplacesTheList() throws Exception {
        // Opening page 1/2 again starts the list over, so the count falls from 2 to 1.
        String out = Client.run("connect roccaval.example", "menu 3 Membres de Les Taupes 1/2",
                "slot 0 minecraft:player_head 1 Alice | Grade : Membre", "slot 1 minecraft:player_head 1 Bob | Grade : Chef",
                "tick 2", "key ESCAPE", "menu 3 Membres de Les Taupes 1/2", "slot 0 minecraft:player_head 1 Alice | Grade : Membre",
                "tick 2", "quit");
        assertTrue(out.contains("Guilde Les Taupes : 2 membre(s)"), out);
        assertTrue(after(out, "key ESCAPE").contains("Guilde Les Taupes : 1 membre(s)"), out);
    }

    @Test
    void unreadableConfigIsKeptAsABackupBeforeTheDefaultsAreSaved() throws Exception {
        Path dir = Client.dir();
        // Broken JSON is kept byte for byte as a .bak file, and a new file is saved with the
        // whisper.
        Files.writeString(dir.resolve("zalsato_chat.json"), "{\"friends\":[\"Alice\"");
        Client.run(dir, "connect roccaval.example", "server [Alice -> moi] salut toi", "quit");
        assertEquals("{\"friends\":[\"Alice\"", Client.read(dir, "zalsato_chat.json.bak"));
        assertTrue(Client.read(dir, "zalsato_chat.json").contains("salut toi"));
    }

    @Test
    void friendOnlineNoticeFromTabList() throws Exception {
        // A friend without the mark is refused, while one who sent the marked line is accepted.
        // Appearing in and leaving the tab list, with ticks between, produce the connect and
        // disconnect notices.
        String out = Client.run("connect roccaval.example", "/mchat ami Zed", "server Alice: hey " + MARK,
                "/mchat ami Alice", "tick 120", "tab Alice", "tick 25", "tab", "tick 25", "quit");
        assertTrue(out.contains("Zed n'a pas Zalsato QoL"), out);
        assertTrue(out.contains("★ Alice ajouté à tes amis."), out);
        assertTrue(out.contains("[chat] [Chat] ● Alice vient de se connecter"), out);
        assertTrue(out.contains("[chat] [Chat] ● Alice s'est déconnecté"), out);
    }

    @Test
    void tabsAboveTheOpenChatShowOnlyTheirLines() throws Exception {
        Path dir = Client.dir();
        // mpInChat puts whispers in the chat too, so the private tab has a line to show.
        Files.writeString(dir.resolve("zalsato_chat.json"), "{\"mpInChat\":true}");
        String out = Client.run(dir, "connect roccaval.example", "server Bob: salut", "server [Alice -> moi] psst",
                "server [Guilde] Carl: on mine ?", "server [Annonce] Fête ce soir", "server Redémarrage dans 5 min",
                "server Dan: coucou Joueur", "key T", "screen", "click 150 8", "screen", "click 40 8", "screen", "click 10 8", "screen", "quit");
        String all = between(out, "screen", "click 150"), prive = between(out, "click 150", "click 40"), mentions = between(out, "click 40", "click 10");
        // Tab labels are printed with their x,y position. The clicks at y=8 pick the tabs.
        assertTrue(all.contains("6,8 Tout") && all.contains("150,8 Privé") && all.contains("294,8 Serveur"), all);
        // The all tab shows every line, both first and again after clicking back to it.
        for (String line : List.of("Bob: salut", "[Alice -> moi] psst", "[Guilde] Carl", "[Annonce] Fête", "Redémarrage", "Dan: coucou"))
            assertTrue(all.contains(" " + line) && after(out, "click 10").contains(" " + line), line);
        // A filtered tab shows its single line on the bottom row (y=191) and nothing above it.
        assertTrue(prive.contains("4,191 [Alice -> moi] psst") && !prive.contains("4,182"), prive);
        assertTrue(mentions.contains("4,191 Dan: coucou Joueur") && !mentions.contains("4,182"), mentions);
        // a badged player's line masked in streamer mode stays a player line, as with the mode off
        dir = Client.dir();
        // Enables the idle and streamer modules. The fake badges answer gives one player two
        // badges.
        Files.writeString(dir.resolve("zalsato_qol.json"), "{\"modules\":{\"idle\":true,\"streamer\":true}}");
        String[] said = {"server Bob: je suis en 100, 64, -40", "server Dave: je suis en 100, 64, -40"};
        String joueurs = after(Client.run(dir, "api /idle/badges 200 {\"season\":4,\"players\":[{\"name\":\"Bob\",\"asc\":2,\"pres\":5}]}",
                "connect roccaval.example", "wait 4000", "tick 2", "key key.zalsato_qol.streamer", said[0], said[1],
                "key key.zalsato_qol.streamer", said[0], said[1], "key T", "click 110 8", "screen", "quit"), "screen");
        // Lines said while streamer mode was on are masked, the later ones are not, and the badge
        // stays in both cases.
        assertTrue(joueurs.contains("4,164 ✧2 ✦5 Bob: je suis en •••\n  4,173 Dave: je suis en •••\n  4,182 ✧2 ✦5 Bob: je suis en 100, 64, -40\n"
                + "  4,191 Dave: je suis en 100, 64, -40"), joueurs);
    }

    @Test
    void antiSpamGroupsRepeatedLines() throws Exception {
        String[] lines = {"connect roccaval.example", "server Vente finie", "server Vente finie", "server Vente finie", "key T", "screen", "quit"};
        // The same three equal lines are run once with anti-spam at its default and once with it
        // turned off in the file.
        String on = after(Client.run(lines), "screen");
        Path dir = Client.dir();
        Files.writeString(dir.resolve("zalsato_chat.json"), "{\"antiSpam\":false}");
        String off = after(Client.run(dir, lines), "screen");
        // With anti-spam on there is one line with ×3, since a split giving 2 parts means one
        // occurrence. With it off there are three plain lines, the oldest on row 173.
        assertTrue(on.contains("4,191 Vente finie ×3") && on.split("Vente finie").length == 2, on);
        assertTrue(off.contains("4,173 Vente finie") && off.split("Vente finie").length == 4 && !off.contains("×"), off);
    }

    @Test
    void chatParserRules() {
        // Channel prefixes count as guild, arrows as private, and announcements or mining
        // broadcasts as announcements. A player-like line is a player line, and anything else is a
        // server line.
        assertEquals(MessageCategory.GUILDE, ChatParser.classify("[Guilde] Bob: hi"));
        assertEquals(MessageCategory.GUILDE, ChatParser.classify("[Serv:Salon] Bob: hi"));
        assertEquals(MessageCategory.PRIVE, ChatParser.classify("[Bob ➜ moi] hi"));
        assertEquals(MessageCategory.ANNONCES, ChatParser.classify("[Annonce] Bob: fête"));
        assertEquals(MessageCategory.ANNONCES, ChatParser.classify("Bob vient de miner un Diamant"));
        assertEquals(MessageCategory.JOUEURS, ChatParser.classify("VIP Bob: salut"));
        assertEquals(MessageCategory.SERVEUR, ChatParser.classify("[moi -> toi] rien"));
        assertEquals(MessageCategory.SERVEUR, ChatParser.classify("Bienvenue sur le serveur"));
        assertEquals(new ChatParser.Whisper("Alice", true, "yo"), ChatParser.parseWhisper("[Moi -> Alice] yo"));
        // A whisper between two other players is not parsed as one.
        assertNull(ChatParser.parseWhisper("[Alice -> Bob] yo"));
        assertEquals("Bob", ChatParser.extractSender("VIP Bob: salut"));
        assertEquals("hi", ChatParser.extractMessage("[Serv:Salon] Bob: hi"));
        assertNull(ChatParser.extractSender("Broadcast Bob: x"));
        // Normalizing lowercases, removes accents, turns the no-break space into a plain space and
        // trims.
        assertEquals("elan x", ChatParser.normalize(" Élan\u00A0X "));
        // The dot in a word is matched literally and case-insensitively. A word glued to a digit
        // does not match.
        assertTrue(ChatParser.containsWord("un a.b ici", "A.B"));
        assertFalse(ChatParser.containsWord("axb", "a.b"));
        assertFalse(ChatParser.containsWord("joueur2", "joueur"));
    }
}
