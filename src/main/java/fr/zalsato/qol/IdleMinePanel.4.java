package fr.zalsato.qol;
import fr.zalsato.qol.features.IdleMine;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Mine panels: shop, daily quests, the Halloween shop and the travelling merchant. */
public abstract class IdleMinePanel extends StatsPanel {

    /** Draws text wrapped to at most two lines, ending the second with an ellipsis when more would follow. */
    public void drawTwoLines(GuiGraphicsExtractor g, String text, int x, int y, int width, int color) {
        // Splits to the pixel width. Only the first two lines are drawn; a third line's existence
        // is what triggers the ellipsis on the second.
        List<FormattedCharSequence> lines = font.split(FormattedText.of(text), width);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            // Only when there is a third line does the second line get rebuilt as plain text. That
            // way "…" can be appended and the result re-ellipsized to fit the width.
            if (i == 1 && lines.size() > 2) {
                StringBuilder sb = new StringBuilder();
                // A FormattedCharSequence has no direct string form. Collecting its code points
                // drops styling but keeps characters outside the basic plane intact.
                lines.get(1).accept((index, style, codePoint) -> {
                    sb.appendCodePoint(codePoint);
                    return true;
                });
                // The second line is drawn 10 px below the first, matching the i * 10 spacing used
                // for unwrapped lines.
                drawText(g, ellipsize(sb + "…", width), x, y + 10, color);
            } else {
                g.text(font, lines.get(i), x, y + i * 10, color, currentTheme().shadow);
            }
        }
    }

    public int renderShop(GuiGraphicsExtractor g, int mx, int my, int y) {
        Palette p = currentTheme();
        IdleMine.Save s = IdleMine.currentSave();
        int owned = 0;
        // Counts bought entries in the per-save shop flags, so the header shows e.g. "3 / 12". The
        // array is indexed in step with IdleMine.SHOP.
        for (boolean bought : s.shop) if (bought) owned++;
        y = drawNotice(g, y, "nugget", "Boutique", "Améliorations achetées une fois par partie (remises à zéro au prestige) · "
                + owned + " / " + IdleMine.SHOP.size(), -10406);
        // items that can be bought now, and those still locked ("Bientôt")
        List<Integer> ready = new ArrayList<>();
        List<Integer> soon = new ArrayList<>();
        for (int i = 0; i < IdleMine.SHOP.size(); i++) {
            if (!s.shop[i]) {
                IdleMine.ShopItem it = IdleMine.SHOP.get(i);
                // Worker-bound items (worker() >= 0) are hidden entirely until their worker type
                // is unlocked. Items with a negative worker are click-count items and always pass
                // this check.
                if (it.worker() < 0 || IdleMine.isWorkerUnlocked(it.worker())) {
                    // Visible items are split by whether their requirement is met. "Bientôt" rows
                    // are shown but cannot be bought.
                    if (IdleMine.isShopItemUnlocked(i)) ready.add(i); else soon.add(i);
                }
            }
        }
        // Both lists are ordered by current cost, cheapest first. Costs are compared as doubles
        // because shopCost returns a double.
        ready.sort((Comparator<Integer>) (a, b) -> Double.compare(IdleMine.shopCost(a), IdleMine.shopCost(b)));
        soon.sort((Comparator<Integer>) (a, b) -> Double.compare(IdleMine.shopCost(a), IdleMine.shopCost(b)));
        // The hint lists the worker counts that unlock items; the 100 threshold appears only when
        // the extra tier is active.
        if (ready.isEmpty()) {
            y += drawWrappedText(g, "Rien à acheter pour l'instant : embauche plus de mineurs ("
                    + (IdleMine.hasExtraTier() ? "10, 50, 100, 150" : "10, 50, 150") + ") ou donne plus de coups de pioche.",
                    contentX, y, contentWidth, p.muted, 0) + 6;
        }
        for (Integer i : ready) y = drawOfferRow(g, mx, my, y, i, true);
        if (!soon.isEmpty()) {
            drawComponent(g, Component.literal("Bientôt").withStyle(ChatFormatting.BOLD), contentX, y + 2, p.muted);
            y += 14;
            // At most the five cheapest locked items are listed, so the panel does not grow with
            // the whole catalogue.
            for (int i = 0; i < Math.min(5, soon.size()); i++) y = drawOfferRow(g, mx, my, y, soon.get(i), false);
        }
        return y + 4;
    }

    public int drawOfferRow(GuiGraphicsExtractor g, int mx, int my, int y, int i, boolean ok) {
        Palette p = currentTheme();
        IdleMine.Save s = IdleMine.currentSave();
        IdleMine.ShopItem it = IdleMine.SHOP.get(i);
        drawPanel(g, contentX, y, contentWidth, 26, p.background);
        // Worker items use a "w_" icon key built from the worker key table; click items fall back
        // to the pickaxe icon.
        String ic = it.worker() >= 0 ? "w_" + IdleMine.WORKER_KEYS[it.worker()] : "pickaxe";
        if (ok) IdleMine.drawIcon(g, ic, contentX + 4, y + 4, 18); else IdleMine.drawIconTinted(g, ic, contentX + 4, y + 4, 18, 120);
        drawComponent(g, Component.literal(ellipsize(it.name(), contentWidth - 160)).withStyle(ChatFormatting.BOLD), contentX + 28, y + 4, ok ? p.title : p.muted);
        // The requirement shows owned workers of that type against need(). For click items, manual
        // clicks and real blocks are summed against need(), e.g. "1.2K / 5K coups".
        String req = it.worker() >= 0 ? s.workers[it.worker()] + " / " + it.need() + " " + IdleMine.WORKER_TYPES.get(it.worker()).name().toLowerCase(Locale.ROOT)
                : IdleMine.formatNumber(s.clicks + s.realBlocks) + " / " + IdleMine.formatNumber(it.need()) + " coups";
        drawText(g, ellipsize(ok ? it.desc() : "Il faut " + req, contentWidth - 160), contentX + 28, y + 15, p.muted);
        int bx = contentX + contentWidth - 116; double cost = IdleMine.shopCost(i);
        // The button stays drawn even when coins are short; the coins >= cost flag only disables
        // it. The purchase runs through buyShopItem with the item's SHOP index.
        if (ok) drawActionButton(g, bx, y + 5, 110, 16, "nugget", IdleMine.formatNumber(cost), isInside(mx, my, bx, y + 5, 110, 16), s.coins >= cost, () -> IdleMine.buyShopItem(i));
        else drawText(g, IdleMine.formatNumber(cost), contentX + contentWidth - 8 - font.width(IdleMine.formatNumber(cost)), y + 9, p.muted);
        return y + 30;
    }

    public int renderQuests(GuiGraphicsExtractor g, int mx, int my, int y, long now) {
        Palette p = currentTheme();
        IdleMine.Save s = IdleMine.currentSave();
        // The streak line replaces the rules text only while the streak is active and positive;
        // "jour" gets an "s" from 2 days up.
        y = drawNotice(g, y, "scroll", "Quêtes du jour", DailyQuests.isStreakActive() && s.streak > 0
                ? "Série : " + s.streak + " jour" + (s.streak > 1 ? "s" : "") + " (production ×" + IdleMine.formatDecimal(DailyQuests.streakMultiplier()) + ")"
                : "Finis les 3 quêtes chaque jour pour une série (+5 % de production par jour, 10 max).", -2056144);
        List<IdleMine.Quest> quests = DailyQuests.quests();
        for (int i = 0; i < quests.size(); i++) {
            IdleMine.Quest q = quests.get(i); boolean ready = DailyQuests.isComplete(q);
            // Claimed quests get a light green tint so finished rows stand out.
            drawPanel(g, contentX, y, contentWidth, 30, q.claimed ? Palette.mix(p.background, -10432416, 0.15f) : p.background);
            IdleMine.drawIcon(g, q.claimed ? "trophy" : "scroll", contentX + 6, y + 7, 14);
            drawText(g, ellipsize(DailyQuests.describeQuest(q), contentWidth - 150), contentX + 26, y + 5, q.claimed ? -7348081 : p.title);
            // Progress is passed as a ratio, e.g. 30 / 120 gives 0.25. Progress and target are
            // assumed to be floating values, since the division is not cast.
            drawProgressBar(g, contentX + 26, y + 18, contentWidth - 150, q.progress / q.target, ready ? -9447313 : -2052032);
            String pg = IdleMine.formatNumber(q.progress) + " / " + IdleMine.formatNumber(q.target);
            drawText(g, pg, contentX + contentWidth - 124 - font.width(pg), y + 5, p.muted);
            // The loop index is copied to a final local so the claim callback captures this row's
            // quest.
            int bx = contentX + contentWidth - 116; final int qi = i;
            if (q.claimed) drawText(g, "✔ Récupérée", bx + 20, y + 11, -8724358);
            else drawActionButton(g, bx, y + 7, 110, 16, DailyQuests.CHEST_IDS[q.chest], ready ? "Récupérer" : "En cours", isInside(mx, my, bx, y + 7, 110, 16), ready, () -> DailyQuests.claimQuest(qi));
            // The tooltip appears only over an unclaimed quest's button and names the chest type
            // plus the gem bonus.
            if (isInside(mx, my, bx, y + 7, 110, 16) && !q.claimed) showTooltip(g, Component.literal("Récompense : " + DailyQuests.CHEST_NAMES[q.chest].toLowerCase(Locale.ROOT) + " et une gemme"), mx, my);
            y += 34;
        }
        // The countdown runs from now until the next local midnight, the moment daily quests roll
        // over.
        drawText(g, "Nouvelles quêtes dans " + IdleMine.formatCountdown(Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atStartOfDay()).toMillis())
                + " · record de série : " + s.bestStreak + " jours", contentX, y + 2, p.muted);
        y += 18; drawComponent(g, Component.literal("Coffres").withStyle(ChatFormatting.BOLD), contentX, y, p.title); y += 14;
        // Three chest boxes share the width with two 4 px gaps, e.g. a width of 308 gives boxW =
        // 100.
        int boxW = (contentWidth - 8) / 3;
        for (int c = 0; c < 3; c++) {
            int cx = contentX + c * (boxW + 4); int have = s.chests[c];
            drawPanel(g, cx, y, boxW, 50, have > 0 ? Palette.mix(p.background, c == 2 ? -16320 : c == 1 ? -12541697 : -5210032, 0.2f) : p.background);
            // Only chests the player holds bob. The + c phase offset keeps the three icons from
            // moving in unison.
            float bob = have > 0 ? (float) Math.sin(now / 300.0 + c) * 1.2f : 0;
            if (have > 0) IdleMine.drawIcon(g, DailyQuests.CHEST_IDS[c], cx + 6, y + 6 + bob, 20);
            else IdleMine.drawIconTinted(g, DailyQuests.CHEST_IDS[c], cx + 6, y + 6, 20, 110);
            drawText(g, ellipsize(DailyQuests.CHEST_NAMES[c], boxW - 34), cx + 30, y + 6, p.title);
            drawText(g, "×" + have, cx + 30, y + 17, have > 0 ? -8070 : p.muted);
            final int chest = c;
            drawActionButton(g, cx + 4, y + 30, boxW - 8, 16, "", "Ouvrir", isInside(mx, my, cx + 4, y + 30, boxW - 8, 16), have > 0, () -> {
                String opened = DailyQuests.openChest(chest);
                // A non-null result from openChest is kept with its chest icon and a timestamp so
                // the loot line below can show it.
                if (opened != null) { searchText = opened; defaultIconKey = DailyQuests.CHEST_IDS[chest]; timer = System.currentTimeMillis(); }
            });
        }
        y += 56;
        // The last chest result stays on screen for 8 seconds after opening, then is hidden but
        // not cleared.
        if (!searchText.isEmpty() && now - timer < 8000) { IdleMine.drawIcon(g, defaultIconKey, contentX, y - 1, 10); y += drawWrappedText(g, searchText, contentX + 14, y, contentWidth - 14, -8070, 0) + 4; }
        return y + drawWrappedText(g, "Coffres : quêtes du jour, boss (souvent), filons et cristaux (parfois). Dedans : pépites, gemmes, éclats et styles de badge.", contentX, y, contentWidth, p.muted, 0) + 6;
    }

    public int renderHalloween(GuiGraphicsExtractor g, int mx, int my, int y, long now) {
        Palette p = currentTheme(); IdleMine.Save s = IdleMine.currentSave();
        // The season end is 30 November of the current year. After that date the count clamps to 0
        // instead of going negative.
        LocalDate end = LocalDate.of(LocalDate.now().getYear(), 11, 30);
        long days = ChronoUnit.DAYS.between(LocalDate.now(), end); if (days < 0) days = 0;
        y = drawNotice(g, y, "candy", s.candies + " bonbon" + (s.candies > 1 ? "s" : "") + " · boutique d'Halloween",
                "Bonbons : filons, cristaux et Roi Citrouille. Boutique ouverte jusqu'au 30 novembre (encore " + days + " j).", -30177);
        // While the bait is set, a tinted banner says the next boss will be the pumpkin king.
        if (s.pumpkinBait) { drawPanel(g, contentX, y, contentWidth, 20, Palette.mix(p.background, -30177, 0.3f));
            IdleMine.drawIcon(g, "w_b6", contentX + 4, y + 2, 16);
            drawText(g, ellipsize("Appât posé : ton prochain boss sera le Roi Citrouille.", contentWidth - 30), contentX + 24, y + 6, -12128); y += 26; }
        for (int i = 0; i < IdleMine.SEASONAL_ITEMS.size(); i++) {
            IdleMine.SeasonalItem item = IdleMine.SEASONAL_ITEMS.get(i); boolean have = IdleMine.hasSeasonItem(i);
            boolean hover = isInside(mx, my, contentX, y, contentWidth, 30);
            drawPanel(g, contentX, y, contentWidth, 30, have ? Palette.mix(p.background, -10432416, 0.15f) : hover ? p.hover : p.background);
            float bob = (float) Math.sin(now / 350.0 + i) * 1.0f;
            IdleMine.drawIcon(g, item.icon(), contentX + 6, y + 6 + bob, 18);
            drawComponent(g, Component.literal(ellipsize(item.name(), contentWidth - 160)).withStyle(ChatFormatting.BOLD), contentX + 30, y + 5, p.title);
            drawText(g, ellipsize(item.desc(), contentWidth - 160), contentX + 30, y + 17, p.muted);
            int bx = contentX + contentWidth - 116; final int ii = i;
            // The "appat" item shows "Posé" (set) instead of "Obtenu", since owning it means the
            // bait is placed.
            if (have) drawText(g, item.id().equals("appat") ? "Posé" : "✔ Obtenu", bx + 30, y + 11, -8724358);
            else drawActionButton(g, bx, y + 7, 110, 16, "candy", String.valueOf(item.cost()), isInside(mx, my, bx, y + 7, 110, 16), s.candies >= item.cost(), () -> IdleMine.buySeasonItem(ii));
            y += 34;
        }
        return y + drawWrappedText(g, "Le Roi Citrouille remplace parfois les boss pendant Halloween : plus de vie, mais des bonbons, un coffre et deux fois plus de gemmes. Tes bonbons sont gardés jusqu'à l'année prochaine.", contentX, y, contentWidth, p.muted, 0) + 6;
    }

    public int renderMerchant(GuiGraphicsExtractor g, int mx, int my, int y, long now) {
        // The visit index is taken for this frame's time; it selects which offer list is shown.
        Palette p = currentTheme(); IdleMine.Save s = IdleMine.currentSave(); boolean here = ExtraTicker.isHere(); long vi = ExtraTicker.visitIndexAt(now);
        y = drawNotice(g, y, "gem", "Marchand ambulant · Nightcrest le Marchand",
                here ? "Il est de passage encore " + IdleMine.formatDuration((ExtraTicker.visitEndAt(now) - now) / 1000.0) + "."
                        : "Prochain passage dans " + IdleMine.formatDuration((ExtraTicker.nextVisitStart(now) - now) / 1000.0) + " (environ toutes les 4 h, 30 min).", -12599441);
        String have = s.gemBank + " gemmes · " + s.forgeDust + " poussière · " + IdleMine.formatNumber(Math.floor(s.souls)) + " âmes" + (s.candies > 0 ? " · " + s.candies + " bonbons" : "");
        drawText(g, ellipsize("Tu as : " + have, contentWidth), contentX, y, p.muted); y += 14;
        // When the merchant is away, the screen ends with the explanation and no offers are
        // listed.
        if (!here) return y + drawWrappedText(g, "Quand il passe, un message dans le chat te prévient. Invoque-le : il apparaît à côté de toi (toi seul le vois), clic droit sur lui pour ouvrir sa boutique. Ses offres changent à chaque passage, les quantités sont limitées et les prix montent à chaque achat.", contentX, y, contentWidth, p.muted, 0) + 6;
        boolean near = ExtraTicker.isNearby();
        drawPanel(g, contentX, y, contentWidth, 22, Palette.mix(p.background, -12599441, near ? 0.3f : 0.15f));
        // The status text has three states: close enough to buy, present but too far, or not
        // summoned yet.
        drawText(g, ellipsize(near ? "Il est à côté de toi : achète ici !" : ExtraTicker.isPresent() ? "Rapproche-toi de lui pour acheter." : "Invoque-le pour acheter.", contentWidth - 140), contentX + 6, y + 7, near ? -8724358 : p.title);
        if (!near) { int sbx = contentX + contentWidth - 126;
            // The panel is closed before summoning so the merchant spawns with the screen out of
            // the way.
            drawActionButton(g, sbx, y + 3, 120, 16, "gem", "Invoquer le marchand", isInside(mx, my, sbx, y + 3, 120, 16), true, () -> { onClose(); ExtraTicker.summon(); }); }
        y += 28;
        // The last purchase message is shown for 5 seconds after buying.
        if (!hoverTip.isEmpty() && now - lastHoverAt < 5000) {
            drawText(g, ellipsize("✔ " + hoverTip, contentWidth), contentX, y, -8724358); y += 14;
        }
        List<ExtraTicker.Offer> offers = ExtraTicker.offersFor(vi);
        for (int i = 0; i < offers.size(); i++) {
            ExtraTicker.Offer it = offers.get(i);
            int bought = ExtraTicker.boughtCount(i); boolean sold = ExtraTicker.isSoldOut(i, it);
            // Buying needs the merchant nearby, stock left, and enough of the offer's own
            // currency. The price depends on how many were already bought this visit.
            int cost = ExtraTicker.price(it, bought); boolean ok = near && !sold && ExtraTicker.currencyBalance(it.cur()) >= cost;
            boolean hover = isInside(mx, my, contentX, y, contentWidth, 30);
            drawPanel(g, contentX, y, contentWidth, 30, sold ? Palette.mix(p.background, -10432416, 0.12f) : hover ? p.hover : p.background);
            float bob = (float) Math.sin(now / 350.0 + i) * 1.0f;
            IdleMine.drawIcon(g, it.icon(), contentX + 6, y + 6 + bob, 18);
            drawComponent(g, Component.literal(ellipsize(it.name(), contentWidth - 170)).withStyle(ChatFormatting.BOLD), contentX + 30, y + 5, p.title);
            // Remaining stock is clamped at 0 so an over-count never shows a negative number.
            drawText(g, ellipsize(it.desc() + "  (reste " + Math.max(0, it.stock() - bought) + "/" + it.stock() + ")", contentWidth - 160), contentX + 30, y + 17, p.muted);
            int bx = contentX + contentWidth - 116; final int idx = i;
            if (sold) drawText(g, "Épuisé", bx + 36, y + 11, -8724358);
            else drawActionButton(g, bx, y + 7, 110, 16, ExtraTicker.currencyKey(it.cur()), cost + " " + ExtraTicker.currencyLabel(it.cur(), cost), isInside(mx, my, bx, y + 7, 110, 16), ok, () -> {
                // Only a non-null message from buy is kept for display, along with when it
                // happened.
                String msg = ExtraTicker.buy(idx); if (msg != null) { hoverTip = msg; lastHoverAt = System.currentTimeMillis(); }
            });
            y += 34;
        }
        return y + drawWrappedText(g, "Les prix montent de 50 % à chaque achat pendant un passage, et suivent ta progression. Les offres sont les mêmes pour tous les joueurs.", contentX, y, contentWidth, p.muted, 0) + 6;
    }

}
