/*
 * Checks the hub's TCG page against queued site answers. run builds the state from STATE plus a
 * cards fragment and queues it for both /tcg/ping and /tcg/me. It then opens the page, appends the
 * test's own lines and ends with quit. The collection test reads the bundled cards.txt, so its
 * expected totals follow the catalogue.
 */
package fr.zalsato.qol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Zalsato TCG in the hub: the collection from the local catalogue, opening a pack, a refused action. */
class TcgTest {
    /**
     * STATE has no closing brace so that fields can be added before closing it. run with
     * ",\"cards\":\"stone:0:0:2\"" gives ...,"opened":3,"cards":"stone:0:0:2"}.
     */
    private static final String STATE = "{\"stock\":1,\"max\":5,\"nextMs\":60000,\"blocks\":0,\"blocksPer\":100,\"golden\":0,\"pity\":0,\"dust\":0,\"opened\":3";

    /** The site's state (ping and /tcg/me answered, so the ping loop stays quiet), then the hub's Zalsato TCG page. */
    private static String run(String cards, String... lines) throws Exception {
        Path dir = Client.dir();
        Files.writeString(dir.resolve("zalsato_qol.json"), "{\"modules\":{\"tcg\":true}}");
        String state = STATE + cards + "}";
        List<String> all = new java.util.ArrayList<>(List.of("api /tcg/ping 200 " + state, "api /tcg/me 200 " + state,
                "connect roccaval.example", "/qol", "wait 400", "click 25 43", "click 40 208", "wait 1000", "tick 3"));
        all.addAll(List.of(lines));
        all.add("quit");
        return Client.run(dir, all.toArray(String[]::new));
    }

    @Test
    void collectionListsTheCatalogueCards() throws Exception {
        // Blank lines and lines starting with # are skipped. The third ";" field is the category,
        // and the blocs ones are counted for the expected Blocs total.
        List<String> catalogue = Files.readAllLines(Path.of("src/main/resources/assets/zalsato_qol/tcg/cards.txt")).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).toList();
        long blocks = catalogue.stream().filter(l -> l.split(";")[2].equals("blocs")).count();
        // The owned stone card comes from the cards fragment, and the click at 259,71 opens the
        // collection that is dumped afterwards.
        String out = run(",\"cards\":\"stone:0:0:2\"", "screen", "click 259 71", "wait 400", "tick 2", "screen");
        assertTrue(out.contains("Cartes découvertes"), out);
        assertTrue(out.contains("1 / " + catalogue.size()), out);
        String collection = out.substring(out.indexOf("> click 259 71"));
        assertTrue(collection.contains("Blocs : 1 / " + blocks), collection);
        assertTrue(collection.contains("block.minecraft.stone") && collection.contains("×2"), collection);
        // Cards not owned yet still appear with their number and a ?.
        assertTrue(collection.contains("#0002") && collection.contains("?"), "cards not owned yet are listed hidden");
    }

    @Test
    void openingAPackSendsOpenAndShowsTheCardsOfTheAnswer() throws Exception {
        // The open answer nests a full STATE: the first closing brace ends the state object and
        // the second ends the answer.
        String out = run("", "api /tcg/open 200 {\"cards\":[{\"id\":\"diamond_ore\",\"rar\":3,\"isNew\":true}],\"golden\":false,\"state\":" + STATE + "}}",
                "click 246 192", "wait 1500", "tick 3", "click 213 249", "wait 1000", "tick 3", "screen",
                "click 180 226", "wait 1500", "tick 3", "screen");
        assertTrue(out.contains("[api] POST /tcg/open {\"v\":"), out);
        String shown = out.substring(out.lastIndexOf("[écran]"));
        // The answer's diamond_ore with rar 3 must show as #0004, Légendaire and NOUVEAU.
        assertTrue(shown.contains("NOUVEAU") && shown.contains("#0004") && shown.contains("Légendaire"), shown);
    }

    @Test
    void aRefusedActionShowsTheSiteMessage() throws Exception {
        String out = run("", "api /tcg/open 400 {\"error\":\"Pas assez de poussière\"}",
                "click 246 192", "wait 1500", "tick 3", "scroll 250 150 -20", "tick 3", "screen");
        // A 400 answer shows the site's error text after ⚠.
        assertTrue(out.contains("⚠ Pas assez de poussière"), out);
    }

    @Test
    void aDuelsNotesShowOnceWhenItsResultIsClosed() throws Exception {
        String info = "api /tcg/duel/info 200 {\"history\":[],\"rule\":{\"n\":\"Classique\",\"d\":\"Aucune\",\"id\":\"aucune\"},\"deck\":\"stone:0:0\","
                + "\"rating\":1000,\"wins\":0,\"duels\":0,\"today\":0,\"max\":5,\"pool\":3,\"avail\":3,\"nextMs\":0}";
        String duel = "api /tcg/duel 200 {\"rounds\":[],\"opp\":{\"name\":\"Kira\"},\"won\":true,\"sa\":1,\"sb\":0,\"rule\":{\"n\":\"Classique\"},"
                + "\"dust\":5,\"delta\":10,\"rating\":1010,\"notes\":[\"Quête terminée : Gagner un duel\"]}";
        // ARÈNE tab, COMBATTRE, then the result's Fermer. The answer is taken at the first frame after it comes (the
        // click's or the first wait's), and the duel's intro lasts 1400 ms from that frame.
        String out = run(",\"cards\":\"stone:0:0:2\"", info, info, "click 190 50", "wait 800", "tick 3", duel, "click 240 137",
                "wait 1500", "wait 2000", "tick 3", "screen", "click 213 158", "wait 400", "screen");
        // The quest note must not appear before Fermer is clicked at 213,158. After it, the note
        // shows, and the split count checks it shows only once.
        assertTrue(out.contains("VICTOIRE !") && !out.substring(0, out.indexOf("> click 213 158")).contains("Quête terminée !"), out);
        assertTrue(after(out).contains("Quête terminée !") && after(out).contains("Gagner un duel"), out);
        assertEquals(1, out.split("Quête terminée !", -1).length - 1, out);
    }

    /**
     * Everything from the last echoed screen command, which is the dump taken after Fermer.
     */
    private static String after(String out) {
        return out.substring(out.lastIndexOf("> screen"));
    }
}
