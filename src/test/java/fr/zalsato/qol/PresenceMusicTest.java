/*
 * Covers Discord presence, the music page and key macros, each test writing its own
 * zalsato_qol.json through withConfig. The Discord test switches the integration on with a system
 * property for one run only, then reads the "[discord]" lines and the module's log file. The macro
 * tests check that "[envoyé au serveur]" follows right after each echoed key.
 */
package fr.zalsato.qol;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class PresenceMusicTest {
    /** A config dir whose zalsato_qol.json holds this JSON. */
    private static Path withConfig(String json) throws Exception {
        Path dir = Client.dir();
        Files.writeString(dir.resolve("zalsato_qol.json"), json);
        return dir;
    }

    @Test
    void discordStatusIsSetOnZalsatoAndClearedAfterLeaving() throws Exception {
        Path dir = withConfig("{\"modules\":{\"discord\":true,\"hud\":true}}");
        // The property is cleared in finally so that a failed run does not leave Discord on for
        // later tests in the same JVM.
        System.setProperty("zalsato_qol.discord", "true");
        String out;
        try {
            // play.zalsato.fr is the host the status must name. The waits and ticks give the
            // presence time to send before and after the break and after leaving.
            out = Client.run(dir, "connect play.zalsato.fr", "tick 40", "wait 5000", "tick 40",
                    "break 0 64 0 minecraft:stone", "tick 40", "wait 3000", "disconnect", "wait 5000", "quit");
        } finally {
            System.clearProperty("zalsato_qol.discord");
        }
        // op 0 carrying v and client_id is the handshake frame of Discord's local IPC.
        assertTrue(out.contains("[discord] op=0 {\"v\":1,\"client_id\":"), out);
        String left = out.substring(out.indexOf("> disconnect"));
        // Splitting at the echoed disconnect separates the status set while connected from what is
        // sent after leaving.
        String set = out.substring(0, out.indexOf("> disconnect"));
        assertTrue(set.contains("\"cmd\":\"SET_ACTIVITY\"") && set.contains("\"details\":\"Sur play.zalsato.fr\""), out);
        String mined = set.substring(set.indexOf("> break"));
        assertTrue(mined.contains("\"details\":\"En train de miner\",\"state\":\"Zone : "), out);
        assertTrue(left.contains("\"cmd\":\"SET_ACTIVITY\",\"args\":{\"pid\":"), out);
        // Clearing is sent as a SET_ACTIVITY with only a pid and no activity field.
        assertFalse(left.contains("\"activity\""), out);
        String log = Client.read(dir, "zalsato_qol_discord.log");
        assertTrue(log.contains("Statut envoyé") && log.contains("Statut effacé"), log);
    }

    @Test
    void musicPageSaysUnsupportedAndControlsDoNoHarm() throws Exception {
        // The hub clicks reach the music page and press its controls, then the play/pause and next
        // keys are used. None of this may print an error.
        String out = Client.run(withConfig("{\"modules\":{\"music\":true}}"), "connect roccaval.example", "/qol", "wait 400",
                "click 25 43", "click 25 97", "click 40 176", "screen", "click 270 168", "click 340 168", "key ESCAPE",
                "key key.zalsato_qol.music_toggle", "key key.zalsato_qol.music_next", "tick 5", "hud", "quit");
        assertTrue(out.contains("Windows seulement pour l'instant"), out);
        assertTrue(out.contains("▶ Lecture"), out);
        assertFalse(out.contains("[erreur]"), out);
        // After the keys, the HUD must not draw the ⏮ control.
        assertFalse(out.substring(out.indexOf("> hud")).contains("⏮"), out);
    }

    @Test
    void macroKeySendsItsCommandAndTheGameDoesNotGetTheKey() throws Exception {
        // Right Shift opens the hub unless the macro takes the key.
        String out = Client.run(withConfig("{\"modules\":{\"macros\":true},\"macros\":{\"entries\":[{\"key\":344,\"text\":\"/spawn\"}]}}"),
                "connect roccaval.example", "key RIGHT_SHIFT", "tick 3", "screen", "quit");
        assertTrue(out.contains("[envoyé au serveur] /spawn"), out);
        assertTrue(out.contains("[écran] aucun"), out);
    }

    @Test
    void macrosSetByCommandAreSentByTheirKeysAndKept() throws Exception {
        Path dir = withConfig("{\"modules\":{\"macros\":true}}");
        // "Maj droite" names Right Shift. After retirer, F6 sends nothing, which shows as the
        // echoed F6 line followed directly by the next command.
        String out = Client.run(dir, "connect roccaval.example", "/qol macro F6 /spawn", "/qol macro Maj droite /home base",
                "key F6", "key RIGHT_SHIFT", "/qol macro retirer F6", "key F6", "/qol macro Z9 /warp", "quit");
        assertTrue(out.contains("> key F6\n[envoyé au serveur] /spawn"), out);
        assertTrue(out.contains("> key RIGHT_SHIFT\n[envoyé au serveur] /home base"), out);
        assertTrue(out.contains("Macro F6 retirée.") && out.contains("> key F6\n> /qol macro Z9"), out);
        assertTrue(out.contains("Touche inconnue : Z9 (nomme-la comme dans Raccourcis, ex. F6)."), out);
        // A second run on the same dir lists the saved macros: the Right Shift one is kept and F6
        // is gone.
        String kept = Client.run(dir, "connect roccaval.example", "/qol macro liste", "quit");
        assertTrue(kept.contains("Maj droite → /home base") && !kept.contains("F6 →"), kept);
    }
}
