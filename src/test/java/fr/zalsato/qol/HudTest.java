/*
 * Checks the HUD through scripted client runs. Most tests start from DISPLAY, add clicks on the
 * hub's switches, and send ESCAPE to leave the hub. They then slice the captured output between
 * echoed commands or HUD markers and check each part. The tests cover optional panels, the editor
 * and profiles, the notification fallback, streamer mode, the broadcast banner, and a dev property
 * that makes the client cycle through its pages.
 */
package fr.zalsato.qol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** The HUD: panels, editor and profiles, notifications, streamer mode, broadcast banner, dev cycle. */
class HudTest {
    /** Hub > Affichage; the cards' switches: coords 246,70, fps 400,70, notify 246,134, notes 400,134, streamer 246,198. */
    private static final String[] DISPLAY = {"connect roccaval.example", "/qol", "wait 400", "click 40 80"};

    /**
     * Copies head then tail into one array, so a shared prefix is never changed by a test.
     */
    private static String[] with(String[] head, String... tail) {
        String[] all = new String[head.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    /**
     * Starts at the last marker so a check sees only the final dump, not earlier ones.
     */
    private static String after(String out, String marker) {
        return out.substring(out.lastIndexOf(marker));
    }

    @Test
    void coordinatesFpsAndNotesPanelsPrintOnlyWithTheirModulesOn() throws Exception {
        // The first hud runs with default modules; the hub is then reopened to switch on
        // coordinates, FPS and notes before the second hud.
        String out = Client.run(with(DISPLAY, "key ESCAPE", "hud", "/qol", "wait 400", "click 40 80", "click 246 70",
                "click 400 70", "click 400 134", "key ESCAPE", "hud", "quit"));
        // Everything from the first HUD marker up to the last one is the dump taken before the
        // three switches.
        String before = out.substring(out.indexOf("[HUD]"), out.lastIndexOf("[HUD]"));
        assertFalse(before.contains("XYZ") || before.contains("FPS") || before.contains("Pense-bête"), before);
        String hud = after(out, "[HUD]");
        // A client that has not moved reports 0 65 0 and faces south.
        assertTrue(hud.contains("8,177 XYZ 0  65  0") && hud.contains("Direction Sud (+Z)"), hud);
        assertTrue(hud.contains("60 FPS"), hud);
        assertTrue(hud.contains("📝 Pense-bête"), hud);
    }

    @Test
    void editorMovesAPanelAndProfilesCycle() throws Exception {
        // J with no screen open; the coordinates panel is dragged from the bottom left towards the middle.
        String out = Client.run(with(DISPLAY, "click 246 70", "key ESCAPE", "key J", "wait 300", "screen",
                "drag 20 187 220 107", "key ESCAPE", "hud", "key key.zalsato_qol.profile", "key J", "wait 300",
                "click 200 202", "screen", "quit"));
        assertTrue(out.contains("[écran] HudEditorScreen « Modifier le HUD »") && out.contains("Profil : Minage"), out);
        // Only the dump taken after the drag and before the profile key is checked here.
        String hud = out.substring(out.indexOf("> hud"), out.indexOf("> key key.zalsato_qol.profile"));
        assertFalse(hud.contains("8,177 XYZ"), hud);
        // The pair printed before XYZ must move from 8,177 to a first value of 200 to 299 and a
        // second of 0 to 199, matching the drag target 220,107.
        assertTrue(hud.matches("(?s).*\\n  2\\d\\d,1?\\d\\d XYZ .*"), hud);
        // One press of the profile key moves from Minage to Commerce; the click inside the editor
        // then lands on Vidéo.
        assertTrue(out.contains("Profil du HUD : Commerce"), out);
        assertTrue(after(out, "> click 200 202").contains("Profil : Vidéo"), out);
    }

    @Test
    void bigNotificationFallsBackToChatWhileItsModuleIsOff() throws Exception {
        // Notifications detail (card at 160,160), scrolled: "Tester" at 250,86, the module switch row at 130,69.
        String out = Client.run(with(DISPLAY, "click 160 160", "wait 300", "scroll 250 150 -10", "click 250 86",
                "click 130 69", "wait 300", "click 250 86", "click 250 86", "key ESCAPE", "hud", "quit"));
        // Between the first "Tester" click and the module switch, the module is off, so the test
        // message goes to chat.
        String off = out.substring(out.indexOf("> click 250 86"), out.indexOf("> click 130 69"));
        assertTrue(off.contains("[chat] [Zalsato QoL] Ceci est une notification de test."), off);
        String on = after(out, "> click 130 69");
        // Once the module is on, neither test click writes to chat.
        assertFalse(on.contains("[chat]"), on);
        assertTrue(after(out, "[HUD]").contains("Notification") && after(out, "[HUD]").contains("Ceci est une notification de test."), out);
    }

    @Test
    void streamerModeHidesPanelsAndChatCoordinates() throws Exception {
        // Coordinates and the streamer module are switched on first; the streamer key then turns
        // the mode on between the two dumps.
        String out = Client.run(with(DISPLAY, "click 246 70", "click 246 198", "key ESCAPE", "hud",
                "key key.zalsato_qol.streamer", "server Base en 12, 64, -40", "hud", "quit"));
        String before = out.substring(out.indexOf("[HUD]"), out.lastIndexOf("[HUD]"));
        assertTrue(before.contains("XYZ") && before.contains("BlokaMine"), before);
        assertTrue(out.contains("Mode streamer activé."), out);
        // The numbers in a server chat line are masked in what the client shows.
        assertTrue(out.contains("[chat] Base en •••"), out);
        String hud = after(out, "[HUD]");
        assertFalse(hud.contains("XYZ") || hud.contains("BlokaMine"), hud);
    }

    @Test
    void broadcastMessageIsAnnouncedAndShownAsABanner() throws Exception {
        // A named dir is kept so the config file can be read after the run.
        Path dir = Client.dir();
        // The poll starts 20 s after the client starts; the banner fades in over 0.3 s once drawn.
        String out = Client.run(dir, "connect roccaval.example",
                "api /msg 200 {\"msgs\":[{\"id\":5,\"title\":\"Annonce\",\"text\":\"Maintenance ce soir\"}]}",
                "wait 22000", "wait 500", "hud", "quit");
        // A fresh config asks for messages since 0.
        assertTrue(out.contains("[api] GET /msg?since=0"), out);
        assertTrue(out.contains("[chat] [Zalsato QoL] ✦ Annonce : Maintenance ce soir"), out);
        String hud = after(out, "[HUD]");
        assertTrue(hud.contains("✦ Annonce") && hud.contains("Maintenance ce soir"), hud);
        // The id of the message shown, 5, is saved as broadcastSeen in the main config.
        assertEquals(5, JsonParser.parseString(Client.read(dir, "zalsato_qol.json")).getAsJsonObject().get("broadcastSeen").getAsLong());
    }

    @Test
    void armisticeTestIsReservedToTestBuilds() throws Exception {
        String out = Client.run("connect roccaval.example", "/qol armistice test", "quit");
        assertTrue(out.contains("[chat] [Zalsato QoL] Commande réservée aux essais."), out);
    }

    @Test
    void devCycleOpensEveryPageWithoutError() throws Exception {
        // The property is read during the run and cleared in finally, so later tests in the same
        // JVM do not start in dev mode.
        System.setProperty("zalsato_qol.dev", "cycle");
        String out;
        try {
            out = Client.run("tick 3000", "quit");
        } finally {
            System.clearProperty("zalsato_qol.dev");
        }
        assertTrue(out.contains("[ZalsatoQoL dev] test 1/"), out);
        assertTrue(out.contains("FIN DES TESTS SANS ERREUR"), out);
        assertFalse(out.contains("[erreur]"), out);
    }
}
