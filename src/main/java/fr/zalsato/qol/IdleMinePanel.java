/*
 * Draws the idle mining game screen inside the stats hub: a status bar, a column of skill slots, a
 * mine scene supplied by a subclass, a row of hub tabs with sub-tab pills, and a scrollable list
 * whose content depends on idleTab. Game state is read from IdleMine.currentSave() and the
 * IdleExtra, DailyQuests, ExtraTicker and IdleOnline helpers, and button actions call back into
 * those helpers to change it. Each list tab takes the scrolled top y and returns the y just below
 * what it drew, so renderIdleScreen can measure content height and set the scroll range. Clickable
 * regions are appended to the shared clickAreas list while drawing; renderIdleScreen then trims
 * the ones added by tab content to the visible band. Palette.current is set to IDLE only while tab
 * content is drawn, which switches drawActionButton, drawProgressBar and drawNotice to their flat
 * style.
 */
package fr.zalsato.qol;
import fr.zalsato.qol.features.IdleExtra;
import fr.zalsato.qol.features.IdleMine;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;

/**
 * Subclasses supply the mine scene, guild boss, museum, achievements, badge styles and stats views
 * through the abstract methods. The layout, tab switching, scrolling and the other tab contents
 * are drawn by the methods here.
 */
public abstract class IdleMinePanel extends StatsPanel {
    /**
     * Both fields are static, so every panel instance shares them. showMessage writes the text and
     * its timestamp, and renderMessage shows the text while it is no more than 10,000 ms old. A
     * message set from the expeditions tab therefore still shows on the season pass tab if the
     * player switches within that window.
     */
    public static String tempMessage = "";
    public static long tempMessageAt;
    /**
     * Holds the text returned by the last successful merchant purchase. renderMerchant shows it
     * for 5,000 ms after merchantMessageAt, which the purchase action sets to the click time.
     * These fields belong to the instance, so they persist between frames but start empty for a
     * new panel.
     */
    public String merchantMessage = "";
    public long merchantMessageAt, selectedRelicId;
    /**
     * Starts at -1 and lives on the instance, so a gilding move spans two clicks on different
     * frames. One click on the source worker's button sets this field, and a later click on a
     * target or on the cancel button resets it.
     */
    public int gildMoveFrom = -1;
    public IdleMinePanel(Component title) {
        super(title);
    }

    /**
     * Paints the mine scene in the right-hand column, using the column bounds and the frame's
     * millisecond clock computed by renderIdleScreen. Unlike the list tab methods, it returns
     * nothing, because the column has a fixed height.
     */
    public abstract void drawMinePanel(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int panelX, int panelY, int panelWidth, int panelHeight, long now);

    /**
     * This is a list tab hook. The tab switch passes the scrolled start y and the frame's
     * millisecond timestamp, and the method must return the y just below its content so the scroll
     * range can be computed.
     */
    public abstract int drawGuildBoss(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int y, long sec);

    /**
     * Like drawGuildBoss, these subclass tabs draw from the given y inside the scissored list area
     * and return the bottom y. Any click areas they add are trimmed to the visible band after they
     * return.
     */
    public abstract int drawMuseum(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int y);

    public abstract int drawAchievements(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int y);

    public abstract int drawBadgeStyles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int y);

    public abstract int drawStats(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int y);
    /**
     * Reads the live save on every call, and it is called many times per frame (hub cells, pills
     * and click handlers), so an unlock takes effect on the next frame without any cached flag.
     * Tabs with no case fall to the default and are available; this includes id 0, which
     * renderIdleScreen uses as its fallback. Example: with maxDepth 29 and no relic found, the
     * relics tab stays hidden, and reaching depth 30 shows it.
     */
    public static boolean isUnlocked(int id) {
        IdleMine.Save s = IdleMine.currentSave();
        return switch (id) {
            case TAB_PETS -> s.gemBank > 0 || IdleMine.countPetsOwned(s) > 0 || s.gems > 0;
            case TAB_CHALLENGES -> s.prestigesTotal >= 1;
            case TAB_WORKSHOP -> s.prestigesTotal > 0 || s.ascensionsTotal > 0 || IdleMine.shardsAvailable() > 0;
            case TAB_CONSTELLATION -> s.prestigesTotal > 0 || s.ascensionsTotal > 0;
            case TAB_SINGULARITY -> s.ascensionsTotal > 0 || s.singularities > 0;
            case TAB_HALLOWEEN -> IdleMine.isHalloween();
            case TAB_ANCIENTS -> s.soulsTotal > 0 || s.prestigesTotal > 0 || s.ascensionsTotal > 0;
            case TAB_RELICS -> s.relicsFound > 0 || s.maxDepth >= 30;
            // Both conditions must hold. The record depth must reach the unlock depth of the first
            // entry in EXPEDITIONS, and the player must own at least one pet or the black cat.
            case TAB_EXPEDITIONS -> s.maxDepth >= IdleExtra.EXPEDITIONS.get(0).unlock() && (IdleMine.countPetsOwned(s) > 0 || s.blackCat);
            case TAB_LAB -> s.prestigesTotal > 0 || s.ascensionsTotal > 0 || IdleExtra.labLevel(IdleExtra.RESEARCH_PROD) > 0;
            default -> true;
        };
    }
    /** Groupe de la barre des hubs qui contient l'onglet. */
    public static int groupOf(int id) {
        // Scans the groups in order, so if an id appears in several groups the first one wins. An
        // id found in no group maps to group 0, which renderIdleScreen then treats as the active
        // hub.
        for (int g = 0; g < idleGroupTabs.length; g++) {
            for (int t : idleGroupTabs[g]) if (t == id) return g;
        }
        return 0;
    }
    /**
     * Decides whether a tab shows the alert dot on its hub cell and on its pill. Each case checks
     * for something the player can act on now, and tabs without a case return false.
     * renderIdleScreen only asks this for unlocked tabs, so a locked tab cannot light its hub even
     * when its condition holds.
     */
    public static boolean hasAlert(int id) {
        IdleMine.Save s = IdleMine.currentSave();
        return switch (id) {
            case TAB_SHOP -> {
                boolean any = false;
                // Stops at the first item that is not owned, meets its unlock requirement and
                // costs no more than the current coins.
                for (int i = 0; i < IdleMine.SHOP.size() && !any; i++) {
                    any = !s.shop[i] && IdleMine.shopCanUnlock(i) && s.coins >= IdleMine.shopCost(i);
                }
                yield any;
            }
            case TAB_QUESTS -> {
                // Alerts when any of the three chest tiers holds an unopened chest, or when a
                // daily quest is complete but not yet claimed.
                boolean chest = s.chests[0] + s.chests[1] + s.chests[2] > 0;
                for (IdleMine.Quest q : DailyQuests.quests()) {
                    if (!q.claimed && DailyQuests.isComplete(q)) chest = true;
                }
                yield chest;
            }
            case TAB_WORKSHOP -> IdleMine.shardsAvailable() > 0;
            case TAB_CONSTELLATION -> IdleMine.canAscend();
            case TAB_SINGULARITY -> IdleMine.canSingularity();
            case TAB_HALLOWEEN -> {
                boolean missing = false;
                for (int i = 0; i < IdleMine.SEASONAL_ITEMS.size(); i++) {
                    // Uses |= so every seasonal item is checked. The tab alerts when any item not
                    // yet owned costs no more than the current candy count.
                    missing |= !IdleMine.hasSeasonItem(i) && s.candies >= IdleMine.SEASONAL_ITEMS.get(i).cost();
                }
                yield missing;
            }
            case TAB_ANCIENTS -> {
                boolean any = false;
                for (int i = 0; i < IdleExtra.ANCIENTS.size() && !any; i++) {
                    // Becomes true as soon as the soul balance covers the current cost of any
                    // Ancient, and the loop stops there.
                    any = s.souls >= IdleExtra.ancientCost(i);
                }
                yield any;
            }
            case TAB_EXPEDITIONS -> IdleExtra.countFinishedExpeditions() > 0;
            case TAB_LAB -> {
                boolean down = false;
                // A lane whose labCurrent is negative is free. The alert needs both a free lane
                // and at least 3 gems in the bank. Example: two lanes with one free but only 2
                // gems gives no alert.
                for (int i = 0; i < IdleExtra.labSlots(); i++) down |= IdleExtra.labCurrent(i) < 0;
                yield down && s.gemBank >= 3;
            }
            case TAB_SEASON_PASS -> IdleExtra.unclaimedPassRewards() > 0;
            case TAB_GUILD_BOSS -> {
                // getGuildBoss can return null, which is checked here. The alert fires only when
                // the player was eligible for the last boss reward and has not claimed it.
                IdleExtra.GuildBoss b = IdleExtra.getGuildBoss();
                yield b != null && b.lastEligible() && !b.lastClaimed();
            }
            // The merchant tab alerts while ExtraTicker.isHere is true. renderMerchant uses the
            // same check to decide whether a visit is in progress.
            case TAB_MERCHANT -> ExtraTicker.isHere();
            default -> false;
        };
    }

    /**
     * Draws the button frame through drawButton with an empty label and the given action. It then
     * overlays the icon and label itself so that the two are centred as one block. The label is
     * cut to w - 18 px, and an icon reserves 11 px (a 9 px icon plus a 2 px gap). Example: with w
     * = 110, a 40 px label and an icon, the block is 51 px wide, starts 29 px in, and the text
     * starts 40 px in.
     */
    public void drawActionButton(GuiGraphicsExtractor g, int x, int y, int w, int h, String iconKey, String label, boolean hover, boolean enabled, Runnable action) {
        drawButton(g, x, y, w, h, "", hover, enabled, action, clickAreas);
        // Icône + libellé centrés comme un bloc (libellés longs : coupés).
        String shown = font.plainSubstrByWidth(label, w - 18);
        int total = font.width(shown) + (iconKey.isEmpty() ? 0 : 11);
        int start = x + (w - total) / 2;
        if (!iconKey.isEmpty()) IdleMine.drawIcon(g, iconKey, start, y + (h - 9) / 2f, 9f);
        // In the flat IDLE style the text uses fixed colours and is always shadowed. In other
        // themes, enabled text uses a brightened accent colour and disabled text uses the theme's
        // text colour, shadowed only when the theme asks for it.
        boolean flat = Palette.current == Palette.IDLE;
        int text = flat
                ? (enabled ? 0xFFFFFFFF : 0xFFE8E0D0)
                : (enabled ? Palette.brighten(Palette.accentColor()) : currentTheme().textColor);
        g.text(font, shown, start + (iconKey.isEmpty() ? 0 : 11), y + (h - 8) / 2,
                text, flat || (!enabled && currentTheme().textShadow));
    }

    public void drawProgressBar(GuiGraphicsExtractor g, int x, int y, int w, double fraction, int color) {
        // The flat IDLE bar is 6 px tall with a 1 px frame, so the fill spans w - 2 px. Example: w
        // = 102 at 0.5 fills 50 px. A 1 px strip along the top of the fill is the fill colour
        // mixed 45% toward white. Both styles clamp the fraction to 0..1, so callers may pass raw
        // ratios that overshoot.
        if (Palette.current == Palette.IDLE) {
            // Barre plate : cadre foncé pixel + remplissage avec liseré clair.
            g.fill(x, y, x + w, y + 6, 0xFF1A0E06);
            g.fill(x + 1, y + 1, x + w - 1, y + 5, 0xFF3A2414);
            int fillW = (int) Math.round((w - 2) * Math.clamp(fraction, 0.0, 1.0));
            if (fillW > 0) {
                g.fill(x + 1, y + 1, x + 1 + fillW, y + 5, color);
                g.fill(x + 1, y + 1, x + 1 + fillW, y + 2, Palette.mix(color, 0xFFFFFFFF, 0.45f));
            }
            return;
        }
        // Outside the IDLE palette the bar is a 5 px panel and the fill uses the full width. The
        // fill is skipped when it rounds to 1 px or less, so very small fractions show an empty
        // bar rather than a sliver.
        drawPanel(g, x, y, w, 5, 0x70303030);
        int fill = (int) Math.round(w * Math.clamp(fraction, 0.0, 1.0));
        if (fill > 1) drawPanel(g, x, y, fill, 5, color);
    }

    /**
     * TextColor.fromLegacyFormat returns null for formatting codes that carry no colour, such as
     * BOLD, and those fall back to white. The alpha byte is forced to opaque because the draw
     * calls take ARGB values.
     */
    public static int formatToArgb(ChatFormatting form) {
        TextColor c = TextColor.fromLegacyFormat(form);
        return 0xFF000000 | (c == null ? 0xFFFFFF : c.getValue());
    }
    public static int idColor(String itemId, int ascensions) {
        IdleMine.Cosmetic c = IdleMine.findCosmetic(itemId);
        // This cosmetic id has a fixed color that changes once ascensions is above 0, and does
        // not take its formatting color.
        if (c.id().equals("or")) return ascensions > 0 ? 0xFFE0B0FF : 0xFFFFE680;
        // Every other cosmetic uses its ChatFormatting colour, converted to opaque ARGB by
        // formatToArgb.
        return formatToArgb(c.color());
    }
    /**
     * Maps a status message to an icon key through IdleMine.iconFor. renderStatusBar passes the
     * raw message here, then draws IdleMine.stripIcon of the same text next to the icon.
     */
    public static String iconKey(String key) {
        return IdleMine.iconFor(key);
    }

    /** Écran BlokaMine Idle : bandeau d'état, scène de mine et onglets groupés par hubs. */
    public void renderIdleScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The order of steps matters. The status bar, mine panel and skill column are drawn first,
        // then the hub bar and pills, then the scrolled tab content. Only click areas added by the
        // tab content are trimmed. contentX, contentWidth and Palette.current are changed for the
        // tab step and restored after it.
        Palette theme = currentTheme();
        // top starts 8 px below the header and bottom leaves a 6 px margin. top then moves down as
        // each band is laid out.
        int top = panelY + headerHeight + 8;
        int bottom = panelY + this.panelHeight - 6;
        // With the module switched off, only an introduction and a play button are drawn. The
        // method returns before reading any save data. The button enables the module, so the next
        // frame draws the game.
        if (!ModuleRegistry.isEnabled("idle")) {
            int y = top;
            drawComponent(graphics, Component.literal("BlokaMine Idle").withStyle(ChatFormatting.BOLD),
                    contentX, y, theme.textColor);
            y += 14;
            y += drawWrapped(graphics, "Un jeu d'idle pour le fun : embauche des mineurs, descends en profondeur, bats des boss, ramasse des filons, fais des prestiges et des ascensions. Tes vrais blocs minés font aussi avancer ta mine.", contentX, y, contentWidth, theme.mutedTextColor, 0) + 8;
            drawButton(graphics, contentX, y, 140, 18, "Jouer",
                    isInside(mouseX, mouseY, contentX, y, 140, 18), true,
                    () -> ModuleRegistry.setEnabled("idle", true), clickAreas);
            return;
        }
        // Away from the home server the game is paused, so only a notice is drawn, with no buttons
        // and no save access.
        if (!IdleMine.isOnHomeServer()) {
            int y = top;
            drawComponent(graphics, Component.literal("BlokaMine Idle").withStyle(ChatFormatting.BOLD),
                    contentX, y, theme.textColor);
            y += 14;
            y += drawWrapped(graphics, "BlokaMine Idle ne se joue que sur le serveur Orbalis (play.orbalis.example). Ta partie est en pause ici : elle reprend dès que tu te connectes au serveur.", contentX, y, contentWidth, theme.mutedTextColor, 0) + 4;
            return;
        }

        IdleMine.Save s = IdleMine.currentSave();
        IdleMine.MineZone zone = IdleMine.MINE_ZONES.get(s.mine);
        // One timestamp is taken for the whole frame so that every animation and countdown drawn
        // below agrees.
        long now = System.currentTimeMillis();
        // The selected tab id lives in idleTab. If that tab is locked, fall back to 0, which
        // hits the default branch of isUnlocked and is therefore always unlocked.
        if (!isUnlocked(idleTab)) idleTab = 0;
        // Called on every frame with false, before the hub bar calls hasAlert. hasAlert reads
        // IdleExtra.getGuildBoss for the guild boss tab.
        IdleExtra.fetchGuildBoss(false);

        // Bandeau global toujours visible.
        int contentTop = top;
        renderStatusBar(graphics, mouseX, mouseY, contentX, top - 2, contentWidth, now);
        // The status bar is 28 px tall and drawn 2 px above top, so 30 px are used up here.
        top += 30;

        // Panneau de mine à droite, panneau d'améliorations au milieu.
        int gap = 3;
        // The list column takes 54% of the width, clamped to 270..440 px. A fixed 30 px skill
        // column follows with a 3 px gap on each side, and the mine scene takes the rest. Example:
        // contentX 10 and contentWidth 600 give leftWidth 324, previewX 370 and previewWidth 240.
        int leftWidth = Math.clamp(Math.round(contentWidth * 0.54f), 270, 440);
        int upgradeWidth = 30;
        int previewX = contentX + leftWidth + gap * 2 + upgradeWidth;
        int previewWidth = contentX + contentWidth - previewX;
        // This local hides the panelHeight field used for bottom above. From here on it is the
        // height shared by the three columns below the status bar.
        int panelHeight = bottom - top;
        // Both side panels are drawn before areasBefore is recorded, so their click areas are
        // never trimmed by the list's scroll band.
        drawMinePanel(graphics, mouseX, mouseY, previewX, top, previewWidth, panelHeight, now);
        renderUpgradePanel(graphics, mouseX, mouseY, contentX + leftWidth + gap, top,
                upgradeWidth, panelHeight);

        UiHelper.drawWoodPanel(graphics, contentX, top, leftWidth, panelHeight);
        int tabX = contentX + 5;
        int tabWidth = leftWidth - 10;
        // Barre fixe des hubs thématiques.
        int activeGroup = groupOf(idleTab);
        // Stores the current tab as its group's default, so clicking that hub later returns to the
        // sub-tab last viewed there.
        idleGroupDefaultTabs[activeGroup] = idleTab;
        int tabY = top + 5, tabHeight = 20, tabGap = 2;
        // Cells share the row evenly after the gaps, and pixels left over from the integer
        // division stay empty at the right. Example: tabWidth 314 with 6 groups gives (314 - 10) /
        // 6 = 50 px per cell.
        int cellWidth = (tabWidth - tabGap * (idleGroupNames.length - 1)) / idleGroupNames.length;
        for (int i = 0; i < idleGroupNames.length; i++) {
            boolean unlockedCategory = false, alert = false;
            // A hub counts as unlocked when any member tab is unlocked, and only unlocked members
            // can raise its alert.
            for (int member : idleGroupTabs[i]) {
                if (isUnlocked(member)) { unlockedCategory = true; alert |= hasAlert(member); }
            }
            int cellX = tabX + i * (cellWidth + tabGap);
            boolean active = i == activeGroup;
            boolean secondaryHover = unlockedCategory && isInside(mouseX, mouseY, cellX,
                    tabY, cellWidth, tabHeight);
            UiHelper.drawTab(graphics, cellX, tabY, cellWidth, tabHeight, active);
            if (secondaryHover && !active) graphics.fill(cellX + 2, tabY + 2,
                    cellX + cellWidth - 2, tabY + tabHeight, 0x22FFFFFF);
            String label = idleGroupNames[i];
            float labelScale = 0.8f;
            // The label is drawn at 0.8 scale only if its width plus 17 px fits in the cell width
            // less 4 px. Otherwise the cell shows only the icon, centred as a 12 px block, and the
            // name appears as a tooltip on hover.
            boolean labelVisible = UiHelper.cartoonWidth(font, label) * labelScale + 17
                    <= cellWidth - 4;
            int labelWidth = labelVisible
                    ? 15 + UiHelper.cartoonWidth(font, label, labelScale) : 12;
            int labelX = cellX + (cellWidth - labelWidth) / 2;
            // Locked hubs get a tinted icon and a dim label. They also get no hover highlight,
            // tooltip or click area, because secondaryHover and the click registration both
            // require unlockedCategory.
            if (unlockedCategory) {
                IdleMine.drawIcon(graphics, idleGroupIcons[i], labelX, tabY + 4, 12f);
            } else {
                IdleMine.drawIconTinted(graphics, idleGroupIcons[i], labelX, tabY + 4, 12f, 120);
            }
            if (labelVisible) {
                UiHelper.drawCartoonText(graphics, font, label, labelX + 15, tabY + 6,
                        !unlockedCategory ? 0xFFA09070 : (active ? 0xFFFFF2C0 : 0xFFF0DDB8),
                        labelScale);
            } else if (secondaryHover) {
                showTooltip(graphics, Component.literal(label), mouseX, mouseY);
            }
            // The alert dot is hidden on the active hub. The pills below mark individual tabs when
            // more than one is unlocked.
            if (alert && !active) {
                graphics.fill(cellX + cellWidth - 7, tabY + 3, cellX + cellWidth - 3, tabY + 7, 0xFFFF5AC8);
            }
            // Copied into an effectively final local so the lambda captures this iteration's group
            // index.
            int group = i;
            if (unlockedCategory) clickAreas.add(new HubBase.ClickArea(cellX, tabY, cellWidth, tabHeight, () -> {
                // The click goes to the group's remembered tab. If that tab has since become
                // locked, the first unlocked member in group order is used instead. The scroll
                // position resets only when the tab actually changes, so clicking the active hub
                // keeps the list where it is.
                int target = idleGroupDefaultTabs[group];
                if (!isUnlocked(target)) {
                    for (int member : idleGroupTabs[group]) if (isUnlocked(member)) { target = member; break; }
                }
                if (idleTab != target) {
                    idleTab = target;
                    listScroll = 0;
                }
            }));
        }

        // The sub-bar starts 1 px above the bottom of the tab row so the two overlap. It extends
        // down to 5 px above the bottom of the column.
        int subBarTop = tabY + tabHeight - 1;
        int subBarHeight = top + panelHeight - 5 - subBarTop;
        UiHelper.drawDarkWoodPanel(graphics, tabX, subBarTop, tabWidth, subBarHeight);
        graphics.fill(tabX + 3, subBarTop + 3, tabX + tabWidth - 3, top + panelHeight - 8, 0x58000000);
        top = subBarTop + 5;

        int subGap = 3;
        int pillRowX = tabX + 5;
        int pillRowWidth = tabWidth - 12;
        int pillY = top, pillHeight = 15;
        // Pills are drawn only when the active hub has more than one unlocked tab. A hub with a
        // single open tab goes straight to its content, and top stays just below the sub-bar edge.
        int subTabCount = 0;
        for (int member : idleGroupTabs[activeGroup]) if (isUnlocked(member)) subTabCount++;
        if (subTabCount > 1) {
            int subTabX = pillRowX;
            for (int member : idleGroupTabs[activeGroup]) {
                if (!isUnlocked(member)) continue;
                boolean selected = member == idleTab;
                // TAB_HELP gets a fixed label. Every other pill uses idleTabNames, so that array
                // needs an entry for each tab id listed in the groups.
                String label = member == TAB_HELP ? "Aide" : idleTabNames[member];
                // A pill is as wide as its label plus 8 px of padding, plus 13 px when the tab has
                // an icon.
                int subTabWidth = font.width(label) + 8 + (idleTabIcons[member].isEmpty() ? 0 : 13);
                // When a pill would overflow, it wraps to a new row 18 px lower. The first pill on
                // a row does not wrap, so a pill wider than the row is still drawn at the row
                // start.
                if (subTabX + subTabWidth > pillRowX + pillRowWidth && subTabX > pillRowX) {
                    // File suivante : retour à gauche
                    subTabX = pillRowX;
                    pillY += pillHeight + 3;
                }
                boolean secondaryHover = isInside(mouseX, mouseY, subTabX, pillY, subTabWidth, pillHeight);
                UiHelper.drawNineSlice(graphics,
                        selected ? "ui_pilule_on" : "ui_pilule", subTabX, pillY, subTabWidth, pillHeight,
                        64, 40, 14, 0.3f,
                        selected ? 0xFFFFFFFF : (secondaryHover ? 0xFFE0D0B0 : 0xFFB8A078));
                int secondaryContentX = subTabX + 4;
                if (!idleTabIcons[member].isEmpty()) {
                    IdleMine.drawIcon(graphics, idleTabIcons[member], secondaryContentX, pillY + 2.5f, 10f);
                    secondaryContentX += 13;
                }
                graphics.text(font, label, secondaryContentX, pillY + 4, 0xFF3A2410, false);
                if (secondaryHover && member == TAB_HELP) {
                    showTooltip(graphics, Component.literal("Aide"), mouseX, mouseY);
                }
                // Pills show their alert dot even when selected, unlike the hub cells.
                if (hasAlert(member)) graphics.fill(subTabX + subTabWidth - 5, pillY + 1, subTabX + subTabWidth - 1, pillY + 5, 0xFFFF5AC8);
                final int target = member;
                clickAreas.add(new HubBase.ClickArea(subTabX, pillY, subTabWidth, pillHeight, () -> {
                    if (idleTab != target) { idleTab = target; listScroll = 0; }
                }));
                subTabX += subTabWidth + subGap;
            }
            // The list starts 4 px below the last row of pills.
            top = pillY + pillHeight + 4;
        }
        int listTop = top;
        int listBottom = bottom - 9;
        // This is the index of the first click area added by the tab content. Everything added
        // before it (status bar, skills, hubs and pills) is left out of the trimming below.
        int areasBefore = clickAreas.size();
        int originalContentX = contentX, originalContentWidth = contentWidth;
        // The tab render methods lay out their content with contentX and contentWidth. These
        // fields are narrowed to the pill row while the tab draws, then put back.
        contentX = pillRowX; contentWidth = pillRowWidth;
        // The scissor extends 2 px past each side of the row and 1 px above the list, so outlines
        // on card edges are not cut off.
        graphics.enableScissor(pillRowX - 2, listTop - 1, pillRowX + pillRowWidth + 2, listBottom);
        // Content is drawn shifted up by the scroll offset. Each tab returns the y below its last
        // element, and the content height is measured from that value.
        int listStart = top - listScroll;
        // Le contenu de l'onglet est peint dans le style BlokaMine Idle.
        Palette.current = Palette.IDLE;
        // The finally block resets Palette.current to null even if a tab throws. This keeps the
        // status bar and other screens from being left in the flat IDLE style.
        try {
            top = switch (idleTab) {
                case TAB_SHOP -> renderShop(graphics, mouseX, mouseY, listStart);
                case TAB_QUESTS -> renderQuests(graphics, mouseX, mouseY, listStart, now);
                case TAB_PETS -> renderPets(graphics, mouseX, mouseY, listStart);
                case TAB_CHALLENGES -> renderChallenges(graphics, mouseX, mouseY, listStart);
                case TAB_WORKSHOP -> renderPrestige(graphics, mouseX, mouseY, listStart);
                case TAB_CONSTELLATION -> renderAscension(graphics, mouseX, mouseY, listStart);
                case TAB_SINGULARITY -> renderSingularity(graphics, mouseX, mouseY, listStart);
                case TAB_MUSEUM -> drawMuseum(graphics, mouseX, mouseY, listStart);
                case TAB_ACHIEVEMENTS -> drawAchievements(graphics, mouseX, mouseY, listStart);
                case TAB_STYLE -> drawBadgeStyles(graphics, mouseX, mouseY, listStart);
                case TAB_STATS -> drawStats(graphics, mouseX, mouseY, listStart);
                case TAB_LEADERBOARD -> drawLeaderboard(graphics, mouseX, mouseY, listStart);
                case TAB_HELP -> drawInfoCards(graphics, listStart);
                case TAB_HALLOWEEN -> renderHalloween(graphics, mouseX, mouseY, listStart, now);
                case TAB_ANCIENTS -> renderAncients(graphics, mouseX, mouseY, listStart);
                case TAB_RELICS -> renderRelics(graphics, mouseX, mouseY, listStart);
                case TAB_EXPEDITIONS -> drawExpeditions(graphics, mouseX, mouseY, listStart, now);
                case TAB_LAB -> drawLaboratory(graphics, mouseX, mouseY, listStart, now);
                case TAB_SEASON_PASS -> drawSeasonPass(graphics, mouseX, mouseY, listStart);
                case TAB_GUILD_BOSS -> drawGuildBoss(graphics, mouseX, mouseY, listStart, now);
                case TAB_MERCHANT -> renderMerchant(graphics, mouseX, mouseY, listStart, now);
                // Any tab id without its own case, including id 0 used as the fallback above,
                // shows the mine tab.
                default -> drawMineTab(graphics, mouseX, mouseY, listStart, now);
            };
        } finally {
            Palette.current = null;
        }
        graphics.disableScissor();
        contentX = originalContentX; contentWidth = originalContentWidth;
        // Les zones cliquables hors de la liste visible sont rognées ou retirées.
        for (int i = clickAreas.size() - 1; i >= areasBefore; i--) {
            // The loop runs backwards so that removing an entry does not shift entries still to be
            // checked. Areas entirely outside the list are dropped. Partly visible areas are
            // replaced by a trimmed copy that keeps the same action. Example: an area at y 100
            // with height 20, and listTop 110, becomes y 110 with height 10.
            HubBase.ClickArea area = clickAreas.get(i);
            int y0 = Math.max(area.y(), listTop), y1 = Math.min(area.y() + area.h(), listBottom);
            if (y1 <= y0) clickAreas.remove(i);
            else if (y0 != area.y() || y1 != area.y() + area.h()) {
                clickAreas.set(i, new HubBase.ClickArea(area.x(), y0, area.w(), y1 - y0, area.run()));
            }
        }
        // Content height is top - listStart, and anything beyond the visible band becomes
        // scrollable. Example: 500 px of content in a 300 px band gives maxListScroll 200. The
        // clamp then pulls listScroll back if the content shrank. This frame is already drawn, so
        // the clamped value applies from the next frame.
        maxListScroll = Math.max(0, top - listStart - (listBottom - listTop));
        listScroll = Math.clamp(listScroll, 0, maxListScroll);
        drawScrollbar(graphics, pillRowX + pillRowWidth + 3, listTop, listBottom - listTop, listScroll, maxListScroll);
        // Floaters and the celebration are drawn after the scissor is released and contentX is
        // restored, so they can cover the whole screen area rather than only the list.
        IdleMine.drawFloaters(graphics, font);
        IdleMine.drawCelebration(graphics, font, contentX, contentTop, contentWidth, bottom - contentTop);
    }

    /** Jusqu'à quatre mineurs possédés, triés par production décroissante. */
    public static int[] topWorkers() {
        // Only indices inside both WORKER_TYPES and the save's workers array are considered, and
        // only types with at least one worker. The comparator places b before a by production
        // times count, which gives descending order. Example: worker 0 with 10 owned at 1/s (10)
        // and worker 2 with 1 owned at 50/s (50) yield [2, 0].
        IdleMine.Save s = IdleMine.currentSave();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < IdleMine.WORKER_TYPES.size() && i < s.workers.length; i++) {
            if (s.workers[i] > 0) ids.add(i);
        }
        ids.sort((a, b) -> Double.compare(
                IdleMine.workerProduction(b) * s.workers[b],
                IdleMine.workerProduction(a) * s.workers[a]));
        // With fewer than four owned types the array is shorter, and with none it is empty.
        int[] top = new int[Math.min(4, ids.size())];
        for (int i = 0; i < top.length; i++) top[i] = ids.get(i);
        return top;
    }

    /**
     * Three worker keys are treated as non-regular. drawWorkers gives those workers a hop instead
     * of a swinging tool sprite.
     */
    public static boolean isRegularWorker(int id) {
        String key = IdleMine.WORKER_KEYS[id];
        return !key.equals("excavatrice") && !key.equals("ver") && !key.equals("portail");
    }

    /**
     * Slots 0 and 1 are drawn when front is false, and slots 2 and 3 when it is true, so the
     * caller can layer the back pair and the front pair around other scene elements. Each
     * minerPositions entry holds an x and a y offset as fractions of size, a scale, and a facing
     * sign. ids must be no longer than minerPositions.
     */
    public void drawWorkers(GuiGraphicsExtractor g, int[] ids, boolean front, float cx, float cy, float size, long now, int intensity) {
        for (int slot = 0; slot < ids.length; slot++) {
            float[] p = minerPositions[slot];
            if ((slot >= 2) != front) continue;
            int id = ids[slot];
            String key = IdleMine.WORKER_KEYS[id];
            // s is the sprite's size on screen. px converts one pixel of the 256 px source art
            // into screen units, so offsets such as 150 * px follow the art.
            float s = size * 0.82f * p[2], px = s * 0.985f / 256f;
            float x = cx + p[0] * size, y = cy + p[1] * size;
            // Cycle de frappe propre à chaque mineur.
            long period = 900 + ((id * 137L) % 600);
            float t = (float) ((now + id * 313L) % period) / period;
            float lift;
            // lift is the tool's rotation in degrees. It rises from -50 to -150 with an ease-out
            // over the first 30% of the cycle, holds until 60%, falls back quadratically to -50 by
            // 70%, and rests there.
            if (t < 0.3f) lift = -50f - 100f * easeOutQuad(t / 0.3f);
            else if (t < 0.6f) lift = -150f;
            else if (t < 0.7f) { float u = (t - 0.6f) / 0.1f; lift = -150f + 100f * u * u; }
            else lift = -50f;
            // minerSwing keeps the previous phase for each slot, so the impact fires once, on the
            // first frame where the phase crosses 0.7. If the phase wraps past 1 between two
            // frames without being sampled at or above 0.7, that strike produces no particles.
            float previous = minerSwing[slot];
            minerSwing[slot] = t;
            boolean impact = previous < 0.7f && t >= 0.7f;
            // Non-regular workers hop instead. The hop is a half sine between phases 0.55 and 0.75
            // and peaks at 12% of the sprite size at 0.65.
            float hop = !isRegularWorker(id) && t > 0.55f && t < 0.75f
                    ? (float) Math.sin((t - 0.55f) / 0.2f * Math.PI) * s * 0.12f : 0f;
            // After the impact the sprite is squashed by up to 6%, shrinking linearly to 0 by
            // phase 0.8. The scale call applies it as wider and shorter.
            float squash = t >= 0.7f && t < 0.8f ? 0.06f * (1f - (t - 0.7f) / 0.1f) : 0f;
            boolean rightFacing = p[3] > 0;
            if (impact) {
                // Three particles spawn on the tool side, mirrored by facing. Their colour depends
                // first on whether a boss is present, then on the intensity value passed in.
                spawnParticles(x + (rightFacing ? -1 : 1) * 150 * px, y - 6f * px, 3,
                        IdleMine.CURRENT_BOSS != null ? 0xFFFF7050
                        : intensity == 1 ? 0xFFB04A3A : intensity == 2 ? 0xFFE8E2A8
                        : intensity == 4 ? 0xFF8A5AD0 : 0xFF9AA2AE, 0.8f);
            }
            // Two overlapping translucent rectangles form a ground shadow sized to 46% of the
            // sprite.
            int shadow = (int) (s * 0.46f);
            g.fill((int) (x - shadow / 2f), (int) y - 1, (int) (x + shadow / 2f), (int) y + 2, 0x30000000);
            g.fill((int) (x - shadow / 3f), (int) y - 2, (int) (x + shadow / 3f), (int) y + 3, 0x30000000);
            // Décalage vertical propre au sprite de chaque mineur.
            float baseLift = (140 - panelHeights[Math.min(id, panelHeights.length - 1)]) * px;
            g.pose().pushMatrix();
            g.pose().translate(x, y - hop + baseLift);
            g.pose().scale(1f + squash, 1f - squash);
            // Outil levé haut : dessiné avant le sprite, donc derrière lui.
            boolean arm = lift < -120f && isRegularWorker(id);
            if (arm) drawRotatedSprite(g, key, px, lift, rightFacing);
            // Sprites larger than 80 px use the 256 px texture, and smaller ones use the 64 px
            // variant with the _m suffix. The facing picks the mirrored texture prefix.
            int imageSize = s > 80 ? 256 : 64;
            UiHelper.drawTexture(g, (rightFacing ? "mbf_" : "mb_") + key + (s > 80 ? "" : "_m"),
                    -s / 2f, -s, s, s, imageSize, imageSize);
            if (isRegularWorker(id) && !arm) drawRotatedSprite(g, key, px, lift, rightFacing);
            g.pose().popMatrix();
        }
    }

    /**
     * Draws a tool sprite rotated by angle degrees around a point offset from the worker's origin.
     * Its size, 256 * scale / 0.8, comes out at about 1.23 times the body sprite when called from
     * drawWorkers. The same 80 px threshold as in drawWorkers picks the texture resolution.
     * Mirroring flips the horizontal offset, the rotation direction and the texture prefix
     * together.
     */
    public static void drawRotatedSprite(GuiGraphicsExtractor context, String id, float scale, float angle, boolean mirror) {
        float size = 256.0f * scale / 0.8f;
        context.pose().pushMatrix();
        context.pose().translate(((mirror ? -1 : 1) * 64) * scale, -76f * scale);
        context.pose().rotate((float) Math.toRadians(mirror ? -angle : angle));
        UiHelper.drawTexture(context, (mirror ? "maf_" : "ma_") + id + (size > 80f ? "" : "_m"), -size / 2f, -size / 2f, size, size, size > 80f ? 256 : 64, size > 80f ? 256 : 64);
        context.pose().popMatrix();
    }

    /**
     * Maps 0..1 to 0..1 with a fast start and a slow finish; 0.5 gives 0.75.
     */
    public static float easeOutQuad(float x) { return 1f - (1f - x) * (1f - x); }

    /**
     * Each particle gets a random direction and a speed between 0.6 and 1.6 times speed, biased
     * upward by 1.2 * speed. Its colour is lightened by up to 30% toward white, and its size is 1
     * to 3 px.
     */
    public static void spawnParticles(float x, float y, int count, int color, float speed) {
        long now = System.currentTimeMillis();
        // Keep at most 120 particles alive, dropping the oldest ones first.
        if (particles.size() > 120) {
            // The trim runs before new particles are added, so right after a call the list can
            // hold up to 120 + count particles. The next call trims it back.
            particles.subList(0, particles.size() - 120).clear();
        }

        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2f;
            float magnitude = (0.6f + random.nextFloat()) * speed;
            particles.add(new HubBase.Particle(x, y, (float) Math.cos(angle) * magnitude, (float) Math.sin(angle) * magnitude - 1.2f * speed, now, Palette.mix(color, 0xffffffff, random.nextFloat() * 0.3f), 1 + random.nextInt(3)));
        }
    }

    public static void updateAndRenderParticles(GuiGraphicsExtractor context, long now) {
        // Particles expire 600 ms after birth. Age is counted in 16 ms steps. The position follows
        // the velocity plus a gravity term of 0.06 per step squared, and alpha fades linearly with
        // a floor of 10. Example: a particle 300 ms old has age 18.75 and alpha 127.
        particles.removeIf(particle -> now - particle.born() > 600L);
        for (HubBase.Particle particle : particles) {
            float age = (now - particle.born()) / 16f;
            float currentX = particle.x() + particle.vx() * age;
            float currentY = particle.y() + particle.vy() * age + 0.06f * age * age;
            int alpha = (int) (255f * (1f - (now - particle.born()) / 600f));
            context.fill((int) currentX, (int) currentY, (int) currentX + particle.size(), (int) currentY + particle.size(), Palette.withAlpha(particle.color(), Math.max(10, alpha)));
        }
    }


    /**
     * Lays out the bar from both ends. The coin block sits on the left, and the logo (plus a test
     * badge in test mode) on the right. Gems, rank badges and the zone multiplier then flow
     * rightward from a cursor, each one skipped or shortened with an ellipsis once space runs out.
     * The second line shows either the current game message with a pulsing icon or a hint.
     */
    public void renderStatusBar(GuiGraphicsExtractor context, int mouseX, int mouseY, int x, int y, int width, long now) {
        IdleMine.Save save = IdleMine.currentSave();
        IdleMine.MineZone zone = IdleMine.MINE_ZONES.get(save.mine);
        int barHeight = 28;
        UiHelper.drawDarkWoodPanel(context, x, y, width, barHeight);

        String coinText = IdleMine.formatNumber(save.coins);
        float coinScale = 1.2f;
        // The coin block is as wide as the amount at 1.2 scale plus 44 px, clamped between 110 px
        // and half the bar width, and it never drops below 110 px even on narrow bars. Example: a
        // width of 200 caps it at 110 px whatever the amount.
        int coinWidth = Math.clamp(36 + UiHelper.cartoonWidth(font, coinText, coinScale) + 8, 110, Math.max(110, width / 2));
        UiHelper.drawGoldFrame(context, x, y, coinWidth, barHeight);
        // The coin and the logo share this bobbing offset, a sine with an amplitude of 1.2 px and
        // a period of about 2.8 s.
        float bob = (float) Math.sin(now / 450.) * 1.2f;
        UiHelper.drawTexture(context, "ui_piece", x + 6, y + 4 + bob, 20f, 20f, 48, 48);
        UiHelper.drawCartoonText(context, font, coinText, x + 31, y + 4, 0xffffe27a, coinScale);
        context.text(font, "+" + IdleMine.formatNumber(IdleMine.totalRate()) + "/s", x + 31, y + 17, 0xff4a3010, false);
        if (isInside(mouseX, mouseY, x, y, coinWidth, barHeight)) {
            showTooltip(context, Component.literal(IdleMine.formatNumber(save.coins) + " pépites").withStyle(ChatFormatting.GOLD).append(Component.literal("\n+" + IdleMine.formatNumber(IdleMine.totalRate()) + " par seconde · " + IdleMine.formatNumber(IdleMine.clickValue()) + " par coup").withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
        }

        // 30 px at the right are kept for the logo, and test mode takes another 30 px for its
        // label.
        int rightEdge = x + width - 30;
        IdleMine.drawIcon(context, "logo", rightEdge + 3, y + 2 + bob, 24f);
        if (IdleMine.isTestMode()) {
            rightEdge -= 30;
            drawPanel(context, rightEdge, y + 9, 28, 10, 0xff1f7a5a);
            context.text(font, "TEST", rightEdge + (28 - font.width("TEST")) / 2, y + 10, 0xffffffff, false);
        }

        int leftStart = x + coinWidth + 8, rightLimit = rightEdge - 6, cursor = leftStart;
        IdleMine.drawIcon(context, "gem", cursor, y + 4, 10f);
        String gems = String.valueOf(save.gemBank);
        drawText(context, gems, cursor + 12, y + 5, 0xff7af0ff);
        if (isInside(mouseX, mouseY, cursor, y + 3, 14 + font.width(gems), 11)) {
            showTooltip(context, Component.literal("Gemmes à dépenser (familiers…)"), mouseX, mouseY);
        }
        cursor += 12 + font.width(gems) + 8;
        String badges = IdleMine.currentRankBadges();
        // Badges are prefixed with the chosen skin's symbol and drawn in idColor, so they match
        // the way the badge appears on the leaderboard. They are skipped when empty or when no
        // room is left.
        if (!badges.isEmpty() && cursor < rightLimit) {
            String text = ellipsize(IdleMine.findCosmetic(save.skin).symbol() + badges, rightLimit - cursor);
            drawText(context, text, cursor, y + 5, idColor(save.skin, save.ascensionsTotal));
            cursor += font.width(text) + 8;
        }
        if (cursor < rightLimit) {
            // The zone name and total multiplier take the remaining width. Hovering them shows
            // IdleMine.breakdownLines as a tooltip.
            String multiplierText = ellipsize(zone.name() + " ×" + IdleMine.formatDecimal(IdleMine.totalMultiplier()), rightLimit - cursor);
            drawText(context, multiplierText, cursor, y + 5, zone.color());
            if (isInside(mouseX, mouseY, cursor, y + 3, font.width(multiplierText), 11)) {
                MutableComponent tooltip = Component.literal("Multiplicateur de production").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
                for (String line : IdleMine.breakdownLines()) {
                    tooltip.append(Component.literal("\n" + line).withStyle(ChatFormatting.GRAY));
                }
                showTooltip(context, tooltip, mouseX, mouseY);
            }
        }

        String status = IdleMine.currentMessage();
        // Without a message, a hint is shown, with different text and colour while a boss is
        // present. With a message, its icon pulses between 0.88 and 1.12 scale around a fixed
        // centre, and the text, with its icon stripped, is indented 14 px.
        if (status.isEmpty()) {
            String hint = IdleMine.CURRENT_BOSS != null ? "Frappe le boss : clique sur lui !" : "Clique sur le bloc. Tes vrais blocs minés comptent aussi.";
            drawText(context, ellipsize(hint, rightLimit - leftStart), leftStart, y + 16, IdleMine.CURRENT_BOSS != null ? 0xffff8070 : 0xffc8b898);
        } else {
            float scale = 1f + (float) Math.sin(now / 150.) * 0.12f;
            IdleMine.drawIcon(context, iconKey(status), leftStart + 5 - 5f * scale, y + 20 - 5f * scale, 10f * scale);
            drawText(context, ellipsize(IdleMine.stripIcon(status), rightLimit - leftStart - 14), leftStart + 14, y + 16, 0xff5fe0ff);
        }
    }

    /**
     * Stacks one square slot per skill, then the active boosts, in the 30 px column. Each skill is
     * ready, cooling down or locked. Only ready skills glow and get a click area that calls
     * useSkill.
     */
    public void renderUpgradePanel(GuiGraphicsExtractor context, int mouseX, int mouseY, int x, int y, int width, int height) {
        UiHelper.drawDarkWoodPanel(context, x, y, width, height);
        int actionSize = width - 6, actionY = y + 5;
        long nowMillis = System.currentTimeMillis();
        for (int skillIndex = 0; skillIndex < IdleMine.SKILLS.size(); skillIndex++) {
            IdleMine.Skill skill = IdleMine.SKILLS.get(skillIndex);
            int slotX = x + 3;
            boolean unlocked = IdleMine.isSkillUnlocked(skillIndex);
            long cooldown = IdleMine.skillRemaining(skillIndex);
            boolean hovered = isInside(mouseX, mouseY, slotX, actionY, actionSize, actionSize);
            if (unlocked && cooldown <= 0) {
                // The glow's alpha oscillates between 20 and 120, and each skill's phase is offset
                // by its index.
                context.fill(slotX - 1, actionY - 1, slotX + actionSize + 1, actionY + actionSize + 1, Palette.withAlpha(0xffffe070, (int) (70.0 + 50.0 * Math.sin(nowMillis / 250. + skillIndex))));
            }
            UiHelper.drawSlot(context, slotX, actionY, actionSize, actionSize);
            if (!unlocked) {
                UiHelper.drawTexture(context, "ui_cadenas", slotX + 6, actionY + 6, actionSize - 12, actionSize - 12, 48, 48, 0xb0ffffff);
            } else if (cooldown > 0) {
                IdleMine.drawIconTinted(context, skill.icon(), slotX + 5, actionY + 5, actionSize - 10, 150);
                // The dark overlay covers the remaining fraction of the cooldown, measured from
                // the top, so it shrinks as the skill recharges.
                context.fill(slotX + 2, actionY + 2, slotX + actionSize - 2, actionY + 2 + (int) Math.round((actionSize - 4) * Math.clamp((double) cooldown / IdleMine.skillCooldown(skillIndex), 0.0, 1.0)), 0x99000000);
                // The remaining time is rounded up to whole seconds, shown in minutes under an
                // hour and in hours beyond that. Example: 61,000 ms gives 61 s, shown as 2m, while
                // 59,500 ms gives 60 s, shown as 1m.
                long seconds = (cooldown + 999) / 1000;
                String label = seconds < 60 ? seconds + "s" : seconds < 3600 ? (seconds + 59) / 60 + "m" : (seconds + 3599) / 3600 + "h";
                UiHelper.drawCartoonTextCentered(context, font, label, slotX + actionSize / 2f, actionY + actionSize - 9, 0xffffffff, 0.6f);
            } else {
                IdleMine.drawIcon(context, skill.icon(), slotX + 4, actionY + 4, actionSize - 8);
                if (hovered) {
                    context.fill(slotX + 2, actionY + 2, slotX + actionSize - 2, actionY + actionSize - 2, 0x30ffffff);
                }
                final int activateIndex = skillIndex;
                clickAreas.add(new HubBase.ClickArea(slotX, actionY, actionSize, actionSize, () -> IdleMine.useSkill(activateIndex)));
            }
            if (hovered) {
                showTooltip(context, Component.literal(skill.name()).withStyle(ChatFormatting.BOLD).append(Component.literal("\n" + skill.desc()).withStyle(ChatFormatting.GRAY)).append(Component.literal("\nRecharge : " + IdleMine.formatCountdown(IdleMine.skillCooldown(skillIndex)) + (unlocked ? "" : " · débloquée à la profondeur " + skill.unlock())).withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
            }
            actionY += actionSize + 3;
        }

        int previewY = actionY + 4;
        // Boosts are listed 22 px apart until the next one would pass the bottom of the column.
        // The remaining time shown is at least 1 s, so an expiring boost reads 1s rather than 0 or
        // a negative value.
        for (IdleMine.Boost boost : IdleMine.activeBoosts()) {
            if (previewY + 22 > y + height) {
                break;
            }
            IdleMine.drawIcon(context, boost.icon(), x + (width - 14) / 2f, previewY, 14f);
            long remaining = Math.max(1, (boost.until() - nowMillis) / 1000);
            UiHelper.drawCartoonTextCentered(context, font, remaining + "s", x + width / 2f, previewY + 14, 0xffa0f0ff, 0.55f);
            if (isInside(mouseX, mouseY, x, previewY, width, 20)) {
                showTooltip(context, Component.literal(boost.name() + " ×" + IdleMine.formatDecimal(boost.mult()) + " · " + remaining + " s").withStyle(ChatFormatting.AQUA), mouseX, mouseY);
            }
            previewY += 22;
        }
    }

    /**
     * Adds up the next n pickaxe prices, starting from the current price. Each following price is
     * the previous one times 1.6, rounded up, which is the same step maxAffordable uses. Example:
     * a price of 10 and n = 3 give 10 + 16 + 26 = 52; n = 0 gives 0.
     */
    public static double totalCost(int n) {
        double cost = IdleMine.pickaxeCost(), total = 0;
        for (int i = 0; i < n; i++) {
            total += cost;
            cost = Math.ceil(cost * 1.6);
        }
        return total;
    }

    /**
     * Counts how many pickaxe levels the current coins pay for in a row, using the same 1.6 step
     * as totalCost and at most 2000 iterations. Example: 60 coins at a price of 10 buy levels
     * costing 10, 16 and 26, leaving 8, so the result is 3.
     */
    public static int maxAffordable() {
        double coins = IdleMine.currentSave().coins, cost = IdleMine.pickaxeCost();
        int n = 0;
        while (n < 2000 && coins >= cost) {
            coins -= cost;
            cost = Math.ceil(cost * 1.6);
            n++;
        }
        return n;
    }

    /**
     * Draws a themed buy button with its label at 0.8 scale. When cost is not negative, a coin
     * icon and the cost, cut to fit, are drawn below; a negative cost hides that line. The click
     * area is added only when the button is enabled, so disabled buttons ignore clicks.
     */
    public void drawBuyButton(GuiGraphicsExtractor c, int mx, int my, int x, int y, int w, int h, String label,
            double cost, boolean enabled, Runnable run) {
        UiHelper.drawButton(c, x, y, w, h, enabled ? 0 : 2, enabled && isInside(mx, my, x, y, w, h));
        UiHelper.drawCartoonTextCentered(c, font, label, x + w / 2f, y + 4, enabled ? -1 : -2565928, .8f);
        if (cost >= 0) {
            String cs = font.plainSubstrByWidth(IdleMine.formatNumber(cost), w - 14);
            int cw = font.width(cs) + 9, left = x + (w - cw) / 2;
            UiHelper.drawTexture(c, "ui_piece", left, y + h - 12, 7, 7, 48, 48);
            c.text(font, cs, left + 9, y + h - 12, enabled ? -3424 : -3618616, true);
        }
        if (enabled)
            clickAreas.add(new HubBase.ClickArea(x, y, w, h, run));
    }

    /**
     * Draws one small upgrade slot. An index out of range for either the shop list or the save's
     * flags draws nothing. The slot shows a tick when owned, the upgrade label (or the icon named
     * after a leading '@') when it can be unlocked, and a padlock otherwise. A pulsing border and
     * a click area appear only when the item can be bought right now.
     */
    public void drawShopItem(GuiGraphicsExtractor c, int mx, int my, int x, int y, int s, int i, String upgrade) {
        IdleMine.Save save = IdleMine.currentSave();
        if (i < 0 || i >= IdleMine.SHOP.size() || i >= save.shop.length)
            return;
        IdleMine.ShopItem item = IdleMine.SHOP.get(i);
        boolean owned = save.shop[i], available = IdleMine.shopCanUnlock(i);
        double cost = IdleMine.shopCost(i);
        boolean buyable = !owned && available && save.coins >= cost;
        boolean hover = isInside(mx, my, x, y, s, s);
        if (buyable)
            c.fill(x - 1, y - 1, x + s + 1, y + s + 1,
                    Palette.withAlpha(-8080, (int) (110 + 80 * Math.sin(System.currentTimeMillis() / 220.0 + i))));
        UiHelper.drawSlot(c, x, y, s, s);
        if (owned) {
            UiHelper.drawTexture(c, "ui_coche", x + 1, y + 1, s - 2, s - 2, 32, 32);
        } else if (available) {
            if (upgrade.startsWith("@"))
                IdleMine.drawIcon(c, upgrade.substring(1), x + 2, y + 2, s - 4);
            else
                UiHelper.drawCartoonTextCentered(c, font, upgrade, x + s / 2f, y + s / 2f - 2.5f,
                        buyable ? -7558 : -3096416, .55f);
        } else {
            UiHelper.drawTexture(c, "ui_cadenas", x + 2, y + 2, s - 4, s - 4, 48, 48, -1862270977);
        }
        if (hover) {
            MutableComponent tip = Component.literal(item.name())
                    .withStyle(ChatFormatting.BOLD, owned ? ChatFormatting.GREEN : ChatFormatting.GOLD)
                    .append(Component.literal("\n" + item.desc()).withStyle(ChatFormatting.GRAY));
            if (owned) {
                tip.append(Component.literal("\nAcheté").withStyle(ChatFormatting.GREEN));
            } else {
                tip.append(Component.literal("\nPrix : " + IdleMine.formatNumber(cost) + " pépites")
                        .withStyle(save.coins >= cost ? ChatFormatting.YELLOW : ChatFormatting.RED));
                // For a locked item, the requirement is either the owned count of its worker
                // against item.need(), or, for items with worker() < 0, manual clicks plus really
                // mined blocks against need().
                if (!available) {
                    String need = item.worker() >= 0
                            ? save.workers[item.worker()] + " / " + item.need() + " "
                            + IdleMine.WORKER_TYPES.get(item.worker()).name().toLowerCase(Locale.ROOT)
                            : IdleMine.formatNumber(save.clicks + save.realBlocks) + " / "
                            + IdleMine.formatNumber(item.need()) + " coups";
                    tip.append(Component.literal("\nIl faut " + need).withStyle(ChatFormatting.DARK_GRAY));
                } else if (buyable) {
                    tip.append(Component.literal("\nClique pour l'acheter").withStyle(ChatFormatting.GREEN));
                }
            }
            showTooltip(c, tip, mx, my);
        }
        if (buyable)
            clickAreas.add(new HubBase.ClickArea(x, y, s, s, () -> IdleMine.buyShopItem(i)));
    }

    /**
     * Draws, top to bottom, the buy-multiplier pills and the optional auto-buy toggle, the pickaxe
     * row, an optional next-zone row, one 41 px row per unlocked worker type, and a closing note.
     * buyMultiplier is instance state: the pills set it and every buy row reads it.
     */
    public int drawMineTab(GuiGraphicsExtractor c, int mx, int my, int y, long t) {
        IdleMine.Save save = IdleMine.currentSave();
        IdleMine.MineZone zone = IdleMine.MINE_ZONES.get(save.mine);
        int left = contentX, width = contentWidth;
        // The share prompt appears only while the player has not answered (share is null), and
        // only after the first prestige or ascension.
        if (save.share == null && save.prestigesTotal + save.ascensionsTotal > 0)
            y = drawShareConsent(c, mx, my, y);
        UiHelper.drawCartoonText(c, font, "Acheter", left + 1, y + 4, -991816, .8f);
        int px = left + 6 + UiHelper.cartoonWidth(font, "Acheter", .8f);
        // -1 stands for MAX. Clicking a pill stores its value in buyMultiplier, which the buy rows
        // below read.
        for (int n : new int[]{1, 10, 25, 100, -1}) {
            String lbl = n < 0 ? "MAX" : "×" + n;
            int pw = UiHelper.cartoonWidth(font, lbl, .75f) + 12;
            boolean sel = buyMultiplier == n, h2 = isInside(mx, my, px, y, pw, 15);
            UiHelper.drawNineSlice(c, sel ? "ui_pilule_on" : "ui_pilule", px, y, pw, 15, 64, 40, 14, .3f,
                    sel ? -1 : (h2 ? -2043728 : -4677512));
            UiHelper.drawCartoonTextCentered(c, font, lbl, px + pw / 2f, y + 4, -1, .75f);
            clickAreas.add(new HubBase.ClickArea(px, y, pw, 15, () -> buyMultiplier = n));
            px += pw + 3;
        }
        // The auto-buy pill appears once the first constellation upgrade has a level. It is
        // aligned to the right and left out of that frame when it would overlap the multiplier
        // pills.
        if (save.constel[0] > 0) {
            String lbl = "Auto : " + (save.autoBuy ? "oui" : "non");
            int pw = font.width(lbl) + 18, px2 = left + width - pw;
            if (px2 > px + 2) {
                boolean h2 = isInside(mx, my, px2, y, pw, 15);
                UiHelper.drawNineSlice(c, save.autoBuy ? "ui_pilule_on" : "ui_pilule", px2, y, pw, 15, 64, 40, 14,
                        .3f, save.autoBuy ? -1 : (h2 ? -2043728 : -4677512));
                IdleMine.drawIcon(c, "c_auto", px2 + 3, y + 2.5f, 10);
                c.text(font, lbl, px2 + 15, y + 4, -12966896, false);
                clickAreas.add(new HubBase.ClickArea(px2, y, pw, 15, () -> save.autoBuy = !save.autoBuy));
                if (h2)
                    showTooltip(c, Component.literal("Achat automatique des mineurs (Constellation)"), mx, my);
            }
        }
        y += 19;
        // Each row has a 58 px buy button at the left and a 34 px icon slot at the right, with
        // text between them. Example: left 0 and width 300 give btnX 3, iconX 263, textX 67 and
        // textW 191.
        int btnX = left + 3, iconX = left + width - 34 - 3, textX = btnX + 58 + 6;
        int textW = iconX - 5 - textX;
        UiHelper.drawParchment(c, left, y, width, 38, -1);
        boolean challenge = IdleMine.isChallengeActive(IdleMine.CHALLENGE_BARE_HANDS);
        int max = maxAffordable();
        // With MAX selected, the label shows at least one level even when none is affordable. In
        // that case the enabled flag depends on max > 0 rather than on the price shown.
        int qty = buyMultiplier < 0 ? Math.max(1, max) : buyMultiplier;
        double pickCost = totalCost(qty);
        // The click action recomputes maxAffordable at click time, because the coin total may
        // differ from when the row was drawn. During the bare-hands challenge the button reads
        // BLOQUÉE, hides its cost and is disabled.
        drawBuyButton(c, mx, my, btnX, y + 3, 58, 32, challenge ? "BLOQUÉE" : "NIV +" + qty,
                challenge ? -1 : pickCost, !challenge && (buyMultiplier < 0 ? max > 0 : save.coins >= pickCost),
                () -> IdleMine.buyPickaxes(buyMultiplier < 0 ? maxAffordable() : buyMultiplier));
        UiHelper.drawSlot(c, iconX, y + 2, 34, 34);
        // The sprite for the displayed level (pickaxe + 1) drives both the icon and the name. The
        // name is looked up by the sprite key's last character read as a digit, so each key
        // returned by pickaxeSprite must end in a digit that indexes PICKAXE_NAMES.
        String tex = UiHelper.pickaxeSprite(save.pickaxe + 1);
        if (challenge)
            IdleMine.drawIcon(c, "lock", iconX + 5, y + 7, 24);
        else
            IdleMine.drawIcon(c, tex, iconX + 2, y + 4, 30);
        String pickName = UiHelper.PICKAXE_NAMES[tex.charAt(tex.length() - 1) - '0'];
        String levelStr = "Niv. " + (save.pickaxe + 1);
        int lvlW = UiHelper.cartoonWidth(font, levelStr, .75f);
        String name = UiHelper.truncateWithEllipsis(font, pickName, textW - lvlW - 6, .9f);
        UiHelper.drawCartoonText(c, font, name, textX, y + 4, -1, .9f);
        UiHelper.drawCartoonText(c, font, levelStr,
                textX + UiHelper.cartoonWidth(font, name, .9f) + 5, y + 5, -10406, .75f);
        if (isInside(mx, my, iconX, y + 2, 34, 34))
            showTooltip(c, Component.literal(pickName).withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(
                                    "\nLa pioche change d'aspect aux niveaux 10, 20, 30, 45 et 60.")
                            .withStyle(ChatFormatting.GRAY)), mx, my);
        c.text(font, ellipsize(IdleMine.formatNumber(IdleMine.clickValue()) + " par coup", textW), textX, y + 15, -10864102,
                false);
        int sx = textX;
        // Shop items with no worker belong to the pickaxe. They are laid out 13 px apart under the
        // text, and the row stops when the next 11 px slot would pass the text area.
        for (int i = 0; i < IdleMine.SHOP.size(); i++) {
            if (IdleMine.SHOP.get(i).worker() >= 0)
                continue;
            if (sx + 12 > textX + textW)
                break;
            drawShopItem(c, mx, my, sx, y + 25, 11, i, "@u_pioche");
            sx += 13;
        }
        y += 41;
        // When zoneChangesAllowed is true, the only row here is the padlock note, shown at mine
        // index 3 while constel[3] is 0. Otherwise a row to buy the next zone appears while
        // save.mine is below maxMineIndex, and the same kind of padlock note appears at index 3
        // once no further zone can be bought.
        if (IdleMine.zoneChangesAllowed()) {
            if (save.mine == 3 && save.constel[3] == 0) {
                UiHelper.drawParchment(c, left, y, width, 22, -3621720);
                UiHelper.drawTexture(c, "ui_cadenas", left + 6, y + 4, 14, 14, 48, 48);
                c.text(font, ellipsize("Zone suivante, le Néant : à débloquer dans la Constellation", width - 30), left + 24,
                        y + 7, -10864102, false);
                y += 25;
            }
        } else if (save.mine < IdleMine.maxMineIndex(save)) {
            IdleMine.MineZone nextMine = IdleMine.MINE_ZONES.get(save.mine + 1);
            double cost = IdleMine.zoneCost(save.mine + 1);
            UiHelper.drawParchment(c, left, y, width, 38, -726320);
            drawBuyButton(c, mx, my, btnX, y + 3, 58, 32, "OUVRIR", cost, save.coins >= cost, IdleMine::buyNextZone);
            UiHelper.drawSlot(c, iconX, y + 2, 34, 34);
            // The zone key index is clamped to the last entry, so a next index past the end of
            // ZONE_KEYS still picks an image.
            UiHelper.drawTexture(c, "ile_" + IdleMine.ZONE_KEYS[Math.min(save.mine + 1, IdleMine.ZONE_KEYS.length - 1)], iconX + 2, y + 6, 30, 23.4375f, 512, 400);
            UiHelper.drawCartoonText(c, font, UiHelper.truncateWithEllipsis(font, nextMine.name(), textW, .9f), textX, y + 4, -1, .9f);
            c.text(font, ellipsize("Production ×" + IdleMine.formatDecimal(nextMine.mult()) + " (au lieu de ×"
                    + IdleMine.formatDecimal(zone.mult()) + ")", textW), textX, y + 15, -10864102, false);
            c.text(font, ellipsize("Nouvelle mine, nouveau décor", textW), textX, y + 26, -7706038, false);
            y += 41;
        } else if (save.mine == 3 && save.constel[3] == 0) {
            UiHelper.drawParchment(c, left, y, width, 22, -3621720);
            UiHelper.drawTexture(c, "ui_cadenas", left + 6, y + 4, 14, 14, 48, 48);
            c.text(font, ellipsize("Mine suivante : à débloquer dans la Constellation", width - 30), left + 24, y + 7,
                    -10864102, false);
            y += 25;
        }
        // These are the upgrade slot labels for each worker. Season three adds a fourth tier, and
        // drawShopItem draws entries starting with '@' as icons.
        String[] slots = IdleMine.isSeasonThree() ? new String[]{"×2", "×2", "@star", "@u_synergie"}
                : new String[]{"×2", "×2", "×3"};
        for (int i = 0; i < IdleMine.WORKER_TYPES.size(); i++) {
            if (!IdleMine.isWorkerUnlocked(i))
                continue;
            IdleMine.WorkerType worker = IdleMine.WORKER_TYPES.get(i);
            int idx = i, count = save.workers[i];
            double workerCost = IdleMine.nextWorkerCost(i);
            // For the first 8 worker types, a type whose predecessor is also unowned stays hidden
            // until total earnings reach 30% of its base cost. The break also hides every later
            // type. Example: a base cost of 1000 with 250 earned hides it, and 300 earned shows
            // it. Type 0 is never hidden by this rule because of the i > 0 check.
            if (i < 8 && count == 0 && i > 0 && save.workers[i - 1] == 0
                    && save.totalEarned < worker.baseCost() * .3)
                break;
            // Type 8 gets its own background and name colour. A type that is unowned and
            // unaffordable is drawn tinted on a dimmer parchment.
            boolean special = i == 8, unowned = count == 0 && save.coins < workerCost;
            int bg = special ? -5728 : (unowned ? -3161170 : -1);
            UiHelper.drawParchment(c, left, y, width, 38, bg);
            int available = IdleMine.maxAffordable(i);
            int wqty = buyMultiplier < 0 ? Math.max(1, available) : buyMultiplier;
            // A single unit uses nextWorkerCost directly, while larger quantities ask
            // workerCostFor for the combined price.
            double wcost = wqty == 1 ? workerCost : IdleMine.workerCostFor(i, wqty);
            drawBuyButton(c, mx, my, btnX, y + 3, 58, 32, "NIV +" + wqty, wcost,
                    buyMultiplier < 0 ? available > 0 : save.coins >= wcost,
                    () -> IdleMine.buyWorkers(idx, buyMultiplier < 0 ? IdleMine.maxAffordable(idx) : buyMultiplier));
            UiHelper.drawSlot(c, iconX, y + 2, 34, 34);
            // Owned workers bob with a phase offset per index, so the icons do not move in step.
            float bob = count > 0 ? (float) Math.sin(t / 350.0 + i * 1.3) * .8f : 0;
            if (unowned)
                IdleMine.drawIconTinted(c, "w_" + IdleMine.WORKER_KEYS[i], iconX + 2, y + 4 + bob, 30, 200);
            else
                IdleMine.drawIcon(c, "w_" + IdleMine.WORKER_KEYS[i], iconX + 2, y + 4 + bob, 30);
            String lvl = "Niv. " + count, nm = worker.name();
            lvlW = UiHelper.cartoonWidth(font, lvl, .75f);
            name = UiHelper.truncateWithEllipsis(font, nm, textW - lvlW - 6, .9f);
            UiHelper.drawCartoonText(c, font, name, textX, y + 4, special ? -8070 : -1, .9f);
            UiHelper.drawCartoonText(c, font, lvl, textX + UiHelper.cartoonWidth(font, name, .9f) + 5, y + 5,
                    count > 0 ? -10406 : -2570072, .75f);
            double each = IdleMine.workerProduction(i), total = each * count, totalRate = IdleMine.totalRate();
            // The worker's share of total production is rounded to a whole percent and left out
            // when totalRate is 0. Example: 25/s out of 100/s shows 25 %.
            String infoText = count > 0
                    ? IdleMine.formatNumber(total) + "/s" + (totalRate > 0 ? " (" + Math.round(total * 100 / totalRate) + " %)" : "")
                    + " · " + IdleMine.formatNumber(each) + " chacun"
                    : IdleMine.formatNumber(each) + "/s chacun";
            c.text(font, ellipsize(infoText, textW), textX, y + 15, count > 0 ? -13669857 : -10864102, false);
            int itemX = textX;
            for (int j = 0; j < slots.length; j++) {
                // shopIndex returns a negative value when this worker has no item for that tier.
                // Such slots are skipped without leaving a gap.
                int si = IdleMine.shopIndex(i, j);
                if (si < 0) continue;
                drawShopItem(c, mx, my, itemX, y + 25, 11, si, slots[j]);
                itemX += 13;
            }
            int nextMilestone = IdleMine.nextMilestone(i);
            // The next-milestone hint is drawn only for owned workers, and only when 20 px remain
            // after the upgrade slots.
            if (count > 0 && nextMilestone > 0 && itemX + 20 < textX + textW)
                c.text(font, "→ " + nextMilestone, itemX + 3, y + 27, -8758624, false);
            if (isInside(mx, my, textX, y, textW, 24)) {
                MutableComponent detail = Component.literal(worker.name()).withStyle(ChatFormatting.BOLD)
                        .append(Component.literal("\n" + worker.desc()).withStyle(ChatFormatting.GRAY))
                        .append(Component.literal("\nBase : " + IdleMine.formatNumber(worker.baseRate()) + "/s"
                                + " · bonus ×" + IdleMine.formatDecimal(IdleMine.totalMultiplier() * IdleMine.workerRate(i)) + " = "
                                + IdleMine.formatNumber(each) + "/s chacun").withStyle(ChatFormatting.YELLOW));
                if (IdleMine.workerRate(i) > 1)
                    detail.append(Component.literal("\nPaliers et améliorations : ×" + IdleMine.formatDecimal(IdleMine.workerRate(i))).withStyle(ChatFormatting.LIGHT_PURPLE));
                if (nextMilestone > 0)
                    detail.append(Component.literal("\nPalier suivant : " + nextMilestone + " exemplaires").withStyle(ChatFormatting.LIGHT_PURPLE));
                if (count > 0)
                    detail.append(Component.literal("\n" + count + " × " + IdleMine.formatNumber(each) + " = " + IdleMine.formatNumber(total) + "/s").withStyle(ChatFormatting.GREEN));
                showTooltip(c, detail, mx, my);
            }
            y += 41;
        }
        y += 3;
        // The closing note shows the current offline cap from IdleMine.offlineHours.
        y += drawWrapped(c, "Jeu fermé, tes mineurs continuent " + IdleMine.formatDecimal(IdleMine.offlineHours())
                + " h maximum. Besoin d'aide ? Onglet « ? ».", left, y, width, -3294312, 0) + 6;
        return y;
    }

    /**
     * Overload for tabs that manage their own scroll region. It trims the click areas added since
     * firstArea to the band from top to bot, in the same way renderIdleScreen does. It then sets
     * the scroll range from the total content height and draws the bar 2 px to the right of the
     * content column. Example: a total of 400 in a 250 px band gives maxListScroll 150.
     */
    @Override
    public void drawScrollbar(GuiGraphicsExtractor c, int firstArea, int top, int bot, int total) {
        // Clip the click areas added since index firstArea to the visible band.
        for (int i = clickAreas.size() - 1; i >= firstArea; i--) {
            HubBase.ClickArea r = clickAreas.get(i);
            int rt = Math.max(r.y(), top), rb = Math.min(r.y() + r.h(), bot);
            if (rb <= rt)
                clickAreas.remove(i);
            else if (rt != r.y() || rb != r.y() + r.h())
                clickAreas.set(i, new HubBase.ClickArea(r.x(), rt, r.w(), rb - rt, r.run()));
        }
        maxListScroll = Math.max(0, total - (bot - top));
        listScroll = Math.clamp(listScroll, 0, maxListScroll);
        drawScrollbar(c, contentX + contentWidth + 2, top, bot - top, listScroll, maxListScroll);
    }

    /**
     * A 46 px card followed by 6 px of spacing, hence the return value y + 52. Both buttons pass
     * the answer to IdleOnline.setShared, and drawMineTab shows this card only while save.share is
     * null.
     */
    public int drawShareConsent(GuiGraphicsExtractor c, int mx, int my, int y) {
        Palette p = currentTheme();
        drawPanel(c, contentX, y, contentWidth, 46, p.panelColor);
        c.fill(contentX, y + 4, contentX + 2, y + 42, -3563265);
        IdleMine.drawIcon(c, "star", contentX + 8, y + 6, 12);
        drawComponent(c, Component.literal("Montrer ton rang aux autres joueurs du mod ?").withStyle(ChatFormatting.BOLD),
                contentX + 24, y + 7, p.titleColor);
        drawClampedText(c, "Ton badge ✦/✧ apparaît devant ton pseudo dans leur chat et leur liste Tab. "
                + "Seuls ton pseudo et ton rang sont envoyés au site du mod.",
                contentX + 8, y + 20, contentWidth - 130, p.textColor, 2);
        int bx = contentX + contentWidth - 112;
        drawButton(c, bx, y + 14, 50, 18, "Oui", isInside(mx, my, bx, y + 14, 50, 18), true,
                () -> IdleOnline.setShared(true), clickAreas);
        drawButton(c, bx + 56, y + 14, 50, 18, "Non", isInside(mx, my, bx + 56, y + 14, 50, 18), false,
                () -> IdleOnline.setShared(false), clickAreas);
        return y + 52;
    }

    /**
     * Card height is 22 px plus 10 px per body line, with the line count clamped to 1..3 to match
     * the 3-line cap passed to drawWrapped. Example: a body that wraps to 5 lines gives a 52 px
     * card. The background is the panel colour mixed 20% toward fill, and the next free y is 6 px
     * below the card.
     */
    public int drawNotice(GuiGraphicsExtractor c, int y, String icon, String title, String body, int fill) {
        Palette p = currentTheme();
        int h = 22 + Math.max(1, Math.min(3, font.split(FormattedText.of(body), contentWidth - 40).size())) * 10;
        drawPanel(c, contentX, y, contentWidth, h, Palette.mix(p.panelColor, fill, .2f));
        // In the IDLE palette the icon is larger and the title uses cartoon text. In other themes
        // a smaller icon and a bold component title are used.
        if (Palette.current == Palette.IDLE) {
            // Thème IDLE : grande icône à gauche.
            IdleMine.drawIcon(c, icon, contentX + 5, y + (h - 24) / 2f, 24);
            UiHelper.drawCartoonText(c, font, UiHelper.truncateWithEllipsis(font, title, contentWidth - 40, .9f),
                    contentX + 32, y + 5, -7558, .9f);
        } else {
            IdleMine.drawIcon(c, icon, contentX + 8, y + (h - 18) / 2f, 18);
            drawComponent(c, Component.literal(ellipsize(title, contentWidth - 40)).withStyle(ChatFormatting.BOLD),
                    contentX + 32, y + 5, p.titleColor);
        }
        drawWrapped(c, body, contentX + 32, y + 17, contentWidth - 40, p.textColor, 3);
        return y + h + 6;
    }

    // Mine panels: shop, daily quests, the Halloween shop and the travelling merchant.
    /** Draws text wrapped to at most two lines, ending the second with an ellipsis when more would follow. */
    public void drawTwoLines(GuiGraphicsExtractor g, String text, int x, int y, int width, int color) {
        // The second line is rebuilt only when more lines follow it. Its code points are copied
        // into a plain string, which drops any styling, and an ellipsis is appended before
        // ellipsize trims it to the width.
        List<FormattedCharSequence> lines = font.split(FormattedText.of(text), width);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            if (i == 1 && lines.size() > 2) {
                StringBuilder sb = new StringBuilder();
                lines.get(1).accept((index, style, codePoint) -> {
                    sb.appendCodePoint(codePoint);
                    return true;
                });
                drawText(g, ellipsize(sb + "…", width), x, y + 10, color);
            } else {
                g.text(font, lines.get(i), x, y + i * 10, color, currentTheme().textShadow);
            }
        }
    }

    /**
     * Splits unbought items into those whose requirement is met (ready) and those still locked
     * (soon), and sorts both by cost. Items tied to a worker type that is not yet unlocked are
     * left out entirely, and at most five locked items are listed.
     */
    public int renderShop(GuiGraphicsExtractor g, int mx, int my, int y) {
        Palette p = currentTheme();
        IdleMine.Save s = IdleMine.currentSave();
        int owned = 0;
        // Counts the true flags in the save's shop array for the notice's bought/total figure.
        for (boolean bought : s.shop) if (bought) owned++;
        y = drawNotice(g, y, "nugget", "Boutique", "Améliorations achetées une fois par partie (remises à zéro au prestige) · "
                + owned + " / " + IdleMine.SHOP.size(), -10406);
        // items that can be bought now, and those still locked ("Bientôt")
        List<Integer> ready = new ArrayList<>();
        List<Integer> soon = new ArrayList<>();
        for (int i = 0; i < IdleMine.SHOP.size(); i++) {
            if (!s.shop[i]) {
                IdleMine.ShopItem it = IdleMine.SHOP.get(i);
                if (it.worker() < 0 || IdleMine.isWorkerUnlocked(it.worker())) {
                    if (IdleMine.shopCanUnlock(i)) ready.add(i); else soon.add(i);
                }
            }
        }
        // List.sort is stable, so items with equal costs keep their shop order.
        ready.sort((a, b) -> Double.compare(IdleMine.shopCost(a), IdleMine.shopCost(b)));
        soon.sort((a, b) -> Double.compare(IdleMine.shopCost(a), IdleMine.shopCost(b)));
        if (ready.isEmpty()) {
            // The hint lists the worker counts that unlock items; with four tiers the list
            // includes 100.
            y += drawWrapped(g, "Rien à acheter pour l'instant : embauche plus de mineurs ("
                    + (IdleMine.shopTiers == 4 ? "10, 50, 100, 150" : "10, 50, 150") + ") ou donne plus de coups de pioche.",
                    contentX, y, contentWidth, p.mutedTextColor, 0) + 6;
        }
        for (Integer i : ready) y = drawOfferRow(g, mx, my, y, i, true);
        if (!soon.isEmpty()) {
            drawComponent(g, Component.literal("Bientôt").withStyle(ChatFormatting.BOLD), contentX, y + 2, p.mutedTextColor);
            y += 14;
            for (int i = 0; i < Math.min(5, soon.size()); i++) y = drawOfferRow(g, mx, my, y, soon.get(i), false);
        }
        return y + 4;
    }

    /**
     * Draws one 26 px offer row plus a 4 px gap. When ok is true the row shows the description and
     * a buy button enabled by the coin total. Otherwise it shows a tinted icon, the requirement
     * progress and a plain price.
     */
    public int drawOfferRow(GuiGraphicsExtractor g, int mx, int my, int y, int i, boolean ok) {
        Palette p = currentTheme();
        IdleMine.Save s = IdleMine.currentSave();
        IdleMine.ShopItem it = IdleMine.SHOP.get(i);
        drawPanel(g, contentX, y, contentWidth, 26, p.panelColor);
        String ic = it.worker() >= 0 ? "w_" + IdleMine.WORKER_KEYS[it.worker()] : "pickaxe";
        if (ok) IdleMine.drawIcon(g, ic, contentX + 4, y + 4, 18); else IdleMine.drawIconTinted(g, ic, contentX + 4, y + 4, 18, 120);
        drawComponent(g, Component.literal(ellipsize(it.name(), contentWidth - 160)).withStyle(ChatFormatting.BOLD), contentX + 28, y + 4, ok ? p.titleColor : p.mutedTextColor);
        String req = it.worker() >= 0 ? s.workers[it.worker()] + " / " + it.need() + " " + IdleMine.WORKER_TYPES.get(it.worker()).name().toLowerCase(Locale.ROOT)
                : IdleMine.formatNumber(s.clicks + s.realBlocks) + " / " + IdleMine.formatNumber(it.need()) + " coups";
        drawText(g, ellipsize(ok ? it.desc() : "Il faut " + req, contentWidth - 160), contentX + 28, y + 15, p.mutedTextColor);
        int bx = contentX + contentWidth - 116; double cost = IdleMine.shopCost(i);
        if (ok) drawActionButton(g, bx, y + 5, 110, 16, "nugget", IdleMine.formatNumber(cost), isInside(mx, my, bx, y + 5, 110, 16), s.coins >= cost, () -> IdleMine.buyShopItem(i));
        else drawText(g, IdleMine.formatNumber(cost), contentX + contentWidth - 8 - font.width(IdleMine.formatNumber(cost)), y + 9, p.mutedTextColor);
        return y + 30;
    }

    /**
     * Draws a notice with the current streak or the streak rule, one 30 px row per daily quest, a
     * countdown to new quests, three chest boxes, and the message from the last opened chest.
     */
    public int renderQuests(GuiGraphicsExtractor g, int mx, int my, int y, long now) {
        Palette p = currentTheme();
        IdleMine.Save s = IdleMine.currentSave();
        y = drawNotice(g, y, "scroll", "Quêtes du jour", DailyQuests.isStreakActive() && s.streak > 0
                ? "Série : " + s.streak + " jour" + (s.streak > 1 ? "s" : "") + " (production ×" + IdleMine.formatDecimal(DailyQuests.streakMultiplier()) + ")"
                : "Finis les 3 quêtes chaque jour pour une série (+5 % de production par jour, 10 max).", -2056144);
        List<IdleMine.Quest> quests = DailyQuests.quests();
        for (int i = 0; i < quests.size(); i++) {
            IdleMine.Quest q = quests.get(i); boolean ready = DailyQuests.isComplete(q);
            drawPanel(g, contentX, y, contentWidth, 30, q.claimed ? Palette.mix(p.panelColor, -10432416, 0.15f) : p.panelColor);
            IdleMine.drawIcon(g, q.claimed ? "trophy" : "scroll", contentX + 6, y + 7, 14);
            drawText(g, ellipsize(DailyQuests.describeQuest(q), contentWidth - 150), contentX + 26, y + 5, q.claimed ? -7348081 : p.titleColor);
            // drawProgressBar clamps the ratio, so progress past the target still draws a full
            // bar.
            drawProgressBar(g, contentX + 26, y + 18, contentWidth - 150, q.progress / q.target, ready ? -9447313 : -2052032);
            String pg = IdleMine.formatNumber(q.progress) + " / " + IdleMine.formatNumber(q.target);
            drawText(g, pg, contentX + contentWidth - 124 - font.width(pg), y + 5, p.mutedTextColor);
            int bx = contentX + contentWidth - 116; final int qi = i;
            // A claimed quest shows a status text. Otherwise the button is enabled only when the
            // quest is complete, and its icon is the quest's chest type.
            if (q.claimed) drawText(g, "✔ Récupérée", bx + 20, y + 11, -8724358);
            else drawActionButton(g, bx, y + 7, 110, 16, DailyQuests.CHEST_IDS[q.chest], ready ? "Récupérer" : "En cours", isInside(mx, my, bx, y + 7, 110, 16), ready, () -> DailyQuests.claimQuest(qi));
            if (isInside(mx, my, bx, y + 7, 110, 16) && !q.claimed) showTooltip(g, Component.literal("Récompense : " + DailyQuests.CHEST_NAMES[q.chest].toLowerCase(Locale.ROOT) + " et une gemme"), mx, my);
            y += 34;
        }
        // The countdown runs from now to the start of tomorrow, both in the default time zone.
        drawText(g, "Nouvelles quêtes dans " + IdleMine.formatCountdown(Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atStartOfDay()).toMillis())
                + " · record de série : " + s.bestStreak + " jours", contentX, y + 2, p.mutedTextColor);
        y += 18; drawComponent(g, Component.literal("Coffres").withStyle(ChatFormatting.BOLD), contentX, y, p.titleColor); y += 14;
        // Three equal boxes with 4 px gaps. The open action records the returned message, the
        // chest sprite and the time only when openChest returns a non-null result.
        int boxW = (contentWidth - 8) / 3;
        for (int c = 0; c < 3; c++) {
            int cx = contentX + c * (boxW + 4); int have = s.chests[c];
            drawPanel(g, cx, y, boxW, 50, have > 0 ? Palette.mix(p.panelColor, c == 2 ? -16320 : c == 1 ? -12541697 : -5210032, 0.2f) : p.panelColor);
            float bob = have > 0 ? (float) Math.sin(now / 300.0 + c) * 1.2f : 0;
            if (have > 0) IdleMine.drawIcon(g, DailyQuests.CHEST_IDS[c], cx + 6, y + 6 + bob, 20);
            else IdleMine.drawIconTinted(g, DailyQuests.CHEST_IDS[c], cx + 6, y + 6, 20, 110);
            drawText(g, ellipsize(DailyQuests.CHEST_NAMES[c], boxW - 34), cx + 30, y + 6, p.titleColor);
            drawText(g, "×" + have, cx + 30, y + 17, have > 0 ? -8070 : p.mutedTextColor);
            final int chest = c;
            drawActionButton(g, cx + 4, y + 30, boxW - 8, 16, "", "Ouvrir", isInside(mx, my, cx + 4, y + 30, boxW - 8, 16), have > 0, () -> {
                String opened = DailyQuests.openChest(chest);
                if (opened != null) { idleMessage = opened; chestSprite = DailyQuests.CHEST_IDS[chest]; chestAnimStart = System.currentTimeMillis(); }
            });
        }
        y += 56;
        // The opened chest's message stays visible for 8,000 ms after chestAnimStart.
        if (!idleMessage.isEmpty() && now - chestAnimStart < 8000) { IdleMine.drawIcon(g, chestSprite, contentX, y - 1, 10); y += drawWrapped(g, idleMessage, contentX + 14, y, contentWidth - 14, -8070, 0) + 4; }
        return y + drawWrapped(g, "Coffres : quêtes du jour, boss (souvent), filons et cristaux (parfois). Dedans : pépites, gemmes, éclats et styles de badge.", contentX, y, contentWidth, p.mutedTextColor, 0) + 6;
    }

    public int renderHalloween(GuiGraphicsExtractor g, int mx, int my, int y, long now) {
        Palette p = currentTheme(); IdleMine.Save s = IdleMine.currentSave();
        // The end date is 30 November of the current year. The day count is floored at 0, so after
        // that date the notice reads 0 days.
        LocalDate end = LocalDate.of(LocalDate.now().getYear(), 11, 30);
        long days = ChronoUnit.DAYS.between(LocalDate.now(), end); if (days < 0) days = 0;
        y = drawNotice(g, y, "candy", s.candies + " bonbon" + (s.candies > 1 ? "s" : "") + " · boutique d'Halloween",
                "Bonbons : filons, cristaux et Roi Citrouille. Boutique ouverte jusqu'au 30 novembre (encore " + days + " j).", -30177);
        // While the bait flag is set, a banner confirms that it has been placed.
        if (s.pumpkinBait) { drawPanel(g, contentX, y, contentWidth, 20, Palette.mix(p.panelColor, -30177, 0.3f));
            IdleMine.drawIcon(g, "w_b6", contentX + 4, y + 2, 16);
            drawText(g, ellipsize("Appât posé : ton prochain boss sera le Roi Citrouille.", contentWidth - 30), contentX + 24, y + 6, -12128); y += 26; }
        for (int i = 0; i < IdleMine.SEASONAL_ITEMS.size(); i++) {
            IdleMine.SeasonalItem item = IdleMine.SEASONAL_ITEMS.get(i); boolean have = IdleMine.hasSeasonItem(i);
            boolean hover = isInside(mx, my, contentX, y, contentWidth, 30);
            drawPanel(g, contentX, y, contentWidth, 30, have ? Palette.mix(p.panelColor, -10432416, 0.15f) : hover ? p.panelHoverColor : p.panelColor);
            float bob = (float) Math.sin(now / 350.0 + i);
            IdleMine.drawIcon(g, item.icon(), contentX + 6, y + 6 + bob, 18);
            drawComponent(g, Component.literal(ellipsize(item.name(), contentWidth - 160)).withStyle(ChatFormatting.BOLD), contentX + 30, y + 5, p.titleColor);
            drawText(g, ellipsize(item.desc(), contentWidth - 160), contentX + 30, y + 17, p.mutedTextColor);
            int bx = contentX + contentWidth - 116; final int ii = i;
            // Owned items show a status instead of a button, and the bait item uses its own
            // wording.
            if (have) drawText(g, item.id().equals("appat") ? "Posé" : "✔ Obtenu", bx + 30, y + 11, -8724358);
            else drawActionButton(g, bx, y + 7, 110, 16, "candy", String.valueOf(item.cost()), isInside(mx, my, bx, y + 7, 110, 16), s.candies >= item.cost(), () -> IdleMine.buySeasonItem(ii));
            y += 34;
        }
        return y + drawWrapped(g, "Le Roi Citrouille remplace parfois les boss pendant Halloween : plus de vie, mais des bonbons, un coffre et deux fois plus de gemmes. Tes bonbons sont gardés jusqu'à l'année prochaine.", contentX, y, contentWidth, p.mutedTextColor, 0) + 6;
    }

    public int renderMerchant(GuiGraphicsExtractor g, int mx, int my, int y, long now) {
        // The visit index for now selects the offer list. When the merchant is not here, only the
        // timing notice, the balances and an explanation are drawn, and the method returns early.
        Palette p = currentTheme(); IdleMine.Save s = IdleMine.currentSave(); boolean here = ExtraTicker.isHere(); long vi = ExtraTicker.visitIndexAt(now);
        y = drawNotice(g, y, "gem", "Marchand ambulant · Nightcrest le Marchand",
                here ? "Il est de passage encore " + IdleMine.formatDuration((ExtraTicker.visitEndAt(now) - now) / 1000.0) + "."
                        : "Prochain passage dans " + IdleMine.formatDuration((ExtraTicker.nextVisitStart(now) - now) / 1000.0) + " (environ toutes les 4 h, 30 min).", -12599441);
        String have = s.gemBank + " gemmes · " + s.forgeDust + " poussière · " + IdleMine.formatNumber(Math.floor(s.souls)) + " âmes" + (s.candies > 0 ? " · " + s.candies + " bonbons" : "");
        drawText(g, ellipsize("Tu as : " + have, contentWidth), contentX, y, p.mutedTextColor); y += 14;
        if (!here) return y + drawWrapped(g, "Quand il passe, un message dans le chat te prévient. Invoque-le : il apparaît à côté de toi (toi seul le vois), clic droit sur lui pour ouvrir sa boutique. Ses offres changent à chaque passage, les quantités sont limitées et les prix montent à chaque achat.", contentX, y, contentWidth, p.mutedTextColor, 0) + 6;
        boolean near = ExtraTicker.isNearby();
        drawPanel(g, contentX, y, contentWidth, 22, Palette.mix(p.panelColor, -12599441, near ? 0.3f : 0.15f));
        drawText(g, ellipsize(near ? "Il est à côté de toi : achète ici !" : ExtraTicker.isPresent() ? "Rapproche-toi de lui pour acheter." : "Invoque-le pour acheter.", contentWidth - 140), contentX + 6, y + 7, near ? -8724358 : p.titleColor);
        // Away from the merchant, a summon button closes the screen first and then calls
        // ExtraTicker.summon.
        if (!near) { int sbx = contentX + contentWidth - 126;
            drawActionButton(g, sbx, y + 3, 120, 16, "gem", "Invoquer le marchand", isInside(mx, my, sbx, y + 3, 120, 16), true, () -> { onClose(); ExtraTicker.summon(); }); }
        y += 28;
        if (!merchantMessage.isEmpty() && now - merchantMessageAt < 5000) {
            drawText(g, ellipsize("✔ " + merchantMessage, contentWidth), contentX, y, -8724358); y += 14;
        }
        List<ExtraTicker.Offer> offers = ExtraTicker.offersFor(vi);
        for (int i = 0; i < offers.size(); i++) {
            ExtraTicker.Offer it = offers.get(i);
            int bought = ExtraTicker.boughtCount(i); boolean sold = ExtraTicker.isSoldOut(i, it);
            // Each offer's price depends on how many have been bought during this visit. Buying
            // needs the merchant nearby, stock left, and enough of the offer's currency.
            int cost = ExtraTicker.price(it, bought); boolean ok = near && !sold && ExtraTicker.currencyBalance(it.cur()) >= cost;
            boolean hover = isInside(mx, my, contentX, y, contentWidth, 30);
            drawPanel(g, contentX, y, contentWidth, 30, sold ? Palette.mix(p.panelColor, -10432416, 0.12f) : hover ? p.panelHoverColor : p.panelColor);
            float bob = (float) Math.sin(now / 350.0 + i);
            IdleMine.drawIcon(g, it.icon(), contentX + 6, y + 6 + bob, 18);
            drawComponent(g, Component.literal(ellipsize(it.name(), contentWidth - 170)).withStyle(ChatFormatting.BOLD), contentX + 30, y + 5, p.titleColor);
            drawText(g, ellipsize(it.desc() + "  (reste " + Math.max(0, it.stock() - bought) + "/" + it.stock() + ")", contentWidth - 160), contentX + 30, y + 17, p.mutedTextColor);
            int bx = contentX + contentWidth - 116; final int idx = i;
            if (sold) drawText(g, "Épuisé", bx + 36, y + 11, -8724358);
            else drawActionButton(g, bx, y + 7, 110, 16, ExtraTicker.currencyKey(it.cur()), cost + " " + ExtraTicker.currencyLabel(it.cur(), cost), isInside(mx, my, bx, y + 7, 110, 16), ok, () -> {
                // A non-null result from buy is shown as merchantMessage for 5 s.
                String msg = ExtraTicker.buy(idx); if (msg != null) { merchantMessage = msg; merchantMessageAt = System.currentTimeMillis(); }
            });
            y += 34;
        }
        return y + drawWrapped(g, "Les prix montent de 50 % à chaque achat pendant un passage, et suivent ta progression. Les offres sont les mêmes pour tous les joueurs.", contentX, y, contentWidth, p.mutedTextColor, 0) + 6;
    }

    /**
     * Draws a grid of pet cards, with two columns from 330 px width, each card 54 px tall with 6
     * px gaps. Levels cost gems, and each card shows the current effect, with the next level's
     * effect in a tooltip on hover.
     */
    public int renderPets(GuiGraphicsExtractor g, int mx, int my, int y) {
        Palette pl = currentTheme(); IdleMine.Save s = IdleMine.currentSave();
        y = drawNotice(g, y, "gem", s.gemBank + " gemme" + (s.gemBank > 1 ? "s" : ""), "Les familiers ne sont jamais remis à zéro. Gemmes : coups de pioche, boss, quêtes et coffres.", 0xFF40D0E0);
        int columns = contentWidth >= 330 ? 2 : 1;
        int width = (contentWidth - 6 * (columns - 1)) / columns;
        int height = 54;
        for (int i = 0; i < IdleMine.PETS.size(); i++) {
            IdleMine.PetType pet = IdleMine.PETS.get(i);
            int px = contentX + (i % columns) * (width + 6);
            int py = y + (i / columns) * (height + 6);
            int level = s.pets[i]; boolean maxed = level >= IdleMine.petMax(i); int cost = IdleMine.petCost(i);
            boolean hover = isInside(mx, my, px, py, width, height);
            drawPanel(g, px, py, width, height, hover ? pl.panelHoverColor : pl.panelColor);
            float bob = level > 0 ? (float) Math.sin(System.currentTimeMillis() / 380.0 + i) * 1.2f : 0;
            if (level > 0) IdleMine.drawIcon(g, pet.icon(), px + 5, py + 5 + bob, 18f); else IdleMine.drawIconTinted(g, pet.icon(), px + 5, py + 5, 18f, 170);
            int btn = 50;
            drawComponent(g, Component.literal(ellipsize(pet.name(), width - 30 - btn - 34)).withStyle(ChatFormatting.BOLD), px + 28, py + 4, pl.textColor);
            String tag = level + "/" + IdleMine.petMax(i); drawText(g, tag, px + width - btn - 8 - font.width(tag), py + 4, maxed ? 0xFF7AE07A : pl.mutedTextColor);
            drawClampedText(g, pet.desc(), px + 28, py + 19, width - 32, pl.mutedTextColor, 2);
            drawText(g, ellipsize("Actuel : " + IdleMine.petText(i, level), width - 32), px + 28, py + 40, 0xFF7AF0FF);
            int bx = px + width - btn - 4;
            int index = i;
            if (maxed) drawText(g, "MAX", bx + (btn - font.width("MAX")) / 2, py + 6, 0xFF7AE07A);
            else drawActionButton(g, bx, py + 3, btn, 14, "gem", String.valueOf(cost), isInside(mx, my, bx, py + 3, btn, 14), s.gemBank >= cost, () -> IdleMine.buyPet(index));
            if (hover && !maxed) showTooltip(g, Component.literal(pet.desc() + "\nNiveau suivant : " + IdleMine.petText(i, level + 1)), mx, my);
        }
        int cellCount = IdleMine.PETS.size();
        // The black cat's card is appended after the pets when the cat is owned or during
        // Halloween. cellCount grows so the returned height includes its row. Example: 7 pets plus
        // the cat in 2 columns make 4 rows, returning y + 244.
        if (s.blackCat || IdleMine.isHalloween()) {
            int px = contentX + (cellCount % columns) * (width + 6); int py = y + (cellCount / columns) * (height + 6);
            // The cat's level caps at 15 here. Its level-up button and tooltip appear only once it
            // is owned.
            int level = s.blackCatLvl; boolean maxed = level >= 15, owned = s.blackCat; boolean hover = isInside(mx, my, px, py, width, height);
            drawPanel(g, px, py, width, height, Palette.mix(hover ? pl.panelHoverColor : pl.panelColor, 0xFFFF8A1E, owned ? 0.18f : 0.08f));
            g.outline(px, py, width, height, owned ? 0xFFFF8A1E : Palette.withAlpha(0xFFFF8A1E, 120));
            float bob = owned ? (float) Math.sin(System.currentTimeMillis() / 380.0 + 7) * 1.2f : 0;
            if (owned) IdleMine.drawIcon(g, "p_chatnoir", px + 5, py + 5 + bob, 18f); else IdleMine.drawIconTinted(g, "p_chatnoir", px + 5, py + 5, 18f, 170);
            int btn = 50;
            drawComponent(g, Component.literal("Chat noir").withStyle(ChatFormatting.BOLD), px + 28, py + 4, 0xFFFFB060);
            String tag = owned ? level + "/15" : ""; drawText(g, tag, px + width - btn - 8 - font.width(tag), py + 4, maxed ? 0xFF7AE07A : pl.mutedTextColor);
            drawClampedText(g, owned ? "Exclusif d'Halloween. +1 % de critiques et +2 % de gemmes par niveau." : "À adopter dans la boutique d'Halloween (100 bonbons).", px + 28, py + 19, width - 32, pl.mutedTextColor, 2);
            drawText(g, ellipsize(owned ? "Actuel : " + IdleMine.blackCatBonusText(level) : "Familier exclusif : +6 % de critiques", width - 32), px + 28, py + 40, 0xFFFFB060);
            int bx = px + width - btn - 4; int cost = IdleMine.blackCatCost();
            if (owned) {
                if (maxed) drawText(g, "MAX", bx + (btn - font.width("MAX")) / 2, py + 6, 0xFF7AE07A);
                else drawActionButton(g, bx, py + 3, btn, 14, "gem", String.valueOf(cost), isInside(mx, my, bx, py + 3, btn, 14), s.gemBank >= cost, IdleMine::levelUpBlackCat);
                if (hover && !maxed) showTooltip(g, Component.literal("Niveau suivant : " + IdleMine.blackCatBonusText(level + 1)), mx, my);
            }
            cellCount++;
        }
        return y + ((cellCount + columns - 1) / columns) * (height + 6) + 4;
    }

    /**
     * Draws one card per challenge. The card height follows the rule text, and the buttons start
     * or abandon a challenge behind a confirmation prompt.
     */
    public int renderChallenges(GuiGraphicsExtractor g, int mx, int my, int y) {
        Palette pl = currentTheme(); IdleMine.Save s = IdleMine.currentSave();
        y = drawNotice(g, y, "skull", "Défis · " + IdleMine.countChallengesWon(s) + " / " + IdleMine.CHALLENGES.size() + " réussis · " + IdleMine.totalChallengeLevels() + " niveaux (+" + (IdleMine.totalChallengeLevels() * 2) + " %)", "Rejouables sans fin : +25 profondeurs par niveau. Pendant un défi : pas de reliques, Anciens à moitié.", 0xFFE06030);
        // Until challenges are available, only the notice and a progress line are drawn.
        if (!IdleMine.canChallenge()) return y + drawWrapped(g, "Les défis se débloquent après 3 prestiges (" + s.prestigesTotal + " / 3).", contentX, y, contentWidth, pl.mutedTextColor, 0) + 6;
        for (int i = 0; i < IdleMine.CHALLENGES.size(); i++) {
            IdleMine.Challenge challenge = IdleMine.CHALLENGES.get(i);
            boolean won = s.challengesWon[i], active = s.challenge == i;
            int btn = 110, textW = contentWidth - btn - 40, level = s.chalLevel[i], goal = IdleMine.challengeGoal(i);
            String goalText = challenge.rule() + " Objectif : profondeur " + goal + ".";
            // The card grows with the rule text, clamped between 1 and 3 lines to match the 3-line
            // cap passed to drawWrapped below. The reward line sits right under those lines.
            int lines = Math.max(1, Math.min(3, font.split(FormattedText.of(goalText), textW).size())), height = 28 + lines * 10 + 2;
            int bg = won ? Palette.mix(pl.panelColor, 0xFF60D060, 0.15f) : active ? Palette.mix(pl.panelColor, 0xFFE0A030, 0.25f) : pl.panelColor;
            drawPanel(g, contentX, y, contentWidth, height, bg);
            IdleMine.drawIcon(g, won ? "trophy" : "skull", contentX + 6, y + 6, 14f);
            var title = Component.literal(challenge.name() + (level > 0 ? "  niv. " + level : "")).withStyle(ChatFormatting.BOLD);
            drawComponent(g, title, contentX + 26, y + 4, won ? 0xFF8FE08F : pl.textColor);
            drawText(g, "· profondeur " + goal, contentX + 30 + font.width(title), y + 4, 0xFFE0A030);
            drawWrapped(g, goalText, contentX + 26, y + 16, textW, pl.mutedTextColor, 3);
            // A challenge already won advertises the next level's reward, with a relic every third
            // level. Example: at level 2 the next level is 3, so its reward includes a relic.
            drawText(g, ellipsize("Récompense : " + (won ? "Niveau " + (level + 1) + " : +2 % de production, des âmes" + ((level + 1) % 3 == 0 ? " et une relique" : "") : challenge.reward() + " (+2 %, âmes)"), textW), contentX + 26, y + 16 + lines * 10 + 2, 0xFFFFE07A);
            int bx = contentX + contentWidth - btn - 6;
            int index = i;
            // A running challenge offers an abandon button behind a confirmation. Other challenges
            // can be started only when none is running; while one is, they show no button.
            if (active) drawButton(g, bx, y + 12, btn, 16, "Abandonner", isInside(mx, my, bx, y + 12, btn, 16), false, () -> setConfirm("Abandonner le défi ?", IdleMine::abandonChallenge), clickAreas);
            else if (s.challenge < 0) drawActionButton(g, bx, y + 12, btn, 16, "skull", won ? "Niveau " + (level + 1) : "Lancer", isInside(mx, my, bx, y + 12, btn, 16), true, () -> setConfirm("Lancer le défi « " + challenge.name() + " » niveau " + (level + 1) + " (profondeur " + goal + ") ? Ta partie actuelle repart de zéro (sans éclats). " + challenge.rule() + " Pendant le défi : pas de reliques, Anciens à moitié.", () -> IdleMine.startChallenge(index)));
            y += height + 4;
        }
        return y + 4;
    }

    // category: 0 = atelier (shards), 1 = constellation (stars), 2 = singularity (fragments)
    public void renderUpgradeCard(GuiGraphicsExtractor g, int mx, int my, int px, int py, int width, int category, int index) {
        // Picks the upgrade list, save level array, currency, icon and colour by category, so the
        // three upgrade trees share one card layout. Singularity costs come from
        // IdleMine.singularityCost, and the others from upgrade.cost(level).
        Palette pl = currentTheme(); IdleMine.Save s = IdleMine.currentSave();
        IdleMine.Upgrade upgrade = (category == 0 ? IdleMine.ATELIER_UPGRADES : category == 1 ? IdleMine.CONSTELLATIONS : IdleMine.SINGULARITY_UPGRADES).get(index);
        int level = (category == 0 ? s.atelier : category == 1 ? s.constel : s.sing)[index];
        int currency = category == 0 ? s.shards : category == 1 ? s.stars : s.fragments;
        String currencyIcon = category == 0 ? "shard" : category == 1 ? "star" : "frag";
        int currencyColor = category == 0 ? 0xFFFFD75A : category == 1 ? 0xFF9B6BFF : 0xFF9B4DFF;
        // Only atelier upgrades can be locked, by a prerequisite from UPGRADE_PREREQUISITES. A
        // locked card names that prerequisite instead of its effect, and has no button and no
        // tooltip.
        boolean locked = category == 0 && !IdleMine.atelierUnlocked(index), maxed = level >= upgrade.max();
        int height = 54, cost = category == 2 ? IdleMine.singularityCost(index, level) : upgrade.cost(level);
        boolean buyable = !maxed && !locked && currency >= cost, hover = isInside(mx, my, px, py, width, height);
        drawPanel(g, px, py, width, height, maxed ? Palette.mix(pl.panelColor, currencyColor, 0.15f) : hover ? pl.panelHoverColor : pl.panelColor);
        g.fill(px + 3, py + 3, px + 23, py + 23, level > 0 ? 0x40FFFFFF : 0x30000000);
        if (level > 0) IdleMine.drawIcon(g, upgrade.icon(), px + 5, py + 5, 16f); else IdleMine.drawIconTinted(g, locked ? "lock" : upgrade.icon(), px + 5, py + 5, 16f, locked ? 130 : 200);
        int btn = 50;
        drawComponent(g, Component.literal(ellipsize(upgrade.name(), width - 30 - btn - 34)).withStyle(ChatFormatting.BOLD), px + 28, py + 4, locked ? pl.mutedTextColor : pl.textColor);
        // Single-level upgrades show a tick once bought instead of a level count.
        String tag = upgrade.max() == 1 ? (level > 0 ? "✔" : "") : level + "/" + upgrade.max(); drawText(g, tag, px + width - btn - 8 - font.width(tag), py + 4, maxed ? 0xFF7AE07A : pl.mutedTextColor);
        drawClampedText(g, upgrade.desc(), px + 28, py + 19, width - 32, pl.mutedTextColor, 2);
        String effect = category == 0 ? IdleMine.perkText(index, level) : category == 1 ? IdleMine.constellationText(index, level) : IdleMine.singularityText(index, level);
        if (locked) effect = "Demande « " + IdleMine.ATELIER_UPGRADES.get(IdleMine.UPGRADE_PREREQUISITES[index]).name() + " »";
        drawText(g, ellipsize(locked ? effect : "Actuel : " + effect, width - 32), px + 28, py + 40, locked ? 0xFFFF9080 : category == 0 ? 0xFFFFE07A : 0xFFD8B8FF);
        int bx = px + width - btn - 4;
        if (maxed) drawText(g, "MAX", bx + (btn - font.width("MAX")) / 2, py + 6, 0xFF7AE07A);
        else if (!locked) drawActionButton(g, bx, py + 3, btn, 14, currencyIcon, String.valueOf(cost), isInside(mx, my, bx, py + 3, btn, 14), buyable, () -> {
            if (category == 0) IdleMine.buyAtelier(index);
            else if (category == 1) IdleMine.buyConstellation(index);
            else IdleMine.buySingularity(index);
        });
        if (hover && !maxed && !locked) showTooltip(g, Component.literal(upgrade.desc() + "\nNiveau suivant : " + (category == 0 ? IdleMine.perkText(index, level + 1) : category == 1 ? IdleMine.constellationText(index, level + 1) : IdleMine.singularityText(index, level + 1))), mx, my);
    }

    /**
     * Lays out cards for the given indices in one or two columns (two from 330 px width), each 54
     * px tall with 6 px gaps. Returns the y below the last row, including its gap. Example: 5
     * indices in 2 columns make 3 rows, returning y + 180.
     */
    public int renderUpgradeGrid(GuiGraphicsExtractor g, int mx, int my, int y, int category, int[] indices) {
        int columns = contentWidth >= 330 ? 2 : 1;
        int width = (contentWidth - 6 * (columns - 1)) / columns;
        int height = 54;
        for (int i = 0; i < indices.length; i++) renderUpgradeCard(g, mx, my, contentX + (i % columns) * (width + 6), y + (i / columns) * (height + 6), width, category, indices[i]);
        return y + ((indices.length + columns - 1) / columns) * (height + 6);
    }

    /**
     * Returns {0, 1, ..., n - 1}; n = 0 gives an empty array.
     */
    public static int[] indexRange(int n) { int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = i; return a; }

    /**
     * Draws a banner with the shard count and bonus, a prestige button when shards can be gained,
     * and a bar toward the next shard. One atelier upgrade grid per branch follows.
     */
    public int renderPrestige(GuiGraphicsExtractor g, int mx, int my, int y) {
        Palette pl = currentTheme(); IdleMine.Save s = IdleMine.currentSave();
        drawPanel(g, contentX, y, contentWidth, 68, Palette.mix(pl.panelColor, 0xFF7A3FC0, 0.2f));
        IdleMine.drawIcon(g, "shard", contentX + 8, y + 6, 18f);
        drawComponent(g, Component.literal(s.shards + " éclat" + (s.shards > 1 ? "s" : "")).withStyle(ChatFormatting.BOLD), contentX + 32, y + 6, 0xFFE0B0FF);
        drawText(g, ellipsize("Garder des éclats : +2 % de production chacun (actuellement +" + Math.round(IdleMine.shardBonus() * 100) + " %).", contentWidth - 40), contentX + 32, y + 18, pl.mutedTextColor);
        int gained = IdleMine.shardsAvailable(); int btn = 170, bx = contentX + contentWidth - btn - 6;
        if (gained > 0) {
            drawText(g, ellipsize("Prestige n°" + (s.prestiges + 1) + " : repars de zéro contre des éclats.", bx - contentX - 40), contentX + 32, y + 34, pl.textColor);
            double souls = IdleExtra.depthSouls();
            // The button wraps IdleMine.prestige in a confirmation prompt. The prompt's text
            // mentions the soul gain only when depthSouls is positive.
            drawActionButton(g, bx, y + 29, btn, 16, "shard", "Prestige (+" + gained + " éclat" + (gained > 1 ? "s" : "") + ")", isInside(mx, my, bx, y + 29, btn, 16), true, () -> setConfirm("Prestige : tu repars de zéro (pépites, mineurs, pioche, mine, profondeur, boutique) et tu gagnes " + gained + " éclat" + (gained > 1 ? "s" : "") + " à dépenser dans l'atelier" + (souls > 0 ? " et " + IdleMine.formatNumber(souls) + " âmes pour les Anciens" : "") + ". Plus tu es profond, plus tu gagnes. Continuer ?", IdleMine::prestige));
        } else drawText(g, ellipsize("Prestige dès la profondeur " + IdleMine.prestigeDepth() + " (+2 à chaque prestige, remis à 15 à l'ascension).", contentWidth - 40), contentX + 32, y + 34, pl.textColor);
        // The bar measures progress from the depth that gives the current shard count to the depth
        // that gives one more. Before the first shard it runs from 0 to prestigeDepth. Example: if
        // depthForShards returns 20 and 26, depth 23 shows half a bar.
        int nextDepth = gained > 0 ? IdleMine.depthForShards(gained + 1) : IdleMine.prestigeDepth(), currentDepth = gained > 0 ? IdleMine.depthForShards(gained) : 0;
        double progress = nextDepth > currentDepth ? (double) (s.depth - currentDepth) / (nextDepth - currentDepth) : 0;
        drawText(g, ellipsize((gained > 0 ? "Prochain éclat (+" + (gained + 1) + ") : profondeur " : "Prestige : profondeur ") + s.depth + " / " + nextDepth, contentWidth - 40), contentX + 32, y + 49, pl.mutedTextColor);
        drawProgressBar(g, contentX + 32, y + 59, contentWidth - 40, Math.clamp(progress, 0, 1), 0xFFB070FF);
        y += 74;
        for (int i = 0; i < IdleMine.UPGRADE_CATEGORY_NAMES.length; i++) {
            drawComponent(g, Component.literal("Branche " + IdleMine.UPGRADE_CATEGORY_NAMES[i]).withStyle(ChatFormatting.BOLD), contentX, y + 2, 0xFFE0C0FF);
            y = renderUpgradeGrid(g, mx, my, y + 14, 0, IdleMine.UPGRADE_CATEGORIES[i]) + 2;
        }
        return y + 4;
    }

    /**
     * Draws a banner with stars, the ascension count and bonus, either progress toward the next
     * ascension or a confirmed ascension button, and then the constellation grid (category 1).
     */
    public int renderAscension(GuiGraphicsExtractor g, int mx, int my, int y) {
        Palette pl = currentTheme(); IdleMine.Save s = IdleMine.currentSave();
        drawPanel(g, contentX, y, contentWidth, 50, Palette.mix(pl.panelColor, 0xFF3F6BC0, 0.22f));
        // Six specks move right by one pixel every 80 ms and wrap within the banner width less 40
        // px. Math.max(1, ...) keeps the modulo valid on narrow panels.
        long time = System.currentTimeMillis();
        // drifting star specks across the banner
        for (int i = 0; i < 6; i++) { int sx = contentX + 20 + (int) ((i * 97 + time / 80) % Math.max(1, contentWidth - 40)); int sy = y + 4 + (i * 13) % 40; g.fill(sx, sy, sx + 1, sy + 1, 0xA0FFFFFF); }
        IdleMine.drawIcon(g, "star", contentX + 8, y + 6, 18f);
        drawComponent(g, Component.literal(s.stars + " étoile" + (s.stars > 1 ? "s" : "")).withStyle(ChatFormatting.BOLD), contentX + 32, y + 6, 0xFFB8D8FF);
        // The production bonus shown is total * 10 percent, where total comes from
        // IdleMine.totalAscensions.
        int total = IdleMine.totalAscensions(); drawText(g, ellipsize("Ascensions : " + s.ascensions + (s.ascensionsTotal > s.ascensions ? " (" + s.ascensionsTotal + " au total)" : "") + " · +" + (total * 10) + " % de production", contentWidth - 40), contentX + 32, y + 18, pl.mutedTextColor);
        int btn = 170, bx = contentX + contentWidth - btn - 6;
        if (!IdleMine.canAscend()) {
            drawText(g, ellipsize("Prochaine ascension : " + s.prestiges + " / " + IdleMine.prestigeRequirement() + " prestiges", contentWidth - 40), contentX + 32, y + 30, pl.textColor);
            // Progress toward the next ascension is prestiges divided by the requirement, and
            // drawProgressBar clamps it.
            drawProgressBar(g, contentX + 32, y + 41, contentWidth - 40, (double) s.prestiges / IdleMine.prestigeRequirement(), 0xFF7AB8FF);
        } else {
            int stars = IdleMine.starsAvailable();
            drawText(g, ellipsize("Ascension possible !", bx - contentX - 40), contentX + 32, y + 34, 0xFFE0B0FF);
            drawActionButton(g, bx, y + 29, btn, 16, "star", "Ascension (+" + stars + " étoile" + (stars > 1 ? "s" : "") + ")", isInside(mx, my, bx, y + 29, btn, 16), true, () -> setConfirm("Ascension : tu repars de zéro, éclats et atelier compris (sauf avec Mémoire), et tu gagnes " + stars + " étoile" + (stars > 1 ? "s" : "") + ". Succès, familiers, musée et constellation restent. Continuer ?", IdleMine::ascend));
        }
        y += 56;
        return renderUpgradeGrid(g, mx, my, y, 1, indexRange(IdleMine.CONSTELLATIONS.size())) + 4;
    }

    // Idle mine tabs for singularities, Anciens and reliques. Each render method takes the current top
    // y and returns the y just below what it drew, so tabs can be stacked.
	//#region   Fragments et singularités
    public int renderSingularity(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int y) {
        // Follows the same pattern as renderAscension, one level higher: a banner, then either a
        // confirmed singularity button or progress in ascensions, then the singularity upgrade
        // grid (category 2).
        final Palette theme = currentTheme();
        final IdleMine.Save save = IdleMine.currentSave();
        drawPanel(extractor, contentX, y, contentWidth, 50, Palette.mix(theme.panelColor, 0xFF5A1F9B, 0.30f));
        IdleMine.drawIcon(extractor, "frag", contentX + 8, y + 6, 18);
        drawComponent(extractor, Component.literal(save.fragments + " fragment" + (save.fragments > 1 ? "s" : "") + " du Néant").withStyle(ChatFormatting.BOLD), contentX + 32, y + 6, 0xFFD0A0FF);
        // The banner states +50% of production per singularity.
        drawText(extractor, ellipsize("Singularités : " + save.singularities + " · +" + 50 * save.singularities + " % de production pour toujours", contentWidth - 40), contentX + 32, y + 18, theme.mutedTextColor);
        /* ----------------- Singularitées ----------------- */
        int bw = 170;
        int bx = contentX + contentWidth - bw - 6;
        if (IdleMine.canSingularity()) {
            int fr = IdleMine.fragmentsAvailable();
            drawText(extractor, ellipsize("Singularité possible !", bx - contentX - 40), contentX + 32, y + 34, 0xFFD0A0FF);
            drawActionButton(extractor, bx, y + 29, bw, 16, "frag", "Singularité (+" + fr + ")", isInside(mouseX, mouseY, bx, y + 29, bw, 16), true,
                () -> setConfirm("Singularité : tu repars de zéro, ascensions, étoiles, constellation (sauf avec « Constellation gardée ») et atelier compris, contre " + fr + " fragment" + (fr > 1 ? "s" : "")
                    + " du Néant. Succès, familiers, musée, styles et défis restent. Continuer ?", IdleMine::singularity));
        } else {
            drawText(extractor, ellipsize("Prochaine singularité : " + save.ascensions + " / " + IdleMine.ascensionRequirement() + " ascensions", contentWidth - 40), contentX + 32, y + 30, theme.textColor);
            drawProgressBar(extractor, contentX + 32, y + 41, contentWidth - 40, save.ascensions / (double)IdleMine.ascensionRequirement(), 0xFF9B4DFF);
        }
        y += 56;
        // ----------------- Arbre des singularitées ---------
        return renderUpgradeGrid(extractor, mouseX, mouseY, y, 2, indexRange(IdleMine.SINGULARITY_UPGRADES.size())) + 4;
    }
    /**
     * A null message is ignored, so the previous text and its tempMessageAt stay as they are. Any other
     * value replaces the shown text and restarts its 10 second window.
     */
    public void showMessage(String message) {
        if (message == null) return; 
        IdleMinePanel.tempMessage = message;
        tempMessageAt = System.currentTimeMillis();
    }
	//#endregion
    public int renderMessage(GuiGraphicsExtractor extractor, int y) {
        // ----------------- Message temporaire (10 s) ------------------
        if (!tempMessage.isEmpty() && System.currentTimeMillis() - tempMessageAt <= 10000) {
            // An empty message adds nothing and returns y unchanged. Otherwise the text is shown
            // while at most 10,000 ms old, followed by 4 px of space.
            y += drawWrapped(extractor, tempMessage, contentX, y, contentWidth, 0xFFFFE07A, 0) + 4;
        }
		return y;
    }
	
	//#region   Onglet Anciens
    public int renderAncients(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int y) {
        // Has two sections: a grid of Ancient cards bought with souls, and a grid of gilding
        // cards, one per unlocked worker type, where a gilding can be moved from one worker to
        // another.
        final Palette theme = currentTheme();
        final IdleMine.Save save = IdleMine.currentSave();
        int y2 = drawNotice(extractor, y, "frag", IdleMine.formatNumber(save.souls) + " âme" + (save.souls >= 2 ? "s" : "") + " · les Anciens",
            "Les âmes viennent des prestiges, des boss légendaires, des expéditions et du boss de guilde. " + "Les Anciens n'ont pas de niveau maximum et ne sont jamais remis à zéro.", 0xFF5CF2FF);
		
		// Liste des anciens
        int cols = contentWidth >= 330 ? 2 : 1;
        int cardW = (contentWidth - 6 * (cols - 1)) / cols, cardH = 54;
        for (int i = 0; i < IdleExtra.ANCIENTS.size(); i++) {
            final IdleExtra.AncientDef a = IdleExtra.ANCIENTS.get(i);
            int cx = contentX + (i % cols) * (cardW + 6), y3 = y2 + (i / cols) * (cardH + 6);
            int lvl = IdleExtra.ancientLevel(i);
            double price = IdleExtra.ancientCost(i);
			// Cadre
            boolean hovered = isInside(mouseX, mouseY, cx, y3, cardW, cardH);
            drawPanel(extractor, cx, y3, cardW, cardH, lvl > 0 ? Palette.mix(hovered ? theme.panelHoverColor : theme.panelColor, 0xFF5CF2FF, 0.10f) : (hovered ? theme.panelHoverColor : theme.panelColor));
            // icone ancien
            if (lvl > 0) IdleMine.drawIcon(extractor, "anc_" + a.id(), cx + 3, y3 + 3, 22);
            else         IdleMine.drawIconTinted(extractor, "anc_" + a.id(), cx + 3, y3 + 3, 22, 170);
            // titre ancien
            drawComponent(extractor, Component.literal(ellipsize(a.name(), cardW - 30 - 56 - 40)).withStyle(ChatFormatting.BOLD), cx + 28, y3 + 4, theme.textColor);
            String lv = "niv. " + lvl;
            drawText(extractor, lv, cx + cardW - 56 - 8 - font.width(lv), y3 + 4, lvl > 0 ? 0xFF8FF0FF : theme.mutedTextColor);
            // description des effets
            drawClampedText(extractor, a.desc(), cx + 28, y3 + 19, cardW - 32, theme.mutedTextColor, 2);
            drawText(extractor, ellipsize("Actuel : " + IdleExtra.describeEffect(i, lvl), cardW - 32), cx + 28, y3 + 40, 0xFF7AF0FF);
			// Améliorer
            int bx = cx + cardW - 56 - 4;
            final int ia = i;
            // The buy button is shown on every card, since no maxed state is checked, and it is
            // enabled when souls cover the price.
            drawActionButton(extractor, bx, y3 + 3, 56, 14, "frag", IdleMine.formatNumber(price), isInside(mouseX, mouseY, bx, y3 + 3, 56, 14), save.souls >= price, () -> IdleExtra.buyAncient(ia));
            if (hovered) showTooltip(extractor, Component.literal(a.desc() + "\nNiveau suivant : " + IdleExtra.describeEffect(i, lvl + 1)), mouseX, mouseY);
        }
        // Moves past all card rows, using the card count divided by the columns and rounded up,
        // plus 4 px.
        y2 += (int)Math.ceil(IdleExtra.ANCIENTS.size() / (double) cols) * (cardH + 6) + 4;
        // ----------------- Dorures: une carte par type de mineur débloqué
        drawComponent(extractor, Component.literal("Dorures").withStyle(ChatFormatting.BOLD), contentX, y2 + 2, 0xFFFFD75A);
        y2 += 14;
        // The bonus per gilding shown is 50% plus 5% per level of the gild research.
        y2 += drawWrapped(extractor, "Chaque boss légendaire (toutes les 100 profondeurs) dore un mineur au hasard : +" 
		+ (50 + 5 * IdleExtra.labLevel(IdleExtra.RESEARCH_GILD)) + " % de production par dorure, pour toujours. Déplacer une dorure coûte 5 âmes.", contentX, y2, contentWidth, theme.mutedTextColor, 0) + 4;
        cols = contentWidth >= 330 ? 3 : 2;
        // gi counts only unlocked workers, so locked types leave no gap in the 24 px rows.
        int gw = (contentWidth - 4 * (cols - 1)) / cols, gi = 0;
        for (int w = 0; w < IdleMine.WORKER_TYPES.size(); w++) {
            if (!IdleMine.isWorkerUnlocked(w)) continue;
            final int iw = w;
            int gx = contentX + (gi % cols) * (gw + 4), gy = y2 + (gi / cols) * 24;
            int g = IdleExtra.gildCount(w);
            drawPanel(extractor, gx, gy, gw, 20, g > 0 ? Palette.mix(theme.panelColor, 0xFFFFD75A, 0.18f) : theme.panelColor);
            IdleMine.drawIcon(extractor, "w_" + IdleMine.WORKER_KEYS[w], gx + 3, gy + 2, 16);
            drawText(extractor, ellipsize(IdleMine.WORKER_TYPES.get(w).name() + (g > 0 ? " ✦" + g : ""), gw - 80), gx + 22, gy + 6, g > 0 ? 0xFFFFE07A : theme.mutedTextColor);
            int bxx = gx + gw - 54;
            // gildMoveFrom is the worker whose gilding is being moved, or -1 when no move is in
            // progress. With no move, only gilded workers offer "Déplacer". During a move, the
            // source shows "Annuler" and every other unlocked worker shows "Ici".
            if (gildMoveFrom < 0) {
                if (g > 0) drawButton(extractor, bxx, gy + 3, 50, 14, "Déplacer", isInside(mouseX, mouseY, bxx, gy + 3, 50, 14), false, () -> gildMoveFrom = iw, clickAreas);
            } else if (gildMoveFrom == w) {
                drawButton(extractor, bxx, gy + 3, 50, 14, "Annuler", isInside(mouseX, mouseY, bxx, gy + 3, 50, 14), false, () -> gildMoveFrom = -1, clickAreas);
            } else {
                // The target button is enabled only with at least 5 souls, and after moveGild the
                // move mode ends.
                drawButton(extractor, bxx, gy + 3, 50, 14, "Ici", isInside(mouseX, mouseY, bxx, gy + 3, 50, 14), save.souls >= 5, () -> { 
                    IdleExtra.moveGild(gildMoveFrom, iw); gildMoveFrom = -1; }, clickAreas);
            }
            gi++;
        }
        // Returns the height of the gilding rows plus 8 px of spacing.
        return y2 + (int)Math.ceil(gi / (double) cols) * 24 + 4 + 4;
    }
	//#endregion
	
	//#region   Onglet Reliques
    public int renderRelics(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int y) {
        // Has three parts: five equipped slots, a detail panel for the selected relic, and the bag
        // sorted by rarity and level. Clicks on slots or bag cards change selectedRelicId, and the
        // detail panel reads it on later frames.
        final Palette theme = currentTheme();
        final IdleMine.Save save = IdleMine.currentSave();
        // ----------------- Reliques équipées ------------------------
        int y2 = drawNotice(extractor, y, "chest_l", save.relics.size() + " / " + IdleExtra.MAX_RELICS + " reliques · " + save.forgeDust + " poussière de forge",
            "Boss : 8 % de chance, boss légendaire : toujours. Sac plein : la moins rare part à la forge.", 0xFFFFC23D);
		// 5 emplacements: cases
        int slotW = (contentWidth - 16) / 5;
        // The five slots share the width with 4 px gaps, so each is (contentWidth - 16) / 5 px
        // wide.
        for (int slot = 0; slot < 5; slot++) {
            int sx = contentX + slot * (slotW + 4);
            // An empty slot gives a null relic, drawn as a tinted placeholder icon with the slot's
            // name.
            final IdleExtra.Relic r = IdleExtra.findRelic(save.equipped[slot]);
            boolean hover = isInside(mouseX, mouseY, sx, y2, slotW, 34);
            drawPanel(extractor, sx, y2, slotW, 34, r == null ? Palette.mix(theme.panelColor, 0xFF000000, 0.20f) : Palette.mix(theme.panelColor, IdleExtra.RARITY_COLORS[r.rar], 0.22f));
            if (r != null) extractor.outline(sx, y2, slotW, 34, IdleExtra.RARITY_COLORS[r.rar]);
			// icone relique
            if (r == null) IdleMine.drawIconTinted(extractor, IdleExtra.ICON_KEYS[slot], sx + (slotW - 14) / 2f, y2 + 4, 14, 110);
            else           IdleMine.drawIcon(extractor, UiHelper.relicSprite(r.slot, r.rar), sx + (slotW - 16) / 2f, y2 + 3, 16);
			// nom relique
            String nom = r == null ? IdleExtra.RELIC_SLOTS[slot] : r.name;
            nom = font.plainSubstrByWidth(nom, slotW - 4);
            drawText(extractor, nom, sx + (slotW - font.width(nom)) / 2, y2 + 22, r == null ? theme.mutedTextColor : IdleExtra.RARITY_COLORS[r.rar]);
            if (r != null) {
                final long keyId = r.id;
                // Clicking an equipped slot always selects that relic. selectedRelicId holds the selected
                // relic id, and 0 means nothing is selected.
                clickAreas.add(new HubBase.ClickArea(sx, y2, slotW, 34, () -> selectedRelicId = keyId));
                if (hover) showTooltip(extractor, relicTooltip(r), mouseX, mouseY);
            }
        }
        y2 += 40;
		// ----------------- Détails reliques sélectionnée ---------------------
        final IdleExtra.Relic sel = IdleExtra.findRelic(selectedRelicId);
        // When no relic has the selected id, findRelic returns null and the detail panel is
        // skipped.
        if (sel != null) {
            final int color = IdleExtra.RARITY_COLORS[sel.rar];
            // The panel grows by 16 px per effect, one row for each effect with its reforge
            // button.
            int h = 34 + sel.fx.length * 16;
            drawPanel(extractor, contentX, y2, contentWidth, h, Palette.mix(theme.panelColor, color, 0.15f));
            extractor.outline(contentX, y2, contentWidth, h, color);
            IdleMine.drawIcon(extractor, UiHelper.relicSprite(sel.slot, sel.rar), contentX + 5, y2 + 5, 20);
            drawComponent(extractor, Component.literal(sel.name + "  niv. " + sel.lvl + "/" + IdleExtra.RELIC_LEVEL_CAP).withStyle(ChatFormatting.BOLD), contentX + 30, y2 + 5, color);
            drawText(extractor, IdleExtra.RARITY_NAMES[sel.rar] + " · " + IdleExtra.RELIC_SLOTS[sel.slot]
                + (IdleExtra.isEquipped(sel) ? " · équipée" : ""), contentX + 30, y2 + 17, theme.mutedTextColor);
			// Ameliorer
            int bw = 110, bx = contentX + contentWidth - bw - 6;
            int upgradeCost = IdleExtra.upgradeCost(sel);
            // The upgrade button is hidden once the relic reaches RELIC_LEVEL_CAP.
            if (sel.lvl < IdleExtra.RELIC_LEVEL_CAP) {
                drawActionButton(extractor, bx, y2 + 5, bw, 14, "u_pioche", "Améliorer (" + upgradeCost + ")", isInside(mouseX, mouseY, bx, y2 + 5, bw, 14), 
					save.forgeDust >= upgradeCost, () -> IdleExtra.upgradeRelic(sel));
            }
			// Chaque effet: a gauche, et le bouton relancer a droite
            int ey = y2 + 32;
            for (int e = 0; e < sel.fx.length; e++) {
                drawText(extractor, "• " + IdleExtra.describeRelicEffect(sel, e), contentX + 30, ey + 3, 0xFFE8E8E8);
                int recost = IdleExtra.reforgeCost(sel);
                final int ie = e;
                drawActionButton(extractor, bx, ey, bw, 14, "", "Relancer (" + recost + ")", isInside(mouseX, mouseY, bx, ey, bw, 14), save.forgeDust >= recost, () -> IdleExtra.reforgeEffect(sel, ie));
                ey += 16;
            }
			// Equiper relique sur l'emplacement
            bx -= bw + 6;
            if (!IdleExtra.isEquipped(sel)) {
                drawActionButton(extractor, bx, y2 + 5, bw, 14, "", "Équiper", isInside(mouseX, mouseY, bx, y2 + 5, bw, 14), true, () -> IdleExtra.equipRelic(sel));
            } else {
                drawButton(extractor, bx, y2 + 5, bw, 14, "Retirer", isInside(mouseX, mouseY, bx, y2 + 5, bw, 14), false, () -> IdleExtra.unequipSlot(sel.slot), clickAreas);
            }
            int refund = IdleExtra.dustValue(sel);
            drawButton(extractor, bx, y2 + 20, bw, 12, "Recycler (+" + refund + ")", isInside(mouseX, mouseY, bx, y2 + 20, bw, 12), false,
                () -> setConfirm("Recycler « " + sel.name + " » contre " + refund + " poussière de forge ?", () -> { IdleExtra.scrapRelic(sel); selectedRelicId = 0; }), clickAreas);
            y2 += h + 6;
        }
		// ----------------- Reliques en sac -------------------------
        if (save.relics.isEmpty()) {
            return y2 + drawWrapped(extractor, "Pas encore de relique. Bats des boss (surtout les boss légendaires, "
				+ "toutes les 100 profondeurs), envoie tes familiers en expédition ou monte le passe de saison.", contentX, y2, contentWidth, theme.mutedTextColor, 0) + 6;
        }
        // Sorting works on a copy, so the save's own list order is not changed. Higher rarity
        // comes first, then higher level.
        List< IdleExtra.Relic > rels = new ArrayList<>(save.relics);
        rels.sort((a, b) -> a.rar != b.rar ? b.rar - a.rar : b.lvl - a.lvl);
        int cols = contentWidth >= 330 ? 2 : 1;
        int cardW = (contentWidth - 6 * (cols - 1)) / cols, cardH = 30;
        for (int i = 0; i < rels.size(); i++) {
            final IdleExtra.Relic r = rels.get(i);
            int cx = contentX + (i % cols) * (cardW + 6), cy = y2 + (i / cols) * (cardH + 4);
            int color = IdleExtra.RARITY_COLORS[r.rar];
            boolean eq = IdleExtra.isEquipped(r), hover = isInside(mouseX, mouseY, cx, cy, cardW, cardH), sel2 = r.id == selectedRelicId;
            drawPanel(extractor, cx, cy, cardW, cardH, Palette.mix(hover ? theme.panelHoverColor : theme.panelColor, color, eq ? 0.25f : 0.08f));
            extractor.fill(cx, cy, cx + 2, cy + cardH, color); // bord rareté
            if (sel2) extractor.outline(cx, cy, cardW, cardH, 0xFFFFFFFF);
            IdleMine.drawIcon(extractor, UiHelper.relicSprite(r.slot, r.rar), cx + 5, cy + 6, 18);
            drawText(extractor, ellipsize(r.name + (r.lvl > 0 ? " +" + r.lvl : "") + (eq ? " ✔" : ""), cardW - 32), cx + 28, cy + 4, color);
            StringBuilder b = new StringBuilder();
            for (int e = 0; e < r.fx.length; e++) b.append(e > 0 ? " · " : "").append(IdleExtra.describeRelicEffect(r, e));
            drawText(extractor, ellipsize(b.toString(), cardW - 32), cx + 28, cy + 16, theme.mutedTextColor);
            final long rid = r.id;
            // Clicking a bag card toggles the selection: the selected relic is deselected, and any
            // other relic becomes selected.
            clickAreas.add(new HubBase.ClickArea(cx, cy, cardW, cardH, () -> selectedRelicId = selectedRelicId == rid ? 0 : rid));
        }
        y2 += (int)Math.ceil(rels.size() / (double) cols) * (cardH + 4) + 4;
        return y2 + drawWrapped(extractor, "Clique sur une relique pour l'équiper, l'améliorer, relancer un effet ou la recycler.", contentX, y2, contentWidth, theme.mutedTextColor, 0) + 6;
    }
    public Component relicTooltip(IdleExtra.Relic r) {
        // The rarity colour is masked to RGB because withColor(int) takes an RGB value.
        MutableComponent tip = Component.literal(r.name + (r.lvl > 0 ? " +" + r.lvl : "")).withStyle(s -> s.withColor(IdleExtra.RARITY_COLORS[r.rar] & 0xFFFFFF).withBold(true));
        tip.append(Component.literal("\n" + IdleExtra.RARITY_NAMES[r.rar] + " · " + IdleExtra.RELIC_SLOTS[r.slot]).withStyle(ChatFormatting.GRAY));
        for (int e = 0; e < r.fx.length; e++)
            tip.append(Component.literal("\n• " + IdleExtra.describeRelicEffect(r, e)).withStyle(ChatFormatting.WHITE));
        return tip;
    }
	//#endregion

    /** Expeditions: pets sent out on timed ventures. Returns the y below the content. */
    public int drawExpeditions(GuiGraphicsExtractor g, int mx, int my, int startY, long now) {
        // Draws a notice and the temporary message, a row of expedition cards, and then one row
        // per pet slot showing a finished, running, idle or unowned state.
        Palette pal = currentTheme();
        IdleMine.Save s = IdleMine.currentSave();
        int y = startY;

        // renderMessage is chained after the notice, so collection results appear right under it.
        y = renderMessage(g, drawNotice(g, y, "w_b2",
                "Expéditions · " + s.expDone + " faite" + (s.expDone > 1L ? "s" : ""),
                "Tes familiers explorent même jeu fermé. Plus ils ont de niveaux, plus ils ramènent.",
                0xFF8A6A40));

        // One card per expedition.
        int n = IdleExtra.EXPEDITIONS.size();
        // The expedition cards share one row with 4 px gaps, however many expeditions there are.
        int cw = (contentWidth - 4 * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            IdleExtra.ExpeditionDef e = IdleExtra.EXPEDITIONS.get(i);
            boolean open = s.maxDepth >= e.unlock();
            int cx = contentX + i * (cw + 4);
            drawPanel(g, cx, y, cw, 30, open ? pal.panelColor : Palette.mix(pal.panelColor, 0xFF000000, 0.25f));
            if (open) IdleMine.drawIcon(g, e.icon(), cx + 4, y + 5, 20.0f);
            else IdleMine.drawIconTinted(g, "lock", cx + 6, y + 7, 16.0f, 140);
            drawText(g, ellipsize(e.name(), cw - 30), cx + 28, y + 4, open ? pal.textColor : pal.mutedTextColor);
            drawText(g, ellipsize(open ? IdleMine.formatDuration(IdleExtra.expeditionDurationMs(i) / 1000.0)
                    : "profondeur " + e.unlock(), cw - 30), cx + 28, y + 16, open ? 0xFFB0E0FF : pal.mutedTextColor);
        }
        y += 36;

        // The pets.
        for (int id = 0; id < IdleExtra.EXPEDITION_SLOTS; id++) {
            int lvl = IdleExtra.petLevel(id);
            // Slot 6 is skipped unless the black cat is owned.
            if (id == 6 && !s.blackCat) continue;
            boolean out = IdleExtra.isExpeditionRunning(id);
            boolean done = IdleExtra.isExpeditionDone(id);
            drawPanel(g, contentX, y, contentWidth, 26,
                    done ? Palette.mix(pal.panelColor, 0xFF60D060, 0.2f)
                            : out ? Palette.mix(pal.panelColor, 0xFF4FA3FF, 0.12f) : pal.panelColor);
            if (lvl > 0) IdleMine.drawIcon(g, IdleExtra.petIcon(id), contentX + 4, y + 4, 18.0f);
            else IdleMine.drawIconTinted(g, IdleExtra.petIcon(id), contentX + 4, y + 4, 18.0f, 150);
            drawComponent(g, Component.literal(ellipsize(IdleExtra.petName(id), 110))
                    .withStyle(ChatFormatting.BOLD), contentX + 26, y + 4, lvl > 0 ? pal.textColor : pal.mutedTextColor);
            drawText(g, lvl > 0 ? "niveau " + lvl : "pas encore", contentX + 26, y + 15, pal.mutedTextColor);

            int px = contentX + 140;
            int pw = contentWidth - 140 - 4;
            // A finished expedition takes priority over a running one. The collection result is
            // passed to showMessage, prefixed with the pet's name.
            if (done) {
                drawText(g, ellipsize("De retour de : " + IdleExtra.EXPEDITIONS.get(s.expPlace[id]).name(),
                        pw - 120), px, y + 9, 0xFF8FE08F);
                int fid = id;
                drawActionButton(g, contentX + contentWidth - 116, y + 5, 110, 16, "chest_r",
                        "Récupérer", isInside(mx, my, contentX + contentWidth - 116, y + 5, 110, 16), true,
                        () -> showMessage(IdleExtra.petName(fid) + " : " + IdleExtra.collectExpedition(fid)));
            } else if (out) {
                IdleExtra.ExpeditionDef e = IdleExtra.EXPEDITIONS.get(s.expPlace[id]);
                long left = Math.max(0, s.expEnd[id] - now);
                long dur = IdleExtra.expeditionDurationMs(s.expPlace[id]);
                drawText(g, ellipsize(e.name() + " · encore " + IdleMine.formatCountdown(left), pw),
                        px, y + 4, 0xFFB0E0FF);
                // Shows the elapsed fraction of the run. Math.max(1L, dur) prevents a division by
                // zero when the duration is zero.
                drawProgressBar(g, px, y + 16, pw, 1.0 - left / (double) Math.max(1L, dur), 0xFF4FA3FF);
            } else if (lvl > 0) {
                // An idle owned pet gets one start button per expedition, each enabled only when
                // the record depth reaches that expedition's unlock depth.
                int bw = (pw - 4 * (n - 1)) / n;
                for (int e = 0; e < n; e++) {
                    IdleExtra.ExpeditionDef def = IdleExtra.EXPEDITIONS.get(e);
                    boolean open = s.maxDepth >= def.unlock();
                    int bx = px + e * (bw + 4);
                    int fid = id;
                    final int eid = e;
                    drawActionButton(g, bx, y + 5, bw, 16, open ? def.icon() : "lock",
                            IdleMine.formatDuration(IdleExtra.expeditionDurationMs(e) / 1000.0),
                            isInside(mx, my, bx, y + 5, bw, 16), open, () -> IdleExtra.startExpedition(fid, eid));
                    if (isInside(mx, my, bx, y + 5, bw, 16)) {
                        showTooltip(g, Component.literal(def.name())
                                .withStyle(ChatFormatting.GOLD)
                                .append(Component.literal(open
                                        ? "\nGemmes, âmes, " + Math.round(def.relicChance() * 100.0)
                                        + " % de relique, parfois un coffre."
                                        : "\nProfondeur record " + def.unlock() + " demandée.")
                                        .withStyle(ChatFormatting.GRAY)), mx, my);
                    }
                }
            } else {
                drawText(g, "Achète-le dans Familiers pour l'envoyer.", px, y + 9, pal.mutedTextColor);
            }
            y += 30;
        }
        return y + 4;
    }

    /** Laboratory: timed research bought with gems. Returns the y below the content. */
    public int drawLaboratory(GuiGraphicsExtractor g, int mx, int my, int startY, long now) {
        // Draws a notice, one bench row per concurrent lane, and then the research grid. A lane
        // whose labCurrent is negative is free.
        Palette pal = currentTheme();
        IdleMine.Save s = IdleMine.currentSave();
        int y = startY;
        y = drawNotice(g, y, "potion",
                "Laboratoire · " + s.gemBank + " gemme" + (s.gemBank > 1 ? "s" : ""),
                "Recherches en temps réel (même jeu fermé), gardées pour toujours. "
                        + IdleExtra.labSlots() + " recherche" + (IdleExtra.labSlots() > 1 ? "s" : "")
                        + " à la fois.", 0xFF40D0A0);

        // The bench: one row per concurrent research lane.
        for (int lane = 0; lane < IdleExtra.labSlots(); lane++) {
            int ri = IdleExtra.labCurrent(lane);
            drawPanel(g, contentX, y, contentWidth, 24, ri >= 0 ? Palette.mix(pal.panelColor, 0xFF40D0A0, 0.18f) : Palette.mix(pal.panelColor, 0xFF000000, 0.2f));
            if (ri < 0) {
                IdleMine.drawIconTinted(g, "potion", contentX + 5, y + 4, 16.0f, 120);
                drawText(g, "Paillasse " + (lane + 1) + " libre : lance une recherche ci-dessous.",
                        contentX + 26, y + 8, pal.mutedTextColor);
            } else {
                // A busy lane shows the target level (current level + 1), the countdown, and the
                // elapsed fraction, using a minimum duration of 1 ms.
                IdleExtra.ResearchDef r = IdleExtra.RESEARCHES.get(ri);
                long left = Math.max(0, s.labEnd[lane] - now);
                long dur = IdleExtra.researchDurationMs(ri);
                IdleMine.drawIcon(g, r.icon(), contentX + 5, y + 4, 16.0f);
                drawText(g, ellipsize(r.name() + " → niveau " + (IdleExtra.labLevel(ri) + 1)
                        + " · encore " + IdleMine.formatCountdown(left), contentWidth - 40),
                        contentX + 26, y + 3, pal.textColor);
                drawProgressBar(g, contentX + 26, y + 15, contentWidth - 34,
                        1.0 - left / (double) Math.max(1L, dur), 0xFF40D0A0);
            }
            y += 28;
        }

        // The research grid: two columns on wide panels, one on narrow ones.
        int cols = contentWidth >= 330 ? 2 : 1;
        int cw = (contentWidth - 6 * (cols - 1)) / cols;
        int ch = 54;
        for (int i = 0; i < IdleExtra.RESEARCHES.size(); i++) {
            IdleExtra.ResearchDef r = IdleExtra.RESEARCHES.get(i);
            int col = i % cols;
            int row = i / cols;
            int cx = contentX + col * (cw + 6);
            int cy = y + row * (ch + 6);
            int lvl = IdleExtra.labLevel(i);
            boolean maxed = lvl >= IdleExtra.researchMax(i);
            boolean running = IdleExtra.isResearching(i);
            boolean hov = isInside(mx, my, cx, cy, cw, ch);

            drawPanel(g, cx, cy, cw, ch, maxed ? Palette.mix(pal.panelColor, 0xFF40D0A0, 0.15f) : (hov ? pal.panelHoverColor : pal.panelColor));
            if (lvl > 0) IdleMine.drawIcon(g, r.icon(), cx + 5, cy + 5, 18.0f);
            else IdleMine.drawIconTinted(g, r.icon(), cx + 5, cy + 5, 18.0f, 170);
            // Width of the research button at the right of the card.
            int btnW = 50;
            drawComponent(g, Component.literal(ellipsize(r.name(), cw - 30 - btnW - 34))
                    .withStyle(ChatFormatting.BOLD), cx + 28, cy + 4, pal.textColor);
            String lvlTxt = lvl + "/" + IdleExtra.researchMax(i);
            drawText(g, lvlTxt, cx + cw - btnW - 8 - font.width(lvlTxt), cy + 4, maxed ? 0xFF7AE07A : pal.mutedTextColor);
            drawClampedText(g, r.desc(), cx + 28, cy + 19, cw - 32, pal.mutedTextColor, 2);
            drawText(g, ellipsize(maxed ? "Terminé"
                    : (running ? "En cours…" : "Durée : " + IdleMine.formatDuration(IdleExtra.researchDurationMs(i) / 1000.0)), cw - 32),
                    cx + 28, cy + 40, 0xFF8FF0C0);

            int bx = cx + cw - btnW - 4;
            int fid = i;
            int cost = IdleExtra.researchGemCost(i);
            // Maxed research shows MAX, and running research shows no button. Any other research
            // gets a gem button, enabled when the bank covers the cost.
            if (maxed) {
                drawText(g, "MAX", bx + (btnW - font.width("MAX")) / 2, cy + 6, 0xFF7AE07A);
            } else if (!running) {
                drawActionButton(g, bx, cy + 3, btnW, 14, "gem", String.valueOf(cost),
                        isInside(mx, my, bx, cy + 3, btnW, 14), s.gemBank >= cost,
                        () -> IdleExtra.startResearch(fid));
            }
        }
        return y + ((IdleExtra.RESEARCHES.size() + cols - 1) / cols) * (ch + 6) + 4;
    }

    /** Season pass: 30 tiers, each claimable once reached. Returns the y below the content. */
    public int drawSeasonPass(GuiGraphicsExtractor g, int mx, int my, int startY) {
        // Draws a banner with the tier, event, XP and days left, an optional claim-all button, the
        // temporary message, a grid of SEASON_TIERS cells, and a note on XP sources.
        Palette pal = currentTheme();
        int tier = IdleExtra.tier();
        double[] xp = IdleExtra.seasonProgress();
        IdleMine.Save s = IdleMine.currentSave();
        int y = startY;

        drawPanel(g, contentX, y, contentWidth, 58, Palette.mix(pal.panelColor, 0xFFFF4FD8, 0.18f));
        IdleMine.drawIcon(g, "trophy", contentX + 8, y + 6, 18.0f);
        drawComponent(g, Component.literal("Saison de " + IdleExtra.seasonName()
                + " · palier " + tier + " / " + IdleExtra.SEASON_TIERS)
                .withStyle(ChatFormatting.BOLD), contentX + 32, y + 5, 0xFFFFB0F0);
        drawText(g, ellipsize(IdleExtra.SEASON_EVENTS[IdleExtra.currentEventIndex()], contentWidth - 40),
                contentX + 32, y + 17, 0xFFFFE07A);
        // The season ends on the first day of the next month. Both dates use the Europe/Paris
        // zone, so the day count does not depend on the client's time zone.
        LocalDate end = LocalDate.now(ZoneId.of("Europe/Paris")).withDayOfMonth(1).plusMonths(1);
        long daysLeft = ChronoUnit.DAYS.between(LocalDate.now(ZoneId.of("Europe/Paris")), end);
        drawText(g, ellipsize((tier >= IdleExtra.SEASON_TIERS
                        ? "Passe terminé : bravo !"
                        : IdleMine.formatNumber(Math.floor(xp[0])) + " / " + IdleMine.formatNumber(xp[1])
                        + " XP vers le palier " + (tier + 1))
                + " · fin dans " + daysLeft + " j", contentWidth - 40),
                contentX + 32, y + 30, pal.mutedTextColor);
        // Once every tier is reached, the bar is full instead of showing xp[0] / xp[1].
        drawProgressBar(g, contentX + 32, y + 42, contentWidth - 40,
                tier >= IdleExtra.SEASON_TIERS ? 1.0 : xp[0] / xp[1], 0xFFFF4FD8);
        y += 64;

        // Claim every pending reward at once.
        int pending = IdleExtra.unclaimedPassRewards();
        if (pending > 0) {
            drawActionButton(g, contentX, y, 160, 16, "chest_l",
                    "Tout récupérer (" + pending + ')', isInside(mx, my, contentX, y, 160, 16), true, () -> {
                        // Claim-all calls claimPassReward for every tier and counts the non-null
                        // results. A single claim shows its reward text, while several show only
                        // the count.
                        String got = null;
                        int count = 0;
                        for (int t = 0; t < IdleExtra.SEASON_TIERS; t++) {
                            String reward = IdleExtra.claimPassReward(t);
                            if (reward != null) {
                                got = reward;
                                count++;
                            }
                        }
                        if (count > 0) {
                            showMessage(count + " palier" + (count > 1 ? "s" : "") + " récupéré" + (count > 1 ? "s" : "")
                                    + (count == 1 ? " : " + got : "."));
                        }
            });
            y += 22;
        }
        y = renderMessage(g, y);

        // The 30 tiers.
        int cols = Math.max(5, Math.min(10, contentWidth / 44));
        // The column count is contentWidth / 44, clamped to 5..10. Example: 300 px gives 6
        // columns, each (300 - 15) / 6 = 47 px wide.
        int cw = (contentWidth - 3 * (cols - 1)) / cols;
        int ch = 30;
        for (int t = 0; t < IdleExtra.SEASON_TIERS; t++) {
            int cx = contentX + (t % cols) * (cw + 3);
            int cy = y + (t / cols) * (ch + 3);
            // Tier index t counts as reached when it is below tier. Example: with tier 3, the
            // cells numbered 1 to 3 are reached.
            boolean reached = t < tier;
            boolean claimed = s.passClaimed[t];
            boolean big = (t + 1) % 5 == 0;
            boolean hov = isInside(mx, my, cx, cy, cw, ch);
            int accent = big ? 0xFFFFC23D : 0xFFFF4FD8;
            drawPanel(g, cx, cy, cw, ch,
                    claimed ? Palette.mix(pal.panelColor, 0xFF60D060, 0.18f)
                            : (reached ? Palette.mix(pal.panelColor, accent, hov ? 0.45f : 0.3f) : Palette.mix(pal.panelColor, 0xFF000000, 0.2f)));
            // Every fifth tier, including 30, shows chest_l, other multiples of 3 show chest_r,
            // and the rest show gem.
            String reward = t + 1 == 30 ? "chest_l" : (((t + 1) % 5 == 0) ? "chest_l" : (((t + 1) % 3 == 0) ? "chest_r" : "gem"));
            if (reached) IdleMine.drawIcon(g, reward, cx + (cw - 12) / 2f, cy + 3, 12.0f);
            else IdleMine.drawIconTinted(g, reward, cx + (cw - 12) / 2f, cy + 3, 12.0f, 110);
            String num = claimed ? "✔" : String.valueOf(t + 1);
            drawText(g, num, cx + (cw - font.width(num)) / 2, cy + 19,
                    claimed ? 0xFF7AE07A : (reached ? 0xFFFFFFFF : pal.mutedTextColor));

            final int tt = t;
            if (hov) {
                showTooltip(g, Component.literal("Palier " + (t + 1))
                        .withStyle(ChatFormatting.GOLD)
                        .append(Component.literal("\n" + IdleExtra.passRewardDescription(t))
                                .withStyle(ChatFormatting.GRAY))
                        .append(Component.literal(claimed ? "\nRécupéré"
                                        : (reached ? "\nClique pour récupérer" : ""))
                                .withStyle(ChatFormatting.GREEN)), mx, my);
            }
            // Each reached, unclaimed tier can be claimed on its own. The result goes to
            // showMessage, which ignores null.
            if (reached && !claimed) {
                clickAreas.add(new HubBase.ClickArea(cx, cy, cw, ch, () -> showMessage(IdleExtra.claimPassReward(tt))));
            }
        }
        y += ((IdleExtra.SEASON_TIERS + cols - 1) / cols) * (ch + 3) + 6;

        // Where the XP comes from.
        y += drawWrapped(g, "XP : 5 toutes les 10 min de jeu, boss (5, légendaire 25), "
                + "prestige (15), ascension (60), singularité (250), expéditions (10 à 60), recherches (15), "
                + "Anciens (2), boss de guilde. Chaque mois : nouvelle règle, passe remis à zéro. "
                + "Le dernier palier donne le style « Saisonnier ». Classement : onglet Classement > Saison.",
                contentX, y, contentWidth, pal.mutedTextColor, 0);
        return y + 6;
    }

    // Onglet du module « BlokaMine Idle » : classement en ligne, état du partage de rang et fiches
    // d'explication du jeu.
    public int drawLeaderboard(GuiGraphicsExtractor g, int mx, int my, int y0) {
        // Draws the share invitation, the top-10 header with refresh and optional reset controls,
        // a ranking selector, the entries for the selected key with an explanation, and finally
        // the share status.
        Palette t = currentTheme();
        IdleMine.Save s = IdleMine.currentSave();
        // Called on every frame with false; the refresh button passes true.
        IdleOnline.fetchTop(false);
        int y = y0;
        // Tant qu'on ne partage PAS son rang, on n'apparaît pas dans le classement : invitation claire
        // en tête de l'onglet, pour qu'on sache qu'il suffit de partager pour y entrer (et pour que les
        // autres joueurs du mod voient notre badge).
        if (!Boolean.TRUE.equals(s.share)) {
            // Boolean.TRUE.equals treats null and false alike, so the invitation shows until
            // sharing is switched on.
            drawPanel(g, contentX, y, contentWidth, 40, t.panelColor);
            drawClampedText(g, "Tu n'apparais pas dans le classement. Partage ton rang pour y entrer et pour que "
                    + "les autres joueurs du mod voient ton badge.", contentX + 8, y + 6, contentWidth - 130, t.mutedTextColor, 3);
            int bx = contentX + contentWidth - 116;
            drawButton(g, bx, y + 11, 110, 18, "Partager mon rang", isInside(mx, my, bx, y + 11, 110, 18), true,
                    () -> IdleOnline.setShared(true), clickAreas);
            y += 46;
        }
        List<IdleOnline.TopEntry> entries = IdleOnline.getTopEntries();
        // With no logged-in user, me is an empty string, so a row is highlighted only if its name
        // is empty too.
        String me = minecraft.getUser() == null ? "" : minecraft.getUser().getName();
        int season = IdleOnline.getServerSeason();
        drawComponent(g, Component.literal("Top 10" + (season > 0 ? " · saison " + season : "")).withStyle(ChatFormatting.BOLD), contentX, y + 3, t.textColor);
        int bx = contentX + contentWidth - 80;
        // Vider le classement en ligne (nouvelle saison).
        Runnable resetLeaderboard = IdleOnline.afterSave;
        // The reset button appears only while IdleOnline.afterSave holds a Runnable, and the
        // confirmation prompt then runs it.
        if (resetLeaderboard != null) {
            drawButton(g, bx - 126, y, 120, 14, "Reset classement", isInside(mx, my, bx - 126, y, 120, 14), false,
                    () -> setConfirm("Vider tout le classement en ligne et lancer une nouvelle saison ? "
                            + "Seules les versions publiques récentes (" + IdleOnline.bulletin + ") et les suivantes "
                            + "compteront. Toutes les parties repartiront de zéro (la tienne aussi), en gardant "
                            + "l'Héritage (Anciens, familiers, reliques, succès, musée, styles). Le classement "
                            + "actuel est photographié pour le badge Vétéran.", resetLeaderboard), clickAreas);
        }
        drawButton(g, bx, y, 80, 14, IdleOnline.isTopLoading() ? "…" : "Actualiser", isInside(mx, my, bx, y, 80, 14), false,
                () -> IdleOnline.fetchTop(true), clickAreas);
        y += 18;
        // Réinitialisation de sa propre partie (côté testeur).
        Runnable resetOwnGame = IdleOnline.onRankChanged;
        // Works the same way: the own-game reset button appears only while
        // IdleOnline.onRankChanged is set, and the confirmation prompt runs it.
        if (resetOwnGame != null) {
            drawButton(g, contentX, y, 150, 14, "Remettre ma partie à zéro", isInside(mx, my, contentX, y, 150, 14), false,
                    () -> setConfirm("Testeur : effacer toute ta partie (pépites, succès, familiers, musée…) et "
                            + "repartir de zéro ? Le classement en ligne n'est pas touché.", resetOwnGame), clickAreas);
            y += 18;
        }
        // Sélecteur de classement (une ligne, qui passe en plusieurs lignes si la place manque).
        int cx = contentX;
        for (int i = 0; i < IdleOnline.rankLabels.length; i++) {
            String lb = IdleOnline.rankLabels[i];
            int w = font.width(lb) + 12;
            // A selector button that would overflow wraps to a new row 17 px lower, unless it is
            // the first on its row.
            if (cx > contentX && cx + w > contentX + contentWidth) { cx = contentX; y += 17; }
            boolean on = i == IdleOnline.getRankIndex();
            int rankIndex = i;
            drawButton(g, cx, y, w, 14, lb, isInside(mx, my, cx, y, w, 14), on, () -> IdleOnline.setRankIndex(rankIndex), clickAreas);
            cx += w + 3;
        }
        y += 20;
        if (entries.isEmpty()) {
            String msg = IdleOnline.getStatusMessage();
            y += drawWrapped(g, IdleOnline.isTopLoading() ? "Chargement…" : (msg.isEmpty() ? "Personne dans le classement pour l'instant." : msg), contentX, y, contentWidth, t.mutedTextColor, 0) + 6;
            return drawShareStatus(g, y);
        }
        // key selects both the value shown for each entry and the explanation below. Unknown keys
        // fall back to total coins.
        String key = IdleOnline.rankKeys[IdleOnline.getRankIndex()];
        int rank = 1;
        for (IdleOnline.TopEntry e : entries) {
            // Names are compared without regard to case.
            boolean isMe = e.name().equalsIgnoreCase(me);
            drawPanel(g, contentX, y, contentWidth, 18, isMe ? Palette.mix(t.panelColor, Palette.accentColor(), 0.25F) : t.panelColor);
            int rankCol = rank == 1 ? 0xFFFFD75A : rank == 2 ? 0xFFD8D8E0 : rank == 3 ? 0xFFE0A060 : t.mutedTextColor;
            drawText(g, "#" + rank, contentX + 6, y + 5, rankCol);
            if (rank <= 3) IdleMine.drawIcon(g, "trophy", contentX + 26, y + 3, 11.0F);
            drawText(g, e.name(), contentX + 42, y + 5, isMe ? 0xFFFFFFFF : t.textColor);
            // Ascensions / prestiges : un badge « symbole + prestiges » à côté du nom (couleur du skin choisi).
            String rbadge = IdleMine.rankBadges(e.asc(), e.pres());
            if (!rbadge.isEmpty()) {
                // Entries without a skin use the or cosmetic for their symbol and colour.
                String skin = e.skin() == null ? "or" : e.skin();
                drawText(g, IdleMine.findCosmetic(skin).symbol() + rbadge, contentX + 42 + font.width(e.name()) + 8, y + 5,
                        idColor(skin, e.asc()));
            }
            String val;
            switch (key) {
                case "asc" -> val = e.asc() + " ascension" + (e.asc() > 1 ? "s" : "");
                case "pres" -> val = e.ptotal() + " prestige" + (e.ptotal() > 1 ? "s" : "");
                case "depth" -> val = "profondeur " + e.depth();
                case "boss" -> val = e.bosses() + " boss";
                case "ach" -> val = e.ach() + " succès";
                case "week" -> val = IdleMine.formatNumber(e.week()) + " pépites";
                case "season" -> val = IdleMine.formatNumber(e.sxp()) + " XP";
                default -> val = IdleMine.formatNumber(e.total()) + " pépites";
            }
            drawText(g, val, contentX + contentWidth - 8 - font.width(val), y + 5, t.mutedTextColor);
            y += 20;
            rank++;
        }
        int myPlace = IdleOnline.getMyPlace();
        // The player's own place is shown below the list only when sharing is on and the place is
        // outside the top 10.
        if (Boolean.TRUE.equals(s.share) && myPlace > 10) { drawText(g, "Ta place : #" + myPlace, contentX, y + 3, t.textColor); y += 14; }
        y += 4;
        String exp;
        switch (key) {
            case "asc": exp = "Classement par nombre d'ascensions (à égalité : prestiges, puis pépites)."; break;
            case "pres": exp = "Classement par prestiges faits depuis le début, toutes ascensions comprises (à égalité : pépites)."; break;
            case "depth": exp = "Classement par profondeur record."; break;
            case "boss": exp = "Classement par boss vaincus."; break;
            case "ach": exp = "Classement par nombre de succès."; break;
            case "week": exp = "Pépites gagnées cette semaine (lundi → dimanche)."; break;
            case "season": exp = "XP du passe de saison ce mois-ci (" + IdleExtra.seasonName() + "). Repart à zéro chaque mois."; break;
            default: exp = "Classement par ascensions, puis prestiges, puis pépites gagnées depuis le début.";
        }
        y += drawWrapped(g, exp, contentX, y, contentWidth, t.mutedTextColor, 0) + 6;
        return drawShareStatus(g, y);
    }

    public int drawShareStatus(GuiGraphicsExtractor g, int y) {
        // Test builds show their notice and return. Otherwise nothing is drawn unless sharing is
        // on. An error from the last push takes priority over the time of the last push.
        Palette t = currentTheme();
        // Version de test : on n'apparaît jamais dans les classements.
        if (ModInfo.isTestBuild()) return y + drawWrapped(g, "Version de test : tu n'apparais pas dans les classements.", contentX, y, contentWidth, 0xFFFFB050, 0) + 6;
        if (!Boolean.TRUE.equals(IdleMine.currentSave().share)) return y;
        String err = IdleOnline.getPushMessage();
        long lastPush = IdleOnline.getLastPushAt();
        if (err != null) return y + drawWrapped(g, "⚠ " + err, contentX, y, contentWidth, 0xFFFF7060, 0) + 6;
        // Minutes since the last push are shown as at least 1, so a push made seconds ago reads 1
        // min.
        String msg = lastPush > 0 ? "✔ Ton rang est partagé (dernier envoi il y a "
                + Math.max(1, (System.currentTimeMillis() - lastPush) / 60000) + " min)."
                : (IdleMine.isOnHomeServer() ? "Ton rang sera envoyé dans quelques instants." : "Ton rang est envoyé quand tu joues sur Zalsato.");
        return y + drawWrapped(g, msg, contentX, y, contentWidth, lastPush > 0 ? 0xFF7CD67C : t.mutedTextColor, 0) + 6;
    }

    /**
     * The tip table is rebuilt on each call because several texts embed live values, such as the
     * boss time limit, the prestige and ascension requirements, and the offline rate and cap. Each
     * entry holds an icon key, a title and a body. Each card advances y by 15 px, plus the wrapped
     * body height, plus 8 px.
     */
    public int drawInfoCards(GuiGraphicsExtractor g, int y) {
        Palette t = currentTheme();
        String[][] tips = {
                {"ic_mine", "Les bases", "Clique sur le bloc (ou sur le boss) dans la scène à droite pour gagner des pépites. Chaque vrai bloc que tu casses sur Zalsato compte aussi comme un demi-coup de pioche. Améliore ta pioche pour gagner plus par coup : elle change d'aspect aux niveaux 10, 20, 30, 45 et 60. ×1, ×10, ×25, ×100 et MAX achètent plusieurs niveaux d'un coup (pioche et mineurs)."},
                {"w_mineur", "Les mineurs", "Ils produisent tout seuls, même hub fermé, et les 4 qui produisent le plus tapent le bloc dans la scène. " + (IdleMine.isSeasonThree() ? "15 mineurs : les 6 derniers se débloquent aux profondeurs 75, 100, 125, 150, 200 et 230. Chacun a 4 améliorations sur sa ligne : ×2 à 10, ×2 à 50, Chef d'équipe à 100 (+10 % pour TOUS les mineurs) et Talent à 150 (un bonus qui grandit tous les 10 mineurs). Tous les 100 mineurs d'un même type : +5 % pour toute l'équipe. À 25, 50, 100, 150… exemplaires, sa production double (palier)." : "À 25, 50, 100, 150… exemplaires d'un même mineur, sa production double (palier). Chaque mineur a ses améliorations sur sa ligne.")},
                {"ic_aventure", "Les zones", "Overworld, Nether, End, Heavens et le Néant : chaque zone multiplie toute ta production. Tu changes de zone tout seul en descendant : Nether à la profondeur 15, End à 30, Heavens à 45, Néant à 60 (à débloquer dans la Constellation). Au prestige, tu repars dans l'Overworld (ou plus loin avec la Clé de l'Atelier)."},
                {"depth", "Profondeur et boss", "Tes pépites te font descendre. Chaque niveau donne +2 % de production. Toutes les 10 profondeurs, un boss bloque le passage : clique sur lui (ou sur « Combattre ») et tu as " + IdleMine.bossTimeLimit() + " s pour le battre en cliquant (tes mineurs frappent aussi). Vaincu : gemmes, et parfois un coffre. Raté : améliore-toi et retente."},
                {"s_dyna", "Compétences", "La colonne au milieu : Frénésie, Ruée, Dynamite, Marée d'or et Rappel, débloquées par ta profondeur record. Chacune a sa recharge en temps réel (plus courte avec l'Horloger de l'Atelier). Un même bonus ne se cumule jamais avec lui-même : il repart seulement au maximum de sa durée."},
                {"filon", "Filons et cristaux", "Un filon brillant apparaît parfois dans la scène : clique dessus pour un bonus. Plus fréquents avec l'Œil de lynx (Atelier) et la Chauve-souris (familier). En minant pour de vrai, un cristal lumineux apparaît parfois dans ton tunnel (seulement sur ton écran) : passe dessus pour le ramasser. Option dans le module."},
                {"scroll", "Quêtes et coffres", "3 quêtes par jour, récompensées par un coffre et des gemmes. Finis les 3 tous les jours pour une série (+5 % de production par jour, 10 jours max)."},
                {"p_chat", "Familiers", "Achetés et montés avec des gemmes. Ils ne sont jamais remis à zéro."},
                {"pickaxe", "Endurance (anti auto-clic)", "La barre verte sous la scène. Chaque clic use un point d'endurance, qui remonte de " + Math.round(2.0) + " par seconde. Vide, tes coups rapportent " + Math.round(25.0) + " % le temps de souffler. Au-delà de 12 clics par seconde, les clics en trop ne comptent pas. Des clics réguliers comme une machine bloquent la pioche 1 minute."},
                {"shard", "Prestige et Atelier", "Dès la profondeur 15, le bouton « Prestige » apparaît sous la scène : tu repars de zéro contre des éclats, à dépenser dans l'arbre de l'Atelier. Plus tu descends dans la partie, plus tu gagnes d'éclats. " + (IdleMine.isSeasonThree() ? "Chaque prestige demande 1,5 profondeur de plus (remis à 15 à l'ascension)." : "Chaque prestige demande 2 profondeurs de plus (remis à 15 à l'ascension).") + " Un prestige donne aussi des âmes (1 par 10 profondeurs)."},
                {"skull", "Défis", "Après 3 prestiges : rejoue une partie avec une contrainte jusqu'à une profondeur. Première victoire : un bonus permanent. Chaque défi se rejoue sans fin (+25 profondeurs par niveau) : +2 % de production par niveau, des âmes, une relique tous les 3 niveaux. Pendant un défi, les reliques ne comptent pas et les Anciens comptent à moitié."},
                {"star", "Ascension et Constellation", (IdleMine.isSeasonThree() ? "Après 10 prestiges (+2 à chaque ascension, 100 au plus)" : "Après 14 prestiges (+2 à chaque ascension, 40 au plus)") + " : tout repart de zéro, éclats et atelier compris, contre des étoiles. +10 % de production par ascension. Prochaine : " + IdleMine.prestigeRequirement() + " prestiges."},
                {"frag", "Singularité", (IdleMine.isSeasonThree() ? "Après 2 ascensions (+1 à chaque singularité, sans plafond) : remise à zéro encore plus grande contre des fragments du Néant. +50 % de production pour chacune des 5 premières, puis +20 %." : "Après 4 ascensions (+1 à chaque singularité, 10 au plus) : remise à zéro encore plus grande contre des fragments du Néant (+50 % de production chacune).") + " Prochaine : " + IdleMine.ascensionRequirement() + " ascensions."},
                {"w_gardien", "Âmes et Anciens", "Les âmes viennent des prestiges, des boss légendaires (toutes les 100 profondeurs), des expéditions et du boss de guilde. Elles montent les 12 Anciens, sans niveau maximum. Les Anciens ne sont jamais remis à zéro : le jeu n'a pas de fin."},
                {"chest_l", "Reliques et forge", "Les boss donnent parfois une relique (toujours pour un boss légendaire). 5 emplacements, 6 raretés, jusqu'à 3 effets. Recycle celles en trop en poussière de forge pour améliorer ou relancer un effet."},
                {"w_b2", "Expéditions", "Envoie un familier (ou le chat noir) explorer pendant 1 h, 4 h ou 12 h, même jeu fermé : gemmes, âmes, reliques et coffres. Plus le familier a de niveaux, plus il ramène."},
                {"potion", "Laboratoire", "Des recherches en temps réel payées en gemmes, gardées pour toujours. Chaque niveau dure plus longtemps (3 jours au plus)."},
                {"trophy", "Passe de saison", "Chaque mois : une règle spéciale et 30 paliers de récompenses. L'XP vient de tout ce que tu fais (boss, prestiges, expéditions, recherches…). Classement « Saison » du mois."},
                {"guild_banner", "Boss de guilde", "Chaque semaine, ta guilde affronte un boss : les dégâts sont les blocs minés pour de vrai par ses membres qui ont le mod. Chaque palier battu donne des récompenses la semaine suivante (âmes, gemmes, reliques, jetons TCG) à ceux qui ont miné au moins 2 000 blocs."},
                {"museum", "Musée", "Chaque minerai rare que tu mines pour de vrai entre au musée : +3 % de production par minerai découvert, +1 % à 10, 100 et 1 000."},
                {"trophy", "Succès et styles", "Chaque succès donne +1 % de production pour toujours. Certains sont secrets. Les styles changent la couleur et le symbole de ton badge."},
                {"u_veilleur", "Jeu fermé", "Tes mineurs continuent à " + Math.round(100.0 * IdleMine.offlineRate()) + " % de leur vitesse, " + (int) IdleMine.offlineHours() + " h maximum (plus avec l'Atelier et la Taupe). Tu récupères tout à ta prochaine connexion."},
                {"ic_succes", "Nouvelle saison", "D'une saison à l'autre, tu gardes tes Anciens, tes familiers, tes reliques, tes succès, ton musée et tes styles (Héritage). Les joueurs de la saison passée reçoivent le badge Vétéran (bronze, argent ou or)."},
                {"logo", "Panneau du HUD", "Affiche ta mine à l'écran : ⚙ Réglages en haut de cet onglet (taille, opacités) ou Modifier le HUD pour le déplacer."},
                {"w_gardien", "Rang en ligne", "Option : partage ton rang pour que les autres joueurs du mod voient ton badge devant ton pseudo (chat et Tab) et pour entrer dans les classements. Seuls ton pseudo, ton identifiant Minecraft public (UUID) et ton rang sont envoyés. Désactiver efface tes données en ligne."},
                {"pickaxe", "Juste pour le fun", "BlokaMine Idle ne change rien en jeu : pas d'objets, pas d'argent, rien sur ton compte Zalsato."},
        };
        for (String[] tip : tips) {
            IdleMine.drawIcon(g, tip[0], contentX, y, 14.0F);
            drawComponent(g, Component.literal(tip[1]).withStyle(ChatFormatting.BOLD), contentX + 20, y + 3, t.textColor);
            y += 15;
            y += drawWrapped(g, tip[2], contentX + 20, y, contentWidth - 20, t.mutedTextColor, 0) + 8;
        }
        return y;
    }
}
