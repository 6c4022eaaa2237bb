package fr.zalsato.qol;

import fr.zalsato.qol.eco.EcoConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Builds the economy lines of the info panel (session net, hourly rates,
 * best net/h, goal bar, AH totals) and draws the net trend graph.
 * The data comes from {@link EcoTracker} and {@link EcoConfig}.
 */
public class EcoDisplay {

    /**
     * Marker text for the panel's separator row; it is never shown as economy data.
     */
    private static final Component separatorLine = Component.literal("---separator---");

    // ===== Net gain trend graph =====
    private static final int graphHeight = 18;

    /** One sample every 20 s. */
    private static final long sampleIntervalMs = 20_000L;

    /** Minimum session age before a new "best net/h" is recorded. */
    private static final long recordWarmupMs = 15 * 60_000L;
    /**
     * Above 90 samples the list is thinned to every other entry, so it never grows without bound
     * and keeps spanning the whole session.
     */
    private static final int maxSamples = 90;
    private static final java.util.List<Double> netSamples = new java.util.ArrayList<>();
    /**
     * Wall-clock time of the last stored sample; the 20 s spacing is measured from it.
     */
    private static long lastSampleTime;

    /** Session start (ms) of the samples — a jump (new session) resets them. */
    private static long lastSessionStart;

    /** Y of the graph area; negative disables the graph. */
    private static int graphY = -1;

    /**
     * Builds the economy lines of the info panel.
     */
    public static java.util.List<InfoPanel.Line> buildLines(boolean forCopy) {
        // Both tracker and config are read fresh on every build, so the panel follows any reset or
        // config reload.
        EcoTracker s = EcoClientMod.session;
        fr.zalsato.qol.eco.EcoConfig c = EcoClientMod.config;
        java.util.List<InfoPanel.Line> result = new java.util.ArrayList<>();

        // Header with the coin icon and the session duration, then the total
        // net on a colored band.
        result.add(InfoPanel.Line.icon(
                fr.zalsato.qol.features.IdleMine.textureFor("coin"), 16,
                Component.literal("Argent").withStyle(ChatFormatting.GOLD)
                        .append(Component.literal(
                                " · session " + AmountFormat.formatDuration(s.getSessionMillis())
                        ).withStyle(ChatFormatting.GOLD))));
        // Color and band both use the rounded total, so -0.4 shows as neutral green rather than a
        // red loss.
        double total = s.getTotalNet();
        result.add(InfoPanel.Line.band(
                Component.literal(AmountFormat.formatSigned(total))
                        .withStyle(signFormat(total)),
                // Loss → red instead of the usual green.
                Math.round(total) < 0 ? 0xFF5555 : 0x55FF55));

        // perHour is NaN in the first 10 s of a session; every use below checks for that before
        // formatting or comparing.
        double perHour = s.getNetPerHour();
        double perSec = s.getRecentRatePerSecond();

        // Net per hour and recent income per second, side by side.
        ChatFormatting perHourFormat = Double.isNaN(perHour) ? ChatFormatting.WHITE : signFormat(perHour);
        // A recent rate under 0.5 per second rounds to zero on display, so it is left white rather
        // than green.
        ChatFormatting perSecFormat = perSec >= 0.5 ? ChatFormatting.GREEN : ChatFormatting.WHITE;
        result.add(InfoPanel.Line.tiles(
                Component.literal("Net / heure").withStyle(ChatFormatting.GRAY),
                Component.literal(Double.isNaN(perHour) ? "…" : AmountFormat.formatSigned(perHour))
                        .withStyle(perHourFormat), tileColor(perHourFormat),
                Component.literal("Argent / s").withStyle(ChatFormatting.GRAY),
                Component.literal(AmountFormat.formatSigned(perSec))
                        .withStyle(perSecFormat), tileColor(perSecFormat)));

        // Best net/h record; replaced by a "new record" line once the session
        // is past the warm-up and at or above it.
        if (c.bestNetPerHour > 0) {
            // The same warm-up and comparison as sampleNet, so the "new record" line appears
            // exactly when the stored record can be raised or matched.
            boolean recordNow = !Double.isNaN(perHour)
                    && s.getSessionMillis() >= recordWarmupMs
                    && perHour >= c.bestNetPerHour;
            result.add(InfoPanel.Line.of(recordNow
                    ? Component.literal("★ Nouveau record !").withStyle(ChatFormatting.GOLD)
                    : grayText("Record : ").append(Component.literal(
                            AmountFormat.formatSigned(c.bestNetPerHour) + " / h"
                    ).withStyle(ChatFormatting.GOLD))));
        }

        // Hourly mining rate, hidden until there is enough active play time.
        double miningPerHour = s.getMiningPerHour();
        // NaN until 10 s of active time are banked, which keeps a huge rate from tiny elapsed time
        // off the panel.
        if (!Double.isNaN(miningPerHour)) {
            result.add(InfoPanel.Line.of(grayText("Minage / heure : ")
                    .append(Component.literal(AmountFormat.formatSigned(miningPerHour))
                            .withStyle(ChatFormatting.WHITE))));
        }

        double balance = s.getBalance();
        // Goal progress bar; with a positive hourly rate the remaining amount
        // also gets an estimated duration.
        if (c.goal > 0) {
            // The goal block is set apart from the rate lines by a separator row.
            result.add(InfoPanel.Line.SEPARATOR);
            var goalHead = Component.literal("Objectif "
                    + AmountFormat.formatCompact(c.goal) + " : ")
                    .withStyle(ChatFormatting.GRAY);
            // Without a balance reading there is no progress to show, only an "unknown" note.
            if (Double.isNaN(balance)) {
                result.add(InfoPanel.Line.of(goalHead.append(
                        grayText("solde inconnu"))));
            } else if (balance >= c.goal) {
                // At or above the goal the bar is dropped, so the ratio passed to it never exceeds
                // 1.
                result.add(InfoPanel.Line.of(goalHead.append(
                        Component.literal("atteint !").withStyle(ChatFormatting.GREEN))));
            } else {
                // Ratio for the bar; balance is non-negative and below the goal here, so it lies
                // in [0, 1).
                double ratio = balance / c.goal;
                // Percent with a decimal comma, e.g. balance 2 500 of goal 10 000 gives "25,0 %".
                double pct = balance * 100.0 / c.goal;
                result.add(InfoPanel.Line.bar(goalHead.append(Component.literal(
                        String.format(java.util.Locale.ROOT, "%.1f %%", pct).replace('.', ',')
                ).withStyle(ChatFormatting.WHITE)), (float) ratio,
                        0xFF55FF55 /* GREEN */));
                // Always positive on this branch because balance < goal.
                double remaining = c.goal - balance;
                if (!Double.isNaN(perHour) && perHour > 0) {
                    // Hours to go converted to ms, e.g. 5 000 remaining at 2 000/h gives 2.5 h = 9
                    // 000 000 ms.
                    long etaMs = (long) (remaining / perHour * 3_600_000);
                    result.add(InfoPanel.Line.of(grayText("encore "
                            + AmountFormat.formatGrouped(remaining)
                            + " · ~" + AmountFormat.formatDuration(etaMs))));
                } else {
                    result.add(InfoPanel.Line.of(grayText("encore "
                            + AmountFormat.formatGrouped(remaining))));
                }
            }
        }

        // Negative totals mean the AH stats item has not been read yet, so the line is hidden
        // until both are known.
        if (c.ahStatsEarned >= 0 && c.ahStatsSpent >= 0) {
            // All-time AH totals read from the AH stats item lore.
            result.add(InfoPanel.Line.of(grayText("AH depuis toujours ")
                            .append(Component.literal("+" + AmountFormat.formatGrouped(c.ahStatsEarned))
                                    .withStyle(ChatFormatting.GREEN))
                            .append(grayText(" / "))
                            .append(Component.literal("−" + AmountFormat.formatGrouped(c.ahStatsSpent))
                                    .withStyle(ChatFormatting.RED))));
        }

        // Room at the bottom of the panel for the trend graph, which renderGraph draws there.
        result.add(InfoPanel.Line.gap(graphHeight + 4));
        graphY = InfoPanel.measureSize(net.minecraft.client.Minecraft.getInstance().font, result)[1]
                - InfoPanel.PADDING - graphHeight - 1;
        return result;
    }

    /**
     * Records one net-gain sample every 20 s, restarting when the tracker's
     * session start jumps. Above {@link #maxSamples}, every other sample is
     * dropped to halve the resolution. Also feeds the best net/h record once
     * the session is old enough.
     */
    public static void sampleNet() {
        // Called periodically; it does nothing until 20 s have passed since the last stored
        // sample.
        EcoTracker s = EcoClientMod.session;
        long nowMs = System.currentTimeMillis();
        // Start time derived from the session age; it stays constant across calls and only jumps
        // when the tracker is reset.
        long sessionStart = nowMs - s.getSessionMillis();
        // A new session (reset → fresh start) → drop the old samples.
        if (Math.abs(sessionStart - lastSessionStart) > 5_000) {
            lastSessionStart = sessionStart;
            netSamples.clear();
            // A fresh history starts at 0 so the graph runs from the session's starting point.
            netSamples.add(0.0);
            lastSampleTime = nowMs;
        }
        if (nowMs - lastSampleTime < sampleIntervalMs) return;
        lastSampleTime = nowMs;

        netSamples.add(s.getTotalNet());
        // Thinning keeps the even indices, e.g. 91 samples become 46, including the first so the
        // curve still starts at 0.
        if (netSamples.size() > maxSamples) {
            // Halve resolution instead of keeping a shifting window.
            java.util.List<Double> thinned = new java.util.ArrayList<>();
            for (int i = 0; i < netSamples.size(); i += 2) {
                thinned.add(netSamples.get(i));
            }
            netSamples.clear();
            netSamples.addAll(thinned);
        }

        // New best net/h once past the warm-up.
        double rate = s.getNetPerHour();
        fr.zalsato.qol.eco.EcoConfig c = EcoClientMod.config;
        // Only a strictly higher rate is stored, while the display shows a record when equal, so
        // the line also appears when matching the record.
        if (s.getSessionMillis() >= recordWarmupMs
                && !Double.isNaN(rate) && rate > c.bestNetPerHour) {
            c.bestNetPerHour = rate;
        }
    }

    /** Draws the net-gain trend graph (bottom-anchored). */
    public static void renderGraph(net.minecraft.client.gui.GuiGraphicsExtractor ctx, int boxW, int alpha) {
        // graphY stays negative until a layout sets it, so the graph draws nothing before then.
        if (graphY < 0) return;
        final java.util.List<Double> samples;
        if (netSamples.size() >= 2) {
            samples = netSamples;
        } else {
            // Not enough real history yet → placeholder curve so the empty
            // graph doesn't look broken.
            samples = java.util.List.of(0.0, 2.0, 1.5, 4.0, 3.5, 6.0, 7.0);
        }
        // Alpha comes from the panel opacity, kept at 8 or more so the curve never fully vanishes.
        int curveAlpha = Math.clamp(InfoPanel.alpha, 8, 255);
        int left = 4, right = boxW - 4, top = graphY, bottom = graphY + graphHeight;
        // Both bounds start at 0, so zero is always inside the range and the zero line can be
        // placed.
        double min = 0, max = 0;
        for (double v : samples) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // A range under 1 would make the divisions below blow up or exaggerate tiny changes.
        if (max - min < 1) max = min + 1; // flat line → still visible
        // Baseline alpha is a third of the curve's, e.g. 255 gives 85 (0x55).
        int gray = (curveAlpha / 3 << 24) | 0x00FFFFFF;
        ctx.fill(left, bottom, right, bottom + 1, gray); // baseline
        // Screen y of value 0; it differs from bottom only when min is negative.
        int y0 = bottom - (int) Math.round((0 - min) / (max - min) * graphHeight);
        if (min < 0) { // zero line when the trend goes negative
            ctx.fill(left, y0, right, y0 + 1, (curveAlpha / 4 << 24) | 0x00FFFFFF);
        }
        int n = samples.size();
        int prevX = left;
        int prevY = bottom - (int) Math.round((samples.get(0) - min) / (max - min) * graphHeight);
        for (int i = 1; i < n; i++) {
            // Samples are spread evenly over the width; n is at least 2 here, so n - 1 never
            // divides by zero.
            int x = left + (int) Math.round(i / (double) (n - 1) * (right - left - 1));
            int y = bottom - (int) Math.round((samples.get(i) - min) / (max - min) * graphHeight);
            // Green for a rise or flat segment, red for a fall, with the panel alpha in the top
            // byte.
            int segColor = (curveAlpha << 24) | (samples.get(i) >= samples.get(i - 1) ? 0x55FF55 : 0xFF5555);
            // Vertical fill between the two samples → a solid trend line.
            for (int x2 = prevX; x2 <= x; x2++) {
                // Linear interpolation per column; the max(1, ...) guards against two samples
                // rounding to the same x.
                int ly = prevY + (int) Math.round((x2 - prevX) / (double) Math.max(1, (x - prevX))
                        * (y - prevY));
                // Each column fills from the previous y to this one, so steep slopes leave no
                // gaps.
                ctx.fill(x2, Math.min(ly, prevY), x2 + 1, Math.max(ly, prevY) + 1, segColor);
                prevY = ly;
            }
            prevX = x;
            prevY = y;
        }
    }

    /** Tile accent color (ARGB) for a value's chat color. */
    private static int tileColor(ChatFormatting format) {
        // Anything neither green nor red, such as white or NaN rates, gets the amber accent.
        return format == ChatFormatting.GREEN ? 0xFF55FF55
                : (format == ChatFormatting.RED ? 0xFFFF5555 : 0xFFFFCC33);
    }

    /** Current main-line color. */
    public static int currentNetColor() {
        // Same rounded-sign rule as the main band in buildLines, so both agree on the color.
        return Math.round(EcoClientMod.session.getTotalNet()) < 0 ? 0xFF5555 : 0x55FF55;
    }

    private static MutableComponent labelledAmount(String label, double amount) {
        return Component.literal(label + " ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(AmountFormat.formatSigned(amount))
                        .withStyle(signFormat(amount)));
    }

    /**
     * Rounding first means values between -0.5 and 0.5 count as zero and show white.
     */
    private static ChatFormatting signFormat(double amount) {
        if (Math.round(amount) > 0) {
            return ChatFormatting.GREEN;
        }
        if (Math.round(amount) < 0) {
            return ChatFormatting.RED;
        }
        return ChatFormatting.WHITE;
    }

    private static MutableComponent labelledValue(String label, String value,
                                                  ChatFormatting valueColor) {
        return Component.literal(label).withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(valueColor));
    }

    private static MutableComponent indentedRow(String label, double amount) {
        return Component.literal("  " + label + " : ").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(AmountFormat.formatSigned(amount))
                        .withStyle(signFormat(amount)));
    }

    private static MutableComponent grayText(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GRAY);
    }
}
