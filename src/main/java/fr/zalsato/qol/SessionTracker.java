package fr.zalsato.qol;

import fr.zalsato.qol.core.QolConfig;
import fr.zalsato.qol.hud.RareRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Mining session records: periodic sampling every
 * minute, detection of a checked-off checklist task.
 */
public final class SessionTracker {

	private SessionTracker() {
	}

	/** Maximum number of stored sessions. */
	public static final int MAX_SESSIONS = 50;

	/** Time series: {unix ms, blocks mined, money}. */
	private static final List<double[]> samples = new ArrayList<>();
	private static long lastSampleTime;
	/** Minimum length of a performance curve segment (ms). */
	private static final long MIN_CURVE_GAP_MS = 5 * 60_000L;
	private static Set<String> lastChecklistLines;
	private static String lastChecklistTitle;

	/**
	 * Records the current session in the history (minimum
	 * 50 blocks). The oldest ones are cut off above the maximum (50).
	 */
	public static void saveSession() {
		// With the sessions module disabled, nothing is recorded.
		if (!ModuleRegistry.isEnabled("sessions")) {
			return;
		}
		// Sessions with fewer than 50 blocks are never stored.
		long blocks = DimensionHelper.miningStats.getSessionBlocks();
		if (blocks < 50) {
			return;
		}
		QolConfig.Session s = new QolConfig.Session();
		s.end = System.currentTimeMillis();
		// The start time is worked out backwards from the elapsed time rather than stored.
		s.start = s.end - DimensionHelper.miningStats.getSessionMillis();
		s.blocks = blocks;
		s.activeMs = DimensionHelper.miningStats.getMiningMillis();
		s.money = EcoClientMod.session.getTotalNet();
		for (RareRule r : DimensionHelper.config.rareRules) {
			long count = DimensionHelper.rareCounter.findCount(r.name);
			if (count > 0) {
				s.rares.put(r.name, count);
			}
		}
		// The session graph: downsampled curve (blocks/h, money/h).
		s.curve = new ArrayList<>(buildCurve());
		List<QolConfig.Session> all = ModuleRegistry.config.sessions;
		// The newest session goes at index 0, so trimming from the end always drops the oldest.
		all.add(0, s);
		while (all.size() > MAX_SESSIONS) {
			all.remove(all.size() - 1);
		}
		ModuleRegistry.config.save();
	}

	/** Takes at most one sample per minute. */
	public static void recordSample() {
		long now = System.currentTimeMillis();
		if (now - lastSampleTime < 60_000) {
			return;
		}
		lastSampleTime = now;
		long blocks = DimensionHelper.miningStats.getSessionBlocks();
		double money = EcoClientMod.session.getTotalNet();
		// A block count lower than the last sample means the counter was reset, so the old series
		// is discarded.
		if (!samples.isEmpty() && blocks < samples.get(samples.size() - 1)[1]) {
			samples.clear(); // new session -> fresh curve
		}
		if (samples.isEmpty()) {
			samples.add(new double[] { now, blocks, money });
			return;
		}
		samples.add(new double[] { now, blocks, money });
		if (samples.size() > 1440) { // 24 h cap
			// Index 1 is removed, not index 0, so the first sample stays as the time origin (t0)
			// of the curve.
			samples.remove(1);
		}
	}

	/**
	 * Session curve: {elapsed minutes, blocks/h over the segment, money/h},
	 * in segments of at least 5 minutes. Empty with fewer than 2 samples.
	 */
	public static List<float[]> buildCurve() {
		List<float[]> out = new ArrayList<>();
		if (samples.size() < 2) {
			return out;
		}
		double t0 = samples.get(0)[0];
		double[] prev = samples.get(0);
		for (double[] s : samples) {
			// Short segments are skipped; the last sample always closes one.
			if (s[0] - prev[0] < MIN_CURVE_GAP_MS && s != samples.get(samples.size() - 1)) {
				continue;
			}
			double hours = (s[0] - prev[0]) / 3_600_000.0;
			// Two samples with the same timestamp are skipped, which avoids dividing by zero.
			if (hours <= 0) {
				continue;
			}
			// Each point holds the minutes since the first sample and the rates over the segment.
			// For example, 600 blocks over 10 min gives 3600 blocks/h.
			out.add(new float[] { (float) ((s[0] - t0) / 60_000.0),
					(float) ((s[1] - prev[1]) / hours),
					(float) ((s[2] - prev[2]) / hours) });
			prev = s;
		}
		return out;
	}

	/**
	 * Watches the checked-off lines of the tracked block and notifies each
	 * newly checked line while the title stays the same.
	 */
	public static void trackChecklist(Minecraft client) {
		if (client.player == null || !DimensionHelper.toolTracker.hasTool()) {
			return;
		}
		String title = DimensionHelper.toolTracker.getItemName().getString();
		Set<String> done = new HashSet<>();
		for (Component line : DimensionHelper.toolTracker.getObjectiveLines()) {
			String text = line.getString();
			if (text.contains("✔") || text.contains("✓")) { // checked off
				done.add(text.replaceAll("[✔✓]", "").strip());
			}
		}
		// When the title changes, or on the first call, only the baseline is taken and nothing is
		// notified.
		if (lastChecklistLines != null && title.equals(lastChecklistTitle)) {
			int total = DimensionHelper.toolTracker.getObjectiveLines().size();
			for (String line : done) {
				if (!lastChecklistLines.contains(line)) {
					// The total passed here counts every tracker line, including lines that are
					// not tasks.
					Notifications.notifyProgress(line, done.size(), total);
				}
			}
		}
		lastChecklistLines = done;
		lastChecklistTitle = title;
	}
}
