/*
 * Drives the mod's hub screen and its pages through a scripted client, and checks the text log
 * that Client.run returns. Each script is a list of commands: connect, chat commands, clicks at
 * screen coordinates, keys, waits, fake API routes and screen or HUD dumps. Scripts are built by
 * joining fixed prefixes (OPEN, FOLD_MODULES, SETTINGS) with with(). Assertions cut the log at the
 * echoed "> command" lines, so each check only sees output from a given step onward. Tests that
 * need saved state share a Client.dir() directory between runs or read its config files back
 * through json(); the click coordinates depend on which sidebar groups are folded first.
 */
package fr.zalsato.qol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import org.junit.jupiter.api.Test;

/** The hub (/qol, Right Shift) and its pages, driven as a player does. */
class HubTest {
    /** Opens the hub; the hub ignores clicks for ~0.3 s after it opens. */
    private static final String[] OPEN = {"connect roccaval.example", "/qol", "wait 400"};
    /** With MODULES folded, the INFOS rows: Nouveautés 109, Vote 121, Wiki 133, Commandes 145, Raccourcis 157. */
    private static final String FOLD_MODULES = "click 25 43";

    /**
     * Builds a new array holding head's items followed by tail's, leaving both inputs as they are.
     * For example, with({"a","b"}, "c") gives {"a","b","c"}. Nesting it, as in with(with(OPEN,
     * SETTINGS), ...), builds scripts from three parts.
     */
    private static String[] with(String[] head, String... tail) {
        String[] all = new String[head.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    /**
     * Reads the named file from the run directory and parses it with Gson; getAsJsonObject throws
     * if the file's top level is not a JSON object.
     */
    private static JsonObject json(Path dir, String file) throws Exception {
        return JsonParser.parseString(Client.read(dir, file)).getAsJsonObject();
    }

    /** The page after the last `screen` line. */
    private static String after(String out, String marker) {
        // Starts at the last occurrence of the marker and keeps the marker itself. If the marker
        // is absent, lastIndexOf gives -1 and substring throws, so the test errors instead of
        // failing an assertion.
        return out.substring(out.lastIndexOf(marker));
    }

    @Test
    void hubOpensByCommandAndByRightShift() throws Exception {
        // The first "hud" dump comes before the hub is ever opened, and the second comes after
        // /qol and Escape, so the two dumps show the join hint before and after.
        String out = Client.run("connect roccaval.example", "hud", "/qol", "screen", "key ESCAPE", "screen", "hud",
                "key key.zalsato_qol.hub", "screen", "quit");
        // The join hint asks to open the hub; once it was open, the hint is gone.
        assertTrue(out.substring(0, out.indexOf("> /qol")).contains("pour ouvrir le hub (ou tape /qol)"), out);
        // The last "[HUD]" dump is the one taken after the hub was opened once, so the hint must
        // be gone from it.
        assertFalse(after(out, "[HUD]").contains("pour ouvrir le hub"), out);
        assertTrue(out.contains("[écran] QoLScreen « Zalsato QoL »"), out);
        assertTrue(out.contains("Modules · Favoris"), out);
        // This is the dump taken after Escape, showing that the hub closed.
        assertTrue(out.contains("[écran] aucun"), out);
        assertTrue(after(out, "> key key.zalsato_qol.hub").contains("QoLScreen"), out);
    }

    @Test
    void menuTabOnChatAndInventoryOpensTheHubWhoseCloseTabSlidesBack() throws Exception {
        // The tab is at the middle of the right edge (x 413..427, y 107..133); the hub's close tab left of x 8.
        String out = Client.run(with(OPEN, FOLD_MODULES, "click 40 145", "wait 300", "click 150 104", "screen",
                "menu inventory", "screen", "click 420 120", "wait 400", "screen", "click 4 120", "wait 300", "screen",
                "quit"));
        // Clicking the command row at 150,104 on the Commandes page opens the chat. The slice ends
        // at "> menu inventory", so the ☰ check on the next line only covers the chat screen.
        String chat = after(out, "> click 150 104");
        chat = chat.substring(0, chat.indexOf("> menu inventory"));
        // The point 417,116 lies inside the tab's area of x 413..427 and y 107..133.
        assertTrue(chat.contains("[écran] ChatScreen") && chat.contains("417,116 ☰"), out);
        assertTrue(after(out, "> menu inventory").contains("417,116 ☰"), out);
        assertTrue(after(out, "> click 420 120").contains("[écran] QoLScreen"), out);
        assertTrue(after(out, "> click 4 120").contains("[écran] InventoryScreen"), out);
        // A fresh directory with menuTab set to false is written before the run starts. The client
        // therefore reads the setting at launch, and a click where the tab would be leaves the
        // inventory open.
        Path dir = Client.dir();
        Files.writeString(dir.resolve("zalsato_qol.json"), "{\"menuTab\": false}");
        String off = Client.run(dir, "connect roccaval.example", "menu inventory", "screen", "click 420 120", "screen",
                "quit");
        assertTrue(off.contains("[écran] InventoryScreen") && !off.contains("☰") && !off.contains("QoLScreen"), off);
    }

    @Test
    void nullProfileOrSessionInTheConfigKeepsItsOtherSettings() throws Exception {
        // Null entries inside profiles and sessions must not make the client drop the whole file.
        // The missing ☰ proves that menuTab false was still applied.
        Path dir = Client.dir();
        Files.writeString(dir.resolve("zalsato_qol.json"),
                "{\"menuTab\": false, \"profiles\": {\"Vide\": null}, \"sessions\": [null]}");
        String out = Client.run(dir, "connect roccaval.example", "menu inventory", "screen", "quit");
        assertTrue(out.contains("[écran] InventoryScreen") && !out.contains("☰"), out);
    }

    @Test
    void moduleSwitchAndFavouriteAreSavedAndItsPanelShows() throws Exception {
        // The right click on the same point as the switch toggles the favourite heart, not the
        // switch.
        Path dir = Client.dir();
        // Économie category, then the Argent card's switch (left) and its heart (right click).
        String out = Client.run(dir, with(OPEN, "click 40 104", "click 400 70", "click 400 70 right", "key ESCAPE",
                "hud", "quit"));
        JsonObject config = json(dir, "zalsato_qol.json");
        assertTrue(config.getAsJsonObject("modules").get("eco").getAsBoolean(), out);
        // Gson's toString gives compact JSON, so a single favourite must be saved as exactly
        // ["eco"].
        assertEquals("[\"eco\"]", config.get("favorites").toString());
        // The last HUD dump is taken after Escape, so the Argent panel shows on the HUD itself.
        assertTrue(after(out, "[HUD]").contains("Argent"), out);
    }

    @Test
    void steppedSettingStaysInsideItsBounds() throws Exception {
        // Both drags start at x 300 on the track. The first ends past its right end (420 > 401)
        // and the second before its left end (20 < 112), so each must clamp to a bound.
        Path dir = Client.dir();
        // Argent's detail: "Pause non comptée après" 10..300 s; its track is at y 134, x 112..401.
        String out = Client.run(dir, with(OPEN, "click 40 104", "click 300 100", "wait 300",
                "drag 300 134 420 134", "screen", "drag 300 134 20 134", "screen", "quit"));
        assertTrue(after(out, "> drag 300 134 420").contains(" 300 s"), out);
        assertTrue(after(out, "> drag 300 134 20").contains(" 10 s"), out);
        // The setting is saved in the module's own file, and the value kept is the last drag's,
        // 10.
        assertEquals(10, json(dir, "zalsato_eco.json").get("idleSeconds").getAsInt());
    }

    @Test
    void commandRowOpensTheChatPrefilled() throws Exception {
        // Enter on the prefilled chat sends the text, which the log shows as sent to the server.
        String out = Client.run(with(OPEN, FOLD_MODULES, "click 40 145", "wait 300", "click 150 104", "screen",
                "key ENTER", "quit"));
        assertTrue(out.contains("/spawn"), out);
        assertTrue(out.contains("[écran] ChatScreen"), out);
        assertTrue(out.contains("[envoyé au serveur] /spawn"), out);
    }

    @Test
    void shortcutRebindsAndEscapeCancels() throws Exception {
        // "Modifier le HUD" (J) row at y 96 gets U; the K row at y 50 is started then cancelled with Escape.
        String out = Client.run(with(OPEN, FOLD_MODULES, "click 40 157", "wait 300", "click 359 96", "screen",
                "key U", "click 359 50", "key ESCAPE", "screen", "key ESCAPE", "key U", "screen", "quit"));
        // This prompt appears while a row waits for a key after its button was clicked.
        assertTrue(out.contains("Appuie sur une touche…"), out);
        // The last "> key ESCAPE" is the second Escape, which closes the hub. The slice after it
        // covers "key U" and the final dump.
        String page = after(out, "> key ESCAPE");
        // The slice runs from the K row's click up to the second Escape. It holds the dump after
        // the first Escape, where J is rebound to U, K is unchanged and the hub is still open.
        String keys = out.substring(out.indexOf("> click 359 50"), out.lastIndexOf("> key ESCAPE"));
        assertTrue(keys.contains("359,96 U") && keys.contains("359,50 K") && keys.contains("QoLScreen"), keys);
        // U now opens the HUD editor, so the rebind took effect outside the hub.
        assertTrue(page.contains("HudEditorScreen"), page);
    }

    /** Réglages: fold MODULES, CLASSEMENTS, JEUX and OUTILS; the Réglages row is then at y 208. */
    private static final String[] SETTINGS = {FOLD_MODULES, "click 25 58", "click 25 160", "click 25 175", "click 40 209",
            "wait 300"};

    @Test
    void themePickedOnSettingsIsSavedAndHalloweenWaitsForItsSeason() throws Exception {
        // The click at 250,80 on the Réglages page picks the Nether theme, which then shows at
        // 239,93.
        Path dir = Client.dir();
        String out = Client.run(dir, with(with(OPEN, SETTINGS), "screen", "click 250 80", "key ESCAPE",
                "/qol halloween on", "quit"));
        assertTrue(out.contains("Thème") && out.contains("239,93 Nether"), out);
        assertEquals("nether", json(dir, "zalsato_qol.json").get("theme").getAsString());
        // In October and November the Halloween theme is allowed, so assumeTrue aborts the test
        // there instead of failing it. The checks before it still run in every month.
        int month = LocalDate.now().getMonthValue();
        assumeTrue(month != 10 && month != 11);
        assertTrue(out.contains("Le thème Halloween n'est disponible qu'en octobre et en novembre."), out);
    }

    @Test
    void updateCheckShowsErrorThenNewVersionAnnouncedUntilIgnored() throws Exception {
        // The first route answers /version with HTTP 500, so "/qol maj" reports the error before
        // the hub is opened. A later route serves 9.9.9 for the button clicked at 150,188 after
        // scrolling the Réglages page.
        Path dir = Client.dir();
        String[] start = with(new String[] {"connect roccaval.example", "api /version 500 {}", "/qol maj", "wait 1500",
                "/qol", "wait 400"}, SETTINGS);
        // After the check finds 9.9.9, the first reconnect must announce it. "/qol maj ignorer"
        // then skips it, so the second reconnect must not.
        String out = Client.run(dir, with(start, "scroll 250 150 -40", "screen", "api /version 200 {\"version\":\"9.9.9\"}",
                "click 150 188", "wait 1500", "screen", "key ESCAPE", "disconnect", "connect roccaval.example",
                "/qol maj ignorer", "disconnect", "connect roccaval.example", "quit"));
        assertTrue(out.contains("Recherche d'une mise à jour…"), out);
        assertTrue(out.contains("Site injoignable (HTTP 500)."), out);
        assertTrue(out.contains("Version 9.9.9 disponible sur le site du mod"), out);
        String announce = "Zalsato QoL 9.9.9 est disponible (tu as la ";
        // Counts occurrences by splitting. Pattern.quote escapes the "(" in the text, and the
        // limit of -1 keeps trailing empty pieces. For example, "xAyA" split on "A" gives
        // ["x","y",""], and 3 - 1 = 2.
        assertEquals(1, out.split(java.util.regex.Pattern.quote(announce), -1).length - 1, out);
        assertTrue(out.contains("Version 9.9.9 ignorée : plus de rappel à la connexion."), out);
        // Ignoring a version saves it in the main config, which is what keeps later connections
        // quiet.
        assertEquals("9.9.9", json(dir, "zalsato_qol.json").get("skippedVersion").getAsString());
    }

    @Test
    void versionsCompareByNumberPerPart() {
        // Parts compare as numbers, not as text, so 10 > 9 even though "10" sorts before "9" as a
        // string.
        assertTrue(ModInfo.compareVersions("2.1.10", "2.1.9") > 0);
        // A version with fewer parts ranks lower here: 2.1 is below 2.1.1.
        assertTrue(ModInfo.compareVersions("2.1", "2.1.1") < 0);
        // A "-beta" suffix does not change the result, so 2.1.16-beta equals 2.1.16.
        assertEquals(0, ModInfo.compareVersions("2.1.16-beta", "2.1.16"));
        assertTrue(ModInfo.compareVersions("10.0.0", "9.9.9") > 0);
    }

    @Test
    void newsPageOpensByCommand() throws Exception {
        String out = Client.run("connect roccaval.example", "/qol nouveautes", "wait 300", "screen", "quit");
        assertTrue(out.contains("QoLScreen") && out.contains("ta version") && out.contains("NOUVEAU"), out);
    }

    @Test
    void feedbackRefusesAShortMessage() throws Exception {
        // "court" has 5 characters, under the 10-character minimum, so the send at 100,195 must be
        // refused.
        String out = Client.run("connect roccaval.example", "/qol avis", "wait 400", "click 200 100", "type court",
                "click 100 195", "screen", "quit");
        assertTrue(out.contains("[écran] FeedbackScreen « Donner mon avis »"), out);
        assertTrue(out.contains("Écris un peu plus (10 caractères au moins)."), out);
        // With no "Merci", nothing was reported as sent.
        assertFalse(out.contains("Merci"), out);
    }

    @Test
    void feedbackIsPostedToTheSiteAddressAndARefusalShows() throws Exception {
        // The first send runs before any /feedback route exists and gets a 404. After "api
        // /feedback 200 {}" is registered, the second send must succeed.
        String out = Client.run("connect roccaval.example", "/qol avis", "wait 400", "click 200 100",
                "type Le hub oublie ma recherche.", "click 100 195", "wait 500", "screen", "api /feedback 200 {}",
                "click 100 195", "wait 500", "screen", "quit");
        assertTrue(out.contains("Envoi impossible (erreur 404). Essaie « Sur le site… »."), out);
        String sent = after(out, "> api /feedback");
        // The form is posted with its name, a Bug type and the player's name.
        assertTrue(sent.contains("[api] POST /feedback form-name=retours&type=Bug&pseudo=Joueur"), out);
        assertTrue(sent.contains("[chat] [Zalsato QoL] ✔ Merci ! Ton message est bien parti."), out);
        // A successful send closes the feedback screen.
        assertTrue(sent.contains("[écran] aucun"), out);
    }

    @Test
    void voteReminderPageSitesAndCountdown() throws Exception {
        // The vote page lists the sites. "/qol vote 1" opens site 1, "fait" starts its countdown,
        // and 3 is rejected because the argument's upper bound is 2.
        String out = Client.run("connect roccaval.example", "/qol vote", "wait 300", "screen", "key ESCAPE",
                "/qol vote 1", "/qol vote 1 fait", "/qol vote 3", "quit");
        assertTrue(out.contains("Voter pour Zalsato") && out.contains("Site 2"), out);
        assertTrue(out.contains("[lien ouvert] https://serveur-prive.net/"), out);
        assertTrue(out.contains("Compte à rebours du Site 1 lancé : prochain rappel dans 1h 30min 00s."), out);
        assertTrue(out.contains("L'entier doit être au plus 2, trouvé 3"), out);
    }

    @Test
    void wikiErrorThenMirrorThenLocalCopyAfterRestart() throws Exception {
        // The mirror route serves one page, Règles, as a single text block.
        Path dir = Client.dir();
        String mirror = "api /wiki 200 {\"pages\":[{\"title\":\"Règles\",\"blocks\":[{\"kind\":\"TEXT\",\"text\":\"Pas de triche ici\"}]}]}";
        // Wiki row at y 133; "Actualiser" at 212,213.
        String first = Client.run(dir, with(OPEN, FOLD_MODULES, "click 40 133", "wait 1500", "screen", mirror,
                "click 230 217", "wait 1500", "screen", "quit"));
        // The first open has no /wiki route, so the page shows an HTTP error. The refresh after
        // the route is added must then show the served text as a backup copy.
        assertTrue(first.contains("Wiki injoignable : erreur HTTP"), first);
        assertTrue(after(first, "> screen").contains("Pas de triche ici"), first);
        assertTrue(after(first, "> screen").contains("Copie de secours"), first);
        // The folded groups are kept in the config: MODULES stays folded after the restart.
        String second = Client.run(dir, with(OPEN, "click 40 133", "wait 1500", "screen", "quit"));
        assertTrue(after(second, "> screen").contains("Pas de triche ici"), second);
        assertTrue(after(second, "> screen").contains("Copie locale du"), second);
    }

    @Test
    void texturePacksPageListsTheServedPacks() throws Exception {
        // The route answers with one served pack. The page must list it beside BlackInPack V.2 and
        // show its author and an Installer button.
        String out = Client.run(with(OPEN, "api /packs 200 [{\"id\":\"p1\",\"name\":\"Pack Lumière\",\"author\":\"Kira\",\"size\":2048}]",
                FOLD_MODULES, "click 25 58", "click 25 160", "click 40 187", "wait 1000", "screen", "quit"));
        assertTrue(out.contains("[api] GET /packs"), out);
        assertTrue(out.contains("BlackInPack V.2") && out.contains("Pack Lumière") && out.contains("par Kira"), out);
        assertTrue(out.contains("Installer"), out);
    }

    @Test
    void prestigeIngotRowNeedsTheTierWordAsAWholeWord() throws Exception {
        // Setting prestige 1 in the config before launch makes the Prestige page check for the
        // tier's ingot.
        Path dir = Client.dir();
        Files.writeString(dir.resolve("zalsato_qol.json"), "{\"prestige\":1}");
        // Prestige row at y 211 with MODULES, CLASSEMENTS and JEUX folded.
        String out = Client.run(dir, with(OPEN, "item 0 minecraft:iron_ingot 1 Lingot d'Astrallyth", FOLD_MODULES,
                "click 25 58", "click 25 160", "click 40 211", "screen", "item 1 minecraft:iron_ingot 1 Lingot Astral", "screen", "quit"));
        // The first dump holds only the ingot whose name contains "Astral" inside a longer word,
        // so the row must not get a ✔. Giving a "Lingot Astral" item adds the tick in the last
        // dump.
        String first = out.substring(out.indexOf("> screen"), out.lastIndexOf("> screen"));
        assertTrue(first.contains(" 1 lingot Astral") && !first.contains("✔ 1 lingot Astral"), out);
        assertTrue(after(out, "> screen").contains("✔ 1 lingot Astral"), out);
    }

    @Test
    void activePacksAndARebindStayAfterARestart() throws Exception {
        Path dir = Client.dir();
        // The list route points Sombre to /packs/sombre.zip, and the next route serves that zip.
        // The sha256 value belongs to the served test content.
        String list = "api /packs 200 [{\"id\":\"blackinpack-sombre\",\"name\":\"Sombre\",\"url\":\"/packs/sombre.zip\","
                + "\"sha256\":\"74482bf8f636e4c6581796ca19a53cc969f7f9b746fcf00fa7b66166f0c08bf8\"}]";
        // Raccourcis: "Modifier le HUD" (J) gets U; Packs: BlackInPack's "Activer" (327,129), then Sombre's "Installer" (321,197).
        String first = Client.run(dir, with(OPEN, list, "api /packs/sombre.zip 200 sombre", FOLD_MODULES, "click 25 58",
                "click 25 160", "click 40 133", "wait 300", "click 359 96", "key U", "click 40 187", "wait 300",
                "click 327 129", "click 321 197", "wait 1000", "quit"));
        // Each activation logs the new pack order: first only the built-in pack is on, then
        // Sombre's zip is placed before it.
        assertTrue(first.contains("[packs] vanilla, zalsato_qol:blackinpack\n"), first);
        assertTrue(first.contains("[packs] vanilla, file/blackinpack-sombre.zip, zalsato_qol:blackinpack\n"), first);
        // After the restart: both still active; "Désactiver" on each (327,129 and 379,201); U still opens the HUD editor.
        String second = Client.run(dir, with(OPEN, list, "click 40 187", "wait 300", "screen", "click 327 129",
                "click 379 201", "screen", "key ESCAPE", "key U", "screen", "quit"));
        // The log before the first "> connect" covers the launch, so the packs must be restored
        // from the saved config before any server is joined.
        String start = second.substring(0, second.indexOf("> connect"));
        assertTrue(start.contains("[packs] vanilla, file/blackinpack-sombre.zip, zalsato_qol:blackinpack\n"), second);
        // This dump is taken before any Désactiver click, so both packs must still show as active.
        String page = second.substring(second.indexOf("> screen"), second.indexOf("> click 327 129"));
        assertTrue(page.contains("294,92 Actif") && page.contains("299,197 ✔ Actif"), page);
        // After the second Désactiver only vanilla remains.
        assertTrue(second.contains("> click 379 201\n[packs] vanilla\n"), second);
        String off = second.substring(second.indexOf("> click 379 201"), second.indexOf("> key ESCAPE"));
        // The Activer button coming back on both rows shows that the page matches the pack list.
        assertTrue(off.contains("327,129 Activer") && off.contains("327,197 Activer"), off);
        // The U binding from the first run still opens the HUD editor after the restart.
        assertTrue(after(second, "> key U").contains("HudEditorScreen"), second);
    }
}
