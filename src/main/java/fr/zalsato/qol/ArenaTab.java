/*
 * Draws the card-game pages: the arena and its animated duel replay, the market and its price
 * dialog, selling, buy requests, own listings, sales history, trades, a card's detail view and
 * pack opening. Each draw method runs once per frame and reads whatever Tcg has cached, and most
 * pages show a loading message while that data is null. Page methods stack rows from a given y and
 * return the y below them. Overlay methods drop the click areas below the header, then cover the
 * panel. State that must outlive a frame sits in static fields, which button lambdas edit or hand
 * to Tcg actions.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.features.GuildStats;
import fr.zalsato.qol.features.IdleMine;
import fr.zalsato.qol.features.Tcg;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Abstract layer over TcgPanel that supplies the card-game pages and overlays. The static fields
 * declared here are shared by every instance, while tradeDividerX and leftDown belong to one
 * instance.
 */
public abstract class ArenaTab extends TcgPanel {
    /**
     * Cards the player asks for in the trade editor. Clicks on the partner's grid fill it, and the
     * click checks cap it at three. startTrade clears it when the partner changes, and a sent
     * proposal clears it too.
     */
    public static final List<Tcg.CardCopy> tcgTradeRequest = new ArrayList<>();
    /**
     * tcgPricePicked is set by a suggestion chip and reset whenever the dialog opens or the
     * requested rarity changes. tcgArenaRulesOpen toggles the arena rules text.
     * tcgMarketMissingOnly is the market's "Qui te manquent" toggle.
     */
    public static boolean tcgPricePicked, tcgArenaRulesOpen, tcgMarketMissingOnly;
    /**
     * tcgFlashStart stamps the last rare pull and drives a 450 ms white flash over the panel.
     * tcgLastTearSound holds when the tear sound last played, so a drag plays it at most once
     * every 90 ms.
     */
    public static long tcgFlashStart, tcgLastTearSound;
    /**
     * Indexes into the label arrays of the buttons that set them: tcgMarketSort 0 to 3 follows the
     * four sort labels, tcgTradeFilter 0 to 4 the five trade filters, and tcgMarketTypeFilter 0 to
     * 2 the three listing type buttons.
     */
    public static int tcgMarketSort, tcgTradeFilter, tcgMarketTypeFilter;
    /**
     * Per-pull times at which "Tout retourner" wants each card revealed, with 0 meaning nothing
     * pending. scheduleReveal reallocates it whenever its length differs from the current pull
     * count.
     */
    public static long[] tcgRevealSchedule;
    /**
     * Horizontal middle of the gap between the two trade grids, written on every drawTradeWindow
     * frame.
     */
    public int tradeDividerX;
    /**
     * Read by the pack tear gesture as whether the left mouse button is held; a false value ends
     * the current drag.
     */
    public boolean leftDown;
    public ArenaTab(Component title) { super(title); }

    //region Onglet Duels : ton deck contre celui d'un joueur.
    @Override
    public int drawDuelPage(GuiGraphicsExtractor g, int mouseX, int mouseY, int top) {
        // The duel page draws top to bottom: header band, fight panel, weekly rule, the five-slot
        // deck, recent duels and the rules toggle. Each block adds its height to y, so the return
        // value is the bottom of all content.
        Palette p = currentTheme();
        // Called every frame before getDuelInfo is read. While getDuelInfo returns null, the
        // method stops after the header with a loading or connecting message.
        Tcg.refreshDuel(false);
        Tcg.DuelInfo info = Tcg.getDuelInfo();
        // Taken once per frame and used only for the countdown to the next opponent.
        long now = System.currentTimeMillis();
        int centerX = contentX + contentWidth / 2;
        int y = top;
        // Bandeau d'ambiance : deux épées croisées (items 16x16 agrandis, l'une tournée
        // pour faire un X), le nom du mode et le classement.
        for (int dir = -1; dir <= 1; dir += 2) {
            // Each sword gets its own push and pop, so its rotation and scale do not leak to the
            // other sword or to later drawing.
            g.pose().pushMatrix();
            g.pose().translate(contentX + 22, y + 22);
            // Only the second pass (dir 1) turns a quarter turn, so the two blades cross at the
            // same translated point.
            if (dir > 0) g.pose().rotate(-(float) Math.PI / 2F);
            // Scaling by 2.2 makes the 16 px item about 35 px. Drawing at -8,-8 puts the item's
            // centre on the translated point, which makes the rotation pivot about the middle.
            g.pose().scale(2.2F, 2.2F);
            g.item(new ItemStack(Items.NETHERITE_SWORD), -8, -8);
            g.pose().popMatrix();
        }
        Component title = Component.literal("AR\u00c8NE").withStyle(ChatFormatting.BOLD);
        g.pose().pushMatrix();
        g.pose().translate(contentX + 50, y + 6);
        // The scale applies after the translate, so the title's top-left stays at contentX + 50, y
        // + 6 while its glyphs grow 2.4 times.
        g.pose().scale(2.4F, 2.4F);
        g.text(this.font, title, 0, 0, 0xFFFFD75A, true);
        g.pose().popMatrix();
        drawText(g, "Ton deck contre celui d'un joueur tir\u00e9 au hasard", contentX + 50, y + 30, 0xFFD8B8A8);
        // The rating, trophy and win counts only appear once duel info exists; the subtitle above
        // does not depend on it.
        if (info != null) {
            Component rating = Component.literal(GuildStats.formatNumber(info.rating())).withStyle(ChatFormatting.BOLD);
            // The rating is drawn at scale 2, so its on-screen width is twice the font width, and
            // ratingX right-aligns it 6 px from the edge. Example: a 30 px string takes 60 px and
            // starts 66 px left of the content's right edge.
            int ratingWidth = Math.round(this.font.width(rating) * 2f);
            int ratingX = contentX + contentWidth - ratingWidth - 6;
            g.pose().pushMatrix();
            g.pose().translate(ratingX, y + 6);
            g.pose().scale(2f, 2f);
            g.text(this.font, rating, 0, 0, 0xFFFFD75A, true);
            g.pose().popMatrix();
            // The trophy icon sits 20 px left of the rating's first glyph, so it follows the
            // rating as its width changes.
            IdleMine.drawIcon(g, "trophy", ratingX - 20, y + 7, 14F);
            // The plural "s" is added only above 1, so 0 and 1 both read singular, as in "0
            // victoire · 1 duel".
            String wins = info.wins() + " victoire" + (info.wins() > 1 ? "s" : "") + " \u00b7 " + info.duels() + " duel" + (info.duels() > 1 ? "s" : "");
            drawText(g, wins, contentX + contentWidth - 6 - this.font.width(wins), y + 30, 0xFFD8B8A8);
        }
        // The header band is 46 px tall whether or not info exists, so the loading message lines
        // up where the later panels would start.
        y += 46;
        // Without duel info nothing else on the page can be drawn, since every later block reads
        // info.
        if (info == null) {
            return y + drawWrapped(g, Tcg.isLoading() ? "Chargement\u2026" : "Connexion au site\u2026",
                    contentX, y, contentWidth, p.mutedTextColor, 0) + 6;
        }

        // --- Le combat : bouton + jauge des duels du jour + état ---
        drawFramedPanel(g, contentX, y, contentWidth, 74);
        // Three separate conditions feed both the button's enabled state and the status text
        // below; each matches one branch of that text chain.
        boolean ready = !info.deck().isEmpty();
        boolean hasRest = info.today() < info.max();
        boolean opponent = info.avail() > 0;
        // The loading check only disables the button and plays no part in the status text.
        boolean enabled = ready && hasRest && opponent && !Tcg.isLoading();
        // The button is at most 240 px wide and keeps 20 px on each side in narrow panels.
        int btnWidth = Math.min(240, contentWidth - 40);
        int btnHeight = 28;
        int btnX = centerX - btnWidth / 2;
        int btnY = y + 10;
        // The label becomes an ellipsis while a request is loading.
        drawGlowButton(g, btnX, btnY, btnWidth, btnHeight,
                Component.literal(Tcg.isLoading() ? "\u2026" : "\u2694  COMBATTRE  \u2694").withStyle(ChatFormatting.BOLD),
                isInside(mouseX, mouseY, btnX, btnY, btnWidth, btnHeight), enabled, () -> {
                    // The click re-reads getDuelInfo because info belongs to the frame that drew
                    // the button. The same deck, daily-limit and opponent checks run again before
                    // Tcg.fight().
                    Tcg.DuelInfo cur = Tcg.getDuelInfo();
                    if (cur == null || cur.deck().isEmpty() || cur.today() >= cur.max()
                            || cur.avail() <= 0) return;
                    Tcg.fight();
                });
        // The status text is chosen in priority order: missing deck, daily limit, a pool() of 0,
        // cooldown, then the opponent count. The cooldown is nextMs minus (now minus at()),
        // clamped at zero and turned into seconds. Example: nextMs 3 600 000 with at() 600 000 ms
        // ago gives 3 000 000 ms, 3000 s.
        String state;
        if (!ready) state = "Enregistre ton deck de 5 cartes ci-dessous pour combattre.";
        else if (!hasRest) state = "Tu as jou\u00e9 tes " + info.max() + " duels du jour : reviens demain !";
        else if (info.pool() == 0) state = "Personne d'autre n'a encore de deck. Reviens plus tard !";
        else if (!opponent) state = "Tu as affront\u00e9 tout le monde il y a moins de 4 h. Prochain adversaire dans "
                + IdleMine.formatDuration(Math.max(0L, info.nextMs() - (now - info.at())) / 1000.0) + ".";
        else state = "Adversaire tir\u00e9 au hasard parmi " + info.avail() + " joueur"
                + (info.avail() > 1 ? "s" : "") + " avec un deck.";
        // Centred under the button. The text is orange whenever the button is disabled, even when
        // only loading.
        drawText(g, state, centerX - this.font.width(state) / 2, btnY + btnHeight + 7,
                enabled ? 0xFFD8B8A8 : 0xFFFFB050);
        // One 8x4 pip per allowed duel with 3 px between them. The row is centred using its total
        // width of max × 11 − 3. Example: max 5 gives 52 px, starting 26 px left of centre.
        int pip = 8;
        int gap = 3;
        int pipsX = centerX - (info.max() * (pip + gap) - gap) / 2;
        int pipsY = btnY + btnHeight + 20;
        for (int i = 0; i < info.max(); i++) {
            // Pips with an index below today() are drawn as spent, so the count fills from the
            // left.
            boolean spent = i < info.today();
            g.fill(pipsX + i * (pip + gap), pipsY, pipsX + i * (pip + gap) + pip, pipsY + 4,
                    spent ? 0xFFFF6030 : 0x50FFFFFF);
        }
        // The fight panel is 74 px tall; the extra 6 px is spacing before the rule panel.
        y += 80;

        // --- La règle de la semaine ---
        drawFramedPanel(g, contentX, y, contentWidth, 30);
        // A 3 px accent strip inside the left border of the 30 px rule panel.
        g.fill(contentX + 1, y + 1, contentX + 4, y + 29, 0xFFFF9A40);
        drawText(g, "BRAS DE FER DE LA SEMAINE", contentX + 10, y + 5, 0xFFFF9A80);
        drawComponent(g, Component.literal(info.ruleName()).withStyle(ChatFormatting.BOLD),
                contentX + 10, y + 17, 0xFFFFD75A);
        // The description starts 18 px past the wider of the heading and the bold rule name, each
        // measured in the style it is drawn in, so it never overlaps either line.
        int dx = contentX + 18 + Math.max(this.font.width("BRAS DE FER DE LA SEMAINE"),
                this.font.width(Component.literal(info.ruleName()).withStyle(ChatFormatting.BOLD)));
        // The description is limited to two lines, in the width left after dx minus a 6 px margin.
        drawClampedText(g, info.ruleDesc(), dx, y + 6, contentX + contentWidth - dx - 6, 0xFFD8B8A8, 2);
        y += 36;

        // --- Ton deck : 5 cartes, dans l'ordre de duel ---
        List<Tcg.CardCopy> deck = getDeck();
        // tcgDuelDeck non-null and different from the saved deck means the deck has unsaved
        // edits. This drives the Enregistrer and Annuler buttons and the reminder hint.
        boolean deckDirty = tcgDuelDeck != null && !tcgDuelDeck.equals(info.deck());
        // Slot width: the content width minus 24 px of margins and 32 px for four 8 px gaps, split
        // five ways and capped at 62. Example: contentWidth 300 gives 244 / 5 = 48.
        int deckCard = Math.min(62, (contentWidth - 24 - 32) / 5);
        // Cards keep a width to height ratio of 1 : 1.4 throughout this class.
        int deckHeight = Math.round(deckCard * 1.4F);
        // 22 px for the title row above the cards, and 30 px below them for the power label and
        // world bar.
        int deckBoxHeight = 22 + deckHeight + 30;
        drawFramedPanel(g, contentX, y, contentWidth, deckBoxHeight);
        // The total shown beside the title is the sum of duelPower over getDeck(), computed every
        // frame.
        int cardsPower = 0;
        for (Tcg.CardCopy c : deck) cardsPower += Tcg.duelPower(c.card(), c.rar(), c.fin());
        drawComponent(g, Component.literal("Ton deck").withStyle(ChatFormatting.BOLD),
                contentX + 8, y + 7, 0xFFFFE8C8);
        drawText(g, "\u2694 " + cardsPower + " \u00b7 " + deck.size() + " / 5",
                contentX + 68, y + 7, 0xFFFFD75A);
        // Boutons du deck, collés au bord droit : Enregistrer, Deck auto, Annuler (seulement
        // si le deck affiché diffère de ce qui est enregistré).
        int rightEdge = contentX + contentWidth - 6;
        // Buttons are laid out right to left: Enregistrer at the edge, Deck auto 4 px to its left,
        // Annuler 4 px further. Each is 12 px wider than its label.
        int saveW = this.font.width("Enregistrer") + 12;
        int saveX = rightEdge - saveW;
        // Saving needs unsaved edits, exactly five cards and no request in flight.
        boolean saveReady = deckDirty && deck.size() == 5 && !Tcg.isLoading();
        drawButton(g, saveX, y + 4, saveW, 14, "Enregistrer",
                isInside(mouseX, mouseY, saveX, y + 4, saveW, 14), saveReady, () -> {
                    // The size is checked again at click time, since the deck can change between
                    // the frame and the click. The list is copied before saving, and clearing
                    // tcgDuelDeck ends the pending edit, so deckDirty turns false.
                    if (getDeck().size() == 5) {
                        Tcg.saveDeck(new ArrayList<>(getDeck()));
                        tcgDuelDeck = null;
                    }
                }, clickAreas);
        int autoW = this.font.width("Deck auto") + 12;
        int autoX = saveX - (autoW + 4);
        // These four rule ids turn the auto-deck button off; for every other rule, fillBest builds
        // the deck.
        boolean specialWeek = info.ruleId().equals("aucune") || info.ruleId().equals("chaos")
                || info.ruleId().equals("inverse") || info.ruleId().equals("terrains");
        boolean autoReady = !specialWeek;
        boolean hovered = isInside(mouseX, mouseY, autoX, y + 4, autoW, 14);
        drawButton(g, autoX, y + 4, autoW, 14, "Deck auto", hovered, autoReady,
                () -> tcgDuelDeck = fillBest(info.ruleId()), clickAreas);
        if (hovered) showTooltip(g, Component.literal("Choisit tes 5 meilleures cartes pour la r\u00e8gle de la semaine")
                .append(Component.literal("\n\u00ab " + info.ruleName() + " \u00bb").withStyle(ChatFormatting.GOLD)),
                mouseX, mouseY);
        // Annuler appears only while edits are pending, and it drops them by clearing tcgDuelDeck.
        if (deckDirty) {
            int resetW = this.font.width("Annuler") + 12;
            int resetX = autoX - (resetW + 4);
            drawButton(g, resetX, y + 4, resetW, 14, "Annuler",
                    isInside(mouseX, mouseY, resetX, y + 4, resetW, 14), false,
                    () -> tcgDuelDeck = null, clickAreas);
        }
        // Les cinq emplacements : carte du deck ou case vide en pointillés.
        int deckRowW = 5 * deckCard + 4 * 8;
        // Centres a row of five slots with 8 px gaps inside the content width.
        int rowX = contentX + (contentWidth - deckRowW) / 2;
        int cardsY = y + 22;
        // All five slots are drawn; indexes past the deck size become empty dashed boxes numbered
        // 1 to 5.
        for (int i = 0; i < 5; i++) {
            int x = rowX + i * (deckCard + 8);
            if (i < deck.size()) {
                Tcg.CardCopy copy = deck.get(i);
                // A hovered card is drawn 2 px higher, while its click area stays at the unlifted
                // position.
                boolean slotHover = isInside(mouseX, mouseY, x, cardsY, deckCard, deckHeight);
                TcgRenderer.drawCard(g, this.font, copy.card(), copy.rar(), copy.fin(),
                        x, cardsY - (slotHover ? 2 : 0), deckCard, false, mouseX, mouseY);
                if (slotHover) showTooltip(g,
                        Component.literal(Tcg.displayName(copy.card())).withStyle(ChatFormatting.WHITE)
                        .append(Component.literal("\n" + Tcg.RARITY_NAMES[copy.rar()]
                                + (copy.fin() > 0 ? " \u00b7 " + Tcg.VARIANT_NAMES[copy.fin()] : "")
                                + " \u00b7 " + getWorldLabel(copy.card()))
                                .withStyle(ChatFormatting.GRAY))
                        .append(Component.literal("\nClique pour la retirer du deck")
                                .withStyle(ChatFormatting.DARK_GRAY)), mouseX, mouseY);
                // Each card's own power sits under it; these values add up to the total in the
                // title row.
                String powerLabel = "\u2694 " + Tcg.duelPower(copy.card(), copy.rar(), copy.fin());
                drawText(g, powerLabel, x + (deckCard - this.font.width(powerLabel)) / 2,
                        cardsY + deckHeight + 4, 0xFFFFD75A);
                // A 2 px bar in the card's world colour, 15 px under the card.
                int tint = worldColor(copy.card().world());
                g.fill(x + 4, cardsY + deckHeight + 15, x + deckCard - 4, cardsY + deckHeight + 17, tint);
                // Copied to a final local so the click lambda keeps this slot's index.
                int index = i;
                clickAreas.add(new HubBase.ClickArea(x, cardsY, deckCard, deckHeight, () -> {
                    // Removing a card starts from a copy of the displayed deck, which makes the
                    // removal a pending edit. The index check covers a deck that shrank before the
                    // click.
                    tcgDuelDeck = new ArrayList<>(getDeck());
                    if (index < tcgDuelDeck.size()) tcgDuelDeck.remove(index);
                }));
            } else {
                // Empty slot: a dark fill framed by 3 px dashes every 6 px on all four sides, with
                // Math.min cutting the last dash at the slot edge.
                g.fill(x, cardsY, x + deckCard, cardsY + deckHeight, 0x60000000);
                for (int k = 0; k < deckCard; k += 6) {
                    g.fill(x + k, cardsY, x + Math.min(deckCard, k + 3), cardsY + 1, 0x90D0A040);
                    g.fill(x + k, cardsY + deckHeight - 1, x + Math.min(deckCard, k + 3),
                            cardsY + deckHeight, 0x90D0A040);
                }
                for (int k = 0; k < deckHeight; k += 6) {
                    g.fill(x, cardsY + k, x + 1, cardsY + Math.min(deckHeight, k + 3), 0x90D0A040);
                    g.fill(x + deckCard - 1, cardsY + k, x + deckCard,
                            cardsY + Math.min(deckHeight, k + 3), 0x90D0A040);
                }
                // Slot numbers start at 1 and show the duel order.
                String mark = String.valueOf(i + 1);
                drawText(g, mark, x + (deckCard - this.font.width(mark)) / 2,
                        cardsY + deckHeight / 2 - 4, 0x90D0A040);
            }
        }
        y += deckBoxHeight + 4;
        // The reminder shows while edits are pending or the deck is short. The save reminder is
        // used only when the deck is both dirty and full; otherwise the how-to-add text shows.
        if (deckDirty || deck.size() < 5) {
            String hint = deckDirty && deck.size() == 5
                    ? "N'oublie pas d'enregistrer ton deck."
                    : "Ajoute des cartes depuis ta collection : ouvre une carte puis \u00ab Mettre "
                    + "dans le deck \u00bb. Ou \u00ab Deck auto \u00bb.";
            y += drawWrapped(g, hint, contentX, y, contentWidth, 0xFFFFB050, 0) + 4;
        }

        // --- Les derniers duels ---
        if (!info.history().isEmpty()) {
            // Lists at most the first six entries of history(), 13 px per row.
            int shown = Math.min(6, info.history().size());
            drawFramedPanel(g, contentX, y, contentWidth, 18 + shown * 13);
            drawComponent(g, Component.literal("Derniers duels").withStyle(ChatFormatting.BOLD),
                    contentX + 8, y + 5, 0xFFFFE8C8);
            int rowY = y + 18;
            for (int i = 0; i < shown; i++) {
                Tcg.DuelRecord record = info.history().get(i);
                // A green badge for a win and a red one for a loss, with a V or D letter on it.
                int badge = record.won() ? 0xFF3C8C3C : 0xFF8C2C24;
                g.fill(contentX + 8, rowY, contentX + 20, rowY + 10, badge);
                drawText(g, record.won() ? "V" : "D", contentX + 11, rowY + 1, 0xFFFFFFFF);
                // attack() true reads "contre" and false reads "défendu contre". The trophy change
                // is appended only when delta() is not zero, with a plus sign when it is positive.
                String line = (record.attack() ? "contre " : "d\u00e9fendu contre ") + record.vs()
                        + " \u00b7 " + record.score()
                        + (record.delta() != 0 ? " \u00b7 " + (record.delta() > 0 ? "+" : "")
                        + record.delta() + " troph\u00e9es" : "");
                drawText(g, ellipsize(line, contentWidth - 40), contentX + 26, rowY + 1, 0xFFE8D8D0);
                rowY += 13;
            }
            // The panel is 18 + shown × 13 tall; the extra 4 px is spacing before the rules
            // button.
            y += 22 + shown * 13;
        }

        // --- Les règles, repliables ---
        String toggleLabel = tcgArenaRulesOpen ? "R\u00e8gles de l'ar\u00e8ne \u25b4" : "R\u00e8gles de l'ar\u00e8ne \u25be";
        int toggleW = this.font.width(toggleLabel) + 12;
        drawButton(g, contentX, y, toggleW, 14, toggleLabel, isInside(mouseX, mouseY, contentX, y, toggleW, 14),
                false, () -> tcgArenaRulesOpen = !tcgArenaRulesOpen, clickAreas);
        y += 18;
        // The rules text embeds info.max(), so the stated daily limit follows the server value.
        if (tcgArenaRulesOpen) {
            y += drawWrapped(g, "Un duel = 5 manches : ta carte 1 contre sa carte 1, et ainsi de"
                    + " suite. Chaque manche a un terrain tir\u00e9 au hasard qui donne un bonus"
                    + " (Mine profonde : blocs, Ar\u00e8ne : cr\u00e9atures, Forteresse du Nether\u2026). Les"
                    + " mondes s'affrontent : Overworld bat Nether, Nether bat End, End bat"
                    + " Heavens, Heavens bat Overworld (+30 % / \u221220 %). Un Lieu dans ton deck donne"
                    + " +10 % aux autres cartes de son monde. La puissance d\u00e9pend de la carte, de"
                    + " sa raret\u00e9 et de sa finition, avec un peu de hasard. L'adversaire est tir\u00e9"
                    + " au hasard parmi les joueurs qui ont un deck (m\u00eame hors ligne), jamais le"
                    + " m\u00eame avant 4 h. Victoire : +30 poussi\u00e8re et des troph\u00e9es, d\u00e9faite : +8"
                    + " poussi\u00e8re. " + info.max() + " duels par jour. Aucune carte n'est perdue.",
                    contentX, y, contentWidth, 0xFFD8B8A8, 0) + 6;
        }
        // The returned y is the bottom of the last block drawn; the rules text counts only when
        // open.
        return y;
    }

    /** Les cinq meilleures cartes pour la règle de la semaine, une seule copie par carte. */
    public static List<Tcg.CardCopy> fillBest(String ruleId) {
        // Lists one CardCopy for each owned rarity and finish slot of every known card under six
        // stars. A card with copies in several slots appears several times before deduplication.
        List<Tcg.CardCopy> all = new ArrayList<>();
        for (Map.Entry<String, int[]> entry : Tcg.getCollection().entrySet()) {
            Tcg.Card card = Tcg.cardById(entry.getKey());
            // Skips ids unknown to cardById and cards with six or more stars, as the sell page and
            // the collection lists also do.
            if (card == null || card.stars() >= 6) continue;
            // Eight rarities by three finishes; a slot counts when its quantity is above 0.
            for (int rar = 0; rar < 8; rar++) {
                for (int fin = 0; fin < 3; fin++)
                    if (entry.getValue()[Tcg.slotKey(rar, fin)] > 0) all.add(new Tcg.CardCopy(card, rar, fin));
            }
        }
        // The score depends on the rule. "communes" rates every copy as rarity 0, so rarity stops
        // mattering. "brillant" takes power at finish 0, then multiplies by 1.5 for finish 1 or by
        // 2 for finish 2; a base of 40 at finish 1 scores 60. Other rules use the full duelPower.
        ToIntFunction<Tcg.CardCopy> score = switch (ruleId) {
            case "communes" -> c -> Tcg.duelPower(c.card(), 0, c.fin());
            case "brillant" -> c -> Math.round(Tcg.duelPower(c.card(), c.rar(), 0)
                    * (c.fin() == 2 ? 2f : c.fin() == 1 ? 1.5f : 1f));
            default -> c -> Tcg.duelPower(c.card(), c.rar(), c.fin());
        };
        // Faible : les plus basses d'abord ; sinon les meilleures.
        if (ruleId.equals("faible")) all.sort(Comparator.comparingInt(score));
        else all.sort((a, b) -> Integer.compare(score.applyAsInt(b), score.applyAsInt(a)));
        // Greedy pick over the sorted list: the first copy of each card id wins, so only a card's
        // best-scoring copy is kept. With fewer than five distinct cards, the deck comes back
        // shorter.
        List<Tcg.CardCopy> deck = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (Tcg.CardCopy copy : all) {
            if (deck.size() >= 5) break; // deck complet : inutile d'en parcourir plus
            // Set.add returns false for an id already used, which skips later copies of the same
            // card.
            if (used.add(copy.card().id())) deck.add(copy);
        }
        return deck;
    }

    /**
     * Ends the replay by nulling tcgDuel, then calls Tcg.takeFightResult and Tcg.handleFightNotes.
     * It is the action of the replay's Fermer button.
     */
    public static void clearDuel() {
        tcgDuel = null;
        Tcg.takeFightResult();
        Tcg.handleFightNotes();
    }

    /** Le duel animé : intro, puis chaque manche, puis le résultat. */
    @Override
    public void drawDuelReplay(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Replays the fight in tcgDuel from the time since tcgDuelStart; apart from the effect
        // counters, everything shown follows from elapsed. fight.rounds() is read at once, so
        // tcgDuel must be set whenever this runs.
        Palette p = currentTheme();
        // Drops click areas that start at or below the header, so the page under the overlay
        // cannot react.
        clickAreas.removeIf(area -> area.y() >= panelY + headerHeight);
        long elapsed = System.currentTimeMillis() - tcgDuelStart;
        Tcg.FightResult fight = tcgDuel;
        int rounds = fight.rounds().size();
        long introMs = tcgDuelIntroMs;
        long roundMs = tcgDuelRoundMs;
        // Whole replay length. Example: an intro of 2000 ms and five rounds of 3000 ms give 17 000
        // ms, after which the result screen stays up.
        long total = introMs + rounds * roundMs;
        g.fill(panelX, panelY + headerHeight, panelX + panelWidth, panelY + panelHeight, 0xE8000000);
        clickAreas.add(new HubBase.ClickArea(panelX, panelY + headerHeight, panelWidth,
                panelHeight - headerHeight, () -> {
                })); // modal, rien ne passe dessous
        // Falls back to "Toi" when the client has no user.
        String me = minecraft.getUser() == null ? "Toi" : minecraft.getUser().getName();
        int centerX = panelX + panelWidth / 2;
        int headY = panelY + headerHeight + 10;

        // Score courant, les pastilles des manches, puis l'action selon la phase.
        int mine = 0;
        int his = 0;
        // A round counts toward the score only after 1800 ms of it have passed, the moment the
        // cards are compared, so the score rises as each round resolves. winner() 1 counts for the
        // player, 2 for the opponent, and anything else for neither.
        for (int i = 0; i < rounds; i++) {
            // Milliseconds since round i began; the value is negative while the round is still
            // ahead.
            long start = elapsed - introMs - i * roundMs;
            if (start < 1800) continue;
            if (fight.rounds().get(i).winner() == 1) mine++;
            else if (fight.rounds().get(i).winner() == 2) his++;
        }
        Component scoreLine = Component.literal(me + "  " + mine + " \u2013 " + his + "  " + fight.opp())
                .withStyle(ChatFormatting.BOLD);
        drawComponent(g, scoreLine, centerX - this.font.width(scoreLine) / 2, headY, 0xFFFFFFFF);
        for (int i = 0; i < rounds; i++) {
            long start = elapsed - introMs - i * roundMs;
            int winner = fight.rounds().get(i).winner();
            // A round's lamp stays dark grey until the round resolves, then turns green, red, or
            // light grey for a draw.
            int lampColor = start < 1800 ? 0xFF505060
                    : winner == 1 ? 0xFF7CE07C : winner == 2 ? 0xFFE08070 : 0xFFB0B0B0;
            // Lamps are 10 px wide on a 14 px pitch, starting rounds × 7 left of centre. Example:
            // five rounds put the first lamp at −35 and end the last one at +31.
            int lampX = centerX - rounds * 7 + i * 14;
            g.fill(lampX, headY + 13, lampX + 10, headY + 17, lampColor);
        }

        // Three phases by elapsed: intro, rounds, then the result, which stays until Fermer is
        // clicked.
        if (elapsed < introMs) {
            // Générique : le mot DUEL grossit.
            float pop = Math.min(1f, elapsed / 500f);
            Component boom = Component.literal("DUEL").withStyle(ChatFormatting.BOLD);
            g.pose().pushMatrix();
            g.pose().translate(centerX, panelY + panelHeight / 2f - 20);
            // pop climbs from 0 to 1 over the first 500 ms, so the word grows from 1x to 3x and
            // then holds.
            g.pose().scale(1 + 2 * pop, 1 + 2 * pop);
            g.text(this.font, boom, -this.font.width(boom) / 2, -4, 0xFFFFD75A, true);
            g.pose().popMatrix();
            // The rule name comes from the fight itself, not from the duel page's info.
            String ruleLine = "Bras de fer : " + fight.rule();
            drawText(g, ruleLine, centerX - this.font.width(ruleLine) / 2, panelY + panelHeight / 2 + 20, 0xFFFF9A80);
        } else if (elapsed < total) {
            // La manche : terrain, ta carte contre la sienne, qui se retournent et se comparent.
            int round = (int) ((elapsed - introMs) / roundMs);
            // Time inside the current round, which drives every animation step below. Example:
            // elapsed 9500 with a 2000 ms intro and 3000 ms rounds gives round index 2 and start
            // 1500.
            long start = elapsed - introMs - round * roundMs;
            Tcg.DuelRound duelRound = fight.rounds().get(round);
            Component head = Component.literal("Manche " + (round + 1) + " : " + duelRound.terrain())
                    .withStyle(ChatFormatting.BOLD);
            // The heading fades in through its alpha over the first 300 ms of the round.
            float pop = Math.min(1f, start / 300f);
            drawComponent(g, head, centerX - this.font.width(head) / 2, headY + 26, Palette.withAlpha(0xFFFFD75A, Math.round(255 * pop)));
            drawText(g, duelRound.terrainDesc(), centerX - this.font.width(duelRound.terrainDesc()) / 2,
                    headY + 38, p.mutedTextColor);
            // Cards are at most 96 px wide, or half of the panel width minus 120 when that is
            // smaller.
            int cardSize = Math.min(96, (panelWidth - 120) / 2);
            int cardHeight = Math.round(cardSize * 1.4F);
            int cardY = headY + 54;
            // The two cards sit 30 px on either side of the centre, which leaves room for "VS".
            int leftX = centerX - cardSize - 30;
            int rightX = centerX + 30;
            // The player's card uses Tcg.getBackId() as its back and the opponent's uses
            // oppBack(). The winning and losing flags are swapped for the right-hand card.
            renderDuelSlot(g, mouseX, mouseY, duelRound.a(), leftX, cardY, cardSize, start, Tcg.getBackId(),
                    duelRound.winner() == 1, duelRound.winner() == 2);
            renderDuelSlot(g, mouseX, mouseY, duelRound.b(), rightX, cardY, cardSize, start, fight.oppBack(),
                    duelRound.winner() == 2, duelRound.winner() == 1);
            drawComponent(g, Component.literal("VS").withStyle(ChatFormatting.BOLD),
                    centerX - this.font.width("VS") / 2, cardY + cardHeight / 2 - 4, 0xFFFFFFFF);
            // Effets de la manche une fois les cartes comparées.
            if (start >= 1800 && tcgDuelFxRound <= round) {
                // tcgDuelFxRound counts the rounds whose comparison effects have played. Moving it
                // to round + 1 makes the particles and sound fire once per round, even though this
                // branch runs on every frame after 1800 ms.
                tcgDuelFxRound = round + 1;
                if (duelRound.winner() == 1) {
                    TcgRenderer.spawnParticles(leftX + cardSize / 2F, cardY + cardHeight / 2F,
                            0xFF7CE07C, 30, 90, false);
                    Tcg.playSound("legend", 1.2f, 0.7f);
                } else if (duelRound.winner() == 2) {
                    TcgRenderer.spawnParticles(rightX + cardSize / 2F, cardY + cardHeight / 2F,
                            0xFFE08070, 24, 80, false);
                    Tcg.playSound("flip", 0.7f, 1.0f);
                } else Tcg.playSound("flip", 1.0f, 0.8f);
            }
            // tcgLastFlipRound records the last round whose flip sound was played at 400 ms, so
            // each round's flip sounds once. Its pitch rises 0.05 per round.
            if (start >= 400 && tcgLastFlipRound < round) {
                tcgLastFlipRound = round;
                Tcg.playSound("flip", 1.0f + round * 0.05f, 0.6f);
            }
        } else {
            // Here rounds + 1 marks the final result effects as played. Skipping sets tcgDuelFxRound to
            // rounds, so this branch still runs once after a skip.
            if (tcgDuelFxRound <= rounds) {
                tcgDuelFxRound = rounds + 1;
                if (fight.won()) {
                    TcgRenderer.spawnParticles(centerX, panelY + panelHeight / 2F, 0xFFFFD75A, 60, 140, true);
                    Tcg.playSound("mythic", 1.1f, 1.0f);
                } else {
                    Tcg.playSound("flip", 0.6f, 1.0f);
                }
            }
            // The result text is drawn at 3x, in gold for a win and red for a loss.
            Component win = Component.literal(fight.won() ? "VICTOIRE !" : "D\u00e9faite")
                    .withStyle(ChatFormatting.BOLD);
            g.pose().pushMatrix();
            g.pose().translate(centerX, panelY + panelHeight / 2f - 30);
            g.pose().scale(3, 3);
            g.text(this.font, win, -this.font.width(win) / 2, -4, fight.won() ? 0xFFFFD75A : 0xFFE08070, true);
            g.pose().popMatrix();
            // The summary pairs sa() and sb() with the opponent's name.
            String summary = "Score " + fight.sa() + " \u2013 " + fight.sb() + " contre " + fight.opp();
            // The jeton figure here is fixed in the text, 10 for a win and 2 for a loss, while the
            // dust, trophy change and rating come from the fight.
            String gains = "+" + fight.dust() + " poussi\u00e8re \u00b7 +"
                    + (fight.won() ? 10 : 2) + " jetons \u00b7 "
                    + (fight.delta() >= 0 ? "+" : "") + fight.delta() + " troph\u00e9es (" + fight.rating() + ")";
            drawText(g, summary, centerX - this.font.width(summary) / 2, panelY + panelHeight / 2 + 2, p.titleColor);
            drawText(g, gains, centerX - this.font.width(gains) / 2, panelY + panelHeight / 2 + 14, 0xFFE0C0FF);
            // Fermer calls clearDuel.
            int closeW = 90;
            drawButton(g, centerX - closeW / 2, panelY + panelHeight / 2 + 32, closeW, 16, "Fermer",
                    isInside(mouseX, mouseY, centerX - closeW / 2, panelY + panelHeight / 2 + 32, closeW, 16),
                    true, ArenaTab::clearDuel, clickAreas);
        }
        // Particles are advanced and drawn after the cards, so they sit on top.
        TcgRenderer.updateParticles(g);
        // « Passer » : saute les manches restantes.
        if (elapsed < total) {
            // Passer shows only while the replay is still running, in the bottom-right corner.
            int skipW = 60;
            int skipX = panelX + panelWidth - skipW - 10;
            int skipY = panelY + panelHeight - 24;
            drawButton(g, skipX, skipY, skipW, 14, "Passer",
                    isInside(mouseX, mouseY, skipX, skipY, skipW, 14), false, () -> {
                        // Moves the start time back so that elapsed equals the full length, which
                        // jumps straight to the result. tcgDuelFxRound is set to the round count, not
                        // round count + 1, so the result particles and sound still fire once on
                        // the next frame.
                        tcgDuelStart = System.currentTimeMillis() - (introMs + tcgDuel.rounds().size() * roundMs);
                        tcgDuelFxRound = tcgDuel.rounds().size();
                    }, clickAreas);
        }
    }

    /** Une carte d'une manche : retournement, puissance, et mise en avant du gagnant. */
    public void renderDuelSlot(GuiGraphicsExtractor g, int mouseX, int mouseY, Tcg.DuelSide side, int x, int y, int size,
                               long start, String back, boolean winning, boolean losing) {
        // The card height uses the same 1.4 ratio as elsewhere. Timing is relative to the round
        // start: the flip runs from 400 to 850 ms, the power counts up from 900 to 1700 ms, and
        // the result shows at 1800 ms.
        int height = Math.round(size * 1.4F);
        // La carte se retourne : on la compresse en X entre 400 et 850 ms.
        float turn = Math.clamp((start - 400) / 450f, 0F, 1F);
        // |cos(π·turn)| goes from 1 to 0 and back to 1 across the flip, and the face changes at
        // the midpoint. Example: start 625 gives turn 0.5 and a width of 0.
        float squeeze = (float) Math.abs(Math.cos(Math.PI * turn));
        boolean faceUp = turn >= 0.5f;
        // Aura de gagnant, dessinée derrière la carte.
        if (start >= 1800 && winning) {
            // The aura is drawn before the matrix push, so it keeps its full width while the card
            // squeezes.
            TcgRenderer.drawBurst(g, x + size / 2F, y + height / 2F, size * 0.9F, 0xFF7CE07C, 0.6F);
        }
        // The X scale is applied around the card's centre: translate there, scale, translate back.
        // Math.max keeps the scale at 0.02 or more, so the card never collapses to zero width.
        g.pose().pushMatrix();
        g.pose().translate(x + size / 2f, 0);
        g.pose().scale(Math.max(0.02f, squeeze), 1);
        g.pose().translate(-(x + size / 2f), 0);
        // A side with no slot() shows a "Carte absente" face instead of a card.
        if (faceUp && side.slot() != null) {
            TcgRenderer.drawCard(g, this.font, side.slot().card(), side.slot().rar(),
                    side.slot().fin(), x, y, size, false, mouseX, mouseY);
        } else if (faceUp) {
            drawPanel(g, x, y, size, height, 0xFF202028);
            drawText(g, "Carte absente", x + (size - this.font.width("Carte absente")) / 2,
                    y + height / 2 - 4, 0xFFE08070);
        } else {
            // Before the midpoint, the back art named by back is shown.
            TcgRenderer.drawPackArt(g, this.font, x, y, size, back);
        }
        // Le perdant s'assombrit une fois la comparaison faite.
        if (start >= 1800 && losing) g.fill(x, y, x + size, y + height, 0x90000000);
        // The loser's dimming is drawn inside the matrix, so it squeezes together with the card.
        g.pose().popMatrix();
        // Puissance : monte jusqu'à sa valeur pendant la comparaison.
        if (start >= 900) {
            // measure goes from 0 to 1 over 800 ms and scales the number shown. Example: a power
            // of 120 at start 1300 shows 60.
            float measure = Math.clamp((start - 900) / 800f, 0F, 1F);
            Component power = Component.literal("\u2694 " + Math.round(side.power() * measure))
                    .withStyle(ChatFormatting.BOLD);
            // The power turns green for the winner once results show at 1800 ms.
            drawComponent(g, power, x + (size - this.font.width(power)) / 2, y + height + 6,
                    winning && start >= 1800 ? 0xFF7CE07C : 0xFFFFFFFF);
            // The sign of adv() picks the line: positive for advantage, negative for disadvantage,
            // zero for no line.
            String adv = side.adv() > 0 ? "\u25b2 avantage de monde" : side.adv() < 0 ? "\u25bc d\u00e9savantage de monde" : "";
            if (!adv.isEmpty()) drawText(g, adv, x + (size - this.font.width(adv)) / 2,
                    y + height + 18, side.adv() > 0 ? 0xFF7CE07C : 0xFFE08070);
        }
    }
    //endregion

    //region Marché : fixer son prix, mettre aux enchères, faire une offre.
    /** Ouvre le modal du marché pour une carte ; le reste du modal se dessine tout seul. */
    public static void openMarketDialog(int mode, Tcg.CardCopy slot, Tcg.Listing listing) {
        // tcgMarketMode holds the modal mode: 1 sell, 2 bid, 3 price view only, 4 buy request. Every
        // close path sets it back to 0.
        tcgMarketMode = mode;
        // The dialog reads these statics every frame. The listing is only needed in bid mode, for
        // the minimum and the bid call.
        tcgMarketCard = slot;
        tcgMarketListing = listing;
        tcgSellAsAuction = false; // en vente : prix fixe par défaut
        // Clearing the flag lets the dialog prefill a price again for this card.
        tcgPricePicked = false;
        // In bid mode the field starts at listing.need(), the lowest value the dialog accepts.
        // Other modes start empty, so the dialog can prefill once price stats arrive.
        tcgMarketPrice = mode == 2 && listing != null ? String.valueOf(listing.need()) : "";
        Tcg.loadPrice(slot); // l'historique s'affiche dès qu'il arrive
    }

    /** Petite pièce du marché, dessinée pixel par pixel. */
    public static void drawCoinIcon(GuiGraphicsExtractor g, int x, int y) {
        // An 8x8 coin drawn row by row. edge holds the width of each row, centred by (8 − width) /
        // 2, giving three light, three middle and two dark rows.
        int[] edge = {4, 6, 8, 8, 8, 8, 6, 4};
        for (int row = 0; row < 8; row++) {
            int w = edge[row];
            g.fill(x + (8 - w) / 2, y + row, x + (8 - w) / 2 + w, y + row + 1,
                    row < 3 ? 0xFFFFE37A : row < 6 ? 0xFFF0B830 : 0xFFB07A10);
        }
        // A 2x4 mark in the middle, with its left column lightened.
        g.fill(x + 3, y + 2, x + 5, y + 6, 0xFFB07A10);
        g.fill(x + 3, y + 2, x + 4, y + 6, 0xFFFFF0B0);
    }

    /**
     * Draws the coin and the amount and returns the total width: 11 px for the icon and gap, plus
     * the text. Callers use that width to place the next item, as the history page does.
     */
    @Override
    public int drawJetons(GuiGraphicsExtractor g, long amount, int x, int y, int color, boolean bold) {
        drawCoinIcon(g, x, y);
        Component text = Component.literal(GuildStats.formatNumber(amount))
                .withStyle(bold ? ChatFormatting.BOLD : ChatFormatting.RESET);
        drawComponent(g, text, x + 11, y, color);
        return 11 + this.font.width(text);
    }

    /**
     * Must stay in step with drawJetons, using the same 11 px offset, number format and style, so
     * the width measured here matches what is drawn.
     */
    @Override
    public int jetonsWidth(long amount, boolean bold) {
        return 11 + this.font.width(Component.literal(GuildStats.formatNumber(amount))
                .withStyle(bold ? ChatFormatting.BOLD : ChatFormatting.RESET));
    }

    /**
     * Converts to whole minutes, then shows the largest unit: 1440 or more gives days and hours,
     * 60 or more gives hours and two-digit minutes, and anything less gives minutes with a floor
     * of 1. Examples: 90 060 000 ms is 1501 min, "1 j 1 h"; 3 900 000 gives "1 h 05"; 20 000 gives
     * "1 min".
     */
    public static String formatTimeLeft(long ms) {
        long m = ms / 60000;
        if (m >= 1440) return m / 1440 + " j " + (m % 1440) / 60 + " h";
        // Locale.ROOT keeps the zero-padded minutes in plain ASCII digits whatever the default
        // locale is.
        if (m >= 60) return m / 60 + " h " + String.format(Locale.ROOT, "%02d", m % 60);
        return Math.max(1, m) + " min";
    }

    /** Le prix visé comparé au prix moyen des ventes. */
    public String priceComparison(int price, Tcg.Average stats) {
        // Returns no text without a usable average: stats null, n() at 0, or an average not above
        // 0. pct is the rounded gap to the average: avg 100 and price 75 give −25, "bonne
        // affaire"; a price of 115 gives "+15 % de la moyenne".
        if (stats == null || stats.n() == 0 || stats.avg() <= 0) return "";
        int pct = Math.round((price - stats.avg()) * 100f / stats.avg());
        // These ±20 thresholds match priceComparisonColor, so the text and its colour agree.
        if (pct <= -20) return "bonne affaire (" + pct + " %)";
        if (pct >= 20) return "cher (+" + pct + " %)";
        return (pct >= 0 ? "+" : "") + pct + " % de la moyenne";
    }

    /**
     * Grey with no average. Otherwise green at −20 % or lower, red at +20 % or higher, and light
     * grey in between.
     */
    public static int priceComparisonColor(int price, Tcg.Average stats) {
        if (stats == null || stats.n() == 0 || stats.avg() <= 0) return 0xFF909090;
        int pct = Math.round((price - stats.avg()) * 100f / stats.avg());
        return pct <= -20 ? 0xFF7CE07C : pct >= 20 ? 0xFFE08070 : 0xFFB0B0B0;
    }

    /** Les annonces du marché, avec en tête les plus échangées et les plus chères de la semaine. */
    @Override
    public int drawMarketPage(GuiGraphicsExtractor g, int mouseX, int mouseY, int y, int minY, int maxY) {
        // The market page draws the weekly highlights, the filter and sort rows, then one row per
        // listing that passes the filters.
        Palette p = currentTheme();
        Tcg.refreshMarket(false);
        Tcg.Market market = Tcg.getMarket();
        // Without market data, only a loading message is drawn.
        if (market == null) {
            return y + drawWrapped(g, Tcg.isLoading() ? "Chargement\u2026" : "Connexion au site\u2026",
                    contentX, y, contentWidth, p.mutedTextColor, 0) + 6;
        }

        // Bandeau : les plus échangées à gauche, les plus chères à droite.
        if (!market.hot().isEmpty() || !market.big().isEmpty()) {
            // The two highlight boxes split the width with a 4 px gap.
            int boxW = (contentWidth - 4) / 2;
            int boxH = 58;
            int cy = y;
            drawPanel(g, contentX, cy, boxW, boxH, p.panelColor);
            drawComponent(g, Component.literal("Les plus \u00e9chang\u00e9es (7 j)").withStyle(ChatFormatting.BOLD),
                    contentX + 6, cy + 4, p.titleColor);
            // Up to five cards, 30 px apart; the loop stops early when the next 27 px card would
            // pass the box's right edge.
            for (int i = 0; i < market.hot().size() && i < 5; i++) {
                int cx = contentX + 6 + i * 30;
                if (cx + 27 > contentX + boxW) break;
                drawCardSlot(g, mouseX, mouseY, market.hot().get(i), cx, cy + 15, 27, 34);
                // hotN() is read at the same index as hot(), so the two lists must line up.
                drawText(g, "\u00d7" + market.hotN().get(i), cx + 2, cy + 50, p.mutedTextColor);
            }
            int box2 = contentX + boxW + 4;
            drawPanel(g, box2, cy, contentWidth - boxW - 4, boxH, p.panelColor);
            drawComponent(g, Component.literal("Les plus ch\u00e8res (7 j)").withStyle(ChatFormatting.BOLD),
                    box2 + 6, cy + 4, p.titleColor);
            // bigPrice() is read at the same index as big(), in the same way.
            for (int i = 0; i < market.big().size() && i < 5; i++) {
                int cx = box2 + 6 + i * 30;
                if (cx + 27 > contentX + contentWidth) break;
                drawCardSlot(g, mouseX, mouseY, market.big().get(i), cx, cy + 15, 27, 34);
                // The price is drawn at 0.7 scale so it fits under the 27 px card.
                String price = GuildStats.formatNumber(market.bigPrice().get(i));
                g.pose().pushMatrix();
                g.pose().translate(cx + 1, cy + 51);
                g.pose().scale(0.7f, 0.7f);
                g.text(this.font, price, 0, 0, 0xFFFFD75A, false);
                g.pose().popMatrix();
            }
            y += boxH + 6;
        }

        // Filtres.
        String[] typeFilters = {"Tout", "Prix fixe", "Ench\u00e8res"};
        // The type filter buttons sit in a row, each 12 px wider than its label, and a click
        // stores the button's index.
        int fx = contentX;
        for (int i = 0; i < typeFilters.length; i++) {
            int w = this.font.width(typeFilters[i]) + 12;
            int index = i;
            drawButton(g, fx, y, w, 14, typeFilters[i], isInside(mouseX, mouseY, fx, y, w, 14),
                    tcgMarketTypeFilter == i, () -> tcgMarketTypeFilter = index, clickAreas);
            fx += w + 3;
        }
        // The missing-cards toggle sits 6 px after the last type button.
        int wantW = this.font.width("Qui te manquent") + 12;
        drawButton(g, fx + 6, y, wantW, 14, "Qui te manquent", isInside(mouseX, mouseY, fx + 6, y, wantW, 14),
                tcgMarketMissingOnly, () -> tcgMarketMissingOnly = !tcgMarketMissingOnly, clickAreas);
        y += 17;
        // The labels are in index order, which must match the sort switch below.
        String[] sortLabels = {"Moins ch\u00e8res", "R\u00e9centes", "Fin proche", "Bonnes affaires"};
        int sx = contentX;
        drawText(g, "Trier :", sx, y + 3, p.mutedTextColor);
        sx += this.font.width("Trier :") + 5;
        // The first sort button that would pass the right edge is dropped, together with the rest
        // of the row.
        for (int i = 0; i < sortLabels.length; i++) {
            int w = this.font.width(sortLabels[i]) + 10;
            int index = i;
            if (sx + w > contentX + contentWidth) break;
            drawButton(g, sx, y, w, 14, sortLabels[i], isInside(mouseX, mouseY, sx, y, w, 14),
                    tcgMarketSort == i, () -> tcgMarketSort = index, clickAreas);
            sx += w + 3;
        }
        y += 20;

        // Les annonces, filtrées.
        String query = normalizeSearch(searchBox.getValue());
        // Listings are filtered by type, by the missing-only toggle and by the search text, then
        // sorted.
        List<Tcg.Listing> shown = new ArrayList<>();
        for (Tcg.Listing l : market.listings()) {
            // tcgMarketTypeFilter selects the type filter: 0 all, 1 fixed price only, 2 auctions only.
            if ((tcgMarketTypeFilter == 1 && l.auction()) || (tcgMarketTypeFilter == 2 && !l.auction())) continue;
            // With tcgMarketMissingOnly on, cards the player owns any copy of are hidden.
            if (tcgMarketMissingOnly && Tcg.totalOwned(l.slot().card().id()) > 0) continue;
            // The search matches a substring of the normalized display name; an empty box keeps
            // every listing.
            if (!query.isEmpty() && !normalizeSearch(Tcg.displayName(l.slot().card())).contains(query)) continue;
            shown.add(l);
        }
        // Price relative to the market average for the same card, rarity and finish; without a
        // positive average the ratio is 1.0. Example: need 80 against an average of 100 gives 0.8,
        // which sorts ahead of an average-priced listing.
        ToDoubleFunction<Tcg.Listing> cheapRatio = l -> {
            Tcg.Average s = market.avg().get(Tcg.marketAverageKey(l.slot().card(), l.slot().rar(), l.slot().fin()));
            return s == null || s.avg() <= 0 ? 1.0 : (double) l.need() / s.avg();
        };
        // tcgMarketSort selects the sort: 1 newest, 2 ending soonest, 3 best ratio, otherwise
        // cheapest.
        switch (tcgMarketSort) {
            // Newest first by created(); the other sorts are ascending.
            case 1 -> shown.sort((a, b) -> Long.compare(b.created(), a.created()));
            case 2 -> shown.sort(Comparator.comparingLong(Tcg.Listing::left));
            case 3 -> shown.sort(Comparator.comparingDouble(cheapRatio));
            default -> shown.sort(Comparator.comparingInt(Tcg.Listing::need));
        }
        // Two empty texts: one when the market has no listings at all, one when only the filters
        // removed them.
        if (shown.isEmpty()) {
            return y + drawWrapped(g, market.listings().isEmpty()
                            ? "Aucune carte en vente pour l'instant. Sois le premier : onglet Vendre !"
                            : "Aucune annonce ne correspond.", contentX, y, contentWidth, p.mutedTextColor, 0) + 6;
        }
        // 0 when the player state is missing, so every "jetons cover the price" check fails.
        int myJetons = Tcg.getPlayerState() == null ? 0 : Tcg.getPlayerState().jetons();
        final int rowHeight = 46;
        for (Tcg.Listing listing : shown) {
            // Rows outside minY..maxY are neither drawn nor clickable but still advance y, so the
            // returned height matches a full draw.
            if (y + rowHeight < minY || y > maxY) {
                y += rowHeight + 4;
                continue;
            }
            Tcg.CardCopy slot = listing.slot();
            // Finish 2 uses a gold accent; other finishes use the rarity colour.
            int accent = slot.fin() == 2 ? 0xFFF0C450 : Tcg.rarityColor(slot.rar());
            // The player's own listings have their panel tinted 15 % toward the accent colour.
            drawPanel(g, contentX, y, contentWidth, rowHeight,
                    listing.mine() ? Palette.mix(p.panelColor, Palette.accentColor(), 0.15f) : p.panelColor);
            g.fill(contentX, y, contentX + 2, y + rowHeight, accent);

            drawCardSlot(g, mouseX, mouseY, slot, contentX + 6, y + 3, 29, 40);
            clickAreas.add(new HubBase.ClickArea(contentX + 6, y + 3, 29, 40,
                    () -> openMarketDialog(3, slot, null))); // cliquer la carte : voir ses prix
            int textX = contentX + 42;
            // The text column leaves 160 px on the right for the price and the button.
            int textWidth = contentWidth - 42 - 160;
            drawComponent(g, Component.literal(ellipsize(Tcg.displayName(slot.card()), textWidth))
                    .withStyle(ChatFormatting.BOLD), textX, y + 5, p.titleColor);
            // Rarity, the finish name for finishes above 0, and a marker when totalOwned returns 0
            // for the card.
            String info = Tcg.RARITY_NAMES[slot.rar()] + (slot.fin() > 0 ? " \u00b7 " + Tcg.VARIANT_NAMES[slot.fin()] : "")
                    + (Tcg.totalOwned(slot.card().id()) == 0 ? " \u00b7 \u2726 qui te manque" : "");
            drawText(g, ellipsize(info, textWidth), textX, y + 17, accent);
            String seller = listing.mine() ? "ta vente" : "par " + listing.seller();
            // The bid count appears only for auctions, with a plural above one.
            drawText(g, ellipsize(seller + " \u00b7 " + (listing.auction()
                    ? "ench\u00e8re, " + listing.bids() + " offre" + (listing.bids() > 1 ? "s" : "") + ", " : "")
                    + "fin dans " + formatTimeLeft(listing.left()), textWidth), textX, y + 30, p.mutedTextColor);

            // Prix affiché + comparaison avec la moyenne du marché.
            int shownPrice = listing.auction() && listing.bids() > 0 ? listing.bid() : listing.price();
            // shownPrice is the top bid once an auction has bids, otherwise price(). It is
            // compared to the average for the same card, rarity and finish.
            Tcg.Average stats = market.avg().get(Tcg.marketAverageKey(slot.card(), slot.rar(), slot.fin()));
            int priceX = contentX + contentWidth - 156;
            // Auctions get a small label above the price, which pushes the price down 8 px and the
            // comparison 7 px.
            if (listing.auction()) drawText(g, listing.bids() > 0 ? "meilleure offre" : "prix de d\u00e9part",
                    priceX, y + 4, p.mutedTextColor);
            drawJetons(g, shownPrice, priceX, listing.auction() ? y + 15 : y + 7, 0xFFFFD75A, true);
            String compare = priceComparison(shownPrice, stats);
            if (!compare.isEmpty()) drawText(g, ellipsize(compare, 86), priceX,
                    listing.auction() ? y + 28 : y + 21, priceComparisonColor(shownPrice, stats));

            int btnWidth = 64;
            int btnX = contentX + contentWidth - btnWidth - 6;
            // Own listings get a label instead of an action button.
            if (listing.mine()) {
                drawText(g, "Ta vente", btnX + (btnWidth - this.font.width("Ta vente")) / 2,
                        y + 17, p.mutedTextColor);
            } else if (listing.auction()) {
                // lead() replaces the bid button with an "En tête" mark.
                if (listing.lead()) {
                    drawText(g, "En t\u00eate \u2714", btnX + (btnWidth - this.font.width("En t\u00eate \u2714")) / 2,
                            y + 17, 0xFF9CF09C);
                } else {
                    // The button's flag is true only while the player's jetons cover need().
                    // Clicking opens the dialog in bid mode with this listing.
                    drawButton(g, btnX, y + 14, btnWidth, 16, "Ench\u00e9rir",
                            isInside(mouseX, mouseY, btnX, y + 14, btnWidth, 16),
                            myJetons >= listing.need(), () -> openMarketDialog(2, slot, listing), clickAreas);
                }
            } else {
                // At click time the jetons are read again from the player state. Only if they
                // still cover the price is a confirmation set up, with Tcg.buy(listing) as its
                // action.
                drawButton(g, btnX, y + 14, btnWidth, 16, "Acheter",
                        isInside(mouseX, mouseY, btnX, y + 14, btnWidth, 16),
                        myJetons >= listing.price(), () -> {
                            int still = Tcg.getPlayerState() == null ? 0 : Tcg.getPlayerState().jetons();
                            if (still >= listing.price()) {
                                setConfirm("Acheter \u00ab " + Tcg.displayName(slot.card()) + " \u00bb "
                                        + Tcg.RARITY_NAMES[slot.rar()] + (slot.fin() > 0 ? " " + Tcg.VARIANT_NAMES[slot.fin()] : "")
                                        + " pour " + GuildStats.formatNumber(listing.price()) + " jetons ?",
                                        () -> Tcg.buy(listing));
                            }
                        }, clickAreas);
            }
            // Each row is 46 px plus a 4 px gap.
            y += rowHeight + 4;
        }
        return y + 4;
    }
    //endregion

    //region Vendre : demandes des joueurs qui te concernent, puis tes exemplaires.
    @Override
    public int drawSellPage(GuiGraphicsExtractor g, int mouseX, int mouseY, int y, int minY, int maxY) {
        // The sell page shows the player's active sale count, other players' buy requests the
        // player can fill, then the owned copies split into two groups.
        Palette p = currentTheme();
        Tcg.refreshMine(false);
        // Market data is refreshed too, because the requests come from its wants().
        Tcg.refreshMarket(false);
        Tcg.MyListings mine = Tcg.getMyListings();
        // Counts only the active listings flagged mine(); the text shows that count against 10.
        int activeMine = 0;
        if (mine != null) for (Tcg.Listing l : mine.active()) if (l.mine()) activeMine++;
        y += drawWrapped(g, "Clique sur un exemplaire : prix fixe (3 jours) ou ench\u00e8res (24 h)."
                + " La carte est mise de c\u00f4t\u00e9 pendant la vente. En vente : " + activeMine
                + " / 10.", contentX, y, contentWidth, p.mutedTextColor, 0) + 6;

        // Without the loaded collection there is nothing to offer for sale.
        if (!Tcg.isCollectionLoaded())
            return y + drawWrapped(g, "Chargement de ta collection\u2026", contentX, y, contentWidth, p.mutedTextColor, 0) + 6;

        // Les demandes d'achat d'autres joueurs sur une carte que je possède.
        Tcg.Market globalMarket = Tcg.getMarket();
        if (globalMarket != null) {
            // Requests from other players for which ownedAt reports at least one copy of the exact
            // card, rarity and finish.
            List<Tcg.Want> demands = new ArrayList<>();
            for (Tcg.Want want : globalMarket.wants()) {
                if (want.mine()) continue;
                if (Tcg.ownedAt(want.slot().card().id(), want.slot().rar(), want.slot().fin()) > 0)
                    demands.add(want);
            }
            if (!demands.isEmpty()) {
                drawComponent(g, Component.literal("Des joueurs cherchent tes cartes").withStyle(ChatFormatting.BOLD),
                        contentX, y + 2, 0xFFFFD75A);
                y += 14;
                // Shows up to four requests; when there are more, a button switches to tab 14.
                for (int i = 0; i < demands.size() && i < 4; i++) {
                    y = drawWantRow(g, mouseX, mouseY, y, demands.get(i));
                }
                if (demands.size() > 4) {
                    int moreW = this.font.width("Voir les " + demands.size() + " demandes") + 12;
                    drawButton(g, contentX, y, moreW, 14, "Voir les " + demands.size() + " demandes",
                            isInside(mouseX, mouseY, contentX, y, moreW, 14), false, () -> selectTab(14), clickAreas);
                    y += 18;
                }
                y += 4;
            }
        }

        String query = normalizeSearch(searchBox.getValue());
        // The split uses Tcg.totalOwned for the whole card, not the slot's own quantity, so every
        // copy of a card lands in the same list. Example: a card whose total is 2 puts both its
        // rarity 0 and rarity 1 copies under duplicates, even if each slot holds one.
        List<Tcg.CardCopy> dupes = new ArrayList<>();
        List<Tcg.CardCopy> uniques = new ArrayList<>();
        for (Map.Entry<String, int[]> entry : Tcg.getCollection().entrySet()) {
            Tcg.Card card = Tcg.cardById(entry.getKey());
            if (card == null || card.stars() >= 6) continue;
            if (!query.isEmpty() && !normalizeSearch(Tcg.displayName(card)).contains(query)) continue;
            int total = Tcg.totalOwned(card.id());
            for (int rar = 0; rar < 8; rar++) {
                for (int fin = 0; fin < 3; fin++) {
                    if (entry.getValue()[Tcg.slotKey(rar, fin)] <= 0) continue;
                    (total > 1 ? dupes : uniques).add(new Tcg.CardCopy(card, rar, fin));
                }
            }
        }
        // Higher rarity first, then higher finish, then display name in String order.
        Comparator<Tcg.CardCopy> sort = (a, b) -> a.rar() != b.rar()
                ? b.rar() - a.rar()
                : a.fin() != b.fin() ? b.fin() - a.fin()
                : Tcg.displayName(a.card()).compareTo(Tcg.displayName(b.card()));
        dupes.sort(sort);
        uniques.sort(sort);
        // The page is empty only when no owned copy matches the search.
        if (dupes.isEmpty() && uniques.isEmpty())
            return y + drawWrapped(g, "Aucune carte \u00e0 vendre.", contentX, y, contentWidth, p.mutedTextColor, 0) + 6;

        if (!dupes.isEmpty()) {
            drawComponent(g, Component.literal("Tes doublons (" + dupes.size() + ")").withStyle(ChatFormatting.BOLD),
                    contentX, y + 2, p.titleColor);
            // The side note starts 8 px after the heading, measured in bold as it is drawn.
            drawText(g, "tu gardes un exemplaire de la carte",
                    contentX + this.font.width(Component.literal("Tes doublons (" + dupes.size() + ")").withStyle(ChatFormatting.BOLD)) + 8,
                    y + 2, p.mutedTextColor);
            // renderCardGrid returns the y below the grid.
            y = renderCardGrid(g, mouseX, mouseY, y + 14, dupes, minY, maxY);
        }
        if (!uniques.isEmpty()) {
            drawComponent(g, Component.literal("Tes exemplaires uniques (" + uniques.size() + ")")
                    .withStyle(ChatFormatting.BOLD), contentX, y + 2, p.titleColor);
            drawText(g, "la carte quittera ta collection",
                    contentX + this.font.width(Component.literal("Tes exemplaires uniques (" + uniques.size() + ")")
                            .withStyle(ChatFormatting.BOLD)) + 8, y + 2, 0xFFFFB050);
            y = renderCardGrid(g, mouseX, mouseY, y + 14, uniques, minY, maxY);
        }
        return y;
    }

    /** Grille compacte de cartes cliquables : clic → mettre en vente. */
    public int renderCardGrid(GuiGraphicsExtractor g, int mouseX, int mouseY, int y,
                              List<Tcg.CardCopy> slots, int minY, int maxY) {
        // Fixed 42x58 tiles with 4 px gaps, and perRow is at least 1. Example: contentWidth 300
        // gives (300 + 4) / 46 = 6 per row.
        int w = 42;
        int h = 58;
        int gap = 4;
        int perRow = Math.max(1, (contentWidth + gap) / (w + gap));
        for (int i = 0; i < slots.size(); i++) {
            int cx = contentX + (i % perRow) * (w + gap);
            int cy = y + (i / perRow) * (h + gap);
            // Tiles outside minY..maxY are neither drawn nor clickable, but they still count
            // toward the returned height.
            if (cy + h < minY || cy > maxY) continue;
            Tcg.CardCopy slot = slots.get(i);
            boolean hovered = isInside(mouseX, mouseY, cx, cy, w, h);
            // The badge count comes from ownedAt for this exact rarity and finish, not from the
            // card's total.
            TcgRenderer.drawMiniCard(g, this.font, slot.card(), slot.rar(), slot.fin(),
                    Tcg.ownedAt(slot.card().id(), slot.rar(), slot.fin()), cx, cy, w, h, hovered);
            if (hovered) showTooltip(g,
                    Component.literal(Tcg.displayName(slot.card())).withStyle(ChatFormatting.WHITE)
                            .append(Component.literal("\n" + Tcg.RARITY_NAMES[slot.rar()]
                                            + (slot.fin() > 0 ? " \u00b7 " + Tcg.VARIANT_NAMES[slot.fin()] : ""))
                                    .withStyle(ChatFormatting.GRAY))
                            .append(Component.literal("\nClique pour la vendre").withStyle(ChatFormatting.DARK_GRAY)),
                    mouseX, mouseY);
            // Clicking opens the dialog in sell mode for this copy.
            clickAreas.add(new HubBase.ClickArea(cx, cy, w, h, () -> openMarketDialog(1, slot, null)));
        }
        // The height is the rounded-up row count times 62 px, plus 6. Example: 13 tiles at 6 per
        // row make 3 rows, giving y + 192.
        return y + ((slots.size() + perRow - 1) / perRow) * (h + gap) + 6;
    }

    /** Une demande d'achat : qui cherche, combien. Si tu possèdes la carte, « Vendre » la lui cède. */
    public int drawWantRow(GuiGraphicsExtractor g, int mouseX, int mouseY, int y, Tcg.Want want) {
        // Draws one 40 px request row and returns the y below it plus a 4 px gap; both the sell
        // page and the requests page use it.
        Palette p = currentTheme();
        Tcg.CardCopy slot = want.slot();
        final int rowHeight = 40;
        int accent = slot.fin() == 2 ? 0xFFF0C450 : Tcg.rarityColor(slot.rar());
        // ownedAt is asked for the exact rarity and finish of the request; copies in other slots
        // of the same card do not count.
        int owned = Tcg.ownedAt(slot.card().id(), slot.rar(), slot.fin());
        // Own requests are tinted toward the accent colour and requests the player can fill toward
        // green; the rest stay plain.
        drawPanel(g, contentX, y, contentWidth, rowHeight,
                want.mine() ? Palette.mix(p.panelColor, Palette.accentColor(), 0.15f)
                        : owned > 0 ? Palette.mix(p.panelColor, 0xFF7CE07C, 0.15f) : p.panelColor);
        g.fill(contentX, y, contentX + 2, y + rowHeight, accent);

        drawCardSlot(g, mouseX, mouseY, slot, contentX + 6, y + 3, 25, 34);
        int textX = contentX + 38;
        // The text column reserves 170 px on the right for the price and the button.
        int textWidth = contentWidth - 38 - 170;
        drawComponent(g, Component.literal(ellipsize(Tcg.displayName(slot.card()), textWidth))
                .withStyle(ChatFormatting.BOLD), textX, y + 5, p.titleColor);
        drawText(g, ellipsize(Tcg.RARITY_NAMES[slot.rar()]
                        + (slot.fin() > 0 ? " \u00b7 " + Tcg.VARIANT_NAMES[slot.fin()] : "")
                        + " \u00b7 " + (want.mine() ? "ta demande" : "par " + want.name())
                        + " \u00b7 fin dans " + formatTimeLeft(want.left()), textWidth),
                textX, y + 18, accent);
        // The "Tu l'as" line only shows on other players' requests that the player can fill.
        if (owned > 0 && !want.mine())
            drawText(g, ellipsize("Tu l'as (\u00d7" + owned + ")", textWidth), textX, y + 29, 0xFF9CF09C);

        drawJetons(g, want.price(), contentX + contentWidth - 160, y + 14, 0xFFFFD75A, true);
        int btnWidth = 70;
        int btnX = contentX + contentWidth - btnWidth - 6;
        // Own requests get Retirer, which asks for confirmation before calling Tcg.cancelWant.
        if (want.mine()) {
            drawButton(g, btnX, y + 12, btnWidth, 16, "Retirer", isInside(mouseX, mouseY, btnX, y + 12, btnWidth, 16),
                    false, () -> setConfirm("Retirer ta demande ? Tes " + want.price()
                            + " jetons te reviennent.", () -> Tcg.cancelWant(want)), clickAreas);
        } else {
            // The flag is true only with a matching copy and no request in flight. The click
            // re-checks ownership, then sets up a confirmation whose action is Tcg.fillWant(want).
            drawButton(g, btnX, y + 12, btnWidth, 16, "Vendre",
                    isInside(mouseX, mouseY, btnX, y + 12, btnWidth, 16), owned > 0 && !Tcg.isLoading(),
                    () -> {
                        if (Tcg.ownedAt(slot.card().id(), slot.rar(), slot.fin()) <= 0) return;
                        setConfirm("Vendre \u00ab " + Tcg.displayName(slot.card()) + " \u00bb "
                                        + Tcg.RARITY_NAMES[slot.rar()]
                                        + (slot.fin() > 0 ? " " + Tcg.VARIANT_NAMES[slot.fin()] : "") + " \u00e0 "
                                        + want.name() + " pour " + GuildStats.formatNumber(want.price()) + " jetons ?",
                                () -> Tcg.fillWant(want));
                    }, clickAreas);
        }
        return y + rowHeight + 4;
    }
    //endregion

    //region Demandes d'achat : chacun cherche une carte et met ses jetons de côté ;
    // qui possède la carte peut la vendre en un clic.
    @Override
    public int drawBuyRequestsPage(GuiGraphicsExtractor g, int mouseX, int mouseY, int y) {
        // The buy-requests page lists the player's own requests first, then everyone else's, both
        // filtered by the search box.
        Palette p = currentTheme();
        Tcg.refreshMarket(false);
        Tcg.Market market = Tcg.getMarket();
        if (market == null) {
            return y + drawWrapped(g, Tcg.isLoading() ? "Chargement\u2026" : "Connexion au site\u2026",
                    contentX, y, contentWidth, p.mutedTextColor, 0) + 6;
        }
        y += drawWrapped(g, "Un joueur cherche une carte et met ses jetons de c\u00f4t\u00e9. Si tu"
                + " l'as, vends-la en un clic. Pour faire ta demande : ouvre une carte qui te"
                + " manque dans ta collection, puis \u00ab Faire une demande \u00bb.", contentX, y, contentWidth, p.mutedTextColor, 0) + 6;

        String query = normalizeSearch(searchBox.getValue());
        List<Tcg.Want> mine = new ArrayList<>();
        List<Tcg.Want> others = new ArrayList<>();
        for (Tcg.Want want : market.wants()) {
            if (!query.isEmpty() && !normalizeSearch(Tcg.displayName(want.slot().card())).contains(query)) continue;
            (want.mine() ? mine : others).add(want);
        }
        // Mes demandes d'abord.
        drawComponent(g, Component.literal("Tes demandes (" + mine.size() + " / " + market.wantMax() + ")")
                .withStyle(ChatFormatting.BOLD), contentX, y + 2, p.titleColor);
        y += 14;
        // An empty own list still gets a line of text, so the next heading keeps its spacing.
        if (mine.isEmpty()) {
            drawText(g, "Aucune demande en cours.", contentX, y, p.mutedTextColor);
            y += 14;
        }
        for (Tcg.Want want : mine) y = drawWantRow(g, mouseX, mouseY, y, want);
        y += 6;
        // Les demandes des autres : celles que je peux servir en tête, puis par prix décroissant.
        others.sort((a, b) -> {
            // Requests the player can fill come first, then higher offers. Example: a fillable
            // request at 50 sorts above an unfillable one at 500.
            boolean aFill = Tcg.ownedAt(a.slot().card().id(), a.slot().rar(), a.slot().fin()) > 0;
            boolean bFill = Tcg.ownedAt(b.slot().card().id(), b.slot().rar(), b.slot().fin()) > 0;
            if (aFill != bFill) return aFill ? -1 : 1;
            return Integer.compare(b.price(), a.price());
        });
        drawComponent(g, Component.literal("Demandes des joueurs (" + others.size() + ")")
                .withStyle(ChatFormatting.BOLD), contentX, y + 2, p.titleColor);
        y += 14;
        if (others.isEmpty()) {
            drawText(g, "Aucune demande pour l'instant.", contentX, y, p.mutedTextColor);
            y += 14;
        }
        for (Tcg.Want want : others) y = drawWantRow(g, mouseX, mouseY, y, want);
        return y + 4;
    }
    //endregion

    //region Tes ventes en cours et les enchères où tu es en tête.
    @Override
    public int drawMyListingsPage(GuiGraphicsExtractor g, int mouseX, int mouseY, int y) {
        // Two passes over the same active() list: the first keeps the player's own listings, the
        // second the rest, under the heading for auctions the player leads.
        Palette p = currentTheme();
        Tcg.refreshMine(false);
        Tcg.MyListings mine = Tcg.getMyListings();
        if (mine == null) {
            return y + drawWrapped(g, Tcg.isLoading() ? "Chargement\u2026" : "Connexion au site\u2026",
                    contentX, y, contentWidth, p.mutedTextColor, 0) + 6;
        }
        for (int section = 0; section < 2; section++) {
            boolean selling = section == 0;
            drawComponent(g, Component.literal(selling ? "Tes ventes en cours" : "Tes ench\u00e8res (tu es en t\u00eate)")
                    .withStyle(ChatFormatting.BOLD), contentX, y + 2, p.titleColor);
            y += 15;
            int count = 0;
            for (Tcg.Listing listing : mine.active()) {
                // A row shows only when mine() equals the section's selling flag.
                if (listing.mine() != selling) continue;
                count++;
                Tcg.CardCopy slot = listing.slot();
                drawPanel(g, contentX, y, contentWidth, 40, p.panelColor);
                drawCardSlot(g, mouseX, mouseY, slot, contentX + 5, y + 3, 25, 34);
                drawComponent(g, Component.literal(ellipsize(Tcg.displayName(slot.card()), contentWidth - 200))
                        .withStyle(ChatFormatting.BOLD), contentX + 36, y + 5, p.titleColor);
                // Auctions show their bid count; rows in the second section also name the seller.
                String info = (listing.auction()
                        ? "Ench\u00e8re \u00b7 " + listing.bids() + " offre" + (listing.bids() > 1 ? "s" : "")
                        : "Prix fixe") + " \u00b7 fin dans " + formatTimeLeft(listing.left())
                        + (selling ? "" : " \u00b7 vendeur " + listing.seller());
                drawText(g, ellipsize(info, contentWidth - 200), contentX + 36, y + 18, p.mutedTextColor);
                // Shows the top bid once an auction has bids, otherwise the listing price.
                int shownPrice = listing.auction() && listing.bids() > 0 ? listing.bid() : listing.price();
                drawJetons(g, shownPrice, contentX + contentWidth - 160, y + 14, 0xFFFFD75A, true);
                if (selling) {
                    // A listing can be withdrawn while it is fixed-price or an auction without
                    // bids; otherwise an "offre reçue" note takes the button's place.
                    boolean cancelable = !listing.auction() || listing.bids() == 0;
                    int cancelW = 60;
                    int cancelX = contentX + contentWidth - cancelW - 6;
                    if (cancelable) {
                        drawButton(g, cancelX, y + 12, cancelW, 16, "Retirer",
                                isInside(mouseX, mouseY, cancelX, y + 12, cancelW, 16), false,
                                () -> setConfirm("Retirer cette annonce ? La carte revient dans ta collection.",
                                        () -> Tcg.cancelListing(listing)), clickAreas);
                    } else {
                        drawText(g, "offre re\u00e7ue", cancelX, y + 16, 0xFF9CF09C);
                    }
                }
                // A 40 px row plus a 4 px gap.
                y += 44;
            }
            // Each section prints its own empty text when no row matched.
            if (count == 0) {
                drawText(g, selling ? "Aucune carte en vente." : "Aucune ench\u00e8re en cours.", contentX, y, p.mutedTextColor);
                y += 14;
            }
            y += 6;
        }
        return y;
    }
    //endregion

    //region Historique : ce qui s'est vendu ou acheté ces 30 derniers jours.
    @Override
    public int drawMarketHistoryPage(GuiGraphicsExtractor g, int mouseX, int mouseY, int y) {
        // The history page shows a 30-day balance of concluded trades, then one row per history
        // entry.
        Palette p = currentTheme();
        Tcg.refreshMine(false);
        Tcg.MyListings mine = Tcg.getMyListings();
        if (mine == null) {
            return y + drawWrapped(g, Tcg.isLoading() ? "Chargement\u2026" : "Connexion au site\u2026",
                    contentX, y, contentWidth, p.mutedTextColor, 0) + 6;
        }
        if (mine.history().isEmpty())
            return y + drawWrapped(g, "Rien achet\u00e9 ni vendu ces 30 derniers jours.",
                    contentX, y, contentWidth, p.mutedTextColor, 0) + 6;

        // Long sums: sold entries add to earned and bought entries add to spent.
        long earned = 0;
        long spent = 0;
        for (Tcg.HistoryEntry h : mine.history()) {
            if (h.status() != 1) continue; // seules les ventes conclues comptent
            if (h.sold()) earned += h.price();
            else spent += h.price();
        }
        // Bilan coloré : le vert gagné, le rouge dépensé.
        drawText(g, "30 derniers jours : ventes ", contentX, y + 2, p.mutedTextColor);
        // Each piece is placed after the previous one: drawJetons returns its width, and that plus
        // 8 px gives the next x.
        int labelX = contentX + this.font.width("30 derniers jours : ventes ");
        labelX += drawJetons(g, earned, labelX, y + 2, 0xFF9CF09C, true) + 8;
        drawText(g, "achats", labelX, y + 2, p.mutedTextColor);
        labelX += this.font.width("achats") + 5;
        drawJetons(g, spent, labelX, y + 2, 0xFFE08070, true);
        y += 16;

        for (Tcg.HistoryEntry h : mine.history()) {
            Tcg.CardCopy slot = h.slot();
            drawPanel(g, contentX, y, contentWidth, 30, p.panelColor);
            drawCardSlot(g, mouseX, mouseY, slot, contentX + 4, y + 2, 19, 26);
            // Status 1 reads as sold to or bought from other(), 2 as returned unsold, and anything
            // else as withdrawn.
            String status = switch (h.status()) {
                case 1 -> h.sold() ? "Vendue \u00e0 " + h.other() : "Achet\u00e9e \u00e0 " + h.other();
                case 2 -> "Revenue : personne ne l'a achet\u00e9e";
                default -> "Annonce retir\u00e9e";
            };
            drawComponent(g, Component.literal(ellipsize(Tcg.displayName(slot.card()), contentWidth - 190))
                    .withStyle(ChatFormatting.BOLD), contentX + 28, y + 4, p.titleColor);
            // Sold rows are green, bought rows gold, and other statuses muted; auctions get a
            // suffix.
            drawText(g, ellipsize(status + (h.auction() ? " (ench\u00e8re)" : ""), contentWidth - 190),
                    contentX + 28, y + 16, h.status() == 1 ? (h.sold() ? 0xFF9CF09C : 0xFFFFD75A) : p.mutedTextColor);
            // Only concluded entries show a price.
            if (h.status() == 1) drawJetons(g, h.price(), contentX + contentWidth - 110, y + 11,
                    h.sold() ? 0xFF9CF09C : 0xFFE08070, true);
            // at() is read as epoch milliseconds and turned into a calendar date in the
            // Europe/Paris zone before formatDateFr formats it.
            String date = Instant.ofEpochMilli(h.at()).atZone(ZoneId.of("Europe/Paris"))
                    .toLocalDate().toString();
            // formatDateFr is called twice, once to measure and once to draw, and the date is
            // right-aligned 6 px from the edge.
            drawText(g, formatDateFr(date), contentX + contentWidth - 6 - this.font.width(formatDateFr(date)), y + 11, p.mutedTextColor);
            y += 33;
        }
        return y + 4;
    }
    //endregion

    //region Modal du marché : vendre, enchérir, demande d'achat ou simple consultation des prix.
    @Override
    public void drawMarketDialog(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The market dialog draws over the page for tcgMarketCard: title, card info and price
        // stats, then action controls that depend on tcgMarketMode.
        Palette p = currentTheme();
        clickAreas.removeIf(area -> area.y() >= panelY + headerHeight);
        g.fill(panelX, panelY + headerHeight, panelX + panelWidth, panelY + panelHeight, 0xC8000000);
        Tcg.CardCopy slot = tcgMarketCard;
        // getPriceStats returns one value that is not tied to the dialog card; the next line drops
        // it when its slot differs, and the dialog then shows loading.
        Tcg.PriceStats stats = Tcg.getPriceStats();
        if (stats != null && !stats.slot().equals(slot)) stats = null; // réponse d'une autre carte
        // The box is at most 420x236 and shrinks to fit the panel.
        int boxW = Math.min(panelWidth - 16, 420);
        int boxH = Math.min(panelHeight - headerHeight - 10, 236);
        int boxX = panelX + (panelWidth - boxW) / 2;
        int boxY = panelY + headerHeight + (panelHeight - headerHeight - boxH) / 2;
        int accent = slot.fin() == 2 ? 0xFFF0C450 : Tcg.rarityColor(slot.rar());
        drawPanel(g, boxX, boxY, boxW, boxH, p.panelColor);
        g.outline(boxX, boxY, boxW, boxH, accent);
        // A click on the backdrop sets tcgMarketMode to 0; the box adds its own empty click area
        // for clicks inside it.
        clickAreas.add(new HubBase.ClickArea(panelX, panelY + headerHeight, panelWidth, panelHeight - headerHeight,
                () -> tcgMarketMode = 0));
        clickAreas.add(new HubBase.ClickArea(boxX, boxY, boxW, boxH, () -> {
        }));

        int cardW = 96;
        TcgRenderer.drawCard(g, this.font, slot.card(), slot.rar(), slot.fin(),
                boxX + 8, boxY + 8, cardW, false, mouseX, mouseY);
        int infoX = boxX + cardW + 18;
        int infoW = boxX + boxW - infoX - 10;
        int y = boxY + 8;
        // Any mode other than 1, 2 or 4 falls through to the price-view title.
        Component mode = Component.literal(tcgMarketMode == 1 ? "Vendre"
                : tcgMarketMode == 2 ? "Ench\u00e9rir" : tcgMarketMode == 4 ? "Demande d'achat" : "Prix sur le march\u00e9").withStyle(ChatFormatting.BOLD);
        drawComponent(g, mode, infoX, y, 0xFFFFD75A);
        y += 12;
        drawComponent(g, Component.literal(ellipsize(Tcg.displayName(slot.card()), infoW))
                .withStyle(ChatFormatting.BOLD), infoX, y, p.titleColor);
        y += 11;
        String qualite = Tcg.RARITY_NAMES[slot.rar()]
                + (slot.fin() > 0 ? " \u00b7 " + Tcg.VARIANT_NAMES[slot.fin()] : "");
        drawText(g, ellipsize(qualite, infoW), infoX, y, accent);
        y += 14;

        // Historique : prix moyen des 30 derniers jours et les ventes.
        if (stats == null) {
            // stats is null when the prices have not arrived yet or were dropped as another
            // card's.
            drawText(g, "Chargement des prix\u2026", infoX, y, p.mutedTextColor);
            y += 12;
        } else if (stats.n() == 0) {
            // Shown when n() is 0; lowest() is listed only when it is above 0.
            drawText(g, ellipsize("Pas encore vendue ces 30 derniers jours.", infoW), infoX, y, p.mutedTextColor);
            y += 12;
            if (stats.lowest() > 0) {
                drawText(g, "Moins ch\u00e8re en vente :", infoX, y, p.mutedTextColor);
                drawJetons(g, stats.lowest(), infoX + this.font.width("Moins ch\u00e8re en vente :") + 5, y, 0xFFFFD75A, false);
                y += 12;
            }
        } else {
            // The average, then on one ellipsized line the lo() to hi() range and, when above 0,
            // lowest().
            drawText(g, "Prix moyen (30 j) :", infoX, y, p.mutedTextColor);
            drawJetons(g, stats.avg(), infoX + this.font.width("Prix moyen (30 j) :") + 5, y, 0xFFFFD75A, true);
            y += 12;
            drawText(g, ellipsize(stats.n() + " vente" + (stats.n() > 1 ? "s" : "")
                            + " \u00b7 de " + GuildStats.formatNumber(stats.lo()) + " \u00e0 "
                            + GuildStats.formatNumber(stats.hi()) + " jetons"
                            + (stats.lowest() > 0 ? " \u00b7 moins ch\u00e8re en vente : " + GuildStats.formatNumber(stats.lowest()) : ""),
                    infoW), infoX, y, p.mutedTextColor);
            y += 12;
            // Graphique des ventes dans le temps (un point par vente).
            int chartX = infoX;
            // The chart is 34 px tall, with a 3 px inset left and right and 4 px at top and
            // bottom.
            int chartY = y + 2;
            int chartW = infoW;
            int chartH = 34;
            drawPanel(g, chartX, chartY, chartW, chartH, Palette.withAlpha(p.panelColor, 200));
            // min and max cover the sale[0] values, the vertical axis; sale[1] sets the horizontal
            // position instead.
            long min = Long.MAX_VALUE;
            long max = 0;
            // x maps sale[1] over the last 30 days, from "from" to now. Example: with chartW 200,
            // a sale 15 days ago lands about 97 px into the 194 px track.
            long from = System.currentTimeMillis() - 30L * 86_400_000;
            long now = System.currentTimeMillis();
            for (long[] sale : stats.sales()) {
                min = Math.min(min, sale[0]);
                max = Math.max(max, sale[0]);
            }
            int lastX = -1;
            int lastY = 0;
            for (long[] sale : stats.sales()) {
                // Math.max(1L, …) keeps the divisor positive.
                int px = chartX + 3 + (int) ((sale[1] - from) * (chartW - 6) / Math.max(1L, now - from));
                // The highest sale[0] sits at the top and the lowest 4 px above the bottom. When
                // all values are equal, every point sits (34 − 8) / 2 px up.
                int py = chartY + chartH - 4 - (int) (max == min ? (chartH - 8) / 2
                        : (sale[0] - min) * (chartH - 8) / (max - min));
                if (lastX >= 0) { // trait pixel par pixel entre deux ventes
                    // steps is the horizontal distance, at least 1; each step plots one pixel with
                    // y interpolated.
                    int steps = Math.max(1, Math.abs(px - lastX));
                    for (int s = 0; s <= steps; s++) {
                        int lx = lastX + (px - lastX) * s / steps;
                        int ly = lastY + (py - lastY) * s / steps;
                        g.fill(lx, ly, lx + 1, ly + 1, 0xFFFFD75A);
                    }
                }
                // A 3x3 dot marks each sale over the line.
                g.fill(px - 1, py - 1, px + 2, py + 2, 0xFFFFF0B0);
                lastX = px;
                lastY = py;
            }
            y += chartH + 6;
        }

        // The controls are anchored 88 px above the box bottom, so they stay put whatever height
        // the stats block needed.
        int actionY = boxY + boxH - 88;
        // Request mode first shows eight rarity swatches for choosing which rarity is asked for.
        if (tcgMarketMode == 4) {
            // Demande d'achat : choix de la rareté recherchée.
            int sx = infoX;
            // The swatch width leaves 14 px for seven 2 px gaps, with 14 px as the minimum width.
            int sw = Math.max(14, (infoW - 14) / 8);
            for (int r = 0; r < 8; r++) {
                int rarity = r;
                // The active swatch matches the dialog card's rarity and gets a white outline and
                // a dark letter.
                boolean active = slot.rar() == r;
                boolean hover = isInside(mouseX, mouseY, sx, actionY, sw, 14);
                g.fill(sx, actionY, sx + sw, actionY + 14,
                        active ? Tcg.rarityColor(r) : Palette.withAlpha(Tcg.rarityColor(r), 90));
                if (active) g.outline(sx - 1, actionY - 1, sw + 2, 16, 0xFFFFFFFF);
                // The tag is the first character of the rarity name.
                String tag = Tcg.RARITY_NAMES[r].substring(0, 1);
                drawText(g, tag, sx + (sw - this.font.width(tag)) / 2, actionY + 3,
                        active ? 0xFF101010 : 0xFFFFFFFF);
                if (hover) showTooltip(g, Component.literal(Tcg.RARITY_NAMES[r]), mouseX, mouseY);
                clickAreas.add(new HubBase.ClickArea(sx, actionY, sw, 14, () -> {
                    // Switching rarity rebuilds the dialog card with the new rarity and clears the
                    // price and the picked flag, so the prefill can run again. It then asks for
                    // that slot's prices.
                    tcgMarketCard = new Tcg.CardCopy(tcgMarketCard.card(), rarity, tcgMarketCard.fin());
                    tcgMarketPrice = "";
                    tcgPricePicked = false;
                    Tcg.loadPrice(tcgMarketCard);
                }));
                sx += sw + 2;
            }
            actionY += 20;
            // tcgPricePicked becomes true once a suggestion chip is clicked. Together with the
            // empty-field check, this keeps the prefill from overwriting a chosen or typed price
            // on later frames.
            if (!tcgPricePicked && tcgMarketPrice.isEmpty() && stats != null) {
                // Request prefill: the average, else lowest() when above 1, else the larger of 5
                // and twice the dust value. Unlike selling, lowest() is used as is. Example: a
                // lowest of 40 prefills 40 here and 39 when selling.
                int start = stats.avg() > 0 ? stats.avg()
                        : stats.lowest() > 1 ? stats.lowest() : Math.max(5, Tcg.dustValue(slot.card(), slot.rar(), slot.fin()) * 2);
                tcgMarketPrice = String.valueOf(start);
            }
        }
        // Sell mode toggles between fixed price and auction; the toggle also changes the price
        // label and the final button.
        if (tcgMarketMode == 1) {
            int halfW = (infoW - 4) / 2;
            drawButton(g, infoX, actionY, halfW, 14, "Prix fixe \u00b7 3 jours",
                    isInside(mouseX, mouseY, infoX, actionY, halfW, 14), !tcgSellAsAuction, () -> tcgSellAsAuction = false, clickAreas);
            drawButton(g, infoX + halfW + 4, actionY, halfW, 14, "Ench\u00e8res \u00b7 24 h",
                    isInside(mouseX, mouseY, infoX + halfW + 4, actionY, halfW, 14), tcgSellAsAuction, () -> tcgSellAsAuction = true, clickAreas);
            actionY += 20;
            // Par défaut : la moyenne, sinon juste sous la moins chère en vente.
            if (!tcgPricePicked && tcgMarketPrice.isEmpty() && stats != null) {
                // When there is no average and no listing above 1, the larger of 5 and twice the
                // dust value is used. The lowest() > 1 check keeps lowest() − 1 at 1 or more.
                int start = stats.avg() > 0 ? stats.avg()
                        : stats.lowest() > 1 ? stats.lowest() - 1 : Math.max(5, Tcg.dustValue(slot.card(), slot.rar(), slot.fin()) * 2);
                tcgMarketPrice = String.valueOf(start);
            }
        }
        // The price field and the confirm button exist for sell, bid and request. View mode skips
        // this block and keeps only the close button.
        if (tcgMarketMode == 1 || tcgMarketMode == 2 || tcgMarketMode == 4) {
            String label = tcgMarketMode == 2 ? "Ton offre :" : tcgMarketMode == 4 ? "Tu proposes :" : tcgSellAsAuction ? "Prix de d\u00e9part :" : "Prix :";
            drawText(g, label, infoX, actionY + 4, p.titleColor);
            int fx = infoX + this.font.width(label) + 6;
            int fw = 90;
            drawPanel(g, fx, actionY, fw, 16, 0xFF101014);
            g.outline(fx, actionY, fw, 16, Palette.accentColor());
            drawCoinIcon(g, fx + 4, actionY + 4);
            // The underscore cursor toggles every 450 ms, driven by the clock.
            drawText(g, tcgMarketPrice + (System.currentTimeMillis() / 450 % 2 == 0 ? "_" : " "),
                    fx + 15, actionY + 4, 0xFFFFFFFF);
            int sx = fx + fw + 6;
            // Suggestion chips appear for sell and request only when there is an average; bid mode
            // shows the minimum instead.
            if (tcgMarketMode == 1 || tcgMarketMode == 4) {
                if (stats != null && stats.avg() > 0) {
                    int avg = stats.avg();
                    String[] chipLabels = {"\u221210 %", "Moyenne", "+10 %"};
                    // −10 % floored at 1, the average, and +10 %, each rounded. Example: an
                    // average of 57 gives 51, 57 and 63.
                    int[] suggestions = {Math.max(1, Math.round(avg * 0.9f)), avg, Math.round(avg * 1.1f)};
                    for (int i = 0; i < 3; i++) {
                        int w = this.font.width(chipLabels[i]) + 8;
                        int suggestion = suggestions[i];
                        // A chip that would reach within 8 px of the box's right edge stops the
                        // row.
                        if (sx + w > boxX + boxW - 8) break;
                        drawButton(g, sx, actionY + 1, w, 14, chipLabels[i],
                                isInside(mouseX, mouseY, sx, actionY + 1, w, 14), false,
                                () -> { tcgMarketPrice = String.valueOf(suggestion); tcgPricePicked = true; }, clickAreas);
                        sx += w + 3;
                    }
                }
            } else if (tcgMarketListing != null) {
                drawText(g, ellipsize("Minimum : " + GuildStats.formatNumber(tcgMarketListing.need()),
                        boxX + boxW - 8 - sx), sx, actionY + 4, p.mutedTextColor);
            }
            actionY += 22;
            // value drives the checks below; the click handler parses the field again rather than
            // reusing it.
            int value = parsePrice(tcgMarketPrice);
            int myJetons = Tcg.getPlayerState() == null ? 0 : Tcg.getPlayerState().jetons();
            String problem = "";
            // Checks run in order and the first failing one is shown. Example: a bid of 80 on a
            // listing needing 100, with 50 jetons, shows "Offre trop basse" rather than the jeton
            // message. The cap check needs loaded stats.
            if (value <= 0) problem = "Tape un prix.";
            else if ((tcgMarketMode == 1 || tcgMarketMode == 4) && stats != null && value > stats.cap())
                problem = "Au plus " + GuildStats.formatNumber(stats.cap()) + " jetons pour cette carte.";
            else if (tcgMarketMode == 4 && value > myJetons)
                problem = "Tu n'as que " + GuildStats.formatNumber(myJetons) + " jetons.";
            else if (tcgMarketMode == 2 && tcgMarketListing != null && value < tcgMarketListing.need())
                problem = "Offre trop basse.";
            else if (tcgMarketMode == 2 && value > myJetons)
                problem = "Tu n'as que " + GuildStats.formatNumber(myJetons) + " jetons.";
            // With no problem, an explanation for the current mode takes the same line.
            if (!problem.isEmpty()) {
                drawText(g, ellipsize(problem, infoW), infoX, actionY, 0xFFFFB050);
            } else if (tcgMarketMode == 2) {
                drawText(g, ellipsize("Tes jetons sont mis de c\u00f4t\u00e9 ; ils te reviennent si quelqu'un "
                        + "offre plus.", infoW), infoX, actionY, p.mutedTextColor);
            } else if (tcgMarketMode == 4) {
                drawText(g, ellipsize("Jetons mis de c\u00f4t\u00e9 3 jours : le 1er joueur qui a la"
                        + " carte te la vend.", infoW), infoX, actionY, p.mutedTextColor);
            } else {
                drawText(g, ellipsize(tcgSellAsAuction
                        ? "La meilleure offre au bout de 24 h l'emporte."
                        : "Vendue au premier qui l'ach\u00e8te.", infoW), infoX, actionY, p.mutedTextColor);
            }
            String actionLabel = tcgMarketMode == 2 ? "Ench\u00e9rir" : tcgMarketMode == 4 ? "Publier la"
                    + " demande" : tcgSellAsAuction ? "Lancer l'ench\u00e8re" : "Mettre en vente";
            int confirmW = this.font.width(actionLabel) + 20;
            int confirmX = boxX + boxW - confirmW - 10;
            int confirmY = boxY + boxH - 24;
            // The confirm flag needs no problem and no request in flight.
            boolean ready = problem.isEmpty() && !Tcg.isLoading();
            drawButton(g, confirmX, confirmY, confirmW, 16, actionLabel,
                    isInside(mouseX, mouseY, confirmX, confirmY, confirmW, 16), ready, () -> {
                        // The click parses the field again and returns on a value of 0 or less, or
                        // while loading. Each action receives a callback that sets tcgMarketMode
                        // to 0.
                        int typed = parsePrice(tcgMarketPrice);
                        if (typed <= 0 || Tcg.isLoading()) return;
                        if (tcgMarketMode == 1) Tcg.sell(tcgMarketCard, typed, tcgSellAsAuction,
                                () -> tcgMarketMode = 0);
                        else if (tcgMarketMode == 4) Tcg.postWant(tcgMarketCard, typed,
                                () -> tcgMarketMode = 0);
                        else if (tcgMarketListing != null) Tcg.bid(tcgMarketListing, typed,
                                () -> tcgMarketMode = 0);
                    }, clickAreas);
        }
        // The close button in the corner has the same effect as clicking the backdrop.
        drawButton(g, boxX + boxW - 16, boxY + 4, 12, 12, "\u2715",
                isInside(mouseX, mouseY, boxX + boxW - 16, boxY + 4, 12, 12), false, () -> tcgMarketMode = 0, clickAreas);
    }

    /** Le prix tapé : 0 si le champ est vide ou n'est pas un nombre. */
    public static int parsePrice(String typed) {
        // Any exception, such as letters or a number beyond int range, gives 0. Examples: "12a"
        // gives 0 and "3000000000" gives 0. A leading minus parses, and the dialog rejects the
        // result through its check for values of 0 or less.
        try {
            return typed.isEmpty() ? 0 : Integer.parseInt(typed);
        } catch (Exception ignored) {
            return 0;
        }
    }
    //endregion

    //region Échanges entre joueurs.
    @Override
    public void startTrade(String partner) {
        // Both lists are kept when reopening with the same partner, compared ignoring case; a
        // different partner empties both. String.valueOf lets a null current partner be compared.
        if (!partner.equalsIgnoreCase(String.valueOf(tcgTradePartner))) {
            tcgTradeOffer.clear();
            tcgTradeRequest.clear();
        }
        tcgTradePartner = partner;
        tcgTradeOpen = true;
        // Both grid scroll offsets go back to the top.
        tcgScroll[0] = tcgScroll[1] = 0;
        Tcg.clearVisit();
        Tcg.loadPartner(partner);
        // The search box is cleared and the widgets rebuilt, so the grids start unfiltered.
        if (searchBox != null) searchBox.setValue("");
        rebuildWidgets();
    }

    public void closeTrade() {
        // Only hides the editor. The partner and both lists stay, so startTrade with the same
        // partner picks them back up.
        tcgTradeOpen = false;
        if (searchBox != null) searchBox.setValue("");
        rebuildWidgets();
    }

    /** Les exemplaires d'une collection, filtrés par la recherche et le filtre choisi,
     *  triés par rareté puis finition décroissantes. */
    public List<HubBase.CardEntry> buildCollectionList(Map<String, int[]> collection, boolean wantGrid) {
        // Builds grid entries from a map of card id to quantity array, one entry per non-empty
        // rarity and finish slot.
        List<HubBase.CardEntry> entries = new ArrayList<>();
        // Without a search box, no search filter applies.
        String query = this.searchBox == null ? "" : normalizeSearch(this.searchBox.getValue());
        for (Map.Entry<String, int[]> entry : collection.entrySet()) {
            Tcg.Card card = Tcg.cardById(entry.getKey());
            if (card == null || card.stars() >= 6) continue;
            if (!query.isEmpty() && !normalizeSearch(Tcg.displayName(card)).contains(query)) continue;
            // Filter 4 keeps only cards for which totalOwned is 0, and only on the partner's grid;
            // on the player's own grid it hides every card.
            if (tcgTradeFilter == 4 && (!wantGrid || Tcg.totalOwned(card.id()) > 0)) continue;
            // Quantities are read at rar × 3 + fin, going from rarity 7 down to 0 and from finish
            // 2 down to 0.
            for (int rar = 7; rar >= 0; rar--) {
                for (int fin = 2; fin >= 0; fin--) {
                    int quantity = entry.getValue()[rar * 3 + fin];
                    if (quantity <= 0) continue;
                    // Filter 1 keeps rarity 1 and up, filter 2 rarity 3 and up, and filter 3
                    // finishes above 0, following the filter labels in drawTradeWindow.
                    if (tcgTradeFilter == 1 && rar < 1) continue;
                    if (tcgTradeFilter == 2 && rar < 3) continue;
                    if (tcgTradeFilter == 3 && fin == 0) continue;
                    entries.add(new HubBase.CardEntry(card, rar, fin, quantity));
                }
            }
        }
        // Same order as the sell page, except that names compare ignoring case.
        entries.sort((a, b) -> a.rar() != b.rar() ? b.rar() - a.rar()
                : a.fin() != b.fin() ? b.fin() - a.fin()
                : Tcg.displayName(a.card()).compareToIgnoreCase(Tcg.displayName(b.card())));
        return entries;
    }

    /** Éditeur d'échange : ce que tu donnes et ce que tu reçois en haut, ta collection
     *  à gauche et la sienne à droite. */
    @Override
    public void drawTradeWindow(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The trade window shows the two selection boxes, the filter row and search, the send
        // button, then two scrollable grids.
        Palette p = currentTheme();
        clickAreas.removeIf(area -> area.y() >= panelY + headerHeight);
        g.fill(panelX, panelY + headerHeight, panelX + panelWidth, panelY + panelHeight, 0xE8000000);
        clickAreas.add(new HubBase.ClickArea(panelX, panelY + headerHeight, panelWidth, panelHeight - headerHeight, () -> {
        }));

        int leftX = panelX + 8;
        int rightX = panelX + panelWidth - 8;
        int y = panelY + headerHeight + 6;
        String partner = tcgTradePartner;
        // The partner grid and the send button wait until the loaded partner name matches the
        // trade partner, ignoring case.
        boolean partnerReady = Tcg.getPartnerName() != null && Tcg.getPartnerName().equalsIgnoreCase(partner);
        drawComponent(g, Component.literal("\u00c9change avec " + partner)
                .withStyle(ChatFormatting.BOLD), leftX, y + 2, p.titleColor);
        drawButton(g, rightX - 14, y, 14, 14, "\u2715", isInside(mouseX, mouseY, rightX - 14, y, 14, 14),
                false, this::closeTrade, clickAreas);
        y += 16;

        // Two equal halves with 24 px between them.
        int halfW = (rightX - leftX - 24) / 2;
        final int slotW = 34;
        final int slotH = 48;
        for (int side = 0; side < 2; side++) {
            // Side 0 edits tcgTradeOffer and side 1 edits tcgTradeRequest; each holds up to three
            // copies.
            List<Tcg.CardCopy> box = side == 0 ? tcgTradeOffer : tcgTradeRequest;
            int bx = side == 0 ? leftX : leftX + halfW + 24;
            drawPanel(g, bx, y, halfW, slotH + 20, Palette.mix(p.panelColor, side == 0 ? 0xFF60D060 : 0xFF4FA3FF, 0.18f));
            drawText(g, (side == 0 ? "Tu donnes" : "Tu re\u00e7ois") + " (" + box.size() + "/3)",
                    bx + 6, y + 4, side == 0 ? 0xFF8FE08F : 0xFF8FC7FF);
            for (int i = 0; i < 3; i++) {
                int x = bx + 6 + i * (slotW + 4);
                int sy = y + 15;
                if (i < box.size()) {
                    Tcg.CardCopy slot = box.get(i);
                    drawCardSlot(g, mouseX, mouseY, slot, x, sy, slotW, slotH);
                    // Clicking a filled slot removes the first element equal to that copy from its
                    // list.
                    clickAreas.add(new HubBase.ClickArea(x, sy, slotW, slotH, () -> box.remove(slot)));
                } else {
                    drawPanel(g, x, sy, slotW, slotH, Palette.withAlpha(p.panelColor, 170));
                    g.outline(x, sy, slotW, slotH, Palette.withAlpha(p.borderColor, 170));
                    drawText(g, "+", x + slotW / 2 - 2, sy + slotH / 2 - 4, Palette.withAlpha(p.mutedTextColor, 160));
                }
            }
            // The hint starts after the three slots and wraps to at most four lines within the
            // half.
            int hintX = bx + 6 + 3 * (slotW + 4) + 4;
            String hint = side == 0
                    ? "Clique sur tes cartes en bas \u00e0 gauche pour les ajouter. Clique ici pour en retirer une."
                    : box.isEmpty()
                    ? "Rien demand\u00e9 = un cadeau. Clique sur ses cartes en bas \u00e0 droite (\u00ab ! \u00bb vert = tu ne l'as pas)."
                    : "Clique sur ses cartes en bas \u00e0 droite pour en demander.";
            drawClampedText(g, hint, hintX, y + 16, bx + halfW - hintX - 4, p.mutedTextColor, 4);
        }
        drawText(g, "\u21c4", leftX + halfW + 8, y + slotH / 2 + 6, 0xFFFFD75A);
        y += slotH + 26;

        // Filtres en ligne, puis la recherche.
        String[] seedLabels = {"Toutes", "Rare et +", "L\u00e9gendaire et +", "Full Art / dor\u00e9es", "Non poss\u00e9d\u00e9"};
        // Each filter button also resets both scroll offsets, since the grids change length.
        int filterX = leftX;
        for (int i = 0; i < seedLabels.length; i++) {
            int w = this.font.width(seedLabels[i]) + 12;
            int index = i;
            drawButton(g, filterX, y, w, 13, seedLabels[i], isInside(mouseX, mouseY, filterX, y, w, 13),
                    tcgTradeFilter == i, () -> {
                        tcgTradeFilter = index;
                        tcgScroll[0] = tcgScroll[1] = 0;
                    }, clickAreas);
            filterX += w + 3;
        }
        if (this.searchBox != null) {
            // The search box takes the space to the right of the filters, at least 80 px wide and
            // right-aligned; it is repositioned every frame.
            int boxW = Math.max(80, rightX - filterX - 4);
            this.searchBox.setX(rightX - boxW);
            this.searchBox.setY(y - 2);
            this.searchBox.setWidth(boxW);
        }
        y += 18;

        // The send row sits 24 px above the panel bottom, and the grids end 6 px above it.
        int gridBottom = panelY + panelHeight - 24;
        int gridTop = y;
        // Sending needs at least one card given, no request in flight and a loaded partner. An
        // empty request list is allowed, and the hint calls that a gift.
        boolean canSend = !tcgTradeOffer.isEmpty() && !Tcg.isLoading() && partnerReady;
        int actW = 150;
        int actY = gridBottom;
        drawButton(g, rightX - actW, actY, actW, 16, Tcg.isLoading() ? "\u2026" : "Envoyer la proposition",
                isInside(mouseX, mouseY, rightX - actW, actY, actW, 16), canSend, () -> {
                    // Both lists are copied at click time, so later edits cannot change the
                    // proposal waiting in the confirmation.
                    if (tcgTradeOffer.isEmpty()) return;
                    List<Tcg.CardCopy> giving = new ArrayList<>(tcgTradeOffer);
                    List<Tcg.CardCopy> receiving = new ArrayList<>(tcgTradeRequest);
                    setConfirm("Proposer cet \u00e9change \u00e0 " + partner + " ? Tes cartes sont mises de"
                            + " c\u00f4t\u00e9 jusqu'\u00e0 sa r\u00e9ponse (48 h au plus), puis elles reviennent si"
                            + " l'\u00e9change n'a pas lieu.", () -> Tcg.proposeTrade(partner, giving, receiving, () -> {
                        closeTrade();
                        tcgTradePartner = null;
                        tcgTradeOffer.clear();
                        tcgTradeRequest.clear();
                        // After the proposal goes through, the trade editor closes, all its state
                        // is cleared, and currentTcgTab is set to 3.
                        currentTcgTab = 3;
                    }));
                }, clickAreas);
        // The hint depends on whether any card is given yet.
        drawText(g, ellipsize(tcgTradeOffer.isEmpty()
                        ? "Ajoute au moins une de tes cartes \u00e0 donner."
                        : "Les cartes donn\u00e9es sont mises de c\u00f4t\u00e9 jusqu'\u00e0 sa r\u00e9ponse.",
                        rightX - actW - leftX - 8), leftX, actY + 4, p.mutedTextColor);
        gridBottom -= 6;

        // Les deux grilles : à gauche pour donner, à droite pour demander.
        tradeDividerX = leftX + halfW + 12;
        for (int side = 0; side < 2; side++) {
            int x = side == 0 ? leftX : leftX + halfW + 24;
            drawComponent(g, Component.literal(side == 0 ? "Ta collection" : "Collection de " + partner)
                    .withStyle(ChatFormatting.BOLD), x, gridTop, p.titleColor);
            int viewTop = gridTop + 12;
            int viewHeight = gridBottom - viewTop;
            drawPanel(g, x, viewTop, halfW, viewHeight, Palette.withAlpha(p.panelColor, 180));
            // Until partnerReady, the right grid shows only a loading or not-found line.
            if (side == 1 && !partnerReady) {
                drawText(g, Tcg.isLoading() ? "Chargement\u2026" : "Collection introuvable.",
                        x + 6, viewTop + 6, p.mutedTextColor);
                continue;
            }
            // Side 1 passes wantGrid true, so filter 4 can apply to it.
            List<HubBase.CardEntry> list = buildCollectionList(side == 0 ? Tcg.getCollection() : Tcg.getPartnerCollection(),
                    side == 1);
            List<Tcg.CardCopy> box = side == 0 ? tcgTradeOffer : tcgTradeRequest;
            int w = 30;
            int h = 42;
            int gap = 3;
            // perRow is at least 1, for 30 px tiles with 3 px gaps within the half minus 6 px.
            int perRow = Math.max(1, (halfW - 6 + gap) / (w + gap));
            int rows = (list.size() + perRow - 1) / perRow;
            // The maximum scroll is the grid height, rows × 45 + 6, minus the view height, and
            // never below 0. Example: 10 rows in a 300 px view give 456 − 300 = 156. The current
            // scroll is then clamped into range.
            tcgMaxScroll[side] = Math.max(0, rows * (h + gap) + 6 - viewHeight);
            tcgScroll[side] = Math.clamp(tcgScroll[side], 0, tcgMaxScroll[side]);
            if (list.isEmpty()) {
                drawText(g, "Aucune carte ici.", x + 6, viewTop + 6, p.mutedTextColor);
                continue;
            }
            // The scissor clips tiles scrolled partly out of the view.
            g.enableScissor(x, viewTop, x + halfW, viewTop + viewHeight);
            for (int i = 0; i < list.size(); i++) {
                int cx = x + 3 + (i % perRow) * (w + gap);
                int cy = viewTop + 3 + (i / perRow) * (h + gap) - tcgScroll[side];
                // Tiles wholly outside the view are skipped.
                if (cy + h < viewTop || cy > viewTop + viewHeight) continue;
                HubBase.CardEntry entry = list.get(i);
                // left is entry.n() minus countCopies for this exact slot in the box. At 0 the
                // tile is darkened and gets no click area.
                int used = countCopies(box, entry.card(), entry.rar(), entry.fin());
                int left = entry.n() - used;
                // Hover also requires the pointer inside the view, since a clipped tile's box can
                // extend beyond it.
                boolean hovered = isInside(mouseX, mouseY, cx, cy, w, h) && mouseY >= viewTop && mouseY < viewTop + viewHeight;
                TcgRenderer.drawMiniCard(g, this.font, entry.card(), entry.rar(), entry.fin(), left, cx, cy, w, h, hovered);
                if (left <= 0) g.fill(cx, cy, cx + w, cy + h, 0xA0000000); // toutes déjà proposées
                // Une carte qu'il possède et qui manque à ma collection :
                if (side == 1 && Tcg.totalOwned(entry.card().id()) == 0 && left > 0) {
                    // A green "!" marks a partner card for which totalOwned is 0, while copies are
                    // still left.
                    g.fill(cx + w - 9, cy + 1, cx + w - 1, cy + 9, 0xFF2EAD4B);
                    drawText(g, "!", cx + w - 6, cy + 1, 0xFFFFFFFF);
                }
                if (hovered) showTooltip(g,
                        Component.literal(Tcg.displayName(entry.card())).withStyle(ChatFormatting.WHITE)
                                .append(Component.literal("\n" + Tcg.RARITY_NAMES[entry.rar()]
                                                + (entry.fin() > 0 ? " \u00b7 " + Tcg.VARIANT_NAMES[entry.fin()] : "")
                                                + " \u00b7 \u00d7" + entry.n())
                                        .withStyle(Style.EMPTY.withColor(Tcg.rarityColor(entry.rar()) & 0xFFFFFF)))
                                .append(Component.literal(side == 1 && Tcg.totalOwned(entry.card().id()) == 0
                                        ? "\nTu n'as pas cette carte !" : "").withStyle(ChatFormatting.GREEN))
                                .append(Component.literal(left <= 0 ? "\nD\u00e9j\u00e0 dans l'\u00e9change"
                                        : box.size() >= 3 ? "\n3 cartes au plus"
                                        : side == 0 ? "\nClique pour la donner" : "\nClique pour la demander")
                                        .withStyle(ChatFormatting.DARK_GRAY)),
                        mouseX, mouseY);
                // A click area is added only for the hovered tile, and only when a copy is left
                // and the box has room.
                if (!hovered || left <= 0 || box.size() >= 3) continue;
                // The click area's height is clipped to the visible part of the tile.
                clickAreas.add(new HubBase.ClickArea(cx, Math.max(cy, viewTop), w,
                        Math.min(cy + h, viewTop + viewHeight) - Math.max(cy, viewTop),
                        () -> box.add(new Tcg.CardCopy(entry.card(), entry.rar(), entry.fin()))));
            }
            g.disableScissor();
            // The scrollbar sits at the right edge of the half.
            drawScrollbar(g, x + halfW - 3, viewTop, viewHeight, tcgScroll[side], tcgMaxScroll[side]);
        }
    }

    /** Propositions d'échange reçues et envoyées, ou l'historique des 3 derniers jours. */
    @Override
    public int drawTradesPage(GuiGraphicsExtractor g, int mouseX, int mouseY, int y, boolean historyOnly) {
        // The trades page lists either the two pending bands, received and sent, or only the
        // history band.
        Palette p = currentTheme();
        Tcg.refreshTrades(false);
        List<Tcg.Trade> trades = Tcg.getTrades();
        long now = System.currentTimeMillis();
        String[] bands = {"Propositions re\u00e7ues", "Tes propositions", "Historique (3 derniers jours)"};
        // historyOnly shows only the history band; otherwise the two pending bands are shown.
        for (int band = historyOnly ? 2 : 0; band < (historyOnly ? 3 : 2); band++) {
            // A status() of 0 is pending. Band 0 keeps pending trades that are not mine, band 1
            // pending trades that are mine, and band 2 every other status.
            List<Tcg.Trade> shown = new ArrayList<>();
            for (Tcg.Trade trade : trades) {
                boolean pending = trade.status() == 0;
                if (band == 0 && pending && !trade.mine()) shown.add(trade);
                else if (band == 1 && pending && trade.mine()) shown.add(trade);
                else if (band == 2 && !pending) shown.add(trade);
            }
            // The count is shown only when the band has rows.
            drawComponent(g, Component.literal(bands[band] + (shown.isEmpty() ? "" : " (" + shown.size() + ")"))
                    .withStyle(ChatFormatting.BOLD), contentX, y + 2, p.titleColor);
            y += 14;
            if (shown.isEmpty()) {
                String line = band == 0 ? "Aucune pour l'instant."
                        : band == 1 ? "Aucune. Onglet Joueurs > \u00c9changer pour en proposer une."
                        : "Aucun ces 3 derniers jours.";
                drawText(g, line, contentX + 4, y, p.mutedTextColor);
                y += 14;
                continue;
            }
            final int rowH = 56;
            for (Tcg.Trade trade : shown) {
                // Accepted rows are tinted green, and rows with status 2 or more are faded.
                drawPanel(g, contentX, y, contentWidth, rowH, trade.status() == 1
                        ? Palette.mix(p.panelColor, 0xFF60D060, 0.15f)
                        : trade.status() >= 2 ? Palette.withAlpha(p.panelColor, 170)
                        : p.panelColor);
                String who = trade.mine() ? "\u00c0 " + trade.to() : "De " + trade.from();
                drawComponent(g, Component.literal(who).withStyle(ChatFormatting.BOLD),
                        contentX + 6, y + 4, p.titleColor);
                // Statuses 1 to 4 get fixed words. Pending trades show the time to expiry, never
                // below 60 s. Example: 30 s left reads as 60 s.
                String status = switch (trade.status()) {
                    case 1 -> "Accept\u00e9 \u2714";
                    case 2 -> "Refus\u00e9";
                    case 3 -> "Annul\u00e9";
                    case 4 -> "Expir\u00e9";
                    default -> "Expire dans " + IdleMine.formatDuration(
                            Math.max(60.0, (trade.expires() - now) / 1000.0));
                };
                drawText(g, status, contentX + 10 + this.font.width(Component.literal(who).withStyle(ChatFormatting.BOLD)),
                        y + 4, trade.status() == 1 ? 0xFF8FE08F : p.mutedTextColor);

                // Ce qui s'échange : donné à gauche, reçu à droite.
                List<Tcg.CardCopy> given = trade.mine() ? trade.give() : trade.want();
                // For received trades the lists swap: "given" shows the trade's want() and "asked"
                // shows its give().
                List<Tcg.CardCopy> asked = trade.mine() ? trade.want() : trade.give();
                drawText(g, trade.status() == 1 ? "Tu as donn\u00e9" : "Tu donnes",
                        contentX + 6, y + 15, 0xFF8FE08F);
                // drawCardRow returns the x after its cards; the arrow column starts 16 px later,
                // and at least 110 px in.
                int end = drawCardRow(g, mouseX, mouseY, given, contentX + 6, y + 25, 21, 28, false);
                if (given.isEmpty()) drawText(g, "rien", contentX + 8, y + 34, p.mutedTextColor);
                int arrowX = Math.max(end + 16, contentX + 110);
                drawText(g, "\u2192", arrowX - 12, y + 34, p.mutedTextColor);
                drawText(g, trade.status() == 1 ? "Tu as re\u00e7u" : "Tu re\u00e7ois",
                        arrowX, y + 15, 0xFF8FC7FF);
                drawCardRow(g, mouseX, mouseY, asked, arrowX, y + 25, 21, 28, false);
                if (asked.isEmpty()) drawText(g, "rien (cadeau)", arrowX + 2, y + 34, p.mutedTextColor);

                // Action buttons exist only for pending trades.
                if (trade.status() == 0) {
                    int btnW = 70;
                    int btnX = contentX + contentWidth - btnW - 6;
                    long tradeId = trade.id();
                    if (!trade.mine()) {
                        // Accepting asks for confirmation. Refusing a received trade and
                        // cancelling one's own both call answerTrade with false straight away.
                        drawButton(g, btnX, y + 8, btnW, 15, "Accepter",
                                isInside(mouseX, mouseY, btnX, y + 8, btnW, 15), true,
                                () -> setConfirm("Accepter l'\u00e9change avec " + trade.from() + " ?",
                                        () -> Tcg.answerTrade(tradeId, true)), clickAreas);
                        drawButton(g, btnX, y + 28, btnW, 15, "Refuser",
                                isInside(mouseX, mouseY, btnX, y + 28, btnW, 15), false,
                                () -> Tcg.answerTrade(tradeId, false), clickAreas);
                    } else {
                        drawButton(g, btnX, y + 18, btnW, 15, "Annuler",
                                isInside(mouseX, mouseY, btnX, y + 18, btnW, 15), false,
                                () -> Tcg.answerTrade(tradeId, false), clickAreas);
                    }
                }
                // 56 px rows plus a 4 px gap.
                y += rowH + 4;
            }
            y += 6;
        }
        return y + drawWrapped(g, "Les cartes que tu proposes sont mises de c\u00f4t\u00e9 jusqu'\u00e0 la"
                + " r\u00e9ponse (48 h au plus) : si l'\u00e9change n'a pas lieu, elles reviennent. "
                + "20 \u00e9changes par jour au plus. La carte du cr\u00e9ateur ne s'\u00e9change pas.",
                contentX, y, contentWidth, p.mutedTextColor, 0) + 6;
    }
    //endregion

    //region Vue d'une carte : exemplaires par variante, recyclage, fabrication, fusion.
    @Override
    public void drawCardDetail(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Card detail overlay: the card preview with the finish picker and actions on the left; on
        // the right, a table of copies by rarity and finish, with craft and fusion buttons, then
        // the rules text.
        Palette p = currentTheme();
        clickAreas.removeIf(area -> area.y() >= panelY + headerHeight); // les clics de l'onglet en dessous sont écartés
        g.fill(panelX, panelY + headerHeight, panelX + panelWidth, panelY + panelHeight, 0xC8000000);
        Tcg.Card card = tcgSelectedCard;
        // The collection may be another player's. wantGrid is true then, and the ownership actions
        // below are hidden.
        Map<String, int[]> collection = getCollectionData();
        boolean wantGrid = isViewingOtherCollection();
        int actionRow = 0;
        // The highest owned rarity sets the preview, the outline and the stated duel power; a
        // negative result is clamped to 0.
        int rar = Math.max(0, Tcg.highestRarity(collection, card.id()));
        int cardW = 110;
        int cardH = Math.round(cardW * 1.4f);
        int boxW = Math.min(panelWidth - 16, 430);
        // The rules text includes the duel power at that rarity and the chosen finish, plus a note
        // for ids starting with "ev:".
        String rulesBlock = "\u267b = recycler en poussi\u00e8re (il te reste toujours un exemplaire). Fabriquer co\u00fbte 5 fois plus, en finition normale, jusqu'\u00e0 L\u00e9gendaire. Fusion : avec 6 exemplaires identiques, 5 donnent 1 exemplaire de la raret\u00e9 au-dessus (jusqu'\u00e0 Void) et tu gardes le 6\u1d49. Puissance en duel : "
                + Tcg.duelPower(card, rar, tcgDetailFinish) + "."
                + (card.id().startsWith("ev:") ? " Carte d'\u00e9v\u00e9nement : elle ne se fabrique pas." : "");
        // The rules height is estimated from the wrapped lines at 10 px each, for a wrap width of
        // at least 60.
        int rulesBoxH = this.font.split(FormattedText.of(rulesBlock), Math.max(60, boxW - cardW - 34)).size() * 10;
        // The box height is the larger of the card height + 48 and 164 + rules + 8, capped to the
        // panel.
        int boxH = Math.min(panelHeight - headerHeight - 10, Math.max(cardH + 48, 164 + rulesBoxH + 8));
        int boxX = panelX + (panelWidth - boxW) / 2;
        int boxY = panelY + headerHeight + (panelHeight - headerHeight - boxH) / 2;
        drawPanel(g, boxX, boxY, boxW, boxH, p.panelColor);
        g.outline(boxX, boxY, boxW, boxH, Tcg.rarityColor(rar));
        clickAreas.add(new HubBase.ClickArea(panelX, panelY + headerHeight, panelWidth, panelHeight - headerHeight,
                () -> tcgSelectedCard = null)); // fond qui ferme
        clickAreas.add(new HubBase.ClickArea(boxX, boxY, boxW, boxH, () -> {
        })); // intérieur qui ne ferme pas

        // The preview uses the finish picked below, which need not be one the player owns.
        TcgRenderer.drawCard(g, this.font, card, rar, tcgDetailFinish, boxX + 8, boxY + 8, cardW, true, mouseX, mouseY);
        // Choix de la finition affichée.
        int finishY = boxY + 12 + cardH;
        // The three finish buttons share the card width with 2 px gaps; clicking one sets
        // tcgDetailFinish.
        int finishX = boxX + 8;
        for (int f = 0; f < 3; f++) {
            String label = f == 0 ? "Norm." : f == 1 ? "F. Art" : "Dor\u00e9e";
            int w = (cardW - 4) / 3;
            int finish = f;
            drawButton(g, finishX, finishY, w, 12, label, isInside(mouseX, mouseY, finishX, finishY, w, 12),
                    tcgDetailFinish == f, () -> tcgDetailFinish = finish, clickAreas);
            finishX += w + 2;
        }
        // Carte qui te manque : la chercher au marché ou en faire la demande.
        if (!wantGrid && card.stars() < 6 && Tcg.totalIn(collection, card.id()) == 0) {
            int marketY = finishY + 15;
            // The button's flag is listed > 0. Clicking closes the detail, goes to tab 10 and puts
            // the card name in the search box, which the market page uses as its filter.
            int listed = Tcg.listingCount(card.id());
            drawButton(g, boxX + 8, marketY, cardW, 12, listed > 0 ? "Au March\u00e9 (" + listed + ")" : "Voir au March\u00e9",
                    isInside(mouseX, mouseY, boxX + 8, marketY, cardW, 12), listed > 0, () -> {
                        tcgSelectedCard = null;
                        selectTab(10);
                        if (searchBox != null) {
                            searchBox.setValue(Tcg.displayName(card));
                        }
                    }, clickAreas);
            // A request starts at rarity 0 with the finish shown here; the dialog lets the rarity
            // be changed.
            drawButton(g, boxX + 8, marketY + 15, cardW, 12, "Faire une demande",
                    isInside(mouseX, mouseY, boxX + 8, marketY + 15, cardW, 12), false,
                    () -> openMarketDialog(4, new Tcg.CardCopy(card, 0, tcgDetailFinish), null), clickAreas);
        }
        // Carte possédée dans cette finition : vitrine et deck.
        if (!wantGrid && card.stars() < 6) {
            // When bestRarityInFinish returns a value below 0, the showcase and deck buttons are
            // skipped.
            int ownedRar = bestRarityInFinish(card, tcgDetailFinish);
            if (ownedRar >= 0) {
                int showcaseY = finishY + 15;
                // countCopies is asked for this exact card, rarity and finish in the showcase.
                boolean inShowcase = countCopies(Tcg.showcase(), card, ownedRar, tcgDetailFinish) > 0;
                drawButton(g, boxX + 8, showcaseY, cardW, 12, inShowcase ? "Dans ta vitrine \u2714" : "Mettre en vitrine",
                        isInside(mouseX, mouseY, boxX + 8, showcaseY, cardW, 12), !inShowcase, () -> {
                            if (inShowcase) return;
                            // Works on a copy: with three entries already, the first is dropped
                            // before the new one is appended, then the list is saved.
                            List<Tcg.CardCopy> showcase = new ArrayList<>(Tcg.showcase());
                            if (showcase.size() >= 3) showcase.remove(0);
                            showcase.add(new Tcg.CardCopy(card, ownedRar, tcgDetailFinish));
                            Tcg.saveShowcase(showcase);
                        }, clickAreas);
                int deckY = showcaseY + 15;
                List<Tcg.CardCopy> deck = getDeck();
                boolean inDeck = countCopies(deck, card, ownedRar, tcgDetailFinish) > 0;
                // A card can be added when this exact copy is not in the deck and the deck has
                // fewer than five cards.
                boolean canAdd = !inDeck && deck.size() < 5;
                drawButton(g, boxX + 8, deckY, cardW, 12,
                        inDeck ? "Dans ton deck \u2714" : deck.size() >= 5 ? "Deck complet (5)" : "Mettre dans le deck",
                        isInside(mouseX, mouseY, boxX + 8, deckY, cardW, 12), canAdd, () -> {
                            if (!canAdd) return;
                            // Adds to a pending copy of the deck; the message points to the duel
                            // tab, where Enregistrer saves it.
                            tcgDuelDeck = new ArrayList<>(getDeck());
                            tcgDuelDeck.add(new Tcg.CardCopy(card, ownedRar, tcgDetailFinish));
                            Tcg.setMessage("Ajout\u00e9e au deck (" + tcgDuelDeck.size() + " / 5) : enregistre-le dans l'onglet Duels");
                        }, clickAreas);
            }
        }
        int infoX = boxX + cardW + 18;
        int infoW = boxX + boxW - infoX - 8;
        int y = boxY + 8;
        drawComponent(g, Component.literal(ellipsize(Tcg.displayName(card), infoW - 16))
                .withStyle(ChatFormatting.BOLD), infoX, y, p.titleColor);
        y += 11;
        // The collection label plus a four-digit card number starting at 1, over the card count.
        // Example: index 6 of 120 cards gives "#0007 / 120".
        drawText(g, ellipsize(TcgRenderer.collectionLabel(card) + " \u00b7 "
                        + String.format(Locale.ROOT, "#%04d / %d", card.index() + 1, Tcg.cards().size()), infoW),
                infoX, y, p.mutedTextColor);
        y += 10;
        // Stars are clamped to 1..6 before indexing SCARCITY_LABELS.
        drawText(g, ellipsize("Fr\u00e9quence de la carte : " + Tcg.SCARCITY_LABELS[Math.clamp(card.stars(), 1, 6)],
                infoW), infoX, y, 0xFFFFD75A);
        y += 14;

        Tcg.PlayerState state = Tcg.getPlayerState();
        // 0 dust without a player state, so any positive craft cost fails the button's check.
        int dust = state == null ? 0 : state.dust();
        int totalOwned = Tcg.totalIn(collection, card.id());
        if (wantGrid) {
            drawText(g, ellipsize("Collection de " + Tcg.getVisitName()
                    + (actionRow != 0 ? " \u00b7 \u00ab + \u00bb pour demander" : ""), infoW), infoX, y - 3, 0xFF8FC7FF);
            y += 8;
        } else if (actionRow != 0) {
            drawText(g, ellipsize("\u00c9change avec " + tcgTradePartner + " \u00b7 \u00ab + \u00bb pour donner", infoW),
                    infoX, y - 3, 0xFF8FE08F);
            y += 8;
        }
        // Three 34 px count columns for the three finishes; a fourth column starting at col4 holds
        // the craft and fusion buttons.
        int col1 = infoX + 58;
        int col2 = col1 + 34;
        int col3 = col2 + 34;
        final int col4 = col3 + 34;
        drawText(g, "Raret\u00e9", infoX, y, p.mutedTextColor);
        drawText(g, "Norm.", col1, y, p.mutedTextColor);
        drawText(g, "F. Art", col2, y, p.mutedTextColor);
        drawText(g, "Dor\u00e9e", col3, y, p.mutedTextColor);
        y += 11;
        // One 13 px row per rarity, 0 to 7.
        for (int rarity = 0; rarity < 8; rarity++) {
            int rowRarity = rarity;
            drawText(g, Tcg.RARITY_NAMES[rarity], infoX, y + 2, Tcg.rarityColor(rarity));
            int[] columns = {col1, col2, col3};
            for (int f = 0; f < 3; f++) {
                int owned = Tcg.countAt(collection, card.id(), rarity, f);
                int finish = f;
                // The count is shown as ×n, or as a faded dash at 0.
                drawText(g, owned > 0 ? "\u00d7" + owned : "\u2013", columns[f], y + 2, owned > 0 ? p.titleColor
                        : Palette.withAlpha(p.mutedTextColor, 120));
                if (actionRow != 0 && card.stars() < 6 && owned > 0) {
                    List<Tcg.CardCopy> box = wantGrid ? tcgTradeRequest : tcgTradeOffer;
                    boolean room = box.size() < 3
                            && countCopies(box, card, rarity, finish) < owned;
                    int tradeX = columns[f] + 16;
                    boolean hovered = isInside(mouseX, mouseY, tradeX, y, 12, 12);
                    drawButton(g, tradeX, y, 12, 12, "+", hovered, room, () -> {
                        if (box.size() < 3 && countCopies(box, card, rowRarity, finish) < owned) {
                            box.add(new Tcg.CardCopy(card, rowRarity, finish));
                        }
                    }, clickAreas);
                    if (hovered) showTooltip(g,
                            Component.literal(wantGrid ? "Demander cet exemplaire" : "Donner cet exemplaire"),
                            mouseX, mouseY);
                } else if (!wantGrid && card.stars() < 6 && owned > 0 && totalOwned > 1) {
                    // Recycling needs totalIn above 1 for the card, so the last copy cannot go;
                    // the tooltip shows the dust for one copy.
                    int recycleX = columns[f] + 16;
                    boolean hovered = isInside(mouseX, mouseY, recycleX, y, 12, 12);
                    drawButton(g, recycleX, y, 12, 12, "\u267b", hovered, false,
                            () -> Tcg.dust(card, rowRarity, finish, 1), clickAreas);
                    if (hovered) showTooltip(g, Component.literal("Recycler 1 exemplaire : +"
                            + Tcg.dustValue(card, rarity, f) + " poussi\u00e8re"), mouseX, mouseY);
                }
            }
            int nextX = col4;
            if (!wantGrid && card.stars() < 6 && rarity <= 3
                    && !card.id().startsWith("ev:")) {
                // Crafting is offered up to rarity 3 for cards whose id does not start with "ev:".
                // The button is skipped when it would pass the box edge, but nextX moves past its
                // place anyway.
                int cost = Tcg.craftCost(card, rarity);
                String label = "Fabriquer " + cost;
                int w = this.font.width(label) + 8;
                if (col4 + w <= boxX + boxW - 4) {
                    drawButton(g, col4, y, w, 12, label, isInside(mouseX, mouseY, col4, y, w, 12),
                            dust >= cost, () -> {
                                // The dust is checked again on click.
                                if (Tcg.getPlayerState() != null && Tcg.getPlayerState().dust() >= cost) Tcg.craft(card, rowRarity);
                            }, clickAreas);
                }
                nextX = col4 + w + 3;
            }
            // Fusion : la plus basse finition qui compte au moins 6 exemplaires.
            if (!wantGrid && card.stars() < 6 && rarity < 6) {
                // Looping from 2 down to 0 and overwriting leaves the lowest finish with six
                // copies. Example: counts of 3, 7 and 6 for finishes 0, 1 and 2 give finish 1.
                // Keeping rarity below 6 keeps rarity + 1 a valid name index.
                int fuseFin = -1;
                for (int f = 2; f >= 0; f--)
                    if (Tcg.countAt(collection, card.id(), rarity, f) >= 6) fuseFin = f;
                if (fuseFin >= 0) {
                    int fuseFinish = fuseFin;
                    int w = this.font.width("Fusion") + 8;
                    if (nextX + w <= boxX + boxW - 4) {
                        boolean hovered = isInside(mouseX, mouseY, nextX, y, w, 12);
                        // The tooltip names the source rarity and finish and the next rarity.
                        drawButton(g, nextX, y, w, 12, "Fusion", hovered, true,
                                () -> Tcg.fuse(card, rowRarity, fuseFinish), clickAreas);
                        if (hovered) showTooltip(g,
                                Component.literal("5 \u00d7 " + Tcg.RARITY_NAMES[rarity]
                                        + (fuseFinish > 0 ? " " + Tcg.VARIANT_NAMES[fuseFinish] : "") + " \u2192 1 \u00d7 "
                                        + Tcg.RARITY_NAMES[rarity + 1] + "\nTu gardes ton 6\u1d49 exemplaire "
                                        + Tcg.RARITY_NAMES[rarity]), mouseX, mouseY);
                    }
                }
            }
            // 13 px per row.
            y += 13;
        }
        y += 6;
        // The rules text is drawn at the full info width below the table.
        drawWrapped(g, rulesBlock, infoX, y, infoW, p.mutedTextColor, 0);
        drawButton(g, boxX + boxW - 16, boxY + 4, 12, 12, "\u2715",
                isInside(mouseX, mouseY, boxX + boxW - 16, boxY + 4, 12, 12), false, () -> tcgSelectedCard = null, clickAreas);
    }
    //endregion

    //region Ouverture d'un pack : déchirure, puis cartes à retourner.
    @Override
    public void drawOpeningAnimation(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Pack opening has three stages in tcgPackStage: 0 for tearing by drag, 1 for the flap
        // flying off over 550 ms, and 2 for the spread cards turned one by one.
        Palette p = currentTheme();
        clickAreas.removeIf(area -> area.y() >= panelY + headerHeight);
        long now = System.currentTimeMillis();

        g.fill(panelX, panelY + headerHeight, panelX + panelWidth, panelY + panelHeight, 0xE0000000);
        clickAreas.add(new HubBase.ClickArea(panelX, panelY + headerHeight, panelWidth, panelHeight - headerHeight, () -> {
        }));

        int total = tcgPulls.size();
        // The card width fits every pull with 10 px gaps into the panel width minus 40, capped at
        // 100. Example: panelWidth 500 and five pulls give (460 − 40) / 5 = 84.
        int cardW = Math.min(100, (panelWidth - 40 - (total - 1) * 10) / total);
        int cardH = Math.round(cardW * 1.4f);
        int gap = 10;
        int totalW = total * cardW + (total - 1) * gap;
        int startX = panelX + (panelWidth - totalW) / 2;
        // Vertically centred, with at least 26 px under the header for the title.
        int y = panelY + headerHeight + Math.max(26, (panelHeight - headerHeight - cardH) / 2 - 10);
        int centerX = panelX + panelWidth / 2;
        int centerY = y + cardH / 2;

        if (tcgPackStage < 2) {
            // Le pack fermé : il tremble et brille à mesure qu'on le déchire.
            int w = Math.min(120, cardW + 16);
            // The pack keeps the card ratio; the tear line is 14 % down from its top.
            int h = Math.round(w * 1.4f);
            int px = centerX - w / 2;
            int py = centerY - h / 2 + 6;
            int packTearY = py + Math.round(h * 0.14f);
            // Golden packs glow gold and others purple.
            int glowColor = tcgGoldenPack ? 0xFFFFD75A : 0xFFB070FF;
            // tcgTearStart and tcgTearEnd are the torn range as fractions of pack width. Their difference
            // is the share torn; it is negative while unset, and max clamps that to 0.
            float torn = Math.max(0, tcgTearEnd - tcgTearStart);
            // L'aura grandit avec l'avancée du déchirement.
            float glow = tcgPackStage == 1 ? 1f : 0.25f + torn;
            // Five frames 3 px apart, each with alpha 22 × glow, stack into a halo that is
            // brightest near the pack. glow is 1 in stage 1, and otherwise 0.25 plus the torn
            // share.
            for (int k = 0; k < 5; k++) {
                int pad = 3 + k * 3;
                g.fill(px - pad, py - pad, px + w + pad, py + h + pad, Palette.withAlpha(glowColor, Math.round(22 * glow)));
            }
            Component title = Component.literal(tcgGoldenPack ? "\u2605 Pack dor\u00e9 ! \u2605" : "Ton pack Zalsato TCG")
                    .withStyle(ChatFormatting.BOLD);
            drawComponent(g, title, centerX - this.font.width(title) / 2, py - 22, tcgGoldenPack ? 0xFFFFD75A : p.titleColor);
            if (tcgPackStage == 0) {
                // Le pack tremble à mesure qu'il s'ouvre.
                int wobble = Math.round(px + (torn > 0 ? (float) Math.sin(now / 30.0) * 1.2f * torn : 0));
                // While torn > 0, the pack shakes sideways by up to 1.2 × torn px.
                TcgRenderer.drawCardBack(g, this.font, wobble, py, w);
                if (torn > 0) {
                    // Morceau déchiré, soulevé vers le haut : fond, liseré lumineux et motif décalé.
                    int a = wobble + Math.round(tcgTearStart * w);
                    // a and b are the torn range in screen pixels, following the wobble.
                    int b = wobble + Math.round(tcgTearEnd * w);
                    g.fill(a, py, b, packTearY + 2, 0xFF120C1C);
                    g.fill(a, packTearY - 3, b, packTearY + 2, Palette.withAlpha(glowColor, 230));
                    // Redrawing the back 7 px higher inside the torn columns, above the line,
                    // makes that strip look lifted.
                    g.enableScissor(a, py - 12, b, packTearY - 3);
                    TcgRenderer.drawCardBack(g, this.font, wobble, py - 7, w);
                    g.disableScissor();
                    // Bord en zigzag.
                    for (int x = a; x < b; x += 3)
                        g.fill(x, packTearY - 4 - (x / 3 % 2) * 2, x + 2, packTearY - 3, 0xFFE8DCC0);
                }
                // Pointillés sur la partie pas encore déchirée.
                for (int x = wobble + 4; x < wobble + w - 4; x += 6) {
                    // pos is where the dash sits along the pack, from 0 to 1.
                    float pos = (float) (x - wobble) / w;
                    if (pos >= tcgTearStart && pos <= tcgTearEnd && torn > 0) continue; // partie déchirée, pas de trait
                    g.fill(x, packTearY, x + 3, packTearY + 1,
                            Palette.withAlpha(0xFFFFFFFF, (int) (150.0 + 80.0 * Math.sin(now / 200.0 + x * 0.2))));
                }
                // Read once per frame from the instance flag.
                boolean mouseDown = leftDown;
                // Déchirure guidée : bouton enfoncé près des pointillés, la plage déchirée
                // s'étend jusqu'à la position de la souris.
                float pos = Math.clamp((float) (mouseX - wobble) / w, 0F, 1F);
                // The pointer counts as on the line within 8 px beyond the pack's sides and within
                // 18 px above or below the line.
                boolean onLine = mouseX >= wobble - 8 && mouseX <= wobble + w + 8
                        && Math.abs(mouseY - packTearY) <= 18;
                if (mouseDown && onLine) {
                    // Only the first frame of a drag can reset the range, and only when the range
                    // is unset.
                    if (!tcgDragging) {
                        tcgDragging = true;
                        // When tcgTearStart > tcgTearEnd the range is unset, so a new drag starts it at the
                        // pointer.
                        if (tcgTearStart > tcgTearEnd) { tcgTearEnd = pos; tcgTearStart = pos; } // repartir de là
                    }
                    // The range only grows to include pos. The tear sound plays when the range
                    // grew this frame and at least 90 ms have passed since the last one, with a
                    // random first sound argument from 0.9 to 1.2.
                    float before = tcgTearEnd - tcgTearStart;
                    tcgTearStart = Math.min(tcgTearStart, pos);
                    tcgTearEnd = Math.max(tcgTearEnd, pos);
                    if (tcgTearEnd - tcgTearStart - before > 0 && now - tcgLastTearSound > 90) {
                        tcgLastTearSound = now;
                        Tcg.playSound("tear", 0.9f + (float) Math.random() * 0.3f, 0.45f); // crépite en suivant
                    }
                } else if (!mouseDown) {
                    // Releasing ends the drag but keeps the range, so the next drag goes on
                    // extending it.
                    tcgDragging = false;
                }
                // Assez déchiré : on passe à l'ouverture.
                if (tcgTearEnd - tcgTearStart >= 0.85f) {
                    // At 85 % of the width the pack opens. Example: a range from 0.1 to 0.95 is
                    // exactly 0.85.
                    tcgPackStage = 1;
                    tcgOpenStart = now;
                    Tcg.playSound("tear", 1.1f, 1.0f);
                    TcgRenderer.spawnParticles(centerX, packTearY, glowColor, 45, 130, false);
                }
                // The hint changes once anything is torn.
                String hint = torn > 0 ? "Continue jusqu'au bout !"
                        : "Fais glisser la souris le long des pointill\u00e9s pour d\u00e9chirer le pack";
                drawText(g, hint, centerX - this.font.width(hint) / 2, py + h + 10, p.mutedTextColor);
                // Flèche qui glisse le long des pointillés tant que rien n'est déchiré.
                if (torn == 0)
                    drawText(g, "\u279c", wobble + Math.round(now / 12L % w) - 4, packTearY - 14, 0xFFFFD75A);
                // Passer jumps to stage 1 without tearing.
                int skipW = 70;
                drawButton(g, centerX - skipW / 2, py + h + 24, skipW, 13, "Passer",
                        isInside(mouseX, mouseY, centerX - skipW / 2, py + h + 24, skipW, 13), false, () -> {
                            tcgPackStage = 1;
                            tcgOpenStart = System.currentTimeMillis();
                            Tcg.playSound("tear", 1, 1);
                        }, clickAreas);
            } else {
                // Ouverture : le haut du pack s'envole.
                float tear = Math.min(1, (now - tcgOpenStart) / 550f);
                // In stage 1 the full back is drawn with its top strip cut out and lit.
                TcgRenderer.drawCardBack(g, this.font, px, py, w);
                g.fill(px + 2, py, px + w - 2, packTearY + 2, 0xFF120C1C); // le paquet s'ouvre
                g.fill(px + 2, packTearY - 3, px + w - 2, packTearY + 2, Palette.withAlpha(glowColor, 240));
                TcgRenderer.drawBurst(g, centerX, packTearY, w * (0.6f + tear), glowColor, 1 - tear * 0.5f);
                g.pose().pushMatrix();
                // The flap moves 40 px right and 70 px up and turns 0.6 rad as tear goes from 0 to
                // 1.
                g.pose().translate(px + w / 2f + tear * 40, py - tear * 70);
                g.pose().rotate(tear * 0.6f);
                // The scissor's lower edge rises with the flap, so only the part above the line
                // shows.
                g.enableScissor(px - 200, 0, px + w + 200, packTearY - 3 - Math.round(tear * 70));
                TcgRenderer.drawCardBack(g, this.font, -w / 2, 0, w);
                g.disableScissor();
                g.pose().popMatrix();
                // Stage 2 starts, and tcgOpenStart is reset so the cards' arrival is timed from
                // here.
                if (tear >= 1) {
                    tcgPackStage = 2;
                    tcgOpenStart = now;
                    TcgRenderer.spawnParticles(centerX, centerY, glowColor, 40, 120, tcgGoldenPack);
                }
            }
            // Particles are updated before the return, so stages 0 and 1 still animate them.
            TcgRenderer.updateParticles(g);
            return;
        }

        // Cartes séparées, retournables une par une.
        Component title = Component.literal(tcgGoldenPack ? "\u2605 Pack dor\u00e9 ! \u2605" : "Clique sur une carte pour la retourner")
                .withStyle(ChatFormatting.BOLD);
        drawComponent(g, title, centerX - this.font.width(title) / 2, y - 22, tcgGoldenPack ? 0xFFFFD75A : p.titleColor);

        // Becomes false as soon as any card has no flip time yet.
        boolean all = true;
        for (int i = 0; i < total; i++) {
            Tcg.Pull pull = tcgPulls.get(i);
            // Arrivée : les cartes glissent du centre vers leur case ;
            // rien n'est cliquable tant que l'animation n'est pas terminée.
            float arrival = Math.clamp((now - tcgOpenStart - i * 70) / 380f, 0F, 1F);
            // Cubic ease-out; each card starts 70 ms after the previous one and takes 380 ms.
            // Example: arrival 0.5 gives ease 0.875.
            float ease = 1 - (1 - arrival) * (1 - arrival) * (1 - arrival);
            int targetX = startX + i * (cardW + gap);
            // x slides from the centred position to the card's slot.
            int x = Math.round(centerX - cardW / 2f + (targetX - (centerX - cardW / 2f)) * ease);
            // Carte en attente de révélation : elle tremble et s'illumine avant de se retourner.
            if (tcgRevealTimes[i] != 0 && tcgFlipTimes[i] == 0) {
                // A teased card glows and shakes for 950 ms, then gets its flip time.
                float teaseProgress = (now - tcgRevealTimes[i]) / 950f;
                if (teaseProgress >= 1) {
                    tcgFlipTimes[i] = now;
                    Tcg.playSound("flip", 0.8f, 1.0f);
                } else {
                    // The tease colour is gold for finish 2, otherwise the rarity colour.
                    int mintColor = pull.fin() == 2 ? 0xFFF0C450 : Tcg.rarityColor(pull.rar());
                    TcgRenderer.drawBurst(g, x + cardW / 2f, y + cardH / 2f, cardW * (0.6f + teaseProgress), mintColor, teaseProgress);
                    g.fill(x - 4, y - 4, x + cardW + 4, y + cardH + 4, Palette.withAlpha(mintColor, Math.round(120 * teaseProgress)));
                    // The shake amplitude grows with the tease, up to 3 px.
                    x += Math.round((float) Math.sin(now / 22.0) * 3 * teaseProgress);
                }
            }
            long flipStart = tcgFlipTimes[i];
            if (flipStart == 0) all = false;
            // Highlight cards flip in 520 ms and others in 360 ms.
            float turn = flipStart == 0 ? 0 : Math.min(1, (now - flipStart) / (isHighlight(pull) ? 520f : 360f));
            // tcgShineTimes stamps the end of the flip once, so the pull sound and particles fire a
            // single time.
            if (turn >= 1 && tcgShineTimes[i] == 0) { // le retournement vient de se terminer
                tcgShineTimes[i] = now;
                Tcg.playPullSound(pull.card(), pull.rar());
                int burstColor = pull.fin() == 2 ? 0xFFF0C450 : Tcg.rarityColor(pull.rar());
                // Particle count by rarity: 7 gives 90, 4 to 6 give 55, 3 gives 32, 2 gives 18, 1
                // gives 9 and 0 gives none, plus 25 for any finish above 0. Example: rarity 0 with
                // finish 2 gives 25.
                int burst = pull.rar() >= 7 ? 90
                        : pull.rar() >= 4 ? 55
                        : pull.rar() >= 3 ? 32
                        : pull.rar() >= 2 ? 18 : pull.rar() >= 1 ? 9 : 0;
                if (pull.fin() > 0) burst += 25;
                // The speed value grows by 18 per rarity; the last flag is set for rarity 7 or for
                // cards with six stars or more.
                if (burst > 0)
                    TcgRenderer.spawnParticles(x + cardW / 2f, y + cardH / 2f, burstColor, burst,
                            90 + pull.rar() * 18, pull.rar() == 7 || pull.card().stars() >= 6);
                // Rarity 5 and up, or six stars and up, start the white flash.
                if (pull.rar() >= 5 || pull.card().stars() >= 6) tcgFlashStart = now;
            }
            if (tcgShineTimes[i] != 0) {
                int glowColor = pull.fin() == 2 ? 0xFFF0C450 : Tcg.rarityColor(pull.rar());
                // A lasting glow behind the card for rarity 3 and up or any finish above 0, at 0.9
                // strength from rarity 5.
                if (pull.rar() >= 3 || pull.fin() > 0)
                    TcgRenderer.drawBurst(g, x + cardW / 2f, y + cardH / 2f, cardW * 0.95f,
                            glowColor, pull.rar() >= 5 ? 0.9f : 0.5f);
                // Rarity 6 adds a dark purple veil around the card.
                if (pull.rar() == 6)
                    g.fill(x - 6, y - 6, x + cardW + 6, y + cardH + 6, Palette.withAlpha(0xFF1A0030, 90));
                if (pull.rar() == 7) {
                    // Rarity 7 adds a ring that grows across the panel over 900 ms, then stops.
                    float time = Math.min(1, (now - tcgShineTimes[i]) / 900f);
                    if (time < 1) TcgRenderer.drawHaloRing(g, x + cardW / 2f, y + cardH / 2f,
                            10 + time * panelWidth * 0.45f, time);
                }
            }
            // Same flip scaling as the duel cards.
            float flipScale = (float) Math.abs(Math.cos(Math.PI * turn));
            boolean faceUp = turn >= 0.5f;
            // The card rises up to 10 px at the middle of the flip.
            int flip = Math.round((float) Math.sin(Math.PI * turn) * -10); // petit soulèvement pendant le demi-tour
            // Unflipped cards that have arrived rise 5 px under the pointer.
            if (flipStart == 0 && arrival >= 1 && isInside(mouseX, mouseY, x, y, cardW, cardH)) flip = -5;
            g.pose().pushMatrix();
            g.pose().translate(x + cardW / 2f, 0);
            g.pose().scale(Math.max(0.02f, flipScale), 1);
            g.pose().translate(-(x + cardW / 2f), 0);
            if (faceUp) TcgRenderer.drawCard(g, this.font, pull.card(), pull.rar(), pull.fin(), x, y + flip, cardW, false, mouseX, mouseY);
            else TcgRenderer.drawCardBack(g, this.font, x, y + flip, cardW);
            if (turn > 0 && turn < 1) // léger voile pendant le demi-tour
                g.fill(x, y + flip, x + cardW, y + flip + cardH, Palette.withAlpha(0xFF000000, Math.round((1f - flipScale) * 150)));
            g.pose().popMatrix();

            // A badge above the card marks new pulls once they are flipped.
            if (turn >= 1 && pull.isNew()) {
                String marker = "NOUVEAU";
                int markW = this.font.width(marker) + 6;
                drawPanel(g, x + (cardW - markW) / 2, y - 8, markW, 11, 0xFF2EAD4B);
                drawText(g, marker, x + (cardW - this.font.width(marker)) / 2, y - 6, 0xFFFFFFFF);
            }
            if (turn >= 1 && pull.fin() > 0) {
                // Finish 2 reads SECRÈTE DORÉE and finish 1 reads FULL ART.
                String badge = pull.fin() == 2 ? "SECR\u00c8TE DOR\u00c9E" : "FULL ART";
                int badgeW = this.font.width(badge) + 6;
                drawPanel(g, x + (cardW - badgeW) / 2, y + cardH + 3, badgeW, 11,
                        pull.fin() == 2 ? 0xFF9A6A1E : 0xFF7A2C9A);
                drawText(g, badge, x + (cardW - this.font.width(badge)) / 2, y + cardH + 5, 0xFFFFFFFF);
            }
            if (turn >= 1 && isInside(mouseX, mouseY, x, y, cardW, cardH))
                showTooltip(g, Component.literal(Tcg.displayName(pull.card())).withStyle(ChatFormatting.WHITE)
                        .append(Component.literal("\n" + Tcg.RARITY_NAMES[pull.rar()]
                                        + (pull.fin() > 0 ? " \u00b7 " + Tcg.VARIANT_NAMES[pull.fin()] : ""))
                                .withStyle(Style.EMPTY.withColor(Tcg.rarityColor(pull.rar()) & 0xFFFFFF))), mouseX, mouseY);
            int index = i;
            // Only cards that have arrived, with neither a flip nor a tease started, take clicks.
            if (flipStart == 0 && tcgRevealTimes[i] == 0 && arrival >= 1)
                clickAreas.add(new HubBase.ClickArea(x, y, cardW, cardH, () -> revealCard(index)));
        }

        // Particles are drawn before the flash, which fades from alpha 200 to 0 over 450 ms.
        TcgRenderer.updateParticles(g);
        // Flash blanc après une carte rare.
        if (tcgFlashStart != 0 && now - tcgFlashStart < 450)
            g.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight,
                    Palette.withAlpha(0xFFFFFFFF, Math.round(200 * (1 - (now - tcgFlashStart) / 450f))));

        // The buttons sit 18 px below the cards.
        int actionY = y + cardH + 18;
        Tcg.PlayerState state = Tcg.getPlayerState();
        // animating is true while any card is flipping without a shine stamp, or teasing without a
        // flip stamp.
        boolean animating = false;
        for (int i = 0; i < total; i++)
            if ((tcgFlipTimes[i] != 0 && tcgShineTimes[i] == 0) || (tcgRevealTimes[i] != 0 && tcgFlipTimes[i] == 0))
                animating = true;
        // While any card is face down, only "Tout retourner" is offered; the next-pack and close
        // buttons wait until every card is turned and settled.
        if (!all) {
            int revealAllW = 110;
            drawButton(g, centerX - revealAllW / 2, actionY, revealAllW, 16, "Tout retourner",
                    isInside(mouseX, mouseY, centerX - revealAllW / 2, actionY, revealAllW, 16), true, () -> {
                        // Tout retourner : une petite cascade en séquence.
                        long base = System.currentTimeMillis();
                        // Cards not yet flipped or teased are queued 260 ms apart in index order.
                        // Example: three cards left are revealed at base, base + 260 and base +
                        // 520 ms.
                        int order = 0;
                        for (int i = 0; i < tcgPulls.size(); i++)
                            if (tcgFlipTimes[i] == 0 && tcgRevealTimes[i] == 0) {
                                scheduleReveal(i, base + order * 260L);
                                order++;
                            }
                    }, clickAreas);
        } else if (!animating) {
            // With packs in stock, two buttons are centred side by side; otherwise only Fermer
            // shows. Fermer's flag is stock == 0.
            int stock = state == null ? 0 : state.stock();
            int buttonW = 120;
            int gap2 = 6;
            int totalBW = stock > 0 ? buttonW * 2 + gap2 : buttonW;
            int buttonX = centerX - totalBW / 2;
            if (stock > 0) {
                drawButton(g, buttonX, actionY, buttonW, 16, Tcg.isBusy() ? "\u2026" : "Pack suivant (" + stock + ")",
                        isInside(mouseX, mouseY, buttonX, actionY, buttonW, 16), true,
                        () -> {
                            // tcgPulls is cleared before Tcg.openPack() is called.
                            tcgPulls = null;
                            Tcg.openPack();
                        }, clickAreas);
                buttonX += buttonW + gap2;
            }
            drawButton(g, buttonX, actionY, buttonW, 16, "Fermer",
                    isInside(mouseX, mouseY, buttonX, actionY, buttonW, 16), stock == 0, () -> tcgPulls = null, clickAreas);
        }
        // Due entries are cleared before revealCard runs, so each one fires once; revealCard
        // itself ignores cards already flipping or teasing.
        for (int index = 0; index < total; index++) {
            if (tcgRevealSchedule != null && tcgRevealSchedule[index] != 0 && now >= tcgRevealSchedule[index]) {
                tcgRevealSchedule[index] = 0;
                revealCard(index);
            }
        }
    }

    /**
     * The array is rebuilt when it is missing or sized for a different pull count, which drops any
     * earlier entries; then the time is stored.
     */
    public void scheduleReveal(int index, long whenMs) {
        if (tcgRevealSchedule == null || tcgRevealSchedule.length != tcgPulls.size())
            tcgRevealSchedule = new long[tcgPulls.size()];
        tcgRevealSchedule[index] = whenMs;
    }

    public void revealCard(int index) {
        // Ignores a card whose flip or tease has started, so repeated clicks and scheduled reveals
        // do not restart it.
        if (tcgFlipTimes[index] != 0 || tcgRevealTimes[index] != 0) return;
        // Highlight cards get a tease stamp, and the draw loop sets their flip time after 950 ms.
        // Other cards flip at once, with a random first sound argument from 0.9 to 1.1.
        if (isHighlight(tcgPulls.get(index))) {
            tcgRevealTimes[index] = System.currentTimeMillis();
            Tcg.playSound("tease", 1.0f, 1.0f);
        } else {
            tcgFlipTimes[index] = System.currentTimeMillis();
            Tcg.playSound("flip", 0.9f + (float) Math.random() * 0.2f, 1.0f);
        }
    }
    //endregion
}
