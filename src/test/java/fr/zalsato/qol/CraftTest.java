/*
 * Checks the craft module two ways. The first four tests pass scripted console lines to Client.run
 * and look for text in the captured output, or in the files written to the config dir. The last
 * two call CraftPlanner.plan directly with recipes built by the recipe helper. The planner tests
 * cover stock use, nested crafts and a recipe cycle. The scripted tests cover the pickaxe
 * objectives, ender chest counts, learning a recipe from the crafting grid, and the item search
 * page.
 */
package fr.zalsato.qol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import fr.zalsato.qol.craft.CraftConfig;

class CraftTest {
    /**
     * An item line for slot 0 whose lore lists two objectives: 64 copper ingots with 10 held, and
     * 3 quartz fragments with none held.
     */
    private static final String PICKAXE =
            "item 0 minecraft:diamond_pickaxe 1 Pioche | Objectifs : | Posséder 64 lingots de cuivre 10 / 64"
            + " | Posséder 3 fragments de quartz 0 / 3";

    @Test
    void pickaxePlanShowsInThePanelAndBesideTheCraftingTable() throws Exception {
        // Slot 3 holds the 10 copper ingots that match the 10 / 64 in the lore, so the panel can
        // print 10/64 next to 0/3 for quartz.
        String out = Client.run(MiningTest.withModules("craft"), "connect roccaval.example", PICKAXE,
                "item 3 minecraft:copper_ingot 10 Lingot de cuivre", "tick 20", "hud", "menu craft", "screen", "quit");
        // The slice stops at the echo of "menu craft", so these checks see only the HUD dump and
        // not the crafting screen printed later.
        String hud = out.substring(out.indexOf("[HUD]"), out.indexOf("> menu craft"));
        assertTrue(hud.contains("Lingot de cuivre  10/64") && hud.contains("Fragment de Quartz  0/3"), hud);
        assertTrue(hud.contains("Manque 3 × Fragment de Quartz"), hud);
        String table = out.substring(out.indexOf("MenuScreen « Artisanat »"));
        assertTrue(table.contains("Calculateur · objectifs de ta pioche") && table.contains("3× Fragment de Quartz"), table);
    }

    @Test
    void enderChestIsRememberedAndCounted() throws Exception {
        Path dir = MiningTest.withModules("craft");
        // No copper is in the inventory in this run, so the 20 shown by the HUD can only come from
        // slot 0 of the chest opened after /ec.
        String out = Client.run(dir, "connect roccaval.example", PICKAXE, "/ec", "menu 3 Coffre",
                "slot 0 minecraft:copper_ingot 20 Lingot de cuivre", "tick 20", "key ESCAPE", "tick 12", "hud", "quit");
        assertTrue(out.contains("[envoyé au serveur] /ec"), out);
        assertTrue(out.contains("Lingot de cuivre  20/64"), out);
        // Whitespace is stripped so the check does not depend on how the JSON is indented; counts
        // are stored under the chest title, then under the item key.
        assertTrue(Client.read(dir, "zalsato_qolcraft.json").replaceAll("\\s", "").contains("\"Coffre\":{\"INGOT|cuivre\":20}"));
    }

    @Test
    void recipeShownInTheCraftingGridIsLearned() throws Exception {
        Path dir = MiningTest.withModules("craft");
        // Slot 0 shows the result; slots 1 and 5 hold copper. Counted from slot 1 on three
        // columns, they become cells 00 and 11, as the saved line shows.
        String out = Client.run(dir, "connect roccaval.example", "menu craft",
                "slot 0 minecraft:iron_ingot 1 Lingot spécial | Clic pour revenir",
                "slot 1 minecraft:copper_ingot 9 Lingot de cuivre", "slot 5 minecraft:copper_ingot 9 Lingot de cuivre",
                "tick 20", "quit");
        assertTrue(out.contains("[QoLCraft] Recette apprise : Lingot spécial"), out);
        assertTrue(Client.read(dir, "zalsato_qolcraft_recettes.txt")
                .contains("INGOT|special x1 = 00:INGOT|cuivre 11:INGOT|cuivre"));
    }

    @Test
    void whereIsMyItemFindsItInTheInventoryAndTheEnderChest() throws Exception {
        String out = Client.run("connect roccaval.example", "item 3 minecraft:copper_ingot 10 Lingot de cuivre",
                "/ec", "menu 3 Coffre", "slot 0 minecraft:copper_ingot 20 Lingot de cuivre", "tick 12", "key ESCAPE",
                // the hub; fold three sidebar sections so that the tools' pages show, open the search page
                "/qol", "wait 400", "click 25 181", "click 25 142", "click 25 43", "click 29 175", "wait 100",
                "click 150 46", "type cuivre", "screen", "quit");
        // The last screen dump is the search page after "cuivre" was typed.
        String page = out.substring(out.lastIndexOf("[écran]"));
        // With (?s) the dots span lines, so the pattern requires this order: the inventory section
        // with × 10, then the ender chest titled Coffre with × 20.
        assertTrue(page.matches("(?s).*Inventaire\n.*Lingot de cuivre\n.*× 10\n.*Ender chest \\(Coffre\\)\n.*Lingot de cuivre\n.*× 20\n.*"), page);
    }

    /**
     * Lays the cells out row by row on three columns: cell i gets i / 3 and i % 3, so cell 4 goes
     * to 1,1, and three cells fill only the first row.
     */
    private static CraftConfig.Recipe recipe(String result, int count, String... cells) {
        CraftConfig.Recipe r = new CraftConfig.Recipe();
        r.result = result;
        r.count = count;
        for (int i = 0; i < cells.length; i++) r.ingredients.add(new CraftConfig.Ingredient(i / 3, i % 3, cells[i]));
        return r;
    }

    @Test
    void plannerUsesStockCraftsTheRestAndListsWhatIsMissing() {
        // One b needs two a and one x. One craft of a needs one x and yields four a.
        Map<String, CraftConfig.Recipe> recipes = Map.of(
                "INGOT|b", recipe("INGOT|b", 1, "INGOT|a", "INGOT|a", "RAW|x"),
                "INGOT|a", recipe("INGOT|a", 4, "RAW|x"));
        // A mutable stock lets the check further down show that planning leaves the caller's map
        // unchanged.
        Map<String, Integer> stock = new HashMap<>(Map.of("INGOT|b", 1, "RAW|x", 1));
        // The goal asks for 3 b, of which 1 is in stock, and 2 z, for which no recipe exists.
        CraftPlanner.CraftPlan plan = CraftPlanner.plan(new HashMap<>(Map.of("INGOT|b", 3, "INGOT|z", 2)), stock, recipes);
        // 2 b to craft -> 4 a (one craft of 4) + 2 x; a needs 1 x; stock has 1 x.
        assertEquals(List.of(new CraftPlanner.CraftStep("INGOT|a", 1), new CraftPlanner.CraftStep("INGOT|b", 2)), plan.steps);
        // Two crafts of b use 2 x, and one craft of a uses 1 x; 3 needed minus 1 in stock leaves 2
        // missing.
        assertEquals(Map.of("RAW|x", 2), plan.rawMissing);
        // INGOT|z has no recipe and is listed apart from RAW|x, even though x has no recipe
        // either.
        assertEquals(Map.of("INGOT|z", 2), plan.specialMissing);
        assertEquals(Map.of("INGOT|b", 1, "RAW|x", 1), stock);
        // With 5 b in stock for a goal of 1, no step is needed and the plan counts as done.
        assertTrue(CraftPlanner.plan(Map.of("INGOT|b", 1), Map.of("INGOT|b", 5), recipes).done());
    }

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void plannerStopsAtARecipeCycleAndListsTheIngredientMissing() {
        // a block of nine ingots, and the ingot back from a block
        Map<String, CraftConfig.Recipe> recipes = Map.of(
                "BLOCK|fer", recipe("BLOCK|fer", 1, "INGOT|fer", "INGOT|fer", "INGOT|fer", "INGOT|fer", "INGOT|fer",
                        "INGOT|fer", "INGOT|fer", "INGOT|fer", "INGOT|fer"),
                "INGOT|fer", recipe("INGOT|fer", 9, "BLOCK|fer"));
        // The timeout above stops the test if planning loops through block to ingot to block.
        CraftPlanner.CraftPlan plan = CraftPlanner.plan(new HashMap<>(Map.of("BLOCK|fer", 1)), new HashMap<>(), recipes);
        // Only the block craft is planned; the ingots are not crafted back from a block, and all 9
        // are listed as missing.
        assertEquals(List.of(new CraftPlanner.CraftStep("BLOCK|fer", 1)), plan.steps);
        assertEquals(Map.of("INGOT|fer", 9), plan.specialMissing);
    }
}
