/*
 * Draws an RPG hub panel with a title bar showing the player's overall level bar, a wrapping row
 * of seven tabs, and a clipped content area. The content area shows the character sheet, the
 * mining skill tree, the bag, or a generic card for the remaining tabs. Each draw pass reads every
 * value fresh from Rpg, RpgSkills, RpgMiner and RpgMobs, and registers ClickArea entries in the
 * inherited clickAreas list. Those callbacks change the static selectedTab and selectedSkill
 * fields or call Rpg.upgradeStat and RpgSkills.learn, so a click shows its effect on the next
 * redraw. When idle mining is off, only a notice is drawn and no tab click areas are registered.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.features.IdleMine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * RPG hub page: one window with tabs for the character, the skill tree, the bag and the sections
 * that are not available yet. Every redraw re-reads the state from Rpg.
 */
public abstract class RpgScreen extends ArenaTab {
    /**
     * Palette shared by all tabs, written as signed int colors because the fill and text calls
     * take a packed int color.
     */
    public static final int PANEL_BG = -15463392;
    public static final int TITLE_BAR = -15003351;
    public static final int SECTION_BG = -14411978;
    public static final int HOVER = -13755068;
    public static final int BORDER = -11849616;
    public static final int LIGHT_TEXT = -725249;
    public static final int GRAY_TEXT = -4742186;
    public static final int YELLOW_TEXT = -864421;
    public static final int RED_ACCENT = -1950917;
    public static final int GREEN_BAR = -12601238;
    public static final int BLUE_TEXT = -7351297;
    public static final int ORANGE_TEXT = -30148;
    public static final int MUTED_TEXT = -8492388;
    public static final int BAR_EMPTY = -14015946;

    /**
     * Translation keys indexed by selectedTab. Indices 0 to 2 have their own drawers, and every
     * later index falls through to drawComingSoonTab, which also appends ".soon" to the key.
     */
    public static final String[] tabKeys = {"rpg.tab.char", "rpg.tab.skills", "rpg.tab.gear", "rpg.tab.craft", "rpg.tab.quests", "rpg.tab.top", "rpg.tab.feedback"};

    /**
     * Static, so the chosen tab is shared by every instance and persists between openings. It must
     * stay within the bounds of tabKeys, because renderPanel and drawComingSoonTab index that
     * array with it.
     */
    public static int selectedTab = 0;
    /**
     * Id of the skill shown in the details panel. It is set by clicking a node, and if
     * RpgSkills.findSkill cannot resolve it, the details panel is simply not drawn.
     */
    public static String selectedSkill = "prospect";

    public RpgScreen(Component component) {
        super(component);
    }

    // ==================== SHARED PRIMITIVES ====================

    /** Thousands separator. */
    public static String formatNumber(long number) {
        // Groups the digits of the magnitude only, and the sign is prepended afterwards.
        String digits = Long.toString(Math.abs(number));
        StringBuilder grouped = new StringBuilder();
        for (int index = 0; index < digits.length(); index++) {
            // A space goes before a digit whenever the digits still left, this one included, are a
            // multiple of three. For example, "1234567" has 6 left at index 1 and 3 left at index
            // 4, which gives "1 234 567".
            if (index > 0 && (digits.length() - index) % 3 == 0) {
                grouped.append(' ');
            }
            grouped.append(digits.charAt(index));
        }
        // For example, -1500 becomes "-1 500".
        return (number < 0 ? "-" : "") + grouped;
    }

    public void drawShadowedText(GuiGraphicsExtractor context, String text, int x, int y, int color) {
        // The last argument turns on the drop shadow.
        context.text(font, text, x, y, color, true);
    }

    public void drawTextRight(GuiGraphicsExtractor context, String text, int rightX, int y, int color) {
        // Shifts the start left by the measured width so that the text ends exactly at rightX.
        context.text(font, text, rightX - font.width(text), y, color, true);
    }

    /** Progress bar: dark track, color fill proportional to the fraction. */
    public static void drawProgressBar(GuiGraphicsExtractor context, int x, int y, int width, int height, float fraction, int fillColor) {
        // The empty track is painted first so that the fill drawn after it overlays it.
        context.fill(x, y, x + width, y + height, BAR_EMPTY);
        // The clamp keeps the fill inside the track for out-of-range fractions. For example, width
        // 120 with fraction 0.37 gives round(44.4) = 44 px.
        int filled = Math.round(width * Math.clamp(fraction, 0F, 1F));
        // Skips a zero-width fill when the fraction rounds to nothing.
        if (filled > 0) {
            context.fill(x, y, x + filled, y + height, fillColor);
        }
    }

    // ==================== FRAME ====================

    public void renderPanel(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // Derives the frame from the inherited layout fields. The panel extends 2 px beyond the
        // content on each side and stops 6 px above the window bottom.
        int panelTop = panelY + headerHeight + 4, panelBottom = panelY + panelHeight - 6, outerX = contentX - 2, panelWidth = contentWidth + 4;
        context.fill(outerX, panelTop, outerX + panelWidth, panelBottom, PANEL_BG);

        String subtitle = Rpg.translate("rpg.title");
        context.fill(outerX, panelTop, outerX + panelWidth, panelTop + 24, TITLE_BAR);
        // Paints the last pixel row of the 24 px title bar as a border line.
        context.fill(outerX, panelTop + 23, outerX + panelWidth, panelTop + 24, BORDER);
        IdleMine.drawIcon(context, "mod_rpg", outerX + 6, panelTop + 4, 16F);
        drawShadowedText(context, "Sauvons Noël", outerX + 26, panelTop + 4, YELLOW_TEXT);
        // The subtitle starts 6 px after the measured width of the fixed title, which itself
        // starts at +26.
        drawShadowedText(context, "· " + subtitle, outerX + 32 + font.width("Sauvons Noël"), panelTop + 4, GRAY_TEXT);
        drawTextRight(context, Rpg.translate("rpg.level", Rpg.level()), outerX + panelWidth - 8, panelTop + 4, LIGHT_TEXT);
        // A null data object yields 0 XP here, because currentCharacterXp would dereference it.
        drawProgressBar(context, outerX + 26, panelTop + 15, 120, 3, Rpg.levelProgress(Rpg.getData() == null ? 0L : currentCharacterXp()), GREEN_BAR);

        // Returns before the tabs, so neither tab click areas nor tab content exist while idle
        // mining is off.
        if (!Rpg.isIdleMining()) {
            int infoY = panelTop + 36;
            drawShadowedText(context, "Sauvons Noël", outerX + 8, infoY, LIGHT_TEXT);
            infoY += 14;
            drawWrapped(context, Rpg.translate("rpg.only_zalsato"), outerX + 8, infoY, panelWidth - 16, GRAY_TEXT, 0);
            return;
        }

        // ==================== 7 TABS (wrap onto a second line if crowded) ====================
        int tabLeft = outerX + 6, tabTop = panelTop + 28;
        for (int index = 0; index < tabKeys.length; index++) {
            String label = Rpg.translate(tabKeys[index]);
            int tabWidth = font.width(label) + 10;
            // Wraps when the next tab would pass 4 px short of the right edge. The second
            // condition keeps a tab that is already first on its line from wrapping again when it
            // is too wide on its own.
            if (tabLeft + tabWidth > outerX + panelWidth - 4 && tabLeft > outerX + 6) {
                tabLeft = outerX + 6;
                // Each row steps down 17 px, which is the 14 px tab height plus a 3 px gap.
                tabTop += 17;
            }
            // Hover only changes the background of tabs that are not selected.
            boolean selected = selectedTab == index, hovered = isInside(mouseX, mouseY, tabLeft, tabTop, tabWidth, 14);
            context.fill(tabLeft, tabTop, tabLeft + tabWidth, tabTop + 14, selected ? RED_ACCENT : hovered ? HOVER : SECTION_BG);
            context.text(font, label, tabLeft + 5, tabTop + 3, selected ? 0xFFFFFFFF : GRAY_TEXT, selected);
            // The loop index is copied into a final local so that the lambda can capture it.
            final int tabIndex = index;
            // The click only stores the index, and the new tab is drawn on the next frame.
            clickAreas.add(new HubBase.ClickArea(tabLeft, tabTop, tabWidth, 14, () -> RpgScreen.selectedTab = tabIndex));
            tabLeft += tabWidth + 3;
        }

        // Content starts 22 px under the last tab row, so it follows however many rows the
        // wrapping produced.
        int contentTop = tabTop + 22;
        // Clips the tab content to the panel below the tab row, so tall layouts cannot spill over
        // the frame.
        context.enableScissor(outerX, contentTop - 2, outerX + panelWidth, panelBottom);
        // The finally block disables the scissor even if a tab drawer throws, which keeps enable
        // and disable calls paired.
        try {
            // Any selectedTab above 2 lands on the generic card.
            if (selectedTab == 0) drawCharacterTab(context, mouseX, mouseY, outerX + 8, contentTop, panelWidth - 16, panelBottom - contentTop);
            else if (selectedTab == 1) drawSkillsTab(context, mouseX, mouseY, outerX + 8, contentTop, panelWidth - 16);
            else if (selectedTab == 2) drawBagTab(context, outerX + 8, contentTop, panelWidth - 16);
            else drawComingSoonTab(context, outerX + 8, contentTop, panelWidth - 16);
        } finally {
            context.disableScissor();
        }
    }

    /**
     * Callers must make sure Rpg.getData() is non-null, as renderPanel does.
     */
    private static long currentCharacterXp() {
        return Rpg.getData().xp;
    }

    /** Placeholder for the tabs that are not available yet: framed "coming soon" card in the house style. */
    public void drawComingSoonTab(GuiGraphicsExtractor context, int tabX, int tabY, int tabWidth) {
        // The same key names the card and, with ".soon" appended, supplies its description.
        String key = tabKeys[selectedTab];
        drawShadowedText(context, Rpg.translate(key), tabX, tabY, LIGHT_TEXT);
        drawPanel(context, tabX, tabY + 14, tabWidth, 46, SECTION_BG);
        drawShadowedText(context, Rpg.translate("rpg.soon"), tabX + 8, tabY + 20, YELLOW_TEXT);
        drawWrapped(context, Rpg.translate(key + ".soon"), tabX + 8, tabY + 33, tabWidth - 16, GRAY_TEXT, 2);
    }

    // ==================== TAB 1: CHARACTER ====================

    public void drawCharacterTab(GuiGraphicsExtractor context, int mouseX, int mouseY, int tabX, int startY, int tabWidth, int bottomLimit) {
        Rpg.PlayerData self = Rpg.getData();
        Rpg.Balance balance = Rpg.getBalance();
        // The left column takes 47% of the width after a 10 px gap, with a minimum of 200 px. For
        // example, tabWidth 370 gives 360*47/100 = 169, raised to 200, which leaves 160 px on the
        // right and triggers stacking.
        int colWidth = Math.max(200, (tabWidth - 10) * 47 / 100);
        int rightX = tabX + colWidth + 10;
        int rightWidth = tabWidth - colWidth - 10;
        // Below 170 px for the right column, both columns use the full width and the right column
        // moves under the left one.
        boolean stacked = rightWidth < 170;
        if (stacked) {
            colWidth = tabWidth;
            rightWidth = tabWidth;
        }

        // ====== LEFT COLUMN: HEADER + CHARACTER POINTS + STATS ======
        int colY = startY;
        drawShadowedText(context, Rpg.translate("rpg.char.title"), tabX, colY, LIGHT_TEXT);
        colY += 14;
        // character card
        drawPanel(context, tabX, colY, colWidth, 70, SECTION_BG);
        try {
            // The face is skipped without a player, and any failure while drawing it is reported
            // under a tag instead of aborting the whole frame.
            if (minecraft.player != null) {
                PlayerFaceExtractor.extractRenderState(context, minecraft.player.getSkin(), tabX + 8, colY + 8, 32);
            }
        } catch (Exception e) {
            ErrorReporter.report("HubRpg.face", e);
        }
        // This is the overall level, computed from total character XP, and the "next level" card
        // below reuses it.
        int level = Rpg.levelFor(self.xp);
        int textX = tabX + 48;
        drawShadowedText(context, minecraft.getUser().getName(), textX, colY + 8, LIGHT_TEXT);
        String levelLabel = Rpg.translate("rpg.level", level) + " · ";
        drawShadowedText(context, levelLabel, textX, colY + 20, GRAY_TEXT);
        // Shows the XP already earned inside the current level against the XP this level requires,
        // placed after the measured level label.
        drawShadowedText(context, formatNumber(Rpg.xpIntoLevel(self.xp)) + " / " + formatNumber(Rpg.xpForLevel(level)) + " XP", textX + font.width(levelLabel), colY + 20, GREEN_BAR);
        drawProgressBar(context, textX, colY + 32, colWidth - 56, 5, Rpg.levelProgress(self.xp), GREEN_BAR);
        int points = Rpg.getAvailablePoints();
        // Picks the singular or plural key by count, and uses a separate gray message at zero.
        drawShadowedText(context, points > 0 ? Rpg.translate(points > 1 ? "rpg.char.points" : "rpg.char.point", points) : Rpg.translate("rpg.char.no_points"), textX, colY + 42, points > 0 ? YELLOW_TEXT : GRAY_TEXT);
        drawShadowedText(context, Rpg.translate("rpg.char.per_level", balance.pointsPerLevel), textX, colY + 54, GRAY_TEXT);
        colY += 76;

        // 4 stats: name + placed points + effect, upgrade button on the right
        String[] statKeys = {"rpg.stat.health", "rpg.stat.strength", "rpg.stat.defense", "rpg.stat.luck"};
        int[] statColors = {RED_ACCENT, ORANGE_TEXT, BLUE_TEXT, YELLOW_TEXT};
        // Defense and luck values are printed as raw numbers with a percent sign, while health and
        // strength go through translation keys.
        String[] statValues = {Rpg.translate("rpg.stat.health.v", Rpg.getMaxHealth()), Rpg.translate("rpg.stat.strength.v", Rpg.getAttackDamage()), Rpg.getDefenseValue() + " %", Rpg.getChanceValue() + " %"};
        String[] statHints = {
                Rpg.translate("rpg.stat.health.h", balance.healthPerPoint),
                Rpg.translate("rpg.stat.strength.h", balance.attackPerPoint),
                Rpg.translate("rpg.stat.defense.h", balance.defensePerPoint, balance.defenseCap),
                Rpg.translate("rpg.stat.luck.h", balance.chancePerPoint)};
        for (int stat = 0; stat < 4; stat++) {
            drawPanel(context, tabX, colY, colWidth, 30, SECTION_BG);
            drawShadowedText(context, Rpg.translate(statKeys[stat]), tabX + 6, colY + 5, statColors[stat]);
            int placedPoints = Rpg.getStat(stat);
            // The placed-points note sits 4 px after the measured stat name, without a shadow, and
            // only appears once at least one point is placed.
            if (placedPoints > 0) context.text(font, Rpg.translate(placedPoints > 1 ? "rpg.stat.placed_n" : "rpg.stat.placed_1", placedPoints), tabX + 10 + font.width(Rpg.translate(statKeys[stat])), colY + 5, MUTED_TEXT, false);
            drawShadowedText(context, statHints[stat], tabX + 6, colY + 17, GRAY_TEXT);
            drawTextRight(context, statValues[stat], tabX + colWidth - 50, colY + 5, LIGHT_TEXT);
            // + button: every stat needs a free point, defense also stops at its cap
            int buttonX = tabX + colWidth - 44, buttonY = colY + 7;
            // Stat 2, defense, also stays disabled once its value reaches balance.defenseCap.
            boolean canUpgrade = points > 0 && (stat != 2 || Rpg.getDefenseValue() < balance.defenseCap);
            // Hover is only evaluated for enabled buttons, so a disabled button never lights up.
            boolean buttonHovered = canUpgrade && isInside(mouseX, mouseY, buttonX, buttonY, 36, 16);
            context.fill(buttonX, buttonY, buttonX + 36, buttonY + 16, canUpgrade ? (buttonHovered ? 0xFF55D282 : GREEN_BAR) : BAR_EMPTY);
            context.text(font, "+", buttonX + (36 - font.width("+")) / 2, buttonY + 4, canUpgrade ? 0xFFFFFFFF : MUTED_TEXT, canUpgrade);
            if (canUpgrade) {
                final int statIndex = stat;
                // The click area exists only while the upgrade is allowed, and the sound plays
                // only if Rpg.upgradeStat reports success.
                clickAreas.add(new HubBase.ClickArea(buttonX, buttonY, 36, 16, () -> {
                    if (Rpg.upgradeStat(statIndex)) playToggleSound(true);
                }));
            }
            // Each stat card is 30 px tall with a 4 px gap after it.
            colY += 34;
        }

        // ====== RIGHT COLUMN: SKILLS + LIMITS + ACHIEVEMENTS + NEXT ======
        int rightY = stacked ? colY + 4 : startY + 14;
        int columnX = stacked ? tabX : rightX;
        // The 160 px panel holds two skill rows at +22 and +48, then the data rows starting at
        // +78.
        drawPanel(context, columnX, rightY, rightWidth, 160, SECTION_BG);
        int innerX = columnX + 8, barWidth = rightWidth - 16, rightEdge = columnX + rightWidth - 8;
        drawShadowedText(context, Rpg.translate("rpg.char.skills"), innerX, rightY + 6, LIGHT_TEXT);
        String[] skillNames = {Rpg.translate("rpg.skill.mine"), Rpg.translate("rpg.skill.fight")};
        long[] skillXp = {self.mineXp, self.fightXp};
        int[] skillColors = {YELLOW_TEXT, RED_ACCENT};
        // Index 0 is mining and index 1 is fighting. Each row shows that skill's own level and its
        // progress from its separate XP total.
        for (int skill = 0; skill < 2; skill++) {
            int rowY = rightY + 22 + skill * 26;
            IdleMine.drawIcon(context, skill == 0 ? "rpg_pick" : "rpg_sword", innerX, rowY - 1, 9F);
            drawShadowedText(context, skillNames[skill], innerX + 11, rowY, skillColors[skill]);
            drawTextRight(context, Rpg.translate("rpg.char.lvl", Rpg.levelFor(skillXp[skill])), rightEdge, rowY, LIGHT_TEXT);
            drawProgressBar(context, innerX, rowY + 11, barWidth, 4, Rpg.levelProgress(skillXp[skill]), skillColors[skill]);
        }
        int dataY = rightY + 78;
        drawShadowedText(context, Rpg.translate("rpg.char.reserve"), innerX, dataY, LIGHT_TEXT);
        drawTextRight(context, Rpg.getCurrentCapacity() + " / " + balance.capacityCap, rightEdge, dataY, BLUE_TEXT);
        // Math.max(1, ...) avoids dividing by zero when capacityCap is 0.
        drawProgressBar(context, innerX, dataY + 11, barWidth, 4, Rpg.getCurrentCapacity() / (float) Math.max(1, balance.capacityCap), BLUE_TEXT);
        dataY += 24;
        drawShadowedText(context, Rpg.translate("rpg.char.pick"), innerX, dataY, LIGHT_TEXT);
        drawTextRight(context, Rpg.translate("rpg.pick." + Rpg.getMiningBlock()), rightEdge, dataY, 0xFFD8D8E0);
        dataY += 14;
        drawShadowedText(context, Rpg.translate("rpg.char.defeats"), innerX, dataY, LIGHT_TEXT);
        drawTextRight(context, String.valueOf(Rpg.getCreaturesKilled()), rightEdge, dataY, GRAY_TEXT);
        dataY += 14;
        drawShadowedText(context, Rpg.translate("rpg.char.kills"), innerX, dataY, LIGHT_TEXT);
        drawTextRight(context, formatNumber(Rpg.getChestsOpened()), rightEdge, dataY, GRAY_TEXT);
        dataY += 14;
        drawShadowedText(context, Rpg.translate("rpg.char.krampus"), innerX, dataY, LIGHT_TEXT);
        drawTextRight(context, Rpg.getCraftCount() > 0 ? Rpg.translate("rpg.char.krampus.n", Rpg.getCraftCount()) : Rpg.translate("rpg.char.krampus.no"), rightEdge, dataY, Rpg.getCraftCount() > 0 ? YELLOW_TEXT : GRAY_TEXT);

        // The next-level card sits 6 px below the 160 px panel.
        int nextY = rightY + 166;
        drawPanel(context, columnX, nextY, rightWidth, 42, HOVER);
        drawShadowedText(context, Rpg.translate("rpg.char.next", level + 1), innerX, nextY + 6, YELLOW_TEXT);
        drawShadowedText(context, Rpg.translate("rpg.char.next.pts", balance.pointsPerLevel), innerX, nextY + 18, GRAY_TEXT);
        // The remaining XP is this level's requirement minus the XP already earned inside it.
        drawShadowedText(context, Rpg.translate("rpg.char.next.xp", formatNumber(Rpg.xpForLevel(level) - Rpg.xpIntoLevel(self.xp))), innerX, nextY + 30, GRAY_TEXT);

        // footer: play time, status, privacy note
        long totalMinutes = Rpg.getPlayTime() / 60000L;
        // The footer goes below whichever column ends lower, plus 8 px.
        int footerY = Math.max(colY, nextY + 42) + 8;
        drawShadowedText(context, Rpg.translate("rpg.char.play", totalMinutes / 60L, totalMinutes % 60L), tabX, footerY, MUTED_TEXT);
        String status = Rpg.getStatus();
        // The status text is omitted when it is empty.
        if (!status.isEmpty()) drawTextRight(context, status, tabX + tabWidth, footerY, MUTED_TEXT);
        drawWrapped(context, Rpg.translate("rpg.privacy"), tabX, footerY + 12, tabWidth, MUTED_TEXT, 2);
    }
    // ==================== TAB 2: SKILL TREE ====================

    public void drawSkillsTab(GuiGraphicsExtractor context, int mouseX, int mouseY, int tabX, int startY, int tabWidth) {
        drawShadowedText(context, Rpg.translate("rpg.skills.title"), tabX, startY, LIGHT_TEXT);
        startY += 14;
        // 2 branch tabs (only Mining is playable for now)
        context.fill(tabX, startY, tabX + 134, startY + 16, YELLOW_TEXT);
        IdleMine.drawIcon(context, "rpg_pick", tabX + 4, startY + 3, 10F);
        context.text(font, Rpg.translate("rpg.skills.tree", Rpg.translate("rpg.skill.mine"), Rpg.getMineLevel()), tabX + 16, startY + 4, PANEL_BG, false);
        context.fill(tabX + 140, startY, tabX + 274, startY + 16, SECTION_BG);
        IdleMine.drawIcon(context, "rpg_sword", tabX + 144, startY + 3, 10F);
        context.text(font, Rpg.translate("rpg.skill.fight") + " · " + Rpg.translate("rpg.soon.short"), tabX + 156, startY + 4, GRAY_TEXT, false);
        // available points
        int available = RpgSkills.availablePoints(0);
        // Spent points are the points granted by the mining level minus those still available. For
        // example, level 5 at 2 points per level with 3 available gives 7 spent.
        int spentPoints = Rpg.getMineLevel() * Rpg.getBalance().skillPointsPerLevel - available;
        String pointsText = Rpg.translate(available == 1 ? "rpg.skills.point" : "rpg.skills.points", available);
        drawTextRight(context, pointsText, tabX + tabWidth, startY + 4, available > 0 ? YELLOW_TEXT : GRAY_TEXT);
        // The spent count is right-aligned to end where the points text begins.
        if (spentPoints > 0) drawTextRight(context, Rpg.translate("rpg.skills.spent", spentPoints) + " · ", tabX + tabWidth - font.width(pointsText), startY + 4, GRAY_TEXT);
        startY += 28;

        // wide = branch + details side by side; narrow = details below the tree
        boolean wide = tabWidth >= 520;
        int treeWidth = wide ? tabWidth - 182 : tabWidth;
        // Node width is half the tree width less 30, capped at 160, and the column gap is clamped
        // to between 14 and 30. For example, treeWidth 338 gives nodeWidth 154, colGap 20, and an
        // offset of (338 - 328) / 2 = 5 that centers the two columns.
        int nodeWidth = Math.min(160, (treeWidth - 30) / 2);
        int colGap = Math.max(14, Math.min(30, treeWidth - 2 * nodeWidth - 10));
        int nodeHeight = 52, rowGap = 18;
        int treeX = tabX + Math.max(0, (treeWidth - (2 * nodeWidth + colGap)) / 2);

        // connectors first (under the nodes): from each prerequisite's bottom center to the dependent skill's top center
        for (RpgSkills.Skill skill : RpgSkills.skills) {
            for (String afterId : skill.after()) {
                RpgSkills.Skill after = RpgSkills.findSkill(afterId);
                // A prerequisite id that cannot be resolved draws no connector.
                if (after == null) continue;
                int fromX = treeX + Math.round(after.col() * (nodeWidth + colGap)) + nodeWidth / 2;
                int fromY = startY + after.row() * (nodeHeight + rowGap) + nodeHeight;
                int toX = treeX + Math.round(skill.col() * (nodeWidth + colGap)) + nodeWidth / 2;
                int toY = startY + skill.row() * (nodeHeight + rowGap);
                // A connector turns green as soon as its prerequisite is learned.
                int lineColor = RpgSkills.isLearned(afterId) ? GREEN_BAR : BORDER;
                // The horizontal run sits halfway into the row gap above the dependent node, which
                // is 9 px above its top.
                int halfGapY = toY - rowGap / 2;
                // elbow: down from the prerequisite, across, then down into the dependent node
                context.fill(fromX - 1, fromY, fromX + 1, halfGapY + 1, lineColor);
                // The +1 and -1 widen the horizontal run so that it overlaps both vertical legs
                // and the elbow corners join.
                context.fill(Math.min(fromX, toX) - 1, halfGapY - 1, Math.max(fromX, toX) + 1, halfGapY + 1, lineColor);
                context.fill(toX - 1, halfGapY, toX + 1, toY, lineColor);
            }
        }

        // nodes: learned green / available yellow / otherwise locked
        for (RpgSkills.Skill skill : RpgSkills.skills) {
            int nodeX = treeX + Math.round(skill.col() * (nodeWidth + colGap));
            int nodeY = startY + skill.row() * (nodeHeight + rowGap);
            // Status 0 means learned, 1 means learnable, 2 means not enough points, and 3 means
            // level too low. Any other value means a prerequisite is missing, which matches
            // skillNeedText.
            int status = RpgSkills.learnStatus(skill);
            boolean selected = skill.id().equals(RpgScreen.selectedSkill), hovered = isInside(mouseX, mouseY, nodeX, nodeY, nodeWidth, nodeHeight);
            int back = status == 0 ? 0xFF24402A : (status == 1 ? HOVER : 0xFF1E1530);
            // Hovering brightens the node by mixing in 6% white.
            context.fill(nodeX, nodeY, nodeX + nodeWidth, nodeY + nodeHeight, hovered ? Palette.mix(back, 0xFFFFFFFF, 0.06F) : back);
            context.fill(nodeX, nodeY, nodeX + nodeWidth, nodeY + 1, status == 0 ? GREEN_BAR : (status == 1 ? YELLOW_TEXT : BORDER));
            if (selected) context.outline(nodeX, nodeY, nodeWidth, nodeHeight, 0x80F2CF5B);
            // Names and descriptions are dimmed only for level or prerequisite locks, while status
            // 2 keeps normal text.
            boolean locked = status >= 3;
            drawShadowedText(context, Rpg.translate("rpg.skill." + skill.id()), nodeX + 6, nodeY + 5, locked ? 0xFF6E5C8A : LIGHT_TEXT);
            drawTextRight(context, Rpg.translate("rpg.skills.cost", skill.cost()), nodeX + nodeWidth - 6, nodeY + 5, status == 1 ? YELLOW_TEXT : GRAY_TEXT);
            // The short description is cut to the node width minus 12 px of padding, so it never
            // wraps.
            context.text(font, font.plainSubstrByWidth(Rpg.translate("rpg.skill." + skill.id() + ".d"), nodeWidth - 12), nodeX + 6, nodeY + 18, locked ? 0xFF5E4C7A : GRAY_TEXT, false);
            // Any click on the node selects it for the details panel.
            clickAreas.add(new HubBase.ClickArea(nodeX, nodeY, nodeWidth, nodeHeight, () -> RpgScreen.selectedSkill = skill.id()));
            // node status line
            int statusY = nodeY + 34;
            // The status line occupies the bottom part of the node, starting 34 px down.
            if (status == 0) {
                drawShadowedText(context, "✔ " + Rpg.translate("rpg.skills.learned"), nodeX + 6, statusY + 3, GREEN_BAR);
            } else if (status == 1) {
                String learnLabel = Rpg.translate("rpg.skills.learn");
                int buttonWidth = font.width(learnLabel) + 10;
                context.fill(nodeX + 6, statusY, nodeX + 6 + buttonWidth, statusY + 13, isInside(mouseX, mouseY, nodeX + 6, statusY, buttonWidth, 13) ? 0xFF55D282 : GREEN_BAR);
                context.text(font, learnLabel, nodeX + 11, statusY + 3, 0xFFFFFFFF, true);
                clickAreas.add(new HubBase.ClickArea(nodeX + 6, statusY, buttonWidth, 13, () -> {
                    // The sound plays only when RpgSkills.learn reports success.
                    if (RpgSkills.learn(skill.id())) playToggleSound(true);
                }));
            } else {
                // why it is locked: previous step / not enough points / level too low
                context.text(font, font.plainSubstrByWidth(skillNeedText(skill, status), nodeWidth - 12), nodeX + 6, statusY + 3, 0xFF6E5C8A, false);
            }
        }

        // details of the selected skill
        RpgSkills.Skill detail = RpgSkills.findSkill(RpgScreen.selectedSkill);
        if (detail == null) return;
        // In the narrow layout the details panel goes below three node rows of 70 px each. In the
        // wide layout it occupies the 172 px strip on the right.
        int detailX = wide ? tabX + tabWidth - 172 : tabX, detailY = wide ? startY : startY + 3 * (nodeHeight + rowGap), detailWidth = wide ? 172 : tabWidth;
        drawPanel(context, detailX, detailY, detailWidth, 122, HOVER);
        drawShadowedText(context, Rpg.translate("rpg.skill." + detail.id()), detailX + 8, detailY + 6, YELLOW_TEXT);
        // The info line mentions the mining level requirement only when the skill has a positive
        // level.
        String detailInfo = detail.level() > 0 ?
                Rpg.translate("rpg.skills.info", detail.cost(), Rpg.translate("rpg.skill.mine").toLowerCase(Locale.ROOT), detail.level()) :
                Rpg.translate("rpg.skills.info0", detail.cost());
        context.text(font, detailInfo, detailX + 8, detailY + 18, GRAY_TEXT, false);
        int detailTextY = detailY + 34;
        // Wraps the long description to the panel width at 11 px per line.
        for (FormattedCharSequence line : font.split(FormattedText.of(Rpg.translate("rpg.skill." + detail.id() + ".long")), detailWidth - 16)) {
            context.text(font, line, detailX + 8, detailTextY, LIGHT_TEXT, false);
            detailTextY += 11;
        }
        detailTextY += 6;
        for (FormattedCharSequence line : font.split(FormattedText.of(Rpg.translate("rpg.skills.help", Rpg.getBalance().skillPointsPerLevel)), detailWidth - 16)) {
            context.text(font, line, detailX + 8, detailTextY, MUTED_TEXT, false);
            detailTextY += 11;
        }
    }

    /** Why a branch node is locked (status codes from RpgSkills.learnStatus). */
    public static String skillNeedText(RpgSkills.Skill skill, int status) {
        // Status 2 asks for points, and status 3 names the mining level the skill requires.
        if (status == 2) return Rpg.translate("rpg.skills.need_points");
        if (status == 3) return Rpg.translate("rpg.skills.need_level", Rpg.translate("rpg.skill.mine"), skill.level());
        // Every other status names the first listed prerequisite.
        return Rpg.translate("rpg.skills.need_before", Rpg.translate("rpg.skill." + skill.after().get(0)));
    }

    // ==================== TAB 3: BAG ====================

    public void drawBagTab(GuiGraphicsExtractor context, int tabX, int startY, int tabWidth) {
        // equipment slots are not built yet: a header says so instead of greyed-out boxes
        drawShadowedText(context, Rpg.translate("rpg.bag.title"), tabX, startY, LIGHT_TEXT);
        // The notice is right-aligned on the title line.
        drawTextRight(context, Rpg.translate("rpg.bag.gear_soon"), tabX + tabWidth, startY, MUTED_TEXT);
        startY += 14;

        // ====== RESOURCE CARDS ======
        int columns = tabWidth >= 520 ? 3 : 2;
        // For example, 400 px across two columns gives (400 - 6) / 2 = 197 px per card.
        int cellWidth = (tabWidth - (columns - 1) * 6) / columns;
        List<RpgMiner.ResourceKind> resources = RpgMiner.resources;
        for (int index = 0; index < resources.size(); index++) {
            RpgMiner.ResourceKind resource = resources.get(index);
            // Cards are laid out row by row, 50 px apart.
            int cellX = tabX + (index % columns) * (cellWidth + 6), cellY = startY + (index / columns) * 50, amount = Rpg.getCounter(resource.id());
            // The "mystery" resource hides its name until at least one has been collected.
            boolean hidden = amount == 0 && resource.id().equals("mystery");
            drawPanel(context, cellX, cellY, cellWidth, 44, SECTION_BG);
            if (amount > 0) IdleMine.drawIcon(context, "rpg_res_" + resource.id(), cellX + 6, cellY + 6, 32F);
            else IdleMine.drawIconTinted(context, "rpg_res_" + resource.id(), cellX + 6, cellY + 6, 32F, 110);
            // OR-ing the value in sets the alpha byte so that the resource color is drawn opaque.
            drawShadowedText(context, hidden ? "???" : Rpg.translate("rpg.res." + resource.id()), cellX + 44, cellY + 9, hidden ? 0xFF6E5C8A : 0xFF000000 | resource.color());
            context.text(font, hidden ? Rpg.translate("rpg.bag.not_found") : "× " + formatNumber(amount), cellX + 44, cellY + 23, amount > 0 ? LIGHT_TEXT : 0xFF5E4C7A, false);
        }
        // Ceiling division gives the row count. For example, 5 resources in 2 columns take 3 rows,
        // or 152 px including the 2 px gap.
        startY += ((resources.size() + columns - 1) / columns) * 50 + 2;

        // ====== CREATURE DROPS: only the items already owned ======
        drawShadowedText(context, Rpg.translate("rpg.bag.loot"), tabX, startY, LIGHT_TEXT);
        startY += 12;
        // Only loot items with a positive counter are listed, in the same order as
        // RpgMobs.lootItems.
        List<String> owned = new ArrayList<>();
        for (String itemId : RpgMobs.lootItems) {
            if (Rpg.getCounter(itemId) > 0) owned.add(itemId);
        }
        if (owned.isEmpty()) {
            context.text(font, Rpg.translate("rpg.bag.no_loot"), tabX, startY, MUTED_TEXT, false);
            startY += 14;
        } else {
            // Loot uses four columns when wide and two otherwise, with 22 px rows.
            int lootColumns = tabWidth >= 520 ? 4 : 2;
            int lootWidth = (tabWidth - (lootColumns - 1) * 4) / lootColumns;
            for (int index = 0; index < owned.size(); index++) {
                String itemId = owned.get(index);
                int cellX = tabX + (index % lootColumns) * (lootWidth + 4), cellY = startY + (index / lootColumns) * 22;
                drawPanel(context, cellX, cellY, lootWidth, 20, SECTION_BG);
                IdleMine.drawIcon(context, "rpg_loot_" + itemId, cellX + 3, cellY + 2, 16F);
                // The name is truncated so that 50 px remain for the right-aligned count.
                context.text(font, font.plainSubstrByWidth(Rpg.translate("rpg.item." + itemId), lootWidth - 50), cellX + 22, cellY + 6, 0xFF000000 | RpgMobs.colorForItem(itemId), false);
                String countText = "× " + formatNumber(Rpg.getCounter(itemId));
                context.text(font, countText, cellX + lootWidth - 4 - font.width(countText), cellY + 6, LIGHT_TEXT, false);
            }
            startY += ((owned.size() + lootColumns - 1) / lootColumns) * 22 + 2;
        }

        // ====== MINING CHANCES: where the resources come from, with the current pick ======
        drawPanel(context, tabX, startY, tabWidth, 76, HOVER);
        drawShadowedText(context, Rpg.translate("rpg.bag.chances", Rpg.translate("rpg.pick." + Rpg.getMiningBlock())), tabX + 8, startY + 6, YELLOW_TEXT);
        // Each pair is a resource id and the block id passed to RpgMiner.chanceFor. The label
        // array below is parallel to it.
        String[][] sources = {{"lapis", "lapis_ore"}, {"iron", "iron_ore"}, {"diamond", "diamond_ore"}, {"frost", "stone"}, {"mystery", "lapis_ore"}};
        String[] labels = {Rpg.translate("rpg.bag.from.lapis"), Rpg.translate("rpg.bag.from.iron"), Rpg.translate("rpg.bag.from.diamond"), Rpg.translate("rpg.bag.from.all"), Rpg.translate("rpg.bag.from.lapis")};
        // Five entries fill two columns in 12 px rows, which means three rows.
        int colWidth = (tabWidth - 24) / 2;
        for (int index = 0; index < sources.length; index++) {
            int cellX = tabX + 8 + (index % 2) * (colWidth + 8), cellY = startY + 22 + (index / 2) * 12;
            // The "mystery" chance stays hidden until the "instinct" skill is learned.
            boolean locked = sources[index][0].equals("mystery") && !RpgSkills.isLearned("instinct");
            String sourceText = labels[index] + " → " + (locked ? "???" : Rpg.translate("rpg.res." + sources[index][0]));
            String chance = locked ? "?? %" : RpgMiner.formatPercent(RpgMiner.chanceFor(sources[index][0], sources[index][1]));
            context.text(font, font.plainSubstrByWidth(sourceText, colWidth - 40), cellX, cellY, GRAY_TEXT, false);
            context.text(font, chance, cellX + colWidth - font.width(chance), cellY, LIGHT_TEXT, false);
        }

        // ====== RESERVE: full, or how much is left before the next point ======
        int nextCost = Math.max(0, (int) Math.ceil((1.0F - RpgMiner.reserveFraction()) * Rpg.getBalance().maxReward / (RpgSkills.isLearned("bait") ? 1.2 : 1.0)));
        // The reserve counts as full once the current capacity reaches capacityCap.
        String capacityInfo = Rpg.getCurrentCapacity() >= Rpg.getBalance().capacityCap ?
                Rpg.translate("rpg.bag.reserve_full") :
                Rpg.translate("rpg.bag.reserve_next", formatNumber(nextCost));
        context.text(font, capacityInfo, tabX + 8, startY + 62, MUTED_TEXT, false);
    }

    public static boolean isHidden() {
        // Returns true exactly when Rpg.visible() is false.
        return !Rpg.visible();
    }
}
