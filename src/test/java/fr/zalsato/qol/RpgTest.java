package fr.zalsato.qol;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** The RPG "Sauvons Noël": shown only when the site opens it, its French page, xp from real blocks. */
class RpgTest {
    private static String run(String... lines) throws Exception {
        Path dir = Files.createTempDirectory("zalsato_qol");
        Files.writeString(dir.resolve("zalsato_qol.json"), "{\"modules\":{\"rpg\":true}}");
        return Client.run(dir, lines);
    }

    @Test
    void rpgShowsInTheHubOnlyWhenTheSiteOpensIt() throws Exception {
        String[] hub = {"connect roccaval.example", "wait 4000", "tick 3", "/qol", "wait 400", "click 25 43", "screen", "quit"};
        String closed = run(hub);
        assertTrue(closed.contains("[api] GET /rpg/config") && closed.contains("Zalsato T…"), closed);
        assertFalse(closed.contains("Sauvons N…"), closed);
        String[] open = new String[hub.length + 1];
        open[0] = "api /rpg/config 200 {\"open\":true}";
        System.arraycopy(hub, 0, open, 1, hub.length);
        assertTrue(run(open).contains("31,220 Sauvons N…"));
    }

    @Test
    void minedBlocksGiveXpShownOnTheFrenchCharacterPage() throws Exception {
        String out = run("api /rpg/config 200 {\"open\":true}", "connect roccaval.example", "wait 4000", "tick 3",
                "break 1 64 1 minecraft:diamond_ore", "break 2 64 1 minecraft:diamond_ore", "break 3 64 1 minecraft:diamond_ore",
                "wait 1000", "tick 20", "/qol", "wait 400", "click 25 43", "click 40 220", "wait 500", "tick 3", "screen", "quit");
        String page = out.substring(out.lastIndexOf("[écran]"));
        for (String text : new String[] {"Sauvons Noël", "Personnage", "Compétences", "Sac", "Aucun point à placer", "36 / 100 XP"})
            assertTrue(page.contains(text), text + "\n" + page);
    }
}
