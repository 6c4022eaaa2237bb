/*
 * Checks the idle game module through scripted client runs on a config dir with that module on.
 * Tests open its hub page from PAGE, or its settings panel from SETTINGS. The server side is
 * stubbed with api lines given before the clicks or the connect that trigger the calls. After each
 * run the tests check the screen dumps, the echoed api requests and the idle save file. One test
 * calls SaveSigner directly to check its three verdicts on a save object.
 */
package fr.zalsato.qol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** BlokaMine Idle on its home server: the hub page, the save, the merchant, devices and the cloud save. */
class IdleTest {
    /** A config dir with the idle module on, and optionally an (unsigned) idle save. */
    private static Path dir(String save) throws Exception {
        // The main config turns only the idle module on; a given save is written as is, unsigned.
        Path dir = Client.dir();
        Files.writeString(dir.resolve("zalsato_qol.json"), "{\"modules\":{\"idle\":true}}");
        if (save != null) Files.writeString(dir.resolve("zalsato_qol_idle.json"), save);
        return dir;
    }

    /** Lines that open the hub's BlokaMine Idle page (the MODULES group folded so the JEUX group shows). */
    private static final String[] PAGE = {"connect roccaval.example", "/qol", "wait 400", "click 25 43", "click 40 196", "wait 400"};

    /**
     * Same joining as in the other test classes, done with Arrays.copyOf, which sizes the array
     * and copies the head in one call.
     */
    private static String[] with(String[] head, String... tail) {
        String[] all = java.util.Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    @Test
    void clickingTheBlockEarnsCoins() throws Exception {
        Path dir = dir(null);
        // One click on the block shows +1 and saves 1 coin.
        String out = Client.run(dir, with(PAGE, "click 356 120", "screen", "quit"));
        assertTrue(out.contains(" +1\n"), out);
        String save = Client.read(dir, "zalsato_qol_idle.json");
        assertTrue(save.contains("\"coins\": 1.0"), save);
    }

    @Test
    void hiringAWorkerCostsCoinsAndStartsProduction() throws Exception {
        Path dir = dir("{\"version\":9,\"coins\":100.0}");
        String out = Client.run(dir, with(PAGE, "screen", "click 65 190", "screen", "quit"));
        // The output is split at the echo of the hire click, giving the screens before and after
        // it.
        String before = out.substring(0, out.indexOf("> click 65 190")), after = out.substring(out.indexOf("> click 65 190"));
        assertTrue(before.contains("70,43 100") && before.contains("+0/s"), before);
        // Hiring costs 15 coins, leaving 85 of 100, and adds 0,2 coins a second.
        assertTrue(after.contains("70,43 85") && after.contains("+0,2/s"), after);
    }

    @Test
    void signedSaveReadsOkAfterARestartAndAnEditedOneIsTampered() throws Exception {
        Path dir = dir(null);
        // The first run signs and writes the save; the second reads it back and must still find it
        // untampered.
        Client.run(dir, "connect roccaval.example", "tick 3", "quit");
        Client.run(dir, "connect roccaval.example", "tick 3", "quit");
        String save = Client.read(dir, "zalsato_qol_idle.json");
        assertTrue(save.contains("\"sig\"") && save.contains("\"tampered\": false"), save);
        // Coins are changed in the file without signing it again, so the third run flags the save
        // as tampered.
        Files.writeString(dir.resolve("zalsato_qol_idle.json"), save.replaceFirst("\"coins\": [0-9.]+", "\"coins\": 5000.0"));
        Client.run(dir, "connect roccaval.example", "tick 3", "quit");
        assertTrue(Client.read(dir, "zalsato_qol_idle.json").contains("\"tampered\": true"));
    }

    @Test
    void saveSignerTellsSignedEditedAndUnsignedApart() throws Exception {
        JsonObject save = new JsonObject();
        save.addProperty("coins", 12.0);
        // An object with no signature counts as new, not bad.
        assertEquals("new", SaveSigner.verify(save));
        SaveSigner.sign(save);
        assertEquals("ok", SaveSigner.verify(save));
        assertTrue(save.has("sig"), "verify keeps the caller's signature");
        SaveSigner.sign(save);
        assertEquals("ok", SaveSigner.verify(save), "signing again replaces the old signature");
        save.addProperty("coins", 13.0);
        // Changing a signed field after signing makes the check fail.
        assertEquals("bad", SaveSigner.verify(save));
    }

    @Test
    void merchantCommandAnswersOnTheHomeServerOnly() throws Exception {
        String out = Client.run(dir(null), "connect roccaval.example", "/marchand", "connect autre.example", "/marchand", "quit");
        String home = out.substring(0, out.indexOf("> connect autre.example"));
        // The expected answer follows ExtraTicker.isHere() at check time, so the test holds
        // whether or not the merchant is present.
        assertTrue(home.contains(ExtraTicker.isHere() ? "est arrivé" : "n'est pas là. Prochain passage dans"), home);
        assertTrue(out.substring(out.indexOf("> connect autre.example")).contains("Le marchand ne vient que sur Zalsato"), out);
    }

    /** The page's ⚙ Réglages side panel, scrolled to its "Appareils" and "Partie" settings. */
    private static final String[] SETTINGS = with(PAGE, "click 90 20", "wait 300", "scroll 300 150 -12", "tick 2");

    @Test
    void deviceCodeIsShownAndAWrongCodeIsRefused() throws Exception {
        // The stubbed reply comes before the click that asks for a code, and the code it gives is
        // printed on the page.
        String out = Client.run(dir(null), with(SETTINGS, "api /device/code 200 {\"code\":\"12345678\",\"expiresMs\":43200000}",
                "click 260 120", "wait 800", "tick 2", "screen", "quit"));
        assertTrue(out.contains("[api] POST /device/code"), out);
        assertTrue(out.contains("appareil : 12345678 (valable"), out);

        Path dir = dir(null);
        // The claim is refused with status 400; its error text is shown, and no token reaches the
        // save.
        out = Client.run(dir, with(SETTINGS, "api /device/claim 400 {\"error\":\"Code inconnu ou expiré\"}",
                "click 378 140", "type 87654321", "key ENTER", "wait 800", "tick 2", "screen", "quit"));
        assertTrue(out.contains("[api] POST /device/claim {\"code\":\"87654321\""), out);
        assertTrue(out.contains("Code inconnu ou expiré"), out);
        // A refused claim must leave the save without a token.
        assertFalse(Client.read(dir, "zalsato_qol_idle.json").contains("\"token\""));
    }

    @Test
    void cloudSaveFromAnotherDeviceIsImportedThenClaimed() throws Exception {
        // The local save already has token t1. The first /idle/save reply offers a save from
        // another device at rev 5 with 777 coins, and the second, empty reply is for the later
        // call.
        Path dir = dir("{\"version\":9,\"coins\":42.0,\"token\":\"t1\"}");
        String out = Client.run(dir, "api /idle/save 200 {\"has\":true,\"mine\":false,\"rev\":5,\"data\":\"{\\\"version\\\":9,\\\"coins\\\":777.0}\"}",
                "api /idle/save 200 {}", "connect roccaval.example", "wait 3000", "tick 3", "wait 500", "tick 3", "wait 500", "tick 3", "quit");
        assertTrue(out.contains("partie récupérée depuis ton autre appareil"), out);
        String push = out.substring(out.indexOf("[api] POST /idle/save"));
        // The pushed save carries the imported 777 coins, with rev 6, one above the cloud's 5, and
        // asks to claim it.
        assertTrue(push.contains("777.0") && push.contains("\"rev\":6,\"claim\":true"), push);
        String save = Client.read(dir, "zalsato_qol_idle.json");
        // Locally the imported coins and rev 6 are kept, and token t1 is not overwritten by the
        // imported data.
        assertTrue(save.contains("\"coins\": 777.0") && save.contains("\"cloudRev\": 6") && save.contains("\"token\": \"t1\""), save);
    }

    @Test
    void resetAsksFirstAndOnlyConfirmErases() throws Exception {
        Path dir = dir("{\"version\":9,\"coins\":100.0}");
        // One reset is a click on the reset button, then a wait and a tick for the prompt.
        String[] reset = {"click 270 164", "wait 300", "tick 2"};
        // The script opens the settings further down (-14), resets and cancels (140,135), then
        // resets again and confirms (260,135), dumping the screen each time.
        String out = Client.run(dir, with(with(with(with(PAGE, "click 90 20", "wait 300", "scroll 300 150 -14", "tick 2"), reset),
                "screen", "click 140 135", "wait 300", "tick 2", "screen"), with(reset, "click 260 135", "wait 300", "tick 2", "screen", "quit")));
        // screens[1] is the prompt, screens[2] the page after cancelling with 100 coins kept, and
        // screens[3] the page after confirming with 0.
        String[] screens = out.split("\\[écran\\]");
        assertTrue(screens[1].contains("Effacer ta partie et repartir de zéro") && screens[1].contains("Confirmer"), screens[1]);
        assertTrue(screens[2].contains("70,43 100") && !screens[2].contains("Confirmer"), screens[2]);
        assertTrue(screens[3].contains("70,43 0\n"), screens[3]);
        assertTrue(Client.read(dir, "zalsato_qol_idle.json").contains("\"coins\": 0.0"));
    }

    @Test
    void serverSeasonIsAdoptedByAFreshSaveAndStartsANewGameOverAnOlderOne() throws Exception {
        Path dir = dir(null);
        // A save made offline after one click records season -2.
        Client.run(dir, with(PAGE, "click 356 120", "quit"));
        assertTrue(Client.read(dir, "zalsato_qol_idle.json").contains("\"season\": -2"));
        // The waits and ticks give the client time for its network calls after the connect.
        String[] online = {"connect roccaval.example", "wait 3000", "tick 3", "wait 500", "tick 3", "quit"};
        // A fresh save adopts season 2, keeps its coin, records no heritage and ends nothing on
        // the server.
        String out = Client.run(dir, with(new String[]{"api /idle/badges 200 {\"season\":2}"}, online));
        String save = Client.read(dir, "zalsato_qol_idle.json");
        assertTrue(save.contains("\"season\": 2") && save.contains("\"coins\": 1.0") && save.contains("\"heritageFrom\": 0"), save);
        assertTrue(out.contains("[api] POST /idle/s0") && !out.contains("/idle/end"), out);
        // Season 3 ends the season-2 game: coins reset to 0, heritageFrom is 2, the end is posted
        // for season 2, and the rewritten save is still signed.
        out = Client.run(dir, with(new String[]{"api /idle/badges 200 {\"season\":3}"}, online));
        save = Client.read(dir, "zalsato_qol_idle.json");
        assertTrue(save.contains("\"season\": 3") && save.contains("\"coins\": 0.0") && save.contains("\"heritageFrom\": 2"), save);
        assertTrue(save.contains("\"tampered\": false"), save);
        assertTrue(out.contains("[api] POST /idle/s0") && out.contains("[api] POST /idle/end {\"season\":2}"), out);
    }
}
