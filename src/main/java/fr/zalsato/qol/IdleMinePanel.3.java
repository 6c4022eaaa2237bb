package fr.zalsato.qol;

import fr.zalsato.qol.features.IdleMine;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;

public abstract class IdleMinePanel extends StatsPanel {

    /**
     * Sums the first n levels of a price series that starts at the current pickaxe cost and grows
     * ×1.6 per level, rounded up at each step. Example: from 10 the levels cost 10, 16 and 26
     * (25.6 rounded up), so totalCost(3) is 52. If n is 0 or less the result is 0.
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
     * Runs the same rounded ×1.6 series as totalCost, so the count it returns always costs exactly
     * totalCost of that count. The 2000-step cap bounds the loop when coins are huge. Returns 0
     * when even one level is out of reach.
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
     * A negative cost hides the price line. A click area is only registered when the button is
     * enabled, so disabled buttons ignore clicks.
     */
    public void drawBuyButton(GuiGraphicsExtractor c, int mx, int my, int x, int y, int w, int h, String label,
            double cost, boolean enabled, Runnable run) {
        UiHelper.drawButton(c, x, y, w, h, enabled ? 0 : 2, enabled && isInside(mx, my, x, y, w, h));
        UiHelper.drawCartoonTextCentered(c, font, label, x + w / 2f, y + 4, enabled ? -1 : -2565928, .8f);
        if (cost >= 0) {
            // The price text is cut to the button width minus room for the 7 px coin icon and its
            // spacing, then centred together with the icon.
            String cs = font.plainSubstrByWidth(IdleMine.formatNumber(cost), w - 14);
            int cw = font.width(cs) + 9, left = x + (w - cw) / 2;
            UiHelper.drawTexture(c, "ui_piece", left, y + h - 12, 7, 7, 48, 48);
            c.text(font, cs, left + 9, y + h - 12, enabled ? -3424 : -3618616, true);
        }
        if (enabled)
            clickAreas.add(new HubBase.ClickArea(x, y, w, h, run));
    }

    public void drawShopItem(GuiGraphicsExtractor c, int mx, int my, int x, int y, int s, int i, String upgrade) {
        IdleMine.Save save = IdleMine.currentSave();
        // Checks the index against both the shop list and the save array, because the two lengths
        // can differ. Out-of-range items draw nothing.
        if (i < 0 || i >= IdleMine.SHOP.size() || i >= save.shop.length)
            return;
        IdleMine.ShopItem item = IdleMine.SHOP.get(i);
        boolean owned = save.shop[i], available = IdleMine.shopCanUnlock(i);
        double cost = IdleMine.shopCost(i);
        boolean buyable = !owned && available && save.coins >= cost;
        boolean hover = isInside(mx, my, x, y, s, s);
        // Pulsing halo: alpha stays between 30 and 190. The index is added to the phase so
        // neighbouring items do not pulse in step.
        if (buyable)
            c.fill(x - 1, y - 1, x + s + 1, y + s + 1,
                    Palette.withAlpha(-8080, (int) (110 + 80 * Math.sin(System.currentTimeMillis() / 220.0 + i))));
        UiHelper.drawSlotFrame(c, x, y, s, s);
        if (owned) {
            UiHelper.drawTexture(c, "ui_coche", x + 1, y + 1, s - 2, s - 2, 32, 32);
        } else if (available) {
            // A label starting with "@" names an icon to draw. Any other label is drawn as text.
            if (upgrade.startsWith("@"))
                IdleMine.drawIcon(c, upgrade.substring(1), x + 2, y + 2, s - 4);
            else
                UiHelper.drawCartoonTextCentered(c, font, upgrade, x + s / 2f, y + s / 2f - 2.5f,
                        buyable ? -7558 : -3096416, .55f);
        } else {
            UiHelper.drawTextureTinted(c, "ui_cadenas", x + 2, y + 2, s - 4, s - 4, 48, 48, -1862270977);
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
                if (!available) {
                    // Worker-gated items show that worker's count against the need. Other items
                    // count clicks plus real blocks mined.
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
        // Only buyable items register a click area, so owned or locked slots do nothing when
        // clicked.
        if (buyable)
            clickAreas.add(new HubBase.ClickArea(x, y, s, s, () -> IdleMine.buyShopItem(i)));
    }

    public int drawMineTab(GuiGraphicsExtractor c, int mx, int my, int y, long t) {
        IdleMine.Save save = IdleMine.currentSave();
        IdleMine.MineZone zone = IdleMine.MINE_ZONES.get(save.mine);
        int left = contentX, width = contentWidth;
        // The consent prompt appears only while no choice has been stored and after at least one
        // prestige or ascension.
        if (save.share == null && save.prestigesTotal + save.ascensionsTotal > 0)
            y = drawShareConsent(c, mx, my, y);
        UiHelper.drawCartoonText(c, font, "Acheter", left + 1, y + 4, -991816, .8f);
        int px = left + 6 + UiHelper.cartoonWidthSized(font, "Acheter", .8f);
        // -1 stands for MAX. Clicking a pill stores its value in hubScale, which the buy rows
        // below read.
        for (int n : new int[]{1, 10, 25, 100, -1}) {
            String lbl = n < 0 ? "MAX" : "×" + n;
            int pw = UiHelper.cartoonWidthSized(font, lbl, .75f) + 12;
            boolean sel = hubScale == n, h2 = isInside(mx, my, px, y, pw, 15);
            UiHelper.drawNineSliceTinted(c, sel ? "ui_pilule_on" : "ui_pilule", px, y, pw, 15, 64, 40, 14, .3f,
                    sel ? -1 : (h2 ? -2043728 : -4677512));
            UiHelper.drawCartoonTextCentered(c, font, lbl, px + pw / 2f, y + 4, -1, .75f);
            clickAreas.add(new HubBase.ClickArea(px, y, pw, 15, () -> hubScale = n));
            px += pw + 3;
        }
        if (save.constel[0] > 0) {
            String lbl = "Auto : " + (save.autoBuy ? "oui" : "non");
            int pw = font.width(lbl) + 18, px2 = left + width - pw;
            // The auto-buy toggle is skipped when it would overlap the quantity pills.
            if (px2 > px + 2) {
                boolean h2 = isInside(mx, my, px2, y, pw, 15);
                UiHelper.drawNineSliceTinted(c, save.autoBuy ? "ui_pilule_on" : "ui_pilule", px2, y, pw, 15, 64, 40, 14,
                        .3f, save.autoBuy ? -1 : (h2 ? -2043728 : -4677512));
                IdleMine.drawIcon(c, "c_auto", px2 + 3, y + 2.5f, 10);
                c.text(font, lbl, px2 + 15, y + 4, -12966896, false);
                clickAreas.add(new HubBase.ClickArea(px2, y, pw, 15, () -> save.autoBuy = !save.autoBuy));
                if (h2)
                    showTooltip(c, Component.literal("Achat automatique des mineurs (Constellation)"), mx, my);
            }
        }
        y += 19;
        int btnX = left + 3, iconX = left + width - 34 - 3, textX = btnX + 58 + 6;
        int textW = iconX - 5 - textX;
        UiHelper.drawParchmentFrame(c, left, y, width, 38, -1);
        boolean challenge = IdleMine.isChallengeActive(0);
        IdleMine.pickaxeCost();
        int max = maxAffordable();
        // In MAX mode the shown quantity is at least 1, so the label never reads +0. The button
        // stays disabled while max is 0.
        int qty = hubScale < 0 ? Math.max(1, max) : hubScale;
        double pickCost = totalCost(qty);
        drawBuyButton(c, mx, my, btnX, y + 3, 58, 32, challenge ? "BLOQUÉE" : "NIV +" + qty,
                challenge ? -1 : pickCost, !challenge && (hubScale < 0 ? max > 0 : save.coins >= pickCost),
                () -> IdleMine.buyPickaxes(hubScale < 0 ? maxAffordable() : hubScale));
        UiHelper.drawSlotFrame(c, iconX, y + 2, 34, 34);
        String tex = UiHelper.pickaxeSpriteName(save.pickaxe + 1);
        if (challenge)
            IdleMine.drawIcon(c, "lock", iconX + 5, y + 7, 24);
        else
            IdleMine.drawIcon(c, tex, iconX + 2, y + 4, 30);
        // Reads the last character of the sprite name as a digit to index the names table, so
        // sprite names must end in a digit that fits the table.
        String pickName = UiHelper.PICKAXE_NAMES[tex.charAt(tex.length() - 1) - '0'];
        String levelStr = "Niv. " + (save.pickaxe + 1);
        int lvlW = UiHelper.cartoonWidthSized(font, levelStr, .75f);
        String name = UiHelper.truncateWithEllipsis(font, pickName, textW - lvlW - 6, .9f);
        UiHelper.drawCartoonText(c, font, name, textX, y + 4, -1, .9f);
        UiHelper.drawCartoonText(c, font, levelStr,
                textX + UiHelper.cartoonWidthSized(font, name, .9f) + 5, y + 5, -10406, .75f);
        if (isInside(mx, my, iconX, y + 2, 34, 34))
            showTooltip(c, Component.literal(pickName).withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(
                                    "\nLa pioche change d'aspect aux niveaux 10, 20, 30, 45 et 60.")
                            .withStyle(ChatFormatting.GRAY)), mx, my);
        c.text(font, ellipsize(IdleMine.formatNumber(IdleMine.clickValue()) + " par coup", textW), textX, y + 15, -10864102,
                false);
        int sx = textX;
        // Only shop items that are not tied to a worker belong in the pickaxe row. Each slot is 11
        // px on a 13 px pitch. The loop stops at the first slot that would overflow the text
        // column.
        for (int i = 0; i < IdleMine.SHOP.size(); i++) {
            if (IdleMine.SHOP.get(i).worker() >= 0)
                continue;
            if (sx + 12 > textX + textW)
                break;
            drawShopItem(c, mx, my, sx, y + 25, 11, i, "@u_pioche");
            sx += 13;
        }
        y += 41;
        // When zone changes are allowed, no buy row is drawn. Only the Constellation lock notice
        // can appear.
        if (IdleMine.zoneChangesAllowed()) {
            if (save.mine == 3 && save.constel[3] == 0) {
                UiHelper.drawParchmentFrame(c, left, y, width, 22, -3621720);
                UiHelper.drawTexture(c, "ui_cadenas", left + 6, y + 4, 14, 14, 48, 48);
                c.text(font, ellipsize("Zone suivante, le Néant : à débloquer dans la Constellation", width - 30), left + 24,
                        y + 7, -10864102, false);
                y += 25;
            }
        } else if (save.mine < IdleMine.maxMineIndex(save)) {
            IdleMine.MineZone nextMine = IdleMine.MINE_ZONES.get(save.mine + 1);
            double cost = IdleMine.zoneCost(save.mine + 1);
            UiHelper.drawParchmentFrame(c, left, y, width, 38, -726320);
            drawBuyButton(c, mx, my, btnX, y + 3, 58, 32, "OUVRIR", cost, save.coins >= cost, IdleMine::buyNextZone);
            UiHelper.drawSlotFrame(c, iconX, y + 2, 34, 34);
            // The index is clamped so a zone past the last key reuses the last island picture.
            UiHelper.drawTexture(c, "ile_" + IdleMine.ZONE_KEYS[Math.min(save.mine + 1, IdleMine.ZONE_KEYS.length - 1)], iconX + 2, y + 6, 30, 23.4375f, 512, 400);
            UiHelper.drawCartoonText(c, font, UiHelper.truncateWithEllipsis(font, nextMine.name(), textW, .9f), textX, y + 4, -1, .9f);
            c.text(font, ellipsize("Production ×" + IdleMine.formatDecimal(nextMine.mult()) + " (au lieu de ×"
                    + IdleMine.formatDecimal(zone.mult()) + ")", textW), textX, y + 15, -10864102, false);
            c.text(font, ellipsize("Nouvelle mine, nouveau décor", textW), textX, y + 26, -7706038, false);
            y += 41;
        } else if (save.mine == 3 && save.constel[3] == 0) {
            UiHelper.drawParchmentFrame(c, left, y, width, 22, -3621720);
            UiHelper.drawTexture(c, "ui_cadenas", left + 6, y + 4, 14, 14, 48, 48);
            c.text(font, ellipsize("Mine suivante : à débloquer dans la Constellation", width - 30), left + 24, y + 7,
                    -10864102, false);
            y += 25;
        }
        String[] slots = IdleMine.isSeasonThree() ? new String[]{"×2", "×2", "@star", "@u_synergie"}
                : new String[]{"×2", "×2", "×3"};
        for (int i = 0; i < IdleMine.WORKER_TYPES.size(); i++) {
            if (!IdleMine.isWorkerUnlocked(i))
                continue;
            IdleMine.WorkerType worker = IdleMine.WORKER_TYPES.get(i);
            int idx = i, count = save.workers[i];
            double workerCost = IdleMine.nextWorkerCost(i);
            // Stops listing workers at the first one (below index 8) that is unowned, whose
            // predecessor is also unowned, and whose cost is not yet 30 % earned. Example: a base
            // cost of 1000 needs 300 total earned. Index 0 and index 8 are never hidden this way.
            if (i < 8 && count == 0 && i > 0 && save.workers[i - 1] == 0
                    && save.totalEarned < worker.baseCost() * .3)
                break;
            // A worker counts as unowned for dimming only while none are owned and the next one is
            // unaffordable.
            boolean special = i == 8, unowned = count == 0 && save.coins < workerCost;
            int bg = special ? -5728 : (unowned ? -3161170 : -1);
            UiHelper.drawParchmentFrame(c, left, y, width, 38, bg);
            int available = IdleMine.maxAffordable(i);
            int wqty = hubScale < 0 ? Math.max(1, available) : hubScale;
            // A single unit reuses the already computed next cost. Larger quantities ask for the
            // summed cost.
            double wcost = wqty == 1 ? workerCost : IdleMine.workerCostFor(i, wqty);
            drawBuyButton(c, mx, my, btnX, y + 3, 58, 32, "NIV +" + wqty, wcost,
                    hubScale < 0 ? available > 0 : save.coins >= wcost,
                    () -> IdleMine.buyWorkers(idx, hubScale < 0 ? IdleMine.maxAffordable(idx) : hubScale));
            UiHelper.drawSlotFrame(c, iconX, y + 2, 34, 34);
            // Only owned workers bob. The phase offset i × 1.3 keeps rows out of step.
            float bob = count > 0 ? (float) Math.sin(t / 350.0 + i * 1.3) * .8f : 0;
            if (unowned)
                IdleMine.drawIconTinted(c, "w_" + IdleMine.WORKER_KEYS[i], iconX + 2, y + 4 + bob, 30, 200);
            else
                IdleMine.drawIcon(c, "w_" + IdleMine.WORKER_KEYS[i], iconX + 2, y + 4 + bob, 30);
            String lvl = "Niv. " + count, nm = worker.name();
            lvlW = UiHelper.cartoonWidthSized(font, lvl, .75f);
            name = UiHelper.truncateWithEllipsis(font, nm, textW - lvlW - 6, .9f);
            UiHelper.drawCartoonText(c, font, name, textX, y + 4, special ? -8070 : -1, .9f);
            UiHelper.drawCartoonText(c, font, lvl, textX + UiHelper.cartoonWidthSized(font, name, .9f) + 5, y + 5,
                    count > 0 ? -10406 : -2570072, .75f);
            double each = IdleMine.workerProduction(i), total = each * count, totalRate = IdleMine.totalRate();
            // The share percent is guarded against a zero total rate. Example: 50/s out of 200/s
            // shows 25 %.
            String infoText = count > 0
                    ? IdleMine.formatNumber(total) + "/s" + (totalRate > 0 ? " (" + Math.round(total * 100 / totalRate) + " %)" : "")
                    + " · " + IdleMine.formatNumber(each) + " chacun"
                    : IdleMine.formatNumber(each) + "/s chacun";
            c.text(font, ellipsize(infoText, textW), textX, y + 15, count > 0 ? -13669857 : -10864102, false);
            int mxu = textX;
            for (int j = 0; j < slots.length; j++) {
                // A negative index means this worker has no item for that slot. It is skipped
                // without using up space.
                int si = IdleMine.shopIndex(i, j);
                if (si < 0) continue;
                drawShopItem(c, mx, my, mxu, y + 25, 11, si, slots[j]);
                mxu += 13;
            }
            int nm2 = IdleMine.nextMilestone(i);
            // The next milestone is shown only for owned workers and only when 20 px remain in the
            // text column.
            if (count > 0 && nm2 > 0 && mxu + 20 < textX + textW)
                c.text(font, "→ " + nm2, mxu + 3, y + 27, -8758624, false);
            if (isInside(mx, my, textX, y, textW, 24)) {
                MutableComponent detail = Component.literal(worker.name()).withStyle(ChatFormatting.BOLD)
                        .append(Component.literal("\n" + worker.desc()).withStyle(ChatFormatting.GRAY))
                        .append(Component.literal("\nBase : " + IdleMine.formatNumber(worker.baseRate()) + "/s"
                                + " · bonus ×" + IdleMine.formatDecimal(IdleMine.totalMultiplier() * IdleMine.workerRate(i)) + " = "
                                + IdleMine.formatNumber(each) + "/s chacun").withStyle(ChatFormatting.YELLOW));
                if (IdleMine.workerRate(i) > 1)
                    detail.append(Component.literal("\nPaliers et améliorations : ×" + IdleMine.formatDecimal(IdleMine.workerRate(i))).withStyle(ChatFormatting.LIGHT_PURPLE));
                if (nm2 > 0)
                    detail.append(Component.literal("\nPalier suivant : " + nm2 + " exemplaires").withStyle(ChatFormatting.LIGHT_PURPLE));
                if (count > 0)
                    detail.append(Component.literal("\n" + count + " × " + IdleMine.formatNumber(each) + " = " + IdleMine.formatNumber(total) + "/s").withStyle(ChatFormatting.GREEN));
                showTooltip(c, detail, mx, my);
            }
            y += 41;
        }
        y += 3;
        y += drawWrappedText(c, "Jeu fermé, tes mineurs continuent " + IdleMine.formatDecimal(IdleMine.offlineHours())
                + " h maximum. Besoin d'aide ? Onglet « ? ».", left, y, width, -3294312, 0) + 6;
        return y;
    }

    @Override
    public void endScrollableList(GuiGraphicsExtractor c, int s, int top, int bot, int total) {
        // Clip the click areas added since index s to the visible band.
        for (int i = clickAreas.size() - 1; i >= s; i--) {
            HubBase.ClickArea r = clickAreas.get(i);
            int rt = Math.max(r.y(), top), rb = Math.min(r.y() + r.h(), bot);
            if (rb <= rt)
                clickAreas.remove(i);
            else if (rt != r.y() || rb != r.y() + r.h())
                clickAreas.set(i, new HubBase.ClickArea(r.x(), rt, r.w(), rb - rt, r.run()));
        }
        // Scrolling can never go negative, even when the content is shorter than the band. The
        // current scroll is clamped again in case the content shrank.
        maxListScroll = Math.max(0, total - (bot - top));
        listScroll = Math.clamp(listScroll, 0, maxListScroll);
        drawScrollbar(c, contentX + contentWidth + 2, top, bot - top, listScroll, maxListScroll);
    }

    public int drawShareConsent(GuiGraphicsExtractor c, int mx, int my, int y) {
        Palette p = currentTheme();
        drawPanel(c, contentX, y, contentWidth, 46, p.background);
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
        // The 46 px panel plus a 6 px gap.
        return y + 52;
    }

    public int drawNotice(GuiGraphicsExtractor c, int y, String icon, String title, String body, int fill) {
        Palette p = currentTheme();
        // The body is counted as 1 to 3 wrapped lines, giving a height from 32 to 52 px. The body
        // is drawn with the same 3-line limit.
        int h = 22 + Math.max(1, Math.min(3, font.split(FormattedText.of(body), contentWidth - 40).size())) * 10;
        drawPanel(c, contentX, y, contentWidth, h, Palette.mix(p.background, fill, .2f));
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
        drawWrappedText(c, body, contentX + 32, y + 17, contentWidth - 40, p.textColor, 3);
        // Leaves a 6 px gap under the notice.
        return y + h + 6;
    }
}
