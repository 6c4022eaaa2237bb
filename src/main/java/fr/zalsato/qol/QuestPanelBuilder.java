/*
 * Turns the objective list from the latest QuestTracker refresh into two views: rows for the HUD
 * panel and chat lines that can carry a progress bar. Both builders read QuestTracker.getQuests()
 * when called and leave tracker state unchanged, so they only show what the last refresh found.
 * Each objective is drawn by its state: still to reveal, finished, waiting, or in progress. A
 * yellow footer is added when any entry has DOUBLON status. Panel bands for objectives in progress
 * take their tint from a glyph in the objective text.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.features.IdleMine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Builds the Quests panel rows for the HUD (see {@link InfoPanel}) and the
 * same objectives as chat lines.
 */
public class QuestPanelBuilder {

    private static final int PANEL_MAX_ROWS = 4;

    private static final int REFRESH_TICKS = 10;

    private static final int BAR_HEIGHT = 3;

    /** Rows of the "Quêtes" panel. */
    public static List<InfoPanel.Line> buildPanelLines() {
        List<InfoPanel.Line> rows = new ArrayList<>();
        List<QuestTracker.QuestEntry> presented = QuestTracker.getQuests();
        // The count skips entries still to be revealed. "Unrecognised" entries (target -1,
        // needsActivation false) are counted but never finished, because finished() needs target >
        // 0.
        int tracked = 0;
        int finished = 0;
        for (QuestTracker.QuestEntry entry : presented) {
            if (entry.quest().needsActivation()) continue;
            tracked++;
            if (entry.quest().finished()) finished++;
        }
        MutableComponent header = Component.literal("Quêtes")
            .withColor(0xFFCC33);
        // With nothing counted, the header is just "Quêtes". Example: 1 of 3 gives "· 1 finie sur
        // 3", and 2 of 3 gives "· 2 finies sur 3".
        if (tracked > 0) {
            header.append(Component.literal(
                " · " + finished + " finie" + (finished > 1 ? "s" : "")
                    + " sur " + tracked).withStyle(ChatFormatting.GRAY));
        }
        // The header row always comes first, so the list returned is never empty, even without
        // scrolls.
        rows.add(InfoPanel.Line.icon(IdleMine.textureFor("mod_quetes"), 16, header));
        if (presented.isEmpty()) {
            rows.add(InfoPanel.Line.of(Component.literal("Aucun parchemin dans l'inventaire.")
                .withStyle(ChatFormatting.GRAY)));
            return rows;
        }
        // Only DOUBLON sets this flag. ACTIF and EN_ATTENTE duplicates already show which scroll
        // advances.
        boolean anyMerged = false;
        for (QuestTracker.QuestEntry entry : presented) {
            QuestTracker.QuestInfo quest = entry.quest();
            // The flag is set before the state checks, so a DOUBLON entry in any branch still
            // triggers the footer.
            if (entry.status() == QuestTracker.QuestStatus.DOUBLON) anyMerged = true;
            if (quest.needsActivation()) {
                rows.add(InfoPanel.Line.of(Component.literal("📜 ").withStyle(ChatFormatting.YELLOW)
                    .append(quest.text().copy())
                    .append(Component.literal(" · clic droit pour révéler")
                        .withStyle(ChatFormatting.YELLOW))));
            } else if (quest.finished()) {
                rows.add(InfoPanel.Line.of(Component.literal("✔ ").withStyle(ChatFormatting.GREEN)
                    .append(quest.text().copy())
                    .append(Component.literal("  fini").withStyle(ChatFormatting.GREEN))));
            } else if (entry.status() == QuestTracker.QuestStatus.EN_ATTENTE) {
                // Waiting objectives are flattened to plain text with getString(), so all of their
                // original colours give way to dark gray.
                rows.add(InfoPanel.Line.of(Component.literal("⏸ " + quest.text().getString() + " · en attente")
                    .withStyle(ChatFormatting.DARK_GRAY)));
            } else {
                // Band tinted with the objective's color, plus the remaining
                // amount and a progress bar when the goal is known.
                MutableComponent line = quest.text().copy();
                int tint = pickColor(quest.text().getString());
                if (quest.target() > 0) {
                    // This branch is reached only when the objective is unfinished, so with target
                    // > 0, done is below target. Example: 1500 of 4000 leaves 2500, shown as
                    // "reste 2 500".
                    int remaining = quest.target() - quest.done(); 
                    line.append(Component.literal("  reste " + formatThousands(remaining))
                        .withColor(tint));
                    // The bar fill is done/target clamped to [0,1]. Example: 1000/4000 gives 0.25.
                    rows.add(InfoPanel.Line.bandBar(line, tint,
                        Math.clamp((float) quest.done() / quest.target(), 0f, 1f)));
    } else {
        // Without a readable goal there is no counter and no bar, only the tinted band.
        rows.add(InfoPanel.Line.band(line, tint));
    }
            }
        }
        if (anyMerged) {
            rows.add(InfoPanel.Line.of(Component.literal("Même objectif sur 2 parchemins : un seul avance")
                .withStyle(ChatFormatting.YELLOW)));
        }
        return rows;
    }

    private static String formatThousands(int n) {
        return QuestTracker.formatThousands(n);
    }

    /**
     * Color of the first glyph in U+A58A..U+A5FF that has one in
     * {@link HudSections}; orange otherwise.
     */
    private static int pickColor(String text) {
        // Scans characters in order and returns the first glyph in range that has a colour. A
        // glyph with no colour does not stop the scan.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '\ua58a' || c > '\ua5ff') continue;
            int color = HudSections.pickaxeColor(String.valueOf(c));
            // A return of 0 from pickaxeColor means no colour. The mask keeps the low 24 bits
            // (RGB), which is the form withColor and the band tint take.
            if (color != 0) return color & 0xFFFFFF;
        }
        // This is the fallback when no glyph matches, including for empty text.
        return 0xFFAA00;
    }

    /**
     * Same data as the panel, but rendered in the chat. One {@link Component}
     * per line!
     */
    public static List<ChatLine> lines() {
        List<ChatLine> lines = new ArrayList<>();
        List<QuestTracker.QuestEntry> presented = QuestTracker.getQuests();
        // The scroll-count suffix is empty for 0 scrolls. For 1 it reads "· 1 parchemin", and for
        // 3 it reads "· 3 parchemins".
        lines.add(ChatLine.of(Component.literal("📜 Quêtes").withStyle(ChatFormatting.GOLD)
            .append(Component.literal(QuestTracker.getScrollCount() == 0 ? ""
                : " · " + QuestTracker.getScrollCount() + " parchemin"
                + (QuestTracker.getScrollCount() > 1 ? "s" : "")).withStyle(ChatFormatting.GRAY))));
        if (presented.isEmpty()) {
            lines.add(ChatLine.of(Component.literal("Aucun parchemin dans l'inventaire.").withStyle(ChatFormatting.GRAY)));
            return lines;
        }
        boolean anyMerged = false;
        for (QuestTracker.QuestEntry entry : presented) {
            QuestTracker.QuestInfo quest = entry.quest();
            // Objectives still to reveal get no counter or bar and are skipped with continue, so
            // they never set the DOUBLON flag here.
            if (quest.needsActivation()) {
                lines.add(ChatLine.of(Component.literal("📜 ").withStyle(ChatFormatting.YELLOW)
                    .append(quest.text().copy())
                    .append(Component.literal(" · clic droit pour révéler l'objectif")
                        .withStyle(ChatFormatting.YELLOW))));
                continue;
            }
            boolean waiting = entry.status() == QuestTracker.QuestStatus.EN_ATTENTE;
            MutableComponent line = Component.literal(quest.finished() ? "✔ "
                    : waiting ? "⏸ " : "• ")
                .withStyle(quest.finished() ? ChatFormatting.GREEN
                    : waiting ? ChatFormatting.DARK_GRAY : ChatFormatting.GRAY);
            if (waiting) {
                line.append(Component.literal(quest.text().getString()).withStyle(ChatFormatting.DARK_GRAY));
            } else {
                line.append(quest.text().copy());
            }
            // There is no counter when target ≤ 0, so unreadable scrolls show text only.
            if (quest.target() > 0) {
                ChatFormatting counter = quest.finished() ? ChatFormatting.GREEN
                    : waiting ? ChatFormatting.DARK_GRAY : ChatFormatting.YELLOW;
                // The shown count is capped at the goal. Example: done 5000, target 4000 shows "4
                // 000/4 000".
                line.append(Component.literal(" " + formatThousands(Math.min(quest.done(), quest.target()))
                    + "/" + formatThousands(quest.target()))
                    .withStyle(counter));
                // "reste" appears only for active, unfinished objectives, where done < target
                // keeps the remainder positive.
                if (!quest.finished() && !waiting) {
                    line.append(Component.literal(
                        " · reste " + formatThousands(quest.target() - quest.done()))
                        .withStyle(ChatFormatting.DARK_GRAY));
                }
            }
            if (waiting) {
                line.append(Component.literal(" · en attente").withStyle(ChatFormatting.DARK_GRAY));
            }
            if (entry.status() == QuestTracker.QuestStatus.DOUBLON) anyMerged = true;
            // The value is -1 when there is no goal, matching ChatLine.of. Otherwise it is
            // done/target clamped to [0,1].
            float progress = quest.target() > 0
                ? Math.min(1f, Math.max(0f, (float) quest.done() / quest.target())) : -1f;
            // These colours are opaque ARGB: green when finished, gray when waiting, orange
            // otherwise.
            int barColorArgb = quest.finished() ? 0xFF55FF55
                : waiting ? 0xFF555555 : 0xFFFFAA00;
            lines.add(new ChatLine(line, progress, barColorArgb));
        }
        if (anyMerged) {
            lines.add(ChatLine.of(Component.literal("Même objectif sur plusieurs parchemins : un seul avance")
                .withStyle(ChatFormatting.YELLOW)));
            lines.add(ChatLine.of(Component.literal("(repéré dès que tu mines).")
                .withStyle(ChatFormatting.YELLOW)));
        }
        return lines;
    }

    /**
     * Chat line with an optional progress: {@code progress} in [0,1], or -1
     * when there is none; {@code color} is the bar color (ARGB).
     */
    public record ChatLine(Component text, float progress, int color) {
        /**
         * This builds a line with no bar (progress -1) and colour 0.
         */
        public static ChatLine of(Component text) {
            return new ChatLine(text, -1f, 0);
        }
    }

}
