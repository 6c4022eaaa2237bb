/*
 * Draws the trading-card page of the floating hub panel, one frame at a time. renderContent first
 * moves any waiting pick result, duel result or pack pulls from Tcg into static animation state.
 * It then draws the group tabs and sub-tabs and, inside a scissor, calls one page method chosen by
 * currentTcgTab. Last it draws at most one modal overlay on top. Page methods return the y just
 * below their content, which sizes the scrollbar. Clicks are added to clickAreas while drawing,
 * and modals first remove the areas beneath them. Static fields hold state between frames, and
 * some calls must come in order: drawDropdown runs before drawDropdownMenu in the same frame.
 * Subclasses supply the abstract jetons, trade, duel and market drawing.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.features.GuildStats;
import fr.zalsato.qol.features.IdleMine;
import fr.zalsato.qol.features.Tcg;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Page Zalsato TCG (hérite des éléments graphiques du panneau flottant). */
public abstract class TcgPanel extends HubTabs {
    /**
     * currentTcgTab picks the page in renderContent's switch: 1 to 14 each have a case and any
     * other value shows the packs page. showcaseSlotEditing is -1 while the showcase picker is
     * closed, otherwise the zero-based place being edited. A non-zero tcgMarketMode opens the
     * market dialog. tcgDetailFinish is the finish the card detail opens on. tcgPackStage is reset
     * to 0 and tcgLastFlipRound to -1 when new pulls or a new duel arrive.
     */
    public static int currentTcgTab, showcasePickerPage, showcaseSlotEditing = -1, tcgMarketMode, tcgDetailFinish, tcgPackStage, tcgLastFlipRound;
    /**
     * Geometry and highlighted row of the open dropdown list. drawDropdown writes them during the
     * frame and drawDropdownMenu reads them at the end of that same frame. A dropdownSelected of
     * -1 highlights no row.
     */
    public static int dropdownX, dropdownY, dropdownWidth, dropdownSelected;
    /**
     * dropdownOpenThisFrame shows that an open dropdown button was drawn during this frame.
     * tcgRevealAnnounced makes the pick reveal sound and particles fire only once. The trade
     * window opens only when tcgTradeOpen is true and tcgTradePartner is non-null. tcgGoldenPack
     * is copied from Tcg.isGoldenPending() when pulls arrive.
     */
    public static boolean dropdownOpenThisFrame, tcgRevealAnnounced, tcgTradeOpen, tcgGoldenPack;
    /**
     * Time of the click that chose a card in the pick animation. The chosen card's flip (450 ms),
     * the other cards' flip (900 ms later) and the result text (1500 ms) are all measured from it.
     */
    public static long tcgPickTime;
    public static String tcgTradePartner;
    public static List<String> dropdownItems;
    /**
     * Permutation built from a shuffled index list: tcgSlots[k] is the column that card k slides
     * to during the shuffle phase of drawPackOpening.
     */
    public static int[] tcgSlots;
    /**
     * Lazily built by getOtherCards and set back to null when a new pick result arrives, so each
     * pick rebuilds it once.
     */
    public static List<Tcg.CardCopy> tcgOtherCards;
    /**
     * A non-null duel takes first place in the modal chain and hides every other overlay until it
     * is cleared.
     */
    public static Tcg.FightResult tcgDuel;
    /**
     * A non-null list opens the pack-opening animation. The three reveal, flip and shine time
     * arrays are sized to match it.
     */
    public static List<Tcg.Pull> tcgPulls;

    public TcgPanel(Component component) {
        super(component);
    }

    /**
     * Width of a jetons amount. renderContent calls it to reserve room for the right-aligned stock
     * before drawing anything.
     */
    public abstract int jetonsWidth(long total, boolean withUnit);

    /**
     * drawQuestsPage adds the returned value to its x cursor, so it is used as the drawn width.
     */
    public abstract int drawJetons(GuiGraphicsExtractor extractor, long total, int x, int y, int color, boolean prefix);

    /**
     * Like the other page methods, it returns the y below its content; renderContent uses after -
     * top as the scroll height. historyOnly is true for tab 4 and false for tab 3.
     */
    public abstract int drawTradesPage(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int top, boolean historyOnly);

    public abstract int drawDuelPage(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int top);

    /**
     * Receives the scissor bounds py0 and py1, as drawCollectionPage does.
     */
    public abstract int drawMarketPage(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int top, int scissorTop, int scissorBottom);

    public abstract int drawSellPage(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int top, int scissorTop, int scissorBottom);

    public abstract int drawMyListingsPage(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int top);

    public abstract int drawMarketHistoryPage(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int top);

    public abstract int drawBuyRequestsPage(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int top);

    /**
     * Modal overlays. renderContent draws only the first one whose condition holds, in the fixed
     * order of its final if/else chain.
     */
    public abstract void drawDuelReplay(GuiGraphicsExtractor extractor, int mouseX, int mouseY);

    public abstract void drawMarketDialog(GuiGraphicsExtractor extractor, int mouseX, int mouseY);

    public abstract void drawOpeningAnimation(GuiGraphicsExtractor extractor, int mouseX, int mouseY);

    public abstract void drawTradeWindow(GuiGraphicsExtractor extractor, int mouseX, int mouseY);

    public abstract void drawCardDetail(GuiGraphicsExtractor extractor, int mouseX, int mouseY);

    /**
     * Called from the showcase page, with either the typed name or a listed profile's name.
     */
    public abstract void startTrade(String player);

    // --- Page Zalsato TCG ------------------------------------

    /** Collection montrée dans la page collection (le joueur visité si besoin). */
    public static Map<String, int[]> getCollectionData() {
        return Tcg.getVisitName() != null ? Tcg.getVisitCollection() : Tcg.getCollection();
    }

    public static boolean isViewingOtherCollection() {
        return Tcg.getVisitName() != null;
    }

    /** Nombre d'exemplaires identiques (carte, rareté, finition) dans la liste. */
    public static int countCopies(List<Tcg.CardCopy> list, Tcg.Card card, int rar, int fin) {
        int count = 0;
        for (Tcg.CardCopy copy : list) {
            if (copy.card() == card && copy.rar() == rar && copy.fin() == fin) count++;
        }
        return count;
    }

    /** Tirage à mettre en avant : Mythique ou mieux, dorée, ou carte à 6 étoiles et plus. */
    public static boolean isHighlight(Tcg.Pull pull) {
        return pull.rar() >= 4 || pull.fin() == 2 || pull.card().stars() >= 6;
    }

    /**
     * These tabs push the tab row 22 px lower in renderContent (tabY0), leaving room above it.
     */
    public static boolean isBannerTab(int tab) {
        return tab == 1 || tab == 2 || tab == 10 || tab == 11 || tab == 14;
    }

    /**
     * Linear search through tcgGroupTabs, so the first group that lists the tab wins. A tab found
     * in no group falls back to group 0.
     */
    public static int tabGroupOf(int tab) {
        for (int group = 0; group < tcgGroupTabs.length; group++) {
            for (int sub : tcgGroupTabs[group]) if (sub == tab) return group;
        }
        return 0;
    }

    /**
     * The tab is saved as its group's default before the early return, so clicking the group
     * button later reopens it. Reselecting the current tab keeps the scroll and the search text.
     * Leaving the collection tab (1) ends any visit. rebuildWidgets runs last, after the state has
     * changed.
     */
    public void selectTab(int tab) {
        tcgGroupDefaultTabs[tabGroupOf(tab)] = tab;
        if (currentTcgTab == tab) return;
        currentTcgTab = tab;
        listScroll = 0;
        if (searchBox != null) searchBox.setValue("");
        if (tab != 1) Tcg.clearVisit();
        rebuildWidgets();
    }

    /**
     * The steps run in a fixed order. First it takes incoming results, then draws the tabs and the
     * stock, then the sub-tabs, then the page inside the scissor, then the scrollbar, dropdown,
     * toast and modal. Overlays are drawn last so they sit above the page.
     */
    public void renderContent(GuiGraphicsExtractor gg, int mx, int my) {
        Palette theme = currentTheme();
        Tcg.refreshMe(false);
        // Each of the three incoming values is checked for null every frame. Only a non-null one
        // restarts its animation state, so an animation already running is left alone on other
        // frames.
        Tcg.PickResult result = Tcg.takePendingResult();
        // A new pick result resets every part of the pick animation. tcgMiracleStart becomes the start
        // time that all phase thresholds in drawPackOpening are measured from.
        if (result != null) {
            tcgMiracleResult = result;
            tcgMiracleCards = new ArrayList<>(result.cards());
            tcgMiracleStart = System.currentTimeMillis();
            tcgHoverIndex = -1;
            tcgRevealAnnounced = false;
            tcgOtherCards = null;
            // Builds the permutation 0..n-1 and shuffles it. With five cards, an order of
            // [3,0,4,1,2] makes card 0 slide to column 3 and card 1 to column 0.
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < tcgMiracleCards.size(); i++) order.add(i);
            Collections.shuffle(order);
            tcgSlots = order.stream().mapToInt(Integer::intValue).toArray();
            // Particles from an earlier animation are cleared so they don't carry into this one.
            TcgRenderer.clearParticles();
            Tcg.playSound("tear", 1.2F, 0.6F);
        }
        Tcg.FightResult duel = Tcg.takeFightResult();
        // A new duel resets the replay clock and the round counters, so the replay starts from
        // round 0.
        if (duel != null) {
            tcgDuel = duel;
            tcgDuelStart = System.currentTimeMillis();
            tcgDuelFxRound = 0;
            tcgLastFlipRound = -1;
            TcgRenderer.clearParticles();
            Tcg.playSound("tear", 0.8F, 0.7F);
        }
        List pulls = Tcg.takePendingPulls();
        if (pulls != null) {
            tcgPulls = pulls;
            // The three time arrays have one entry per pull, so their indices line up with
            // tcgPulls.
            tcgGoldenPack = Tcg.isGoldenPending();
            tcgPackStage = 0;
            tcgOpenStart = System.currentTimeMillis();
            tcgTearStart = 1F;
            tcgTearEnd = 0F;
            tcgDragging = false;
            tcgRevealTimes = new long[pulls.size()];
            tcgFlipTimes = new long[pulls.size()];
            tcgShineTimes = new long[pulls.size()];
            TcgRenderer.clearParticles();
        }
        // For example, a banner tab such as 10 places the tab row at panelY + headerHeight + 30,
        // while tab 7 places it at + 8.
        int tabY0 = panelY + headerHeight + 8 + (isBannerTab(currentTcgTab) ? 22 : 0);
        int py1 = panelY + panelHeight - 6;
        int group = tabGroupOf(currentTcgTab);
        Tcg.PlayerState playerState = Tcg.getPlayerState();
        int x = contentX;
        // One button per group. Incoming trades (group 3), available packs (group 0) and wants
        // (group 2) are added to the label, so the width follows the label.
        for (int tabGroup = 0; tabGroup < tcgGroupNames.length; tabGroup++) {
            String label = tcgGroupNames[tabGroup];
            if (tabGroup == 3 && Tcg.getIncomingTrades() > 0) label += " (" + Tcg.getIncomingTrades() + ")";
            if (tabGroup == 0 && Tcg.hasPacks()) label += " ⚡";
            if (tabGroup == 2 && Tcg.getWants() > 0) label += " (" + Tcg.getWants() + ")";
            // The arena group gets 40 px of padding instead of 18 because drawArenaButton places a
            // sword icon at x + 4 and the text at x + 24.
            int w = font.width(label) + (tabGroup == 1 ? 40 : 18); // gros bouton animé
            int idx = tabGroup;
            boolean h = isInside(mx, my, x, tabY0, w, 20);
            boolean on = group == tabGroup;
            // drawArenaButton draws but registers no click, so its ClickArea is added here. The
            // other groups go through drawButton, which takes the action itself.
            if (tabGroup == 1) {
                drawArenaButton(gg, x, tabY0, w, 20, h, on);
                clickAreas.add(new ClickArea(x, tabY0, w, 20, () -> selectTab(tcgGroupDefaultTabs[idx])));
            } else {
                drawButton(gg, x, tabY0, w, 20, label, h, on, () -> selectTab(tcgGroupDefaultTabs[idx]), clickAreas);
            }
            x += w + 4;
        }
        // The dust and jetons block is shown only when it fits after the last group button with 8
        // px to spare; otherwise it is skipped whole rather than cut off.
        if (playerState != null) { // poussière + jetons alignés à droite, sous les onglets
            String dust = "✧ " + GuildStats.formatNumber(playerState.dust());
            int jw = jetonsWidth(playerState.jetons(), false);
            int stockW = font.width(dust) + 10 + jw;
            if (x + stockW + 8 < contentX + contentWidth) {
                int rx = contentX + contentWidth - stockW;
                drawText(gg, dust, rx, tabY0 + 6, 0xFFE0C0FF);
                drawJetons(gg, playerState.jetons(), rx + font.width(dust) + 10, tabY0 + 6, 0xFFFFD75A, false);
            }
        }
        int sy = tabY0 + 24;
        // A group with a single tab has no sub-tab bar, and the content moves 3 px up to close the
        // gap.
        int[] subs = tcgGroupTabs[group];
        if (subs.length > 1) { // barre de sous-onglets (figée sous les onglets)
            int sx = contentX;
            for (int tab : subs) {
                String label = tcgTabNames[tab];
                if (tab == 3 && Tcg.getIncomingTrades() > 0) label += " (" + Tcg.getIncomingTrades() + ")";
                if (tab == 6 && Tcg.hasPacks()) label += " ⚡" + Tcg.energy();
                if (tab == 14 && Tcg.getWants() > 0) label += " (" + Tcg.getWants() + ")";
                int w = font.width(label) + 10;
                int idx = tab;
                // A pulsing fill on the energy sub-tab while packs are available and it is not the
                // current tab. The alpha swings between 0 and 80 over about 1.9 s (2π × 300 ms).
                if (tab == 6 && Tcg.hasPacks() && currentTcgTab != 6) // appel d'un clin d'œil pulsant
                    gg.fill(sx, sy, sx + w, sy + 14, Palette.withAlpha(0xFFB070FF,
                            (int) (40 + 40 * Math.sin(System.currentTimeMillis() / 300.0))));
                boolean h = isInside(mx, my, sx, sy, w, 14);
                boolean on = currentTcgTab == tab;
                drawText(gg, label, sx + 5, sy + 3, on ? Palette.accentColor() : h ? theme.textColor : theme.mutedTextColor);
                if (on) gg.fill(sx + 3, sy + 13, sx + w - 3, sy + 15, Palette.accentColor());
                // The click area is 15 px high, not 14, so the underline row below the label also
                // selects the tab.
                clickAreas.add(new ClickArea(sx, sy, w, 15, () -> selectTab(idx)));
                sx += w + 6;
            }
            gg.fill(contentX, sy + 15, contentX + contentWidth, sy + 16, Palette.withAlpha(theme.borderColor, 120));
            sy += 18;
        } else sy -= 3;
        int py0 = sy + 4;
        drawTabBackground(gg, py0 - 2, py1);
        // The size of clickAreas before the page draws is passed to drawScrollbar as the point
        // where this page's areas start.
        int areasBefore = clickAreas.size();
        gg.enableScissor(contentX, py0 - 2, contentX + contentWidth, py1);
        // The page is drawn shifted up by listScroll, and the scissor hides whatever falls above
        // py0 - 2 or below py1.
        int top = py0 - listScroll;
        // Tab 0 and any value outside 1 to 14 reach the default case and show the packs page.
        int after = switch (currentTcgTab) {
            case 1 -> drawCollectionPage(gg, mx, my, top, py0, py1);
            case 2 -> drawShowcasePage(gg, mx, my, top);
            case 3 -> drawTradesPage(gg, mx, my, top, false);
            case 4 -> drawTradesPage(gg, mx, my, top, true);
            case 5 -> drawRankingPage(gg, mx, my, top);
            case 6 -> drawEnergyPage(gg, mx, my, top);
            case 7 -> drawDuelPage(gg, mx, my, top);
            case 8 -> drawQuestsPage(gg, mx, my, top);
            case 9 -> drawProfilePage(gg, mx, my, top);
            case 10 -> drawMarketPage(gg, mx, my, top, py0, py1);
            case 11 -> drawSellPage(gg, mx, my, top, py0, py1);
            case 12 -> drawMyListingsPage(gg, mx, my, top);
            case 13 -> drawMarketHistoryPage(gg, mx, my, top);
            case 14 -> drawBuyRequestsPage(gg, mx, my, top);
            default -> drawPacksPage(gg, mx, my, top);
        };
        String error = Tcg.error();
        // The error is drawn inside the scissor and added to after, so it scrolls with the page
        // and counts toward the scroll height.
        if (!error.isEmpty()) { // erreur du site, en rouge, après le contenu
            after += drawWrapped(gg, "⚠ " + error, contentX, after + 4,
                    contentWidth, 0xFFFF7060, 0) + 8;
        }
        gg.disableScissor();
        // after - top is the full content height measured from its unscrolled top.
        drawScrollbar(gg, areasBefore, py0, py1, after - top);
        // These are the same conditions as the modal chain below. While any of them holds,
        // tcgStatus is set to null so no dropdown stays open under a modal.
        boolean modalOpen = tcgDuel != null || tcgMiracleResult != null || tcgMarketMode != 0 || tcgPulls != null
                || (tcgTradeOpen && tcgTradePartner != null) || tcgSelectedCard != null || showcaseSlotEditing >= 0;
        if (modalOpen) tcgStatus = null; // aucun menu déroulant au-dessus d'une modale
        else drawDropdownMenu(gg, mx, my); // menu par-dessus les onglets
        // dropdownOpenThisFrame is cleared after the menu is drawn. A dropdown that is still open must set
        // it again on the next frame, or drawDropdownMenu closes it.
        dropdownOpenThisFrame = false;
        // A non-empty message is drawn as a centered toast 20 px above the bottom of the content
        // area, outside the scissor.
        String msg = Tcg.getMessage();
        if (!msg.isEmpty()) {
            int mw = font.width(msg) + 16;
            drawPanel(gg, contentX + (contentWidth - mw) / 2, py1 - 20, mw, 16,
                    Palette.mix(theme.panelColor, Palette.accentColor(), 0.4F));
            drawText(gg, msg, contentX + (contentWidth - mw) / 2 + 8, py1 - 16, theme.textColor);
        }
        // Exactly one overlay at most, chosen by priority. For example, a duel replay hides a pick
        // animation that arrived in the same frame until the duel is cleared.
        if (tcgDuel != null) drawDuelReplay(gg, mx, my);
        else if (tcgMiracleResult != null) drawPackOpening(gg, mx, my);
        else if (tcgMarketMode != 0) drawMarketDialog(gg, mx, my);
        else if (tcgPulls != null) drawOpeningAnimation(gg, mx, my);
        else if (tcgTradeOpen && tcgTradePartner != null) drawTradeWindow(gg, mx, my);
        else if (tcgSelectedCard != null) drawCardDetail(gg, mx, my);
        else if (showcaseSlotEditing >= 0) drawShowcasePicker(gg, mx, my);
    }

    /** Bouton menu déroulant : ▾ ouvre la liste placée juste en dessous. */
    public void drawDropdown(GuiGraphicsExtractor gg, int mx, int my, int x, int y, int w, int h, String id,
                              String label, List<String> items, int selected, IntConsumer action) {
        // The dropdown's id is stored in tcgStatus while it is open, so only one dropdown can be
        // open at a time. Clicking the button toggles it between this id and null.
        boolean open = id.equals(tcgStatus);
        // Les boutons ⋯ n'ont pas de flèche (label "⋯"), les menus si : « Bouton ▾ ».
        drawButton(gg, x, y, w, h, label.equals("⋯") ? label : ellipsize(label, w - 16) + " ▾",
                isInside(mx, my, x, y, w, h), open, () -> tcgStatus = id.equals(tcgStatus) ? null : id, clickAreas);
        // The list is not drawn here. The button's position, the widest item width (item text +
        // 16, at least the button width), the items and the callback are copied into statics for
        // drawDropdownMenu.
        if (open) { // liste d'un clic, au-dessus de tout (en fin de rendu)
            dropdownOpenThisFrame = true;
            dropdownX = x;
            dropdownY = y + h + 1;
            int mw = w;
            for (String it : items) mw = Math.max(mw, font.width(it) + 16);
            dropdownWidth = mw;
            dropdownItems = items;
            dropdownSelected = selected;
            tcgPickCallback = action;
        }
    }

    /** La liste du menu ouvert, libre de contrainte, par-dessus tout le reste. */
    public void drawDropdownMenu(GuiGraphicsExtractor gg, int mx, int my) {
        if (tcgStatus == null || !dropdownOpenThisFrame || dropdownItems == null) {
            if (!dropdownOpenThisFrame) tcgStatus = null; // menu du frame précédent, plus ouvert : on le ferme
            return;
        }
        final Palette theme = currentTheme();
        int itemH = 14;
        // Each row is 14 px plus 4 px of padding, so five items make a list 74 px high.
        int mh = dropdownItems.size() * itemH + 4;
        // The list is pushed left so it doesn't pass the content's right edge, and pushed up so it
        // ends 6 px above the panel bottom.
        int lx = Math.min(dropdownX, contentX + contentWidth - dropdownWidth);
        int ly = Math.min(dropdownY, panelY + panelHeight - 6 - mh);
        // A panel-wide area below the header that only clears tcgStatus, added before the row
        // areas.
        clickAreas.add(new ClickArea(panelX, panelY + headerHeight, panelWidth, panelHeight - headerHeight, () -> tcgStatus = null));
        drawPanel(gg, lx, ly, dropdownWidth, mh, theme.popupColor);
        gg.outline(lx, ly, dropdownWidth, mh, Palette.accentColor());
        for (int i = 0; i < dropdownItems.size(); i++) {
            int iy = ly + 2 + i * itemH;
            int idx = i;
            boolean h = isInside(mx, my, lx + 1, iy, dropdownWidth - 2, itemH);
            if (h || i == dropdownSelected) {
                gg.fill(lx + 1, iy, lx + dropdownWidth - 1, iy + itemH,
                        h ? theme.panelHoverColor : Palette.withAlpha(Palette.accentColor(), 60));
            }
            drawText(gg, dropdownItems.get(i), lx + 6, iy + 3, i == dropdownSelected ? 0xFFFFFFFF : theme.textColor);
            // The action is copied into a local so each click lambda keeps the callback of this
            // frame even if tcgPickCallback is replaced later.
            IntConsumer act = tcgPickCallback;
            // Clearing tcgStatus before the callback closes the menu even if the callback throws
            // or changes the page.
            clickAreas.add(new ClickArea(lx + 1, iy, dropdownWidth - 2, itemH, () -> {
                tcgStatus = null;
                act.accept(idx);
            }));
        }
    }

    /** Onglet Arène : bouton animé avec une épée. */
    public void drawArenaButton(GuiGraphicsExtractor gg, int x, int y, int w, int h, boolean hover, boolean on) {
        long t = System.currentTimeMillis();
        float pulse = (float) (0.5 + 0.5 * Math.sin(t / 350.0));
        if (!on) gg.fill(x - 2, y - 2, x + w + 2, y + h + 2,
                Palette.withAlpha(0xFFFF5030, Math.round(30 + 50 * pulse))); // halo pulsant quand l'onglet n'est pas actif
        // A vertical gradient drawn one row at a time, going from the top color to the bottom one
        // as r / h runs from 0 to 1.
        for (int r = 0; r < h; r++) {
            gg.fill(x, y + r, x + w, y + r + 1, TcgRenderer.mix(on ? 0xFFE04428 : hover ? 0xFFB02A1C : 0xFF8A1E14,
                    on ? 0xFF8A1A10 : 0xFF4A0C08, (float) r / h));
        }
        gg.outline(x, y, w, h, on ? 0xFFFFE08A : 0xFFD0A040); // liseré permanent
        // The pose is translated so the item renders at (x + 4, y + 2), and it is popped before
        // the text so the offset doesn't spread.
        gg.pose().pushMatrix();
        gg.pose().translate(x + 4, y + 2);
        gg.item(new ItemStack(Items.NETHERITE_SWORD), 0, 0);
        gg.pose().popMatrix();
        MutableComponent lbl = Component.literal("ARÈNE").withStyle(ChatFormatting.BOLD);
        gg.text(font, lbl, x + 24, y + 6, on ? 0xFFFFFFFF : 0xFFFFE08A, true);
        if (on) gg.fill(x + 2, y + h - 2, x + w - 2, y + h - 1, 0xFFFFE08A);
    }

    /** Ambiance des onglets à fond sombre : autel du Nether (onglet 7) et ciel de nuit (onglet 5). */
    public void drawTabBackground(GuiGraphicsExtractor gg, int y0, int y1) {
        int x0 = contentX - 4, x1 = contentX + contentWidth + 4;
        long now = System.currentTimeMillis();
        if (currentTcgTab == 7) { // PIÈCE FORTE : autel du Nether, lueurs d'âmes dans les volutes
            gg.enableScissor(x0, y0 - 2, x1, y1);
            // The block texture is tiled in 32 × 32 steps across the area, and the scissor cuts
            // off the last partial tile.
            Identifier stone = Identifier.withDefaultNamespace("textures/block/polished_blackstone_bricks.png");
            for (int y = y0; y < y1; y += 32)
                for (int x = x0; x < x1; x += 32)
                    gg.blit(RenderPipelines.GUI_TEXTURED, stone, x, y, 0.0F, 0.0F, 32, 32, 32, 32);
            for (int y = y0; y < y1; y++) gg.fill(x0, y, x1, y + 1, // brume infernale
                    Palette.withAlpha(TcgRenderer.mix(0xFF1A0406, 0xFF3A0A08, (float) (y - y0) / Math.max(1, y1 - y0)), 215));
            // Ten rows at each edge: dark at the top and tinted at the bottom. The alpha falls by
            // 6 per row (60, 54 … 6), and the bottom uses half of it.
            for (int i = 0; i < 10; i++) {
                int a = 60 - i * 6;
                gg.fill(x0, y0 + i, x1, y0 + i + 1, Palette.withAlpha(0xFF000000, a));
                gg.fill(x0, y1 - i - 1, x1, y1 - i, Palette.withAlpha(0xFFFF4020, a / 2));
            }
            // A fixed seed makes every frame draw the same 40 sparks with the same x, speed and
            // phase. Only the time-based terms move them.
            Random rng = new Random(77L);
            int span = Math.max(1, y1 - y0);
            for (int i = 0; i < 40; i++) { // étincelles et âmes montant du brasier
                int px = x0 + rng.nextInt(Math.max(1, x1 - x0));
                float speed = 0.4F + rng.nextFloat();
                // floorMod keeps the offset in [0, span), and subtracting it from y1 moves each
                // spark upward as time passes, wrapping back to the bottom. Faster sparks have a
                // speed factor near 1.4.
                int py = y1 - (int) Math.floorMod((long) (rng.nextInt(span) + (now / 30.0F) * speed), (long) span);
                int a = (int) (90 + 90 * Math.sin(now / 200.0 + i));
                gg.fill(px, py, px + 1, py + 1, Palette.withAlpha(i % 3 == 0 ? 0xFFFFC040 : 0xFFFF6020, a));
            }
            gg.disableScissor();
        } else if (currentTcgTab == 5) { // PIÈCE FORTE : ciel constellé et lune basse
            gg.enableScissor(x0, y0 - 2, x1, y1);
            for (int y = y0; y < y1; y++) gg.fill(x0, y, x1, y + 1,
                    TcgRenderer.mix(0xFF070B22, 0xFF1A2A5C, (float) (y - y0) / Math.max(1, y1 - y0)));
            // A fixed seed makes the 90 stars stay in place from frame to frame. Only their
            // brightness changes, between alpha 80 and 230, each on its own phase (i × 1.7).
            Random sky = new Random(12L);
            for (int i = 0; i < 90; i++) { // étoiles scintillantes
                int px = x0 + sky.nextInt(Math.max(1, x1 - x0));
                int py = y0 + sky.nextInt(Math.max(1, y1 - y0));
                int a = (int) (80 + 150 * (0.5 + 0.5 * Math.sin(now / 500.0 + i * 1.7)));
                gg.fill(px, py, px + 1, py + 1, Palette.withAlpha(0xFFFFFFFF, a));
            }
            int mx = x1 - 46, my = y0 + 14; // lune basse et son halo
            // Six nested rectangles, each at alpha 10, so the halo gets brighter toward the moon
            // where they overlap.
            for (int r = 0; r < 6; r++) gg.fill(mx - 4 - r * 2, my - 4 - r * 2, mx + 26 + r * 2,
                    my + 26 + r * 2, Palette.withAlpha(0xFFB8C8FF, 10));
            // Draws a disc of radius 11 one row at a time. half is the row's half-width from the
            // circle equation: row 11 gives 11 (22 px wide), and row 0 gives sqrt(0) = 0.
            for (int r = 0; r < 22; r++) { // disque, à peine entamé en croissant
                double half = Math.sqrt(Math.max(0, 121 - (r - 11) * (r - 11)));
                gg.fill((int) Math.round(mx + 11 - half), my + r, (int) Math.round(mx + 11 + half), my + r + 1, 0xFFE8ECFF);
            }
            // A disc of radius 10, moved 6 px right and 2 px up and painted in the sky gradient's
            // color at each row, covers part of the moon and leaves a crescent.
            for (int r = 0; r < 22; r++) { // ombre du croissant
                double half = Math.sqrt(Math.max(0, 100 - (r - 9) * (r - 9)));
                gg.fill((int) Math.round(mx + 17 - half), my + r - 2, (int) Math.round(mx + 17 + half), my + r - 1,
                        TcgRenderer.mix(0xFF070B22, 0xFF1A2A5C, (float) (my + r - 2 - y0) / Math.max(1, y1 - y0)));
            }
            gg.disableScissor();
        }
    }

    /**
     * The pack image bobs 2 px up and down. Its halo appears with at least one pack and its "×N"
     * badge with two or more. Below it come the stock, countdown, mining and pity lines, the open
     * buttons, optional test buttons, and the event and pick banners. It ends with the collection
     * stats and a help text. The returned y is never above top + bh + 16, so later content clears
     * the pack image.
     */
    public int drawPacksPage(GuiGraphicsExtractor gg, int mx, int my, int top) {
        Palette theme = currentTheme();
        Tcg.PlayerState playerState = Tcg.getPlayerState();
        long now = System.currentTimeMillis();
        int bw = 80;
        int bh = 112;
        int bx = contentX + 6;
        float bob = (float) Math.sin(now / 500.0) * 2F;
        // bob is added to every y of the pack image so the halo, the card back and the badge move
        // together.
        if (playerState != null && playerState.stock() > 0) { // halo doré quand un pack attend
            gg.fill(bx - 4, top + 2 + (int) bob, bx + bw + 4, top + bh + 10 + (int) bob,
                    Palette.withAlpha(0xFFFFD75A, (int) (40 + 30 * Math.sin(now / 300.0))));
        }
        TcgRenderer.drawCardBack(gg, font, bx, top + 6 + (int) bob, bw);
        if (playerState != null && playerState.stock() > 1) { // badge « ×N » si plusieurs packs en stock
            String badge = "×" + playerState.stock();
            drawPanel(gg, bx + bw - font.width(badge) - 6, top + 8 + (int) bob, font.width(badge) + 4, 11, 0xCC000000);
            drawText(gg, badge, bx + bw - font.width(badge) - 4, top + 10 + (int) bob, 0xFFFFD75A);
        }
        int tx = bx + bw + 14;
        int tw = contentX + contentWidth - tx;
        int ty = top + 4;
        drawComponent(gg, Component.literal("Zalsato TCG").withStyle(ChatFormatting.BOLD), tx, ty, theme.textColor);
        ty += 14;
        // While the state hasn't loaded, only a status line is shown. The return is pushed down to
        // at least top + bh + 16 (+6) so the caller's layout stays below the image.
        if (playerState == null) {
            ty = Math.max(ty + drawWrapped(gg, Tcg.isBusy() ? "Chargement…" : "Connexion au site…",
                    tx, ty, tw, theme.mutedTextColor, 0), top + bh + 16) + 6;
            return ty;
        }
        drawText(gg, "Packs : " + playerState.stock() + " / " + playerState.max(), tx, ty,
                playerState.stock() >= playerState.max() ? 0xFFFFB050 : theme.textColor);
        ty += 13;
        // The remaining time is the server's nextMs minus the time since the snapshot at playerState.at(),
        // floored at 0 so the countdown never goes negative.
        long leftMs = Math.max(0, playerState.nextMs() - (now - playerState.at()));
        drawText(gg, ellipsize(playerState.stock() >= playerState.max() ? "Stock plein : ouvre des packs pour en recevoir d'autres."
                : "Prochain pack : " + IdleMine.formatCountdown(leftMs)
                + (IdleMine.isOnHomeServer() ? "" : " (mis à jour à ta prochaine connexion à Zalsato)"), tw), tx, ty, theme.mutedTextColor);
        ty += 11;
        // With a full stock the bar is shown full. Otherwise it is 1 - leftMs / 600000, matching
        // the ten-minute interval in the help text; for example, 150000 ms left gives 0.75.
        drawProgressBar(gg, tx, ty, tw, playerState.stock() >= playerState.max() ? 1.0 : 1.0 - leftMs / 600000.0, 0xFFB070FF);
        ty += 9;
        drawText(gg, ellipsize("Minage : " + GuildStats.formatNumber(playerState.blocks()) + " / " + GuildStats.formatNumber(playerState.blocksPer())
            + " blocs pour un pack", tw), tx, ty, theme.mutedTextColor);
        ty += 11;
        drawProgressBar(gg, tx, ty, tw, playerState.blocks() / (double) playerState.blocksPer(), 0xFF5AC8FF);
        ty += 10;
        // A golden counter of 1 means the very next pack is golden, and that case gets its own
        // message and color.
        drawText(gg, ellipsize(playerState.golden() == 1 ? "★ Le prochain pack est un pack doré !"
            : "Pack doré dans " + playerState.golden() + " packs", tw), tx, ty, playerState.golden() == 1 ? 0xFFFFD75A : theme.mutedTextColor);
        ty += 11;
        drawText(gg, ellipsize("Légendaire ou mieux garantie dans " + playerState.pity() + " pack" + (playerState.pity() > 1 ? "s" : "")
            + " au plus", tw), tx, ty, theme.mutedTextColor);
        ty += 14;
        // The button is drawn disabled while Tcg is busy or the stock is empty, and its label
        // shows "…" while busy.
        boolean canOpen = playerState.stock() > 0 && !Tcg.isBusy();
        int btw = Math.min(160, tw);
        drawButton(gg, tx, ty, btw, 18,
                Tcg.isBusy() ? "…" : playerState.stock() > 0 ? "Ouvrir un pack" : "Aucun pack",
                isInside(mx, my, tx, ty, btw, 18), canOpen, () -> {
                    // The stock is read again at click time, because the playerState captured when the
                    // button was drawn may be out of date.
                    if (Tcg.getPlayerState() != null && Tcg.getPlayerState().stock() > 0) Tcg.openPack();
                }, clickAreas);
        ty += 24;
        // The golden challenge pack is drawn by hand, not through drawButton. Its click area is
        // added only while Tcg is not busy, so it can't be clicked twice during a request.
        if (playerState.gold() > 0) { // pack doré du défi collectif, à côté du normal
            int gw = Math.min(230, tw);
            gg.fill(tx - 2, ty - 2, tx + gw + 2, ty + 20,
                    Palette.withAlpha(0xFFFFD75A, (int) (60 + 50 * Math.sin(System.currentTimeMillis() / 250.0))));
            for (int r = 0; r < 18; r++) {
                gg.fill(tx, ty + r, tx + gw, ty + r + 1, TcgRenderer.mix(0xFFF8D860, 0xFFB08020, r / 18F));
            }
            gg.outline(tx, ty, gw, 18, 0xFFFFF0B0);
            Component gLabel = Component.literal("★ Pack doré du défi"
                + (playerState.gold() > 1 ? " ×" + playerState.gold() : "") + " : ouvrir").withStyle(ChatFormatting.BOLD);
            gg.text(font, gLabel, tx + (gw - font.width(gLabel)) / 2, ty + 5, 0xFF4A2A00, false);
            if (!Tcg.isBusy()) clickAreas.add(new ClickArea(tx, ty, gw, 18, () -> Tcg.openPacks(true)));
            ty += 24;
        }
        // The test row shows only when Tcg.onPackOpened is non-null, and that runnable is passed
        // unchanged to setConfirm. It runs only after the confirmation.
        Runnable resetMine = Tcg.onPackOpened;
        if (resetMine != null) { // tests du mod perso : remettre son TCG à zéro
            drawText(gg, "Tests (version perso) :", tx, ty + 3, 0xFFFFB050);
            int rx = tx + font.width("Tests (version perso) :") + 6;
            drawButton(gg, rx, ty, 74, 14, "Tout remettre à 0", isInside(mx, my, rx, ty, 74, 14), false,
                    () -> setConfirm("Effacer toute ta collection Zalsato TCG (cartes, poussière, packs) pour tester ?",
                            resetMine), clickAreas);
            ty += 20;
            // The second button shows only when Tcg.onStateChanged is also non-null. It is nested
            // inside the first check, so it never shows alone.
            Runnable resetAll = Tcg.onStateChanged;
            if (resetAll != null) { // sortie officielle : remet le TCG de tout le monde à 0
                int sw = font.width("Sortie : remettre le TCG de TOUT LE MONDE à 0") + 12;
                drawButton(gg, tx, ty, Math.min(sw, tw), 14, "Sortie : remettre le TCG de TOUT LE MONDE à 0",
                        isInside(mx, my, tx, ty, Math.min(sw, tw), 14), false,
                        () -> setConfirm("SORTIE OFFICIELLE : effacer les collections Zalsato TCG de TOUS les joueurs"
                            + " (testeurs compris), avec leurs échanges, duels et succès, et remettre le défi de la"
                            + " communauté de la semaine à zéro ? Tout le monde repart avec 1 pack. Impossible d'annuler.",
                                resetAll), clickAreas);
                ty += 20;
            }
        }
        // Moves the cursor below the pack image before the full-width banners, which would
        // otherwise overlap it.
        ty = Math.max(ty, top + bh + 16);
        if (!Tcg.getEventName().isEmpty()) { // bannière de l'événement en cours
            drawPanel(gg, contentX, ty, contentWidth, 30, Palette.mix(theme.panelColor, 0xFF3A5AB0, 0.35F));
            gg.fill(contentX, ty, contentX + 3, ty + 30, 0xFF5A8CFF);
            // The event card's art is drawn only if that card id resolves. Without it, the banner
            // keeps its text and stripe.
            Tcg.Card eventCard = Tcg.cardById("ev:bleuet");
            if (eventCard != null) TcgRenderer.drawCardArt(gg, eventCard, contentX + 8, ty + 5, 20.0F);
            drawComponent(gg, Component.literal("Événement " + Tcg.getEventName()).withStyle(ChatFormatting.BOLD),
                contentX + 34, ty + 5, 0xFFB8D0FF);
            // An end value of 10 or more characters is formatted by formatDateFr. A shorter value
            // is shown as it is.
            drawText(gg, ellipsize("10 cartes à collectionner dans les packs et en finissant tes 3 quêtes, jusqu'au "
                + (Tcg.getEventTo().length() >= 10 ? formatDateFr(Tcg.getEventTo()) : Tcg.getEventTo()) + " inclus. Ensuite : seulement au Marché.", contentWidth - 40),
                contentX + 34, ty + 17, theme.mutedTextColor);
            ty += 36;
        }
        if (Tcg.hasPacks()) { // pioche miracle : une carte gratuite dans les packs des autres joueurs
            int pulse = (int) (50 + 40 * Math.sin(System.currentTimeMillis() / 300.0));
            gg.fill(contentX - 2, ty - 2, contentX + contentWidth + 2, ty + 32,
                Palette.withAlpha(0xFFB070FF, pulse));
            drawPanel(gg, contentX, ty, contentWidth, 30, Palette.mix(theme.panelColor, 0xFFB070FF, 0.35F));
            drawComponent(gg, Component.literal("Pioche miracle : " + "⚡".repeat(Math.max(0, Tcg.energy()))).withStyle(ChatFormatting.BOLD),
                contentX + 8, ty + 5, 0xFFFFD75A);
            drawText(gg, ellipsize(Tcg.getPackCount() + " pack" + (Tcg.getPackCount() > 1 ? "s" : "")
                + " des autres joueurs à piocher : une carte au hasard, gratuite.", contentWidth - 100), contentX + 8, ty + 17, theme.textColor);
            int aw = 80;
            int ax = contentX + contentWidth - aw - 6;
            // The banner's button only switches to tab 6, where the pick itself happens.
            drawButton(gg, ax, ty + 7, aw, 16, "Piocher", isInside(mx, my, ax, ty + 7, aw, 16), true,
                () -> selectTab(6), clickAreas);
            ty += 36;
        }
        ty = drawCollectionStats(gg, ty);
        ty += drawWrapped(gg, "1 pack toutes les 10 minutes, même déconnecté, et 1 pack tous les 50 000 blocs minés (10 packs en attente au plus). 5 cartes tirées au hasard par pack, un pack doré toutes les 10 ouvertures. Raretés : Commune, Rare, Épique, Légendaire, Mythique, Astral, Void, Primordial, et des variantes Full Art et Secrète dorée. Tout est gardé sur le site du mod.",
            contentX, ty, contentWidth, theme.mutedTextColor, 0) + 6;
        return ty;
    }

    /** 3 barres globales au-dessus de la collection de cartes. */
    public int drawCollectionStats(GuiGraphicsExtractor gg, int ty) {
        final Palette theme = currentTheme();
        int total = 0, discovered = 0, complete = 0, varMine = 0;
        for (Tcg.Card card : Tcg.cards()) {
            total++;
            if (Tcg.totalOwned(card.id()) > 0) discovered++;
            if (Tcg.hasAllRarities(card.id())) complete++;
            varMine += Tcg.ownedSpecialVariantSlots(card.id());
        }
        // 16 slots per card, which matches 8 rarities times the two finishes other than 0.
        int varTotal = total * 16;
        drawPanel(gg, contentX, ty, contentWidth, 52, theme.panelColor);
        String[][] bars = {
            {"Cartes découvertes", discovered + " / " + total},
            {"Cartes complètes (les 8 raretés)", complete + " / " + total},
            {"Variantes Full Art et dorées", varMine + " / " + GuildStats.formatNumber(varTotal)},
        };
        // Each fraction is forced to 0 when its total is 0, so an empty card list divides by
        // nothing.
        double[] fractions = {total == 0 ? 0 : (double) discovered / total,
                total == 0 ? 0 : (double) complete / total,
                varTotal == 0 ? 0 : (double) varMine / varTotal};
        int[] colors = {Palette.accentColor(), 0xFFFFC23D, 0xFFFF4FD8};
        for (int i = 0; i < 3; i++) {
            int by = ty + 4 + i * 16;
            drawText(gg, bars[i][0], contentX + 6, by, theme.textColor);
            drawText(gg, bars[i][1], contentX + contentWidth - 6 - font.width(bars[i][1]), by, theme.mutedTextColor);
            drawProgressBar(gg, contentX + 6, by + 10, contentWidth - 12, fractions[i], colors[i]);
        }
        return ty + 58;
    }

    /**
     * Draws the collection grid for the player's own or a visited collection. A row of category,
     * filter and sort dropdowns comes first, plus a ⋯ menu for the player's own collection. Then
     * comes a category progress line, or a search note when a search is active. Cards are
     * filtered, sorted and laid out in 42 × 58 cells. Only visible cells are drawn and clickable,
     * but the returned y covers every row so the scrollbar matches the full list.
     */
    public int drawCollectionPage(GuiGraphicsExtractor gg, int mx, int my, int top, int clipTop, int clipBottom) {
        Palette theme = currentTheme();
        // All ownership tests below read coll, so the counts, filters and sorts follow the visited
        // player while a visit is active.
        Map<String, int[]> coll = getCollectionData();
        // A visit banner with a button back to the player's own collection. It pushes the rest of
        // the page 24 px down.
        if (isViewingOtherCollection()) { // bandeau « collection de » + retour
            drawPanel(gg, contentX, top, contentWidth, 20, Palette.mix(theme.panelColor, 0xFF4FA3FF, 0.25F));
            drawComponent(gg, Component.literal("Collection de " + Tcg.getVisitName()).withStyle(ChatFormatting.BOLD),
                contentX + 6, top + 6, theme.textColor);
            if (!Tcg.getVisitTitle().isEmpty()) drawText(gg, "« " + Tcg.getVisitTitle() + " »",
                contentX + 12 + font.width(Component.literal("Collection de " + Tcg.getVisitName()).withStyle(ChatFormatting.BOLD)),
                top + 6, 0xFFFFD75A);
            int bw = font.width("Ma collection") + 12;
            int bx = contentX + contentWidth - bw - 4;
            drawButton(gg, bx, top + 3, bw, 14, "Ma collection", isInside(mx, my, bx, top + 3, bw, 14), false,
                () -> { Tcg.clearVisit(); listScroll = 0; }, clickAreas);
            top += 24;
        }
        if (!isViewingOtherCollection()) Tcg.refreshMarket(false); // offres des autres pour l'indicateur 🏷
        // Catégorie, filtre et tri sur une ligne (40/30/30), puis le bouton ⋯ à droite.
        List<String> catKeys = new ArrayList<>(Tcg.CATEGORIES.keySet());
        List<String> catLabels = new ArrayList<>();
        int catIndex = 0;
        int catOwned = 0;
        int catTotal = 0;
        // Each category label is "name  owned/total", counted against coll. catIndex, catOwned and
        // catTotal are taken from the category that matches tcgSet. If tcgSet matches none, the
        // first label is shown and the counts stay 0.
        for (int i = 0; i < catKeys.size(); i++) {
            int owned = 0, inCategory = 0;
            for (Tcg.Card card : Tcg.cards()) {
                if (!card.collection().equals(catKeys.get(i))) continue;
                inCategory++;
                if (Tcg.totalIn(coll, card.id()) > 0) owned++;
            }
            catLabels.add(Tcg.CATEGORIES.get(catKeys.get(i)) + "  " + owned + "/" + inCategory);
            if (catKeys.get(i).equals(tcgSet)) {
                catIndex = i;
                catOwned = owned;
                catTotal = inCategory;
            }
        }
        int gap = 4;
        int rh = 16;
        int oh = 18; // bouton ⋯
        // The three menus share the row minus the ⋯ button and three gaps. With contentWidth 400:
        // rowW 370, category 148, filter 111, sort min(110, 111) = 110.
        int rowW = contentWidth - oh - gap * 3; // 3 menus + le ⋯
        int catW = Math.min(150, rowW * 4 / 10);
        int filterW = Math.min(130, rowW * 3 / 10);
        int sortW = Math.min(110, rowW - catW - filterW);
        int col = contentX;
        drawDropdown(gg, mx, my, col, top, catW, rh, "tcg_cat", catLabels.get(catIndex),
            catLabels, catIndex, i -> { tcgSet = catKeys.get(i); listScroll = 0; });
        col += catW + gap;
        // Qui consulte une autre collection n'a ni le dernier filtre ni le bouton ⋯.
        List<String> filters = new ArrayList<>(List.of(tcgFilterNames));
        // While visiting, the last filter entry is removed. The stored tcgFilter is clamped, so a
        // value past the shorter list shows its new last entry.
        if (isViewingOtherCollection()) filters.remove(filters.size() - 1);
        int filterIdx = Math.min(tcgFilter, filters.size() - 1);
        drawDropdown(gg, mx, my, col, top, filterW, rh, "tcg_filter", "Voir : " + filters.get(filterIdx),
            filters, filterIdx, i -> { tcgFilter = i; listScroll = 0; });
        // The sort menu reads and writes tcgTab as its index. Its callback doesn't reset the
        // scroll, unlike the category and filter menus.
        drawDropdown(gg, mx, my, col + filterW + gap, top, sortW, rh, "tcg_sort", "Tri : " + tcgSortNames[tcgTab],
            List.of(tcgSortNames), tcgTab, i -> tcgTab = i);
        int dupValue = isViewingOtherCollection() ? 0 : Tcg.totalDustValue();
        int moreX = contentX + contentWidth - oh;
        if (!isViewingOtherCollection()) {
            // The recycle entry calls Tcg.totalDustValue() again at click time and asks for
            // confirmation only if the value is still positive. Entry 1 clears the search box.
            drawDropdown(gg, mx, my, moreX, top, oh, rh, "tcg_more", "⋯",
                List.of(dupValue > 0 ? "♻ Recycler les doublons (+" + GuildStats.formatNumber(dupValue) + " poussière)" : "♻ Aucun doublon à recycler",
                    "Tout effacer dans la recherche"),
                -1, i -> {
                    if (i == 0 && Tcg.totalDustValue() > 0) setConfirm("Recycler tous tes doublons ? Tu gardes un exemplaire de chaque rareté et finition de chaque carte, et tu gagnes " +
                        GuildStats.formatNumber(Tcg.totalDustValue()) + " poussière.",
                        () -> Tcg.dustAll());
                    else if (i == 1 && searchBox != null) searchBox.setValue("");
                });
        }
        top += rh + 5;
        // A non-empty normalized search replaces the category choice: cards from every category
        // are matched by display name.
        String searching = normalizeSearch(searchBox.getValue()); // recherche globale
        if (searching.isEmpty()) {
            String line = Tcg.CATEGORIES.get(tcgSet) + " : " + catOwned + " / " + catTotal
                + (catTotal > 0 ? " · " + Math.round(catOwned * 100.0 / catTotal) + " %" : "");
            drawText(gg, line, contentX, top, theme.textColor);
            int afterText = contentX + font.width(line) + 8;
            // The progress bar is drawn only when more than 40 px remain to the right of the text.
            if (contentX + contentWidth - afterText > 40) {
                drawProgressBar(gg, afterText, top + 2, contentX + contentWidth - afterText,
                    catTotal == 0 ? 0 : catOwned / (double) catTotal, Palette.accentColor());
            }
            top += 13;
        } else {
            drawText(gg, "Recherche dans toutes les catégories", contentX, top, theme.mutedTextColor);
            top += 13;
        }
        // Until the collection has loaded, the page stops here with a status line under the
        // controls.
        if (!Tcg.isCollectionLoaded()) {
            return top + drawWrapped(gg, Tcg.isBusy() ? "Chargement de ta collection…" : "Connexion au site…",
                contentX, top, contentWidth, theme.mutedTextColor, 0) + 6;
        }
        List<Tcg.Card> results = new ArrayList<>();
        for (Tcg.Card card : Tcg.cards()) {
            boolean keep = searching.isEmpty() ? card.collection().equals(tcgSet)
                : normalizeSearch(Tcg.displayName(card)).contains(searching);
            if (!keep) continue;
            int total = Tcg.totalIn(coll, card.id());
            // Filter cases by index: owned, missing, duplicates, owns finish 1, owns finish 2, and
            // missing but listed on the market. Index 0 keeps all.
            boolean matches = switch (filterIdx) {
                case 1 -> total > 0;
                case 2 -> total == 0;
                case 3 -> total > 1;
                case 4 -> hasFinish(card, 1);
                case 5 -> hasFinish(card, 2);
                case 6 -> total == 0 && Tcg.listingCount(card.id()) > 0; // manquante et disponible ailleurs
                default -> true;
            };
            if (matches) results.add(card);
        }
        // List.sort is stable, so cards that tie keep the order of Tcg.cards(), which is also the
        // order the default case keeps.
        switch (tcgTab) {
            case 1 -> results.sort((a, b) -> Integer.compare(Tcg.highestRarity(coll, b.id()), Tcg.highestRarity(coll, a.id())));
            case 2 -> results.sort((a, b) -> Integer.compare(Tcg.totalIn(coll, b.id()), Tcg.totalIn(coll, a.id())));
            case 3 -> results.sort((a, b) -> Tcg.displayName(a).compareToIgnoreCase(Tcg.displayName(b)));
            default -> {}
        }
        if (results.isEmpty()) {
            return top + drawWrapped(gg, filterIdx == 6 ? "Aucune carte qui te manque n'est en vente pour l'instant." : "Aucune carte ici.",
                contentX, top, contentWidth, theme.mutedTextColor, 0) + 6;
        }
        int cw = 42;
        int ch = 58;
        int cgap = 4;
        // Columns fit the width with one extra gap allowed. For example, contentWidth 400 gives
        // (404) / 46 = 8 columns, and 20 results make ceil(20 / 8) = 3 rows.
        int cols = Math.max(1, (contentWidth + cgap) / (cw + cgap));
        int rows = (results.size() + cols - 1) / cols;
        for (int i = 0; i < results.size(); i++) {
            int cx = contentX + (i % cols) * (cw + cgap);
            int cy = top + (i / cols) * (ch + cgap);
            // Skipped cells are still counted in rows, so the returned height doesn't shrink as
            // the list scrolls.
            if (cy + ch < clipTop || cy > clipBottom) continue; // hors vue : inutile de dessiner/cliquer
            Tcg.Card card = results.get(i);
            int best = Tcg.highestRarity(coll, card.id());
            boolean h = isInside(mx, my, cx, cy, cw, ch);
            // A card never obtained shows a "?" and its number as #%04d of index + 1; index 6
            // gives "#0007". The number is drawn at half scale, so its centering uses width × 0.5.
            if (best < 0) { // carte jamais obtenue : case avec un « ? »
                drawPanel(gg, cx, cy, cw, ch, h ? theme.panelHoverColor : Palette.withAlpha(theme.panelColor, 200));
                gg.outline(cx, cy, cw, ch, Palette.withAlpha(theme.borderColor, 160));
                String num = String.format(Locale.ROOT, "#%04d", card.index() + 1);
                drawText(gg, "?", cx + (cw - font.width("?")) / 2, cy + ch / 2 - 8, theme.mutedTextColor);
                gg.pose().pushMatrix();
                gg.pose().translate(cx + (cw - font.width(num) * 0.5F) / 2, cy + ch - 9);
                gg.pose().scale(0.5F, 0.5F);
                gg.text(font, num, 0, 0, theme.mutedTextColor, false);
                gg.pose().popMatrix();
                int listed = isViewingOtherCollection() ? 0 : Tcg.listingCount(card.id()); // offres des autres (🏷)
                if (listed > 0) {
                    String tag = String.valueOf(listed);
                    int tagW = font.width(tag) + 4;
                    gg.fill(cx + cw - tagW - 2, cy + 2, cx + cw - 2, cy + 11, 0xFFFFC23D);
                    drawText(gg, tag, cx + cw - tagW, cy + 3, 0xFF3A2400);
                }
                if (h) showTooltip(gg, Component.literal("Carte pas encore trouvée").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal("\n" + TcgRenderer.collectionLabel(card)).withStyle(ChatFormatting.DARK_GRAY))
                    .append(Component.literal(listed > 0 ? "\n" + listed + " en vente au Marché" : "").withStyle(ChatFormatting.GOLD))
                    .append(Component.literal(isViewingOtherCollection() ? "" : "\nClique pour l'acheter ou la demander").withStyle(ChatFormatting.DARK_GRAY)), mx, my);
                // Clicking a missing card opens its detail at finish 0 only in the player's own
                // collection. Visitors get no click area.
                if (!isViewingOtherCollection()) clickAreas.add(new ClickArea(cx, cy, cw, ch, () -> { tcgSelectedCard = card; tcgDetailFinish = 0; }));
            } else {
                int total = Tcg.totalIn(coll, card.id());
                // Filtres finition : on montre la variante demandée si elle existe.
                int sel = filterIdx == 4 ? 1 : filterIdx == 5 ? 2 : Tcg.highestVariant(coll, card.id());
                int shown = filterIdx >= 4 && filterIdx <= 5 ? bestRarityInFinish(card, sel) : best;
                TcgRenderer.drawMiniCard(gg, font, card, shown, sel, total, cx, cy, cw, ch, h);
                if (h) showTooltip(gg, Component.literal(Tcg.displayName(card)).withStyle(ChatFormatting.WHITE)
                    .append(Component.literal("\nMeilleure : " + Tcg.RARITY_NAMES[best] + " · " + total + " exemplaire"
                        + (total > 1 ? "s" : "")).withStyle(ChatFormatting.GRAY))
                    .append(Component.literal("\nClique pour voir la carte").withStyle(ChatFormatting.DARK_GRAY)), mx, my);
                // The detail opens on the same finish the cell shows.
                clickAreas.add(new ClickArea(cx, cy, cw, ch, () -> { tcgSelectedCard = card; tcgDetailFinish = sel; }));
            }
        }
        return top + rows * (ch + cgap) + 6;
    }

    /**
     * Opening a place always starts the picker on its first page.
     */
    public static void selectShowcaseSlot(int index) {
        showcaseSlotEditing = index;
        showcasePickerPage = 0;
    }

    /** Choix de la carte d'une place de la vitrine. */
    public void drawShowcasePicker(GuiGraphicsExtractor gg, int mx, int my) {
        Palette theme = currentTheme();
        // Every click area below the header is removed first, so nothing under the modal responds.
        // Then a backdrop area that closes the picker and a do-nothing area over the window are
        // added.
        clickAreas.removeIf(a -> a.y() >= panelY + headerHeight); // plus de clics sous la modale
        gg.fill(panelX, panelY + headerHeight, panelX + panelWidth, panelY + panelHeight, 0xC8000000);
        final int ww = Math.min(panelWidth - 16, 470);
        final int wh = Math.min(panelHeight - headerHeight - 10, 300);
        final int wx = panelX + (panelWidth - ww) / 2;
        final int wy = panelY + headerHeight + (panelHeight - headerHeight - wh) / 2;
        drawPanel(gg, wx, wy, ww, wh, theme.popupColor);
        gg.outline(wx, wy, ww, wh, Palette.accentColor());
        clickAreas.add(new ClickArea(panelX, panelY + headerHeight, panelWidth, panelHeight - headerHeight, () -> showcaseSlotEditing = -1));
        clickAreas.add(new ClickArea(wx, wy, ww, wh, () -> {}));
        drawComponent(gg, Component.literal("Ta vitrine · place " + (showcaseSlotEditing + 1)).withStyle(ChatFormatting.BOLD),
            wx + 8, wy + 7, 0xFFFFD75A);
        List<Tcg.CardCopy> showcase = new ArrayList<>(Tcg.showcase());
        int ty = wy + 20;
        String[] pages = {"Toutes", "Légendaire et +", "Full Art et dorées", "Événements"};
        int tx = wx + 8;
        for (int i = 0; i < pages.length; i++) {
            int w = font.width(pages[i]) + 12;
            int idx = i;
            // The picker tabs store their choice in tcgPage and go back to page 0, because the
            // number of pages changes with the filter.
            drawButton(gg, tx, ty, w, 14, pages[i], isInside(mx, my, tx, ty, w, 14), tcgPage == i,
                () -> { tcgPage = idx; showcasePickerPage = 0; }, clickAreas);
            tx += w + 3;
        }
        // showcaseSlotEditing can be past the filled places, for example when choosing an empty place;
        // Retirer appears only for a place that is filled.
        if (showcaseSlotEditing < showcase.size()) { // vider la place (remplaçable par un simple clic)
            int rw = font.width("Retirer") + 12;
            int rx = wx + ww - rw - 24;
            int slot = showcaseSlotEditing;
            drawButton(gg, rx, ty, rw, 14, "Retirer", isInside(mx, my, rx, ty, rw, 14), false, () -> {
                List<Tcg.CardCopy> shown = new ArrayList<>(Tcg.showcase());
                if (slot < shown.size()) shown.remove(slot);
                Tcg.saveShowcase(shown);
                showcaseSlotEditing = -1;
            }, clickAreas);
        }
        ty += 20;
        List<Tcg.CardCopy> picks = new ArrayList<>();
        // Reads Tcg.getCollection(), the player's own collection, even while visiting someone
        // else's. Unknown ids and cards with 6 or more stars are skipped.
        for (Map.Entry<String, int[]> entry : Tcg.getCollection().entrySet()) {
            Tcg.Card card = Tcg.cardById(entry.getKey());
            if (card == null) continue;
            if (card.stars() >= 6) continue; // cartes à 6 étoiles ou plus exclues de la vitrine
            if (tcgPage == 3 && !card.collection().equals("evenements")) continue;
            // Meilleur exemplaire dispo, en respectant le filtre éventuel.
            int bestR = -1, bestF = 0;
            // Searches rarity from 7 down and finish from 2 down; the outer loop stops at the
            // first copy found. On page 2, finish 0 is ignored, so the best special finish is
            // picked. Page 1 then keeps only cards whose best rarity is 3 or more.
            for (int r = 7; r >= 0 && bestR < 0; r--)
                for (int f = 2; f >= 0; f--)
                    if (entry.getValue()[Tcg.slotKey(r, f)] > 0 && (tcgPage != 2 || f != 0)) {
                        bestR = r;
                        bestF = f;
                        break;
                    }
            if (bestR >= 0 && (tcgPage != 1 || bestR >= 3)) picks.add(new Tcg.CardCopy(card, bestR, bestF));
        }
        // Sorts by rarity, highest first, then by finish, highest first, then by display name
        // ignoring case.
        picks.sort((a, b) -> a.rar() != b.rar() ? b.rar() - a.rar() : a.fin() != b.fin() ? b.fin() - a.fin()
            : Tcg.displayName(a.card()).compareToIgnoreCase(Tcg.displayName(b.card())));
        int cw = 40;
        int ch = 54;
        int gap = 5;
        int cols = Math.max(1, (ww - 16 + gap) / (cw + gap));
        // Rows fill the height left above the 20 px footer, and there is at least one row and one
        // page even when the list is empty.
        int rows = Math.max(1, (wy + wh - 26 - ty + gap) / (ch + gap));
        int perPage = cols * rows;
        int maxPage = Math.max(1, (picks.size() + perPage - 1) / perPage);
        // The page is clamped every frame, so the ◀ and ▶ buttons can change showcasePickerPage without
        // bounds checks.
        showcasePickerPage = Math.clamp(showcasePickerPage, 0, maxPage - 1);
        if (picks.isEmpty()) drawText(gg, "Aucune carte ici.", wx + 8, ty + 4, theme.mutedTextColor);
        for (int i = 0; i < perPage && showcasePickerPage * perPage + i < picks.size(); i++) {
            Tcg.CardCopy copy = picks.get(showcasePickerPage * perPage + i);
            int cx = wx + 8 + (i % cols) * (cw + gap);
            int cy = ty + (i / cols) * (ch + gap);
            drawCardSlot(gg, mx, my, copy, cx, cy, cw, ch);
            int slot = showcaseSlotEditing;
            // The click first removes an entry equal to the chosen copy, then sets the place or
            // appends, and trims to 3. For example, with [B,C,A], editing place 2 (index 2) with A
            // gives [B,C] and then [B,C,A].
            clickAreas.add(new ClickArea(cx, cy, cw, ch, () -> {
                List<Tcg.CardCopy> shown = new ArrayList<>(Tcg.showcase());
                shown.remove(copy); // une carte n'est jamais deux fois dans la vitrine
                if (slot < shown.size()) shown.set(slot, copy);
                else shown.add(copy);
                while (shown.size() > 3) shown.remove(shown.size() - 1);
                Tcg.saveShowcase(shown);
                showcaseSlotEditing = -1;
            }));
        }
        int fy = wy + wh - 20; // pagination en bas
        drawText(gg, picks.size() + " cartes · page " + (showcasePickerPage + 1) + " / " + maxPage, wx + 8, fy + 3, theme.mutedTextColor);
        // The arrows change the page with no bounds check; the clamp earlier in the next frame
        // puts it back in range.
        drawButton(gg, wx + ww - 62, fy, 26, 14, "◀", isInside(mx, my, wx + ww - 62, fy, 26, 14), false, () -> showcasePickerPage--, clickAreas);
        drawButton(gg, wx + ww - 32, fy, 26, 14, "▶", isInside(mx, my, wx + ww - 32, fy, 26, 14), false, () -> showcasePickerPage++, clickAreas);
        drawButton(gg, wx + ww - 16, wy + 4, 12, 12, "✕", isInside(mx, my, wx + ww - 16, wy + 4, 12, 12), false, () -> showcaseSlotEditing = -1, clickAreas);
    }

    /**
     * Passes 0 as the count to drawMiniCard. The tooltip color is masked to its low 24 bits before
     * it is given to Style.withColor.
     */
    public void drawCardSlot(GuiGraphicsExtractor gg, int mx, int my, Tcg.CardCopy copy, int cx, int cy, int cw, int ch) {
        TcgRenderer.drawMiniCard(gg, font, copy.card(), copy.rar(), copy.fin(), 0, cx, cy, cw, ch,
            isInside(mx, my, cx, cy, cw, ch));
        if (isInside(mx, my, cx, cy, cw, ch)) showTooltip(gg, Component.literal(Tcg.displayName(copy.card())).withStyle(ChatFormatting.WHITE)
            .append(Component.literal("\n" + Tcg.RARITY_NAMES[copy.rar()]
                + (copy.fin() > 0 ? " · " + Tcg.VARIANT_NAMES[copy.fin()] : "")).withStyle(Style.EMPTY.withColor(Tcg.rarityColor(copy.rar()) & 0xFFFFFF))), mx, my);
    }

    /**
     * Slots step by cw + 3, and the return is the x just after the last slot; an empty row returns
     * cx. With removable, clicking a slot removes that copy from the caller's list.
     */
    public int drawCardRow(GuiGraphicsExtractor gg, int mx, int my, List<Tcg.CardCopy> row, int cx, int cy, int cw, int ch, boolean removable) {
        for (int i = 0; i < row.size(); i++) {
            Tcg.CardCopy copy = row.get(i);
            int slotX = cx + i * (cw + 3);
            drawCardSlot(gg, mx, my, copy, slotX, cy, cw, ch);
            if (removable) clickAreas.add(new ClickArea(slotX, cy, cw, ch, () -> row.remove(copy)));
        }
        return cx + row.size() * (cw + 3);
    }

    /**
     * Shows the player's three showcase places, each clickable to open the picker. A typed valid
     * name gets visit and trade buttons. Then comes a list of other online profiles with their
     * showcase, a collection button and a trade button.
     */
    public int drawShowcasePage(GuiGraphicsExtractor gg, int mx, int my, int top) {
        Palette theme = currentTheme();
        Tcg.refreshProfiles(false);
        drawPanel(gg, contentX, top, contentWidth, 70, theme.panelColor);
        drawComponent(gg, Component.literal("Ta vitrine").withStyle(ChatFormatting.BOLD), contentX + 6, top + 5, theme.textColor);
        drawClampedText(gg, "Les 3 cartes que les autres joueurs voient. Clique sur une place pour choisir la carte (ou la retirer).",
            contentX + 150, top + 6, contentWidth - 156, theme.mutedTextColor, 4);
        List<Tcg.CardCopy> showcase = Tcg.showcase();
        // The three places sit 44 px apart. Filled or not, each opens the picker for that place.
        for (int i = 0; i < 3; i++) {
            int cx = contentX + 6 + i * 44;
            int cy = top + 16;
            if (i < showcase.size()) drawCardSlot(gg, mx, my, showcase.get(i), cx, cy, 40, 50);
            else {
                boolean h = isInside(mx, my, cx, cy, 40, 50);
                drawPanel(gg, cx, cy, 40, 50, h ? theme.panelHoverColor : Palette.withAlpha(theme.popupColor, 160));
                gg.outline(cx, cy, 40, 50, h ? Palette.accentColor() : Palette.withAlpha(theme.borderColor, 160));
                drawText(gg, "+", cx + 17, cy + 21, h ? theme.textColor : theme.mutedTextColor);
            }
            int idx = i;
            clickAreas.add(new ClickArea(cx, cy, 40, 50, () -> selectShowcaseSlot(idx)));
        }
        int ty = top + 76;
        String typed = searchBox.getValue().strip(); // voir / échanger la page d'un joueur entré
        // The buttons appear only for 2 to 16 letters, digits or underscores, so other text in the
        // search box shows nothing.
        if (typed.matches("[A-Za-z0-9_]{2,16}")) {
            int vw = Math.min(font.width("Voir la collection de " + typed) + 14, contentWidth / 2);
            // Sets currentTcgTab directly rather than through selectTab. rebuildWidgets isn't
            // called here, and the search box keeps its text.
            drawButton(gg, contentX, ty, vw, 15, "Voir la collection de " + typed, isInside(mx, my, contentX, ty, vw, 15), true, () -> {
                Tcg.visit(typed);
                currentTcgTab = 1;
                listScroll = 0;
            }, clickAreas);
            int ebx = contentX + vw + 4;
            int ebw = Math.min(font.width("Échanger avec " + typed) + 14, contentWidth / 2 - 4);
            drawButton(gg, ebx, ty, ebw, 15, "Échanger avec " + typed, isInside(mx, my, ebx, ty, ebw, 15), false,
                () -> startTrade(typed), clickAreas);
            ty += 21;
        }
        drawComponent(gg, Component.literal("Joueurs en ligne sur Zalsato TCG").withStyle(ChatFormatting.BOLD),
            contentX, ty + 2, theme.textColor);
        ty += 14;
        String me = minecraft.getUser() == null ? "" : minecraft.getUser().getName();
        List<Tcg.Profile> rivals = new ArrayList<>();
        // The player's own name is left out by a case-insensitive match. With no user the name is
        // "", which leaves out no real profile.
        for (Tcg.Profile profile : Tcg.getRanking()) {
            if (!profile.name().equalsIgnoreCase(me)) rivals.add(profile);
        }
        // With no rivals, any profiles error comes first, then a status line and a manual refresh
        // button that forces Tcg.refreshProfiles(true).
        if (rivals.isEmpty()) {
            String profilesError = Tcg.getProfilesError();
            if (!profilesError.isEmpty()) ty += drawWrapped(gg, "⚠ " + profilesError,
                contentX, ty, contentWidth, 0xFFFF7060, 0) + 4; // erreur du site, avant le message
            ty += drawWrapped(gg, Tcg.isLoading() ? "Chargement…"
                : "Aucun autre joueur connecté ne joue à Zalsato TCG pour l'instant. Tu peux chercher un pseudo en haut.",
                contentX, ty, contentWidth, theme.mutedTextColor, 0) + 4;
            drawButton(gg, contentX, ty, 80, 14, "Actualiser", isInside(mx, my, contentX, ty, 80, 14), false,
                () -> Tcg.refreshProfiles(true), clickAreas);
            return ty + 20;
        }
        int total = Tcg.cards().size();
        for (Tcg.Profile profile : rivals) {
            int rowH = 48;
            drawPanel(gg, contentX, ty, contentWidth, rowH, theme.panelColor);
            drawComponent(gg, Component.literal(profile.name()).withStyle(ChatFormatting.BOLD),
                contentX + 6, ty + 6, theme.textColor);
            drawText(gg, profile.found() + " / " + total + " cartes", contentX + 6, ty + 18, theme.mutedTextColor);
            // A title takes the third line. Otherwise the rating shows there only when it is above
            // 0.
            if (!profile.title().isEmpty()) drawText(gg, ellipsize("« " + profile.title() + " »", 100), contentX + 6, ty + 30, 0xFFFFD75A);
            else if (profile.rating() > 0) drawText(gg, profile.rating() + " trophées", contentX + 6, ty + 30, theme.mutedTextColor);
            int sx0 = contentX + 110;
            // At most three showcase cards are drawn, even if a profile lists more.
            for (int i = 0; i < profile.showcase().size() && i < 3; i++) {
                drawCardSlot(gg, mx, my, profile.showcase().get(i), sx0 + i * 30, ty + 4, 27, 40);
            }
            int bw = 74;
            int bx = contentX + contentWidth - bw - 6;
            String target = profile.name();
            drawButton(gg, bx, ty + 6, bw, 15, "Collection", isInside(mx, my, bx, ty + 6, bw, 15), false, () -> {
                Tcg.visit(target);
                currentTcgTab = 1;
                listScroll = 0;
            }, clickAreas);
            drawButton(gg, bx, ty + 26, bw, 15, "Échanger", isInside(mx, my, bx, ty + 26, bw, 15), true,
                () -> startTrade(target), clickAreas);
            ty += rowH + 4;
        }
        return ty + 4;
    }

    public int drawRankingPage(GuiGraphicsExtractor gg, int mx, int my, int top) {
        String[][] categories = {
            {"season", "Saison"},
            {"duels", "Duels"},
            {"found", "Découvertes"},
            {"complete", "Complètes"},
            {"variants", "Variantes"},
            {"value", "Valeur"},
            {"prim", "Primordiales"},
        };
        int x = contentX;
        int ty0 = top;
        for (String[] cat : categories) {
            int w = font.width(cat[1]) + 12;
            if (x + w > contentX + contentWidth && x > contentX) {
                x = contentX;
                ty0 += 17;
            }
            String key = cat[0];
            drawButton(gg, x, ty0, w, 14, cat[1], isInside(mx, my, x, ty0, w, 14), tcgHistoryMode.equals(key),
                () -> tcgHistoryMode = key, clickAreas);
            x += w + 3;
        }
        top = ty0;
        top += 20;
        Tcg.Leaderboard board = Tcg.fetchTop(tcgHistoryMode, false);
        String me = minecraft.getUser() == null ? "" : minecraft.getUser().getName();
        // The unit after each score. An unknown mode counts cards.
        String unit = switch (tcgHistoryMode) {
            case "value" -> "pts";
            case "complete" -> "complètes";
            case "variants" -> "variantes";
            case "duels" -> "trophées";
            case "season" -> "pts";
            case "prim" -> "Primordiales";
            default -> "cartes";
        };
        // Saison : bandeau dédié ; sinon bandeau de l'épreuve, puis podium et lignes.
        if (tcgHistoryMode.equals("season")) {
            top = drawSeasonBanner(gg, mx, my, top, board, me);
        } else {
            String trialName = switch (tcgHistoryMode) {
                case "value" -> "VALEUR DE LA COLLECTION";
                case "complete" -> "CARTES COMPLÈTES";
                case "variants" -> "VARIANTES";
                case "duels" -> "TROPHÉES DE DUEL";
                case "prim" -> "PRIMORDIALES";
                default -> "CARTES DÉCOUVERTES";
            };
            gg.fill(contentX, top, contentX + contentWidth, top + 38, 0x90101A40); // bandeau du classement
            gg.outline(contentX, top, contentWidth, 38, 0x90A0B8FF);
            IdleMine.drawIcon(gg, "trophy", contentX + 8, top + 9, 20.0F);
            gg.pose().pushMatrix();
            gg.pose().translate(contentX + 36, top + 7);
            gg.pose().scale(1.4F, 1.4F);
            gg.text(font, Component.literal(trialName).withStyle(ChatFormatting.BOLD), 0, 0, 0xFFE8ECFF, true);
            gg.pose().popMatrix();
            // A place of 0 or less means the player isn't ranked, and a null board means it is
            // still loading.
            if (board != null && board.place() > 0) {
                drawText(gg, "Ta place : #" + board.place() + " sur " + board.players() + " · "
                    + GuildStats.formatNumber(board.mine()) + " " + unit, contentX + 36, top + 25, 0xFFFFD75A);
            } else {
                drawText(gg, board == null ? "Chargement…" : "Tu n'es pas encore dans ce classement.",
                    contentX + 36, top + 25, 0xFFA8B8E8);
            }
            top += 44;
            if (board == null || board.rows().isEmpty()) {
                top = top + drawWrapped(gg, board == null ? "Chargement…" : "Personne dans ce classement pour l'instant.",
                    contentX, top, contentWidth, 0xFFB8C8F0, 0) + 6;
            } else {
                top = drawLeaderboardRows(gg, top, board, me, unit);
            }
        }
        String detail = switch (tcgHistoryMode) {
            case "complete" -> "Cartes dont tu as les 8 raretés.";
            case "variants" -> "Exemplaires Full Art et Secrète dorée différents.";
            case "value" -> "Valeur de toute ta collection : plus un exemplaire est rare, plus il compte (Full Art ×3, dorée ×10).";
            case "prim" -> "Nombre d'exemplaires Primordiaux.";
            case "season" -> "Points de saison : pack ouvert 1, carte pas encore obtenue ce mois-ci 2, duel gagné 5 (perdu 1), échange 2, pioche miracle 1, quête 5. Les points repartent à zéro chaque mois.";
            case "duels" -> "Trophées de duel : +20 par victoire (plus si l'adversaire est mieux classé), -10 par défaite.";
            default -> "Nombre de cartes différentes découvertes.";
        };
        top += 4;
        // Test builds add a note that the player is left out of these rankings.
        top += drawWrapped(gg, detail + (ModInfo.isTestBuild() ? " Version de test : tu n'apparais pas dans ces classements." : ""),
            contentX, top, contentWidth, 0xFFB8C8F0, 0) + 6;
        return top;
    }

    /** Classement de la saison : dos gagnable au top 10 + les points de la saison en cours. */
    public int drawSeasonBanner(GuiGraphicsExtractor gg, int mx, int my, int top, Tcg.Leaderboard board, String me) {
        Tcg.refreshExtra(false);
        Tcg.Season seas = Tcg.getSeason();
        long now = System.currentTimeMillis();
        gg.fill(contentX, top, contentX + contentWidth, top + 66, 0x90101A40);
        gg.outline(contentX, top, contentWidth, 66, 0x90A0B8FF);
        String m = LocalDate.now().toString().substring(0, 7); // dos unique du mois
        TcgRenderer.drawPackArt(gg, font, contentX + 8, top + 4, 42, "saison:" + m);
        Component title1 = Component.literal("SAISON " + (seas == null ? "" : seas.seasonName().toUpperCase(Locale.ROOT)))
            .withStyle(ChatFormatting.BOLD);
        gg.pose().pushMatrix();
        gg.pose().translate(contentX + 60, top + 8);
        gg.pose().scale(1.5F, 1.5F);
        gg.text(font, title1, 0, 0, 0xFFE8ECFF, true);
        gg.pose().popMatrix();
        if (seas != null) {
            // The time left is the server's end offset minus the time since seas.at(), floored at
            // 0 and turned into seconds for formatDuration.
            drawText(gg, "Fin dans " + IdleMine.formatDuration(Math.max(0, seas.seasonEndsMs()
                - (now - seas.at())) / 1000.0), contentX + 60, top + 26, 0xFFA8B8E8);
            drawText(gg, "Tes points : " + GuildStats.formatNumber(seas.seasonPts())
                + (board != null && board.place() > 0 ? " · #" + board.place() + " sur " + board.players() : ""),
                contentX + 60, top + 38, 0xFFFFD75A);
        }
        drawText(gg, "Récompense du top 10 : ce dos de cartes, unique à la saison", contentX + 60, top + 51, 0xFFB8C8F0);
        top += 72;
        // With no rows, a message is shown instead of an empty podium.
        if (board == null || board.rows().isEmpty()) {
            return top + drawWrapped(gg, board == null ? "Chargement…"
                : "Personne n'a encore de points cette saison. Ouvre un pack pour être le premier !",
                contentX, top, contentWidth, 0xFFB8C8F0, 0) + 6;
        }
        return drawLeaderboardRows(gg, top, board, me, "pts");
    }

    /** Podium 1er-2e-3e puis les lignes à puces, commun aux classements et à la saison. */
    public int drawLeaderboardRows(GuiGraphicsExtractor gg, int top, Tcg.Leaderboard board, String me, String unit) {
        int pw = Math.min(110, (contentWidth - 20) / 3);
        int mid = contentX + contentWidth / 2;
        // order maps podium slots to ranks, so the left slot shows second place, the middle first
        // and the right third. heights are indexed by slot, colors by rank.
        int[] order = {1, 0, 2};
        int[] heights = {38, 54, 28};
        int[] colors = {0xFFFFD75A, 0xFFD8DCE8, 0xFFE0A060};
        // The base sits 96 px down, leaving room above the tallest step (54) for the icon (36 px
        // above the step top) and the name and score lines.
        int base = top + 96;
        for (int slot = 0; slot < 3; slot++) {
            int rank = order[slot];
            // Missing ranks are skipped, so a board with one row draws only the middle step.
            if (rank >= board.rows().size()) continue;
            Tcg.RankRow row = board.rows().get(rank);
            // With contentWidth 400, pw = min(110, 126) = 110, and the steps start 171 px left of
            // center, then move 116 px per slot.
            int bx = mid - pw * 3 / 2 - 6 + slot * (pw + 6);
            int h = heights[slot];
            int color = colors[rank];
            for (int y = 0; y < h; y++) gg.fill(bx, base - h + y, bx + pw, base - h + y + 1,
                TcgRenderer.mix(color, 0xFF20284A, 0.35F + 0.5F * y / h));
            gg.outline(bx, base - h, pw, h, color);
            Component num = Component.literal(String.valueOf(rank + 1)).withStyle(ChatFormatting.BOLD);
            gg.pose().pushMatrix();
            // The number is drawn at 2× scale, so subtracting its unscaled width once centers it
            // on the step.
            gg.pose().translate(bx + pw / 2F - font.width(num), base - h + 6);
            gg.pose().scale(2F, 2F);
            gg.text(font, num, 0, 0, 0xFF101830, false);
            gg.pose().popMatrix();
            boolean mine = row.name().equalsIgnoreCase(me);
            String name = ellipsize(row.name(), pw);
            IdleMine.drawIcon(gg, "trophy", bx + pw / 2 - 6, base - h - 36, 12.0F);
            drawText(gg, name, bx + (pw - font.width(name)) / 2, base - h - 22,
                mine ? 0xFFFFFFFF : color);
            String score = GuildStats.formatNumber(row.value()) + " " + unit;
            drawText(gg, score, bx + (pw - font.width(score)) / 2, base - h - 11, 0xFFB8C8F0);
        }
        int y = base + 8;
        // The list starts at rank index 3. Ranks up to 10 get a side stripe, and the player's own
        // row gets a brighter fill.
        for (int i = 3; i < board.rows().size(); i++) {
            Tcg.RankRow row = board.rows().get(i);
            boolean mine = row.name().equalsIgnoreCase(me);
            gg.fill(contentX, y, contentX + contentWidth, y + 18, mine ? 0xB0304890 : 0x80101A40);
            if (i < 10) gg.fill(contentX, y, contentX + 2, y + 18, 0xFF8FB0FF); // top 10 marqué
            drawText(gg, "#" + (i + 1), contentX + 8, y + 5, 0xFFA8B8E8);
            drawText(gg, row.name(), contentX + 36, y + 5, mine ? 0xFFFFFFFF : 0xFFE0E6FF);
            String score = GuildStats.formatNumber(row.value()) + " " + unit;
            drawText(gg, score, contentX + contentWidth - 8 - font.width(score), y + 5, 0xFFB8C8F0);
            y += 20;
        }
        if (board.place() > board.rows().size()) {
            drawText(gg, "Ta place : #" + board.place() + " · "
                + GuildStats.formatNumber(board.mine()) + " " + unit + " (" + board.players() + " joueurs)",
                contentX, y + 3, 0xFFE0E6FF);
            y += 14;
        }
        return y + 4;
    }

    /**
     * Shows the energy counter with its regen countdown and a refresh button. Then comes one row
     * per pack from the board with its cards and a pick button. A null board shows a status line
     * and returns 40 px lower.
     */
    public int drawEnergyPage(GuiGraphicsExtractor gg, int mx, int my, int top) {
        Palette theme = currentTheme();
        Tcg.refreshBoard(false);
        Tcg.Board board = Tcg.getBoard();
        drawPanel(gg, contentX, top, contentWidth, 34, Palette.mix(theme.panelColor, 0xFFB070FF, 0.2F));
        if (board == null) {
            drawText(gg, Tcg.isLoading() ? "Chargement…" : "Connexion au site…", contentX + 6, top + 12, theme.mutedTextColor);
            return top + 40;
        }
        // One ⚡ per energy point and one dot per missing point up to the maximum, followed by the
        // numbers.
        drawComponent(gg, Component.literal("Énergie : " + "⚡".repeat(board.energy())
            + "·".repeat(Math.max(0, board.max() - board.energy())) + "  " + board.energy() + " / " + board.max())
            .withStyle(ChatFormatting.BOLD), contentX + 6, top + 5, 0xFFFFD75A);
        long left = Math.max(0, board.nextMs() - (System.currentTimeMillis() - board.at()));
        drawText(gg, board.energy() >= board.max() ? "Énergie au maximum." : "Prochaine énergie dans " + IdleMine.formatDuration(left / 1000.0),
            contentX + 6, top + 19, theme.mutedTextColor);
        int rw = 76;
        int rx = contentX + contentWidth - rw;
        drawButton(gg, rx, top + 9, 70, 15, "Actualiser", isInside(mx, my, rx, top + 9, 70, 15), false,
            () -> Tcg.refreshBoard(true), clickAreas);
        top += 40;
        if (board.packs().isEmpty()) {
            top += drawWrapped(gg, "Aucun pack ouvert par les autres joueurs ces 2 dernières heures. Reviens plus tard !",
                contentX, top, contentWidth, theme.mutedTextColor, 0) + 6;
        }
        for (Tcg.Pack pack : board.packs()) {
            int rowH = 52;
            // Only packs whose best rarity is 3 or more get a rarity-colored stripe; others use
            // the border color.
            int stripe = pack.best() >= 3 ? Tcg.rarityColor(pack.best()) : theme.borderColor;
            drawPanel(gg, contentX, top, contentWidth, rowH, theme.panelColor);
            gg.fill(contentX, top, contentX + 2, top + rowH, stripe);
            drawComponent(gg, Component.literal(pack.name()).withStyle(ChatFormatting.BOLD),
                contentX + 8, top + 5, theme.textColor);
            // Each pack's time left is computed from its own snapshot time pack.at(), floored at
            // 0.
            long l = Math.max(0, pack.leftMs() - (System.currentTimeMillis() - pack.at()));
            drawText(gg, "encore " + IdleMine.formatDuration(l / 1000.0), contentX + 8, top + 17, theme.mutedTextColor);
            int cx = contentX + 92;
            for (int i = 0; i < pack.cards().size(); i++) {
                drawCardSlot(gg, mx, my, pack.cards().get(i), cx + i * 30, top + 6, 27, 40);
            }
            int bw = 74;
            int bx = contentX + contentWidth - bw - 6;
            // Enabled with at least 1 energy and no load in progress. The click checks the current
            // board's energy again before calling Tcg.pick with the pack id captured for this row.
            boolean can = board.energy() >= 1 && !Tcg.isLoading();
            long id = pack.id();
            drawButton(gg, bx, top + 18, bw, 16, "Piocher (⚡1)", isInside(mx, my, bx, top + 18, bw, 16),
                can, () -> {
                    if (Tcg.getBoard() != null && Tcg.getBoard().energy() >= 1) Tcg.pick(id);
                }, clickAreas);
            top += rowH + 4;
        }
        top += drawWrapped(gg, "Choisis un pack ouvert par un autre joueur : ses 5 cartes sont retournées et mélangées, tu en pioches une au hasard (une copie : l'autre joueur garde la sienne). 1 énergie par pioche, 1 énergie toutes les 4 h, 3 au plus. Un pack reste 2 h sur le tableau.",
            contentX, top, contentWidth, theme.mutedTextColor, 0) + 6;
        return top;
    }

    /** Pioche miracle : cartes du pack montrées, retournées et mélangées, puis choix d'une carte. */
    public void drawPackOpening(GuiGraphicsExtractor gg, int mx, int my) {
        clickAreas.removeIf(a -> a.y() >= panelY + headerHeight);
        long now = System.currentTimeMillis();
        gg.fill(panelX, panelY + headerHeight, panelX + panelWidth, panelY + panelHeight, 0xE0000000);
        clickAreas.add(new ClickArea(panelX, panelY + headerHeight, panelWidth, panelHeight - headerHeight, () -> {}));
        int count = tcgMiracleCards.size();
        // Cards are at most 90 px wide with 10 px gaps. For example, panelWidth 500 with 5 cards
        // gives (500 - 40 - 40) / 5 = 84 px wide and round(117.6) = 118 px high, starting 20 px in
        // from the panel edge.
        int cw = Math.min(90, (panelWidth - 40 - (count - 1) * 10) / Math.max(1, count));
        int ch = Math.round(cw * 1.4F);
        int cx0 = panelX + (panelWidth - (cw * count + 10 * (count - 1))) / 2;
        int cy0 = panelY + headerHeight + Math.max(30, (panelHeight - headerHeight - ch) / 2 - 10);
        long elapsed = now - tcgMiracleStart;
        Component last = Component.literal(elapsed < 1500 ? "Les cartes du pack…"
            : elapsed < 3100 ? "On mélange !" : tcgHoverIndex < 0 ? "Choisis une carte" : "Pioche miracle !").withStyle(ChatFormatting.BOLD);
        drawComponent(gg, last, panelX + panelWidth / 2 - font.width(last) / 2, cy0 - 22, 0xFFFFD75A);
        for (int k = 0; k < count; k++) {
            int target = tcgSlots[k]; // case finale après le mélange
            // shuffle goes from 0 to 1 between 1900 and 3100 ms. The x moves from column k to
            // column target. The sine wobble is scaled by 1 - |2s - 1|, so it is 0 at both ends
            // and largest halfway.
            float shuffle = elapsed < 1900 ? 0F : Math.clamp((elapsed - 1900) / 1200f, 0, 1); // glisse vers la case cible
            int x = Math.round(cx0 + (k + (target - k) * shuffle) * (cw + 10)
                + ((elapsed > 1900 && elapsed < 3100) ? (float) Math.sin((elapsed - 1900) / 90.0 + k) * 18 * (1 - Math.abs(shuffle * 2 - 1)) : 0));
            int y = cy0;
            boolean faceUp; float squash; Tcg.CardCopy face;
            if (elapsed < 1500) { faceUp = true; squash = 1F; face = tcgMiracleCards.get(k); }
            else if (elapsed < 1900) { // retournement des cartes
                // squash = |cos(πt)| narrows the card to nothing at t = 0.5 and widens it back.
                // The face switches to the back at that midpoint, so the swap is hidden.
                float t = (elapsed - 1500) / 400f; squash = (float) Math.abs(Math.cos(Math.PI * t));
                faceUp = t < 0.5F; face = tcgMiracleCards.get(k); }
            else if (tcgHoverIndex < 0) { faceUp = false; squash = 1F; face = null; } // attente du choix
            else { // après le choix : la carte choisie se retourne, puis les autres
                // After the choice, the chosen column flips over 450 ms and the others start 900
                // ms later. Other columns show cards from getOtherCards, with the index clamped to
                // its last entry.
                float t = Math.clamp((now - tcgPickTime - (target == tcgHoverIndex ? 0 : 900)) / 450f, 0, 1);
                squash = (float) Math.abs(Math.cos(Math.PI * t)); faceUp = t >= 0.5F;
                face = target == tcgHoverIndex ? tcgMiracleResult.got() : getOtherCards().get(Math.min(getOtherCards().size() - 1, toRevealIndex(target)));
            }
            if (target == tcgHoverIndex && tcgHoverIndex >= 0 && now - tcgPickTime > 450) // rayons derrière la carte choisie
                TcgRenderer.drawBurst(gg, x + cw / 2F, y + ch / 2F, cw * 0.95F,
                    tcgMiracleResult.got().fin() == 2 ? 0xFFF0C450 : Tcg.rarityColor(tcgMiracleResult.got().rar()), 0.7F);
            gg.pose().pushMatrix();
            gg.pose().translate(x + cw / 2F, 0);
            // Scales x around the card center. The floor of 0.02 keeps the scale from reaching 0.
            gg.pose().scale(Math.max(0.02F, squash), 1F);
            gg.pose().translate(-(x + cw / 2F), 0);
            if (!faceUp || face == null) TcgRenderer.drawPackArt(gg, font, x, y, cw, tcgMiracleResult.back());
            else {
                TcgRenderer.drawCard(gg, font, face.card(), face.rar(), face.fin(), x, y, cw, false, mx, my);
            }
            if (tcgHoverIndex >= 0 && target != tcgHoverIndex && faceUp)
                gg.fill(x, y, x + cw, y + ch, 0x90000000); // mises de côté grisées
            gg.pose().popMatrix();
            // Cards can be clicked only while waiting. The click stores the column (target), not
            // the card index, which is why the faces and particles after it are placed by column.
            if (elapsed >= 3100 && tcgHoverIndex < 0) {
                if (isInside(mx, my, x, y, cw, ch)) gg.outline(x - 2, y - 2, cw + 4, ch + 4, 0xFFFFD75A);
                clickAreas.add(new ClickArea(x, y, cw, ch, () -> {
                    tcgHoverIndex = target;
                    tcgPickTime = System.currentTimeMillis();
                    Tcg.playSound("flip", 1F, 1F);
                }));
            }
        }
        // tcgRevealAnnounced is reset only when a new pick result arrives, so the announcement and the
        // particle burst run once per pick, not on every frame.
        if (tcgHoverIndex >= 0 && now - tcgPickTime > 450 && !tcgRevealAnnounced) { // révélation : annonce et particules, une seule fois
            tcgRevealAnnounced = true;
            Tcg.playPullSound(tcgMiracleResult.got().card(), tcgMiracleResult.got().rar());
            TcgRenderer.spawnParticles(cx0 + tcgHoverIndex * (cw + 10) + cw / 2.0F, cy0 + ch / 2.0F,
                Tcg.rarityColor(tcgMiracleResult.got().rar()), 30 + tcgMiracleResult.got().rar() * 8, 100.0F, tcgMiracleResult.got().rar() == 7);
        }
        TcgRenderer.updateParticles(gg);
        if (tcgHoverIndex >= 0 && now - tcgPickTime > 1500) {
            String gotText = "Tu obtiens : " + Tcg.displayName(tcgMiracleResult.got().card()) + " · "
                + Tcg.RARITY_NAMES[tcgMiracleResult.got().rar()] + (tcgMiracleResult.got().fin() > 0 ? " · " + Tcg.VARIANT_NAMES[tcgMiracleResult.got().fin()] : "")
                + (tcgMiracleResult.isNew() ? " (nouvelle carte !)" : "");
            drawText(gg, gotText, panelX + panelWidth / 2 - font.width(gotText) / 2, cy0 + ch + 10, Tcg.rarityColor(tcgMiracleResult.got().rar()));
            int bw = 90;
            // Closing sets tcgMiracleResult to null, which ends this overlay in the modal chain.
            drawButton(gg, panelX + panelWidth / 2 - bw / 2, cy0 + ch + 26, bw, 16, "Fermer",
                isInside(mx, my, panelX + panelWidth / 2 - bw / 2, cy0 + ch + 26, bw, 16), true, () -> tcgMiracleResult = null, clickAreas);
        }
    }

    /**
     * Copies the pack's cards, then removes the first one equal to the result in card reference,
     * rarity and finish. If nothing is left, it adds the result so the list is never empty. For
     * example, a pack [A,B,C,D,E] with result C gives [A,B,D,E]. The list is cached until the next
     * pick clears it.
     */
    public static List<Tcg.CardCopy> getOtherCards() {
        // Cartes du pack sans un exemplaire de la carte obtenue : faces des cartes non choisies.
        if (tcgOtherCards == null) {
            List<Tcg.CardCopy> others = new ArrayList<>(tcgMiracleCards);
            Tcg.CardCopy got = tcgMiracleResult.got();
            for (int i = 0; i < others.size(); i++) if (others.get(i).card() == got.card() && others.get(i).rar() == got.rar()
                && others.get(i).fin() == got.fin()) {
                others.remove(i);
                break;
            }
            if (others.isEmpty()) others.add(got);
            tcgOtherCards = others;
        }
        return tcgOtherCards;
    }

    public static int toRevealIndex(int slot) { // rang parmi les autres cartes (celle choisie exclue)
        // slot is a shuffled column. Slots after the chosen one move down by one because the chosen
        // card is not in the other-card list; for example, with chosen slot 2, slot 3 maps to
        // index 2.
        return slot < tcgHoverIndex ? slot : slot - 1;
    }

    /** Icône et page d'atterrissage de chaque type de quête. */
    public static String questIcon(String kind) {
        return switch (kind) {
            case "open" -> "chest_c";
            case "newc" -> "museum";
            case "rare" -> "star";
            case "win" -> "trophy";
            case "duel" -> "skull";
            case "trade" -> "coin";
            case "pick" -> "mod_tcg";
            case "dust" -> "shard";
            case "fuse" -> "potion";
            default -> "scroll";
        };
    }

    /**
     * Tab for each quest's "Aller" button. 0 reaches the packs page through renderContent's
     * default case. -1 means no button.
     */
    public static int questTab(String kind) {
        return switch (kind) {
            case "open", "newc", "rare" -> 0;
            case "win", "duel" -> 7;
            case "trade" -> 2;
            case "pick" -> 6;
            case "dust", "fuse" -> 1;
            default -> -1;
        };
    }

    /**
     * Draws a header with the done count out of 3 and the time to the next reset. Then come one
     * row per quest with its rewards, a progress bar when there is room and a go or done marker, a
     * daily bonus line, and a season box that links to the season ranking. A missing season shows
     * a status line only.
     */
    public int drawQuestsPage(GuiGraphicsExtractor gg, int mx, int my, int top) {
        final Palette theme = currentTheme();
        Tcg.refreshExtra(false);
        Tcg.Season seas = Tcg.getSeason();
        if (seas == null) {
            return top + drawWrapped(gg, Tcg.isLoading() ? "Chargement…" : "Connexion au site…",
                contentX, top, contentWidth, theme.mutedTextColor, 0) + 6;
        }
        long now = System.currentTimeMillis();
        long done = seas.quests().stream().filter(Tcg.Quest::done).count();
        drawComponent(gg, Component.literal("Quêtes du jour").withStyle(ChatFormatting.BOLD), contentX, top + 2, theme.textColor);
        drawText(gg, done + " / 3", contentX + font.width(
            Component.literal("Quêtes du jour").withStyle(ChatFormatting.BOLD)) + 8, top + 2,
            done == 3 ? 0xFF9CF09C : 0xFFFFD75A);
        String reset = "nouvelles dans " + IdleMine.formatDuration(Math.max(0, seas.resetMs() - (now - seas.at())) / 1000.0);
        drawText(gg, reset, contentX + contentWidth - font.width(reset), top + 2, theme.mutedTextColor);
        top += 16;
        for (Tcg.Quest quest : seas.quests()) {
            int rowH = 38;
            drawPanel(gg, contentX, top, contentWidth, rowH, quest.done() ? Palette.mix(theme.panelColor, 0xFF7CE07C, 0.18F) : theme.panelColor);
            gg.fill(contentX, top, contentX + 3, top + rowH, quest.done() ? 0xFF7CE07C : Palette.accentColor());
            IdleMine.drawIcon(gg, questIcon(quest.kind()), contentX + 9, top + 10, 18.0F);
            int tx = contentX + 34;
            drawText(gg, (quest.done() ? "✔ " : "") + quest.text(), tx, top + 6,
                quest.done() ? 0xFF9CF09C : theme.textColor);
            int rx = tx;
            String reward = "+" + quest.reward() + " ✧";
            drawPanel(gg, rx, top + 18, font.width(reward) + 8, 12, Palette.withAlpha(0xFF7A4AB0, 160));
            drawText(gg, reward, rx + 4, top + 20, 0xFFE0C0FF);
            rx += font.width(reward) + 12;
            // The jetons reward is half the dust reward, rounded. Math.round on a float rounds .5
            // up, so 25 gives 13.
            rx += drawJetons(gg, Math.round(quest.reward() / 2f), rx, top + 20, 0xFFFFD75A, true) + 6;
            drawPanel(gg, rx, top + 18, font.width("+5 pts") + 8, 12, Palette.withAlpha(0xFF3A5AB0, 160));
            drawText(gg, "+5 pts", rx + 4, top + 20, 0xFFB8D0FF);
            int btw = 54;
            int bx = contentX + contentWidth - btw - 6;
            int barX = contentX + contentWidth - 170;
            int barW = 100;
            // The progress bar is drawn only if it starts past the reward badges. The goal is
            // floored at 1, so a 0 goal doesn't divide by zero.
            if (barX > rx + font.width("+5 pts") + 16) { // barre entre les récompenses et le bouton
                drawProgressBar(gg, barX, top + 16, barW - 30, quest.prog() / (double) Math.max(1, quest.goal()),
                    quest.done() ? 0xFF7CE07C : Palette.accentColor());
                drawText(gg, quest.prog() + " / " + quest.goal(), barX + barW - 24, top + 14, theme.mutedTextColor);
            }
            int target = questTab(quest.kind());
            // Quests that are not done and have no tab (-1) show neither the button nor "Faite".
            if (!quest.done() && target >= 0) {
                drawButton(gg, bx, top + 11, btw, 16, "Aller", isInside(mx, my, bx, top + 11, btw, 16), true,
                    () -> selectTab(target), clickAreas);
            } else if (quest.done()) {
                drawText(gg, "Faite", bx + (btw - font.width("Faite")) / 2, top + 15, 0xFF9CF09C);
            }
            top += rowH + 4;
        }
        drawPanel(gg, contentX, top, contentWidth, 22, seas.bonus()
            ? Palette.mix(theme.panelColor, 0xFF7CE07C, 0.18F) : Palette.mix(theme.panelColor, 0xFFFFC23D, 0.15F));
        IdleMine.drawIcon(gg, "chest_r", contentX + 6, top + 3, 16.0F);
        drawText(gg, ellipsize(seas.bonus() ? "Bonus du jour reçu : 1 pack et 25 jetons !"
            : "Les 3 quêtes faites : 1 pack bonus et 25 jetons"
            + (Tcg.getEventName().isEmpty() ? "" : ", plus une carte " + Tcg.getEventName()), contentWidth - 34),
            contentX + 28, top + 7, seas.bonus() ? 0xFF9CF09C : 0xFFFFD75A);
        top += 28;
        drawPanel(gg, contentX, top, contentWidth, 46, Palette.mix(theme.panelColor, 0xFF5A8CFF, 0.2F));
        drawComponent(gg, Component.literal("Saison de " + seas.seasonName()).withStyle(ChatFormatting.BOLD),
            contentX + 6, top + 5, theme.textColor);
        String ends = "fin dans " + IdleMine.formatDuration(Math.max(0, seas.seasonEndsMs() - (now - seas.at())) / 1000.0);
        drawText(gg, ends, contentX + contentWidth - 6 - font.width(ends), top + 5, theme.mutedTextColor);
        drawText(gg, "Tes points : " + GuildStats.formatNumber(seas.seasonPts()), contentX + 6, top + 18, 0xFFFFD75A);
        int lbw = font.width("Classement de la saison") + 12;
        int lbx = contentX + contentWidth - lbw - 6;
        // Sets the ranking mode to season before switching to tab 5, so the ranking opens on the
        // season board.
        drawButton(gg, lbx, top + 26, lbw, 14, "Classement de la saison", isInside(mx, my, lbx, top + 26, lbw, 14), true,
            () -> { tcgHistoryMode = "season"; selectTab(5); }, clickAreas);
        drawText(gg, "Top 10 = dos de la saison", contentX + 6, top + 30, theme.mutedTextColor);
        top += 52;
        top += drawWrapped(gg, "Points de saison : pack ouvert 1, carte pas encore obtenue ce mois-ci 2, duel gagné 5 (perdu 1), échange 2, pioche miracle 1, quête 5. Les points repartent à zéro chaque mois ; les 10 premiers gagnent un dos de cartes unique à leur saison.",
            contentX, top, contentWidth, theme.mutedTextColor, 0) + 6;
        return top;
    }

    /**
     * Draws a header with the season back, name, title, stats and the three showcase places. Then
     * come title chips (owned ones clickable), a grid of card backs, and the achievement list with
     * progress bars. A missing season shows a status line only.
     */
    public int drawProfilePage(GuiGraphicsExtractor gg, int mx, int my, int top) {
        Palette theme = currentTheme();
        Tcg.refreshExtra(false);
        Tcg.Season seas = Tcg.getSeason();
        if (seas == null) {
            return top + drawWrapped(gg, Tcg.isLoading() ? "Chargement…" : "Connexion au site…",
                contentX, top, contentWidth, theme.mutedTextColor, 0) + 6;
        }
        String me = minecraft.getUser() == null ? "?" : minecraft.getUser().getName();
        int headH = 84;
        drawPanel(gg, contentX, top, contentWidth, headH, Palette.mix(theme.panelColor, 0xFF5A8CFF, 0.15F));
        gg.outline(contentX, top, contentWidth, headH, Palette.withAlpha(0xFFA0B8FF, 140));
        TcgRenderer.drawPackArt(gg, font, contentX + 8, top + 7, 50, seas.back());
        int tx = contentX + 68;
        gg.pose().pushMatrix();
        gg.pose().translate(tx, top + 8);
        gg.pose().scale(1.5F, 1.5F);
        gg.text(font, Component.literal(me).withStyle(ChatFormatting.BOLD), 0, 0, 0xFFFFFFFF, true);
        gg.pose().popMatrix();
        if (!seas.title().isEmpty()) {
            String t = "« " + seas.title() + " »";
            drawPanel(gg, tx, top + 24, font.width(t) + 8, 12, Palette.withAlpha(0xFF8A6A10, 200));
            drawText(gg, t, tx + 4, top + 26, 0xFFFFD75A);
        } else drawText(gg, "Pas de titre", tx, top + 26, theme.mutedTextColor);
        int found = 0; // cartes découvertes sur toutes les collections
        // Counts cards through Tcg.totalOwned, so it is the player's own total across all
        // categories.
        for (Tcg.Card card : Tcg.cards()) if (Tcg.totalOwned(card.id()) > 0) found++;
        Tcg.DuelInfo duels = Tcg.getDuelInfo();
        drawText(gg, ellipsize(found + " cartes · " + (duels == null ? "?" : GuildStats.formatNumber(duels.rating()))
            + " trophées · " + GuildStats.formatNumber(seas.seasonPts()) + " pts de saison",
            contentWidth - 68 - 140), tx, top + 42, theme.textColor);
        drawText(gg, ellipsize("Les autres joueurs voient cette carte, ton dos et ta vitrine.", contentWidth - 68 - 140), tx, top + 56, theme.mutedTextColor);
        List<Tcg.CardCopy> showcase = Tcg.showcase(); // même vitrine que l'onglet, en accès direct
        for (int i = 0; i < 3; i++) {
            int sx = contentX + contentWidth - 132 + i * 42;
            int sy = top + 12;
            int slot = i;
            if (i < showcase.size()) drawCardSlot(gg, mx, my, showcase.get(i), sx, sy, 38, 52);
            else {
                drawPanel(gg, sx, sy, 38, 52, Palette.withAlpha(theme.popupColor, 160));
                gg.outline(sx, sy, 38, 52, Palette.withAlpha(theme.borderColor, 160));
                drawText(gg, "+", sx + 16, sy + 22, theme.mutedTextColor);
            }
            clickAreas.add(new ClickArea(sx, sy, 38, 52, () -> selectShowcaseSlot(slot)));
        }
        top += headH + 8;
        drawComponent(gg, Component.literal("Titres").withStyle(ChatFormatting.BOLD), contentX, top + 2, theme.textColor);
        drawText(gg, seas.titles().size() + " débloqué" + (seas.titles().size() > 1 ? "s" : "")
            + " · clique pour l'afficher", contentX + 40, top + 2, theme.mutedTextColor);
        top += 14;
        // Maps each achievement title to how it is unlocked, in achievement order. A title that
        // appears again keeps its first position but takes the later text. Owned titles with no
        // achievement get "Titre spécial".
        LinkedHashMap<String, String> hints = new LinkedHashMap<>();
        for (Tcg.Achievement a : seas.ach()) // comment obtenir chaque titre, d'après les succès
            if (!a.title().isEmpty()) hints.put(a.title(), "Succès « " + a.name() + " » : " + a.desc() + ".");
        for (String owned : seas.titles()) hints.putIfAbsent(owned, "Titre spécial");
        int chipX = contentX;
        List<String> shown = new ArrayList<>();
        // The empty title comes first as "Aucun", then owned titles, then locked ones, each group
        // in the map's order.
        shown.add(""); // « pas de titre » en tête
        for (String kept : hints.keySet()) if (seas.titles().contains(kept)) shown.add(kept);
        for (String locked : hints.keySet()) if (!seas.titles().contains(locked)) shown.add(locked);
        for (String title : shown) {
            boolean gotIt = title.isEmpty() || seas.titles().contains(title);
            boolean on = seas.title().equals(title);
            String label = title.isEmpty() ? "Aucun" : (gotIt ? "★ " : "○ ") + title;
            int w = font.width(label) + 12;
            int h = 16;
            // The chips wrap when the next one would overflow and the line already has one. top
            // then moves down by the chip height plus 3.
            if (chipX + w > contentX + contentWidth && chipX > contentX) {
                chipX = contentX;
                top += h + 3;
            }
            boolean h2 = isInside(mx, my, chipX, top, w, h);
            drawPanel(gg, chipX, top, w, h, on ? 0xFF8A6A10
                : gotIt ? (h2 ? Palette.mix(theme.panelColor, 0xFFFFC23D, 0.35F) : Palette.mix(theme.panelColor, 0xFFFFC23D, 0.18F))
                : Palette.withAlpha(theme.panelColor, 150));
            gg.outline(chipX, top, w, h, on ? 0xFFFFE08A : gotIt ? 0xFFB08A30 : Palette.withAlpha(theme.borderColor, 120));
            drawText(gg, label, chipX + 6, top + 4, on ? 0xFFFFFFFF : gotIt ? 0xFFFFD75A : theme.mutedTextColor);
            if (h2) {
                String hint = on ? "Ton titre actuel"
                    : gotIt ? "Clique pour l'afficher" : hints.getOrDefault(title, "");
                showTooltip(gg, Component.literal(title.isEmpty() ? "Ne pas afficher de titre" : title).withStyle(ChatFormatting.WHITE)
                    .append(Component.literal("\n" + hint).withStyle(ChatFormatting.GRAY)), mx, my);
            }
            // Only owned titles that are not the current one are clickable. setCosmetic gets null
            // for the back so that only the title changes.
            if (gotIt && !on) clickAreas.add(new ClickArea(chipX, top, w, h, () -> Tcg.setCosmetic(null, title)));
            chipX += w + 4;
        }
        top += 24;
        drawComponent(gg, Component.literal("Dos de cartes").withStyle(ChatFormatting.BOLD), contentX, top + 2, theme.textColor);
        drawText(gg, "visible dans la pioche miracle, les packs et les duels", contentX + 90, top + 2, theme.mutedTextColor);
        top += 14;
        List<String> dos = new ArrayList<>(List.of(tcgSetIds));
        boolean hasSeasonBack = false; // dos de saison débloqués
        // Unlocked "saison:" backs are added after the fixed ones. If none is unlocked, a
        // "saison:?" placeholder is added and drawn with this month's art.
        for (String unlocked : seas.backs()) if (unlocked.startsWith("saison:")) { dos.add(unlocked); hasSeasonBack = true; }
        if (!hasSeasonBack) dos.add("saison:?"); // case de saison même sans dos débloqué
        int mw = 50;
        int mh = 70;
        int mgap = 6;
        int dcols = Math.max(1, (contentWidth + mgap) / (mw + mgap));
        for (int i = 0; i < dos.size(); i++) {
            String pack = dos.get(i);
            int mx2 = contentX + (i % dcols) * (mw + mgap);
            // Rows are mh + 22 apart, leaving room for the label under each back.
            int my2 = top + (i / dcols) * (mh + 22);
            boolean gotIt = seas.backs().contains(pack);
            boolean on = pack.equals(seas.back());
            String drawKey = pack.equals("saison:?") ? "saison:" + LocalDate.now().toString().substring(0, 7) : pack;
            TcgRenderer.drawPackArt(gg, font, mx2, my2, mw, drawKey);
            if (!gotIt) {
                gg.fill(mx2, my2, mx2 + mw, my2 + mh, 0xA0000000);
                drawText(gg, "?", mx2 + mw / 2 - font.width("?") / 2, my2 + mh / 2 - 4, 0xFFFFFFFF);
            }
            if (on) gg.outline(mx2 - 2, my2 - 2, mw + 4, mh + 4, 0xFFFFD75A);
            String label = pack.equals("saison:?") ? "Saison" : TcgRenderer.packLabel(pack);
            drawText(gg, ellipsize(label, mw + mgap), mx2, my2 + mh + 3, gotIt ? theme.textColor : theme.mutedTextColor);
            if (isInside(mx, my, mx2, my2, mw, mh)) {
                // The unlock hint from describeBack is shown only for backs not owned; owned ones
                // show "current" or "click".
                String hint = describeBack(seas, pack);
                showTooltip(gg, Component.literal(label).withStyle(ChatFormatting.WHITE)
                    .append(Component.literal("\n" + (gotIt ? on ? "Ton dos actuel" : "Clique pour le choisir" : hint))
                        .withStyle(ChatFormatting.GRAY)), mx, my);
            }
            if (gotIt && !on) clickAreas.add(new ClickArea(mx2, my2, mw, mh, () -> Tcg.setCosmetic(pack, null)));
        }
        top += ((dos.size() + dcols - 1) / dcols) * (mh + 22) + 4;
        drawComponent(gg, Component.literal("Succès (" + seas.ach().stream().filter(Tcg.Achievement::done).count()
            + " / " + seas.ach().size() + ")").withStyle(ChatFormatting.BOLD), contentX, top + 2, theme.textColor);
        top += 15;
        for (Tcg.Achievement ach : seas.ach()) {
            drawPanel(gg, contentX, top, contentWidth, 28, ach.done() ? Palette.mix(theme.panelColor, 0xFFFFC23D, 0.15F) : theme.panelColor);
            drawText(gg, (ach.done() ? "★ " : "") + ach.name(), contentX + 6, top + 4,
                ach.done() ? 0xFFFFD75A : theme.textColor);
            String reward = (ach.back().isEmpty() ? "" : "Dos « " + TcgRenderer.packLabel(ach.back()) + " »")
                + (ach.back().isEmpty() || ach.title().isEmpty() ? "" : " · ")
                + (ach.title().isEmpty() ? "" : "Titre « " + ach.title() + " »");
            if (!reward.isEmpty()) {
                drawText(gg, ellipsize(reward, contentWidth / 2), contentX + contentWidth - 6 - font.width(ellipsize(reward, contentWidth / 2)),
                    top + 4, 0xFFE0C0FF);
            }
            // The progress text is the server's sub string when there is one, otherwise "prog /
            // goal". The bar uses the same source, through parseRatio for the string.
            String prog = ach.sub().isEmpty() ? GuildStats.formatNumber(ach.prog()) + " / " + GuildStats.formatNumber(ach.goal()) : ach.sub();
            drawText(gg, ellipsize(ach.desc(), contentWidth - 130), contentX + 6, top + 16, theme.mutedTextColor);
            if (!ach.done()) { // barre proportionnelle quand la progression se lit en « a / b »
                drawProgressBar(gg, contentX + contentWidth - 120, top + 18, 70,
                    ach.sub().isEmpty() ? ach.prog() / (double) Math.max(1, ach.goal()) : parseRatio(ach.sub()), Palette.accentColor());
                drawText(gg, prog, contentX + contentWidth - 6 - font.width(prog), top + 16, theme.mutedTextColor);
            }
            top += 31;
        }
        return top + 4;
    }

    /**
     * "3 / 10" gives 0.3. The denominator is floored at 1, so "2 / 0" gives 2.0. A missing part, a
     * non-number or a null argument throws inside the try and gives 0.
     */
    public static double parseRatio(String sub) { // « a / b » -> a / b, 0 si illisible
        try {
            String[] alt = sub.split(" / ");
            return Integer.parseInt(alt[0].trim()) / (double) Math.max(1, Integer.parseInt(alt[1].trim()));
        } catch (Exception e) {
            return 0;
        }
    }

    /** Comment débloquer un dos particulier : classement de la saison ou le succès lié. */
    public static String describeBack(Tcg.Season seas, String pack) {
        if (pack.startsWith("saison")) return "Termine dans le top 10 du classement de la saison du mois.";
        if (pack.equals("pionnier")) return "Avoir joué à la Saison 0 de BlokaMine Idle (donné à la fin de la saison).";
        for (Tcg.Achievement a : seas.ach()) if (a.back().equals(pack)) return "Succès « " + a.name() + " » : " + a.desc() + ".";
        return "";
    }

    public static List<Tcg.CardCopy> getDeck() {
        // A deck override set in tcgDuelDeck is used in place of the server deck. With neither
        // available, an empty immutable list is returned.
        if (tcgDuelDeck != null) return tcgDuelDeck;
        Tcg.DuelInfo duels = Tcg.getDuelInfo();
        return duels == null ? List.of() : duels.deck();
    }

    /**
     * Falls back to the raw world id when it has no display name.
     */
    public static String getWorldLabel(Tcg.Card card) {
        return Tcg.WORLD_NAMES.getOrDefault(card.world(), card.world());
    }

    /**
     * A fill, a one-pixel outline, and a highlight line one pixel inside the top edge.
     */
    public void drawFramedPanel(GuiGraphicsExtractor gg, int px, int py, int pw, int ph) {
        gg.fill(px, py, px + pw, py + ph, 0xC0120406);
        gg.outline(px, py, pw, ph, 0x90D0A040);
        gg.fill(px + 1, py + 1, px + pw - 1, py + 2, 0x40FFE08A);
    }

    /** Bouton sombre du TCG : halo animé et clic seulement quand il est actif. */
    public void drawGlowButton(GuiGraphicsExtractor gg, int x, int y, int w, int h, Component label, boolean hover, boolean enabled, Runnable action) {
        long t = System.currentTimeMillis();
        if (enabled) {
            float pulse = (float) (0.5 + 0.5 * Math.sin(t / 300.0));
            for (int ring = 1; ring <= 4; ring++) { // halo lumineux autour du bouton
                gg.outline(x - ring, y - ring, w + 2 * ring, h + 2 * ring,
                    Palette.withAlpha(0xFFFF6030, Math.round((50 - ring * 10) * (0.5F + pulse))));
            }
        }
        for (int row = 0; row < h; row++) { // dégradé vertical, plus clair au survol
            gg.fill(x, y + row, x + w, y + row + 1, enabled
                ? TcgRenderer.mix(hover ? 0xFFF05030 : 0xFFD03A22, 0xFF7A140C, (float) row / h)
                : TcgRenderer.mix(0xFF3A3236, 0xFF241E22, (float) row / h));
        }
        gg.outline(x, y, w, h, enabled ? 0xFFFFE08A : 0xFF6A6068);
        gg.fill(x + 1, y + 1, x + w - 1, y + 2, enabled ? 0x80FFFFFF : 0x30FFFFFF); // reflet sur le bord haut
        // The label is centered horizontally by its width and vertically on an 8 px line height.
        gg.text(font, label, x + (w - font.width(label)) / 2, y + (h - 8) / 2, enabled ? 0xFFFFF4D0 : 0xFF908890, true);
        if (enabled) clickAreas.add(new ClickArea(x, y, w, h, action));
    }

    /** Couleur associée à un monde de carte. */
    public static int worldColor(String world) {
        // Any world not listed gets the default color.
        return switch (world) {
            case "overworld" -> 0xFF6FCF5A;
            case "nether" -> 0xFFE0503A;
            case "end" -> 0xFFC080FF;
            case "heavens" -> 0xFFFFD75A;
            default -> 0xFFB0B0B0;
        };
    }

    public static boolean hasFinish(Tcg.Card card, int fin) {
        return bestRarityInFinish(card, fin) >= 0;
    }

    /**
     * Reads getCollectionData, so during a visit it checks the visited player. It returns the
     * highest rarity from 7 down with a copy in the finish, or -1 if there is none.
     */
    public static int bestRarityInFinish(Tcg.Card card, int fin) { // la rareté possédée dans cette finition
        for (int r = 7; r >= 0; r--) if (Tcg.countAt(getCollectionData(), card.id(), r, fin) > 0) return r;
        return -1;
    }

}
