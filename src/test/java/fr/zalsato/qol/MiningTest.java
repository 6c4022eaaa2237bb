/*
 * Covers the mining, view and display modules. Each test writes a config that turns on only what
 * it needs, then asserts on the text that Client.run returns. It also holds withModules, the
 * config builder the other test classes reuse, and PICKAXE, the script line several tests use to
 * put a pickaxe in slot 0 before the modules act. The last test calls RareRule directly with no
 * client session.
 */
package fr.zalsato.qol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import fr.zalsato.qol.hud.RareRule;

class MiningTest {
    /** A config dir where the player has turned these modules on (the `modules` map of zalsato_qol.json). */
    static Path withModules(String... ids) throws Exception {
        Path dir = Client.dir();
        StringBuilder json = new StringBuilder("{\"modules\":{");
        // Builds the JSON by hand with no escaping, so ids must not contain quotes.
        // ("hud","sessions") gives {"modules":{"hud":true,"sessions":true}}, and no ids gives
        // {"modules":{}}.
        for (int i = 0; i < ids.length; i++) json.append(i > 0 ? "," : "").append('"').append(ids[i]).append("\":true");
        Files.writeString(dir.resolve("zalsato_qol.json"), json.append("}}"));
        return dir;
    }

    /**
     * One diamond pickaxe named Pioche in slot 0. The autobreak, automine and HUD mining checks
     * rely on it being there.
     */
    private static final String PICKAXE = "item 0 minecraft:diamond_pickaxe 1 Pioche";

    @Test
    void autoBreakNeedsAPickaxeAndAutoWalkToggles() throws Exception {
        // The first auto_break press comes before the pickaxe and must be refused. The second
        // starts it and the third stops it. Y turns auto-walk on and then off. The last auto_break
        // start is then ended by the teleport, which the next assertion checks.
        String out = Client.run(withModules("autobreak", "autowalk"), "connect roccaval.example",
                "key key.zalsato_qol.auto_break", PICKAXE, "key key.zalsato_qol.auto_break", "tick 3",
                "key key.zalsato_qol.auto_break", "key Y", "tick 2", "key Y", "key key.zalsato_qol.auto_break", "tick 3", "tp 100 65 0", "quit");
        assertTrue(out.contains("Torro's · prends ta pioche en main"), out);
        assertTrue(out.substring(out.indexOf("> tp 100 65 0")).contains("Torro's arrêté · téléportation"), out);
        // indexOf finds the first of each message, so the first start must come before the first
        // stop.
        assertTrue(out.indexOf("Torro's activé") < out.indexOf("Torro's arrêté"), out);
        assertTrue(out.contains("Avancer seul activé") && out.contains("Avancer seul arrêté"), out);
    }

    @Test
    void autoMinePausesWhenThePickaxeLeavesTheHand() throws Exception {
        Path dir = withModules("automine");
        // Putting air in slot 0 takes the pickaxe away, which pauses the run with all 300 blocks
        // of alley 1 left. oublier drops the pause, and /gd is refused because no pickaxe is held.
        String out = Client.run(dir, "connect roccaval.example", PICKAXE, "/automine", "tick 3",
                "item 0 minecraft:air 1", "tick 3", "/automine oublier", "/automine apercu", "/gd", "quit");
        assertTrue(out.contains("Auto-mine : allées de 300 blocs"), out);
        assertTrue(out.contains("Auto-mine en pause : plus de pioche en main. Allée 1 : 300 blocs restants"), out);
        assertTrue(out.contains("Auto-mine : pause oubliée"), out);
        assertTrue(out.contains("Aperçu : le carré de 300 × 300"), out);
        assertTrue(out.contains("Prends ta pioche en main pour lancer l'auto-mine gauche-droit."), out);
    }

    @Test
    void gaucheDroitFreezesWhileTheChatIsOpenWhenSetNotToContinue() throws Exception {
        Path dir = withModules("automine");
        // background false is the automine setting under test. With it, gauche-droit should stop
        // showing while the chat is open.
        Files.writeString(dir.resolve("zalsato_qol_automine.json"), "{\"background\":false}");
        String out = Client.run(dir, "connect roccaval.example", PICKAXE, "/gd", "wait 2500", "tick 2",
                "key T", "wait 500", "tick 2", "key ESCAPE", "wait 500", "tick 2", "quit");
        // The three windows lie between echoed commands. The action bar shows Gauche-droit before
        // T opens the chat, shows nothing while the chat is open, and shows it again after ESCAPE.
        // The first "> tick 2" is the one before T.
        assertTrue(out.substring(out.indexOf("> tick 2"), out.indexOf("> key T")).contains("[barre d'action] Gauche-droit"), out);
        assertFalse(out.substring(out.indexOf("> key T"), out.indexOf("> key ESCAPE")).contains("[barre d'action]"), out);
        assertTrue(out.substring(out.indexOf("> key ESCAPE")).contains("[barre d'action] Gauche-droit"), out);
    }

    @Test
    void aimLockAndItsDebugRecording() throws Exception {
        Path dir = withModules("visee");
        // The toggle key locks the aim. The first /visee debug starts a recording and the second
        // writes it, which is then checked on disk in the config dir.
        String out = Client.run(dir, "connect roccaval.example", "key key.zalsato_visee.toggle",
                "/visee debug", "tick 2", "/visee debug", "quit");
        assertTrue(out.contains("Visée bloquée · sur ta vue actuelle"), out);
        assertTrue(out.contains("Enregistrement écrit dans config/zalsato_visee_debug.txt"), out);
        assertTrue(Files.exists(dir.resolve("zalsato_visee_debug.txt")));
    }

    @Test
    void rareFoundAfterMiningAlertsAndIsCounted() throws Exception {
        // A stone break starts mining. The diamond named "Minerai rare" appearing later in slot 5
        // counts as one rare find. corriger then sets the count to 5, and reset with the unknown
        // rarity zzz is refused.
        String out = Client.run(withModules("hud"), "connect roccaval.example", PICKAXE, "tick 5",
                "break 1 2 3 minecraft:stone", "tick 40", "item 5 minecraft:diamond 1 Minerai rare", "tick 5",
                "hud", "/hud rares liste", "/hud rares corriger 5 rare", "/hud rares reset zzz", "quit");
        assertTrue(out.contains("[son] minecraft:block.note_block.pling"), out);
        assertTrue(out.contains("Minage  total 1 blocs") && out.contains("1/8 000 · 1er"), out);
        assertTrue(out.contains("[HUD] Rare (overworld) : 1"), out);
        assertTrue(out.contains("[HUD] Rare : 5 trouvaille(s)."), out);
        assertTrue(out.contains("[HUD] Rareté inconnue : zzz"), out);
    }

    @Test
    void oreRarityScreenRegistersTheHeldOre() throws Exception {
        Path dir = withModules("hud");
        // Holding an unregistered ore and pressing N opens the registration screen. The click at
        // 37,92 registers it, here as Rare (Overworld). The name is saved lower-cased in
        // zalsato_hud.json.
        String out = Client.run(dir, "connect roccaval.example", "item 0 minecraft:diamond 1 Minerai bizarre",
                "key N", "screen", "click 37 92", "quit");
        assertTrue(out.contains("OreRarityScreen « Enregistrer un minerai »"), out);
        assertTrue(out.contains("Nouveau minerai enregistré : Minerai bizarre → Rare (Overworld)"), out);
        assertTrue(Client.read(dir, "zalsato_hud.json").contains("\"minerai bizarre\""));
    }

    @Test
    void sessionIsKeptAtDisconnectAndFullInventoryWarns() throws Exception {
        Path dir = withModules("hud", "sessions", "invfull");
        List<String> lines = new ArrayList<>(List.of("connect roccaval.example", PICKAXE));
        // The 50 stone breaks make the session's block count. Then 34 full cobblestone stacks in
        // slots 1..34 plus the pickaxe in slot 0 fill 35 of the 36 main inventory slots, leaving
        // one free.
        for (int i = 1; i <= 50; i++) lines.add("break " + i + " 60 0 minecraft:stone");
        lines.add("tick 40");
        for (int i = 1; i <= 34; i++) lines.add("item " + i + " minecraft:cobblestone 64");
        lines.addAll(List.of("tick 2", "disconnect", "quit"));
        String out = Client.run(dir, lines.toArray(String[]::new));
        assertTrue(out.contains("[titre] Inventaire plein") && out.contains("Plus qu'une case libre"), out);
        // The disconnect keeps the session with blocks 50 in zalsato_qol.json. The spaces are
        // stripped because the saved file puts a space after colons.
        assertTrue(Client.read(dir, "zalsato_qol.json").replace(" ", "").contains("\"blocks\":50"));
    }

    @Test
    void swapClicksKeyTogglesTheModuleAndItsMark() throws Exception {
        // The map starts empty. The first swap_clicks press turns the mode on and the second turns
        // it off.
        String out = Client.run(withModules(), "connect roccaval.example", "key key.zalsato_qol.swap_clicks",
                "hud", "key key.zalsato_qol.swap_clicks", "hud", "quit");
        assertTrue(out.contains("⇄ Clics inversés") && out.contains("Clics normaux"), out);
        // The first ⇄ after the first HUD dump must come before the "Clics normaux" message, and
        // no ⇄ may appear after that message.
        int first = out.indexOf("⇄", out.indexOf("[HUD]"));
        assertTrue(first > 0 && first < out.indexOf("Clics normaux"), out);
        assertFalse(out.substring(out.indexOf("Clics normaux")).contains("⇄"), out);
    }

    @Test
    void glowingOresNoBreakParticlesAndOreNamesFollowTheirModules() throws Exception {
        // The same script runs twice, once on the default config with no dir and once with the
        // three modules on, so each assertion compares the two outputs.
        String[] lines = {"connect roccaval.example", "light minecraft:ancient_debris", "light minecraft:stone",
                "break 1 2 3 minecraft:stone", "particles", "place 0 65 2 minecraft:note_block[instrument=basedrum,note=7]", "look 0 65 2", "hud", "quit"};
        String off = Client.run(lines);
        String on = Client.run(withModules("oreglow", "nobreakparticles", "orenames"), lines);
        // Looking at the placed note block must show ◆ Mythique only when the modules are on.
        assertTrue(on.contains("◆ Mythique") && !off.contains("◆"), on);
        assertTrue(off.contains("[lumière] minecraft:ancient_debris 0") && off.contains("[particules] 1"), off);
        // With oreglow, ancient debris goes from light 0 to 10 while stone stays at 0.
        // nobreakparticles takes the single break particle to 0.
        assertTrue(on.contains("[lumière] minecraft:ancient_debris 10") && on.contains("[particules] 0"), on);
        assertTrue(on.contains("[lumière] minecraft:stone 0"), on);
    }

    @Test
    void zoomNarrowsTheViewWhileItsKeyIsHeld() throws Exception {
        String out = Client.run(withModules("zoom"), "connect roccaval.example", "fov",
                "hold key.zalsato_qol.zoom", "tick 20", "fov", "key key.zalsato_qol.zoom", "tick 30", "fov", "quit");
        // Each piece after "[fov] " starts with one reading. fov[1] is 70 before the zoom, fov[2]
        // is below 20 after 20 held ticks, and fov[3] is back above 69 thirty ticks after the next
        // key event.
        String[] fov = out.split("\\[fov\\] ");
        assertEquals(70f, Float.parseFloat(fov[1].lines().findFirst().orElseThrow()));
        assertTrue(Float.parseFloat(fov[2].lines().findFirst().orElseThrow()) < 20f, out);
        assertTrue(Float.parseFloat(fov[3].lines().findFirst().orElseThrow()) > 69f, out);
    }

    @Test
    void rareRulesMatchAccentedNamesAndExcludeSuperRare() {
        List<RareRule> rules = RareRule.defaultRules();
        // Indexes 1, 2 and 3 of defaultRules are used as rare, super rare and épique, so the test
        // depends on that order.
        RareRule rare = rules.get(1), superRare = rules.get(2), epique = rules.get(3);
        // normalizeText lower-cases and drops accents: "Épique" gives "epique".
        assertEquals("epique", RareRule.normalizeText("Épique"));
        assertTrue(epique.matches(RareRule.normalizeText("Minerai Épique")));
        assertTrue(rare.matches(RareRule.normalizeText("Lingot rare")));
        assertFalse(rare.matches(RareRule.normalizeText("Minerai super rare")));
        assertTrue(superRare.matches(RareRule.normalizeText("Minerai super rare")));
        // "Lingot rare" matches the rare rule but "Pierre rare" does not, so the word rare alone
        // is not enough for a match.
        assertFalse(rare.matches(RareRule.normalizeText("Pierre rare")));
    }
}
