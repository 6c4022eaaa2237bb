/*
 * Draws the scrollable sections of the mod's hub screen: the weekly guild boss, the rare-ore
 * museum, achievements, badge styles, the test run panel and the statistics table. Each draw
 * method takes a top y, paints from the shared contentX/contentWidth and the current theme, and
 * returns the y just below its content, so a caller can stack sections one after another. Click
 * handlers are registered while drawing, either through drawButton with this.clickAreas or by
 * adding ClickArea entries directly. drawStats embeds drawTestRun at its top when the test slot is
 * unlocked, and timeSkipSummary keeps the last time-skip result across frames.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.features.GuildStats;
import fr.zalsato.qol.features.IdleExtra;
import fr.zalsato.qol.features.IdleMine;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Abstract layer of tab renderers over IdleMineScreen; it relies on inherited layout fields and
 * helpers such as drawPanel, drawText, isInside and clickAreas.
 */
public abstract class HubTabs extends IdleMineScreen {
    /**
     * Text returned by the last IdleMine.offlineCatchUp call from a time-skip button; drawTestRun
     * shows it on later frames until it is replaced.
     */
    public String timeSkipSummary;
    public HubTabs(Component title) {
        super(title);
    }
    /**
     * Returns the next free y. The sec value is used both as the clock for the countdown and as
     * the phase of the icon's bobbing animation.
     */
    public int drawGuildBoss(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int y, long sec) {
        int x = contentX, w = contentWidth;
        Palette t = currentTheme();
        IdleExtra.GuildBoss b = IdleExtra.getGuildBoss();
        // With no boss data yet, only a notice plus either a loading line or the reported error is
        // drawn, and the method returns early so no field of b is read.
        if (b == null) {
            String bossErr = IdleExtra.getGuildBossError();
            int yy = drawNotice(graphics, y, "guild_banner", "Boss de guilde", "Chaque semaine, ta guilde affronte un boss avec ses vrais blocs minés.", -2080704);
            // Boolean.TRUE.equals treats a null share flag like false, so the hint about sharing
            // the rank is appended in both cases.
            yy += drawWrapped(graphics, bossErr.isEmpty() ? "Chargement…" : "\u26A0 " + bossErr + (Boolean.TRUE.equals(IdleMine.currentSave().share) ? "" : " (partage ton rang dans Classement pour participer)"), x, yy, w, t.mutedTextColor, 0) + 6;
            return yy;
        }
        // Time left is the boss's endsMs minus the time passed since the snapshot at b.at(),
        // floored at zero; e.g. endsMs 10000, at 1000, sec 4000 gives 10000 - 3000 = 7000.
        long endsIn = Math.max(0L, b.endsMs() - (sec - b.at()));
        int yy = y;
        // An empty guild name means the player has no guild this week, so only the countdown and
        // the rules are shown instead of the boss card.
        if (b.guild().isEmpty()) {
            yy = drawNotice(graphics, yy, "guild_banner", "Boss de guilde", "Fin de la semaine dans " + IdleMine.formatCountdown(endsIn), -2080704);
            yy += drawWrapped(graphics, "Pas encore de guilde cette semaine. Rejoins une guilde sur Zalsato et mine : tes blocs (comptés par le top blocs) frappent le boss de ta guilde. Il faut au moins " + b.min() + " blocs dans la semaine pour avoir les récompenses.", x, yy, w, t.mutedTextColor, 0) + 6;
        } else {
            // Fixed card height; the rows inside sit at offsets 6, 18, 32, 44 and 56, so moving
            // one means checking that it still fits within 70.
            int card = 70;
            drawPanel(graphics, x, yy, w, card, Palette.mix(t.panelColor, -2080704, 0.2F));
            // Sine of the clock gives a slow vertical bob of at most 1.5 pixels for the boss icon.
            float bob = (float)Math.sin(sec / 400.0D) * 1.5F;
            // The tier cycles through six icons, w_b0 to w_b5, so tier 7 reuses w_b1.
            IdleMine.drawIcon(graphics, "w_b" + b.tier() % 6, x + 8, yy + 10.0F + bob, 40.0F);
            drawComponent(graphics, Component.literal(b.name() + " · niveau " + b.level()).withStyle(ChatFormatting.BOLD), x + 56, yy + 6, -28544);
            drawText(graphics, ellipsize("Guilde " + b.guild() + " · " + b.members() + " mineur" + (b.members() > 1 ? "s" : "") + " · fin dans " + IdleMine.formatCountdown(endsIn), w - 64), x + 56, yy + 18, t.mutedTextColor);
            // A zero or negative hp would divide by zero, so the fraction falls back to 0, which
            // draws a full bar.
            double damageFraction = b.hp() > 0L ? (double)b.dmg() / b.hp() : 0.0D;
            int paliers = b.tier();
            drawText(graphics, ellipsize("Vie : " + GuildStats.formatNumber(Math.max(0L, b.hp() - b.dmg())) + " / " + GuildStats.formatNumber(b.hp()) + " · " + paliers + " palier" + (paliers > 1 ? "s" : "") + " battu" + (paliers > 1 ? "s" : ""), w - 64), x + 56, yy + 32, t.textColor);
            drawPanel(graphics, x + 56, yy + 44, w - 64, 7, 1882206256);
            // Remaining life bar: shrinks as the guild's damage grows
            int fillW = (int)((w - 64) * (1.0D - Math.clamp(damageFraction, 0.0D, 1.0D)));
            // Widths of 0 or 1 are skipped so a nearly dead boss leaves only the dark background;
            // e.g. a 236-pixel bar at 75 % damage fills 59 pixels.
            if (fillW > 1) drawPanel(graphics, x + 56, yy + 44, fillW, 7, -2080704);
            // The damage line turns green once the player's own blocks reach the reward minimum,
            // and stays orange below it.
            drawText(graphics, ellipsize("Tes dégâts : " + GuildStats.formatNumber(b.mine()) + " blocs" + (b.mine() < b.min() ? " (" + b.min() + " pour les récompenses)" : " ✔"), w - 64), x + 56, yy + 56, b.mine() >= b.min() ? -7348081 : -16256);
            yy += card + 6;
            if (!b.topNames().isEmpty()) {
                drawComponent(graphics, Component.literal("Meilleurs mineurs de la guilde").withStyle(ChatFormatting.BOLD), x, yy + 2, t.textColor);
                yy += 14;
                // topBlocks is read with the same index as topNames, so it must hold at least as
                // many entries.
                for (int i = 0; i < b.topNames().size(); i++) {
                    drawPanel(graphics, x, yy, w, 14, i % 2 == 0 ? t.panelColor : Palette.mix(t.panelColor, -16777216, 0.1F));
                    drawText(graphics, "#" + (i + 1) + "  " + b.topNames().get(i), x + 6, yy + 3, i == 0 ? -10406 : t.textColor);
                    String bl = GuildStats.formatNumber(b.topBlocks().get(i)) + " blocs";
                    drawText(graphics, bl, x + w - 6 - this.font.width(bl), yy + 3, t.mutedTextColor);
                    yy += 15;
                }
                yy += 4;
            }
        }
        // The last-week panel is drawn in both branches above, whenever lastWk is non-empty.
        if (!b.lastWk().isEmpty()) {
            // A reward can be claimed only when the player met last week's minimum and has not
            // claimed yet; this flag both tints the panel and shows the button.
            boolean win = b.lastEligible() && !b.lastClaimed();
            drawPanel(graphics, x, yy, w, 26, win ? Palette.mix(t.panelColor, -15811, 0.25F) : t.panelColor);
            IdleMine.drawIcon(graphics, "chest_l", x + 5, yy + 5, 16.0F);
            // Cases are checked in order: no tier beaten, then not eligible, then already claimed,
            // then a claimable win.
            String msg = b.lastTier() <= 0 ? "Semaine dernière : aucun palier battu." : (!b.lastEligible() ? ("Semaine dernière : " + b.lastTier() + " palier(s), mais moins de " + b.min() + " blocs minés par toi.") : (b.lastClaimed() ? ("Semaine dernière : " + b.lastTier() + " palier(s) · récompenses récupérées ✔") : ("Semaine dernière : " + b.lastTier() + " palier(s) battu(s) !")));
            drawText(graphics, ellipsize(msg, w - 150), x + 26, yy + 9, t.textColor);
            if (win) {
                // The 110-pixel button is right-aligned with a 6-pixel margin; the text width w -
                // 150 keeps the message clear of it.
                int bx = x + w - 116;
                drawActionButton(graphics, bx, yy + 5, 110, 16, "chest_l", "Récupérer", isInside(mouseX, mouseY, bx, yy + 5, 110, 16), true, () -> IdleExtra.claimGuildBoss(this::showMessage));
            }
            yy += 30;
        }
        // The message area comes after the claim button, so the feedback passed to showMessage by
        // claimGuildBoss appears below the panel.
        yy = renderMessage(graphics, yy);
        yy += drawWrapped(graphics, "Dégâts = blocs minés pour de vrai cette semaine par les membres de la guilde qui ont le mod. Chaque palier battu, le boss revient plus fort (×1,8). Récompenses par palier la semaine suivante : âmes, gemmes, reliques et jetons Zalsato TCG.", x, yy, w, t.mutedTextColor, 0) + 6;
        return yy;
    }

    /**
     * Lays rarities out in a grid grouped by world, in the order given by
     * Rarities.getOrderedRarities, and returns the y below the last row.
     */
    public int drawMuseum(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int y) {
        int x = contentX, w = contentWidth;
        Palette t = currentTheme();
        IdleMine.Save s = IdleMine.currentSave();
        List<Rarities.Rarity> rares = Rarities.getOrderedRarities();
        int found = IdleMine.countMuseumOres(s);
        y = drawNotice(graphics, y, "museum", "Musée · " + found + " / " + rares.size() + " minerais", "Tes vrais minerais rares minés sur Zalsato. Production ×" + IdleMine.formatDecimal(IdleMine.museumMultiplier()) + " (+3 % par minerai, +1 % à 10, 100 et 1 000).", -4153248);
        // Column count depends on width: 420 and up gives 3, 260 and up gives 2, else 1; with w =
        // 300, cellW is (300 - 4) / 2 = 148.
        int cols = w >= 420 ? 3 : w >= 260 ? 2 : 1;
        int cellW = (w - 4 * (cols - 1)) / cols;
        int cellH = 28;
        String world = "";
        int col = 0;
        for (Rarities.Rarity r : rares) {
            // Each world starts a new row under its own heading
            if (!r.world().equals(world)) {
                // A partly filled row is closed before the next world's heading so the heading
                // never shares a row with cells.
                if (col > 0) y += cellH + 4;
                col = 0;
                world = r.world();
                drawComponent(graphics, Component.literal(world).withStyle(ChatFormatting.BOLD), x, y + 2, t.mutedTextColor);
                y += 14;
            }
            int cx = x + col * (cellW + 4);
            // An ore absent from the museum map counts as zero, which draws it as not yet found.
            long n = s.museum.getOrDefault(r.name(), 0L);
            boolean hov = isInside(mouseX, mouseY, cx, y, cellW, cellH);
            drawPanel(graphics, cx, y, cellW, cellH, n > 0L ? Palette.mix(t.panelColor, formatToArgb(r.color()), 0.15F) : (hov ? t.panelHoverColor : t.panelColor));
            // A 16-pixel colour swatch, filled with a translucent dark shade for ores not found
            // yet.
            graphics.fill(cx + 4, y + 6, cx + 20, y + 22, n > 0L ? formatToArgb(r.color()) : 1073741824);
            drawText(graphics, ellipsize(n > 0L ? r.name() : "???", cellW - 30), cx + 26, y + 4, n > 0L ? formatToArgb(r.color()) : t.mutedTextColor);
            // One filled star per threshold reached; e.g. n = 150 gives ★★☆.
            String stars = (n >= 10L ? "★" : "☆") + (n >= 100L ? "★" : "☆") + (n >= 1000L ? "★" : "☆");
            drawText(graphics, ellipsize(n > 0L ? (IdleMine.formatNumber(n) + " miné" + (n > 1L ? "s" : "") + "  " + stars) : "Pas encore trouvé", cellW - 30), cx + 26, y + 16, t.mutedTextColor);
            if (hov) showTooltip(graphics, Component.literal(n > 0L ? (r.name() + " (" + r.world() + ")\n" + n + " miné" + (n > 1L ? "s" : "") + "\nPaliers : 10, 100, 1 000 (+1 % chacun)") : "Mine ce minerai rare sur Zalsato (" + r.world() + ") pour l'ajouter au musée."), mouseX, mouseY);
            col++;
            if (col >= cols) {
                col = 0;
                y += cellH + 4;
            }
        }
        // Closes a final partial row; a full row already advanced y inside the loop.
        if (col > 0) y += cellH + 4;
        return y + 4;
    }

    /**
     * Draws a header with the earned count and production bonus, then a grid with one cell per
     * achievement; returns the y below the grid.
     */
    public int drawAchievements(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int y) {
        int x = contentX, w = contentWidth;
        Palette t = currentTheme();
        IdleMine.Save s = IdleMine.currentSave();
        List<Achievements.Achievement> list = Achievements.ACHIEVEMENTS;
        // The earned count is the size of the save's id set, while the bonus next to it comes from
        // Achievements.countEarned.
        int earned = s.achievements.size();
        IdleMine.drawIcon(graphics, "trophy", x, y, 14.0F);
        MutableComponent head = Component.literal(earned + " / " + list.size() + " succès").withStyle(ChatFormatting.BOLD);
        drawComponent(graphics, head, x + 18, y + 3, t.textColor);
        drawText(graphics, "+" + Achievements.countEarned(s) + " % de production", x + 18 + this.font.width(head) + 8, y + 3, -8070);
        y += 18;
        int cols = w >= 420 ? 3 : w >= 260 ? 2 : 1;
        int cellW = (w - 4 * (cols - 1)) / cols;
        int cellH = 28;
        for (int i = 0; i < list.size(); i++) {
            Achievements.Achievement a = list.get(i);
            boolean got = s.achievements.contains(a.id());
            // Cells fill row by row; with 3 columns, index 4 lands in column 1 of row 1.
            int cx = x + i % cols * (cellW + 4);
            int cy = y + i / cols * (cellH + 4);
            boolean hov = isInside(mouseX, mouseY, cx, cy, cellW, cellH);
            // The achievement with id cheater gets its own icon, colours and tooltip, and the
            // tooltip says it gives no bonus.
            boolean cheatId = "cheater".equals(a.id());
            // Secret achievements reveal their name and description only once earned.
            boolean hidden = a.hidden() && !got;
            drawPanel(graphics, cx, cy, cellW, cellH, got ? Palette.mix(t.panelColor, cheatId ? -2080704 : -10406, cheatId ? 0.3F : 0.15F) : (hov ? t.panelHoverColor : t.panelColor));
            if (cheatId && got) {
                IdleMine.drawIcon(graphics, "c_auto", cx + 5, cy + 6, 16.0F);
            } else if (hidden) {
                IdleMine.drawIconTinted(graphics, "lock", cx + 5, cy + 6, 16.0F, 110);
            } else if (got) {
                IdleMine.drawIcon(graphics, "trophy", cx + 5, cy + 6, 16.0F);
            } else {
                IdleMine.drawIconTinted(graphics, "trophy", cx + 5, cy + 6, 16.0F, 110);
            }
            drawText(graphics, ellipsize(hidden ? "???" : a.name(), cellW - 30), cx + 26, cy + 4, got ? (cheatId ? -40864 : -8070) : t.textColor);
            drawText(graphics, ellipsize(hidden ? "Succès secret" : a.desc(), cellW - 30), cx + 26, cy + 16, t.mutedTextColor);
            if (hov) showTooltip(graphics, hidden ? Component.literal(cheatId ? "Succès secret\nOn espère que tu ne l'auras jamais…" : "Succès secret\nÀ toi de trouver comment l'obtenir !") : Component.literal(a.name() + "\n" + a.desc() + (got ? (cheatId ? "\n✔ Obtenu : aucun bonus, évidemment." : "\n✔ Obtenu : +1 % de production") : "\nPas encore obtenu")), mouseX, mouseY);
        }
        // Row count is a ceiling division; e.g. 10 achievements in 3 columns take 4 rows.
        return y + (list.size() + cols - 1) / cols * (cellH + 4) + 4;
    }

    /**
     * Shows every badge cosmetic as a preview cell; clicking an owned, unequipped one equips it.
     */
    public int drawBadgeStyles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int y) {
        int x = contentX, w = contentWidth;
        Palette t = currentTheme();
        IdleMine.Save s = IdleMine.currentSave();
        y = drawNotice(graphics, y, "palette", "Style du badge · " + s.cosmetics.size() + " / " + IdleMine.COSMETICS.size(), "Couleur et symbole de ton badge (HUD, chat et Tab des autres joueurs du mod, classement).", -32576);
        // Sample badge text shown inside each preview
        String lv = IdleMine.currentRankBadges().isEmpty() ? "\u27261" : IdleMine.currentRankBadges();
        // Same width-based column rule as the museum and achievements grids.
        int cols = w >= 420 ? 3 : w >= 260 ? 2 : 1;
        int cellW = (w - 4 * (cols - 1)) / cols;
        int cellH = 34;
        for (int i = 0; i < IdleMine.COSMETICS.size(); i++) {
            IdleMine.Cosmetic c = IdleMine.COSMETICS.get(i);
            boolean owned = s.cosmetics.contains(c.id());
            boolean equipped = c.id().equals(s.skin);
            int cx = x + i % cols * (cellW + 4);
            int cy = y + i / cols * (cellH + 4);
            boolean hov = isInside(mouseX, mouseY, cx, cy, cellW, cellH);
            drawPanel(graphics, cx, cy, cellW, cellH, equipped ? Palette.mix(t.panelColor, Palette.accentColor(), 0.3F) : (hov && owned ? t.panelHoverColor : t.panelColor));
            String sym = "[" + c.symbol() + lv + "]";
            // The or cosmetic takes its colour from idColor with the total ascensions; other
            // cosmetics use their fixed colour.
            int color = c.id().equals("or") ? idColor("or", s.ascensionsTotal) : formatToArgb(c.color());
            // Unowned badges keep their colour but drawn at alpha 90 so they read as locked.
            drawText(graphics, sym, cx + 6, cy + 6, owned ? color : Palette.withAlpha(color, 90));
            drawComponent(graphics, Component.literal(ellipsize(c.name(), cellW - 16 - this.font.width(sym))).withStyle(ChatFormatting.BOLD), cx + 12 + this.font.width(sym), cy + 6, owned ? t.textColor : t.mutedTextColor);
            drawText(graphics, ellipsize(equipped ? "✔ Choisi" : (owned ? "Clique pour le choisir" : c.how()), cellW - 12), cx + 6, cy + 20, equipped ? -8724358 : t.mutedTextColor);
            // Only owned, unequipped cells get a click area; the handler sets the skin, saves, and
            // marks the shared profile for resending.
            if (owned && !equipped) this.clickAreas.add(new HubBase.ClickArea(cx, cy, cellW, cellH, () -> {
                s.skin = c.id();
                IdleMine.saveGame();
                IdleOnline.markShareDirty();
            }));
        }
        return y + (IdleMine.COSMETICS.size() + cols - 1) / cols * (cellH + 4) + 4;
    }

    /**
     * Draws the test-run banner; in test mode it grows to hold a second row of tools and the last
     * time-skip summary.
     */
    public int drawTestRun(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int y) {
        int x = contentX, w = contentWidth;
        Palette t = currentTheme();
        boolean test = IdleMine.isTestMode();
        // 76 pixels leaves room for the tool row at y + 32 and the summary at y + 56; 44 fits only
        // the title and toggle.
        int h = test ? 76 : 44;
        drawPanel(graphics, x, y, w, h, Palette.mix(t.panelColor, -12529504, test ? 0.25F : 0.12F));
        graphics.outline(x, y, w, h, -12529504);
        IdleMine.drawIcon(graphics, "potion", x + 6, y + 6, 16.0F);
        drawComponent(graphics, Component.literal(test ? "Partie de test : règles de la Saison 2" : "Partie de test").withStyle(ChatFormatting.BOLD), x + 28, y + 5, -7343936);
        drawText(graphics, ellipsize(test ? "Hors classement, rien n'est réclamé sur le site. Ta partie officielle est gardée de côté." : "Essaie les nouvelles règles sans toucher à ta partie officielle.", w - 200), x + 28, y + 17, t.mutedTextColor);
        int bx = x + w - 166;
        // The lambda captures test as drawn this frame, so a click switches to the opposite of the
        // displayed mode.
        drawActionButton(graphics, bx, y + 6, 160, 16, test ? "pickaxe" : "potion", test ? "Revenir à ma partie" : "Jouer la partie de test", isInside(mouseX, mouseY, bx, y + 6, 160, 16), true, () -> IdleMine.setTestMode(!test));
        if (test) {
            int bx2 = x + 28;
            int by = y + 32;
            int bw = 120;
            // Both run-replacing tools go through setConfirm, so nothing changes until the player
            // confirms.
            drawButton(graphics, bx2, by, bw, 16, "Nouvelle partie", isInside(mouseX, mouseY, bx2, by, bw, 16), false, () -> setConfirm("Repartir de zéro dans la partie de test ? (Ta partie officielle n'est pas touchée.)", IdleMine::resetTestRun), this.clickAreas);
            bx2 += bw + 4;
            drawButton(graphics, bx2, by, 150, 16, "Copier ma partie officielle", isInside(mouseX, mouseY, bx2, by, 150, 16), false, () -> setConfirm("Remplacer la partie de test par une copie de ta partie officielle ?", IdleMine::copyOfficialToTest), this.clickAreas);
            bx2 += 154;
            for (int hours : new int[] { 1, 8, 24 }) {
                // Each button captures its own hours value; the string returned by offlineCatchUp
                // is stored in timeSkipSummary and shown under the buttons.
                drawButton(graphics, bx2, by, 44, 16, "+" + hours + " h", isInside(mouseX, mouseY, bx2, by, 44, 16), false, () -> timeSkipSummary = IdleMine.offlineCatchUp(hours), this.clickAreas);
                // Time-skip buttons are 44 wide and placed every 48 pixels, leaving a 4-pixel gap.
                bx2 += 48;
            }
            // timeSkipSummary may be null or empty, and then nothing is shown.
            if (timeSkipSummary != null && !timeSkipSummary.isEmpty()) drawText(graphics, ellipsize(timeSkipSummary, w - 40), x + 28, y + 56, -8070);
        }
        return y + h + 6;
    }

    /**
     * Draws the optional test-run panel, then a table of counters from the save, then an optional
     * reset button; returns the y below the last element.
     */
    public int drawStats(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int y) {
        int x = contentX, w = contentWidth;
        Palette t = currentTheme();
        IdleMine.Save s = IdleMine.currentSave();
        // The test panel is placed first and moves the table down by its returned height.
        if (IdleMine.testSlotUnlocked) y = drawTestRun(graphics, mouseX, mouseY, y);
        // Each row is icon name, label and preformatted value; adding a triple here is enough,
        // because the panel height and loop follow the array length.
        String[][] rows = { { "nugget", "Pépites gagnées depuis le début", IdleMine.formatNumber(s.allTime) }, { "nugget", "Gagnées dans cette partie", IdleMine.formatNumber(s.totalEarned) }, { "nugget", "Gagnées cette semaine", IdleMine.formatNumber(s.weekEarned) }, { "nugget", "Meilleure partie", IdleMine.formatNumber(s.bestRun) }, { "pickaxe", "Production actuelle", IdleMine.formatNumber(IdleMine.totalRate()) + "/s" }, { "pickaxe", "Multiplicateur total", "×" + IdleMine.formatDecimal(IdleMine.totalMultiplier()) }, { "depth", "Profondeur (actuelle / record)", s.depth + " / " + s.maxDepth }, { "skull", "Boss vaincus", String.valueOf(s.bossesBeaten) }, { "pickaxe", "Coups de pioche (clics)", String.valueOf(s.clicks) }, { "pickaxe", "Vrais blocs cassés", String.valueOf(s.realBlocks) }, { "u_crit", "Coups critiques", String.valueOf(s.crits) }, { "gem", "Gemmes trouvées", String.valueOf(s.gems) }, { "filon", "Filons (hub / cristaux dans le monde)", s.filons + " / " + s.filonsWorld }, { "s_dyna", "Compétences utilisées", String.valueOf(s.skillUses) }, { "scroll", "Quêtes terminées · meilleure série", s.questsDone + " · " + s.bestStreak + " j" }, { "chest_c", "Coffres ouverts", String.valueOf(s.chestsOpened) }, { "shard", "Prestiges (cette ascension / total)", s.prestiges + " / " + s.prestigesTotal }, { "star", "Ascensions (actuelles / total)", s.ascensions + " / " + s.ascensionsTotal }, { "frag", "Singularités", String.valueOf(s.singularities) }, { "skull", "Défis réussis", IdleMine.countChallengesWon(s) + " / " + IdleMine.CHALLENGES.size() }, { "museum", "Musée", IdleMine.countMuseumOres(s) + " / " + Rarities.count() }, { "trophy", "Succès", s.achievements.size() + " / " + Achievements.count() }, { "logo", "Temps de jeu", IdleMine.formatDuration(s.playSeconds) } };
        // Height is 14 pixels per row plus 8 padding; the 23 rows give 330 pixels.
        drawPanel(graphics, x, y, w, rows.length * 14 + 8, t.panelColor);
        int yy = y + 5;
        for (String[] row : rows) {
            IdleMine.drawIcon(graphics, row[0], x + 6, yy, 10.0F);
            drawText(graphics, row[1], x + 20, yy + 1, t.mutedTextColor);
            // Values are right-aligned 8 pixels from the panel edge using the measured text width.
            drawText(graphics, row[2], x + w - 8 - this.font.width(row[2]), yy + 1, t.textColor);
            yy += 14;
        }
        yy += 8;
        // The runnable is read once into a local, so the button shown and the action confirmed use
        // the same value; with null, no button is drawn.
        Runnable reset = IdleOnline.onRankChanged;
        if (reset != null) {
            drawButton(graphics, x, yy, 170, 16, "Testeur : remettre ma partie à 0", isInside(mouseX, mouseY, x, yy, 170, 16), false, () -> setConfirm("Effacer toute ta partie (pépites, succès, familiers, musée…) et repartir de zéro ? Le classement en ligne n'est pas touché.", reset), this.clickAreas);
            yy += 22;
        }
        // Includes the 22 pixels taken by the button only when it was drawn.
        return yy;
    }
}
