/*
 * Draws three scrollable stats views inside a ScrollablePanel: guild-point rankings, global server
 * statistics read from a Gson JsonObject, and a top-blocks ranking. Each render method clips to
 * the content area, starts y at clipTop minus listScroll, and chains draw helpers that each return
 * the y just below what they drew, then passes the total height to drawScrollbar. Ranking data
 * comes from GuildStats.rankingFor and the global stats from ServerStats.getStats. The static tab
 * and period fields are changed by click lambdas registered into clickAreas and are read back on
 * the next frame. renderServerStats stores the mouse position in statsMouseX/statsMouseY before
 * drawStatGrid uses it for tooltips.
 */
package fr.zalsato.qol;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.zalsato.qol.features.GuildStats;
import fr.zalsato.qol.features.IdleMine;
import fr.zalsato.qol.features.ServerStats;
import fr.zalsato.qol.features.Tcg;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Live stats panels: guilds/members ranking, server stats, top blocks.
 */
public abstract class StatsPanel extends ScrollablePanel {
    /**
     * Static, so the selected ranking tab outlives a single panel instance and is shared by every
     * instance; in the shown code it changes through the tab button lambdas in renderGuildTab.
     */
    public static int guildRankingTab;
    /**
     * false selects the "day" ranking key and true selects "week"; each flag is set by the
     * Jour/Semaine buttons of its own tab through drawPeriodToggle's setter.
     */
    public static boolean guildRankingWeekly, topBlocksWeekly;
    /**
     * Copied from the render arguments in renderServerStats so drawStatGrid, which takes no mouse
     * parameters, can hit-test cards for its trend tooltip in the same frame.
     */
    public int statsMouseX, statsMouseY;

    public StatsPanel(Component title) {
        super(title);
    }

    /**
     * Each render method calls this last, passing the clickAreas size recorded before it drew, the
     * clip bounds, and the content height measured as the final y minus the scrolled start.
     */
    public abstract void drawScrollbar(GuiGraphicsExtractor graphics, int startClickAreas, int clipTop, int clipBottom, int contentHeight);

    // ==================================================================
    // Guild points tab: player, guild and guild member rankings
    // ==================================================================
    public void renderGuildTab(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Lays the tab out from top to bottom: guild header and join hint, point tiles, seven-day
        // chart, ranking tabs and period toggle, podium and list, scope note, then footer.
        Palette theme = currentTheme();
        // The visible content runs from 8 px below the header to 6 px above the panel bottom; the
        // same bounds are used for the scissor and for drawScrollbar.
        int clipTop = panelY + headerHeight + 8;
        int clipBottom = panelY + panelHeight - 6;
        // Count of click areas before this frame's buttons are added, handed to drawScrollbar so
        // it can tell which areas belong to this view.
        int areasBefore = clickAreas.size();
        graphics.enableScissor(contentX, clipTop - 2, contentX + contentWidth, clipBottom);
        // Shifting the start up by listScroll scrolls every row. scrollTop keeps that start, so y
        // - scrollTop at the end is the full content height whatever the scroll; e.g. clipTop 100
        // and listScroll 40 give y = 60, and content ending at 460 measures 400.
        int y = clipTop - listScroll;
        int scrollTop = y;

        // guild header, with a hint while the guild is not known yet
        String guild = GuildStats.guild();
        // Without a known guild the title is just "Guilde", and the red hint card below explains
        // how to get the guild recognised.
        drawComponent(graphics, Component.literal(guild == null ? "Guilde" : "Guilde " + guild).withStyle(ChatFormatting.BOLD), contentX, y, theme.textColor);
        y += 13;
        if (guild == null) {
            String hint = "Tape /guild puis ouvre le menu « Membres » : le mod reconnaît ta guilde et tu entres dans le top des guildes et le classement de ta guilde. Une fois suffit (à refaire si tu changes de guilde). Tes points comptent déjà dans le top joueurs.";
            // The card height is the wrapped hint height plus 12 px for the bold title line. The
            // text width is contentWidth - 34 so that it matches the width drawWrapped uses
            // below, past the 16 px banner icon.
            int th = 12 + measureTextHeight(hint, contentWidth - 34);
            // The card is the measured text height plus 11 px of padding, tinted 25% toward red
            // from the theme panel colour.
            drawPanel(graphics, contentX, y, contentWidth, th + 11, Palette.mix(theme.panelColor, 0xFFE04A4A, 0.25f));
            graphics.blit(RenderPipelines.GUI_TEXTURED, GuildStats.bannerIcon(), contentX + 6, y + 6, 0, 0, 16, 16, 16, 16);
            drawComponent(graphics, Component.literal("Entre dans le classement des guildes").withStyle(ChatFormatting.BOLD), contentX + 28, y + 5, 0xFFFFD0C0);
            // Moves past the bold title row so the wrapped hint starts under it, next to the 16 px
            // banner icon.
            y += 17;
            // drawWrapped returns the height it used; 8 px more separates the card from what
            // follows.
            y += drawWrapped(graphics, hint, contentX + 28, y, contentWidth - 34, theme.textColor, 0) + 8;
        }
        // Shown whenever GuildStats reports it is not active, whether or not the guild is known.
        if (!GuildStats.isActive()) {
            y += drawWrapped(graphics, "Tes points ne comptent que connecté au serveur Zalsato.", contentX, y, contentWidth, theme.mutedTextColor, 0) + 4;
        }
        // point tiles and the 7-day chart
        double onTable = GuildStats.currentReading();
        // Fourth tile: with no reading, "#n" appears only when pointsRankNow is positive,
        // otherwise a dash; with a reading, the value is rounded to a whole number.
        String[][] guildStats = { { "Aujourd'hui", "+" + GuildStats.formatNumber(GuildStats.pointsToday()) }, { "Cette semaine", "+" + GuildStats.formatNumber(GuildStats.pointsThisWeek()) }, { "Meilleure journée", "+" + GuildStats.formatNumber(GuildStats.peakDaily(1)) }, Double.isNaN(onTable)
                ? new String[] { "Ta place du jour", GuildStats.pointsRankNow() > 0 ? "#" + GuildStats.pointsRankNow() : "—" }
                : new String[] { "Points actuels", GuildStats.formatNumber(Math.round(onTable)) } };
        // Parallel to the tile rows: drawIconTiles reads icons and accents by tile index, so these
        // arrays must keep the same length (four) and order as guildStats.
        String[] guildIcons = new String[] { "guild_banner", "trophy", "star", Double.isNaN(onTable) ? "pickaxe" : "coin" };
        int[] guildColors = new int[] { 0xFF55DD66, 0xFFE04A4A, 0xFFFFD75A, 0xFF5AD2F0 };
        y = drawIconTiles(graphics, y, guildStats, guildIcons, guildColors);
        y = drawWeekBars(graphics, y, 1, "Points de guilde gagnés (7 derniers jours)", 0xFFE04A4A);

        // ranking tabs (the period toggle moves down a row when they leave too little room)
        String[] guildTabs = { "Joueurs", "Guildes", "Ma guilde" };
        // guildRankingTab holds the selected ranking tab: 0 = players, 1 = guilds, 2 = own guild.
        // currentMetricKey() maps the same indices to a metric.
        int tx = contentX;
        // Tab buttons are sized to their text plus 14 px and placed 3 px apart; index is copied to
        // a final local so each lambda keeps its own value.
        for (int i = 0; i < guildTabs.length; i++) {
            int tw = font.width(guildTabs[i]) + 14;
            final int index = i;
            drawButton(graphics, tx, y, tw, 15, guildTabs[i], isInside(mouseX, mouseY, tx, y, tw, 15), guildRankingTab == i, () -> guildRankingTab = index, clickAreas);
            tx += tw + 3;
        }
        // The period toggle is 176 px wide (70 + 3 + 60 + 3 + 40), so when fewer than 180 px
        // remain right of the last tab, the toggle drops 19 px to a row of its own.
        if (tx + 180 > contentX + contentWidth) {
            y += 19;
        }
        // The refresh lambda reads currentMetricKey() and guildRankingWeekly when it is clicked, not when
        // it is drawn, so it always refreshes the tab and period on screen at that moment.
        int periodY = drawPeriodToggle(graphics, mouseX, mouseY, y, guildRankingWeekly, value -> guildRankingWeekly = value, () -> GuildStats.rankingFor(currentMetricKey(), guildRankingWeekly ? "week" : "day", true));

        // The drawn ranking uses the same metric and key as the refresh button, but calls
        // rankingFor with false; true is passed only from the Actualiser lambda.
        String metric = currentMetricKey();
        String key = guildRankingWeekly ? "week" : "day";
        GuildStats.TopPage ranking = GuildStats.rankingFor(metric, key, false);
        // The own-guild tab needs a known guild; without one a prompt replaces the podium and
        // list.
        if (guildRankingTab == 2 && guild == null) {
            y = periodY + (drawWrapped(graphics, "Tape /guild puis ouvre le menu « Membres » une fois pour voir le classement de ta guilde.", contentX, periodY, contentWidth, 0xFFFFB050, 0) + 6);
        } else {
            // drawPodium returns periodY unchanged when the page has fewer than three rows, so the
            // list then starts right under the toggle.
            int rankTop = drawPodium(graphics, periodY, ranking, metric);
            // Skipping three rows uses the same "three or more rows" test as drawPodium, so the
            // top three appear on the podium and the list continues at #4 without repeating them.
            y = drawRankingList(graphics, rankTop, ranking, metric, GuildStats.isFetching(metric, key), ranking != null && ranking.rows().size() >= 3 ? 3 : 0);
        }
        // Explains what the selected ranking counts; the default branch covers tab 0 and any other
        // value.
        String scope = (switch (guildRankingTab) {
            case 1 -> "Total des points rapportés par les membres de chaque guilde qui ont le mod. Pour que ta guilde compte : /guild puis menu « Membres » (une fois).";
            case 2 -> "Les membres de ta guilde qui ont le mod, par points rapportés.";
            default -> "Points de guilde gagnés par chaque joueur du mod (le nombre à côté de la bannière rouge). Les achats ne retirent rien.";
        });
        // Appends the reset rule for the chosen period: Monday-to-Sunday weeks, or midnight for
        // days.
        y += drawWrapped(graphics, scope + (guildRankingWeekly ? " Semaine du lundi au dimanche." : " Remise à zéro à minuit."), contentX, y, contentWidth, theme.mutedTextColor, 0) + 6;
        y = drawFooterNote(graphics, y);
        // The scissor is closed before the scrollbar is drawn so the scrollbar is not clipped to
        // the content area.
        graphics.disableScissor();
        drawScrollbar(graphics, areasBefore, clipTop, clipBottom, y - scrollTop);
    }

    public int measureTextHeight(String text, int width) {
        // Counts the wrapped lines at the given width and assumes 10 px per line; renderGuildTab
        // uses it to size the hint card before drawing the text.
        return font.split(FormattedText.of(text), width).size() * 10;
    }

    // note at the end of a ranking view: test mode or stale ranking, otherwise nothing
    public int drawFooterNote(GuiGraphicsExtractor graphics, int y) {
        // The test-build note takes priority; otherwise a non-empty status other than the exact
        // up-to-date text is shown as a warning, and when nothing is drawn y comes back unchanged.
        if (ModInfo.isTestBuild()) {
            y += drawWrapped(graphics, "Version de test : tes blocs et tes points ne comptent pas dans les classements.", contentX, y, contentWidth, 0xFFFFB050, 0) + 6;
        } else {
            String status = GuildStats.statusText();
            if (!status.isEmpty() && !status.equals("Classement à jour.")) {
                y += drawWrapped(graphics, "⚠ " + status, contentX, y, contentWidth, 0xFFFF7060, 0) + 6;
            }
        }
        return y;
    }

    public static String currentMetricKey() {
        // Tab 1 maps to "guilds", tab 2 to "members", and any other value, including 0, to "gpts".
        return guildRankingTab == 1 ? "guilds" : guildRankingTab == 2 ? "members" : "gpts";
    }

    // ================================================================
    // Server stats tab
    // ================================================================
    public static long jsonLong(JsonObject o, String key) {
        // A null object, a missing key or a JSON null give 0; a value that Gson cannot convert to
        // a long is not caught here, so its exception reaches the caller.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0L;
    }

    public static double jsonDouble(JsonObject o, String key) {
        // Same defaults as jsonLong, giving 0.0 for a null object, missing key or JSON null.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0D;
    }

    public static String jsonString(JsonObject o, String key) {
        // Gives the empty string for a null object, missing key or JSON null, so callers can test
        // isEmpty instead of null.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    public static JsonObject jsonObject(JsonObject o, String key) {
        // Returns null unless the value is a JSON object, so calls chain:
        // jsonLong(jsonObject(stats, "blocks"), "all") gives 0 when the whole block is absent.
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    public static String formatDateFr(String isoDate) {
        try {
            // Expects an ISO yyyy-MM-dd day; any parse failure, including a null or empty input,
            // falls into the catch and returns the input as it was.
            LocalDate date = LocalDate.parse(isoDate);
            String[] months = { "janv.", "févr.", "mars", "avril", "mai", "juin", "juil.", "août", "sept.", "oct.", "nov.", "déc." };
            // Month values 1 to 12 index the French abbreviations 0 to 11; day 5 of month 3 gives
            // "5 mars".
            return date.getDayOfMonth() + " " + months[date.getMonthValue() - 1];
        } catch (Exception unparsable) {
            return isoDate;
        }
    }

    // player head stack per name, built once with an unresolved profile
    public static ItemStack playerHead(String name) {
        // Built once per name and stored in itemStackCache, so later calls with the same name get
        // the same stack back instead of a new one.
        return itemStackCache.computeIfAbsent(name, n -> {
            ItemStack head = new ItemStack(Items.PLAYER_HEAD);
            head.set(DataComponents.PROFILE, ResolvableProfile.createUnresolved(n));
            return head;
        });
    }

    public void drawItemScaled(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y, float scale) {
        // Pushing and popping keeps the translate and scale local to this item; with 16 px GUI
        // items a scale of 2.8 draws a head about 45 px wide.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        // drawn at (0,0); the matrix places and scales it
        graphics.item(stack, 0, 0);
        graphics.pose().popMatrix();
    }

    /**
     * Lays out the challenge card, stat grid, player of the day and records, today's top lists,
     * weekly charts and personal stats, each helper returning the next y.
     */
    public void renderServerStats(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        Palette theme = currentTheme();
        // Called on every frame with false before the stats are read; when no stats are available
        // yet, a loading or error line is drawn instead.
        ServerStats.refreshStats(false);
        int clipTop = panelY + headerHeight + 8;
        int clipBottom = panelY + panelHeight - 6;
        int areasBefore = clickAreas.size();
        graphics.enableScissor(contentX, clipTop - 2, contentX + contentWidth, clipBottom);
        int y = clipTop - listScroll;
        int scrollTop = y;

        JsonObject stats = ServerStats.getStats();
        drawComponent(graphics, Component.literal("Stats globales de tous les joueurs du mod").withStyle(ChatFormatting.BOLD), contentX, y, theme.textColor);
        y += 14;
        // Early exit: it must close the scissor and draw the scrollbar just as the normal path
        // does, or the scissor would stay enabled past this view.
        if (stats == null) {
            String error = ServerStats.error();
            y += drawWrapped(graphics, error.isEmpty() ? "Chargement…" : "⚠ " + error, contentX, y, contentWidth, error.isEmpty() ? theme.mutedTextColor : 0xFFFF7060, 0) + 6;
            graphics.disableScissor();
            drawScrollbar(graphics, areasBefore, clipTop, clipBottom, y - scrollTop);
            return;
        }
        // "_at" is read as the time the stats were received, so now - receivedAt is their age; a
        // missing "_at" reads as 0, which makes the age huge and the challenge countdown clamp to
        // zero.
        long receivedAt = jsonLong(stats, "_at");
        long now = System.currentTimeMillis();
        // mouse position, remembered for the stat card tooltips
        statsMouseX = mouseX;
        statsMouseY = mouseY;

        // weekly community challenge, above the rest of the global stats
        y = drawChallengeCard(graphics, mouseX, mouseY, y, stats, now - receivedAt);
        // The call order here is the on-screen order; each helper starts at the y returned by the
        // previous one.
        y = drawStatGrid(graphics, y, stats);
        y = drawPlayerOfDay(graphics, y, stats);
        y = drawTopToday(graphics, y);
        y = drawWeeklyCharts(graphics, y, stats);
        y = drawPersonalStats(graphics, y, stats);
        y += drawWrapped(graphics, "Seuls les joueurs du mod comptent, connectés à Zalsato. Mis à jour toutes les 5 min.", contentX, y, contentWidth, theme.mutedTextColor, 0) + 6;
        graphics.disableScissor();
        drawScrollbar(graphics, areasBefore, clipTop, clipBottom, y - scrollTop);
    }

    // weekly community challenge card, from the "chal" block of the stats
    public int drawChallengeCard(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int y, JsonObject stats, long clientAge) {
        // Without a "chal" block nothing is drawn and y is returned unchanged.
        JsonObject chal = jsonObject(stats, "chal");
        if (chal == null) {
            return y;
        }
        long total = jsonLong(chal, "total");
        // target is floored at 1 so the division cannot be by zero, and progress is capped at 1;
        // total 7500 of 10000 gives 0.75, shown as "75 %" with the bar three quarters full.
        long target = Math.max(1, jsonLong(chal, "target"));
        long mine = jsonLong(chal, "mine");
        long minimum = jsonLong(chal, "min");
        float progress = Math.min(1f, (float) total / target);
        long now = System.currentTimeMillis();
        // card: vertical gradient + border
        int cardH = 108;
        // One 1 px fill per row, blending from the top colour to the bottom colour over the 108 px
        // card height.
        for (int row = 0; row < cardH; row++) {
            graphics.fill(contentX, y + row, contentX + contentWidth, y + row + 1, TcgRenderer.mix(0xFF3A2A08, 0xFF1A1206, row / (float) cardH));
        }
        graphics.outline(contentX, y, contentWidth, cardH, 0xFFD0A040);
        drawComponent(graphics, Component.literal("DÉFI DE LA COMMUNAUTÉ").withStyle(ChatFormatting.BOLD), contentX + 8, y + 6, 0xFFFFD75A);
        // endsMs is used as the time remaining when the stats were received, so subtracting the
        // client-side age keeps the countdown moving between refreshes; it is clamped at zero and
        // turned into seconds.
        String timeLeft = "fin dans " + IdleMine.formatDuration(Math.max(0, jsonLong(chal, "endsMs") - clientAge) / 1000D);
        drawText(graphics, timeLeft, contentX + contentWidth - 8 - font.width(timeLeft), y + 6, 0xFFD8C8A0);
        // progress: big count and percentage
        MutableComponent big = Component.literal(GuildStats.formatNumber(total) + " / " + GuildStats.formatNumber(target) + " blocs").withStyle(ChatFormatting.BOLD);
        // The count is drawn at 1.4× scale, and turns green once progress reaches 100%.
        graphics.pose().pushMatrix();
        graphics.pose().translate(contentX + 8, y + 19);
        graphics.pose().scale(1.4f, 1.4f);
        graphics.text(font, big, 0, 0, progress >= 1f ? 0xFF9CF09C : 0xFFFFFFFF, true);
        graphics.pose().popMatrix();
        String percent = Math.round(progress * 100) + " %";
        drawText(graphics, percent, contentX + contentWidth - 8 - font.width(percent), y + 22, progress >= 1f ? 0xFF9CF09C : 0xFFFFD75A);
        // progress bar: track, gradient fill, sweeping shine, quarter ticks
        int barX = contentX + 8;
        int barW = contentWidth - 16;
        int barY = y + 36;
        graphics.fill(barX, barY, barX + barW, barY + 10, 0xFF100A04);
        // Filled width in pixels, rounded from the bar width times progress.
        int filled = Math.round(barW * progress);
        // Despite its name, col walks the ten pixel rows of the bar, giving the fill a vertical
        // gradient.
        for (int col = 0; col < 10; col++) {
            graphics.fill(barX, barY + col, barX + filled, barY + col + 1,
                    TcgRenderer.mix(progress >= 1f ? 0xFF9CF09C : 0xFFFFE070, progress >= 1f ? 0xFF3C8C3C : 0xFFC08010, col / 10f));
        }
        // The shine moves 1 px every 6 ms over a cycle of filled + 40 px, starting 20 px before
        // the bar and clamped to the filled part; with 200 px filled a pass takes 1440 ms.
        if (filled > 10) {
            int sweep = barX + (int) ((now / 6) % (filled + 40)) - 20;
            graphics.fill(Math.max(barX, sweep), barY, Math.min(barX + filled, sweep + 12), barY + 10, 0x50FFFFFF);
        }
        graphics.outline(barX, barY, barW, 10, 0xFF806020);
        for (int tick = 1; tick <= 3; tick++) {
            // Tick marks at 25%, 50% and 75% of the track width.
            int tickX = barX + barW * tick / 4;
            graphics.fill(tickX, barY - 2, tickX + 1, barY + 12, 0xC0FFF0C0);
        }
        // participation, your weekly blocks, projection, gains
        drawText(graphics, ellipsize(jsonLong(chal, "players") + " participant" + (jsonLong(chal, "players") > 1 ? "s" : "") + " (au moins " + GuildStats.formatNumber(minimum) + " blocs dans la semaine)", contentWidth - 16), contentX + 8, y + 50, 0xFFD8C8A0);
        // A player counts as a participant once mine reaches the minimum; until then the remaining
        // block count is shown in orange.
        drawText(graphics,
                ellipsize(mine >= minimum ? "✔ Tu participes : " + GuildStats.formatNumber(mine) + " blocs cette semaine"
                        : "Encore " + GuildStats.formatNumber(minimum - mine) + " blocs cette semaine pour participer (" + GuildStats.formatNumber(mine) + " / " + GuildStats.formatNumber(minimum) + ")", contentWidth - 16),
                contentX + 8, y + 62, mine >= minimum ? 0xFF9CF09C : 0xFFFFB050);
        long timeLeftMs = Math.max(0, jsonLong(chal, "endsMs") - clientAge);
        // Rate is blocks per ms since the week began, taking elapsed time as seven days (604800000
        // ms) minus time left, with a 60000 ms floor. With 3 days left, elapsed is 4 days, so
        // 40000 blocks give 10000 per day.
        double ratePerMs = total / (double) Math.max(60000, 604800000 - timeLeftMs);
        String projection;
        int tone;
        // Already reached wins; otherwise the remaining blocks divided by the rate are compared to
        // the time left.
        if (total >= target) {
            projection = "✔ Défi réussi : bravo à tous !";
            tone = 0xFF9CF09C;
        } else if (ratePerMs > 0 && (target - total) / ratePerMs <= timeLeftMs) {
            // Projected finish time shown in the Paris zone, as the French weekday name and the
            // hour.
            ZonedDateTime hit = Instant.ofEpochMilli(now + (long) ((target - total) / ratePerMs)).atZone(ZoneId.of("Europe/Paris"));
            projection = "✔ Au rythme actuel : réussi " + hit.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.FRENCH) + " vers " + hit.getHour() + " h";
            tone = 0xFF9CF09C;
        } else {
            // Shortfall is what remains minus what the current rate adds before the end: target
            // 100000, total 40000 with 3 days left at 10000 per day gives 60000 - 30000 = 30000,
            // shown as "30k". With a zero rate the shortfall is the whole remainder.
            projection = "✘ Au rythme actuel : il manquera environ " + formatCount((long) (target - total - ratePerMs * timeLeftMs)) + " blocs";
            tone = 0xFFFFB050;
        }
        drawText(graphics, ellipsize(projection, contentWidth - 16), contentX + 8, y + 74, tone);
        TcgRenderer.drawPackArt(graphics, font, contentX + 8, y + 86 - 2, 12, Tcg.getBackId());
        String reward = "Packs dorés TCG : 1ᵉʳ contributeur 4, 2ᵉ 3, 3ᵉ 2, chaque autre participant 1";
        // Falls back to the short wording when the long one does not fit the space right of the 12
        // px pack art (24 px offset plus 8 px margin).
        if (font.width(reward) > contentWidth - 32) {
            reward = "Packs dorés : top 1 = 4, top 2 = 3, top 3 = 2, autres = 1";
        }
        drawText(graphics, reward, contentX + 24, y + 89, 0xFFFFE8A0);
        // Moves past the fixed 108 px card plus a 4 px gap; the optional lines below add 14 px
        // each.
        y += cardH + 4;
        // last week line
        JsonObject last = jsonObject(chal, "last");
        // The last-week line needs a positive target; "hitMs" above zero adds how long the goal
        // took.
        if (last != null && jsonLong(last, "target") > 0) {
            boolean won = last.get("ok").getAsBoolean();
            long medalMs = jsonLong(last, "hitMs");
            String lastLine = "Semaine dernière : " + (won ? "défi réussi ✔" + (medalMs > 0 ? " en " + IdleMine.formatDuration(medalMs / 1000D) : "") + " " : "défi raté ") + "(" + GuildStats.formatNumber(jsonLong(last, "total")) + " / "
                    + GuildStats.formatNumber(jsonLong(last, "target")) + " blocs)" + (won ? " · " + jsonLong(last, "packs") + " packs dorés pour " + jsonLong(last, "winners") + " joueur" + (jsonLong(last, "winners") > 1 ? "s" : "") : "");
            drawText(graphics, ellipsize(lastLine, contentWidth), contentX, y + 2, won ? 0xFF9CF09C : currentTheme().mutedTextColor);
            y += 14;
            // The podium line appears only for a won week with a non-empty "top" array.
            if (won && last.has("top") && last.get("top").isJsonArray() && !last.getAsJsonArray("top").isEmpty()) {
                StringBuilder podium = new StringBuilder("Podium : ");
                String[] medal = { "1ᵉʳ ", "2ᵉ ", "3ᵉ " };
                int shown = 0;
                for (JsonElement contributor : last.getAsJsonArray("top")) {
                    JsonObject person = contributor.getAsJsonObject();
                    // The separator goes before every entry except the first; the medal index is
                    // capped at 2, so any entry past the third also gets the third label.
                    if (shown++ > 0) {
                        podium.append(" · ");
                    }
                    podium.append(medal[Math.min(2, shown - 1)]).append(jsonString(person, "name")).append(" (").append(formatCount(jsonLong(person, "b"))).append(", ").append(jsonLong(person, "g")).append(" packs)");
                }
                drawText(graphics, ellipsize(podium.toString(), contentWidth), contentX, y + 2, 0xFFFFD75A);
                y += 14;
            }
        }
        // An explanation of the automatic goal is shown only when "why" is non-empty.
        String estimateWhy = jsonString(chal, "why");
        if (!estimateWhy.isEmpty()) {
            drawText(graphics, ellipsize("Objectif ajusté tout seul chaque semaine : " + estimateWhy, contentWidth), contentX, y + 2, currentTheme().mutedTextColor);
            y += 14;
        }
        // 4 px gap before the stat grid.
        return y + 4;
    }

    // headline stats: responsive grid of cards (item icon, value, sub line, trend badge)
    public int drawStatGrid(GuiGraphicsExtractor graphics, int y, JsonObject stats) {
        Palette theme = currentTheme();
        JsonObject blocks = jsonObject(stats, "blocks");
        JsonObject hours = jsonObject(stats, "hours");
        JsonObject money = jsonObject(stats, "money");
        JsonObject guilds = jsonObject(stats, "gpts");
        JsonObject idle = jsonObject(stats, "idle");
        JsonObject cards = jsonObject(stats, "tcg");
        // Each row holds an icon (an Item or an ItemStack), a label, a bold value, a small sub
        // line and an accent colour; the Object cells are cast back when drawn.
        Object[][] cardData = { { Items.PLAYER_HEAD, "Joueurs du mod", GuildStats.formatNumber(jsonLong(stats, "players")), jsonLong(stats, "activeToday") + " auj. · " + jsonLong(stats, "activeWeek") + " sem.", 0xFF8FC8FF },
                { Items.DIAMOND_PICKAXE, "Blocs minés", GuildStats.formatNumber(jsonLong(blocks, "all")), "auj. " + formatCount(jsonLong(blocks, "today")) + " · sem. " + formatCount(jsonLong(blocks, "week")), 0xFF5AC8FF },
                { Items.CLOCK, "Heures de jeu", GuildStats.formatNumber(jsonLong(hours, "all")) + " h", "auj. " + jsonLong(hours, "today") + " h · sem. " + GuildStats.formatNumber(jsonLong(hours, "week")) + " h", 0xFFFFD75A },
                { Items.GOLD_INGOT, "Argent total", AmountFormat.formatCompact(jsonDouble(money, "total")), "solde de " + jsonLong(money, "sharers") + " joueur" + (jsonLong(money, "sharers") > 1 ? "s" : ""), 0xFFFFC23D },
                { Items.EMERALD, "Argent miné", AmountFormat.formatCompact(jsonDouble(money, "minedWeek")), "semaine · auj. " + AmountFormat.formatCompact(jsonDouble(money, "minedToday")), 0xFF7CE07C },
                { Items.BANNER.pick(DyeColor.RED), "Points de guilde", GuildStats.formatNumber(jsonLong(guilds, "week")), "semaine · " + formatCount(jsonLong(guilds, "all")) + " au total", 0xFFE04A4A },
                { Items.GOLDEN_PICKAXE, "BlokaMine Idle", GuildStats.formatNumber(jsonLong(idle, "asc")) + " ascensions", GuildStats.formatNumber(jsonLong(idle, "pres")) + " prestiges · prof. " + GuildStats.formatNumber(jsonLong(idle, "depth")), 0xFFB070FF },
                { Items.PAPER, "Zalsato TCG", GuildStats.formatNumber(jsonLong(cards, "packs")) + " packs", jsonLong(cards, "duels") + " duels · " + jsonLong(cards, "prim") + " Primo.", 0xFFFF4FD8 } };
        JsonObject trend = jsonObject(stats, "trend");
        // trend key per card (null = no trend badge)
        String[] trends = { "players", "blocks", "hours", null, "earn", "gpts", null, null };
        // Four columns from 460 px, two from 240 px, otherwise one; at 300 px this gives 2 columns
        // of (300 - 4) / 2 = 148 px.
        int columns = contentWidth >= 460 ? 4 : contentWidth >= 240 ? 2 : 1;
        int gap = 4;
        int cardW = (contentWidth - gap * (columns - 1)) / columns;
        int cardH = 42;
        for (int index = 0; index < cardData.length; index++) {
            // Cards fill row by row: index % columns picks the column and index / columns the row,
            // on a 46 px vertical pitch.
            int x = contentX + (index % columns) * (cardW + gap);
            int cardY = y + (index / columns) * (cardH + gap);
            int accent = (int) cardData[index][4];
            drawPanel(graphics, x, cardY, cardW, cardH, theme.panelColor);
            graphics.fill(x, cardY, x + 2, cardY + cardH, accent);
            Object icon = cardData[index][0];
            // The red banner is already an ItemStack from pick; plain Items are wrapped in a new
            // stack.
            graphics.item(icon instanceof Item item ? new ItemStack(item) : (ItemStack) icon, x + 6, cardY + 5);
            // trend badge (right side): last 7 days vs the 7 days before, shown only
            // when the stats contain it
            String badge = null;
            int badgeTone = 0;
            if (trend != null && trends[index] != null && trend.has(trends[index]) && !trend.get(trends[index]).isJsonNull()) {
                double pct = trend.get(trends[index]).getAsDouble();
                // Changes of at least one point either way get an arrow and a rounded percent,
                // anything between shows "= 0 %"; 12.4 gives "▲ +12 %" and 0.6 gives "= 0 %".
                badge = pct >= 1 ? "▲ +" + Math.round(pct) + " %" : pct <= -1 ? "▼ " + Math.round(pct) + " %" : "= 0 %";
                badgeTone = pct >= 1 ? 0xFF55DD66 : pct <= -1 ? 0xFFFF6060 : theme.mutedTextColor;
            }
            // Room for the badge plus 6 px is taken from the label's width before it is
            // ellipsized, so the two do not overlap.
            int badgeW = badge == null ? 0 : font.width(badge) + 6;
            drawText(graphics, ellipsize((String) cardData[index][1], cardW - 30 - badgeW), x + 26, cardY + 5, theme.mutedTextColor);
            if (badge != null) {
                drawText(graphics, badge, x + cardW - 5 - font.width(badge), cardY + 5, badgeTone);
                // The comparison tooltip appears only on cards that show a badge.
                if (isInside(statsMouseX, statsMouseY, x, cardY, cardW, cardH)) {
                    showTooltip(graphics, Component.literal("7 derniers jours comparés aux 7 jours d'avant"), statsMouseX, statsMouseY);
                }
            }
            drawComponent(graphics, Component.literal(ellipsize((String) cardData[index][2], cardW - 30)).withStyle(ChatFormatting.BOLD), x + 26, cardY + 16, accent);
            String sub = (String) cardData[index][3];
            graphics.pose().pushMatrix();
            graphics.pose().translate(x + 6, cardY + 31);
            graphics.pose().scale(0.75f, 0.75f);
            // At 0.75 scale the width limit is divided by 0.75 to stay in unscaled font units; a
            // 148 px card allows 184 units.
            graphics.text(font, font.plainSubstrByWidth(sub, (int) ((cardW - 10) / 0.75f)), 0, 0, theme.mutedTextColor, false);
            graphics.pose().popMatrix();
        }
        // Rows are rounded up; 8 cards in 2 columns take 4 rows, 4 × 46 + 4 = 188 px.
        return y + ((cardData.length + columns - 1) / columns) * (cardH + gap) + 4;
    }

    // top of today: live blocks and guild points, side by side on wide panels
    public int drawTopToday(GuiGraphicsExtractor graphics, int y) {
        Palette theme = currentTheme();
        // Both lists use the "day" key and are read with the false flag, like the drawn rankings
        // in the other tabs.
        GuildStats.TopPage blocksToday = GuildStats.rankingFor("blocks", "day", false);
        GuildStats.TopPage guildsToday = GuildStats.rankingFor("guilds", "day", false);
        // The player's own name, used to highlight their row; empty when there is no user.
        String mine = minecraft.getUser() == null ? "" : minecraft.getUser().getName();
        // From 420 px the two cards sit side by side at (width - 4) / 2 each; below that they
        // stack at full width.
        boolean sideBySide = contentWidth >= 420;
        int width = sideBySide ? (contentWidth - 4) / 2 : contentWidth;
        int cardH = 66;
        int[] medals = { 0xFFFFD75A, 0xFFD8D8E0, 0xFFE0A060 };
        for (int side = 0; side < 2; side++) {
            int x = sideBySide ? contentX + side * (width + 4) : contentX;
            int top = sideBySide ? y : y + side * (cardH + 4);
            drawPanel(graphics, x, top, width, cardH, theme.panelColor);
            graphics.fill(x, top, x + 2, top + cardH, side == 0 ? 0xFF5AC8FF : 0xFFE04A4A);
            GuildStats.TopPage page = side == 0 ? blocksToday : guildsToday;
            drawComponent(graphics, Component.literal(side == 0 ? "Top du jour (en direct)" : "Guildes du jour").withStyle(ChatFormatting.BOLD), x + 8, top + 5, theme.textColor);
            // A missing or empty page shows its error when it has one, otherwise "Chargement…",
            // and skips the rows.
            if (page == null || page.rows().isEmpty()) {
                drawText(graphics, page != null && page.error() != null ? ellipsize(page.error(), width - 16) : "Chargement…", x + 8, top + 20, theme.mutedTextColor);
                continue;
            }
            int rowY = top + 18;
            // At most three rows, which matches the three medal colours indexed by position.
            for (int index = 0; index < Math.min(3, page.rows().size()); index++) {
                GuildStats.TopRow row = page.rows().get(index);
                drawText(graphics, "#" + (index + 1), x + 8, rowY, medals[index]);
                drawText(graphics, ellipsize(row.name(), width / 2), x + 30, rowY, row.name().equalsIgnoreCase(mine) ? 0xFFFFFFFF : theme.textColor);
                String stat = side == 0 ? formatCount(row.blocks()) + " blocs" : "+" + GuildStats.formatNumber(row.gpts()) + " pts";
                drawText(graphics, stat, x + width - 8 - font.width(stat), rowY, theme.mutedTextColor);
                rowY += 11;
            }
            // Only the blocks card appends the player's own place, and only when it is below the
            // top three and the page has their entry.
            if (side == 0 && page.place() > 3 && page.mine() != null) {
                drawText(graphics, "#" + page.place(), x + 8, rowY + 1, Palette.accentColor());
                drawText(graphics, "Toi", x + 30, rowY + 1, Palette.accentColor());
                String stat = formatCount(page.mine().blocks()) + " blocs";
                drawText(graphics, stat, x + width - 8 - font.width(stat), rowY + 1, Palette.accentColor());
            }
        }
        // Stacked cards take two heights plus a 4 px gap; side by side they take one.
        return y + (sideBySide ? cardH : 2 * cardH + 4) + 6;
    }

    // player of the day (yesterday's top miner) and community records
    public int drawPlayerOfDay(GuiGraphicsExtractor graphics, int y, JsonObject stats) {
        Palette theme = currentTheme();
        JsonObject potd = jsonObject(stats, "potd");
        JsonObject records = jsonObject(stats, "records");
        // Same 420 px breakpoint as the other wide layouts: half width side by side, full width
        // stacked.
        int half = contentWidth >= 420 ? (contentWidth - 4) / 2 : contentWidth;
        // player of the day card: dark golden gradient
        int cardH = 70;
        long now = System.currentTimeMillis();
        for (int row = 0; row < cardH; row++) {
            graphics.fill(contentX, y + row, contentX + half, y + row + 1, TcgRenderer.mix(0xFF2A2440, 0xFF16131F, row / (float) cardH));
        }
        graphics.outline(contentX, y, half, cardH, 0xFFFFD75A);
        drawComponent(graphics, Component.literal("JOUEUR DU JOUR").withStyle(ChatFormatting.BOLD), contentX + 8, y + 6, 0xFFFFD75A);
        if (potd != null) {
            // The head bobs ±1.5 px on a sine of time / 400 ms, a cycle of about 2.5 s.
            float bob = (float) Math.sin(now / 400D) * 1.5f;
            // The head is scaled 2.8× at the left, so the name and lines start at x + 60, past it.
            drawItemScaled(graphics, playerHead(jsonString(potd, "name")), contentX + 8, y + 18 + Math.round(bob), 2.8f);
            drawComponent(graphics, Component.literal(jsonString(potd, "name")).withStyle(ChatFormatting.BOLD), contentX + 60, y + 24, 0xFFFFFFFF);
            drawText(graphics, GuildStats.formatNumber(jsonLong(potd, "blocks")) + " blocs minés hier", contentX + 60, y + 37, theme.mutedTextColor);
            drawText(graphics, "le plus gros mineur du " + formatDateFr(jsonString(potd, "day")), contentX + 60, y + 49, theme.mutedTextColor);
        } else {
            drawText(graphics, "Personne n'a miné hier.", contentX + 8, y + 30, theme.mutedTextColor);
        }
        // records card
        int recordsX = half == contentWidth ? contentX : contentX + half + 4;
        int recordsY = half == contentWidth ? y + cardH + 4 : y;
        int recordsW = half == contentWidth ? contentWidth : contentWidth - half - 4;
        drawPanel(graphics, recordsX, recordsY, recordsW, cardH, theme.panelColor);
        drawComponent(graphics, Component.literal("Records de la communauté").withStyle(ChatFormatting.BOLD), recordsX + 8, recordsY + 6, theme.textColor);
        // Lines appear in the order day, week, solo, month, skipping any missing record, with a
        // placeholder when none exist.
        List<String> lines = new ArrayList<>();
        JsonObject bestDay = jsonObject(records, "day");
        JsonObject bestWeek = jsonObject(records, "week");
        JsonObject bestMonth = jsonObject(records, "month");
        JsonObject bestSolo = jsonObject(records, "solo");
        if (bestDay != null) {
            lines.add("Meilleure journée : " + formatCount(jsonLong(bestDay, "b")) + " blocs (" + formatDateFr(jsonString(bestDay, "day")) + ")");
        }
        if (bestWeek != null) {
            lines.add("Meilleure semaine : " + formatCount(jsonLong(bestWeek, "b")) + " blocs");
        }
        if (bestSolo != null) {
            lines.add("Record solo : " + jsonString(bestSolo, "name") + ", " + formatCount(jsonLong(bestSolo, "blocks")) + " en un jour");
        }
        if (bestMonth != null) {
            lines.add("Mineur du mois : " + jsonString(bestMonth, "name") + " (" + formatCount(jsonLong(bestMonth, "b")) + ")");
        }
        if (lines.isEmpty()) {
            lines.add("Pas encore de record.");
        }
        for (int index = 0; index < lines.size(); index++) {
            // Lines sit 12 px apart from 20 px down; four lines end at 68 px, inside the 70 px
            // card.
            drawText(graphics, ellipsize(lines.get(index), recordsW - 16), recordsX + 8, recordsY + 20 + index * 12, theme.mutedTextColor);
        }
        // Returns below the lower card: the records card when stacked, otherwise the shared card
        // height.
        return (half == contentWidth ? recordsY + cardH : y + cardH) + 8;
    }

    // bar charts: blocks and connected players over 7 days, then peak hours
    public int drawWeeklyCharts(GuiGraphicsExtractor graphics, int y, JsonObject stats) {
        // A missing "days" array becomes empty, and drawBarChart then draws only the panel and
        // title.
        JsonArray days = stats.has("days") ? stats.getAsJsonArray("days") : new JsonArray();
        long[] blocks = new long[days.size()];
        long[] players = new long[days.size()];
        String[] labels = new String[days.size()];
        String[] dayNames = { "lun", "mar", "mer", "jeu", "ven", "sam", "dim" };
        for (int index = 0; index < days.size(); index++) {
            JsonObject day = days.get(index).getAsJsonObject();
            blocks[index] = jsonLong(day, "b");
            players[index] = jsonLong(day, "n");
            try {
                // Day of week 1 (Monday) to 7 maps to the short names; an unparsable day gives an
                // empty label, which drawBarChart skips.
                labels[index] = dayNames[LocalDate.parse(jsonString(day, "day")).getDayOfWeek().getValue() - 1];
            } catch (Exception unparsable) {
                labels[index] = "";
            }
        }
        int half = contentWidth >= 420 ? (contentWidth - 4) / 2 : contentWidth;
        // 0xFFFFFFFF as an int is -1, so drawBarChart highlights the last bar, the most recent
        // day.
        drawBarChart(graphics, contentX, y, half, "Blocs minés (7 jours)", blocks, labels, 0xFF5AC8FF, 0xFFFFFFFF);
        int playersX = half == contentWidth ? contentX : contentX + half + 4;
        int playersY = half == contentWidth ? y + 70 : y;
        drawBarChart(graphics, playersX, playersY, half == contentWidth ? contentWidth : contentWidth - half - 4, "Joueurs connectés (7 jours)", players, labels, 0xFF8FC8FF, 0xFFFFFFFF);
        // Each chart is 64 px plus a 6 px gap; the peak-hours chart goes 70 px below the players
        // chart when stacked, or below the pair.
        int peakY = (half == contentWidth ? playersY : y) + 70;
        JsonArray peakHours = stats.has("peak") ? stats.getAsJsonArray("peak") : new JsonArray();
        // peak hours: average per hour, the current Paris hour highlighted
        long[] hours = new long[24];
        String[] hourLabels = new String[24];
        int maxHour = 0;
        for (int index = 0; index < 24; index++) {
            if (index < peakHours.size()) {
                // Averages are scaled by 10 and rounded so a fractional average still sets the bar
                // height (2.34 becomes 23); maxHour keeps the first hour with the highest value.
                hours[index] = Math.round(peakHours.get(index).getAsDouble() * 10);
                if (hours[index] > hours[maxHour]) {
                    maxHour = index;
                }
            }
            // Only every third hour is labelled, to keep 24 labels from crowding.
            hourLabels[index] = index % 3 == 0 ? index + "h" : "";
        }
        // The current Paris hour is passed as the highlight index, so that hour's bar stands out.
        int parisHour = LocalTime.now(ZoneId.of("Europe/Paris")).getHour();
        // The busiest hour is named only when some hour has a value above zero.
        drawBarChart(graphics, contentX, peakY, contentWidth, "Heures de pointe (moyenne des 7 derniers jours)" + (hours[maxHour] > 0 ? " · le plus de monde vers " + maxHour + "h" : ""), hours, hourLabels, 0xFFFFC23D, parisHour);
        // The 64 px chart plus a 12 px gap.
        return peakY + 76;
    }

    // bar chart 64 px high; highlights the bar at the given index, or the last one when negative
    public void drawBarChart(GuiGraphicsExtractor graphics, int x, int y, int width, String title, long[] values, String[] labels, int barColor, int highlightIndex) {
        Palette theme = currentTheme();
        int chartH = 64;
        drawPanel(graphics, x, y, width, chartH, theme.panelColor);
        drawText(graphics, ellipsize(title, width - 12), x + 6, y + 4, theme.mutedTextColor);
        // With no values only the panel and title are drawn.
        int n = values.length;
        if (n == 0) {
            return;
        }
        // max starts at 1 so all-zero data cannot divide by zero.
        long max = 1;
        for (long value : values) {
            max = Math.max(max, value);
        }
        // Bars share the inner width evenly with a 2 px minimum; 300 px and 24 hours give 12 px
        // slots.
        int barW = Math.max(2, (width - 12) / n);
        int barMax = 30;
        int baseY = y + chartH - 12;
        int highlight = highlightIndex < 0 ? n - 1 : highlightIndex;
        for (int index = 0; index < n; index++) {
            // Non-positive values draw a 1 px stub; others scale to 30 px against the maximum with
            // a 2 px floor, so 5 of 20 gives 7 px.
            int barH = values[index] <= 0 ? 1 : Math.max(2, (int) (barMax * (double) values[index] / max));
            int barX = x + 6 + index * barW;
            // A fifth of the slot is left empty on each side, with at least 1 px of bar: a 12 px
            // slot gives an 8 px bar; bars that are not highlighted use alpha 140.
            graphics.fill(barX + Math.max(0, barW / 5), baseY - barH, barX + Math.max(0, barW / 5) + Math.max(1, barW - 2 * Math.max(0, barW / 5)), baseY, index == highlight ? barColor : Palette.withAlpha(barColor, 140));
            if (labels[index] != null && !labels[index].isEmpty()) {
                graphics.pose().pushMatrix();
                // Labels are drawn at 0.7 scale and centred in the slot by their scaled width.
                graphics.pose().translate(x + 6 + index * barW + (barW - font.width(labels[index]) * 0.7f) / 2f, baseY + 2);
                graphics.pose().scale(0.7f, 0.7f);
                graphics.text(font, labels[index], 0, 0, index == highlight ? theme.textColor : theme.mutedTextColor, false);
                graphics.pose().popMatrix();
            }
        }
    }

    // your own stats and records
    public int drawPersonalStats(GuiGraphicsExtractor graphics, int y, JsonObject stats) {
        Palette theme = currentTheme();
        JsonObject me = jsonObject(stats, "me");
        // Without a "me" block nothing is drawn and y comes back unchanged.
        if (me == null) {
            return y;
        }
        drawComponent(graphics, Component.literal("Toi").withStyle(ChatFormatting.BOLD), contentX, y + 2, theme.textColor);
        y += 14;
        // weekly rank card
        long rank = jsonLong(me, "place");
        long total = jsonLong(me, "of");
        // The rank card needs both a positive place and a positive total.
        if (rank > 0 && total > 0) {
            y = drawRankCard(graphics, y, rank, total);
        }
        // "share" is a fraction; at 10% or more no decimals are shown, below that one, with a
        // decimal comma: 0.0437 gives "4,4 %".
        double sharePct = jsonDouble(me, "share") * 100D;
        String shareText = String.format(java.util.Locale.ROOT, sharePct >= 10 ? "%.0f %%" : "%.1f %%", sharePct).replace('.', ',');
        String bestDate = jsonString(me, "bestDayDate");
        // The best-day date is shown only when it is present and the best day is non-zero.
        String bestDateText = bestDate.isEmpty() || jsonLong(me, "bestDay") == 0 ? "" : formatDateFr(bestDate);
        double bestEff = jsonDouble(me, "bestPerHour");
        y = drawSectionHeader(graphics, y, "Cette semaine", 0xFF5AE16E);
        // InfoRow arguments are icon key, label, value, sub badge, record flag and bar fraction,
        // where -1 means no bar; the share card's bar is the share capped at 1.
        y = drawStatCards(graphics, y, new HubBase.InfoRow[] { new HubBase.InfoRow("pickaxe", "Blocs minés", formatCountM(jsonLong(me, "week")), "", false, -1),
                new HubBase.InfoRow("art:ic_temps", "Temps de jeu", formatHours(jsonDouble(me, "weekHours")), "", false, -1),
                new HubBase.InfoRow("coin", "Argent en minant", AmountFormat.formatCompact(jsonDouble(me, "weekEarn")), "", false, -1),
                new HubBase.InfoRow("trophy", "Part du défi", shareText, "du mod", false, (float) Math.min(1, sharePct / 100)) });
        y = drawSectionHeader(graphics, y, "Tes records", 0xFFFFD650);
        // Record cards pass true, so drawStatCards outlines them and uses the gold value colour.
        y = drawStatCards(graphics, y, new HubBase.InfoRow[] { new HubBase.InfoRow("star", "Meilleur jour", formatCountM(jsonLong(me, "bestDay")), bestDateText, true, -1),
                new HubBase.InfoRow("art:ic_temps", "Plus longue journée", formatHours(jsonDouble(me, "bestHours")), "de jeu", true, -1),
                new HubBase.InfoRow("coin", "Meilleur argent / h", bestEff > 0 ? AmountFormat.formatCompact(bestEff) : "—", bestEff > 0 ? "par heure" : "", true, -1) });
        y = drawSectionHeader(graphics, y, "Depuis le début", 0xFF5AD2F0);
        y = drawStatCards(graphics, y, new HubBase.InfoRow[] { new HubBase.InfoRow("pickaxe", "Blocs minés", formatCountM(jsonLong(me, "allBlocks")), "", false, -1),
                new HubBase.InfoRow("art:ic_temps", "Temps de jeu", jsonLong(me, "allHours") + " h", "", false, -1) });
        // last 30 days as daily bars
        return drawDailyBars(graphics, y + 2, me.has("series") ? me.getAsJsonArray("series") : new JsonArray());
    }

    public static String formatHours(double hours) {
        // Uses Java's default double text with a comma: 12.5 gives "12,5 h" and 3.0 gives "3,0 h".
        return String.valueOf(hours).replace('.', ',') + " h";
    }

    public static String formatCountM(long value) {
        // From one million, two decimals in French format with ",00M" trimmed: 2000000 gives "2M"
        // and 1234567 gives "1,23M"; smaller values go to formatCount.
        return value >= 1000000 ? String.format(java.util.Locale.FRANCE, "%.2fM", value / 1000000D).replace(",00M", "M") : formatCount(value);
    }

    // ---- layout helpers (stats tab) ----

    // icon: "art:" keys from the art textures, the others from the idle icons, scaled to size
    public void drawIcon(GuiGraphicsExtractor graphics, String key, int x, int y, int size) {
        // "art:" keys lose the prefix and gain "_s", drawn from a 32×32 texture at the given size;
        // other keys are 16 px textures scaled by size / 16.
        if (key.startsWith("art:")) {
            UiHelper.drawTexture(graphics, key.substring(4) + "_s", x, y, size, size, 32, 32);
        } else {
            graphics.pose().pushMatrix();
            graphics.pose().translate(x, y);
            graphics.pose().scale(size / 16f, size / 16f);
            graphics.blit(RenderPipelines.GUI_TEXTURED, IdleMine.textureFor(key), 0, 0, 0, 0, 16, 16, 16, 16);
            graphics.pose().popMatrix();
        }
    }

    // text drawn at a scale
    public void drawScaledText(GuiGraphicsExtractor graphics, String text, int x, int y, int color, float scale) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        // The shadow follows the current theme's textShadow setting.
        graphics.text(font, text, 0, 0, color, currentTheme().textShadow);
        graphics.pose().popMatrix();
    }

    // 1px border around a rect
    public void drawOutline(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color) {
        // Four 1 px fills, top, bottom, left and right; the corners are covered twice.
        graphics.fill(x, y, x + width, y + 1, color);
        graphics.fill(x, y + height - 1, x + width, y + height, color);
        graphics.fill(x, y, x + 1, y + height, color);
        graphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    // rank card: place, percentile and a progress bar toward #1
    public int drawRankCard(GuiGraphicsExtractor graphics, int y, long rank, long total) {
        Palette theme = currentTheme();
        int cardH = 42;
        int x = contentX;
        int width = contentWidth;
        drawPanel(graphics, x, y, width, cardH, theme.panelColor);
        graphics.fill(x, y + 1, x + 2, y + cardH - 1, 0xFF5AD2F0);
        UiHelper.drawTexture(graphics, "ic_classement_s", x + 8, y + 9, 24, 24, 32, 32);
        drawText(graphics, "Ta place cette semaine", x + 40, y + 5, theme.mutedTextColor);
        String big = "#" + rank;
        drawScaledText(graphics, big, x + 40, y + 17, 0xFF5AD2F0, 2f);
        // The rank is drawn at 2× scale, so its width is doubled to place "sur total" 5 px after
        // it.
        drawText(graphics, "sur " + total, x + 40 + font.width(big) * 2 + 5, y + 24, theme.textColor);
        // progress bar toward #1 (left = last place, right = #1), hidden on narrow panels
        int barX = x + Math.max(150, width * 2 / 5);
        int barW = x + width - 10 - barX;
        if (barW >= 60) {
            // Percentile is rank / total as a rounded percent with a floor of 1: place 12 of 400
            // gives 3, shown as "Top 3 %"; nothing is shown above 50.
            long percentile = Math.max(1, Math.round(rank * 100D / total));
            if (percentile <= 50) {
                drawText(graphics, "Top " + percentile + " % des mineurs du mod", barX, y + 6, 0xFFFFD75A);
            }
            // First place fills the bar and last place leaves it empty; 12 of 400 gives 1 - 11/399
            // ≈ 0.97, and a total of 1 or less counts as full.
            float ratio = total <= 1 ? 1f : 1f - (rank - 1f) / (total - 1f);
            int filled = Math.round(barW * Math.clamp(ratio, 0f, 1f));
            graphics.fill(barX, y + 19, barX + barW, y + 24, 0xFF1E181C);
            graphics.fill(barX, y + 19, barX + filled, y + 24, 0xFF5AD2F0);
            // marker at your position on the track
            graphics.fill(barX + filled - 1, y + 16, barX + filled + 1, y + 27, 0xFFFAF2E6);
            // The track's left end is labelled with the last place and its right end with #1.
            drawText(graphics, "#" + total, barX, y + 30, theme.mutedTextColor);
            drawText(graphics, "#1", barX + barW - font.width("#1"), y + 30, theme.mutedTextColor);
        }
        return y + cardH + 6;
    }

    // section label: left accent bar + title
    public int drawSectionHeader(GuiGraphicsExtractor graphics, int y, String title, int color) {
        // A 7 px accent bar beside the title; the header takes 12 px.
        graphics.fill(contentX, y + 1, contentX + 2, y + 8, color);
        drawText(graphics, title, contentX + 6, y, color);
        return y + 12;
    }

    // responsive grid of stat cards with outlined highlights for records
    public int drawStatCards(GuiGraphicsExtractor graphics, int y, HubBase.InfoRow[] cards) {
        Palette theme = currentTheme();
        int count = cards.length;
        int gap = 4;
        int cardH = 42;
        // Below 300 px at most two columns, otherwise all cards in one row; 3 cards at 280 px give
        // 2 columns and 2 rows.
        int columns = contentWidth < 300 ? Math.min(count, 2) : count;
        int cardW = (contentWidth - gap * (columns - 1)) / columns;
        for (int index = 0; index < count; index++) {
            HubBase.InfoRow card = cards[index];
            int x = contentX + (index % columns) * (cardW + gap);
            int cardY = y + (index / columns) * (cardH + gap);
            drawPanel(graphics, x, cardY, cardW, cardH, theme.panelColor);
            if (card.record()) {
                drawOutline(graphics, x, cardY, cardW, cardH, 0xFF96762A);
            }
            drawIcon(graphics, card.icon(), x + 5, cardY + 4, 16);
            drawText(graphics, ellipsize(card.label(), cardW - 28), x + 24, cardY + 8, theme.mutedTextColor);
            // the value takes the 2x slot, the badge hugs the right edge (y+29);
            // the value falls back to scale 1 when it cannot fit beside the badge
            int color = card.record() ? 0xFFFFD650 : theme.textColor;
            int badgeW = card.sub().isEmpty() ? 0 : font.width(card.sub()) + 8;
            // The value is drawn at 2× only when twice its width fits beside the badge; otherwise
            // it drops to normal size, ellipsized to the card.
            if (font.width(card.value()) * 2 <= cardW - 12 - badgeW) {
                drawScaledText(graphics, card.value(), x + 6, cardY + 22, color, 2f);
            } else {
                drawText(graphics, ellipsize(card.value(), cardW - 12), x + 6, cardY + 26, color);
            }
            if (badgeW > 0) {
                drawText(graphics, card.sub(), x + cardW - badgeW + 3, cardY + 29, 0xFF8A7A76);
            }
            // A bar of 0 or more adds a 2 px track along the bottom; the fill has at least 1 px,
            // so a zero share still shows.
            if (card.bar() >= 0) {
                graphics.fill(x + 6, cardY + cardH - 4, x + cardW - 6, cardY + cardH - 2, 0xFF1E181C);
                graphics.fill(x + 6, cardY + cardH - 4, x + 6 + Math.max(1, Math.round((cardW - 12) * card.bar())), cardY + cardH - 2, 0xFF5AE16E);
            }
        }
        return y + ((count + columns - 1) / columns) * (cardH + gap) + 4;
    }

    /**
     * Draws one bar per series entry, scaled to the largest value, with guide lines, a peak label
     * and sparse date labels; it returns y past the 88 px panel plus 6 px, with or without data.
     */
    public int drawDailyBars(GuiGraphicsExtractor graphics, int y, JsonArray series) {
        Palette theme = currentTheme();
        int chartH = 88;
        int x = contentX;
        int width = contentWidth;
        drawPanel(graphics, x, y, width, chartH, theme.panelColor);
        drawText(graphics, "Tes blocs minés · 30 derniers jours", x + 6, y + 5, theme.mutedTextColor);
        // An empty series leaves just the panel and title.
        int n = series.size();
        if (n == 0) {
            return y + chartH + 6;
        }
        long[] values = new long[n];
        // max starts at 1 to avoid dividing by zero; hotIndex keeps the first day with the highest
        // value.
        long max = 1;
        int hotIndex = 0;
        for (int index = 0; index < n; index++) {
            values[index] = jsonLong(series.get(index).getAsJsonObject(), "b");
            if (values[index] > max) {
                max = values[index];
            }
            if (values[index] > values[hotIndex]) {
                hotIndex = index;
            }
        }
        int left = x + 8;
        // Slots share the inner width with a 2 px minimum; 316 px and 30 days give 10 px slots,
        // each bar 2 px narrower.
        int slot = Math.max(2, (width - 16) / n);
        int top = y + 26;
        int baseY = y + chartH - 13;
        // 4 horizontal guides for readability
        for (int line = 0; line < 4; line++) {
            // Guides at 0, 1/3, 2/3 and the full height of the bar area, which is 88 - 13 - 26 =
            // 49 px.
            int lineY = top + line * (baseY - top) / 3;
            graphics.fill(left, lineY, left + slot * n, lineY + 1, 0x22FFFFFF);
        }
        for (int index = 0; index < n; index++) {
            int bx = left + index * slot + 1;
            int bw = Math.max(1, slot - 2);
            // Days with no blocks get a faint 1 px line at the base instead of a bar.
            if (values[index] <= 0) {
                graphics.fill(bx, baseY - 1, bx + bw, baseY, 0x55A05A28);
                continue;
            }
            int h = Math.max(2, (int) ((baseY - top) * (double) values[index] / max));
            // the most recent day gets its own colour
            int color = index == n - 1 ? 0xFFFF8C1E : 0xFFAA5A23;
            graphics.fill(bx, baseY - h, bx + bw, baseY, color);
            // A lighter 1 px cap on top of each bar.
            graphics.fill(bx, baseY - h, bx + bw, baseY - h + 1, 0xFFFFBE6E);
        }
        // the peak value, written above its bar
        if (values[hotIndex] > 0) {
            String peak = formatCount(values[hotIndex]);
            int peakH = Math.max(2, (int) ((baseY - top) * (double) values[hotIndex] / max));
            // The peak label is centred over its bar and clamped to stay inside the panel edges.
            drawText(graphics, peak, Math.clamp(left + hotIndex * slot + slot / 2 - font.width(peak) / 2, x + 4, x + width - 4 - font.width(peak)), baseY - peakH - 10, 0xFFFFD650);
        }
        // date labels every 7 days and under the last day, skipping ones too close to it
        for (int index = 0; index < n; index++) {
            // Labels go on every seventh day and on the last day.
            if ((index % 7 != 0) && index != n - 1) {
                continue;
            }
            // A weekly label within three days of the last one is dropped; with 30 days, index 28
            // is dropped and labels fall on 0, 7, 14, 21 and 29.
            if (index != n - 1 && n - 1 - index < 4) {
                continue;
            }
            String label = formatDateFr(jsonString(series.get(index).getAsJsonObject(), "day"));
            // The x position is capped so the last label cannot run past the right edge.
            drawText(graphics, label, Math.min(left + index * slot, x + width - 6 - font.width(label)), baseY + 3, index == n - 1 ? theme.textColor : theme.mutedTextColor);
        }
        return y + chartH + 6;
    }

    // --- Top blocs ---
    public void renderTopBlocks(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        Palette theme = currentTheme();
        int clipTop = panelY + headerHeight + 8;
        int clipBottom = panelY + panelHeight - 6;
        int areasBefore = clickAreas.size();
        graphics.enableScissor(contentX, clipTop - 2, contentX + contentWidth, clipBottom);
        int y = clipTop - listScroll;
        int scrollTop = y;

        drawComponent(graphics, Component.literal("Top blocs minés").withStyle(ChatFormatting.BOLD), contentX, y, theme.textColor);
        y += 13;
        if (!GuildStats.isActive()) {
            y += drawWrapped(graphics, "Tes blocs ne comptent que connecté au serveur Zalsato.", contentX, y, contentWidth, theme.mutedTextColor, 0) + 4;
        }
        // Today's tile adds the player's current rank only when blockRankNow is positive.
        String[][] blockStats = { { "Aujourd'hui", GuildStats.formatNumber(GuildStats.blocksToday()) + (GuildStats.blockRankNow() > 0 ? "  #" + GuildStats.blockRankNow() : "") }, { "Cette semaine", GuildStats.formatNumber(GuildStats.blocksThisWeek()) },
                { "Meilleure journée", GuildStats.formatNumber(GuildStats.peakDaily(0)) } };
        y = drawTiles(graphics, y, blockStats);
        y = drawWeekBars(graphics, y, 0, "Blocs minés (7 derniers jours)", 0xFF5AC8FF);
        // The caption sits at the left on the same row as the right-aligned period toggle.
        drawText(graphics, "Tous les joueurs du mod", contentX, y + 4, theme.mutedTextColor);
        // topBlocksWeekly holds the day/week choice for this tab. false means day, and the refresh
        // lambda reads it when clicked.
        int rankTop = drawPeriodToggle(graphics, mouseX, mouseY, y, topBlocksWeekly, value -> topBlocksWeekly = value,
                () -> GuildStats.rankingFor("blocks", topBlocksWeekly ? "week" : "day", true));
        // Uses the full list without a podium, so every row, including the top three, appears in
        // the list.
        y = drawRanking(graphics, rankTop, GuildStats.rankingFor("blocks", topBlocksWeekly ? "week" : "day", false), "blocks", GuildStats.isFetching("blocks", topBlocksWeekly ? "week" : "day"));
        // The reset note follows the chosen period; the day version names the Paris time zone.
        y += drawWrapped(graphics, "Tous les blocs cassés par ta pioche, zone comprise (3×3, 3×5×3…), seulement sur Zalsato." + (topBlocksWeekly ? " Semaine du lundi au dimanche." : " Remise à zéro à minuit (heure de Paris)."), contentX, y, contentWidth, theme.mutedTextColor, 0) + 6;
        y = drawFooterNote(graphics, y);
        graphics.disableScissor();
        drawScrollbar(graphics, areasBefore, clipTop, clipBottom, y - scrollTop);
    }

    // Day/Week switch and refresh button, right-aligned
    public int drawPeriodToggle(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int y, boolean isWeek, Consumer<Boolean> setWeek, Runnable refresh) {
        // Buttons are laid out right to left: Actualiser (70 px), Semaine (60 px), Jour (40 px), 3
        // px apart, 176 px in all.
        int right = contentX + contentWidth;
        int x = right - 70;
        drawButton(graphics, x, y, 70, 15, "Actualiser", isInside(mouseX, mouseY, x, y, 70, 15), false, refresh, clickAreas);
        x -= 63;
        drawButton(graphics, x, y, 60, 15, "Semaine", isInside(mouseX, mouseY, x, y, 60, 15), isWeek, () -> setWeek.accept(true), clickAreas);
        x -= 43;
        drawButton(graphics, x, y, 40, 15, "Jour", isInside(mouseX, mouseY, x, y, 40, 15), !isWeek, () -> setWeek.accept(false), clickAreas);
        // The 15 px buttons plus a 6 px gap.
        return y + 21;
    }

    // label/value tiles in a responsive grid, returns the y just below them
    public int drawTiles(GuiGraphicsExtractor graphics, int y, String[][] tiles) {
        // Passing the tile count as maxColumns puts every tile in one row unless the panel is
        // narrow.
        return drawTilesLimited(graphics, y, tiles, tiles.length);
    }

    public int drawTilesLimited(GuiGraphicsExtractor graphics, int y, String[][] tiles, int maxColumns) {
        Palette theme = currentTheme();
        int count = tiles.length;
        int gap = 4;
        // two columns on narrow panels
        int columns = contentWidth < 300 ? 2 : Math.min(count, maxColumns);
        int tileW = (contentWidth - gap * (columns - 1)) / columns;
        for (int index = 0; index < count; index++) {
            int x = contentX + (index % columns) * (tileW + gap);
            int tileY = y + (index / columns) * 34;
            drawPanel(graphics, x, tileY, tileW, 30, theme.panelColor);
            drawText(graphics, font.plainSubstrByWidth(tiles[index][0], tileW - 8), x + 5, tileY + 4, theme.mutedTextColor);
            drawComponent(graphics, Component.literal(font.plainSubstrByWidth(tiles[index][1], tileW - 8)).withStyle(ChatFormatting.BOLD), x + 5, tileY + 16, theme.textColor);
        }
        // Rows are rounded up, plus a 4 px gap after the grid.
        return y + ((count + columns - 1) / columns) * 34 + 4;
    }

    // icon + value cards (one row on wide panels)
    public int drawIconTiles(GuiGraphicsExtractor graphics, int y, String[][] tiles, String[] icons, int[] accents) {
        Palette theme = currentTheme();
        int count = tiles.length;
        int gap = 4;
        // From 300 px every tile shares one row, below that two columns; tiles are 32 px tall on a
        // 36 px pitch.
        int columns = contentWidth >= 300 ? count : 2;
        int tileW = (contentWidth - gap * (columns - 1)) / columns;
        for (int index = 0; index < count; index++) {
            int x = contentX + (index % columns) * (tileW + gap);
            int tileY = y + (index / columns) * 36;
            drawPanel(graphics, x, tileY, tileW, 32, theme.panelColor);
            graphics.fill(x, tileY, x + 2, tileY + 32, accents[index]);
            // Icons are drawn through IdleMine.drawIcon, not this class's drawIcon, so "art:" keys
            // are not handled here.
            IdleMine.drawIcon(graphics, icons[index], x + 6, tileY + 8, 16);
            drawText(graphics, font.plainSubstrByWidth(tiles[index][0], tileW - 30), x + 26, tileY + 5, theme.mutedTextColor);
            drawComponent(graphics, Component.literal(font.plainSubstrByWidth(tiles[index][1], tileW - 30)).withStyle(ChatFormatting.BOLD), x + 26, tileY + 17, accents[index]);
        }
        return y + ((count + columns - 1) / columns) * 36 + 4;
    }

    // bar chart: 7 bars for the last 7 days (index 6 = today, highlighted); valueIndex
    // picks the value of each day (0 = blocks, 1 = guild points)
    public int drawWeekBars(GuiGraphicsExtractor graphics, int y, int valueIndex, String title, int color) {
        Palette theme = currentTheme();
        // The loop reads indices 0 to 6, so recentDays must return at least seven entries, each
        // with a value at valueIndex.
        List<long[]> days = GuildStats.recentDays();
        long max = 1;
        for (long[] day : days) {
            max = Math.max(max, day[valueIndex]);
        }
        int chartH = 62;
        drawPanel(graphics, contentX, y, contentWidth, chartH, theme.panelColor);
        drawText(graphics, title, contentX + 6, y + 4, theme.mutedTextColor);
        // Seven equal slots across the inner width.
        int barW = (contentWidth - 12) / 7;
        int barMax = 30;
        int baseY = y + chartH - 12;
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Paris"));
        String[] names = { "lun", "mar", "mer", "jeu", "ven", "sam", "dim" };
        for (int index = 0; index < 7; index++) {
            long value = days.get(index)[valueIndex];
            int barH = value <= 0 ? 1 : Math.max(2, (int) (barMax * (double) value / max));
            // Each bar starts a quarter into its slot and is half the slot wide, with a 4 px
            // minimum; index 6 is fully opaque, the others use alpha 150.
            int barX = contentX + 6 + index * barW + barW / 4;
            graphics.fill(barX, baseY - barH, barX + Math.max(4, barW / 2), baseY, index == 6 ? color : Palette.withAlpha(color, 150));
            // Index 6 is today in Paris and index 0 is six days earlier, so the weekday names
            // shift with the current date.
            String name = names[today.minusDays(6 - index).getDayOfWeek().getValue() - 1];
            int labelX = contentX + 6 + index * barW + (barW - font.width(name)) / 2;
            drawText(graphics, name, labelX, baseY + 2, index == 6 ? theme.textColor : theme.mutedTextColor);
            // The count is drawn at 0.6 scale 6 px above the bar, only for positive values.
            if (value > 0) {
                String label = formatCount(value);
                graphics.pose().pushMatrix();
                graphics.pose().translate(contentX + 6 + index * barW + (barW - font.width(label) * 0.6f) / 2f, baseY - barH - 6);
                graphics.pose().scale(0.6f, 0.6f);
                graphics.text(font, label, 0, 0, theme.mutedTextColor, false);
                graphics.pose().popMatrix();
            }
        }
        return y + chartH + 6;
    }

    public static String formatCount(long value) {
        // From one million, one decimal in French format: 1500000 gives "1,5M".
        if (value >= 1000000) {
            return String.format(java.util.Locale.FRANCE, "%.1fM", value / 1000000D);
        }
        // From ten thousand, whole thousands truncated: 12999 gives "12k"; smaller and negative
        // values print as they are.
        if (value >= 10000) {
            return (value / 1000) + "k";
        }
        return String.valueOf(value);
    }

    // full ranked list, no rows skipped
    public int drawRanking(GuiGraphicsExtractor graphics, int y, GuildStats.TopPage page, String metric, boolean loading) {
        // Skip 0 lists every row from #1; renderTopBlocks uses it because that tab draws no
        // podium.
        return drawRankingList(graphics, y, page, metric, loading, 0);
    }

    // podium: 2nd / 1st / 3rd steps (silver, gold, bronze)
    public int drawPodium(GuiGraphicsExtractor graphics, int y, GuildStats.TopPage page, String metric) {
        // With fewer than three rows no podium is drawn and y comes back unchanged;
        // renderGuildTab's skip test matches this.
        if (page == null || page.rows().size() < 3) {
            return y;
        }
        Palette theme = currentTheme();
        // Slots run left to right: slot 0 shows row 1 (2nd), slot 1 row 0 (1st), slot 2 row 2
        // (3rd), with step heights and medal colours indexed by slot.
        int[] step = { 1, 0, 2 };
        int[] stepH = { 30, 42, 24 };
        int[] medals = { 0xFFD8D8E0, 0xFFFFD75A, 0xFFE0A060 };
        // Blocks are at most 130 px wide and centred with two 4 px gaps.
        int blockW = Math.min(130, (contentWidth - 16) / 3);
        int startX = contentX + (contentWidth - 3 * blockW - 8) / 2;
        // The base leaves 28 px for the name and value above the tallest 42 px step.
        int base = y + 28 + 42;
        for (int slot = 0; slot < 3; slot++) {
            GuildStats.TopRow row = page.rows().get(step[slot]);
            int h = stepH[slot];
            int x = startX + slot * (blockW + 4);
            int color = medals[slot];
            drawPanel(graphics, x, base - h, blockW, h, Palette.mix(theme.panelColor, color, 0.18f));
            graphics.fill(x, base - h, x + blockW, base - h + 2, color);
            String place = "#" + (step[slot] + 1);
            drawComponent(graphics, Component.literal(place).withStyle(ChatFormatting.BOLD), x + blockW / 2 - font.width(place) / 2, base - h + 6, color);
            String name = ellipsize(row.name(), blockW - 4);
            // The name is 22 px and the value 11 px above the top of its step.
            drawText(graphics, name, x + blockW / 2 - font.width(name) / 2, base - h - 22, theme.textColor);
            // The blocks metric shows a block count; every other metric shows guild points.
            String value = metric.equals("blocks") ? formatCount(row.blocks()) + " blocs" : "+" + GuildStats.formatNumber(row.gpts());
            drawText(graphics, value, x + blockW / 2 - font.width(value) / 2, base - h - 11, color);
        }
        return base + 6;
    }

    // ranking rows (#rank, trophy for the top 3, name, value), your own entry
    // (guilds: your guild) appended when outside the list, yourself highlighted
    public int drawRankingList(GuiGraphicsExtractor graphics, int y, GuildStats.TopPage page, String metric, boolean loading, int skip) {
        Palette theme = currentTheme();
        String mine = minecraft.getUser() == null ? "" : minecraft.getUser().getName();
        String guild = GuildStats.guild();
        if (page == null || page.rows().isEmpty()) {
            // A null page, or an empty page while loading, shows "Chargement…"; an empty page
            // otherwise shows its error or an "empty ranking" line.
            return y + (drawWrapped(graphics, page == null || loading && page.rows().isEmpty() ? "Chargement…" : page.error() != null ? page.error() : "Personne dans ce classement pour l'instant.", contentX, y, contentWidth, theme.mutedTextColor, 0) + 6);
        }
        // Skipped rows still advance rank, so after a three-row skip the list starts at #4.
        int rank = 1;
        boolean guildMetric = metric.equals("guilds");
        for (GuildStats.TopRow row : page.rows()) {
            if (rank <= skip) {
                rank++;
                continue;
            }
            // On the guild metric the row matches the player's guild; otherwise it matches the
            // player's name, ignoring case.
            boolean me = guildMetric ? guild != null && row.name().equalsIgnoreCase(guild) : row.name().equalsIgnoreCase(mine);
            drawPanel(graphics, contentX, y, contentWidth, 18, me ? Palette.mix(theme.panelColor, Palette.accentColor(), 0.25f) : theme.panelColor);
            int rankColor = rank == 1 ? 0xFFFFD75A : rank == 2 ? 0xFFD8D8E0 : rank == 3 ? 0xFFE0A060 : theme.mutedTextColor;
            drawText(graphics, "#" + rank, contentX + 6, y + 5, rankColor);
            if (rank <= 3) {
                IdleMine.drawIcon(graphics, "trophy", contentX + 26, y + 3, 11);
            }
            drawText(graphics, row.name(), contentX + 42, y + 5, me ? 0xFFFFFFFF : theme.textColor);
            // after the name: member count (guilds) or the player's guild
            String sub = guildMetric ? row.members() + " membre" + (row.members() > 1 ? "s" : "") : metric.equals("members") || row.guild().isEmpty() ? "" : row.guild();
            if (!sub.isEmpty()) {
                drawText(graphics, sub, contentX + 42 + font.width(row.name()) + 8, y + 5, theme.mutedTextColor);
            }
            String stat = metric.equals("blocks") ? GuildStats.formatNumber(row.blocks()) + " blocs" : "+" + GuildStats.formatNumber(row.gpts()) + " pts";
            drawText(graphics, stat, contentX + contentWidth - 8 - font.width(stat), y + 5, theme.mutedTextColor);
            y += 20;
            rank++;
        }
        // The player's own entry is appended when their place is beyond the rows listed; a place
        // of 0 on a non-guild metric shows a "not ranked yet" line instead.
        if (page.place() > page.rows().size() && page.mine() != null) {
            String stat = metric.equals("blocks") ? GuildStats.formatNumber(page.mine().blocks()) + " blocs" : "+" + GuildStats.formatNumber(page.mine().gpts()) + " pts";
            drawPanel(graphics, contentX, y, contentWidth, 18, Palette.mix(theme.panelColor, Palette.accentColor(), 0.3f));
            // OR with 0xFF000000 makes the accent stripe fully opaque whatever alpha the accent
            // colour has.
            graphics.fill(contentX, y, contentX + 2, y + 18, 0xFF000000 | Palette.accentColor() & 0xFFFFFF);
            drawText(graphics, "#" + page.place(), contentX + 6, y + 5, Palette.accentColor());
            drawText(graphics, guildMetric ? "Ta guilde" : "Toi", contentX + 42, y + 5, 0xFFFFFFFF);
            drawText(graphics, stat, contentX + contentWidth - 8 - font.width(stat), y + 5, Palette.accentColor());
            y += 20;
        } else if (page.place() == 0 && !guildMetric) {
            drawText(graphics, "Tu n'es pas encore dans ce classement.", contentX, y + 3, theme.mutedTextColor);
            y += 14;
        }
        return y + 4;
    }

}
