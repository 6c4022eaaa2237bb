/*
 * Checks the money side of the client. Scripted runs feed chat and action bar lines to the session
 * tracker and the /eco command, and drive the /sellall confirmation flow. Another run shows an
 * auction listing, then hovers an inventory item to read its price tooltip. The last test calls
 * AmountFormat directly for French number parsing and formatting.
 */
package fr.zalsato.qol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EconomyTest {
    @Test
    void moneyTrackerReadsChatAndActionBarAndTakesAGoal() throws Exception {
        // The lines are a purchase of 1 500, a sale of 2 000, two action bar values, and a shop
        // sale of 100 that also carries a balance.
        String out = Client.run(MiningTest.withModules("eco"), "connect roccaval.example",
                "server [Hôtel des ventes] Vous avez acheté 2x Diamant pour 1 500 $",
                "server [Hôtel des ventes] Bob a acheté vos 3x Fer pour 2 000 $",
                "actionbar +250 $", "tick 2", "actionbar +400 $",
                "server [Commerce] Vous avez vendu 64x Pierre pour 100 $. Solde : 10 000 $", "tick 5",
                "hud", "/eco objectif 1M", "/eco objectif abc", "hud", "/eco reset", "hud", "quit");
        // Splitting on the HUD marker gives the output before the first dump in huds[0], then one
        // entry per hud command in order.
        String[] huds = out.split("\\[HUD\\]");
        // -1 500 + 2 000 + 400 (the bar's running total) + 100.
        assertTrue(huds[1].contains("268,20 +1 000"), huds[1]);
        // "1M" is read with its suffix as 1 000 000; "abc" is refused below and leaves that goal
        // in place for the second dump.
        assertTrue(out.contains("[Eco] Objectif : 1 000 000"), out);
        assertTrue(out.contains("[Eco] Montant invalide. Exemples : 50M"), out);
        assertTrue(huds[2].contains("Objectif 1M"), huds[2]);
        // After the reset the session total printed after the balance falls to 0.
        assertTrue(out.contains("[Eco] Session remise à zéro.") && huds[3].contains("268,20 0\n"), huds[3]);
    }

    @Test
    void sellAllAsksFirstThenSendsOrPauses() throws Exception {
        // The order is: ask then cancel, ask then confirm, pause the prompt, then a /sellall that
        // goes out without asking.
        String out = Client.run("connect roccaval.example", "/sellall", "/qol sellall annuler",
                "/sellall", "/qol sellall confirmer", "/qol sellall pause", "/sellall", "quit");
        assertTrue(out.contains("[Confirmer la vente]   [Annuler]   [Ne plus demander 10 min]"), out);
        assertTrue(out.contains("Vente annulée : rien n'a été vendu."), out);
        assertTrue(out.contains("✔ /sellall envoyé au serveur."), out);
        assertTrue(out.contains("Plus de confirmation pour /sellall pendant 10 minutes."), out);
        // The limit of -1 keeps trailing empty parts so every match counts; 2 sends means the
        // confirmed one and the paused one, not the cancelled one.
        assertEquals(2, out.split("\\[envoyé au serveur\\] /sellall", -1).length - 1, out);
    }

    @Test
    void auctionListingsSeenGivePricesInTooltips() throws Exception {
        // Two diamonds listed at 1 000 give 500 a unit, and that price then shows on a single
        // diamond in the inventory.
        String out = Client.run(MiningTest.withModules("ahprice"), "connect roccaval.example",
                "menu 6 Hôtel des ventes", "slot 0 minecraft:diamond 2 Diamant | Prix : 1 000 $ | Vendeur : Bob",
                "tick 12", "key ESCAPE", "item 9 minecraft:diamond 1 Diamant", "menu inventory",
                "scroll 140 125 0", "screen", "quit");
        assertTrue(out.contains("[tooltip] Diamant | AH : 500 / unité en moyenne (1 annonce vue)"), out);
    }

    @Test
    void amountsParseAndFormatTheFrenchWay() {
        assertEquals(1500, AmountFormat.parseAmount("1 500"));
        // A comma followed by exactly three digits is read as a thousands separator, while "1,5"
        // below is read as a decimal.
        assertEquals(1234, AmountFormat.parseAmount("1,234"));
        assertEquals(1234567.89, AmountFormat.parseAmount("1.234.567,89"), 1e-6);
        assertEquals(1.5, AmountFormat.parseAmount("1,5"));
        assertTrue(Double.isNaN(AmountFormat.parseAmount("abc")));
        assertEquals(1_500_000, AmountFormat.parseAmountWithSuffix("1,5 m"));
        assertEquals(250_000, AmountFormat.parseAmountWithSuffix("250K"));
        assertEquals("1 234 567", AmountFormat.formatGrouped(1234567));
        // -0.4 rounds to zero and prints without a sign.
        assertEquals("0", AmountFormat.formatGrouped(-0.4));
        // The minus is U+2212, not a hyphen; -0.6 rounds to 1.
        assertEquals("\u22121", AmountFormat.formatSigned(-0.6));
        assertEquals("1,5B", AmountFormat.formatCompact(1_500_000_000));
        assertEquals("\u2212250k", AmountFormat.formatCompact(-250_000));
        // 999 999 rounds up into the next unit and prints as 1M rather than 1000k.
        assertEquals("1M", AmountFormat.formatCompact(999_999));
        assertEquals("999,9k", AmountFormat.formatCompact(999_900));
        // 3 723 000 ms is 1 h 2 min 3 s; the seconds are dropped and the minutes padded to two
        // digits.
        assertEquals("1 h 02", AmountFormat.formatDuration(3_723_000));
    }
}
