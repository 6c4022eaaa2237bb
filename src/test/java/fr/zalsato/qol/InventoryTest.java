/*
 * Runs three scripted client sessions and checks the text each Client.run call returns. Every
 * session turns on only the modules it needs, through MiningTest.withModules. The assertions find
 * each step by its echoed "> command" line and then look for the expected message or screen dump
 * after it. Order is checked by comparing indexOf positions.
 */
package fr.zalsato.qol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Inventory jobs: locked slots, sorting, scroll quests and the hidden pet (its commands, the pet no longer drawn). */
class InventoryTest {
    @Test
    void lockedSlotRefusesClicksAndDropsAndSortLeavesIt() throws Exception {
        // The point 134,180 is slot 0, where the 5 diamonds are drawn at 133,179 after sorting.
        // The middle click locks the slot and the plain click that follows is refused. After the
        // inventory is closed, Q tries to drop from it, and 265,26 is the sort click.
        String out = Client.run(MiningTest.withModules("slotlock", "invsort"), "connect roccaval.example",
                "item 0 minecraft:diamond 5 Diamant", "item 9 minecraft:stone 3 Pierre",
                "item 20 minecraft:diamond 2 Diamant", "menu inventory",
                "click 134 180 middle", "click 134 180", "key ESCAPE", "wait 900", "key Q",
                "menu inventory", "click 265 26", "screen", "quit");
        assertTrue(out.contains("[barre d'action] 🔒 Case verrouillée\n"), out);
        String refusal = "🔒 Case verrouillée · clic molette dessus pour la déverrouiller";
        // The refusal must come after the plain click and before ESCAPE. That ties it to the click
        // on the locked slot.
        assertTrue(out.indexOf(refusal, out.indexOf("> click 134 180\n")) < out.indexOf("> key ESCAPE"), out);
        // indexOf with a start offset gives -1 when nothing is found, so "> 0" checks that a
        // second refusal follows the Q drop.
        assertTrue(out.indexOf(refusal, out.indexOf("> key Q")) > 0, out);
        String sorted = out.substring(out.indexOf("✔ Rangé (type)."));
        // After sorting by type, the locked slot 0 keeps its 5 diamonds at 133,179 while the 2
        // from slot 20 land at 151,121. The sort neither filled nor emptied the locked slot.
        assertTrue(sorted.contains("151,121 [item] 2 Diamant") && sorted.contains("133,179 [item] 5 Diamant"), sorted);
    }

    @Test
    void scrollObjectivesShowAndTheirCompletionIsAnnounced() throws Exception {
        // The text after " | " is the scroll's objective line, with progress "done / goal" written
        // with spaces as thousands separators.
        String scroll = "item 4 minecraft:paper 1 Parchemin de quête | • Miner des blocs (";
        String out = Client.run(MiningTest.withModules("quetes"), "connect roccaval.example",
                scroll + "1 200 / 4 000)", "tick 25", "hud", "/qol quetes liste",
                scroll + "4 000 / 4 000)", "tick 25", "/qol quetes son",
                "item 5 minecraft:paper 1 Parchemin | • Tuer des zombies (0 / 5)", "tick 25",
                "item 5 minecraft:paper 1 Parchemin | • Tuer des zombies (5 / 5)", "tick 25",
                "/qol quetes onoff", "hud", "quit");
        // 4 000 − 1 200 = 2 800 remaining, expected both in the HUD panel and in the liste output.
        assertTrue(out.contains("Quêtes · 0 finie sur 1") && out.contains("Miner des blocs  reste 2 800"), out);
        assertTrue(out.contains("• Miner des blocs 1 200/4 000 · reste 2 800"), out);
        assertTrue(out.contains("[Quêtes] ✔ Objectif terminé : Miner des blocs"), out);
        assertTrue(out.contains("Message quand un objectif est terminé : désactivé."), out);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of occurrences. Only the mining completion is announced, because the zombie one
        // comes after "son" turned the message off.
        assertEquals(1, out.split("Objectif terminé", -1).length - 1, out);
        // Once onoff hides the panel, the last HUD dump must not mention Quêtes.
        assertTrue(out.contains("Panneau des quêtes masqué.") && !out.substring(out.lastIndexOf("[HUD]")).contains("Quêtes"), out);
    }

    @Test
    void petCommandsCheckTheRadiusAndTheChosenPetIsNoLongerDrawn() throws Exception {
        Path dir = MiningTest.withModules("pet");
        // Radii 1 and 65 fall outside the accepted 2..64 and are refused, while 10 is kept. liste
        // and the first choisir run with no creature near. The wolf is added before the second
        // choisir, which picks it.
        String out = Client.run(dir, "connect roccaval.example", "/mpet rayon 1", "/mpet rayon 65",
                "/mpet rayon 10", "/mpet liste", "/mpet choisir", "/mpet oublier", "key H",
                "entity minecraft:wolf 2 65 0 Rex", "world", "/mpet choisir", "world", "quit");
        assertTrue(out.contains("L'entier doit être au moins 2, trouvé 1"), out);
        assertTrue(out.contains("L'entier doit être au plus 64, trouvé 65"), out);
        assertTrue(out.contains("[Pet] Les pets à moins de 10 blocs de toi sont cachés."), out);
        assertTrue(out.contains("[Pet] Aucune créature à moins de 8 blocs."), out);
        assertTrue(out.contains("[Pet] Aucune créature trouvée : regarde ton pet"), out);
        assertTrue(out.contains("[Pet] Pet oublié."), out);
        assertTrue(out.contains("[Pet] Aucun pet trouvé près de toi"), out);
        assertTrue(Client.read(dir, "zalsato_pet.json").contains("\"radius\": 10"));
        // frames[0] is everything before the first world dump. frames[1] is the dump before the
        // wolf is chosen and frames[2] the one after, where the wolf must be gone.
        String[] frames = out.split("\\[monde\\]");
        assertTrue(frames[1].contains("entité minecraft:wolf « Rex »") && !frames[2].contains("wolf"), out);
    }
}
