package fr.zalsato.qol;
import fr.zalsato.qol.features.IdleExtra;
import fr.zalsato.qol.features.IdleMine;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class IdleMinePanel extends StatsPanel {

    /** Expeditions: pets sent out on timed ventures. Returns the y below the content. */
    public int drawExpeditions(GuiGraphicsExtractor g, int mx, int my, int startY, long now) {
        Palette pal = palette();
        IdleMine.Save s = IdleMine.currentSave();
        int y = startY;

        y = renderMessage(g, drawNotice(g, y, "w_b2",
                "Expéditions · " + s.expDone + " faite" + (s.expDone > 1L ? "s" : ""),
                "Tes familiers explorent même jeu fermé. Plus ils ont de niveaux, plus ils ramènent.",
                0xFF8A6A40));

        // One card per expedition.
        int n = IdleExtra.EXPEDITIONS.size();
        // Card width splits the content width across n cards with 4 px gaps. With a width of 300
        // and 3 cards, (300 - 8) / 3 = 97 px each, and integer division leaves the remainder
        // unused at the right.
        int cw = (contentWidth - 4 * (n - 1)) / n;
        for (int i = 0; i < n; i++) {
            IdleExtra.ExpeditionDef e = IdleExtra.EXPEDITIONS.get(i);
            // A card counts as open once the record depth reaches the unlock depth; at exactly
            // that depth it is open.
            boolean open = s.maxDepth >= e.unlock();
            int cx = contentX + i * (cw + 4);
            drawPanel(g, cx, y, cw, 30, open ? pal.panel : Palette.mix(pal.panel, 0xFF000000, 0.25f));
            if (open) IdleMine.drawIcon(g, e.icon(), cx + 4, y + 5, 20.0f);
            else IdleMine.drawIconTinted(g, "lock", cx + 6, y + 7, 16.0f, 140);
            drawText(g, ellipsize(e.name(), cw - 30), cx + 28, y + 4, open ? pal.text : pal.textDim);
            drawText(g, ellipsize(open ? IdleMine.formatDuration(IdleExtra.expeditionDurationMs(i) / 1000.0)
                    : "profondeur " + e.unlock(), cw - 30), cx + 28, y + 16, open ? 0xFFB0E0FF : pal.textDim);
        }
        // Advance by the 30 px card height plus a 6 px gap.
        y += 36;

        // The pets.
        for (int id = 0; id < 7; id++) {
            int lvl = IdleExtra.petLevel(id);
            // The seventh pet, id 6, only appears once s.blackCat is set; the other six are always
            // listed.
            if (id == 6 && !s.blackCat) continue;
            boolean out = IdleExtra.isExpeditionRunning(id);
            boolean done = IdleExtra.isExpeditionDone(id);
            drawPanel(g, contentX, y, contentWidth, 26,
                    done ? Palette.mix(pal.panel, 0xFF60D060, 0.2f)
                            : out ? Palette.mix(pal.panel, 0xFF4FA3FF, 0.12f) : pal.panel);
            if (lvl > 0) IdleMine.drawIcon(g, IdleExtra.petIcon(id), contentX + 4, y + 4, 18.0f);
            else IdleMine.drawIconTinted(g, IdleExtra.petIcon(id), contentX + 4, y + 4, 18.0f, 150);
            drawComponent(g, Component.literal(ellipsize(IdleExtra.petName(id), 110))
                    .withStyle(ChatFormatting.BOLD), contentX + 26, y + 4, lvl > 0 ? pal.text : pal.textDim);
            drawText(g, lvl > 0 ? "niveau " + lvl : "pas encore", contentX + 26, y + 15, pal.textDim);

            // The right-hand part of each pet row starts 140 px in, after the icon, name and
            // level, and keeps a 4 px right margin.
            int px = contentX + 140;
            int pw = contentWidth - 140 - 4;
            // The three states are checked in order: a finished expedition wins over a running
            // one, and the start buttons only show for an idle pet of level 1 or more.
            if (done) {
                drawText(g, ellipsize("De retour de : " + IdleExtra.EXPEDITIONS.get(s.expPlace[id]).name(),
                        pw - 120), px, y + 9, 0xFF8FE08F);
                // The loop variable is copied into an effectively final local so the lambda can
                // capture it; the action runs on a later click, not while drawing.
                int fid = id;
                drawActionButton(g, contentX + contentWidth - 116, y + 5, 110, 16, "chest_r",
                        "Récupérer", isInside(mx, my, contentX + contentWidth - 116, y + 5, 110, 16), true,
                        () -> showMessage(IdleExtra.petName(fid) + " : " + IdleExtra.collectExpedition(fid)));
            } else if (out) {
                IdleExtra.ExpeditionDef e = IdleExtra.EXPEDITIONS.get(s.expPlace[id]);
                // The remaining time never goes negative, even when the stored end time is already
                // behind now.
                long left = Math.max(0, s.expEnd[id] - now);
                long dur = IdleExtra.expeditionDurationMs(s.expPlace[id]);
                drawText(g, ellipsize(e.name() + " · encore " + IdleMine.formatCountdown(left), pw),
                        px, y + 4, 0xFFB0E0FF);
                // Progress is the elapsed fraction of the run. dur is clamped to at least 1 ms so
                // a zero duration cannot divide by zero. With dur 60000 and left 15000 the bar is
                // 0.75 full; once the end time has passed, left is clamped to 0 and the bar reads
                // 1.0.
                drawProgressBar(g, px, y + 16, pw, 1.0 - left / (double) Math.max(1L, dur), 0xFF4FA3FF);
            } else if (lvl > 0) {
                // The start buttons share the right-hand width with 4 px gaps, one per expedition,
                // just like the cards above.
                int bw = (pw - 4 * (n - 1)) / n;
                // Each start button's label is the duration of expedition e, while its icon shows
                // the lock until the record depth reaches def.unlock(); a locked button is drawn
                // disabled, so its action cannot start the expedition.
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
                drawText(g, "Achète-le dans Familiers pour l'envoyer.", px, y + 9, pal.textDim);
            }
            y += 30;
        }
        return y + 4;
    }

    /** Laboratory: timed research bought with gems. Returns the y below the content. */
    public int drawLaboratory(GuiGraphicsExtractor g, int mx, int my, int startY, long now) {
        Palette pal = palette();
        IdleMine.Save s = IdleMine.currentSave();
        int y = startY;
        y = drawNotice(g, y, "potion",
                "Laboratoire · " + s.gemBank + " gemme" + (s.gemBank > 1 ? "s" : ""),
                "Recherches en temps réel (même jeu fermé), gardées pour toujours. "
                        + IdleExtra.labSlots() + " recherche" + (IdleExtra.labSlots() > 1 ? "s" : "")
                        + " à la fois.", 0xFF40D0A0);

        // The bench: one row per concurrent research lane.
        for (int lane = 0; lane < IdleExtra.labSlots(); lane++) {
            // A negative index means the lane is free; otherwise it is an index into RESEARCHES.
            int ri = IdleExtra.labCurrent(lane);
            drawPanel(g, contentX, y, contentWidth, 24, ri >= 0 ? Palette.mix(pal.panel, 0xFF40D0A0, 0.18f) : Palette.mix(pal.panel, 0xFF000000, 0.2f));
            if (ri < 0) {
                IdleMine.drawIconTinted(g, "potion", contentX + 5, y + 4, 16.0f, 120);
                drawText(g, "Paillasse " + (lane + 1) + " libre : lance une recherche ci-dessous.",
                        contentX + 26, y + 8, pal.textDim);
            } else {
                IdleExtra.ResearchDef r = IdleExtra.RESEARCHES.get(ri);
                long left = Math.max(0, s.labEnd[lane] - now);
                long dur = IdleExtra.researchDurationMs(ri);
                IdleMine.drawIcon(g, r.icon(), contentX + 5, y + 4, 16.0f);
                // The label shows the level the research will reach when it finishes, which is one
                // above the current level.
                drawText(g, ellipsize(r.name() + " → niveau " + (IdleExtra.labLevel(ri) + 1)
                        + " · encore " + IdleMine.formatCountdown(left), contentWidth - 40),
                        contentX + 26, y + 3, pal.text);
                // Same elapsed fraction as the expedition bar, also guarded against a zero
                // duration.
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

            drawPanel(g, cx, cy, cw, ch, maxed ? Palette.mix(pal.panel, 0xFF40D0A0, 0.15f) : (hov ? pal.panelHover : pal.panel));
            if (lvl > 0) IdleMine.drawIcon(g, r.icon(), cx + 5, cy + 5, 18.0f);
            else IdleMine.drawIconTinted(g, r.icon(), cx + 5, cy + 5, 18.0f, 170);
            // Width of the research button at the right of the card.
            int btnW = 50;
            // The name leaves room for the icon, the level counter and the 50 px button, so it
            // cannot run under either one.
            drawComponent(g, Component.literal(ellipsize(r.name(), cw - 30 - btnW - 34))
                    .withStyle(ChatFormatting.BOLD), cx + 28, cy + 4, pal.text);
            String lvlTxt = lvl + "/" + IdleExtra.researchMax(i);
            drawText(g, lvlTxt, cx + cw - btnW - 8 - font.width(lvlTxt), cy + 4, maxed ? 0xFF7AE07A : pal.textDim);
            drawClampedText(g, r.desc(), cx + 28, cy + 19, cw - 32, pal.textDim);
            drawText(g, ellipsize(maxed ? "Terminé"
                    : (running ? "En cours…" : "Durée : " + IdleMine.formatDuration(IdleExtra.researchDurationMs(i) / 1000.0)), cw - 32),
                    cx + 28, cy + 40, 0xFF8FF0C0);

            int bx = cx + cw - btnW - 4;
            int fid = i;
            int cost = IdleExtra.researchGemCost(i);
            // A maxed research shows MAX and no button. A running one shows nothing here, so the
            // same research cannot be queued twice. Otherwise the button is only enabled when the
            // gem bank covers the cost.
            if (maxed) {
                drawText(g, "MAX", bx + (btnW - font.width("MAX")) / 2, cy + 6, 0xFF7AE07A);
            } else if (!running) {
                drawActionButton(g, bx, cy + 3, btnW, 14, "gem", String.valueOf(cost),
                        isInside(mx, my, bx, cy + 3, btnW, 14), s.gemBank >= cost,
                        () -> IdleExtra.startResearch(fid));
            }
        }
        // Rows are rounded up. Seven researches in 2 columns make (7 + 1) / 2 = 4 rows of 60 px
        // each.
        return y + ((IdleExtra.RESEARCHES.size() + cols - 1) / cols) * (ch + 6) + 4;
    }

    /** Season pass: 30 tiers, each claimable once reached. Returns the y below the content. */
    public int drawSeasonPass(GuiGraphicsExtractor g, int mx, int my, int startY) {
        Palette pal = palette();
        int tier = IdleExtra.tier();
        double[] xp = IdleExtra.seasonProgress();
        IdleMine.Save s = IdleMine.currentSave();
        int y = startY;

        drawPanel(g, contentX, y, contentWidth, 58, Palette.mix(pal.panel, 0xFFFF4FD8, 0.18f));
        IdleMine.drawIcon(g, "trophy", contentX + 8, y + 6, 18.0f);
        drawComponent(g, Component.literal("Saison de " + IdleExtra.seasonName()
                + " · palier " + tier + " / 30")
                .withStyle(ChatFormatting.BOLD), contentX + 32, y + 5, 0xFFFFB0F0);
        drawText(g, ellipsize(IdleExtra.SEASON_EVENTS[IdleExtra.currentEventIndex()], contentWidth - 40),
                contentX + 32, y + 17, 0xFFFFE07A);
        // The season ends on the first day of next month in Paris time. On the 20th of a 30-day
        // month that gives 11 days left.
        LocalDate end = LocalDate.now(ZoneId.of("Europe/Paris")).withDayOfMonth(1).plusMonths(1);
        long daysLeft = ChronoUnit.DAYS.between(LocalDate.now(ZoneId.of("Europe/Paris")), end);
        drawText(g, ellipsize((tier >= 30
                        ? "Passe terminé : bravo !"
                        : IdleMine.formatNumber(Math.floor(xp[0])) + " / " + IdleMine.formatNumber(xp[1])
                        + " XP vers le palier " + (tier + 1))
                + " · fin dans " + daysLeft + " j", contentWidth - 40),
                contentX + 32, y + 30, pal.textDim);
        // After the last tier the bar is shown full instead of dividing the progress values.
        drawProgressBar(g, contentX + 32, y + 42, contentWidth - 40,
                tier >= 30 ? 1.0 : xp[0] / xp[1], 0xFFFF4FD8);
        y += 64;

        // Claim every pending reward at once.
        int pending = IdleExtra.unclaimedPassRewards();
        if (pending > 0) {
            drawActionButton(g, contentX, y, 160, 16, "chest_l",
                    "Tout récupérer (" + pending + ')', isInside(mx, my, contentX, y, 160, 16), true, () -> {
                        // Every tier is tried, and each claim that returns null is skipped. The
                        // reward text is only shown when exactly one tier was claimed; otherwise
                        // only the count is shown.
                        String got = null;
                        int count = 0;
                        for (int t = 0; t < 30; t++) {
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
        int cw = (contentWidth - 3 * (cols - 1)) / cols;
        int ch = 30;
        for (int t = 0; t < 30; t++) {
            int cx = contentX + (t % cols) * (cw + 3);
            int cy = y + (t / cols) * (ch + 3);
            // Tier t is zero-based, so it counts as reached once the season tier exceeds it. At
            // tier 3, tiles 0 to 2 are reached.
            boolean reached = t < tier;
            boolean claimed = s.passClaimed[t];
            boolean big = (t + 1) % 5 == 0;
            boolean hov = isInside(mx, my, cx, cy, cw, ch);
            int accent = big ? 0xFFFFC23D : 0xFFFF4FD8;
            drawPanel(g, cx, cy, cw, ch,
                    claimed ? Palette.mix(pal.panel, 0xFF60D060, 0.18f)
                            : (reached ? Palette.mix(pal.panel, accent, hov ? 0.45f : 0.3f) : Palette.mix(pal.panel, 0xFF000000, 0.2f)));
            // The icon follows the tier number: tiers 5, 10 and so on up to 30 get the large
            // chest, the other multiples of 3 get the small chest, and the rest get a gem. The
            // explicit check for 30 already falls under the multiple-of-5 rule.
            String reward = t + 1 == 30 ? "chest_l" : (((t + 1) % 5 == 0) ? "chest_l" : (((t + 1) % 3 == 0) ? "chest_r" : "gem"));
            if (reached) IdleMine.drawIcon(g, reward, cx + (cw - 12) / 2f, cy + 3, 12.0f);
            else IdleMine.drawIconTinted(g, reward, cx + (cw - 12) / 2f, cy + 3, 12.0f, 110);
            String num = claimed ? "✔" : String.valueOf(t + 1);
            drawText(g, num, cx + (cw - font.width(num)) / 2, cy + 19,
                    claimed ? 0xFF7AE07A : (reached ? 0xFFFFFFFF : pal.textDim));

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
            // Only reached and unclaimed tiles take a click, and each one claims just its own
            // tier.
            if (reached && !claimed) {
                clickAreas.add(new ClickRegions.ClickRegion(cx, cy, cw, ch, () -> showMessage(IdleExtra.claimPassReward(tt))));
            }
        }
        // Rows are rounded up over the 30 tiles. At 6 columns that makes 5 rows of 33 px, plus a 6
        // px gap.
        y += ((30 + cols - 1) / cols) * (ch + 3) + 6;

        // Where the XP comes from.
        y += drawWrappedText(g, "XP : 5 toutes les 10 min de jeu, boss (5, légendaire 25), "
                + "prestige (15), ascension (60), singularité (250), expéditions (10 à 60), recherches (15), "
                + "Anciens (2), boss de guilde. Chaque mois : nouvelle règle, passe remis à zéro. "
                + "Le dernier palier donne le style « Saisonnier ». Classement : onglet Classement > Saison.",
                contentX, y, contentWidth, pal.textDim, 0);
        return y + 6;
    }

}
