/*
 * Checks the features that reach the site. Each session queues canned answers with "api <path>
 * <status> <json>" lines placed before connect. Assertions look for the "[api]" request lines and
 * for what the answers produce on a page, in tab, in chat or in saved files. dir writes the
 * modules map and, when given, an idle save holding a token.
 */
package fr.zalsato.qol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** The mod's online features: global stats, tab badges, guild rankings, server ladders, broadcasts. */
class OnlineTest {
    /**
     * modules is raw JSON members placed between braces, for example "\"stats\":true"; "" gives an
     * empty map. A null idleSave writes no zalsato_qol_idle.json.
     */
    private static Path dir(String modules, String idleSave) throws Exception {
        Path dir = Client.dir();
        Files.writeString(dir.resolve("zalsato_qol.json"), "{\"modules\":{" + modules + "}}");
        if (idleSave != null) Files.writeString(dir.resolve("zalsato_qol_idle.json"), idleSave);
        return dir;
    }

    /** The hub's Stats globales page with ANSWER queued for /stats; the player holds token t1. */
    private static String stats(Path dir, String answer) throws Exception {
        // The answer is queued before connect. /qol opens the hub, 40,154 is the Stats globales
        // entry, and the waits and ticks give the request time to return.
        return Client.run(dir, "api /stats " + answer, "connect roccaval.example", "/qol", "wait 400", "click 40 154",
                "wait 1500", "tick 3", "screen", "quit");
    }

    @Test
    void globalStatsPageShowsTheSiteFigures() throws Exception {
        Path dir = dir("\"idle\":true,\"stats\":true", "{\"version\":9,\"token\":\"t1\"}");
        String out = stats(dir, "200 {\"players\":4321,\"activeToday\":7,\"blocks\":{\"all\":98765}}");
        assertTrue(out.contains("[api] GET /stats"), out);
        // Figures come back with a space as thousands separator: 4321 shows as "4 321" and 98765
        // as "98 765".
        assertTrue(out.contains("Joueurs du mod") && out.contains("4 321") && out.contains("98 765") && out.contains("7 auj."), out);
        assertTrue(Client.read(dir, "zalsato_qol_idle.json").contains("\"token\": \"t1\""));
    }

    @Test
    void statsErrorsShowOnThePageAndA401ForgetsTheToken() throws Exception {
        // Even without the idle module or a token, a 500 shows the unavailable notice with its
        // status.
        assertTrue(stats(dir("\"stats\":true", null), "500 {}").contains("⚠ site indisponible (500)"));
        Path dir = dir("\"idle\":true,\"stats\":true", "{\"version\":9,\"token\":\"t1\"}");
        // A 401 shows the site's error text, and afterwards the idle save has no token field.
        assertTrue(stats(dir, "401 {\"error\":\"jeton refusé\"}").contains("⚠ jeton refusé"));
        assertFalse(Client.read(dir, "zalsato_qol_idle.json").contains("\"token\""));
    }

    @Test
    void tabListAndChatShowTheBadgesOfOtherModPlayers() throws Exception {
        // The 4 s wait gives the badges request time to run. Alice's asc 2 and pres 3 show as ✧2
        // ✦3 before her name in tab and chat, while Bob, missing from the answer, stays plain.
        String out = Client.run(dir("\"idle\":true", null), "api /idle/badges 200 {\"season\":4,\"players\":[{\"name\":\"Alice\",\"asc\":2,\"pres\":3}]}",
                "connect roccaval.example", "wait 4000", "tick 2", "tab Alice Bob", "server Alice: salut", "server Bob: yo", "quit");
        assertTrue(out.contains("[tab] Joueur, ✧2 ✦3 Alice, Bob"), out);
        assertTrue(out.contains("[chat] ✧2 ✦3 Alice: salut") && out.contains("[chat] Bob: yo"), out);
    }

    @Test
    void guildPageShowsTheRanking() throws Exception {
        String out = Client.run(dir("", null), "api /guild/top 200 {\"rows\":[{\"name\":\"Alice\",\"guild\":\"LesMineurs\",\"gpts\":4321}],\"place\":3}",
                "connect roccaval.example", "/qol", "wait 400", "click 40 166", "wait 1000", "tick 3", "scroll 250 150 -20", "tick 3", "screen", "quit");
        // With no choice made, the guild page asks for metric gpts over period day. place 3 shows
        // as #3 and 4321 as "+4 321 pts".
        assertTrue(out.contains("[api] GET /guild/top?metric=gpts&period=day"), out);
        assertTrue(out.contains("#3") && out.contains("Alice") && out.contains("LesMineurs") && out.contains("+4 321 pts"), out);
    }

    @Test
    void serverLadderMenuIsSentToTheSite() throws Exception {
        // A 6-row menu titled "Classement : Argent" holds two player heads and a stone. The ticks
        // and waits let the tracker send it.
        String out = Client.run(dir("", null), "connect roccaval.example", "menu 6 Classement : Argent",
                "slot 0 minecraft:player_head 1 #1 Alice | 1 247 100 $", "slot 1 minecraft:player_head 1 #2 Bob_2 | 900 000 $",
                "slot 2 minecraft:stone 1 Page suivante", "tick 12", "wait 1700", "tick 12", "wait 500", "quit");
        // Only the two heads are sent, each with rank, name, raw text and parsed value, so "1 247
        // 100 $" becomes 1247100.0. The kind is the title's word, lower-cased.
        assertTrue(out.contains("\"kind\":\"argent\",\"e\":[{\"r\":1,\"n\":\"Alice\",\"t\":\"1 247 100 $\",\"v\":1247100.0},"
                + "{\"r\":2,\"n\":\"Bob_2\",\"t\":\"900 000 $\",\"v\":900000.0}]}"), out);
    }

    @Test
    void ladderValueTakesItsSuffixButNotAUnitWord() {
        // M multiplies by a million and Md by a billion. A unit word such as blocs or monstres is
        // not taken as a suffix, so only the spaced digits count.
        assertEquals(3.2e6, LeaderboardTracker.parseNumber("3.2M"));
        assertEquals(2e9, LeaderboardTracker.parseNumber("2 Md $"));
        assertEquals(1247.0, LeaderboardTracker.parseNumber("1 247 blocs minés"));
        assertEquals(80.0, LeaderboardTracker.parseNumber("80 monstres"));
    }

    @Test
    void broadcastMessageReachesTheChatOnce() throws Exception {
        Path dir = dir("", null);
        // The 21 s wait lets the broadcast poll run. since=0 because nothing has been seen yet,
        // and the shown id 7 is then saved as broadcastSeen.
        String out = Client.run(dir, "api /msg 200 {\"msgs\":[{\"id\":7,\"title\":\"Annonce\",\"text\":\"Serveur relancé à 18 h\"}]}",
                "connect roccaval.example", "wait 21000", "tick 3", "wait 500", "tick 3", "quit");
        assertTrue(out.contains("[api] GET /msg?since=0") && out.contains("[chat] [Zalsato QoL] ✦ Annonce : Serveur relancé à 18 h"), out);
        assertTrue(Client.read(dir, "zalsato_qol.json").contains("\"broadcastSeen\": 7"));
    }
}
