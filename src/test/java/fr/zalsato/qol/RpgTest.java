/*
 * Checks the RPG module in the hub, with run writing a config where only rpg is on. Whether the
 * RPG shows depends on the /rpg/config answer queued before connect. With none queued, the request
 * is still made and the entry is missing. The last test tunes the game through a cfg object and
 * builds a floor so that a monster can reach the player.
 */
package fr.zalsato.qol;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The RPG "Sauvons Noël": shown only when the site opens it, its French page, xp from real blocks, combat. */
class RpgTest {
    private static String run(String... lines) throws Exception {
        Path dir = Client.dir();
        Files.writeString(dir.resolve("zalsato_qol.json"), "{\"modules\":{\"rpg\":true}}");
        return Client.run(dir, lines);
    }

    @Test
    void rpgShowsInTheHubOnlyWhenTheSiteOpensIt() throws Exception {
        // The click at 25,43 opens the entry list, where long names are cut with "…".
        String[] hub = {"connect roccaval.example", "wait 4000", "tick 3", "/qol", "wait 400", "click 25 43", "screen", "quit"};
        String closed = run(hub);
        assertTrue(closed.contains("[api] GET /rpg/config") && closed.contains("Zalsato T…"), closed);
        assertFalse(closed.contains("Sauvons N…"), closed);
        // Shifts the hub script one place down so the open config answer is queued first.
        String[] open = new String[hub.length + 1];
        open[0] = "api /rpg/config 200 {\"open\":true}";
        System.arraycopy(hub, 0, open, 1, hub.length);
        // The entry is drawn at 31,220, the row the next test clicks at 40,220.
        assertTrue(run(open).contains("31,220 Sauvons N…"));
    }

    @Test
    void minedBlocksGiveXpShownOnTheFrenchCharacterPage() throws Exception {
        // Three diamond ore breaks must give 36 / 100 XP on the character page, with no point to
        // place.
        String out = run("api /rpg/config 200 {\"open\":true}", "connect roccaval.example", "wait 4000", "tick 3",
                "break 1 64 1 minecraft:diamond_ore", "break 2 64 1 minecraft:diamond_ore", "break 3 64 1 minecraft:diamond_ore",
                "wait 1000", "tick 20", "/qol", "wait 400", "click 25 43", "click 40 220", "wait 500", "tick 3", "screen", "quit");
        String page = out.substring(out.lastIndexOf("[écran]"));
        for (String text : new String[] {"Sauvons Noël", "Personnage", "Compétences", "Sac", "Aucun point à placer", "36 / 100 XP"})
            assertTrue(page.contains(text), text + "\n" + page);
    }

    @Test
    void aMonsterSpawnsOnTheFloorIsDrawnAndLeftClicksKillItForItsLoot() throws Exception {
        // spawns from height 64, one reserve point a break, one monster at a time without delay, half their hp, sure loot
        List<String> lines = new ArrayList<>(List.of("api /rpg/config 200 {\"open\":true,\"cfg\":{\"levelCapA\":64,\"maxReward\":1,"
                + "\"tierAUnlock\":1,\"tierBUnlock\":0,\"equipCostA\":50,\"equipCostD\":1000,\"baseMaxHealth\":1000}}",
                "connect roccaval.example", "wait 4000", "tick 3", "place 0 64 0 minecraft:stone"));
        // a strip of floor ahead (+Z), where alone a monster can spawn: it walks up to the player in front of them
        for (int x = -1; x <= 1; x++) for (int z = 8; z <= 16; z++) lines.add("place " + x + " 64 " + z + " minecraft:stone");
        // The player is teleported onto the stone at 0 64 0 and one break earns a reserve point.
        // 300 ticks let a monster spawn and walk up, and the world dump is taken before looking at
        // the spot.
        lines.addAll(List.of("tp 0.5 65 0.5", "break 3 64 3 minecraft:stone", "tick 300", "world", "look 0 64 2"));
        // Six left clicks, 10 ticks apart, on the looked-at spot.
        for (int i = 0; i < 6; i++) lines.addAll(List.of("click 200 120", "tick 10"));
        lines.addAll(List.of("hud", "quit"));
        String out = run(lines.toArray(String[]::new));
        assertTrue(out.contains("[tp] (0.5, 65.0, 0.5) au sol") && out.contains("Une créature rejoint la réserve (1/30)"), out);
        String world = out.substring(out.indexOf("[monde]"), out.indexOf("> look"));
        // (?s) lets .* cross line breaks. The dump must hold a 24-vertex cutout draw of one of the
        // two monster textures.
        assertTrue(world.matches("(?s).*geometry entity_cutout zalsato_qol:rpg/(lutin_malefique|bonhomme_corrompu) at .*, 24 vertices.*"), world);
        String hud = out.substring(out.lastIndexOf("[HUD]"));
        // The loot can be either item, so both are accepted.
        assertTrue(hud.contains("+1 Étoffe") || hud.contains("+1 Neige éternelle"), hud);
    }
}
