package fr.zalsato.qol;

import fr.zalsato.qol.features.IdleExtra;
import fr.zalsato.qol.features.IdleMine;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Abstract panel that draws the idle mine tabs for singularities, Anciens and reliques. Each
 * render method takes the current top y and returns the y just below what it drew, so tabs can be
 * stacked.
 */
public abstract class IdleMinePanel extends StatsPanel {

	//#region   Fragments et singularités
    public int renderSingularity(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int y) {
        final Palette theme = currentTheme();
        final IdleMine.Save save = IdleMine.currentSave();
        // The header card is a fixed 50 px tall, and y moves down by 56 below, which leaves a 6 px
        // gap before the upgrade grid.
        drawPanel(extractor, contentX, y, contentWidth, 50, Palette.mix(theme.panelColor, 0xFF5A1F9B, 0.30f));
        IdleMine.drawIcon(extractor, "frag", contentX + 8, y + 6, 18);
        drawComponent(extractor, Component.literal(save.fragments + " fragment" + (save.fragments > 1 ? "s" : "") + " du Néant").withStyle(ChatFormatting.BOLD), contentX + 32, y + 6, 0xFFD0A0FF);
        // Each singularity adds 50 % of production, so 3 singularities show "+150 %".
        drawText(extractor, ellipsize("Singularités : " + save.singularities + " · +" + 50 * save.singularities + " % de production pour toujours", contentWidth - 40), contentX + 32, y + 18, theme.mutedTextColor);
        /* ----------------- Singularitées ----------------- */
        int bw = 170;
        // The button is right-aligned with a 6 px margin. The status text on the left is
        // ellipsized to end before it.
        int bx = contentX + contentWidth - bw - 6;
        if (IdleMine.canSingularity()) {
            // The fragment count is read once and captured by the button label and the confirm
            // lambda, so both show the same number.
            int fr = IdleMine.fragmentsAvailable();
            drawText(extractor, ellipsize("Singularité possible !", bx - contentX - 40), contentX + 32, y + 34, 0xFFD0A0FF);
            drawActionButton(extractor, bx, y + 29, bw, 16, "frag", "Singularité (+" + fr + ")", isInside(mouseX, mouseY, bx, y + 29, bw, 16), true,
                () -> setConfirm("Singularité : tu repars de zéro, ascensions, étoiles, constellation (sauf avec « Constellation gardée ») et atelier compris, contre " + fr + " fragment" + (fr > 1 ? "s" : "")
                    + " du Néant. Succès, familiers, musée, styles et défis restent. Continuer ?", IdleMine::doSingularity));
        } else {
            drawText(extractor, ellipsize("Prochaine singularité : " + save.ascensions + " / " + IdleMine.ascensionRequirement() + " ascensions", contentWidth - 40), contentX + 32, y + 30, theme.textColor);
            // The ratio can pass 1 when ascensions exceed the requirement.
            drawProgressBar(extractor, contentX + 32, y + 41, contentWidth - 40, save.ascensions / (double)IdleMine.ascensionRequirement(), 0xFF9B4DFF);
        }
        y += 56;
        // ----------------- Arbre des singularitées ---------
        return renderUpgradeGrid(extractor, mouseX, mouseY, y, 2, indexRange(IdleMine.SINGULARITY_UPGRADES.size())) + 4;
    }
    /**
     * A null message is ignored, so the previous text and its timer stay as they are. Any other
     * value replaces the shown text and restarts its 10 second window.
     */
    public void showMessage(String message) {
        if (message == null) return; 
        IdleMinePanel.lastKeyName = message;
        keyTimeout = System.currentTimeMillis();
    }
	//#endregion
    public int renderMessage(GuiGraphicsExtractor extractor, int y) {
        // ----------------- Message temporaire (10 s) ------------------
        if (!lastKeyName.isEmpty() && System.currentTimeMillis() - keyTimeout <= 10000) {
            // The message only shows while it is non-empty and at most 10000 ms old. Past that
            // point this method draws nothing and returns y unchanged.
            y += drawWrappedText(extractor, lastKeyName, contentX, y, contentWidth, 0xFFFFE07A, 0) + 4;
        }
		return y;
    }
	
	//#region   Onglet Anciens
    public int renderAncients(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int y) {
        final Palette theme = currentTheme();
        final IdleMine.Save save = IdleMine.currentSave();
        int y2 = drawNotice(extractor, y, "frag", IdleMine.formatNumber(save.souls) + " âme" + (save.souls >= 2 ? "s" : "") + " · les Anciens",
            "Les âmes viennent des prestiges, des boss légendaires, des expéditions et du boss de guilde. " + "Les Anciens n'ont pas de niveau maximum et ne sont jamais remis à zéro.", 0xFF5CF2FF);
		
		// Liste des anciens
        int cols = contentWidth >= 330 ? 2 : 1;
        // The width is split between the columns with 6 px gutters. For example, contentWidth 336
        // with 2 columns gives cardW (336 - 6) / 2 = 165.
        int cardW = (contentWidth - 6 * (cols - 1)) / cols, cardH = 54;
        for (int i = 0; i < IdleExtra.ANCIENTS.size(); i++) {
            final IdleExtra.AncientDef a = IdleExtra.ANCIENTS.get(i);
            // Cards fill row by row. Index i goes to column i % cols and row i / cols.
            int cx = contentX + (i % cols) * (cardW + 6), y3 = y2 + (i / cols) * (cardH + 6);
            int lvl = IdleExtra.ancientLevel(i);
            double price = IdleExtra.ancientCost(i);
			// Cadre
            boolean hovered = isInside(mouseX, mouseY, cx, y3, cardW, cardH);
            // An unlocked Ancien (level above 0) gets a light cyan tint over the normal or hover
            // panel colour.
            drawPanel(extractor, cx, y3, cardW, cardH, lvl > 0 ? Palette.mix(hovered ? theme.panelHoverColor : theme.panelColor, 0xFF5CF2FF, 0.10f) : (hovered ? theme.panelHoverColor : theme.panelColor));
            // icone ancien
            if (lvl > 0) IdleMine.drawIcon(extractor, "anc_" + a.id(), cx + 3, y3 + 3, 22);
            else         IdleMine.drawIconTinted(extractor, "anc_" + a.id(), cx + 3, y3 + 3, 22, 170);
            // titre ancien
            drawComponent(extractor, Component.literal(ellipsize(a.name(), cardW - 30 - 56 - 40)).withStyle(ChatFormatting.BOLD), cx + 28, y3 + 4, theme.textColor);
            String lv = "niv. " + lvl;
            // The level label is right-aligned just left of the 56 px buy button and its 8 px gap.
            // The title ellipsis width above keeps the same space clear.
            drawText(extractor, lv, cx + cardW - 56 - 8 - font.width(lv), y3 + 4, lvl > 0 ? 0xFF8FF0FF : theme.mutedTextColor);
            // description des effets
            drawClampedText(extractor, a.desc(), cx + 28, y3 + 19, cardW - 32, theme.mutedTextColor);
            drawText(extractor, ellipsize("Actuel : " + IdleExtra.describeEffect(i, lvl), cardW - 32), cx + 28, y3 + 40, 0xFF7AF0FF);
			// Améliorer
            int bx = cx + cardW - 56 - 4;
            // The loop index is copied into a final local so the click lambda can capture it.
            final int ia = i;
            // The button is active only when the souls cover the price. The Ancien is identified
            // by its list index.
            drawActionButton(extractor, bx, y3 + 3, 56, 14, "frag", IdleMine.formatNumber(price), isInside(mouseX, mouseY, bx, y3 + 3, 56, 14), save.souls >= price, () -> IdleExtra.buyAncient(ia));
            if (hovered) showTooltip(extractor, Component.literal(a.desc() + "\nNiveau suivant : " + IdleExtra.describeEffect(i, lvl + 1)), mouseX, mouseY);
        }
        // The row count is rounded up, so an odd number of cards in 2 columns still reserves its
        // last partial row.
        y2 += (int)Math.ceil(IdleExtra.ANCIENTS.size() / (double) cols) * (cardH + 6) + 4;
        // ----------------- Dorures: une carte par type de mineur débloqué
        drawComponent(extractor, Component.literal("Dorures").withStyle(ChatFormatting.BOLD), contentX, y2 + 2, 0xFFFFD75A);
        y2 += 14;
        // The bonus per gilding is 50 % plus 5 % per level of lab entry 8. At lab level 2 this
        // reads "+60 %".
        y2 += drawWrappedText(extractor, "Chaque boss légendaire (toutes les 100 profondeurs) dore un mineur au hasard : +" 
		+ (50 + 5 * IdleExtra.labLevel(8)) + " % de production par dorure, pour toujours. Déplacer une dorure coûte 5 âmes.", contentX, y2, contentWidth, theme.mutedTextColor, 0) + 4;
        cols = contentWidth >= 330 ? 3 : 2;
        int gw = (contentWidth - 4 * (cols - 1)) / cols, gi = 0;
        for (int w = 0; w < IdleMine.WORKER_TYPES.size(); w++) {
            // Locked worker types get no card and do not use up a grid slot, because gi only
            // advances for unlocked ones.
            if (!IdleMine.isWorkerUnlocked(w)) continue;
            final int iw = w;
            int gx = contentX + (gi % cols) * (gw + 4), gy = y2 + (gi / cols) * 24;
            int g = IdleExtra.gildCount(w);
            drawPanel(extractor, gx, gy, gw, 20, g > 0 ? Palette.mix(theme.panelColor, 0xFFFFD75A, 0.18f) : theme.panelColor);
            IdleMine.drawIcon(extractor, "w_" + IdleMine.WORKER_KEYS[w], gx + 3, gy + 2, 16);
            drawText(extractor, ellipsize(IdleMine.WORKER_TYPES.get(w).name() + (g > 0 ? " ✦" + g : ""), gw - 80), gx + 22, gy + 6, g > 0 ? 0xFFFFE07A : theme.mutedTextColor);
            int bxx = gx + gw - 54;
            // lastKeyIndex is the worker whose gilding is being moved, or -1 when no move is in
            // progress. With no move, only gilded workers offer "Déplacer". During a move, the
            // source shows "Annuler" and every other unlocked worker shows "Ici".
            if (lastKeyIndex < 0) {
                if (g > 0) drawButton(extractor, bxx, gy + 3, 50, 14, "Déplacer", isInside(mouseX, mouseY, bxx, gy + 3, 50, 14), false, () -> lastKeyIndex = iw, clickAreas);
            } else if (lastKeyIndex == w) {
                drawButton(extractor, bxx, gy + 3, 50, 14, "Annuler", isInside(mouseX, mouseY, bxx, gy + 3, 50, 14), false, () -> lastKeyIndex = -1, clickAreas);
            } else {
                // The 5 soul check only toggles the button state. The move itself and its cost are
                // handled by moveGild, and the selection is always cleared afterwards.
                drawButton(extractor, bxx, gy + 3, 50, 14, "Ici", isInside(mouseX, mouseY, bxx, gy + 3, 50, 14), save.souls >= 5, () -> { 
                    IdleExtra.moveGild(lastKeyIndex, iw); lastKeyIndex = -1; }, clickAreas);
            }
            gi++;
        }
        // The height follows gi, the number of cards actually drawn, with 24 px per row of 20 px
        // cards.
        return y2 + (int)Math.ceil(gi / (double) cols) * 24 + 4 + 4;
    }
	//#endregion
	
	//#region   Onglet Reliques
    public int renderRelics(GuiGraphicsExtractor extractor, int mouseX, int mouseY, int y) {
        final Palette theme = currentTheme();
        final IdleMine.Save save = IdleMine.currentSave();
        // ----------------- Reliques équipées ------------------------
        int y2 = drawNotice(extractor, y, "chest_l", save.relics.size() + " / 40 reliques · " + save.forgeDust + " poussière de forge",
            "Boss : 8 % de chance, boss légendaire : toujours. Sac plein : la moins rare part à la forge.", 0xFFFFC23D);
		// 5 emplacements: cases
        int slotW = (contentWidth - 16) / 5;
        for (int slot = 0; slot < 5; slot++) {
            int sx = contentX + slot * (slotW + 4);
            // save.equipped holds one relic id per slot. A slot with no matching relic draws its
            // placeholder icon and slot name.
            final IdleExtra.Relic r = IdleExtra.findRelic(save.equipped[slot]);
            boolean hover = isInside(mouseX, mouseY, sx, y2, slotW, 34);
            drawPanel(extractor, sx, y2, slotW, 34, r == null ? Palette.mix(theme.panelColor, 0xFF000000, 0.20f) : Palette.mix(theme.panelColor, IdleExtra.RARITY_COLORS[r.rar], 0.22f));
            if (r != null) extractor.outline(sx, y2, slotW, 34, IdleExtra.RARITY_COLORS[r.rar]);
			// icone relique
            if (r == null) IdleMine.drawIconTinted(extractor, IdleExtra.ICON_KEYS[slot], sx + (slotW - 14) / 2f, y2 + 4, 14, 110);
            else           IdleMine.drawIcon(extractor, UiHelper.relicSpriteName(r.slot, r.rar), sx + (slotW - 16) / 2f, y2 + 3, 16);
			// nom relique
            String nom = r == null ? IdleExtra.RELIC_SLOTS[slot] : r.name;
            nom = font.plainSubstrByWidth(nom, slotW - 4);
            drawText(extractor, nom, sx + (slotW - font.width(nom)) / 2, y2 + 22, r == null ? theme.mutedTextColor : IdleExtra.RARITY_COLORS[r.rar]);
            if (r != null) {
                final long keyId = r.id;
                // Clicking an equipped slot always selects that relic. keyTimer holds the selected
                // relic id, and 0 means nothing is selected.
                clickAreas.add(new BasePanel.ClickArea(sx, y2, slotW, 34, () -> keyTimer = keyId));
                if (hover) showTooltip(extractor, relicTooltip(r), mouseX, mouseY);
            }
        }
        y2 += 40;
		// ----------------- Détails reliques sélectionnée ---------------------
        final IdleExtra.Relic sel = IdleExtra.findRelic(keyTimer);
        if (sel != null) {
            final int color = IdleExtra.RARITY_COLORS[sel.rar];
            // The detail card has 34 px of header plus one 16 px row per effect, so 3 effects give
            // 82 px.
            int h = 34 + sel.fx.length * 16;
            drawPanel(extractor, contentX, y2, contentWidth, h, Palette.mix(theme.panelColor, color, 0.15f));
            extractor.outline(contentX, y2, contentWidth, h, color);
            IdleMine.drawIcon(extractor, UiHelper.relicSpriteName(sel.slot, sel.rar), contentX + 5, y2 + 5, 20);
            drawComponent(extractor, Component.literal(sel.name + "  niv. " + sel.lvl + "/20").withStyle(ChatFormatting.BOLD), contentX + 30, y2 + 5, color);
            drawText(extractor, IdleExtra.RARITY_NAMES[sel.rar] + " · " + IdleExtra.RELIC_SLOTS[sel.slot]
                + (IdleExtra.isEquipped(sel) ? " · équipée" : ""), contentX + 30, y2 + 17, theme.mutedTextColor);
			// Ameliorer
            int bw = 110, bx = contentX + contentWidth - bw - 6;
            int upgradeCost = IdleExtra.upgradeCost(sel);
            // No upgrade button is drawn once a relic reaches level 20.
            if (sel.lvl < 20) {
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
                () -> setConfirm("Recycler « " + sel.name + " » contre " + refund + " poussière de forge ?", () -> { IdleExtra.scrapRelic(sel); keyTimer = 0; }), clickAreas);
            y2 += h + 6;
        }
		// ----------------- Reliques en sac -------------------------
        if (save.relics.isEmpty()) {
            // With an empty bag, the method returns early with only a hint text.
            return y2 + drawWrappedText(extractor, "Pas encore de relique. Bats des boss (surtout les boss légendaires, "
				+ "toutes les 100 profondeurs), envoie tes familiers en expédition ou monte le passe de saison.", contentX, y2, contentWidth, theme.mutedTextColor, 0) + 6;
        }
        // The list is sorted on a copy, so the order in the save is not changed.
        List< IdleExtra.Relic > rels = new ArrayList<>(save.relics);
        // Higher rarity comes first. Within the same rarity, higher level comes first.
        rels.sort((a, b) -> a.rar != b.rar ? b.rar - a.rar : b.lvl - a.lvl);
        int cols = contentWidth >= 330 ? 2 : 1;
        int cardW = (contentWidth - 6 * (cols - 1)) / cols, cardH = 30;
        for (int i = 0; i < rels.size(); i++) {
            final IdleExtra.Relic r = rels.get(i);
            int cx = contentX + (i % cols) * (cardW + 6), cy = y2 + (i / cols) * (cardH + 4);
            int color = IdleExtra.RARITY_COLORS[r.rar];
            boolean eq = IdleExtra.isEquipped(r), hover = isInside(mouseX, mouseY, cx, cy, cardW, cardH), sel2 = r.id == keyTimer;
            drawPanel(extractor, cx, cy, cardW, cardH, Palette.mix(hover ? theme.panelHoverColor : theme.panelColor, color, eq ? 0.25f : 0.08f));
            extractor.fill(cx, cy, cx + 2, cy + cardH, color); // bord rareté
            if (sel2) extractor.outline(cx, cy, cardW, cardH, 0xFFFFFFFF);
            IdleMine.drawIcon(extractor, UiHelper.relicSpriteName(r.slot, r.rar), cx + 5, cy + 6, 18);
            drawText(extractor, ellipsize(r.name + (r.lvl > 0 ? " +" + r.lvl : "") + (eq ? " ✔" : ""), cardW - 32), cx + 28, cy + 4, color);
            StringBuilder b = new StringBuilder();
            for (int e = 0; e < r.fx.length; e++) b.append(e > 0 ? " · " : "").append(IdleExtra.describeRelicEffect(r, e));
            drawText(extractor, ellipsize(b.toString(), cardW - 32), cx + 28, cy + 16, theme.mutedTextColor);
            final long rid = r.id;
            // Clicking the selected relic again clears the selection. Clicking any other relic
            // selects it.
            clickAreas.add(new BasePanel.ClickArea(cx, cy, cardW, cardH, () -> keyTimer = keyTimer == rid ? 0 : rid));
        }
        y2 += (int)Math.ceil(rels.size() / (double) cols) * (cardH + 4) + 4;
        return y2 + drawWrappedText(extractor, "Clique sur une relique pour l'équiper, l'améliorer, relancer un effet ou la recycler.", contentX, y2, contentWidth, theme.mutedTextColor, 0) + 6;
    }
    public Component relicTooltip(IdleExtra.Relic r) {
        // The rarity colour is masked to its RGB bits because the text colour takes no alpha byte.
        MutableComponent tip = Component.literal(r.name + (r.lvl > 0 ? " +" + r.lvl : "")).withStyle(s -> s.withColor(IdleExtra.RARITY_COLORS[r.rar] & 0xFFFFFF).withBold(true));
        tip.append(Component.literal("\n" + IdleExtra.RARITY_NAMES[r.rar] + " · " + IdleExtra.RELIC_SLOTS[r.slot]).withStyle(ChatFormatting.GRAY));
        for (int e = 0; e < r.fx.length; e++)
            tip.append(Component.literal("\n• " + IdleExtra.describeRelicEffect(r, e)).withStyle(ChatFormatting.WHITE));
        return tip;
    }
	//#endregion
}
