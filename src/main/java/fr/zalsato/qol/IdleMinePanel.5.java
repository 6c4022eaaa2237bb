package fr.zalsato.qol;
import fr.zalsato.qol.features.IdleExtra;
import fr.zalsato.qol.features.IdleMine;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

public abstract class IdleMinePanel extends IdleMineActions {
    public int renderPets(GuiGraphicsExtractor g, int mx, int my, int y) {
        Palette pl = currentTheme(); IdleMine.Save s = IdleMine.currentSave();
        y = drawNotice(g, y, "gem", s.gemBank + " gemme" + (s.gemBank > 1 ? "s" : ""), "Les familiers ne sont jamais remis à zéro. Gemmes : coups de pioche, boss, quêtes et coffres.", 0xFF40D0E0);
        // Below 330 pixels two cards would be too narrow for the name, the level tag and the 50
        // pixel button, so the grid drops to one column.
        int columns = contentWidth >= 330 ? 2 : 1;
        // Each column loses its share of the 6 pixel gutters. With a content width of 400 in 2
        // columns: (400 - 6) / 2 = 197 pixels per card.
        int width = (contentWidth - 6 * (columns - 1)) / columns;
        int height = 54;
        for (int i = 0; i < IdleMine.PETS.size(); i++) {
            IdleMine.PetType pet = IdleMine.PETS.get(i);
            int px = contentX + (i % columns) * (width + 6);
            int py = y + (i / columns) * (height + 6);
            int level = s.pets[i]; boolean maxed = level >= IdleMine.petMax(i); int cost = IdleMine.petCost(i);
            boolean hover = insideCard(mx, my, px, py, width, height);
            drawPanel(g, px, py, width, height, hover ? pl.cardHoverColor : pl.cardColor);
            // Only pets with at least one level bob. The pet index offsets the sine phase so cards
            // do not move in step, and the swing is about 1.2 pixels either way.
            float bob = level > 0 ? (float) Math.sin(System.currentTimeMillis() / 380.0 + i) * 1.2f : 0;
            if (level > 0) IdleMine.drawIcon(g, pet.icon(), px + 5, py + 5 + bob, 18f); else IdleMine.drawIconTinted(g, pet.icon(), px + 5, py + 5, 18f, 170);
            int btn = 50;
            drawComponent(g, Component.literal(ellipsize(pet.name(), width - 30 - btn - 34)).withStyle(ChatFormatting.BOLD), px + 28, py + 4, pl.textColor);
            String tag = level + "/" + IdleMine.petMax(i); drawText(g, tag, px + width - btn - 8 - font.width(tag), py + 4, maxed ? 0xFF7AE07A : pl.mutedTextColor);
            drawClampedText(g, pet.desc(), px + 28, py + 19, width - 32, pl.mutedTextColor);
            drawText(g, ellipsize("Actuel : " + IdleMine.petText(i, level), width - 32), px + 28, py + 40, 0xFF7AF0FF);
            int bx = px + width - btn - 4;
            // The click lambda captures this copy, because the loop variable itself changes and
            // cannot be captured.
            int index = i;
            if (maxed) drawText(g, "MAX", bx + (btn - font.width("MAX")) / 2, py + 6, 0xFF7AE07A);
            else drawActionButton(g, bx, py + 3, btn, 14, "gem", String.valueOf(cost), insideCard(mx, my, bx, py + 3, btn, 14), s.gemBank >= cost, () -> IdleMine.buyPet(index));
            // The tooltip previews level + 1, so it is skipped at max, where that level would be
            // past the cap.
            if (hover && !maxed) showTooltip(g, Component.literal(pet.desc() + "\nNiveau suivant : " + IdleMine.petText(i, level + 1)), mx, my);
        }
        int any = IdleMine.PETS.size();
        // The card appears once the cat is owned, even outside Halloween, or during Halloween so
        // it can be adopted. Outside both cases nothing is drawn and the returned height does not
        // grow.
        if (s.blackCat || IdleMine.isHalloween()) {
            // The black cat card takes the grid cell right after the last regular pet, so it lines
            // up with the same columns. With 4 pets in 2 columns it lands at column 0, row 2.
            int px = contentX + (any % columns) * (width + 6); int py = y + (any / columns) * (height + 6);
            int level = s.blackCatLvl; boolean maxed = level >= 15, owned = s.blackCat; boolean hover = insideCard(mx, my, px, py, width, height);
            drawPanel(g, px, py, width, height, Palette.mix(hover ? pl.cardHoverColor : pl.cardColor, 0xFFFF8A1E, owned ? 0.18f : 0.08f));
            g.outline(px, py, width, height, owned ? 0xFFFF8A1E : Palette.withAlpha(0xFFFF8A1E, 120));
            float bob = owned ? (float) Math.sin(System.currentTimeMillis() / 380.0 + 7) * 1.2f : 0;
            if (owned) IdleMine.drawIcon(g, "p_chatnoir", px + 5, py + 5 + bob, 18f); else IdleMine.drawIconTinted(g, "p_chatnoir", px + 5, py + 5, 18f, 170);
            int btn = 50;
            drawComponent(g, Component.literal("Chat noir").withStyle(ChatFormatting.BOLD), px + 28, py + 4, 0xFFFFB060);
            // The tag stays empty until the cat is owned, so the width term is 0 and nothing
            // shows.
            String tag = owned ? level + "/15" : ""; drawText(g, tag, px + width - btn - 8 - font.width(tag), py + 4, maxed ? 0xFF7AE07A : pl.mutedTextColor);
            drawClampedText(g, owned ? "Exclusif d'Halloween. +1 % de critiques et +2 % de gemmes par niveau." : "À adopter dans la boutique d'Halloween (100 bonbons).", px + 28, py + 19, width - 32, pl.mutedTextColor);
            drawText(g, ellipsize(owned ? "Actuel : " + IdleMine.blackCatBonusText(level) : "Familier exclusif : +6 % de critiques", width - 32), px + 28, py + 40, 0xFFFFB060);
            int bx = px + width - btn - 4; int cost = IdleMine.blackCatCost();
            if (owned) {
                if (maxed) drawText(g, "MAX", bx + (btn - font.width("MAX")) / 2, py + 6, 0xFF7AE07A);
                else drawActionButton(g, bx, py + 3, btn, 14, "gem", String.valueOf(cost), insideCard(mx, my, bx, py + 3, btn, 14), s.gemBank >= cost, IdleMine::levelUpBlackCat);
                if (hover && !maxed) showTooltip(g, Component.literal("Niveau suivant : " + IdleMine.blackCatBonusText(level + 1)), mx, my);
            }
            any++;
        }
        // Total cells include the black cat card when shown, and ceiling division turns them into
        // rows. Example: 5 cells in 2 columns gives (5 + 1) / 2 = 3 rows of 60 pixels, plus a 4
        // pixel margin.
        return y + ((any + columns - 1) / columns) * (height + 6) + 4;
    }

    public int renderChallenges(GuiGraphicsExtractor g, int mx, int my, int y) {
        Palette pl = currentTheme(); IdleMine.Save s = IdleMine.currentSave();
        y = drawNotice(g, y, "skull", "Défis · " + IdleMine.countChallengesWon(s) + " / " + IdleMine.CHALLENGES.size() + " réussis · " + IdleMine.totalChallengeLevels() + " niveaux (+" + (IdleMine.totalChallengeLevels() * 2) + " %)", "Rejouables sans fin : +25 profondeurs par niveau. Pendant un défi : pas de reliques, Anciens à moitié.", 0xFFE06030);
        if (!IdleMine.canChallenge()) return y + drawWrappedText(g, "Les défis se débloquent après 3 prestiges (" + s.prestigesTotal + " / 3).", contentX, y, contentWidth, pl.mutedTextColor, 0) + 6;
        for (int i = 0; i < IdleMine.CHALLENGES.size(); i++) {
            IdleMine.Challenge challenge = IdleMine.CHALLENGES.get(i);
            boolean won = s.challengesWon[i], active = s.challenge == i;
            int btn = 110, textW = contentWidth - btn - 40, level = s.chalLevel[i], goal = IdleMine.challengeGoal(i);
            String goalText = challenge.rule() + " Objectif : profondeur " + goal + ".";
            // The card grows with the rule text, clamped between 1 and 3 lines to match the 3-line
            // cap passed to drawWrappedText below. The reward line sits right under those lines.
            int lines = Math.max(1, Math.min(3, font.split(FormattedText.of(goalText), textW).size())), height = 28 + lines * 10 + 2;
            int bg = won ? Palette.mix(pl.cardColor, 0xFF60D060, 0.15f) : active ? Palette.mix(pl.cardColor, 0xFFE0A030, 0.25f) : pl.cardColor;
            drawPanel(g, contentX, y, contentWidth, height, bg);
            IdleMine.drawIcon(g, won ? "trophy" : "skull", contentX + 6, y + 6, 14f);
            var title = Component.literal(challenge.name() + (level > 0 ? "  niv. " + level : "")).withStyle(ChatFormatting.BOLD);
            drawComponent(g, title, contentX + 26, y + 4, won ? 0xFF8FE08F : pl.textColor);
            drawText(g, "· profondeur " + goal, contentX + 30 + font.width(title), y + 4, 0xFFE0A030);
            drawWrappedText(g, goalText, contentX + 26, y + 16, textW, pl.mutedTextColor, 3);
            // A challenge already won shows the reward of its next replay level. A relic is added
            // on every third level, for example level 3 or level 6.
            drawText(g, ellipsize("Récompense : " + (won ? "Niveau " + (level + 1) + " : +2 % de production, des âmes" + ((level + 1) % 3 == 0 ? " et une relique" : "") : challenge.reward() + " (+2 %, âmes)"), textW), contentX + 26, y + 16 + lines * 10 + 2, 0xFFFFE07A);
            int bx = contentX + contentWidth - btn - 6;
            int index = i;
            // While a challenge runs, only that challenge shows a button, and abandoning goes
            // through a confirmation.
            if (active) drawButton(g, bx, y + 12, btn, 16, "Abandonner", insideCard(mx, my, bx, y + 12, btn, 16), false, () -> setConfirm("Abandonner le défi ?", IdleMine::abandonChallenge), clickAreas);
            else if (s.challenge < 0) drawActionButton(g, bx, y + 12, btn, 16, "skull", won ? "Niveau " + (level + 1) : "Lancer", insideCard(mx, my, bx, y + 12, btn, 16), true, () -> setConfirm("Lancer le défi « " + challenge.name() + " » niveau " + (level + 1) + " (profondeur " + goal + ") ? Ta partie actuelle repart de zéro (sans éclats). " + challenge.rule() + " Pendant le défi : pas de reliques, Anciens à moitié.", () -> IdleMine.startChallenge(index)));
            y += height + 4;
        }
        return y + 4;
    }

    // category: 0 = atelier (shards), 1 = constellation (stars), 2 = singularity (fragments)
    public void renderUpgradeCard(GuiGraphicsExtractor g, int mx, int my, int px, int py, int width, int category, int index) {
        Palette pl = currentTheme(); IdleMine.Save s = IdleMine.currentSave();
        // The category picks the list, the level array and the currency, and all three must stay
        // in step. Any value other than 0 or 1 is handled as category 2.
        IdleMine.Upgrade upgrade = (category == 0 ? IdleMine.ATELIER_UPGRADES : category == 1 ? IdleMine.CONSTELLATION_UPGRADES : IdleMine.SINGULARITY_UPGRADES).get(index);
        int level = (category == 0 ? s.atelier : category == 1 ? s.constel : s.sing)[index];
        int currency = category == 0 ? s.shards : category == 1 ? s.stars : s.fragments;
        String currencyIcon = category == 0 ? "shard" : category == 1 ? "star" : "frag";
        int currencyColor = category == 0 ? 0xFFFFD75A : category == 1 ? 0xFF9B6BFF : 0xFF9B4DFF;
        // Only atelier upgrades, category 0, can be locked behind a prerequisite. The other
        // categories never show the lock.
        boolean locked = category == 0 && !IdleMine.atelierUnlocked(index), maxed = level >= upgrade.max();
        // Singularity prices come from IdleMine.singularityCost instead of the upgrade's own cost
        // function.
        int height = 54, cost = category == 2 ? IdleMine.singularityCost(index, level) : upgrade.cost(level);
        boolean buyable = !maxed && !locked && currency >= cost, hover = insideCard(mx, my, px, py, width, height);
        drawPanel(g, px, py, width, height, maxed ? Palette.mix(pl.cardColor, currencyColor, 0.15f) : hover ? pl.cardHoverColor : pl.cardColor);
        g.fill(px + 3, py + 3, px + 23, py + 23, level > 0 ? 0x40FFFFFF : 0x30000000);
        if (level > 0) IdleMine.drawIcon(g, upgrade.icon(), px + 5, py + 5, 16f); else IdleMine.drawIconTinted(g, locked ? "lock" : upgrade.icon(), px + 5, py + 5, 16f, locked ? 130 : 200);
        int btn = 50;
        drawComponent(g, Component.literal(ellipsize(upgrade.name(), width - 30 - btn - 34)).withStyle(ChatFormatting.BOLD), px + 28, py + 4, locked ? pl.mutedTextColor : pl.textColor);
        // A one-level upgrade shows a check mark once bought instead of a "1/1" counter.
        String tag = upgrade.max() == 1 ? (level > 0 ? "✔" : "") : level + "/" + upgrade.max(); drawText(g, tag, px + width - btn - 8 - font.width(tag), py + 4, maxed ? 0xFF7AE07A : pl.mutedTextColor);
        drawClampedText(g, upgrade.desc(), px + 28, py + 19, width - 32, pl.mutedTextColor);
        String effect = category == 0 ? IdleMine.perkText(index, level) : category == 1 ? IdleMine.constellationText(index, level) : IdleMine.singularityText(index, level);
        // UPGRADE_PREREQUISITES is read only when the upgrade is locked, which happens only in
        // category 0, so its index refers to the atelier list.
        if (locked) effect = "Demande « " + IdleMine.ATELIER_UPGRADES.get(IdleMine.UPGRADE_PREREQUISITES[index]).name() + " »";
        drawText(g, ellipsize(locked ? effect : "Actuel : " + effect, width - 32), px + 28, py + 40, locked ? 0xFFFF9080 : category == 0 ? 0xFFFFE07A : 0xFFD8B8FF);
        int bx = px + width - btn - 4;
        // A locked card that is not maxed gets no button at all. Its effect line names the
        // prerequisite instead.
        if (maxed) drawText(g, "MAX", bx + (btn - font.width("MAX")) / 2, py + 6, 0xFF7AE07A);
        else if (!locked) drawActionButton(g, bx, py + 3, btn, 14, currencyIcon, String.valueOf(cost), insideCard(mx, my, bx, py + 3, btn, 14), buyable, () -> {
            if (category == 0) IdleMine.buyAtelier(index);
            else if (category == 1) IdleMine.buyConstellation(index);
            else IdleMine.buySingularity(index);
        });
        if (hover && !maxed && !locked) showTooltip(g, Component.literal(upgrade.desc() + "\nNiveau suivant : " + (category == 0 ? IdleMine.perkText(index, level + 1) : category == 1 ? IdleMine.constellationText(index, level + 1) : IdleMine.singularityText(index, level + 1))), mx, my);
    }

    public int renderUpgradeGrid(GuiGraphicsExtractor g, int mx, int my, int y, int category, int[] indices) {
        int columns = contentWidth >= 330 ? 2 : 1;
        int width = (contentWidth - 6 * (columns - 1)) / columns;
        int height = 54;
        // Positions follow the position in indices, not the upgrade index, so a sparse index list
        // still packs into a tight grid.
        for (int i = 0; i < indices.length; i++) renderUpgradeCard(g, mx, my, contentX + (i % columns) * (width + 6), y + (i / columns) * (height + 6), width, category, indices[i]);
        // Ceiling division on the number of cards. This grid adds no trailing margin; callers add
        // their own.
        return y + ((indices.length + columns - 1) / columns) * (height + 6);
    }

    /**
     * Returns 0 .. n-1, used to render every upgrade of a list in order. n = 0 gives an empty
     * array.
     */
    public static int[] indexRange(int n) { int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = i; return a; }

    public int renderPrestige(GuiGraphicsExtractor g, int mx, int my, int y) {
        Palette pl = currentTheme(); IdleMine.Save s = IdleMine.currentSave();
        drawPanel(g, contentX, y, contentWidth, 68, Palette.mix(pl.cardColor, 0xFF7A3FC0, 0.2f));
        IdleMine.drawIcon(g, "shard", contentX + 8, y + 6, 18f);
        drawComponent(g, Component.literal(s.shards + " éclat" + (s.shards > 1 ? "s" : "")).withStyle(ChatFormatting.BOLD), contentX + 32, y + 6, 0xFFE0B0FF);
        drawText(g, ellipsize("Garder des éclats : +2 % de production chacun (actuellement +" + Math.round(IdleMine.shardBonus() * 100) + " %).", contentWidth - 40), contentX + 32, y + 18, pl.mutedTextColor);
        int gained = IdleMine.shardsAvailable(); int btn = 170, bx = contentX + contentWidth - btn - 6;
        if (gained > 0) {
            drawText(g, ellipsize("Prestige n°" + (s.prestiges + 1) + " : repars de zéro contre des éclats.", bx - contentX - 40), contentX + 32, y + 34, pl.textColor);
            double souls = IdleExtra.depthSouls();
            drawActionButton(g, bx, y + 29, btn, 16, "shard", "Prestige (+" + gained + " éclat" + (gained > 1 ? "s" : "") + ")", insideCard(mx, my, bx, y + 29, btn, 16), true, () -> setConfirm("Prestige : tu repars de zéro (pépites, mineurs, pioche, mine, profondeur, boutique) et tu gagnes " + gained + " éclat" + (gained > 1 ? "s" : "") + " à dépenser dans l'atelier" + (souls > 0 ? " et " + IdleMine.formatNumber(souls) + " âmes pour les Anciens" : "") + ". Plus tu es profond, plus tu gagnes. Continuer ?", IdleMine::doPrestige));
        } else drawText(g, ellipsize("Prestige dès la profondeur " + IdleMine.prestigeDepth() + " (+2 à chaque prestige, remis à 15 à l'ascension).", contentWidth - 40), contentX + 32, y + 34, pl.textColor);
        // Progress runs between the depth for the current shard count and the depth for one more
        // shard. With no shard yet it runs from depth 0 up to the prestige depth.
        int nextDepth = gained > 0 ? IdleMine.depthForShards(gained + 1) : IdleMine.prestigeDepth(), currentDepth = gained > 0 ? IdleMine.depthForShards(gained) : 0;
        // The guard avoids dividing by zero when both depths are equal. The result can fall
        // outside 0..1 and is clamped when drawn.
        double progress = nextDepth > currentDepth ? (double) (s.depth - currentDepth) / (nextDepth - currentDepth) : 0;
        drawText(g, ellipsize((gained > 0 ? "Prochain éclat (+" + (gained + 1) + ") : profondeur " : "Prestige : profondeur ") + s.depth + " / " + nextDepth, contentWidth - 40), contentX + 32, y + 49, pl.mutedTextColor);
        drawProgressBar(g, contentX + 32, y + 59, contentWidth - 40, Math.clamp(progress, 0, 1), 0xFFB070FF);
        y += 74;
        for (int i = 0; i < IdleMine.UPGRADE_CATEGORY_NAMES.length; i++) {
            drawComponent(g, Component.literal("Branche " + IdleMine.UPGRADE_CATEGORY_NAMES[i]).withStyle(ChatFormatting.BOLD), contentX, y + 2, 0xFFE0C0FF);
            // Every prestige branch draws atelier cards (category 0). UPGRADE_CATEGORIES only
            // chooses which atelier indices fall under each heading.
            y = renderUpgradeGrid(g, mx, my, y + 14, 0, IdleMine.UPGRADE_CATEGORIES[i]) + 2;
        }
        return y + 4;
    }

    public int renderAscension(GuiGraphicsExtractor g, int mx, int my, int y) {
        Palette pl = currentTheme(); IdleMine.Save s = IdleMine.currentSave();
        drawPanel(g, contentX, y, contentWidth, 50, Palette.mix(pl.cardColor, 0xFF3F6BC0, 0.22f));
        long time = System.currentTimeMillis();
        // drifting star specks across the banner
        for (int i = 0; i < 6; i++) { int sx = contentX + 20 + (int) ((i * 97 + time / 80) % Math.max(1, contentWidth - 40)); int sy = y + 4 + (i * 13) % 40; g.fill(sx, sy, sx + 1, sy + 1, 0xA0FFFFFF); }
        IdleMine.drawIcon(g, "star", contentX + 8, y + 6, 18f);
        drawComponent(g, Component.literal(s.stars + " étoile" + (s.stars > 1 ? "s" : "")).withStyle(ChatFormatting.BOLD), contentX + 32, y + 6, 0xFFB8D8FF);
        int total = IdleMine.totalAscensions(); drawText(g, ellipsize("Ascensions : " + s.ascensions + (s.ascensionsTotal > s.ascensions ? " (" + s.ascensionsTotal + " au total)" : "") + " · +" + (total * 10) + " % de production", contentWidth - 40), contentX + 32, y + 18, pl.mutedTextColor);
        int btn = 170, bx = contentX + contentWidth - btn - 6;
        if (!IdleMine.canPrestige()) {
            drawText(g, ellipsize("Prochaine ascension : " + s.prestiges + " / " + IdleMine.prestigeRequirement() + " prestiges", contentWidth - 40), contentX + 32, y + 30, pl.textColor);
            // Shown only while prestige is not possible, so the ratio is below the requirement.
            // The value is not clamped here.
            drawProgressBar(g, contentX + 32, y + 41, contentWidth - 40, (double) s.prestiges / IdleMine.prestigeRequirement(), 0xFF7AB8FF);
        } else {
            int stars = IdleMine.starsAvailable();
            drawText(g, ellipsize("Ascension possible !", bx - contentX - 40), contentX + 32, y + 34, 0xFFE0B0FF);
            drawActionButton(g, bx, y + 29, btn, 16, "star", "Ascension (+" + stars + " étoile" + (stars > 1 ? "s" : "") + ")", insideCard(mx, my, bx, y + 29, btn, 16), true, () -> setConfirm("Ascension : tu repars de zéro, éclats et atelier compris (sauf avec Mémoire), et tu gagnes " + stars + " étoile" + (stars > 1 ? "s" : "") + ". Succès, familiers, musée et constellation restent. Continuer ?", IdleMine::doAscension));
        }
        y += 56;
        return renderUpgradeGrid(g, mx, my, y, 1, indexRange(IdleMine.CONSTELLATION_UPGRADES.size())) + 4;
    }


}
