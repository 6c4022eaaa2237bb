package fr.zalsato.qol;
import fr.zalsato.qol.features.IdleExtra;
import fr.zalsato.qol.features.IdleMine;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;

public abstract class IdleMinePanel extends StatsPanel {
    public IdleMinePanel(Component title) {
        super(title);
    }
    public static boolean isUnlocked(int id) {
        IdleMine.Save s = IdleMine.currentSave();
        return switch (id) {
            case 3 -> s.gemBank > 0 || IdleMine.countPetsOwned(s) > 0 || s.gems > 0;
            case 4 -> s.prestigesTotal >= 1;
            case 5 -> s.prestigesTotal > 0 || s.ascensionsTotal > 0 || IdleMine.shardsAvailable() > 0;
            case 6 -> s.prestigesTotal > 0 || s.ascensionsTotal > 0;
            case 7 -> s.ascensionsTotal > 0 || s.singularities > 0;
            case 14 -> IdleMine.isHalloween();
            case 15 -> s.soulsTotal > 0 || s.prestigesTotal > 0 || s.ascensionsTotal > 0;
            case 16 -> s.relicsFound > 0 || s.maxDepth >= 30;
            case 17 -> s.maxDepth >= IdleExtra.EXPEDITIONS.get(0).unlock() && (IdleMine.countPetsOwned(s) > 0 || s.blackCat);
            case 18 -> s.prestigesTotal > 0 || s.ascensionsTotal > 0 || IdleExtra.labLevel(0) > 0;
            default -> true;
        };
    }
    /** Groupe de la barre des hubs qui contient l'onglet. */
    public static int groupOf(int id) {
        for (int g = 0; g < categoryTabs.length; g++) {
            for (int t : categoryTabs[g]) if (t == id) return g;
        }
        // An id that belongs to no hub is treated as part of the first hub.
        return 0;
    }
    public static boolean hasAlert(int id) {
        IdleMine.Save s = IdleMine.currentSave();
        return switch (id) {
            case 1 -> {
                boolean any = false;
                // The loop stops at the first affordable shop item, since one is enough to raise
                // the alert.
                for (int i = 0; i < IdleMine.SHOP.size() && !any; i++) {
                    any = !s.shop[i] && IdleMine.shopCanUnlock(i) && s.coins >= IdleMine.shopCost(i);
                }
                yield any;
            }
            case 2 -> {
                boolean chest = s.chests[0] + s.chests[1] + s.chests[2] > 0;
                for (IdleMine.Quest q : DailyQuests.quests()) {
                    if (!q.claimed && DailyQuests.isComplete(q)) chest = true;
                }
                yield chest;
            }
            case 5 -> IdleMine.shardsAvailable() > 0;
            case 6 -> IdleMine.canPrestige();
            case 7 -> IdleMine.canSingularity();
            case 14 -> {
                boolean missing = false;
                for (int i = 0; i < IdleMine.SEASONAL_ITEMS.size(); i++) {
                    missing |= !IdleMine.hasSeasonItem(i) && s.candies >= IdleMine.SEASONAL_ITEMS.get(i).cost();
                }
                yield missing;
            }
            case 15 -> {
                boolean any = false;
                for (int i = 0; i < IdleExtra.ANCIENTS.size() && !any; i++) {
                    any = s.souls >= IdleExtra.ancientCost(i);
                }
                yield any;
            }
            case 17 -> IdleExtra.countFinishedExpeditions() > 0;
            case 18 -> {
                boolean down = false;
                for (int i = 0; i < IdleExtra.labSlots(); i++) down |= IdleExtra.labCurrent(i) < 0;
                // The lab alert needs an idle slot, meaning labCurrent is negative, and at least 3
                // banked gems.
                yield down && s.gemBank >= 3;
            }
            case 19 -> IdleExtra.unclaimedPassRewards() > 0;
            case 20 -> {
                IdleExtra.GuildBoss b = IdleExtra.getGuildBoss();
                yield b != null && b.lastEligible() && !b.lastClaimed();
            }
            case 21 -> ExtraTicker.isHere();
            default -> false;
        };
    }

    public void drawActionButton(GuiGraphicsExtractor g, int x, int y, int w, int h, String iconKey, String label, boolean hover, boolean enabled, Runnable action) {
        drawButton(g, x, y, w, h, "", hover, enabled, action, clickAreas);
        // Icône + libellé centrés comme un bloc (libellés longs : coupés).
        String shown = font.plainSubstrByWidth(label, w - 18);
        // 11 px is the 9 px icon plus a 2 px gap before the text.
        int total = font.width(shown) + (iconKey.isEmpty() ? 0 : 11);
        int start = x + (w - total) / 2;
        if (!iconKey.isEmpty()) IdleMine.drawIcon(g, iconKey, start, y + (h - 9) / 2f, 9f);
        boolean flat = Palette.mode == Palette.IDLE;
        int text = flat
                ? (enabled ? 0xFFFFFFFF : 0xFFE8E0D0)
                : (enabled ? Palette.brighten(Palette.accent()) : currentTheme().textColor);
        g.text(font, shown, start + (iconKey.isEmpty() ? 0 : 11), y + (h - 8) / 2,
                text, flat || (!enabled && currentTheme().shadow));
    }

    public void drawProgressBar(GuiGraphicsExtractor g, int x, int y, int w, double fraction, int color) {
        if (Palette.mode == Palette.IDLE) {
            // Barre plate : cadre foncé pixel + remplissage avec liseré clair.
            g.fill(x, y, x + w, y + 6, 0xFF1A0E06);
            g.fill(x + 1, y + 1, x + w - 1, y + 5, 0xFF3A2414);
            // The fraction is clamped to [0, 1] before scaling to the inner width. For example, w
            // = 50 and 0.5 gives a 24 px fill.
            int fillW = (int) Math.round((w - 2) * Math.clamp(fraction, 0.0, 1.0));
            if (fillW > 0) {
                g.fill(x + 1, y + 1, x + 1 + fillW, y + 5, color);
                // A 1 px lighter strip along the top gives the fill its highlight.
                g.fill(x + 1, y + 1, x + 1 + fillW, y + 2, Palette.mix(color, 0xFFFFFFFF, 0.45f));
            }
            return;
        }
        drawPanel(g, x, y, w, 5, 0x70303030);
        int fill = (int) Math.round(w * Math.clamp(fraction, 0.0, 1.0));
        // Fills of 1 px or less are skipped.
        if (fill > 1) drawPanel(g, x, y, fill, 5, color);
    }

    public static int formatToArgb(ChatFormatting form) {
        TextColor c = TextColor.fromLegacyFormat(form);
        // Formats with no color, such as BOLD, map to opaque white.
        return 0xFF000000 | (c == null ? 0xFFFFFF : c.getValue());
    }
    public static int idColor(String itemId, int selected) {
        IdleMine.Cosmetic c = IdleMine.findCosmetic(itemId);
        // This cosmetic id has a fixed color that changes when selected, and does not take its
        // formatting color.
        if (c.id().equals("or")) return selected > 0 ? 0xFFE0B0FF : 0xFFFFE680;
        return formatToArgb(c.color());
    }
    public static String localize(String key) {
        return IdleMine.iconFor(key);
    }

    /** Écran BlokaMine Idle : bandeau d'état, scène de mine et onglets groupés par hubs. */
    public void renderIdleScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        Palette theme = currentTheme();
        int top = panelY + headerHeight + 8;
        int bottom = panelY + this.panelHeight - 6;
        if (!ModuleRegistry.isEnabled("idle")) {
            int y = top;
            drawComponent(graphics, Component.literal("BlokaMine Idle").withStyle(ChatFormatting.BOLD),
                    contentX, y, theme.textColor);
            y += 14;
            y += drawWrappedText(graphics, "Un jeu d'idle pour le fun : embauche des mineurs, descends en profondeur, bats des boss, ramasse des filons, fais des prestiges et des ascensions. Tes vrais blocs minés font aussi avancer ta mine.", contentX, y, contentWidth, theme.mutedText, 0) + 8;
            drawButton(graphics, contentX, y, 140, 18, "Jouer",
                    isInside(mouseX, mouseY, contentX, y, 140, 18), true,
                    () -> ModuleRegistry.setEnabled("idle", true), clickAreas);
            return;
        }
        if (!IdleMine.isOnGameServer()) {
            int y = top;
            drawComponent(graphics, Component.literal("BlokaMine Idle").withStyle(ChatFormatting.BOLD),
                    contentX, y, theme.textColor);
            y += 14;
            y += drawWrappedText(graphics, "BlokaMine Idle ne se joue que sur le serveur Orbalis (play.orbalis.example). Ta partie est en pause ici : elle reprend dès que tu te connectes au serveur.", contentX, y, contentWidth, theme.mutedText, 0) + 4;
            return;
        }

        IdleMine.Save s = IdleMine.currentSave();
        IdleMine.MineZone zone = IdleMine.MINE_ZONES.get(s.mine);
        long now = System.currentTimeMillis();
        // The selected tab id lives in tickCounter. If that tab is locked, fall back to 0, which
        // hits the default branch of isUnlocked and is therefore always unlocked.
        if (!isUnlocked(tickCounter)) tickCounter = 0;
        IdleExtra.fetchGuildBoss(false);

        // Bandeau global toujours visible.
        int contentTop = top;
        renderStatusBar(graphics, mouseX, mouseY, contentX, top - 2, contentWidth, now);
        top += 30;

        // Panneau de mine à droite, panneau d'améliorations au milieu.
        int gap = 3;
        int leftWidth = Math.clamp(Math.round(contentWidth * 0.54f), 270, 440);
        int upgradeWidth = 30;
        int previewX = contentX + leftWidth + gap * 2 + upgradeWidth;
        int previewWidth = contentX + contentWidth - previewX;
        int panelHeight = bottom - top;
        drawMinePanel(graphics, mouseX, mouseY, previewX, top, previewWidth, panelHeight, now);
        renderUpgradePanel(graphics, mouseX, mouseY, contentX + leftWidth + gap, top,
                upgradeWidth, panelHeight);

        UiHelper.drawWoodFrame(graphics, contentX, top, leftWidth, panelHeight);
        int tabX = contentX + 5;
        int tabWidth = leftWidth - 10;
        // Barre fixe des hubs thématiques.
        int activeGroup = groupOf(tickCounter);
        // Remember the tab last shown in each hub, so clicking the hub again reopens that tab.
        defaultTabs[activeGroup] = tickCounter;
        int tabY = top + 5, tabHeight = 20, tabGap = 2;
        // Hub cells share the bar width evenly after the gaps. For example, 300 px over 6 hubs
        // with 2 px gaps gives (300-10)/6 = 48.
        int cellWidth = (tabWidth - tabGap * (categoryLabels.length - 1)) / categoryLabels.length;
        for (int i = 0; i < categoryLabels.length; i++) {
            boolean unlockedCategory = false, alert = false;
            for (int member : categoryTabs[i]) {
                if (isUnlocked(member)) { unlockedCategory = true; alert |= hasAlert(member); }
            }
            int cellX = tabX + i * (cellWidth + tabGap);
            boolean active = i == activeGroup;
            boolean secondaryHover = unlockedCategory && isInside(mouseX, mouseY, cellX,
                    tabY, cellWidth, tabHeight);
            UiHelper.drawTab(graphics, cellX, tabY, cellWidth, tabHeight, active);
            if (secondaryHover && !active) graphics.fill(cellX + 2, tabY + 2,
                    cellX + cellWidth - 2, tabY + tabHeight, 0x22FFFFFF);
            String label = categoryLabels[i];
            float labelScale = 0.8f;
            // The label is drawn only if the icon, a 17 px allowance and the 0.8-scaled text fit
            // the cell. Otherwise only the icon is drawn, and the label becomes a hover tooltip.
            boolean labelVisible = UiHelper.cartoonWidth(font, label) * labelScale + 17
                    <= cellWidth - 4;
            int labelWidth = labelVisible
                    ? 15 + UiHelper.cartoonWidthSized(font, label, labelScale) : 12;
            int labelX = cellX + (cellWidth - labelWidth) / 2;
            if (unlockedCategory) {
                IdleMine.drawIcon(graphics, categoryIcons[i], labelX, tabY + 4, 12f);
            } else {
                IdleMine.drawIconTinted(graphics, categoryIcons[i], labelX, tabY + 4, 12f, 120);
            }
            if (labelVisible) {
                UiHelper.drawCartoonText(graphics, font, label, labelX + 15, tabY + 6,
                        !unlockedCategory ? 0xFFA09070 : (active ? 0xFFFFF2C0 : 0xFFF0DDB8),
                        labelScale);
            } else if (secondaryHover) {
                showTooltip(graphics, Component.literal(label), mouseX, mouseY);
            }
            if (alert && !active) {
                graphics.fill(cellX + cellWidth - 7, tabY + 3, cellX + cellWidth - 3, tabY + 7, 0xFFFF5AC8);
            }
            int group = i;
            if (unlockedCategory) clickAreas.add(new HubBase.ClickArea(cellX, tabY, cellWidth, tabHeight, () -> {
                int target = defaultTabs[group];
                if (!isUnlocked(target)) {
                    // If the remembered tab has since become locked, open the first unlocked
                    // member of the hub instead. The hub is only clickable when at least one
                    // member is unlocked.
                    for (int member : categoryTabs[group]) if (isUnlocked(member)) { target = member; break; }
                }
                if (tickCounter != target) {
                    tickCounter = target;
                    listScroll = 0;
                }
            }));
        }

        int subBarTop = tabY + tabHeight - 1;
        int subBarHeight = top + panelHeight - 5 - subBarTop;
        UiHelper.drawDarkWoodFrame(graphics, tabX, subBarTop, tabWidth, subBarHeight);
        graphics.fill(tabX + 3, subBarTop + 3, tabX + tabWidth - 3, top + panelHeight - 8, 0x58000000);
        top = subBarTop + 5;

        int subGap = 3;
        int pillRowX = tabX + 5;
        int pillRowWidth = tabWidth - 12;
        int pillY = top, pillHeight = 15;
        int subTabCount = 0;
        for (int member : categoryTabs[activeGroup]) if (isUnlocked(member)) subTabCount++;
        // The pill row is shown only when the hub has more than one unlocked tab. Otherwise the
        // list starts right under the hub bar.
        if (subTabCount > 1) {
            int subTabX = pillRowX;
            for (int member : categoryTabs[activeGroup]) {
                if (!isUnlocked(member)) continue;
                boolean selected = member == tickCounter;
                String label = member == 13 ? "Aide" : hubTabLabels[member];
                int subTabWidth = font.width(label) + 8 + (hubTabIcons[member].isEmpty() ? 0 : 13);
                // Wrap to a new row only when the pill would overflow and is not already first in
                // its row. A single pill wider than the row stays on one line.
                if (subTabX + subTabWidth > pillRowX + pillRowWidth && subTabX > pillRowX) {
                    // File suivante : retour à gauche
                    subTabX = pillRowX;
                    pillY += pillHeight + 3;
                }
                boolean secondaryHover = isInside(mouseX, mouseY, subTabX, pillY, subTabWidth, pillHeight);
                UiHelper.drawNineSliceTinted(graphics,
                        selected ? "ui_pilule_on" : "ui_pilule", subTabX, pillY, subTabWidth, pillHeight,
                        64, 40, 14, 0.3f,
                        selected ? 0xFFFFFFFF : (secondaryHover ? 0xFFE0D0B0 : 0xFFB8A078));
                int secondaryContentX = subTabX + 4;
                if (!hubTabIcons[member].isEmpty()) {
                    IdleMine.drawIcon(graphics, hubTabIcons[member], secondaryContentX, pillY + 2.5f, 10f);
                    secondaryContentX += 13;
                }
                graphics.text(font, label, secondaryContentX, pillY + 4, 0xFF3A2410, false);
                if (secondaryHover && member == 13) {
                    showTooltip(graphics, Component.literal("Aide"), mouseX, mouseY);
                }
                if (hasAlert(member)) graphics.fill(subTabX + subTabWidth - 5, pillY + 1, subTabX + subTabWidth - 1, pillY + 5, 0xFFFF5AC8);
                final int target = member;
                clickAreas.add(new HubBase.ClickArea(subTabX, pillY, subTabWidth, pillHeight, () -> {
                    if (tickCounter != target) { tickCounter = target; listScroll = 0; }
                }));
                subTabX += subTabWidth + subGap;
            }
            top = pillY + pillHeight + 4;
        }
        int listTop = top;
        int listBottom = bottom - 9;
        int areasBefore = clickAreas.size();
        int originalContentX = contentX, originalContentWidth = contentWidth;
        // Tab renderers lay out against contentX and contentWidth, so these are narrowed to the
        // list column for the switch and restored after it.
        contentX = pillRowX; contentWidth = pillRowWidth;
        graphics.enableScissor(pillRowX - 2, listTop - 1, pillRowX + pillRowWidth + 2, listBottom);
        int listStart = top - listScroll;
        // Le contenu de l'onglet est peint dans le style BlokaMine Idle.
        Palette.mode = Palette.IDLE;
        try {
            // Each renderer returns the y just below its last row, and the scroll bounds are
            // derived from it.
            top = switch (tickCounter) {
                case 1 -> renderShop(graphics, mouseX, mouseY, listStart);
                case 2 -> renderQuests(graphics, mouseX, mouseY, listStart, now);
                case 3 -> renderPets(graphics, mouseX, mouseY, listStart);
                case 4 -> renderChallenges(graphics, mouseX, mouseY, listStart);
                case 5 -> renderPrestige(graphics, mouseX, mouseY, listStart);
                case 6 -> renderAscension(graphics, mouseX, mouseY, listStart);
                case 7 -> renderSingularity(graphics, mouseX, mouseY, listStart);
                case 8 -> drawMuseum(graphics, mouseX, mouseY, listStart);
                case 9 -> drawAchievements(graphics, mouseX, mouseY, listStart);
                case 10 -> drawBadgeStyles(graphics, mouseX, mouseY, listStart);
                case 11 -> drawStats(graphics, mouseX, mouseY, listStart);
                case 12 -> drawLeaderboard(graphics, mouseX, mouseY, listStart);
                case 13 -> drawInfoCards(graphics, listStart);
                case 14 -> renderHalloween(graphics, mouseX, mouseY, listStart, now);
                case 15 -> renderAncients(graphics, mouseX, mouseY, listStart);
                case 16 -> renderRelics(graphics, mouseX, mouseY, listStart);
                case 17 -> drawExpeditions(graphics, mouseX, mouseY, listStart, now);
                case 18 -> drawLaboratory(graphics, mouseX, mouseY, listStart, now);
                case 19 -> drawSeasonPass(graphics, mouseX, mouseY, listStart);
                case 20 -> drawGuildBoss(graphics, mouseX, mouseY, listStart, now);
                case 21 -> renderMerchant(graphics, mouseX, mouseY, listStart, now);
                default -> drawMineTab(graphics, mouseX, mouseY, listStart, now);
            };
        } finally {
            Palette.mode = null;
        }
        graphics.disableScissor();
        contentX = originalContentX; contentWidth = originalContentWidth;
        // Les zones cliquables hors de la liste visible sont rognées ou retirées.
        for (int i = clickAreas.size() - 1; i >= areasBefore; i--) {
            HubBase.ClickArea area = clickAreas.get(i);
            int y0 = Math.max(area.y(), listTop), y1 = Math.min(area.y() + area.h(), listBottom);
            if (y1 <= y0) clickAreas.remove(i);
            else if (y0 != area.y() || y1 != area.y() + area.h()) {
                // A row that is partly scrolled out keeps only its visible strip as a click
                // target.
                clickAreas.set(i, new HubBase.ClickArea(area.x(), y0, area.w(), y1 - y0, area.run()));
            }
        }
        // The scroll limit is the content height minus the visible height, and never negative. For
        // example, content from listStart 100 to top 500 in a 300 px list gives 100.
        maxListScroll = Math.max(0, top - listStart - (listBottom - listTop));
        // The scroll is re-clamped every frame, since the content height can shrink when the tab
        // changes.
        listScroll = Math.clamp(listScroll, 0, maxListScroll);
        drawScrollbar(graphics, pillRowX + pillRowWidth + 3, listTop, listBottom - listTop, listScroll, maxListScroll);
        IdleMine.renderFloaters(graphics, font);
        IdleMine.renderCelebration(graphics, font, contentX, contentTop, contentWidth, bottom - contentTop);
    }

    /** Jusqu'à quatre mineurs possédés, triés par production décroissante. */
    public static int[] topWorkers() {
        IdleMine.Save s = IdleMine.currentSave();
        List<Integer> ids = new ArrayList<>();
        // Only indices present in both the worker list and the save array are read, so a save with
        // fewer entries cannot go out of bounds.
        for (int i = 0; i < IdleMine.WORKER_TYPES.size() && i < s.workers.length; i++) {
            if (s.workers[i] > 0) ids.add(i);
        }
        // The sort is descending by total output, production times count, because b is compared
        // before a.
        ids.sort((a, b) -> Double.compare(
                IdleMine.workerProduction(b) * s.workers[b],
                IdleMine.workerProduction(a) * s.workers[a]));
        // The result holds at most 4 ids. It is empty when no worker is owned.
        int[] top = new int[Math.min(4, ids.size())];
        for (int i = 0; i < top.length; i++) top[i] = ids.get(i);
        return top;
    }

    public static boolean isRegularWorker(int id) {
        String key = IdleMine.WORKER_KEYS[id];
        return !key.equals("excavatrice") && !key.equals("ver") && !key.equals("portail");
    }

    public void drawWorkers(GuiGraphicsExtractor g, int[] ids, boolean front, float cx, float cy, float size, long now, int intensity) {
        for (int slot = 0; slot < ids.length; slot++) {
            float[] p = particleParams[slot];
            // Slots 0 and 1 are drawn in the back pass and slots 2 and 3 in the front pass, so
            // each worker is drawn exactly once across the two calls.
            if ((slot >= 2) != front) continue;
            int id = ids[slot];
            String key = IdleMine.WORKER_KEYS[id];
            float s = size * 0.82f * p[2], px = s * 0.985f / 256f;
            float x = cx + p[0] * size, y = cy + p[1] * size;
            // Cycle de frappe propre à chaque mineur.
            long period = 900 + ((id * 137L) % 600);
            float t = (float) ((now + id * 313L) % period) / period;
            float lift;
            // The lift curve rises from -50 to -150 over the first 30 %, holds until 60 %, falls
            // back to -50 by 70 %, then rests.
            if (t < 0.3f) lift = -50f - 100f * easeOutQuad(t / 0.3f);
            else if (t < 0.6f) lift = -150f;
            else if (t < 0.7f) { float u = (t - 0.6f) / 0.1f; lift = -150f + 100f * u * u; }
            else lift = -50f;
            float previous = scratchArray[slot];
            scratchArray[slot] = t;
            // The previous phase is kept per slot, so the impact fires once, on the frame that
            // crosses 70 %. A wrap from near 1 back to 0 does not trigger it.
            boolean impact = previous < 0.7f && t >= 0.7f;
            // Workers that are not regular hop during 55 to 75 % of the cycle instead of swinging
            // a tool.
            float hop = !isRegularWorker(id) && t > 0.55f && t < 0.75f
                    ? (float) Math.sin((t - 0.55f) / 0.2f * Math.PI) * s * 0.12f : 0f;
            // The squash peaks at 6 % right at impact and fades linearly to 0 by 80 % of the
            // cycle.
            float squash = t >= 0.7f && t < 0.8f ? 0.06f * (1f - (t - 0.7f) / 0.1f) : 0f;
            boolean rightFacing = p[3] > 0;
            if (impact) {
                spawnParticles(x + (rightFacing ? -1 : 1) * 150 * px, y - 6f * px, 3,
                        IdleMine.CURRENT_BOSS != null ? 0xFFFF7050
                        : intensity == 1 ? 0xFFB04A3A : intensity == 2 ? 0xFFE8E2A8
                        : intensity == 4 ? 0xFF8A5AD0 : 0xFF9AA2AE, 0.8f);
            }
            int shadow = (int) (s * 0.46f);
            g.fill((int) (x - shadow / 2f), (int) y - 1, (int) (x + shadow / 2f), (int) y + 2, 0x30000000);
            g.fill((int) (x - shadow / 3f), (int) y - 2, (int) (x + shadow / 3f), (int) y + 3, 0x30000000);
            // Décalage vertical propre au sprite de chaque mineur.
            float baseLift = (140 - workerBaseOffsets[Math.min(id, workerBaseOffsets.length - 1)]) * px;
            g.pose().pushMatrix();
            g.pose().translate(x, y - hop + baseLift);
            g.pose().scale(1f + squash, 1f - squash);
            // Outil levé haut : dessiné avant le sprite, donc derrière lui.
            boolean arm = lift < -120f && isRegularWorker(id);
            if (arm) drawRotatedSprite(g, key, px, lift, rightFacing);
            // Sprites larger than 80 px use the 256 px texture, and smaller ones the 64 px "_m"
            // variant.
            int imageSize = s > 80 ? 256 : 64;
            UiHelper.drawTexture(g, (rightFacing ? "mbf_" : "mb_") + key + (s > 80 ? "" : "_m"),
                    -s / 2f, -s, s, s, imageSize, imageSize);
            if (isRegularWorker(id) && !arm) drawRotatedSprite(g, key, px, lift, rightFacing);
            g.pose().popMatrix();
        }
    }
}
