/*
 * Draws the scrolling pages of a hub screen and records where the player can click. Each render
 * method runs once per frame with the mouse position. It draws inside the content rectangle
 * inherited from HubBase (contentX, contentWidth, panelY, headerHeight, panelHeight) and adds
 * ClickArea entries to the shared clickAreas list; it does not handle input itself. Most pages
 * work the same way: clip to the content area, start a y cursor at top minus listScroll, add each
 * element's height to it, then turn clipping off, compute maxListScroll from the total height and
 * clamp listScroll. State kept between frames lives in inherited fields such as listScroll,
 * expandedEntries, selectionIndex, commandCategory and keyBinding, and in this class's own fields.
 * Static helpers parse progress text, format dates, durations and coins, and sort commands into
 * categories.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.core.QolConfig;
import fr.zalsato.qol.features.IdleMine;
import fr.zalsato.qol.hud.RareRule;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/**
 * Abstract base that supplies only page renderers and helpers. Layout fields, drawing primitives
 * (drawPanel, drawText, drawWrapped, drawButton, ellipsize) and the click list come from HubBase.
 * Which page runs each frame is decided outside this class.
 */
public abstract class ScrollablePanel extends HubBase {
    /**
     * When true, the newest changelog release lists all of its changes; when false, it lists at
     * most five. The link under that release flips it, and the value lasts until that link is
     * clicked again.
     */
    public boolean changelogShowAll;
    /**
     * Mouse position and clip bounds of the most recent renderWiki frame. renderWikiBlock reads
     * them to test hover and visibility, so they only match the current frame while renderWiki is
     * running.
     */
    public int wikiMouseX, wikiMouseY, wikiClipTop, wikiClipBottom;
    /**
     * Epoch milliseconds of the last copy of the error report. The settings page shows a "copied"
     * label while less than 2500 ms have passed since then. The starting value of 0 keeps that
     * label hidden until the first copy.
     */
    public long lastCopyTime;

    public ScrollablePanel(Component title) {
        super(title);
    }

    /**
     * Shows the pack built into the mod as a fixed card, then a section that depends on
     * PackManager.state(): a loading message, an error with a retry button, or one card per
     * downloadable pack. It ends with the shared scroll bookkeeping.
     */
    public void renderTexturePacks(GuiGraphicsExtractor g, int mx, int my) {
        Palette t = currentTheme();
        // Runs on every frame with false. Only the retry button in the ERROR case passes true.
        PackManager.refreshPacks(false);
        int top = panelY + headerHeight + 8;
        int bottom = panelY + panelHeight - 6;
        // The clip starts 2 px above top, so the first line keeps its top pixels when the page is
        // scrolled to 0.
        g.enableScissor(contentX, top - 2, contentX + contentWidth, bottom);
        // Shifts the content up by the scroll offset. origin keeps that start point, so y - origin
        // at the end is the full content height, whatever the scroll.
        int y = top - listScroll;
        int origin = y;

        drawComponent(g, Component.literal("Packs de textures").withStyle(ChatFormatting.BOLD), contentX, y, t.titleColor);
        y += 13;
        // drawWrapped returns the height of the wrapped text. The page adds that height, plus a
        // gap, to y so the next block starts below it.
        y += drawWrapped(g, "Un clic pour installer et activer (fichier v\u00E9rifi\u00E9). Un seul pack du mod \u00E0 la fois.", contentX, y, contentWidth, t.textColor, 0) + 8;

        boolean blackIn = PackManager.isBuiltinSelected();
        int cardH = 62;
        drawPanel(g, contentX, y, contentWidth, cardH, Palette.mix(t.panelColor, 0xFFB040FF, 0.12F));
        // A 2 px stripe on the card's left edge: green when the built-in pack is selected, pink
        // otherwise.
        g.fill(contentX, y, contentX + 2, y + cardH, blackIn ? 0xFF55DD66 : 0xFFFF4AD8);
        // The texture is 72x48 and drawn 72x48, so the preview appears at 1:1 with no scaling.
        g.blit(RenderPipelines.GUI_TEXTURED, Identifier.fromNamespaceAndPath("zalsato_qol", "textures/gui/blackin_preview.png"),
                contentX + 6, y + 7, 0.0F, 0.0F, 72, 48, 72, 48, 72, 48);

        int tx = contentX + 86;
        // Text column width: from tx to the card's right edge, minus an 8 px margin.
        int tw = contentWidth - (tx - contentX) - 8;
        drawComponent(g, Component.literal("BlackInPack V.2").withStyle(ChatFormatting.BOLD), tx, y + 6, 0xFFFF8AE8);
        String state = blackIn ? "Actif" : "Nouveau";
        int bw = font.width(state) + 8;
        // The badge x is measured on the bold component, because bold glyphs are wider than plain
        // ones. A plain width would put the badge on top of the title.
        int bx = tx + font.width(Component.literal("BlackInPack V.2").withStyle(ChatFormatting.BOLD)) + 6;
        drawPanel(g, bx, y + 5, bw, 11, blackIn ? 0xFF2E8A3C : 0xFFB0308F);
        g.text(font, state, bx + 4, y + 7, 0xFFFFFFFF, false);
        drawText(g, ellipsize("par Kestrel \u00B7 int\u00E9gr\u00E9 au mod, rien \u00E0 t\u00E9l\u00E9charger", tw), tx, y + 17, t.textColor);
        // The description gets 120 px less width and at most two lines, so it never runs under the
        // 110 px button at the card's bottom right.
        drawClampedText(g, "Blocs communs dans l'ombre, minerais rares qui brillent chacun de sa couleur (la netherite aussi). Avec le module Minerais lumineux, ils \u00E9clairent autour d'eux.",
                tx, y + 28, tw - 120, t.textColor, 2);

        int bBtn = 110;
        // The lambda captures blackIn as it was in this frame, so a click sets the opposite of the
        // state that was shown.
        drawButton(g, contentX + contentWidth - bBtn - 8, y + cardH - 22, bBtn, 16, blackIn ? "D\u00E9sactiver" : "Activer",
                isInside(mx, my, contentX + contentWidth - bBtn - 8, y + cardH - 22, bBtn, 16), !blackIn, () -> PackManager.setBuiltinEnabled(!blackIn), clickAreas);
        y += cardH + 6;

        switch (PackManager.state()) {
            // IDLE and LOADING show the same placeholder. The y advance keeps the section height
            // right so scrolling is computed correctly.
            case IDLE, LOADING -> y += drawWrapped(g, "Chargement de la liste\u2026", contentX, y, contentWidth, t.textColor, 0) + 6;
            case ERROR -> {
                y += drawWrapped(g, "Liste indisponible : " + PackManager.error() + ".", contentX, y, contentWidth, t.textColor, 0) + 4;
                // Adds a retry button. The click area is registered this frame and fires on a
                // later click.
                drawButton(g, contentX, y, 100, 16, "R\u00E9essayer", isInside(mx, my, contentX, y, 100, 16), true, () -> PackManager.refreshPacks(true), clickAreas);
                y += 22;
            }
            case READY -> {
                // Cards are drawn in the order packs() returns them. Each card is 62 px high with
                // 6 px between cards.
                for (PackManager.PackInfo pack : PackManager.packs()) {
                    boolean active = PackManager.isSelected(pack);
                    boolean downloaded = PackManager.isDownloaded(pack);
                    int h = 62;
                    drawPanel(g, contentX, y, contentWidth, h, t.panelColor);
                    if (active) g.fill(contentX, y, contentX + 2, y + h, 0xFF55DD66);

                    int px = contentX + 6;
                    int py = y + 4;
                    Identifier tex = PackManager.previewTexture(pack);
                    // A null preview texture means there is no image to show. The fallback is a
                    // tinted box with the pack's initial drawn large.
                    if (tex != null) {
                        g.blit(RenderPipelines.GUI_TEXTURED, tex, px, py + 3, 0.0F, 0.0F, 72, 48, 72, 48, 72, 48);
                    } else {
                        drawPanel(g, px, py + 3, 72, 48, Palette.mix(t.primary, Palette.accentColor(), 0.25F));
                        // First character, upper-cased with Locale.ROOT so the result does not
                        // depend on the system language. An empty name gives "?", so substring(0,
                        // 1) never runs on an empty string.
                        String letter = pack.name().isEmpty() ? "?" : pack.name().substring(0, 1).toUpperCase(Locale.ROOT);
                        g.pose().pushMatrix();
                        // The letter is drawn at scale 2, so its drawn width is twice font.width.
                        // Subtracting one full width centres it on px + 36, the middle of the 72
                        // px box. A 6 px letter becomes 12 px wide and spans px+30 to px+42.
                        g.pose().translate(px + 36 - font.width(letter), py + 14);
                        g.pose().scale(2F, 2F);
                        g.text(font, letter, 0, 0, Palette.accentColor(), t.textShadow);
                        g.pose().popMatrix();
                    }

                    int textX = px + 80;
                    int textW = contentWidth - (textX - contentX) - 8;
                    int bbW = 110;
                    int bbX = contentX + contentWidth - bbW - 8;
                    int bbY = y + h - 22;
                    // The name is shortened to the text column and then made bold, so a long bold
                    // name can run slightly past textW.
                    drawComponent(g, Component.literal(ellipsize(pack.name(), textW)).withStyle(ChatFormatting.BOLD), textX, y + 6, t.titleColor);
                    String meta = (pack.author().isEmpty() ? "" : "par " + pack.author())
                            + (pack.size() > 0 ? "  \u00B7  " + pack.size() / 1048576 + " Mo" : "");
                    drawText(g, ellipsize(meta, textW), textX, y + 17, t.textColor);
                    // Width minus 120 and a two-line limit keep the description clear of the
                    // action button, as on the built-in card.
                    drawClampedText(g, pack.desc(), textX, y + 28, textW - 120, t.textColor, 2);

                    String installing = PackManager.installingPack();
                    // equals is called on pack.id(), so a null installingPack() just gives false.
                    // Only the pack being downloaded shows progress in place of its button.
                    if (pack.id().equals(installing)) {
                        // progress() is used as a 0..1 fraction and turned into a rounded
                        // percentage: 0.347 gives 35.
                        int pct = Math.round(PackManager.progress() * 100);
                        drawText(g, "T\u00E9l\u00E9chargement " + pct + " %", bbX, bbY + 4, Palette.accentColor());
                    } else if (active) {
                        // withAlpha with 255 makes the badge background fully opaque.
                        drawPanel(g, bbX, bbY, 52, 16, Palette.withAlpha(0x1E4A28, 255));
                        drawText(g, "\u2714 Actif", bbX + 6, bbY + 4, 0xFF55DD66);
                        String rm = "D\u00E9sactiver";
                        drawText(g, rm, bbX + 58, bbY + 4, isInside(mx, my, bbX + 58, bbY + 2, font.width(rm), 12) ? 0xFFFFFFFF : t.textColor);
                        // The clickable area is as wide as the label and 16 px high. The click
                        // calls disableDownloadedPacks, not anything tied to this one pack.
                        clickAreas.add(new ClickArea(bbX + 58, bbY, font.width(rm), 16, PackManager::disableDownloadedPacks));
                    } else {
                        // The label depends on whether the pack is already on disk, but both
                        // labels call PackManager.download(pack).
                        drawButton(g, bbX, bbY, bbW, 16, downloaded ? "Activer" : "Installer",
                                isInside(mx, my, bbX, bbY, bbW, 16), true, () -> PackManager.download(pack), clickAreas);
                    }
                    y += h + 6;
                }
                // Written after the whole list, so it is shown only in the READY state.
                y += drawWrapped(g, "Le changement de pack recharge les textures du jeu (quelques secondes). Tu peux aussi les g\u00E9rer dans Options > Packs de ressources.",
                        contentX, y, contentWidth, t.textColor, 0) + 6;
            }
        }

        g.disableScissor();
        // The scroll range is the content height minus the visible height, never below 0. With 500
        // px of content and 300 px visible, the page can scroll 200 px.
        maxListScroll = Math.max(0, y - origin - (bottom - top));
        // Clamping after every frame keeps the scroll valid when the content shrinks, for example
        // when the pack list gets shorter.
        listScroll = Math.clamp(listScroll, 0, maxListScroll);
        // The scroll bar sits 2 px to the right of the content area and spans the visible height.
        drawScrollbar(g, contentX + contentWidth + 2, top, bottom - top, listScroll, maxListScroll);
    }

    /**
     * Lists where items matching the search box text are stored: inventory, shulker boxes in the
     * inventory, and the ender chest. The search runs again on every frame.
     */
    public void renderInventorySearch(GuiGraphicsExtractor g, int mx, int my) {
        Palette t = currentTheme();
        // The list starts 28 px below the header, not 8, leaving room for the search box above it.
        int top = panelY + headerHeight + 28;
        int bottom = panelY + panelHeight - 6;
        g.enableScissor(contentX, top - 2, contentX + contentWidth, bottom);
        int y = top - listScroll;
        int origin = y;
        String query = searchBox.getValue();

        // Fewer than two characters after stripping spaces shows help text instead of results.
        // This also covers an empty box.
        if (query.strip().length() < 2) {
            y += drawWrapped(g, "Tape au moins 2 lettres : le mod cherche dans ton inventaire, dans chaque shulker de ton inventaire (avec son nom, pratique avec /rename) et dans ton ender chest.",
                    contentX, y, contentWidth, t.textColor, 0) + 6;
            // A null result from enderChestSeen means the ender chest has not been read yet, which
            // picks the first message.
            y += drawWrapped(g, StorageCounter.enderChestSeen(minecraft.player) == null
                    ? "Ender chest pas encore lu : ouvre-le une fois avec /ec pour qu'il soit compt\u00E9."
                    : "Ender chest lu \u00E0 ta derni\u00E8re ouverture de /ec.", contentX, y, contentWidth, t.textColor, 0) + 6;
        } else {
            List<StorageCounter.StockEntry> hits = StorageCounter.findStock(minecraft.player, query);
            if (hits.isEmpty()) {
                // The no-result message is drawn, then the loop below runs over the empty list and
                // adds nothing.
                y += drawWrapped(g, "Rien trouv\u00E9 pour \u00AB " + query.strip() + " \u00BB. Les shulkers pos\u00E9es et les coffres ne sont pas lus : seulement ton inventaire, ses shulkers et ton /ec.",
                        contentX, y, contentWidth, t.textColor, 0) + 6;
            }
            // A location heading is drawn each time where() differs from the previous hit. Hits
            // from one location form one group only if findStock returns them next to each other;
            // otherwise the heading appears again.
            String lastWhere = null;
            for (StorageCounter.StockEntry h : hits) {
                if (!h.where().equals(lastWhere)) {
                    // Every heading except the first gets 4 px of space above it.
                    y += lastWhere == null ? 0 : 4;
                    drawComponent(g, Component.literal(h.where()).withStyle(ChatFormatting.BOLD), contentX, y, Palette.accentColor());
                    y += 12;
                    lastWhere = h.where();
                }
                drawPanel(g, contentX, y, contentWidth, 14, t.panelColor);
                // The item name is shortened to leave 70 px on the right for the count.
                drawText(g, ellipsize(h.item(), contentWidth - 70), contentX + 6, y + 3, t.titleColor);
                String count = "\u00D7 " + ItemKeys.formatGrouped(h.count());
                // Right-aligned: its x is the right edge minus the 6 px margin minus the text
                // width.
                drawText(g, count, contentX + contentWidth - 6 - font.width(count), y + 3, t.textColor);
                y += 16;
            }
        }

        g.disableScissor();
        maxListScroll = Math.max(0, y - origin - (bottom - top));
        listScroll = Math.clamp(listScroll, 0, maxListScroll);
        drawScrollbar(g, contentX + contentWidth + 2, top, bottom - top, listScroll, maxListScroll);
    }

    /**
     * Builds two cards: the checklist for the next prestige and the next pickaxe tier. Both come
     * from Prestige helpers that read the game state on every frame.
     */
    public void renderPrestige(GuiGraphicsExtractor g, int mx, int my) {
        Palette t = currentTheme();
        int top = panelY + headerHeight + 8;
        int bottom = panelY + panelHeight - 6;
        g.enableScissor(contentX, top - 2, contentX + contentWidth, bottom);
        int y = top - listScroll;
        int origin = y;

        // --- Prochain prestige ---
        y = drawHeader(g, y, "Prochain prestige", t);
        // Prestige is set by the player with the −/+ buttons, not read from the game. The value
        // shown here is the stored one.
        int prestige = Prestige.prestige();
        drawPanel(g, contentX, y, contentWidth, 22, t.panelColor);
        drawText(g, "Mon prestige actuel", contentX + 8, y + 7, t.titleColor);
        String number = String.valueOf(prestige);
        // Placed from the right edge: 8 px margin, 20 px + button, 36 px number slot, 20 px −
        // button. The − button starts 84 px before the right edge, the number is centred at bMinus
        // + 38, and + sits at bMinus + 56.
        int bMinus = contentX + contentWidth - 8 - 20 - 36 - 20;
        // The lambda captures this frame's value, so each click stores that value minus one.
        // Limits are left to Prestige.setPrestige.
        drawButton(g, bMinus, y + 3, 20, 16, "\u2212", isInside(mx, my, bMinus, y + 3, 20, 16), false, () -> Prestige.setPrestige(prestige - 1), clickAreas);
        drawComponent(g, Component.literal(number).withStyle(ChatFormatting.BOLD), bMinus + 20 + 18 - font.width(number) / 2, y + 7, Palette.accentColor());
        drawButton(g, bMinus + 56, y + 3, 20, 16, "+", isInside(mx, my, bMinus + 56, y + 3, 20, 16), false, () -> Prestige.setPrestige(prestige + 1), clickAreas);
        String note = "(le mod ne peut pas le lire tout seul)";
        // The grey note appears only if the label, the note and 30 px of padding fit before the −
        // button. On narrow panels it is hidden rather than overlapping.
        if (font.width("Mon prestige actuel") + font.width(note) + 30 < bMinus - contentX) {
            drawText(g, note, contentX + 16 + font.width("Mon prestige actuel"), y + 7, t.textColor);
        }
        y += 28;

        // At 10 or above the checklist is replaced by a single message.
        if (prestige >= 10) {
            y += drawWrapped(g, "Tu es au prestige 10 : la renaissance est d\u00E9bloqu\u00E9e !", contentX, y, contentWidth, Palette.accentColor(), 0) + 8;
        } else {
            // PRESTIGE_TIERS is indexed by the current prestige, so it needs an entry for every
            // value this branch can reach, that is every value below 10. The tier holds the next
            // step's number and rewards.
            Prestige.PrestigeTier tier = Prestige.PRESTIGE_TIERS.get(prestige);
            List<Prestige.CheckRow> checks = Prestige.buildChecklist(minecraft);
            drawPanel(g, contentX, y, contentWidth, 26, t.panelColor);
            // & binds tighter than |, so this is the accent's RGB with alpha forced to 0xFF,
            // giving an opaque stripe whatever alpha the accent has.
            g.fill(contentX, y, contentX + 2, y + 26, 0xFF000000 | Palette.accentColor() & 0xFFFFFF);
            drawText(g, "Prestige " + prestige, contentX + 8, y + 9, t.textColor);
            g.pose().pushMatrix();
            // The "→ Prestige n" text is drawn at 1.5x scale, placed 8 px after the unscaled
            // current label.
            g.pose().translate(contentX + 16 + font.width("Prestige " + prestige), y + 6);
            g.pose().scale(1.5F, 1.5F);
            g.text(font, Component.literal("\u2192 Prestige " + tier.n()).withStyle(ChatFormatting.BOLD), 0, 0, Palette.accentColor(), t.textShadow);
            g.pose().popMatrix();
            y += 30;

            boolean all = true;
            for (Prestige.CheckRow c : checks) {
                boolean done = Boolean.TRUE.equals(c.done());
                all &= done;
                // une ligne \u00E0 barre de progression si la valeur actuelle/requise est lisible dans le d\u00E9tail
                float progress = done ? 1F : parseProgress(c.detail());
                // A parseable "x / y" detail gives a 26 px row with a bar. Otherwise the row is 18
                // px with text only. A finished row always gets a full bar, because its progress
                // is set to 1.
                int rowH = progress >= 0 ? 26 : 18;
                drawPanel(g, contentX, y, contentWidth, rowH, t.panelColor);
                // done() can be null, meaning the check is unknown. That shows "? " in plain text
                // colour. True shows green with a check mark, and false shows title colour.
                int color = c.done() == null ? t.textColor : done ? 0xFF55DD66 : t.titleColor;
                drawText(g, (done ? "\u2714 " : c.done() == null ? "? " : "") + c.label(), contentX + 8, y + 5, color);
                // The detail is right-aligned to the right edge minus 8 px and can overlap a long
                // label.
                drawText(g, c.detail(), contentX + contentWidth - 8 - font.width(c.detail()), y + 5, done ? 0xFF55DD66 : t.textColor);
                if (progress >= 0) {
                    g.fill(contentX + 8, y + 17, contentX + contentWidth - 8, y + 21, Palette.withAlpha(0x303030, 200));
                    // Bar length is (contentWidth − 16) times progress, clamped to 0..1. With
                    // contentWidth 316 and progress 0.25, the fill is 75 px.
                    g.fill(contentX + 8, y + 17, contentX + 8 + Math.round((contentWidth - 16) * Math.clamp(progress, 0F, 1F)), y + 21, done ? 0xFF55DD66 : 0xFF000000 | Palette.accentColor() & 0xFFFFFF);
                }
                y += rowH + 3;
            }
            // The "all ready" line shows only if every row was true. Any null or false row clears
            // all, and an empty checklist keeps it true.
            if (all) {
                drawComponent(g, Component.literal("\u2714 Tout est pr\u00EAt : tape /prestige").withStyle(ChatFormatting.BOLD), contentX, y + 2, 0xFF55DD66);
                y += 14;
            }
            y += 2;
            // The "unlock" part appears only when the tier has an unlock text.
            y += drawWrapped(g, "Ensuite : minage " + tier.mining() + ", vente auto " + tier.autosell() + (tier.unlock().isEmpty() ? "" : ", et " + tier.unlock()) + ". Attention : un prestige remet ta pioche en Commun.",
                    contentX, y, contentWidth, t.textColor, 0) + 10;
        }

        // --- Prochain palier de pioche ---
        y = drawHeader(g, y, "Prochain palier de pioche", t);
        // A rank index below 0 means no pickaxe was found. The last index of RANKS means there is
        // no next tier, and the two branches below cover those cases.
        int rank = Prestige.currentRankIndex(minecraft);
        int pickaxeLevel = Prestige.readPickaxeLevel(minecraft);
        if (rank < 0) {
            y += drawWrapped(g, "Pioche introuvable : garde ta pioche Zalsato dans ton inventaire.", contentX, y, contentWidth, t.textColor, 0) + 8;
        } else if (rank + 1 >= Prestige.RANKS.size()) {
            y += drawWrapped(g, "Ta pioche est Void : c'est le dernier palier.", contentX, y, contentWidth, Palette.accentColor(), 0) + 8;
        } else {
            Prestige.Rank next = Prestige.RANKS.get(rank + 1);
            int h = 58;
            drawPanel(g, contentX, y, contentWidth, h, t.panelColor);
            // The level is added only when the reader returned 0 or more. A negative value means
            // the level could not be read.
            drawText(g, "Ta pioche : " + Prestige.RANKS.get(rank).name() + (pickaxeLevel >= 0 ? " \u00B7 niveau " + pickaxeLevel : ""), contentX + 8, y + 6, t.textColor);
            drawComponent(g, Component.literal("\u2192 " + next.name()).withStyle(ChatFormatting.BOLD), contentX + 8, y + 19, Palette.accentColor());
            boolean level = pickaxeLevel >= next.level();
            // Mark and colour come from the level. For example, next.level 50 with pickaxeLevel 42
            // shows "✘ Niveau 50 (encore 8)" in red. An unknown level shows "?" and no remaining
            // count.
            drawText(g, (pickaxeLevel < 0 ? "?" : level ? "\u2714" : "\u2718") + " Niveau " + next.level()
                            + (pickaxeLevel >= 0 && !level ? " (encore " + (next.level() - pickaxeLevel) + ")" : ""),
                    contentX + 8, y + 32, pickaxeLevel < 0 ? t.textColor : level ? 0xFF55DD66 : 0xFFFF6B5A);
            // Coins use the grouped formatter. The prestige requirement is added only when the
            // tier needs one.
            drawText(g, "\u2022 " + formatCoins(next.coins()) + " coins"
                            + (next.prestige() > 0 ? " \u00B7 prestige " + next.prestige() + " requis" : ""),
                    contentX + 8, y + 44, t.titleColor);
            y += h + 4;
            y += drawWrapped(g, "Les lingots, fragments et minerais \u00E0 miner pour ce palier sont dans les objectifs de ta pioche (panneaux Ma pioche et Calculateur de pioche).",
                    contentX, y, contentWidth, t.textColor, 0) + 6;
        }
        // This footnote appears on every state of the page, including when no pickaxe was found.
        y += drawWrapped(g, "Chiffres du wiki de Zalsato : ils peuvent changer avec les mises \u00E0 jour du serveur.", contentX, y, contentWidth, t.textColor, 0) + 6;

        g.disableScissor();
        maxListScroll = Math.max(0, y - origin - (bottom - top));
        listScroll = Math.clamp(listScroll, 0, maxListScroll);
        drawScrollbar(g, contentX + contentWidth + 2, top, bottom - top, listScroll, maxListScroll);
    }

    /** Extrait une progression "actuel/requis" d'un d\u00E9tail de checklist (ex: "263 092 / 8 000 S.F."), -1 si impossible. */
    public static float parseProgress(String detail) {
        // Finds the first "number / number" pair anywhere in the text. Each side starts with a
        // digit, may contain spaces, no-break spaces, dots or commas, and may end with a k, m or b
        // suffix. The spaces allowed inside a number can leave a trailing space in a group, so
        // both groups are stripped. A null detail is treated as an empty string and returns -1.
        Matcher m = Pattern.compile("([0-9][0-9 \u00A0\u202F.,]*[kKmMbB]?)\\s*/\\s*([0-9][0-9 \u00A0\u202F.,]*[kKmMbB]?)")
                .matcher(detail == null ? "" : detail);
        if (!m.find()) return -1F;
        // AmountFormat.parseAmount turns the text into a number and signals failure with NaN,
        // which the next check tests for.
        double have = AmountFormat.parseAmount(m.group(1).strip());
        double need = AmountFormat.parseAmount(m.group(2).strip());
        // need ≤ 0 is rejected so a "x / 0" detail cannot divide by zero.
        if (Double.isNaN(have) || Double.isNaN(need) || need <= 0) return -1F;
        // Ratio capped at 1 so a value above the target shows a full bar. For "3 / 12" the result
        // is 0.25.
        return (float) Math.min(1D, have / need);
    }

    public static String formatCoins(long amount) {
        // Kept as a separate name so pages format coins the same way as other grouped numbers.
        return ItemKeys.formatGrouped(amount);
    }

    /**
     * The music page: a now-playing card whose text depends on whether the module is on and on the
     * MusicDisplay playback state, playback buttons, HUD panel size and opacity controls, and a
     * short how-to.
     */
    public void renderMusic(GuiGraphicsExtractor g, int mx, int my) {
        Palette t = currentTheme();
        int top = panelY + headerHeight + 8;
        int bottom = panelY + panelHeight - 6;
        g.enableScissor(contentX, top - 2, contentX + contentWidth, bottom);
        int y = top - listScroll;
        int origin = y;

        drawComponent(g, Component.literal("Musique").withStyle(ChatFormatting.BOLD), contentX, y, t.titleColor);
        y += 13;
        y += drawWrapped(g, "Ta musique dans le jeu, sans te connecter \u00E0 rien : Spotify, Apple Music, Deezer, YouTube\u2026 Le mod utilise les commandes multim\u00E9dia de Windows.",
                contentX, y, contentWidth, t.textColor, 0) + 8;

        // When the module is off, the card shows an activate button instead of controls, and the
        // HUD settings below are hidden.
        boolean on = ModuleRegistry.isEnabled("music");
        MusicDisplay.PlaybackState state = MusicDisplay.getState();
        int h = 84;
        drawPanel(g, contentX, y, contentWidth, h, t.panelColor);

        int art = 64;
        int ax = contentX + 10;
        int ay = y + 10;
        // Cover art is drawn only when the module is on, art exists and a track is playing or
        // paused. Otherwise a placeholder box with a note glyph is drawn.
        if (on && MusicDisplay.hasArt() && (state == MusicDisplay.PlaybackState.PLAYING || state == MusicDisplay.PlaybackState.PAUSED)) {
            g.blit(RenderPipelines.GUI_TEXTURED, MusicDisplay.MUSIC_ART, ax, ay, 0.0F, 0.0F, art, art, art, art);
        } else {
            drawPanel(g, ax, ay, art, art, t.panelHoverColor);
            // Offsets 29 and 28 place the glyph near the middle of the 64 px box.
            g.text(font, "\u266A", ax + 29, ay + 28, Palette.accentColor(), false);
        }

        int tx = ax + art + 12;
        // The text column starts 86 px in (10 margin, 64 art, 12 gap). Subtracting 96 leaves about
        // 10 px on the right.
        int tw = contentWidth - 96;
        String title;
        String artist;
        String line3;
        int line3Color = t.textColor;
        if (!on) {
            title = "Module d\u00E9sactiv\u00E9";
            artist = "Active-le pour voir ta musique ici et dans ton HUD.";
            line3 = "";
        } else {
            // Each state sets all three lines. The default branch covers any state not listed,
            // such as the one before the first detection.
            switch (state) {
                case PLAYING, PAUSED -> {
                    title = MusicDisplay.title();
                    // The album is added only when it is not blank, so an empty album leaves no
                    // separator.
                    artist = MusicDisplay.artist() + (MusicDisplay.album().isBlank() ? "" : " \u00B7 " + MusicDisplay.album());
                    line3 = (state == MusicDisplay.PlaybackState.PLAYING ? "\u25B6 En lecture" : "\u23F8 En pause")
                            + (MusicDisplay.app().isEmpty() ? "" : " \u00B7 " + MusicDisplay.app());
                    line3Color = Palette.accentColor();
                }
                case NOTHING -> {
                    title = "Aucune musique en cours";
                    artist = "Lance ta musique dans ton appli ou ton navigateur : elle appara\u00EEt ici toute seule.";
                    line3 = "";
                }
                case UNSUPPORTED -> {
                    title = "Windows seulement pour l'instant";
                    artist = "Ce module utilise les commandes multim\u00E9dia de Windows.";
                    line3 = "";
                }
                case ERROR -> {
                    title = "Lecteur indisponible";
                    artist = MusicDisplay.error();
                    // Only the ERROR state sets a third line without using the accent colour.
                    line3 = "Nouvel essai automatique dans quelques secondes.";
                }
                default -> {
                    title = "Recherche de ta musique\u2026";
                    artist = "";
                    line3 = "";
                }
            }
        }
        // Pochette absente alors qu'une piste est d\u00E9tect\u00E9e : on dit pourquoi au survol
        if (on && !MusicDisplay.hasArt() && !MusicDisplay.getNotice().isEmpty()
                && (state == MusicDisplay.PlaybackState.PLAYING || state == MusicDisplay.PlaybackState.PAUSED)
                && isInside(mx, my, ax, ay, art, art)) {
            // The tooltip is drawn on top of the card. Its condition is the same as for the notice
            // line below, plus the mouse being over the art box.
            showTooltip(g, Component.literal("Pochette indisponible : " + MusicDisplay.getNotice()), mx, my);
        }
        drawComponent(g, Component.literal(ellipsize(title, tw)).withStyle(ChatFormatting.BOLD), tx, ay + 2, t.titleColor);
        // The artist line may wrap to two lines, which is why the third line starts at ay + 42.
        drawClampedText(g, artist, tx, ay + 16, tw, t.textColor, 2);
        if (!line3.isEmpty()) drawText(g, ellipsize(line3, tw), tx, ay + 42, line3Color);

        if (on) {
            // Three buttons with 4 px gaps share the text column, each at most 70 px. With tw =
            // 200 each button is 64 px.
            int bw = Math.min(70, (tw - 8) / 3);
            // The buttons are lined up with the bottom of the 64 px art box.
            int by = ay + art - 14;
            drawButton(g, tx, by, bw, 16, "\u23EE Pr\u00E9c\u00E9dent", isInside(mx, my, tx, by, bw, 16), false, MusicDisplay::previousTrack, clickAreas);
            // The middle button's label follows the state: Pause while playing, Play in any other
            // state. It always calls togglePlayback.
            drawButton(g, tx + bw + 4, by, bw, 16, state == MusicDisplay.PlaybackState.PLAYING ? "\u23F8 Pause" : "\u25B6 Lecture",
                    isInside(mx, my, tx + bw + 4, by, bw, 16), true, MusicDisplay::togglePlayback, clickAreas);
            drawButton(g, tx + 2 * (bw + 4), by, bw, 16, "Suivant \u23ED", isInside(mx, my, tx + 2 * (bw + 4), by, bw, 16), false, MusicDisplay::nextTrack, clickAreas);
        } else {
            int bw = 120;
            drawButton(g, tx, ay + art - 16, bw, 16, "Activer la musique", isInside(mx, my, tx, ay + art - 16, bw, 16), true,
                    () -> ModuleRegistry.setEnabled("music", true), clickAreas);
        }
        y += h + 8;

        if (on && !MusicDisplay.hasArt() && !MusicDisplay.getNotice().isEmpty()
                && (state == MusicDisplay.PlaybackState.PLAYING || state == MusicDisplay.PlaybackState.PAUSED)) {
            // The reason the cover is missing also appears as a line of text, so it can be seen
            // without hovering.
            y += drawWrapped(g, "Pochette indisponible : " + MusicDisplay.getNotice(), contentX, y, contentWidth, t.textColor, 0) + 6;
        }

        if (on) {
            y = drawToggle(g, mx, my, y, "Afficher le panneau Musique dans le HUD", HudManager.isVisible("music"),
                    v -> HudManager.setVisible("music", v));
            // layout is the live object for the HUD's music panel. The buttons change its fields
            // and save the config right away.
            QolConfig.PanelLayout layout = HudManager.layoutOf("music");
            drawText(g, "Taille du panneau", contentX, y + 4, t.titleColor);
            int bSize = contentX + contentWidth - 110;
            drawButton(g, bSize, y, 20, 16, "\u2212", isInside(mx, my, bSize, y, 20, 16), false, () -> {
                // The value is rounded to one decimal before clamping so repeated ±0.1 steps do
                // not build up float error. 1.0 becomes 0.9, and the range is held at 0.5–2.5.
                layout.scale = Math.clamp(Math.round((layout.scale - 0.1F) * 10) / 10F, 0.5F, 2.5F);
                ModuleRegistry.config.save();
            }, clickAreas);
            // Scale shown as a percentage: 1.2 shows "120 %".
            String pct = Math.round(layout.scale * 100) + " %";
            // Centred at bSize + 55, the middle of the space between the − and + buttons.
            drawText(g, pct, bSize + 55 - font.width(pct) / 2, y + 4, t.titleColor);
            drawButton(g, bSize + 90, y, 20, 16, "+", isInside(mx, my, bSize + 90, y, 20, 16), false, () -> {
                layout.scale = Math.clamp(Math.round((layout.scale + 0.1F) * 10) / 10F, 0.5F, 2.5F);
                ModuleRegistry.config.save();
            }, clickAreas);
            y += 20;
            drawText(g, "Opacit\u00E9 du fond", contentX, y + 4, t.titleColor);
            drawButton(g, bSize, y, 20, 16, "\u2212", isInside(mx, my, bSize, y, 20, 16), false, () -> {
                // Alpha moves in steps of 20 within 0..255. Going up from 0 gives 20, 40 … 240,
                // then 255 from the clamp.
                layout.alpha = Math.clamp(layout.alpha - 20, 0, 255);
                ModuleRegistry.config.save();
            }, clickAreas);
            // Alpha as a rounded percentage of 255: 200 shows 78 %.
            String opaque = Math.round(layout.alpha * 100f / 255) + " %";
            drawText(g, opaque, bSize + 55 - font.width(opaque) / 2, y + 4, t.titleColor);
            drawButton(g, bSize + 90, y, 20, 16, "+", isInside(mx, my, bSize + 90, y, 20, 16), false, () -> {
                layout.alpha = Math.clamp(layout.alpha + 20, 0, 255);
                ModuleRegistry.config.save();
            }, clickAreas);
            y += 22;
            int bEdit = Math.min(220, contentWidth);
            drawButton(g, contentX, y, bEdit, 16, "Placer le panneau (touche J)", isInside(mx, my, contentX, y, bEdit, 16), false,
                    () -> minecraft.gui.setScreen(new HudEditorScreen(this)), clickAreas);
            y += 24;
        }

        drawComponent(g, Component.literal("Comment \u00E7a marche").withStyle(ChatFormatting.BOLD), contentX, y, t.titleColor);
        y += 13;
        // Fixed help lines, each wrapped, with 3 px between them.
        for (String line : new String[]{
                "1. Lance ta musique comme d'habitude (Spotify, Apple Music, Deezer, Tidal, YouTube\u2026).",
                "2. Elle s'affiche ici et dans le panneau du HUD : pochette, titre, artiste. Taille et opacit\u00E9 ci-dessus, ou avec la touche J (\u00E9diteur du HUD).",
                "3. Pour la piloter en jeu : ouvre le chat (T) et clique sur \u23EE \u23EF \u23ED dans le panneau, ou choisis des touches dans Raccourcis.",
                "Pas de compte \u00E0 connecter. Le mod ne choisit pas la playlist : c'est ton appli qui joue."}) {
            y += drawWrapped(g, line, contentX, y, contentWidth, t.textColor, 0) + 3;
        }

        g.disableScissor();
        maxListScroll = Math.max(0, y - origin - (bottom - top));
        listScroll = Math.clamp(listScroll, 0, maxListScroll);
        drawScrollbar(g, contentX + contentWidth + 2, top, bottom - top, listScroll, maxListScroll);
    }

    /**
     * A fixed layout with no clipping or scrolling: three cards that open the feedback screen, a
     * link to the website and a note. It leaves listScroll and maxListScroll unchanged.
     */
    public void renderFeedback(GuiGraphicsExtractor g, int mx, int my) {
        Palette t = currentTheme();
        int y = panelY + headerHeight + 10;
        drawComponent(g, Component.literal("Avis, id\u00E9es et bugs").withStyle(ChatFormatting.BOLD), contentX, y, t.titleColor);
        y += 13;
        y += drawWrapped(g, "Un souci, une id\u00E9e de module, un avis ? \u00C9cris-le ici : ton message arrive directement chez Kestrel, avec ton pseudo et ta version du mod.", contentX, y, contentWidth, t.textColor, 0) + 10;

        // The order of the rows matters: a card's array index is passed to FeedbackScreen as the
        // chosen kind of feedback.
        String[][] ways = {
                {"\uD83D\uDC1E  Signaler un bug", "Quelque chose ne marche pas comme pr\u00E9vu."},
                {"\uD83D\uDCA1  Proposer une id\u00E9e", "Un module, un r\u00E9glage, une am\u00E9lioration."},
                {"\uD83D\uDCAC  Donner mon avis", "Ce que tu aimes, ce qui te g\u00EAne."},
        };
        for (int i = 0; i < ways.length; i++) {
            int wy = y;
            // A copy of the loop variable, needed because the lambda can only capture effectively
            // final values.
            int index = i;
            boolean hov = isInside(mx, my, contentX, wy, contentWidth, 34);
            drawPanel(g, contentX, wy, contentWidth, 34, hov ? t.panelHoverColor : t.panelColor);
            g.fill(contentX, wy + 4, contentX + 2, wy + 30, Palette.accentColor());
            drawComponent(g, Component.literal(ways[i][0]).withStyle(ChatFormatting.BOLD), contentX + 10, wy + 6, t.titleColor);
            drawText(g, ways[i][1], contentX + 10, wy + 19, t.textColor);
            // The whole 34 px card is clickable, not just its title.
            clickAreas.add(new ClickArea(contentX, wy, contentWidth, 34, () -> minecraft.gui.setScreen(new FeedbackScreen(this, index))));
            y += 40;
        }

        y += 4;
        int wSite = Math.min(200, contentWidth);
        drawButton(g, contentX, y, wSite, 18, "Ouvrir la page du site", isInside(mx, my, contentX, y, wSite, 18), false,
                () -> Util.getPlatform().openUri("https://feedback-site.example/retours"), clickAreas);
        y += 26;
        // The returned height is ignored because nothing is drawn after this text.
        drawWrapped(g, "Aussi en tapant /qol avis dans le chat. Pour un bug, dis ce que tu faisais et ce qui s'est pass\u00E9 : une capture d'\u00E9cran aide beaucoup (\u00E0 joindre sur la page du site).",
                contentX, y, contentWidth, t.textColor, 0);
    }

    /**
     * The changelog: an optional remembrance banner, the release list (the newest release open,
     * older ones folded or opened by clicking), and a support link. Click areas outside the
     * visible rows are removed at the end.
     */
    public void renderChangelog(GuiGraphicsExtractor g, int mx, int my) {
        // Called on every frame while the page is open, so just showing the page counts as having
        // seen the changelog.
        NewsState.markChangelogSeen();
        Palette t = currentTheme();
        int top = panelY + headerHeight + 8;
        int bottom = panelY + panelHeight - 6;
        // The size of the click list before this page adds to it. The pruning loop at the end only
        // looks at entries added after this index.
        int areasBefore = clickAreas.size();
        g.enableScissor(contentX, top - 2, contentX + contentWidth, bottom);
        int y = top - listScroll;
        int origin = y;
        String current = ModInfo.getCurrentVersion();

        // --- Armistice : bandeau de comm\u00E9moration ---
        if (Armistice.isCommemorationActive()) {
            String text = "Le 11 novembre 1918 \u00E0 11 h, l'armistice met fin aux combats de la Premi\u00E8re Guerre mondiale. Le bleuet rappelle les \u00AB Bleuets \u00BB, les jeunes soldats de 1915 en uniforme bleu horizon, et cette fleur qui continuait de pousser dans les champs de bataille. D\u00E8s 1916, aux Invalides, des soldats bless\u00E9s fabriquaient des bleuets en tissu : c'est devenu le symbole de la m\u00E9moire en France.";
            // Banner height: 24 px for the header, 10 px for each wrapped line of text at
            // contentWidth − 20, and 6 px of padding. It is measured first so the background can
            // be drawn before the text.
            int h = 24 + font.split(Component.literal(text), contentWidth - 20).size() * 10 + 6;
            drawPanel(g, contentX, y, contentWidth, h, t.panelColor);
            g.fill(contentX, y, contentX + 2, y + h, 0xFF6F9BFF);
            Armistice.drawPoppy(g, contentX + 8, y + 6);
            drawComponent(g, Component.literal("11 novembre \u00B7 Pourquoi le bleuet ?").withStyle(ChatFormatting.BOLD), contentX + 22, y + 7, t.titleColor);
            drawWrapped(g, text, contentX + 10, y + 22, contentWidth - 20, t.textColor, 0);
            Armistice.drawBleuet(g, contentX + contentWidth - 16, y + 4, 1);
            y += h + 6;
        }

        List<NewsState.Release> releases = NewsState.buildChangelog();
        for (int ri = 0; ri < releases.size(); ri++) {
            NewsState.Release release = releases.get(ri);
            // Index 0 is the release treated as newest.
            boolean latest = ri == 0;
            // The newest release is always expanded. Older ones open when their version is in
            // expandedEntries.
            boolean expanded = latest || expandedEntries.contains(release.version());
            // A marker is added when this release is the installed version.
            String dateLabel = release.date() + (release.version().equals(current) ? "  \u00B7  ta version" : "");

            if (!expanded) {
                // version pli\u00E9e : une ligne, cliquez pour lire le d\u00E9tail
                int pliH = 26;
                // Hover also needs the mouse inside the clipped rows, so a folded row that is
                // scrolled out of view does not light up under the cursor.
                boolean hov = isInside(mx, my, contentX, y, contentWidth, pliH) && my >= top && my < bottom;
                drawPanel(g, contentX, y, contentWidth, pliH, hov ? t.panelHoverColor : t.panelColor);
                drawComponent(g, Component.literal("Version " + release.version()).withStyle(ChatFormatting.BOLD), contentX + 8, y + 4, t.titleColor);
                drawText(g, dateLabel, contentX + contentWidth - 18 - font.width(dateLabel), y + 4, t.textColor);
                // LinkedHashSet removes repeated titles and keeps them in first-seen order. With
                // no titles the summary is a count: "1 changement" or "3 changements".
                LinkedHashSet<String> titles = new LinkedHashSet<>();
                for (NewsState.ChangeEntry ch : release.changes()) {
                    if (!ch.title().isEmpty()) titles.add(ch.title());
                }
                String roundup = titles.isEmpty()
                        ? release.changes().size() + " changement" + (release.changes().size() > 1 ? "s" : "")
                        : String.join(" \u00B7 ", titles);
                drawText(g, ellipsize(roundup, contentWidth - 30), contentX + 8, y + 15, t.textColor);
                drawText(g, "\u203A", contentX + contentWidth - 12, y + 9, Palette.accentColor());
                String key = release.version();
                // The key is the version string. Adding it to expandedEntries opens this release
                // from the next frame on.
                clickAreas.add(new ClickArea(contentX, y, contentWidth, pliH, () -> expandedEntries.add(key)));
                y += pliH + 4;
                continue;
            }

            int startY = y;
            int headerY = y + 6;
            // The changes start after the 12 px header line, the 11 px summary line if there is
            // one, and 4 px of padding.
            int listY = headerY + 12 + (release.summary().isEmpty() ? 0 : 11) + 4;
            // changelogShowAll toggles the full list of the latest release. While it is folded, only its
            // first 5 changes are shown.
            int shown = latest && !changelogShowAll ? Math.min(5, release.changes().size()) : release.changes().size();
            // Heights are measured before drawing because the panel background is drawn first with
            // the full height.
            int changesH = 0;
            for (int ci = 0; ci < shown; ci++) {
                changesH += measureChange(release.changes().get(ci), contentWidth);
            }
            // The 14 px "show more/less" row exists only for the newest release when it has more
            // than five changes.
            int bRowH = latest && release.changes().size() > 5 ? 14 : 0;
            // Example: newest release, no summary, folded, seven changes of 23 px each. That gives
            // 22 (listY − startY) + 115 (5 × 23) + 14 + 0 + 4 = 155 px. Older releases add 12 px
            // for the fold link.
            int h = listY - startY + changesH + bRowH + (latest ? 0 : 12) + 4;
            drawPanel(g, contentX, startY, contentWidth, h, t.panelColor);
            g.fill(contentX, startY, contentX + 2, startY + h, 0xFF000000 | Palette.accentColor() & 0xFFFFFF);

            // en-t\u00EAte : version + date, r\u00E9sum\u00E9, liste des changements
            drawComponent(g, Component.literal("Version " + release.version()).withStyle(ChatFormatting.BOLD), contentX + 8, headerY, t.titleColor);
            // The badge x is measured on the bold title, 6 px after it.
            int badgeX = contentX + 8 + font.width(Component.literal("Version " + release.version()).withStyle(ChatFormatting.BOLD)) + 6;
            if (latest) {
                g.fill(badgeX, headerY - 1, badgeX + font.width("NOUVEAU") + 6, headerY + 9, 0xFF2FAE4A);
                g.text(font, "NOUVEAU", badgeX + 3, headerY, 0xFF0E2410, false);
            }
            drawText(g, dateLabel, contentX + contentWidth - 8 - font.width(dateLabel), headerY, t.textColor);
            if (!release.summary().isEmpty()) drawText(g, release.summary(), contentX + 8, headerY + 12, t.textColor);
            y = listY;

            for (int ci = 0; ci < shown; ci++) {
                y += renderChange(g, release.changes().get(ci), contentX + 8, y, contentWidth - 16, t);
            }
            if (bRowH > 0) {
                // While folded, the label counts the hidden changes. With seven changes it reads
                // "+ 2 autres changements ▼".
                String loadMore = changelogShowAll ? "Voir moins \u25B2" : "+ " + (release.changes().size() - 5) + " autres changements \u25BC";
                boolean hov = isInside(mx, my, contentX + 8, y, font.width(loadMore), 10) && my >= top && my < bottom;
                drawText(g, loadMore, contentX + 8, y + 2, hov ? 0xFFFFFFFF : Palette.accentColor());
                // Only flips the flag; heights are recomputed on the next frame.
                clickAreas.add(new ClickArea(contentX + 8, y, font.width(loadMore), 12, () -> changelogShowAll = !changelogShowAll));
                y += 14;
            }
            if (!latest) {
                String key = release.version();
                boolean hov = isInside(mx, my, contentX + 8, y, 60, 10) && my >= top && my < bottom;
                drawText(g, "Replier \u25B2", contentX + 8, y + 1, hov ? 0xFFFFFFFF : Palette.accentColor());
                // Removing the key folds the release back to one row.
                clickAreas.add(new ClickArea(contentX + 8, y, 60, 12, () -> expandedEntries.remove(key)));
                y += 12;
            }
            // y is reset from the measured height rather than the drawn cursor, so the gap between
            // panels stays at 8 px even if drawing used slightly less height.
            y = startY + h + 8;
        }

        // --- Ko-fi ---
        String kofiText = "\u2764 Le mod te pla\u00EEt ? Tu peux soutenir le projet sur Ko-fi.";
        int kw = font.width(kofiText);
        boolean hovKofi = isInside(mx, my, contentX, y + 2, kw, 11) && my >= top && my < bottom;
        drawText(g, kofiText, contentX, y + 3, hovKofi ? 0xFFFF8AC8 : t.textColor);
        // Opens the link through the game's confirm-link screen, with this screen as its parent.
        clickAreas.add(new ClickArea(contentX, y + 2, kw, 11, () -> ConfirmLinkScreen.confirmLinkNow(this, "https://ko-fi.com/example-author")));
        y += 18;

        g.disableScissor();
        // Goes backwards so removing an entry does not shift the ones not yet checked. Entries
        // that end above top or start below bottom are dropped, so clipped rows cannot be clicked.
        for (int i = clickAreas.size() - 1; i >= areasBefore; i--) {
            ClickArea area = clickAreas.get(i);
            if (area.y() + area.h() < top || area.y() > bottom) clickAreas.remove(i);
        }
        // Total height includes the banner, all releases and the support link.
        maxListScroll = Math.max(0, y - origin - (bottom - top));
        listScroll = Math.clamp(listScroll, 0, maxListScroll);
        drawScrollbar(g, contentX + contentWidth + 2, top, bottom - top, listScroll, maxListScroll);
    }

    /**
     * Predicts the height renderChange will use for one entry, so a release panel can be sized
     * before it is drawn. renderChange gets width − 16 and wraps at width − 24, which is why this
     * wraps at width − 16 − 24.
     */
    public int measureChange(NewsState.ChangeEntry entry, int width) {
        int wrapWidth = width - 16 - 24;
        int lines = Math.max(1, font.split(Component.literal(entry.text()), wrapWidth).size());
        // A title adds 10 px, and each wrapped line adds 10 px. Empty text still counts as one
        // line.
        int h = (entry.title().isEmpty() ? 0 : 10) + lines * 10;
        // At least 18 px to fit the 16 px icon, plus 5 px of space. One untitled line gives 23; a
        // title with three lines gives 45.
        return Math.max(h, 18) + 5;
    }

    /**
     * Draws one change: a 16 px icon on the left, then an optional bold title and wrapped text 22
     * px to the right. It returns the height used, with the same 18 px minimum and 5 px spacing as
     * measureChange.
     */
    public int renderChange(GuiGraphicsExtractor g, NewsState.ChangeEntry entry, int x, int y, int width, Palette t) {
        int startY = y;
        g.pose().pushMatrix();
        // The icon is placed by moving the pose and drawn at 0,0, then the pose is restored so
        // later drawing is not shifted.
        g.pose().translate(x, y + 1);
        g.blit(RenderPipelines.GUI_TEXTURED, IdleMine.textureFor(entry.icon()), 0, 0, 0.0F, 0.0F, 16, 16, 16, 16, 0xFFFFFFFF);
        g.pose().popMatrix();
        int tx = x + 22;
        int ty = y;
        if (!entry.title().isEmpty()) {
            drawComponent(g, Component.literal(entry.title()).withStyle(ChatFormatting.BOLD), tx, ty, t.titleColor);
            ty += 10;
        }
        // drawWrapped's returned height gives the bottom edge of the text.
        int bottom = ty + drawWrapped(g, entry.text(), tx, ty, width - 24, t.textColor, 0);
        return Math.max(bottom - startY, 18) + 5;
    }

    /**
     * One card per vote site with a live countdown, progress bar, vote and reset actions, then
     * reminder toggles and a link to the vote page.
     */
    public void renderVote(GuiGraphicsExtractor g, int mx, int my) {
        Palette t = currentTheme();
        int top = panelY + headerHeight + 8;
        int bottom = panelY + panelHeight - 6;
        g.enableScissor(contentX, top - 2, contentX + contentWidth, bottom);
        int y = top - listScroll;
        int origin = y;

        drawComponent(g, Component.literal("Voter pour Zalsato").withStyle(ChatFormatting.BOLD), contentX, y, t.titleColor);
        y += 13;
        y += drawWrapped(g, "Tu votes en tant que " + VoteReminder.getPlayerName() + ". Chaque vote te rapporte des cl\u00E9s.",
                contentX, y, contentWidth, t.textColor, 0) + 8;

        // une carte par site : deux colonnes si la place le permet
        List<VoteReminder.VoteSite> sites = VoteReminder.VOTE_SITES;
        // At 300 px or more the cards use two columns: cardW = (contentWidth − 6) / 2, so 420
        // gives 207 px.
        boolean wide = contentWidth >= 300;
        int cardW = wide ? (contentWidth - 6) / 2 : contentWidth;
        int cardH = 92;
        for (int i = 0; i < sites.size(); i++) {
            VoteReminder.VoteSite site = sites.get(i);
            // In wide mode cy stays at y and the column is i % 2. In narrow mode cards stack, each
            // 98 px below the previous one.
            int cx = wide ? contentX + (i % 2) * (cardW + 6) : contentX;
            int cy = wide ? y : y + i * (cardH + 6);
            // Remaining cooldown in milliseconds. Zero or less means the site is ready.
            long remaining = VoteReminder.remainingCooldownMs(site);
            boolean ready = remaining <= 0;
            drawPanel(g, cx, cy, cardW, cardH, t.panelColor);
            g.fill(cx, cy, cx + 2, cy + cardH, ready ? 0xFF55E06A : 0xFF000000 | Palette.accentColor() & 0xFFFFFF);

            drawComponent(g, Component.literal(site.label()).withStyle(ChatFormatting.BOLD), cx + 8, cy + 6, t.titleColor);
            // The site delay goes through the same duration formatter. The two replace calls
            // remove a zero-seconds part from its output.
            drawText(g, ellipsize(site.host() + " \u00B7 toutes les "
                            + VoteReminder.formatDuration(site.delayMinutes() * 60000L).replace(" 00s", "").replace("min 00s", "min"), cardW - 16),
                    cx + 8, cy + 17, t.textColor);
            String main = ready ? "Tu peux voter !" : VoteReminder.formatDuration(remaining);
            g.pose().pushMatrix();
            g.pose().translate(cx + 8, cy + 31);
            g.pose().scale(1.5F, 1.5F);
            g.text(font, Component.literal(main).withStyle(ChatFormatting.BOLD), 0, 0, ready ? 0xFF55E06A : t.titleColor, t.textShadow);
            g.pose().popMatrix();
            if (!ready) {
                // The suffix is placed after the 1.5x-scaled text: its unscaled width × 1.5,
                // rounded, plus 6 px.
                drawText(g, "avant le prochain vote", cx + 8 + Math.round(font.width(Component.literal(main).withStyle(ChatFormatting.BOLD)) * 1.5F) + 6, cy + 35, t.textColor);
            }
            // The bar fills as time passes. With a 90 min delay and 30 min left, progress is 1 −
            // 30/90 ≈ 0.67.
            float progress = ready ? 1F : 1F - (float) remaining / (site.delayMinutes() * 60000L);
            g.fill(cx + 8, cy + 48, cx + cardW - 8, cy + 51, Palette.withAlpha(0x303030, 200));
            g.fill(cx + 8, cy + 48, cx + 8 + Math.round((cardW - 16) * Math.clamp(progress, 0F, 1F)), cy + 51, ready ? 0xFF55E06A : 0xFF000000 | Palette.accentColor() & 0xFFFFFF);

            // Clickable whether or not the cooldown is over; only the label and the highlight
            // change.
            drawButton(g, cx + 8, cy + 56, cardW - 16, 16, ready ? "Voter maintenant" : "Voter quand m\u00EAme",
                    isInside(mx, my, cx + 8, cy + 56, cardW - 16, 16), ready, () -> VoteReminder.openVoteSite(site), clickAreas);
            String voted = "J'ai d\u00E9j\u00E0 vot\u00E9";
            String reset = "Remettre \u00E0 z\u00E9ro";
            drawText(g, voted, cx + 8, cy + 78, isInside(mx, my, cx + 8, cy + 76, font.width(voted), 10) ? 0xFFFFFFFF : 0xFF5AD2F0);
            // Marks a vote made somewhere else, so the countdown starts without opening the site.
            clickAreas.add(new ClickArea(cx + 8, cy + 76, font.width(voted), 12, () -> VoteReminder.recordVote(site)));
            // The reset link exists only while a cooldown is running.
            if (!ready) {
                int rx = cx + cardW - 8 - font.width(reset);
                drawText(g, reset, rx, cy + 78, isInside(mx, my, rx, cy + 76, font.width(reset), 10) ? 0xFFFFFFFF : t.textColor);
                clickAreas.add(new ClickArea(rx, cy + 76, font.width(reset), 12, () -> VoteReminder.clearVote(site)));
            }
        }
        // Wide mode uses one card height plus 8. Narrow mode adds 98 px for each site, plus 2.
        y += wide ? cardH + 8 : sites.size() * (cardH + 6) + 2;

        y = drawToggle(g, mx, my, y, "Rappel \u00E0 l'\u00E9cran quand je peux revoter (toutes les 30 min)", ModuleRegistry.isEnabled("vote"),
                v -> ModuleRegistry.setEnabled("vote", v));
        // The toggle writes the config field directly. drawToggle saves the config after the
        // write.
        y = drawToggle(g, mx, my, y, "Son du rappel de vote", ModuleRegistry.config.voteSound, v -> ModuleRegistry.config.voteSound = v);

        y += drawWrapped(g, "Le compte \u00E0 rebours d\u00E9marre quand tu cliques sur \u00AB Voter \u00BB. Si tu as vot\u00E9 ailleurs, clique sur \u00AB J'ai d\u00E9j\u00E0 vot\u00E9 \u00BB.",
                contentX, y + 2, contentWidth, t.textColor, 0) + 6;
        String link = "Page de vote de Zalsato \u203A";
        boolean hovLink = isInside(mx, my, contentX, y, font.width(link), 10);
        drawText(g, link, contentX, y, hovLink ? 0xFFFFFFFF : 0xFF5AD2F0);
        // The clickable area starts 1 px above the text and is 12 px high, a bit larger than the
        // 10 px line.
        clickAreas.add(new ClickArea(contentX, y - 1, font.width(link), 12, () -> Util.getPlatform().openUri("https://www.zalsato.fr/vote")));
        y += 14;

        g.disableScissor();
        maxListScroll = Math.max(0, y - origin - (bottom - top));
        listScroll = Math.clamp(listScroll, 0, maxListScroll);
        drawScrollbar(g, contentX + contentWidth + 2, top, bottom - top, listScroll, maxListScroll);
    }

    /**
     * A wiki reader: a fixed page list on the left, a clipped and scrolling content panel on the
     * right that shows either the selected page or every block matching the search, and a status
     * bar with buttons under both.
     */
    public void renderWiki(GuiGraphicsExtractor g, int mx, int my) {
        Palette t = currentTheme();
        // top leaves room for the search box and bottom leaves 28 px for the status bar and
        // buttons.
        int top = panelY + headerHeight + 28;
        int bottom = panelY + panelHeight - 28;

        // Navigation entre les pages du wiki (la recherche de la barre filtre par-dessus)
        List<Wiki.Section> pages = Wiki.getPages();
        // The page list is 104 px wide with rows 18 px apart. It is drawn without clipping and
        // does not scroll.
        int navW = 104;
        int y = top;
        for (int i = 0; i < pages.size(); i++) {
            int py = y;
            final int index = i;
            boolean selected = i == selectionIndex;
            boolean hov = isInside(mx, my, contentX, py, navW, 16);
            // The selected row uses the full hover colour, a hovered row a version at alpha 120,
            // and other rows have no background.
            if (selected || hov) drawPanel(g, contentX, py, navW, 16, selected ? t.panelHoverColor : Palette.withAlpha(t.panelHoverColor, 120));
            if (selected) g.fill(contentX, py + 3, contentX + 2, py + 13, Palette.accentColor());
            String label = pages.get(i).title();
            IdleMine.drawIcon(g, iconFor(label), contentX + 5, py + 2, 12.0F);
            // The title is cut to fit next to the 12 px icon; plainSubstrByWidth cuts without
            // adding an ellipsis.
            drawText(g, font.plainSubstrByWidth(label, navW - 24), contentX + 21, py + 4, selected ? t.titleColor : t.textColor);
            // Choosing a page also resets the scroll so the new page opens at its top.
            clickAreas.add(new ClickArea(contentX, py, navW, 16, () -> {
                selectionIndex = index;
                listScroll = 0;
            }));
            y += 18;
        }

        // Panneau de contenu
        int contentLeft = contentX + navW + 10;
        int contentW = contentWidth - navW - 14;
        drawPanel(g, contentLeft - 4, top, contentW + 8, bottom - top, t.panelColor);
        String query = normalizeSearch(searchBox.getValue());

        g.enableScissor(contentLeft - 4, top - 2, contentLeft + contentW + 4, bottom);
        // Mouse position and clip bounds are stored in these wiki fields, so that renderWikiBlock
        // can test hover and visibility without extra parameters: wikiMouseX/wikiMouseY hold mx/my,
        // and wikiClipTop/wikiClipBottom hold top/bottom.
        wikiMouseX = mx;
        // Must be set before the block loop, because renderWikiBlock reads these fields while the
        // blocks are drawn.
        wikiMouseY = my;
        wikiClipTop = top;
        wikiClipBottom = bottom;
        // A 6 px inner margin at the top of the content panel.
        int startY = top + 6 - listScroll;
        int cy = startY;

        if (pages.isEmpty()) {
            // With no pages, the state decides the message. Any state not listed shows "Wiki
            // vide.".
            String message = switch (Wiki.getState()) {
                case LOADING, NONE -> "Chargement du wiki\u2026";
                case ERROR -> "Wiki injoignable : " + Wiki.error() + ". V\u00E9rifie ta connexion puis \u00AB Actualiser \u00BB.";
                default -> "Wiki vide.";
            };
            cy += drawWrapped(g, message, contentLeft, cy, contentW, t.textColor, 0);
        } else {
            List<Wiki.Section> displayed = new ArrayList<>();
            // A search looks through every page. Without one, only the selected page is shown; its
            // index is clamped so a value left over from a longer list still points at a real
            // page.
            if (!query.isEmpty()) displayed.addAll(pages);
            else displayed.add(pages.get(Math.clamp(selectionIndex, 0, pages.size() - 1)));
            int shown = 0;
            for (Wiki.Section section : displayed) {
                for (Wiki.Block block : section.blocks()) {
                    // Both sides are normalised, so the match follows whatever normalizeSearch
                    // does to case and accents.
                    if (!query.isEmpty() && !normalizeSearch(block.text()).contains(query)) continue;
                    shown++;
                    // During a search, each matching block gets its page title above it so the
                    // results keep their context.
                    if (!query.isEmpty()) {
                        drawText(g, section.title(), contentLeft, cy, t.textColor);
                        cy += 10;
                    }
                    cy = renderWikiBlock(g, block, contentLeft, cy, contentW);
                }
            }
            // The message uses the raw search box text, not the normalised query.
            if (!query.isEmpty() && shown == 0) {
                cy += drawWrapped(g, "Rien trouv\u00E9 pour \u00AB " + searchBox.getValue() + " \u00BB.", contentLeft, cy, contentW, t.textColor, 0);
            }
        }

        g.disableScissor();
        // 12 px of extra room at the end so the last block is not flush with the panel's bottom.
        maxListScroll = Math.max(0, cy - startY - (bottom - top) + 12);
        listScroll = Math.clamp(listScroll, 0, maxListScroll);
        drawScrollbar(g, contentLeft + contentW + 2, top, bottom - top, listScroll, maxListScroll);

        // Barre du bas : statut + boutons
        String status = switch (Wiki.getState()) {
            // This switch expression has no default, so it must name every LoadState constant; a
            // new constant would stop it compiling.
            case OK -> "\u00C0 jour (mineritecommunity.fr)";
            case MIRROR -> "Copie de secours (le site du wiki bloque le mod" + (Wiki.error().isEmpty() ? "" : " : " + Wiki.error()) + ")";
            // The time of the cached copy is shown as "dd/MM HH:mm" in the system time zone.
            case CACHE -> "Copie locale du " + formatDateTime(Wiki.getLoadedAt()) + " (site injoignable" + (Wiki.error().isEmpty() ? "" : " : " + Wiki.error()) + ")";
            case LOADING -> "Chargement\u2026";
            case NONE -> "";
            case ERROR -> "Hors ligne";
        };
        drawText(g, status, contentX, bottom + 9, t.textColor);

        int bOpen = 130;
        drawButton(g, contentX + contentWidth - bOpen, bottom + 4, bOpen, 18, "Ouvrir dans le navigateur",
                isInside(mx, my, contentX + contentWidth - bOpen, bottom + 4, bOpen, 18), false,
                () -> Util.getPlatform().openUri("https://mineritecommunity.fr/wiki/"), clickAreas);
        // Placed 74 px to the left of the open button. It calls load(true); renderCommands uses
        // load(false).
        drawButton(g, contentX + contentWidth - bOpen - 74, bottom + 4, 70, 18, "Actualiser",
                isInside(mx, my, contentX + contentWidth - bOpen - 74, bottom + 4, 70, 18), false, () -> Wiki.load(true), clickAreas);
    }

    /**
     * Picks an icon from words in the normalised page title. The first check that matches wins, so
     * order matters: a title containing both "end" and "pioche" gets mine_end. A title matching no
     * word gets the default icon.
     */
    public static String iconFor(String pageTitle) {
        String title = normalizeSearch(pageTitle);
        if (title.contains("overworld")) return "mine_overworld";
        if (title.contains("nether")) return "mine_nether";
        if (title.contains("heaven")) return "mine_heavens";
        if (title.contains("end")) return "mine_end";
        if (title.contains("pioche")) return "pickaxe";
        if (title.contains("progress") || title.contains("prestige")) return "star";
        if (title.contains("commande")) return "scroll";
        return "logo";
    }

    /**
     * Draws one wiki block in the style of its kind and returns the y where the next block starts.
     * Headings get fixed spacing; text and list items are checked for commands or links and laid
     * out to match.
     */
    public int renderWikiBlock(GuiGraphicsExtractor g, Wiki.Block block, int x, int y, int width) {
        Palette t = currentTheme();
        return switch (block.kind()) {
            case H1 -> {
                y += 4;
                g.pose().pushMatrix();
                g.pose().translate(x, y);
                g.pose().scale(1.25F, 1.25F);
                int lineY = 0;
                // Text drawn at 1.25x scale, wrapped at width / 1.25 so the scaled lines still fit
                // the column.
                for (FormattedCharSequence line : font.split(FormattedText.of(block.text()), Math.round(width / 1.25F))) {
                    g.text(font, line, 0, lineY, Palette.accentColor(), t.textShadow);
                    lineY += 10;
                }
                g.pose().popMatrix();
                // Each line takes 10 px before scaling. Two lines give lineY 20 and 25 px after
                // scaling, plus 4 px after and the 4 px added before.
                y += Math.round(lineY * 1.25F) + 4;
                yield y;
            }
            case H2 -> {
                g.fill(x, y + 5, x + 2, y + 14, 0xFF000000 | Palette.accentColor() & 0xFFFFFF);
                drawComponent(g, Component.literal(block.text()).withStyle(ChatFormatting.BOLD), x + 6, y + 6, t.titleColor);
                g.fill(x, y + 17, x + width, y + 18, Palette.withAlpha(t.borderColor, 160));
                // An H2 always takes 22 px: accent bar, bold title, then a 1 px rule at +17.
                yield y + 22;
            }
            case H3 -> {
                y += 2;
                // H3 colour is halfway between the title colour and the accent.
                y += drawWrapped(g, block.text(), x, y, width, Palette.mix(t.titleColor, Palette.accentColor(), 0.5F), 0) + 2;
                yield y;
            }
            case ITEM, TEXT -> {
                String text = block.text().strip();
                // Separates a slash command with its <arg> or lowercase words from the description
                // that follows. "/warp <nom> Téléporte" gives "/warp <nom>" and "Téléporte".
                Matcher pair = Pattern.compile("^(/[^ ]+(?: <[^>]+>| [a-z-]+)*)\\s+(.+)$").matcher(text);
                if (text.startsWith("/") && pair.matches()) {
                    // commande + description sur deux colonnes, fond sombre sur la commande
                    String command = pair.group(1);
                    // The dark box behind the command is 8 px wider than its text. The description
                    // is wrapped in the space left to its right.
                    int commandW = font.width(command) + 8;
                    g.fill(x, y - 1, x + commandW, y + 10, Palette.withAlpha(0x3A2418, 230));
                    drawText(g, command, x + 4, y + 1, Palette.accentColor());
                    y += drawWrapped(g, pair.group(2), x + commandW + 6, y + 1, width - commandW - 6, t.textColor, 0) + 4;
                } else if (!text.contains(" ") && (text.startsWith("http") || text.matches("[a-z0-9.-]+\\.[a-z]{2,}(/\\S*)?"))
                        || text.matches("[a-z0-9.-]+\\.[a-z]{2,} Port ?: ?\\d+")) {
                    // IP / URL : carte + bouton "Copier"
                    int cardW = font.width(text) + 10;
                    g.fill(x, y - 1, x + cardW, y + 11, Palette.withAlpha(0x281C20, 255));
                    g.outline(x, y - 1, cardW, 12, t.borderColor);
                    drawText(g, text, x + 5, y + 1, t.titleColor);
                    // The row counts as visible if any part of it lies inside the clip. Hidden
                    // rows get no click area, so copying cannot happen from a row that is scrolled
                    // out.
                    boolean visible = y + 10 >= wikiClipTop && y < wikiClipBottom;
                    String copy = "Copier";
                    int copyX = x + cardW + 8;
                    // Hover also needs the mouse inside the clip, because the copy label can sit
                    // outside the visible area.
                    boolean copyHov = isInside(wikiMouseX, wikiMouseY, copyX, y, font.width(copy), 10) && wikiMouseY >= wikiClipTop && wikiMouseY < wikiClipBottom;
                    drawText(g, copy, copyX, y + 1, copyHov ? 0xFFFFFFFF : 0xFF5AD2F0);
                    // "mc.example.org Port : 25565" becomes "mc.example.org:25565" for the
                    // clipboard. Other addresses are copied as shown.
                    String value = text.replaceAll(" Port ?: ?", ":");
                    if (visible) {
                        clickAreas.add(new ClickArea(copyX, y - 1, font.width(copy), 12, () -> {
                            // Copies to the game clipboard, then confirms with a grey chat
                            // message.
                            minecraft.keyboardHandler.setClipboard(value);
                            ModuleRegistry.sendMessage(Component.literal("Copi\u00E9 : " + value).withStyle(ChatFormatting.GRAY));
                        }));
                    }
                    y += 15;
                } else if (block.kind() == Wiki.BlockKind.ITEM) {
                    // List items get a bullet and a 10 px indent; plain text below uses the full
                    // width.
                    g.text(font, "\u2022", x + 2, y, Palette.accentColor(), t.textShadow);
                    y += drawWrapped(g, text, x + 10, y, width - 10, t.textColor, 0) + 2;
                } else {
                    y += drawWrapped(g, text, x, y, width, t.textColor, 0) + 4;
                }
                yield y;
            }
        };
    }

    /**
     * Lists every known command under category filter buttons. Rows are filtered, sorted with
     * favourites first, grouped under headings, and can be clicked to fill the chat or to star a
     * command.
     */
    public void renderCommands(GuiGraphicsExtractor g, int mx, int my) {
        Palette t = currentTheme();
        // Starts loading the wiki the first time this page opens, so commands from the wiki can
        // appear. Later states do not trigger it again.
        if (Wiki.getState() == Wiki.LoadState.NONE) Wiki.load(false);
        int y = panelY + headerHeight + 28;

        // barre de filtres sous la recherche
        int x = contentX;
        // A button that would overflow the row stops the loop, so on narrow panels the last
        // categories are not shown.
        for (int i = 0; i < commandCategoryNames.length; i++) {
            String label = commandCategoryNames[i];
            int w = font.width(label) + 10;
            if (x + w > contentX + contentWidth) break;
            boolean active = commandCategory == i;
            int index = i;
            // The active category is highlighted. Changing it resets the scroll.
            drawButton(g, x, y, w, 14, label, isInside(mx, my, x, y, w, 14), active, () -> {
                commandCategory = index;
                listScroll = 0;
            }, clickAreas);
            x += w + 4;
        }
        y += 20;

        int top = y;
        int bottom = panelY + panelHeight - 6;
        String query = normalizeSearch(searchBox.getValue());
        // A live config list. The star clicks below change it in place and then save the config.
        List<String> favorites = ModuleRegistry.config.favCommands;

        // filtrage par recherche, favoris et cat\u00E9gorie
        List<HubBase.CommandEntry> filtered = new ArrayList<>();
        for (HubBase.CommandEntry cmd : collectCommands()) {
            // The search looks at usage, help text and group name together.
            if (!query.isEmpty() && !normalizeSearch(cmd.usage() + " " + cmd.help() + " " + cmd.group()).contains(query)) continue;
            String group = commandCategory(cmd);
            boolean fav = favorites.contains(commandRoot(cmd.usage()));
            // Category 1 keeps favourites only. Categories 2 and up keep commands whose category
            // name matches the button label. Category 0 applies no filter.
            if (commandCategory == 1 && !fav) continue;
            if (commandCategory >= 2 && !commandCategoryNames[commandCategory].equals(group)) continue;
            filtered.add(cmd);
        }
        // favoris en t\u00EAte, puis cat\u00E9gories
        List<String> order = List.of("T\u00E9l\u00E9portation", "Argent", "Progression", "Social", "Outils", "Zalsato QoL");
        // Favourites sort as −1, every other command by its category's position in order. The sort
        // keeps equal items in their existing order, so rows within a group stay in
        // collectCommands order.
        filtered.sort(Comparator.comparingInt(c -> favorites.contains(commandRoot(c.usage())) ? -1 : order.indexOf(commandCategory(c))));

        g.enableScissor(contentX, top - 2, contentX + contentWidth, bottom);
        int cy = top - listScroll;
        int startY = cy;
        String section = null;
        String tooltip = null;
        for (HubBase.CommandEntry cmd : filtered) {
            boolean fav = favorites.contains(commandRoot(cmd.usage()));
            // Favourites are grouped under their own heading. A heading is drawn each time the
            // group changes from the previous row.
            String group = fav ? "\u2605 Favoris" : commandCategory(cmd);
            if (!group.equals(section)) {
                section = group;
                cy += 2;
                g.fill(contentX, cy + 1, contentX + 2, cy + 10, 0xFF000000 | Palette.accentColor() & 0xFFFFFF);
                drawComponent(g, Component.literal(section).withStyle(ChatFormatting.BOLD), contentX + 6, cy + 2, t.titleColor);
                cy += 14;
            }
            int rowH = 16;
            boolean rowHov = isInside(mx, my, contentX, cy, contentWidth, rowH) && my >= top && my < bottom;
            drawPanel(g, contentX, cy, contentWidth, rowH, rowHov ? t.panelHoverColor : t.panelColor);
            boolean starHov = isInside(mx, my, contentX + 2, cy, 12, rowH) && my >= top && my < bottom;
            drawText(g, "\u2605", contentX + 4, cy + 4, fav ? 0xFFFFCC33 : starHov ? 0xFFBBBBBB : 0xFF555555);

            String usage = cmd.usage();
            // The usage box is at most half the width, and the help text uses what is left.
            int usageW = Math.min(font.width(usage), contentWidth / 2);
            g.fill(contentX + 16, cy + 2, contentX + 22 + usageW, cy + rowH - 2, Palette.withAlpha(0x3A2418, 230));
            drawText(g, ellipsize(usage, contentWidth / 2), contentX + 19, cy + 4, Palette.accentColor());
            // A leading "Permet de " or "Permet d'" is removed and the first letter upper-cased:
            // "Permet de voir ton argent" becomes "Voir ton argent".
            String help = cmd.help().replaceFirst("^Permet (de |d')", "");
            if (!help.isEmpty()) help = Character.toUpperCase(help.charAt(0)) + help.substring(1);
            drawText(g, ellipsize(help, contentWidth - usageW - 36), contentX + 28 + usageW, cy + 4, t.textColor);

            // Click areas and tooltips only while the mouse is inside the list, so rows scrolled
            // under the filter bar do not react.
            if (my >= top && my < bottom) {
                String base = commandRoot(usage);
                // The text placed in chat stops before the first < or [, with a trailing space
                // when arguments follow. "/pay <joueur> <montant>" becomes "/pay ", and "/spawn"
                // stays as it is.
                String fill = usage.replaceAll("\\s*[<\\[].*$", "") + (usage.matches(".*[<\\[].*") ? " " : "");
                clickAreas.add(new ClickArea(contentX + 16, cy, contentWidth - 16, rowH, () -> minecraft.gui.setScreen(new ChatScreen(fill, false))));
                clickAreas.add(new ClickArea(contentX, cy, 15, rowH, () -> {
                    // remove returns false when the root was not a favourite, and then it is
                    // added. One click toggles the star.
                    if (!favorites.remove(base)) favorites.add(base);
                    ModuleRegistry.config.save();
                }));
                if (starHov) tooltip = fav ? "Retirer des favoris" : "Ajouter aux favoris";
                else if (rowHov) tooltip = font.width(cmd.help()) > contentWidth - usageW - 36 ? cmd.help() : "Clic : \u00E9crire la commande dans le chat";
            }
            cy += rowH + 3;
        }
        if (filtered.isEmpty()) {
            drawText(g, commandCategory == 1 ? "Pas encore de favori : clique sur \u2605 devant une commande." : "Aucune commande ne correspond.", contentX, cy + 4, t.textColor);
        }

        g.disableScissor();
        // Drawn after clipping is turned off so the tooltip is not cut, 14 px above the cursor.
        if (tooltip != null) showTooltip(g, Component.literal(tooltip), mx, my - 14);
        maxListScroll = Math.max(0, cy - startY - (bottom - top));
        listScroll = Math.clamp(listScroll, 0, maxListScroll);
        drawScrollbar(g, contentX + contentWidth + 2, top, bottom - top, listScroll, maxListScroll);
    }

    /**
     * The first token, split at whitespace or a comma, in lower case. "/Tpa, /tpahere <j>" gives
     * "/tpa". Favourites, categories and duplicate checks all use this key.
     */
    public static String commandRoot(String usage) {
        return usage.split("[\\s,]")[0].toLowerCase(Locale.ROOT);
    }

    // Toutes les commandes : wiki (+fallback embarqu\u00E9) + notre mod + celles du serveur.
    public List<HubBase.CommandEntry> collectCommands() {
        // Builds the list in three passes: commands from the wiki, server commands from modules
        // that the wiki does not document, then the mod's own commands under each module's group.
        List<HubBase.CommandEntry> list = new ArrayList<>();
        List<String[]> server = Wiki.getCommands();
        Set<String> seen = new HashSet<>();
        // An empty list from Wiki.getCommands falls back to the built-in Wiki.COMMANDS. Repeats
        // are removed by the full lower-cased usage, not by root.
        for (String[] c : server.isEmpty() ? Wiki.COMMANDS : server) {
            if (seen.add(c[0].toLowerCase(Locale.ROOT))) list.add(new HubBase.CommandEntry(c[0], c[1], "Commandes du serveur"));
        }
        // commandes du serveur pas encore document\u00E9es sur le wiki
        for (Module module : ModuleRegistry.allModules()) {
            for (Module.HelpEntry entry : module.helpEntries) {
                if (!entry.server()) continue;
                boolean documented = false;
                // Compares by root against everything collected so far, so a server command the
                // wiki already lists under any form is skipped.
                for (HubBase.CommandEntry cmd : list) documented |= commandRoot(cmd.usage()).equals(commandRoot(entry.usage()));
                if (!documented) list.add(new HubBase.CommandEntry(entry.usage(), entry.help(), "Commandes du serveur"));
            }
        }
        // nos commandes, par module
        for (Module module : ModuleRegistry.allModules()) {
            for (Module.HelpEntry entry : module.helpEntries) {
                if (entry.server()) continue;
                // Group names start with "Zalsato QoL", which commandCategory maps to the mod's
                // own category.
                list.add(new HubBase.CommandEntry(entry.usage(), entry.help(), "Zalsato QoL \u00B7 " + module.name));
            }
        }
        return list;
    }

    public static String commandCategory(HubBase.CommandEntry command) {
        // Anything not in the server group is treated as the mod's own command.
        if (!command.group().equals("Commandes du serveur")) return "Zalsato QoL";
        // Unknown server commands fall into "Outils".
        return switch (commandRoot(command.usage())) {
            case "/spawn", "/tpa", "/tpaccept", "/hub", "/serveurs", "/warp", "/home", "/tp" -> "T\u00E9l\u00E9portation";
            case "/money", "/baltop", "/ah", "/sell", "/sellall", "/autosell", "/trade", "/shop", "/boutique" -> "Argent";
            case "/prestige", "/craft", "/minerais", "/autocraft", "/ameliorations", "/pioche" -> "Progression";
            case "/msg", "/r", "/guild", "/gc", "/vote", "/pets", "/pet", "/ignore" -> "Social";
            default -> "Outils";
        };
    }

    /**
     * Lists the mod's key mappings, shows conflicts with other keys, and lets a click start
     * capturing a new key. The key press itself is handled outside this method, through the
     * keyBinding field.
     */
    public void renderKeybinds(GuiGraphicsExtractor g, int mx, int my) {
        Palette t = currentTheme();
        int top = panelY + headerHeight + 8;
        // 30 px are kept under the list for the hint line drawn after it.
        int bottom = panelY + panelHeight - 30;

        KeyMapping[] all = minecraft.options.keyMappings;
        List<KeyMapping> bindings = new ArrayList<>();
        for (KeyMapping mapping : all) {
            // The mod's mappings are chosen by the "key.zalsato_" prefix of their name.
            if (mapping.getName().startsWith("key.zalsato_")) bindings.add(mapping);
        }

        g.enableScissor(contentX, top - 2, contentX + contentWidth, bottom);
        int y = top - listScroll;
        int origin = y;
        for (KeyMapping keyMapping : bindings) {
            // The row that is waiting for a new key shows a prompt instead of the current key.
            boolean capturing = keyBinding == keyMapping;
            String value = capturing ? "Appuie sur une touche\u2026"
                    : keyMapping.isUnbound() ? "\u2014" : KeyBindings.translateKeyName(keyMapping.getTranslatedKeyMessage().getString());
            List<String> conflicts = new ArrayList<>();
            if (!keyMapping.isUnbound()) {
                for (KeyMapping other : all) {
                    // Conflicts are other mappings bound to the same key. Debug-category bindings
                    // are ignored, and unbound keys are never checked.
                    if (other != keyMapping && other.same(keyMapping)
                            && other.getCategory() != KeyMapping.Category.DEBUG) {
                        conflicts.add(I18n.get(other.getName()));
                    }
                }
            }
            // Rows with conflicts are 10 px taller to fit the warning line.
            int h = conflicts.isEmpty() ? 20 : 30;
            drawPanel(g, contentX, y, contentWidth, h, t.panelColor);
            // The key button is at least 90 px wide and grows with its label.
            int bw = Math.max(90, font.width(value) + 16);
            drawText(g, ellipsize(I18n.get(keyMapping.getName()), contentWidth - bw - 20), contentX + 8, y + 6, t.titleColor);
            int bx = contentX + contentWidth - bw - 4;
            boolean hov = isInside(mx, my, bx, y + 2, bw, 16) && my >= top && my < bottom;
            drawPanel(g, bx, y + 2, bw, 16, capturing ? Palette.withAlpha(0x3A2418, 255) : hov ? t.panelHoverColor : Palette.withAlpha(0x281C20, 255));
            g.outline(bx, y + 2, bw, 16, capturing || hov ? Palette.accentColor() : t.borderColor);
            g.text(font, value, bx + bw / 2 - font.width(value) / 2, y + 6, capturing ? Palette.accentColor() : keyMapping.isUnbound() ? t.textColor : t.titleColor, false);
            if (my >= top && my < bottom) {
                // Clicking stores this mapping in keyBinding, which starts capture from the next
                // frame.
                clickAreas.add(new ClickArea(bx, y + 2, bw, 16, () -> keyBinding = keyMapping));
            }
            // The default key is shown only for bound keys that were changed, while hovering the
            // row's top 16 px.
            if (!keyMapping.isUnbound() && !keyMapping.isDefault() && isInside(mx, my, contentX, y, contentWidth, 16)) {
                showTooltip(g, Component.literal("Par d\u00E9faut : " + KeyBindings.defaultKeyLabel(keyMapping)), mx, my);
            }
            if (!conflicts.isEmpty()) {
                drawText(g, "\u26A0 M\u00EAme touche que : " + String.join(", ", conflicts), contentX + 6, y + 15, 0xFFFF6060);
            }
            y += h + 3;
        }

        g.disableScissor();
        maxListScroll = Math.max(0, y - origin - (bottom - top));
        listScroll = Math.clamp(listScroll, 0, maxListScroll);
        drawScrollbar(g, contentX + contentWidth + 2, top, bottom - top, listScroll, maxListScroll);
        // The hint shows capture instructions while a key is being captured, and general help
        // otherwise.
        drawText(g, keyBinding != null
                        ? "Appuie sur la nouvelle touche \u00B7 Suppr : aucune touche \u00B7 \u00C9chap : annuler"
                        : "Clique sur une touche pour la changer. Ce sont les m\u00EAmes que dans Options > Commandes.",
                contentX, bottom + 10, keyBinding != null ? Palette.accentColor() : t.textColor);
    }

    /**
     * The current mining session as four figures and a curve, followed by the saved history with
     * an optional curve per entry. Save and clear buttons sit under the clipped list.
     */
    public void renderSessions(GuiGraphicsExtractor g, int mx, int my) {
        Palette t = currentTheme();
        int top = panelY + headerHeight + 8;
        int bottom = panelY + panelHeight - 30;
        List<QolConfig.Session> sessions = ModuleRegistry.config.sessions;

        g.enableScissor(contentX, top - 2, contentX + contentWidth, bottom);
        int y = top - listScroll;
        int origin = y;

        // --- carte "session en cours" : 4 cases + courbe ---
        MiningStats stats = DimensionHelper.miningStats;
        long rares = 0;
        // Rares adds up the counter for each configured rare rule, by rule name.
        for (RareRule rule : DimensionHelper.config.rareRules) rares += DimensionHelper.rareCounter.findCount(rule.name);
        double perHour = stats.getBlocksPerHour();
        double moneyPerHour = EcoClientMod.session.getNetPerHour();

        List<float[]> curve = SessionTracker.buildCurve();
        // The card is 52 px plus either a 56 px curve area, when there are at least two points, or
        // a 14 px message line, plus 6 px.
        int cardH = 52 + (curve.size() >= 2 ? 56 : 14) + 6;
        drawPanel(g, contentX, y, contentWidth, cardH, t.panelColor);
        g.fill(contentX, y, contentX + 2, y + cardH, 0xFF55DD66);
        // A duration of at least 1 ms is passed to formatDuration.
        drawComponent(g, Component.literal("Session en cours \u00B7 " + formatDuration(Math.max(1, stats.getSessionMillis()))).withStyle(ChatFormatting.BOLD), contentX + 8, y + 5, t.titleColor);
        String[][] cells = {
                {"Blocs", NumberFormat.formatWithSpaces(stats.getSessionBlocks())},
                {"Blocs / h", perHour > 0 ? NumberFormat.formatWithSpaces(Math.round(perHour)) : "\u2026"},
                {"Argent", (moneyPerHour >= 0 ? "+" : "") + AmountFormat.formatCompact(moneyPerHour)},
                {"Rares", String.valueOf(rares)},
        };
        int[] cellColors = {t.titleColor, 0xFF5AD2F0, moneyPerHour >= 0 ? 0xFF55DD66 : 0xFFFF6060, 0xFFFFD75A};
        // Four cells share the width left after the 16 px of margins and three 4 px gaps. With
        // contentWidth 400 each cell is 93 px.
        int cellW = (contentWidth - 16 - 12) / 4;
        for (int i = 0; i < 4; i++) {
            int cx2 = contentX + 8 + i * (cellW + 4);
            drawPanel(g, cx2, y + 18, cellW, 30, Palette.withAlpha(t.primary, 200));
            drawText(g, cells[i][0], cx2 + 5, y + 21, t.textColor);
            drawComponent(g, Component.literal(ellipsize(cells[i][1], cellW - 8)).withStyle(ChatFormatting.BOLD), cx2 + 5, y + 33, cellColors[i]);
        }
        if (curve.size() >= 2) {
            drawCurve(g, contentX + 8, y + 54, contentWidth - 16, 52, curve);
        } else {
            drawText(g, "La courbe appara\u00EEt apr\u00E8s 10 minutes de jeu (une mesure toutes les 5 min).", contentX + 8, y + 54, t.textColor);
        }
        y += cardH + 8;

        // --- historique ---
        QolConfig.Session best = null;
        double bestRate = 0;
        for (QolConfig.Session s : sessions) {
            // Blocks per hour, counted only for sessions with more than one minute of active time.
            // 1800 blocks in 1,800,000 ms gives 3600/h. Shorter sessions count as 0 so they cannot
            // be the best.
            double rate = s.activeMs > 60000 ? s.blocks * 3_600_000D / s.activeMs : 0;
            if (rate > bestRate) {
                bestRate = rate;
                best = s;
            }
        }
        if (!sessions.isEmpty()) {
            g.fill(contentX, y + 1, contentX + 2, y + 10, 0xFF000000 | Palette.accentColor() & 0xFFFFFF);
            drawComponent(g, Component.literal("Historique").withStyle(ChatFormatting.BOLD), contentX + 6, y + 2, t.titleColor);
            y += 15;
        }
        if (sessions.isEmpty()) {
            y += drawWrapped(g, "Aucune session enregistr\u00E9e pour l'instant. Une session est enregistr\u00E9e quand tu te d\u00E9connectes ou que tu remets la session \u00E0 z\u00E9ro (au moins 50 blocs min\u00E9s).", contentX, y, contentWidth, t.textColor, 0);
        }
        for (QolConfig.Session session : sessions) {
            // The best session is starred only when there are at least two sessions to compare.
            boolean isBest = session == best && sessions.size() > 1;
            // Opening is stored by the session's start timestamp, so each session needs its own
            // start time.
            boolean expanded = expandedSessions.contains(session.start);
            boolean hasCurve = session.curve.size() >= 2;
            // 30 px base, 11 px for the rares line if there are rares, and 44 px for an opened
            // curve.
            int h = 30 + (session.rares.isEmpty() ? 0 : 11) + (expanded && hasCurve ? 44 : 0);
            boolean hov = isInside(mx, my, contentX, y, contentWidth, h) && my >= top && my < bottom;
            drawPanel(g, contentX, y, contentWidth, h, hov && hasCurve ? t.panelHoverColor : t.panelColor);
            if (isBest) g.fill(contentX, y, contentX + 2, y + h, 0xFFFFD75A);

            long duration = Math.max(1, session.end - session.start);
            drawText(g, (isBest ? "\u2605 " : "") + formatDateTime(session.start), contentX + 8, y + 5, isBest ? 0xFFFFD75A : t.titleColor);
            drawText(g, formatDuration(duration), contentX + 8, y + 17, t.textColor);

            // −1 marks a session too short for a rate, so no rate label is drawn.
            double sessionRate = session.activeMs > 60000 ? session.blocks * 3_600_000D / session.activeMs : -1;
            String blocksLabel = NumberFormat.formatWithSpaces(session.blocks) + " blocs";
            String rateLabel = sessionRate > 0 ? NumberFormat.formatWithSpaces(Math.round(sessionRate)) + " / h" : "";
            int midX = contentX + contentWidth / 2;
            drawText(g, blocksLabel, midX - font.width(blocksLabel), y + 5, t.titleColor);
            if (!rateLabel.isEmpty()) drawText(g, rateLabel, midX - font.width(rateLabel), y + 17, 0xFF5AD2F0);
            if (session.money > 0) {
                String moneyLabel = "+" + AmountFormat.formatCompact(session.money);
                drawText(g, moneyLabel, contentX + contentWidth - 8 - font.width(moneyLabel), y + 5, 0xFF55DD66);
            }
            if (hasCurve) {
                String toggle = expanded ? "Masquer \u25B2" : "Courbe \u25BC";
                drawText(g, toggle, contentX + contentWidth - 8 - font.width(toggle), y + 17, hov ? 0xFFFFFFFF : 0xFF5AD2F0);
                long key = session.start;
                if (my >= top && my < bottom) {
                    // The whole card opens or closes the curve, but only for sessions that have
                    // one.
                    clickAreas.add(new ClickArea(contentX, y, contentWidth, h, () -> {
                        if (!expandedSessions.remove(key)) expandedSessions.add(key);
                    }));
                }
            }
            int dy = y + 29;
            if (!session.rares.isEmpty()) {
                StringBuilder line = new StringBuilder("Rares : ");
                // Rares are listed in the map's order as "name ×count", and the line is cut to the
                // card's width.
                session.rares.forEach((name, count) -> line.append(name).append(" \u00D7").append(count).append("  "));
                drawText(g, font.plainSubstrByWidth(line.toString().strip(), contentWidth - 16), contentX + 8, dy, 0xFFFFD75A);
                dy += 11;
            }
            if (expanded && hasCurve) {
                drawCurve(g, contentX + 8, dy, contentWidth - 16, 40, session.curve);
            }
            y += h + 4;
        }

        g.disableScissor();
        maxListScroll = Math.max(0, y - origin - (bottom - top));
        listScroll = Math.clamp(listScroll, 0, maxListScroll);
        drawScrollbar(g, contentX + contentWidth + 2, top, bottom - top, listScroll, maxListScroll);

        int bSave = 150;
        // Saves right away.
        drawButton(g, contentX, bottom + 6, bSave, 18, "Enregistrer la session", isInside(mx, my, contentX, bottom + 6, bSave, 18), true, () -> SessionTracker.saveSession(), clickAreas);
        // Clearing asks for confirmation first. The list is emptied and the config saved only
        // after the player confirms.
        drawButton(g, contentX + contentWidth - bSave, bottom + 6, bSave, 18, "Effacer l'historique", isInside(mx, my, contentX + contentWidth - bSave, bottom + 6, bSave, 18), false,
                () -> setConfirm("Effacer tout l'historique des sessions ? C'est d\u00E9finitif.",
                        () -> {
                            ModuleRegistry.config.sessions.clear();
                            ModuleRegistry.config.save();
                        }), clickAreas);
    }

    /**
     * Draws each point as a bar for blocks per hour and as a dot on a line for money per hour,
     * over a shared baseline. Each point is [minutes, blocks/h, money/h]. The x axis spreads the
     * points evenly across the width rather than placing them by time.
     */
    public void drawCurve(GuiGraphicsExtractor g, int x, int y, int w, int h, List<float[]> points) {
        Palette t = currentTheme();
        // The maxima start at 1 so an all-zero curve does not divide by zero.
        float maxBlocks = 1;
        float maxMoney = 1;
        for (float[] p : points) {
            maxBlocks = Math.max(maxBlocks, p[1]);
            maxMoney = Math.max(maxMoney, p[2]);
        }
        // The bottom 10 px are kept for the legend.
        int baseline = h - 10;
        g.fill(x, y + baseline, x + w, y + baseline + 1, t.borderColor);
        int count = points.size();
        // Width per point, at least 1 px. With w = 300 and 10 points, step is 30 and bar i = 2
        // spans x+60 to x+89.
        float step = Math.max(1, w / (float) count);
        int lastX = -1;
        int lastY = -1;
        for (int i = 0; i < count; i++) {
            float[] s = points.get(i);
            int bx = x + Math.round(i * step);
            // A 1 px gap between bars when bars are wider than 3 px.
            int barRight = x + Math.round((i + 1) * step) - (step > 3 ? 1 : 0);
            int bh = Math.round(s[1] / maxBlocks * (baseline - 2));
            // At least 1 px wide, so the bars stay visible when there are more points than pixels.
            g.fill(bx, y + baseline - bh, Math.max(bx + 1, barRight), y + baseline, Palette.withAlpha(Palette.accentColor(), 170));
            int pointX = (bx + barRight) / 2;
            // Negative money is drawn on the baseline.
            int moneyY = y + baseline - Math.round(Math.max(0, s[2]) / maxMoney * (baseline - 2));
            // Joined to the previous point. The first point has no earlier point, which lastX = −1
            // marks.
            if (lastX >= 0) drawLine(g, lastX, lastY, pointX, moneyY, 0xFF55DD66);
            g.fill(pointX - 1, moneyY - 1, pointX + 1, moneyY + 1, 0xFF55DD66);
            lastX = pointX;
            lastY = moneyY;
        }
        String legend1 = "\u25AE blocs/h (max " + NumberFormat.formatWithSpaces(Math.round(maxBlocks)) + ")";
        drawText(g, legend1, x, y + baseline + 2, Palette.accentColor());
        // The money legend appears only if some value was above 1.
        if (maxMoney > 1) {
            drawText(g, "\u25CF argent/h (max " + NumberFormat.formatWithSpaces(Math.round(maxMoney)) + " $)", x + font.width(legend1) + 10, y + baseline + 2, 0xFF55DD66);
        }
        // The time of the last point labels the right end. points must not be empty, because count
        // − 1 is used as an index.
        String endTime = Math.round(points.get(count - 1)[0]) + " min";
        drawText(g, endTime, x + w - font.width(endTime), y + baseline + 2, t.textColor);
    }

    /**
     * Integer line stepping, one pixel per step, from (x1, y1) to (x2, y2) including both ends.
     * Going from (0,0) to (3,1) fills (0,0), (1,0), (2,1), (3,1). The guard stops after 2000
     * pixels.
     */
    public static void drawLine(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int color) {
        int dx = Math.abs(x2 - x1);
        int dy = -Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int err = dx + dy;
        for (int guard = 0; guard < 2000; guard++) {
            g.fill(x1, y1, x1 + 1, y1 + 1, color);
            if (x1 == x2 && y1 == y2) break;
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x1 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y1 += sy;
            }
        }
    }

    /**
     * Settings page: a theme grid, accent colours, event and HUD toggles with one profile per
     * zone, HUD profile buttons, a version card with update buttons, and an error report copy
     * button.
     */
    public void renderSettings(GuiGraphicsExtractor g, int mx, int my) {
        Palette t = currentTheme();
        int top = panelY + headerHeight + 8;
        int bottom = panelY + panelHeight - 6;
        g.enableScissor(contentX, top - 2, contentX + contentWidth, bottom);
        int y = top - listScroll;
        int origin = y;

        // --- Th\u00E8me ---
        y = drawHeader(g, y, "Th\u00E8me", t);
        // The IDLE palette is never offered. ARMISTICE is offered only while
        // Armistice.isLeadUpPeriod() is true.
        Palette[] themes = Arrays.stream(Palette.values())
                .filter(theme -> theme != Palette.IDLE)
                .filter(theme -> theme != Palette.ARMISTICE || Armistice.isLeadUpPeriod())
                .toArray(Palette[]::new);
        int columns = 5;
        // Number of rows, rounded up: 12 themes in 5 columns gives 3 rows.
        int rows = (themes.length + columns - 1) / columns;
        int cardW = (contentWidth - (columns - 1) * 6) / columns;
        int gridTop = y;
        for (int i = 0; i < themes.length; i++) {
            Palette theme = themes[i];
            int tx = contentX + i % columns * (cardW + 6);
            // Cards are 46 px high, placed on a 54 px row grid.
            int ty = gridTop + i / columns * 54;
            boolean active = theme == t;
            // mini aper\u00E7u de th\u00E8me
            drawPanel(g, tx, ty, cardW, 46, theme.primary | 0xFF000000);
            drawPanel(g, tx + 4, ty + 4, cardW - 8, 10, theme.headerColor | 0xFF000000);
            drawPanel(g, tx + 4, ty + 17, (cardW - 12) / 2, 12, theme.panelColor | 0xFF000000);
            drawPanel(g, tx + 8 + (cardW - 12) / 2, ty + 17, (cardW - 12) / 2, 12, theme.secondaryColor);
            g.text(font, theme.displayName, tx + (cardW - font.width(theme.displayName)) / 2, ty + 34, theme.titleColor, theme.textShadow);
            g.outline(tx - 1, ty - 1, cardW + 2, 48, active ? Palette.accentColor() : t.borderColor);
            if (theme.isAnimated()) {
                ThemeRenderer.renderOverlay(theme, g, tx + cardW - 11, ty + 3);
                if (isInside(mx, my, tx, ty, cardW, 46)) {
                    g.setTooltipForNextFrame(font, Component.literal("Th\u00E8me anim\u00E9 de la zone " + theme.displayName + ", avec son propre son \u00E0 l'ouverture du hub."), mx, my);
                }
            }
            if (theme == Palette.ARMISTICE) {
                Armistice.drawPoppy(g, tx + cardW - 12, ty + 3);
                if (isInside(mx, my, tx, ty, cardW, 46)) {
                    g.setTooltipForNextFrame(font, Component.literal("Th\u00E8me du Bleuet de France, au choix jusqu'au 12 novembre (activ\u00E9 tout seul du 10 au 12 novembre, il dispara\u00EEt le 13)."), mx, my);
                }
            }
            if (theme == Palette.HALLOWEEN) {
                HalloweenTheme.drawPumpkinIcon(g, tx + cardW - 13, ty + 3);
                if (!HalloweenTheme.isHalloweenSeason()) {
                    // hors saison : carte gris\u00E9e et non cliquable
                    g.fill(tx, ty, tx + cardW, ty + 46, 0xB0000000);
                    // The greyed card is labelled, then continue skips adding a click area, so an
                    // off-season theme cannot be picked.
                    String s = "En octobre";
                    g.text(font, s, tx + (cardW - font.width(s)) / 2, ty + 19, 0xFFBBBBBB, true);
                    if (isInside(mx, my, tx, ty, cardW, 46)) {
                        g.setTooltipForNextFrame(font, Component.literal("Th\u00E8me d'\u00E9v\u00E9nement : disponible du 1er octobre au 30 novembre."), mx, my);
                    }
                    continue;
                }
                if (isInside(mx, my, tx, ty, cardW, 46)) {
                    g.setTooltipForNextFrame(font, Component.literal("Th\u00E8me d'\u00E9v\u00E9nement, au choix jusqu'au 30 novembre (activ\u00E9 tout seul du 29 octobre au 30 novembre)."), mx, my);
                }
            }
            // Applies the theme directly; the active outline follows on the next frame.
            clickAreas.add(new ClickArea(tx, ty, cardW, 46, () -> Palette.apply(theme)));
        }
        // The cursor moves below the full grid, not below the last card drawn.
        y = gridTop + rows * 54;

        y = drawToggle(g, mx, my, y, "Th\u00E8me selon la zone (change tout seul en Overworld, Nether, End, Heavens)", ModuleRegistry.config.zoneThemes, v -> ModuleRegistry.config.zoneThemes = v);

        // --- Couleur d'accent ---
        y += 4;
        drawText(g, "Couleur d'accent", contentX, y + 3, t.titleColor);
        int sx = contentX + 100;
        for (int i = 0; i < Palette.accentColors.length; i++) {
            // An accent value of 0 is drawn with the theme's secondary colour.
            int color = Palette.accentColors[i] == 0 ? t.secondaryColor : Palette.accentColors[i];
            int index = i;
            drawPanel(g, sx, y, 14, 14, color);
            // The selected swatch gets an outline 2 px outside the swatch.
            if (ModuleRegistry.config.accent == Palette.accentColors[i]) {
                g.outline(sx - 2, y - 2, 18, 18, t.titleColor);
            }
            clickAreas.add(new ClickArea(sx, y, 14, 14, () -> {
                ModuleRegistry.config.accent = Palette.accentColors[index];
                ModuleRegistry.config.save();
            }));
            if (isInside(mx, my, sx, y, 14, 14)) showTooltip(g, Component.literal(Palette.accentNames[i]), mx, my);
            sx += 20;
        }
        y += 22;

        y = drawToggle(g, mx, my, y, "Th\u00E8mes d'\u00E9v\u00E9nements tout seuls (Halloween : 29 octobre \u2192 30 novembre ; 11 Novembre : 10 \u2192 12 novembre)", ModuleRegistry.config.eventThemes,
                v -> {
                    ModuleRegistry.config.eventThemes = v;
                    if (v) ModuleRegistry.config.eventOptOut = ""; // r\u00E9activer = remettre les th\u00E8mes automatiques
                });
        y += 8;
        y = drawHeader(g, y, "HUD", t);
        // Plain config toggles; drawToggle flips the value and saves.
        y = drawToggle(g, mx, my, y, "Fond des panneaux du HUD aux couleurs du th\u00E8me", ModuleRegistry.config.themedHud, v -> ModuleRegistry.config.themedHud = v);
        y = drawToggle(g, mx, my, y, "Bordure d'accent autour des panneaux du HUD", ModuleRegistry.config.hudBorder, v -> ModuleRegistry.config.hudBorder = v);
        y = drawToggle(g, mx, my, y, "Animations des th\u00E8mes anim\u00E9s dans le HUD", ModuleRegistry.config.eventHudFx, v -> ModuleRegistry.config.eventHudFx = v);
        y = drawToggle(g, mx, my, y, "Changer de profil du HUD selon la zone", ModuleRegistry.config.zoneProfilesOn, v -> ModuleRegistry.config.zoneProfilesOn = v);
        if (ModuleRegistry.config.zoneProfilesOn) {
            List<String> profilesList = HudManager.profileNames();
            for (String zone : ZoneTracker.DIMENSIONS) {
                String assigned = ModuleRegistry.config.zoneProfiles.getOrDefault(zone, "");
                String text = ZoneTracker.zoneDisplayName(zone) + " \u2192 "
                        + (assigned.isEmpty() ? "ne rien changer" : "profil \u00AB " + assigned + " \u00BB");
                int rowW = contentWidth - 12;
                drawButton(g, contentX + 12, y, rowW, 15, text, isInside(mx, my, contentX + 12, y, rowW, 15), false, () -> {
                    // Cycles through profiles: indexOf gives −1 for "", so the first profile comes
                    // next, and after the last it returns to "". With profiles [A, B] the order is
                    // "" → A → B → "".
                    int current = profilesList.indexOf(assigned);
                    String next = current + 1 >= profilesList.size() ? "" : profilesList.get(current + 1);
                    ModuleRegistry.config.zoneProfiles.put(zone, next);
                    ModuleRegistry.config.save();
                }, clickAreas);
                y += 18;
            }
            y += drawWrapped(g, "Clique pour choisir le profil de chaque zone. Cr\u00E9e tes profils dans \u00AB Modifier le HUD \u00BB (+ Profil).", contentX + 12, y, contentWidth - 12, t.textColor, 0) + 4;
        }
        y = drawHeader(g, y + 8, "Hub", t);
        y = drawToggle(g, mx, my, y, "Animation \u00E0 l'ouverture du hub", ModuleRegistry.config.animations, v -> ModuleRegistry.config.animations = v);
        y = drawToggle(g, mx, my, y, "Son sp\u00E9cial \u00E0 l'ouverture du hub (th\u00E8mes anim\u00E9s)", ModuleRegistry.config.eventSound, v -> ModuleRegistry.config.eventSound = v);
        y = drawToggle(g, mx, my, y, "Languette du menu sur le bord droit (chat ou inventaire ouvert)", ModuleRegistry.config.menuTab, v -> ModuleRegistry.config.menuTab = v);
        y = drawToggle(g, mx, my, y, "Message \u00AB " + KeyBindings.keyLabel(KeyBindings.hubKey) + " pour ouvrir le hub \u00BB \u00E0 la connexion", ModuleRegistry.config.joinHint, v -> ModuleRegistry.config.joinHint = v);

        // --- Profils du HUD ---
        y = drawHeader(g, y + 8, "Profils du HUD", t);
        y += drawWrapped(g, "Chaque profil garde ses propres positions et panneaux affich\u00E9s. Passe de l'un \u00E0 l'autre avec le bouton \u00AB Profil \u00BB en haut ou la touche d\u00E9di\u00E9e (Raccourcis).", contentX, y, contentWidth, t.textColor, 0) + 4;
        int px = contentX;
        for (String name : HudManager.profileNames()) {
            int bw = font.width(name) + 16;
            // Profile buttons wrap to a new 20 px row when the next one would overflow the width.
            if (px + bw > contentX + contentWidth) {
                px = contentX;
                y += 20;
            }
            // The active profile's button is highlighted. Clicking any button switches to that
            // profile.
            boolean active = name.equals(ModuleRegistry.config.activeProfile);
            drawButton(g, px, y, bw, 16, name, isInside(mx, my, px, y, bw, 16), active, () -> HudManager.switchProfile(name), clickAreas);
            px += bw + 4;
        }
        y += 28;

        // --- Mises \u00E0 jour ---
        String status = switch (ModInfo.getUpdateState()) {
            // This switch expression has no default, so it must name every UpdateState constant.
            case DISABLED -> "Version perso : pas de v\u00E9rification des mises \u00E0 jour.";
            case IDLE -> "Pas encore v\u00E9rifi\u00E9.";
            case CHECKING -> "Recherche en cours\u2026";
            case UP_TO_DATE -> "\u2714 Tu as la derni\u00E8re version.";
            case AVAILABLE -> "Version " + ModInfo.getLatestVersion() + " disponible sur le site du mod (tu as la " + ModInfo.getCurrentVersion() + ").";
            case ERROR -> "Site injoignable (" + ModInfo.error() + ").";
        };
        // Card height is worked out in advance: 21 px of header, 10 px for each status line (at
        // least one), 6 px of padding, then 24 + 20 px for the two button rows.
        int cardH = 21 + Math.max(1, font.split(Component.literal(status), contentWidth - 20).size()) * 10 + 6 + 24 + 20;
        drawPanel(g, contentX, y, contentWidth, cardH, t.panelColor);
        g.fill(contentX, y, contentX + 2, y + cardH, 0xFF000000 | Palette.accentColor() & 0xFFFFFF);
        y += 8;
        drawComponent(g, Component.literal("Zalsato QoL " + version()).withStyle(ChatFormatting.BOLD), contentX + 10, y, t.titleColor);
        drawText(g, "Mod par Kestrel", contentX + contentWidth - 10 - font.width("Mod par Kestrel"), y, t.textColor);
        y += 13;
        // The status is shown in accent colour when an update exists and in green otherwise,
        // including errors.
        y += drawWrapped(g, status, contentX + 10, y, contentWidth - 20, ModInfo.getUpdateState() == ModInfo.UpdateState.AVAILABLE ? Palette.accentColor() : 0xFF55E06A, 0) + 6;
        int buttonsX = contentX + 10;
        int rowW = contentWidth - 20;
        // Three buttons with two 6 px gaps share rowW.
        int buttonW = (rowW - 12) / 3;
        boolean update = ModInfo.getUpdateState() == ModInfo.UpdateState.AVAILABLE;
        // The first button opens the download page when an update exists. Otherwise it starts a
        // new check.
        drawButton(g, buttonsX, y, buttonW, 16, update ? "T\u00E9l\u00E9charger la " + ModInfo.getLatestVersion() : "V\u00E9rifier", isInside(mx, my, buttonsX, y, buttonW, 16), update, update ? ModInfo::openDownloadPage : ModInfo::checkForUpdate, clickAreas);
        drawButton(g, buttonsX + buttonW + 6, y, buttonW, 16, "Donner mon avis", isInside(mx, my, buttonsX + buttonW + 6, y, buttonW, 16), false, () -> minecraft.gui.setScreen(new FeedbackScreen(this)), clickAreas);
        drawButton(g, buttonsX + 2 * (buttonW + 6), y, buttonW, 16, "Site du mod", isInside(mx, my, buttonsX + 2 * (buttonW + 6), y, buttonW, 16), false,
                () -> Util.getPlatform().openUri("https://mod-site.example"), clickAreas);
        y += 20;

        // --- Rapport d'erreurs ---
        int errorCount = ErrorReporter.count();
        // For 2500 ms after a copy the label confirms it. Otherwise it shows the error count.
        drawButton(g, buttonsX, y, rowW, 16, System.currentTimeMillis() - lastCopyTime < 2500 ? "\u2714 Rapport copi\u00E9 : colle-le sur Discord ou dans \u00AB Avis & bugs \u00BB"
                        : errorCount == 0 ? "Copier le rapport d'erreurs (aucune erreur)" : "Copier le rapport d'erreurs (" + errorCount + ")",
                isInside(mx, my, buttonsX, y, rowW, 16), false, () -> {
                    // The report is built at click time, so it contains the errors present at that
                    // moment.
                    minecraft.keyboardHandler.setClipboard(ErrorReporter.buildReport());
                    lastCopyTime = System.currentTimeMillis();
                }, clickAreas);
        y += 24;

        y += 6;
        g.disableScissor();
        // The content height includes the final 6 px of padding added above.
        maxListScroll = Math.max(0, y - origin - (bottom - top));
        listScroll = Math.clamp(listScroll, 0, maxListScroll);
        drawScrollbar(g, contentX + contentWidth + 2, top, bottom - top, listScroll, maxListScroll);
    }

    // ---------------------------------------------------------------- rendu

    public int drawHeader(GuiGraphicsExtractor g, int y, String title, Palette t) {
        // Draws an accent bar and a bold title at the left of the content area, then returns y +
        // 15 as the next line's y.
        g.fill(contentX, y + 1, contentX + 2, y + 10, 0xFF000000 | Palette.accentColor() & 0xFFFFFF);
        drawComponent(g, Component.literal(title).withStyle(ChatFormatting.BOLD), contentX + 6, y + 2, t.titleColor);
        return y + 15;
    }

    /**
     * Draws a full-width 16 px row with a switch and returns y + 19. A click passes the opposite
     * of the value shown to action and then saves the config, so callers only set the field.
     */
    public int drawToggle(GuiGraphicsExtractor g, int mx, int my, int y, String text, boolean enabled, Consumer<Boolean> action) {
        Palette t = currentTheme();
        drawPanel(g, contentX, y, contentWidth, 16, isInside(mx, my, contentX, y, contentWidth, 16) ? t.panelHoverColor : t.panelColor);
        drawText(g, ellipsize(text, contentWidth - 40), contentX + 6, y + 4, t.titleColor);
        drawToggleAt(g, contentX + contentWidth - 26, y + 3, enabled);
        clickAreas.add(new ClickArea(contentX, y, contentWidth, 16, () -> {
            action.accept(!enabled);
            ModuleRegistry.config.save();
        }));
        return y + 19;
    }

    public static String version() {
        // The mod's own metadata version, or an empty string when the container is not found.
        return FabricLoader.getInstance().getModContainer("zalsato_qol")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("");
    }

    public static String formatDateTime(long epochMs) {
        // Day, month and time in the system time zone, with no year.
        return DateTimeFormatter.ofPattern("dd/MM HH:mm")
                .format(Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()));
    }

    /**
     * Whole minutes, rounded down. Under an hour it gives "45 min"; from 60 min on, hours and
     * two-digit minutes, so 125 min gives "2 h 05". Less than a minute gives "0 min".
     */
    public static String formatDuration(long ms) {
        long minutes = ms / 60_000L;
        return minutes >= 60 ? (minutes / 60) + " h " + String.format(Locale.ROOT, "%02d", minutes % 60) : minutes + " min";
    }
}
