package fr.zalsato.qol;

import fr.zalsato.qol.hud.HudConfig;
import fr.zalsato.qol.hud.RareRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Construction des lignes texte du HUD : pioche, blocs, rares et leurs helpers d'affichage.
 */
public class HudSections {

	private static final int ROW_HEIGHT = 4;
	private static final int MIN_SCALE = 1;
	private static final int MAX_LINES = 5;
	// Marqueur de separation entre sections
	private static final Component SEPARATOR = Component.literal("---separator---");

	// Couleur de la section pioche
	private static final int GOLD_COLOR = 0xFFCC33;
	// Couleur de la section minage
	private static final int BLOCKS_COLOR = 0x55FFFF;
	// Couleur de la section rares
	private static final int RARES_COLOR = 0xFF78C8;
	// Couleur d'un rare en retard sur l'attendu
	private static final int BEHIND_COLOR = 0xFF7777;

	/**
	 * Lignes du HUD en mode jeu
	 * @param preview apercu de l'editeur du HUD : ajoute une ligne informative si toutes les sections sont masquees
	 */
	public static List<InfoPanel.Line> buildHudLines(boolean preview) {
		List<InfoPanel.Line> lines = new ArrayList<>();
		HudConfig cfg = DimensionHelper.config;
		if (cfg.showPickaxe) addPickaxeSection(lines);
		if (cfg.showBlocks) addBlockSection(lines);
		if (cfg.showRares) addRareSection(lines);
		// The notice is added only when no section produced a line. A section that is enabled
		// always adds at least one line, since the pickaxe section falls back to a "no pickaxe"
		// line.
		if (lines.isEmpty() && preview) {
			// Ligne informative si le joueur a masque toutes les sections
			lines.add(InfoPanel.Line.of(grayText("Toutes les sections sont masqu\u00e9es")));
		}
		return lines;
	}

	/**
	 * Colore un texte tout en gardant blancs les caracteres reperes par RareRule
	 */
	private static MutableComponent colorRareText(String text, int colorRgb) {
		MutableComponent comp = Component.empty();
		StringBuilder buf = new StringBuilder();
		boolean bufRare = false;
		// The string is walked by code point rather than by char, so characters outside the BMP
		// are tested whole by RareRule and are never split.
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			boolean rare = RareRule.isLetterLike(cp);
			// Runs of the same kind are flushed together, so each change between rare and non-rare
			// characters makes a new component: rare runs in white, the rest in the given colour.
			if (rare != bufRare && buf.length() > 0) {
				comp.append(Component.literal(buf.toString()).withColor(bufRare ? 0xFFFFFF : colorRgb));
				buf.setLength(0);
			}
			bufRare = rare;
			buf.appendCodePoint(cp);
			i += Character.charCount(cp);
		}
		// The last run is never flushed inside the loop. An empty text gives an empty component.
		if (buf.length() > 0)
			comp.append(Component.literal(buf.toString()).withColor(bufRare ? 0xFFFFFF : colorRgb));
		return comp;
	}

	/**
	 * Couleur de la pioche
	 */
	public static int pickaxeColor(String name) {
		// Premier caractere reconnu dans le nom : couleur associee
		int[][] glyphColors = {
			{0xA58A, 0xAAAAAA},
			{0xA58B, 0x55FF55},
			{0xA58C, 0x5599FF},
			{0xA58D, 0x55FFFF},
			{0xA58E, 0xC77DFF},
			{0xA58F, 0xFF5555},
			{0xA590, 0xFFAA00},
			{0xA591, 0xFF5555},
			{0xA592, 0xC8A060},
			{0xA593, 0xFF55FF},
			{0xA594, 0xCC2222},
			{0xA595, 0xC878FF},
			{0xA596, 0x55FFFF},
			{0xA597, 0x88CCFF},
			{0xA598, 0xFFDD55},
			{0xA599, 0xAAFFEE},
			{0xA59A, 0xFF77CC},
			{0xA59B, 0x8855FF},
		};
		// The table is scanned in order and the first character found in the name sets the colour,
		// so a name holding several of them takes the earliest entry.
		for (int[] h : glyphColors) {
			if (name.indexOf(h[0]) >= 0) return h[1];
		}
		return 0xC878FF; // Defaut si aucun caractere reconnu
	}

	private static void addPickaxeSection(List<InfoPanel.Line> lines) {
		OreToolTracker t = DimensionHelper.toolTracker;
		if (!t.hasTool()) {
			lines.add(InfoPanel.Line.of(grayText("Aucune pioche Zalsato dans l'inventaire")));
			return;
		}
		String name = t.getItemName().getString().strip();
		int tone = pickaxeColor(name);

		// Extraction du niveau et du pourcentage d'XP
		String level = null;
		String pct = null;
		String suffix = null;
		for (Component c : t.getLevelLines()) {
			String txt = c.getString();
			Matcher pm = PERCENT_PATTERN.matcher(txt);
			// Only the first percentage line is used. A line matching no percentage falls through
			// to the level search, and after the first percentage every later line also goes
			// there.
			if (pct == null && pm.find()) {
				pct = pm.group(1);
				int paren = txt.indexOf('(');
				// Garde la fin de la ligne a partir de la parenthese
				if (paren >= 0) suffix = txt.substring(paren).strip();
			} else {
				Matcher lm = FRACTION_PATTERN.matcher(txt);
				if (level == null && lm.find())
					level = lm.group(1) + "/" + lm.group(2);
			}
		}
		MutableComponent header = colorRareText(name, GOLD_COLOR);
		if (level != null)
			header.append(grayText("  niv. ")).append(Component.literal(level).withStyle(ChatFormatting.WHITE));
		lines.add(InfoPanel.Line.of(header));
		if (pct != null) {
			MutableComponent barText = grayText("XP ")
				.append(Component.literal(pct + " %").withStyle(ChatFormatting.WHITE));
			if (suffix != null) barText.append(grayText(" " + suffix));
			// The fill is the percentage over 100, so "42,5" gives 0.425. An unreadable value
			// gives -1/100. The alpha bits are forced to opaque.
			lines.add(InfoPanel.Line.bar(barText, (float) (parseNumber(pct) / 100.0), 0xFF000000 | tone));
		}

		// Liste d'objectifs
		List<Component> objectives = t.getObjectiveLines();
		if (!objectives.isEmpty()) {
			int done = 0;
			List<MutableComponent> rows = new ArrayList<>();
			for (Component o : objectives) {
				String txt = o.getString().strip();
				// Only a check mark counts as done. The cross symbols and "x " are stripped below
				// but never counted.
				boolean ok = txt.startsWith("\u2714") || txt.startsWith("\u2713");
				if (ok) done++;
				// Supprime le symbole initial
				if (!txt.isEmpty() && (txt.startsWith("\u2714") || txt.startsWith("\u2713") || txt.startsWith("\u2717") || txt.startsWith("\u2718") || txt.startsWith("\u00D7") || txt.startsWith("x ")))
					txt = txt.substring(1).strip();
				txt = txt.replace("Atteindre le niveau max", "Niveau max");

				// Lignes "libelle X/Y"
				String amount = null;
				// -1 marks "no amount". The accent then falls to dark gray, because neither tgtV >
				// 0 nor curV > 0 holds.
				double curV = -1, tgtV = -1;
				String label = null;
				Matcher am = AMOUNT_PATTERN.matcher(txt);
				if (am.find()) {
					amount = am.group(1).strip() + "/" + am.group(2).strip();
					curV = parseNumber(am.group(1));
					tgtV = parseNumber(am.group(2));
					label = txt.substring(0, am.start()).strip();
				}

				MutableComponent row = Component.literal(ok ? "\u2714 " : "\u2717 ")
					.withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY);
				if (amount != null) {
					ChatFormatting accent;
					// An unchecked objective is still shown green once its current value reaches a
					// positive target.
					if (ok)
						accent = ChatFormatting.GREEN;
					else if (tgtV > 0 && curV >= tgtV)
						accent = ChatFormatting.GREEN;
					else if (curV > 0)
						accent = ChatFormatting.YELLOW;
					else
						accent = ChatFormatting.DARK_GRAY;
					row.append(colorRareText(label + " ", ok ? 0xAAAAAA : 0xF0F0F0))
						.append(Component.literal(amount).withStyle(accent));
				} else {
					row.append(colorRareText(txt, ok ? 0xAAAAAA : 0xF0F0F0));
				}
				rows.add(row);
			}
			lines.add(InfoPanel.Line.head(Component.literal("Objectifs").withColor(GOLD_COLOR)
				.append(grayText("  " + done + "/" + objectives.size())), GOLD_COLOR));
			for (MutableComponent row : rows) {
				lines.add(InfoPanel.Line.of(row));
			}
		}
	}

	/**
	 * Lit un nombre (espaces de milliers, virgule decimale), -1 si illisible
	 */
	private static double parseNumber(String s) {
		try {
			// Thousands separators (plain, non-breaking and narrow no-break spaces) are removed
			// and a decimal comma becomes a point, so "1 234,5" parses as 1234.5. Any parse
			// failure returns -1, which callers treat as "no value".
			return Double.parseDouble(s.replaceAll("[ \u00A0\u202F]", "").replace(',', '.'));
		} catch (Exception ignore) {
			return -1;
		}
	}
	// Pattern de detection des objectifs de pioche
	private static final Pattern AMOUNT_PATTERN = Pattern.compile("(\\d[\\d \u00A0\u202F.,]*)\\s*/\\s*(\\d[\\d \u00A0\u202F.,]*)\\s*$");
	private static final Pattern FRACTION_PATTERN = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)");
	private static final Pattern PERCENT_PATTERN = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*%");

	/**
	 * Section Minage
	 */
	private static void addBlockSection(List<InfoPanel.Line> lines) {
		MiningStats s = DimensionHelper.miningStats;
		lines.add(InfoPanel.Line.head(Component.literal("Minage").withColor(BLOCKS_COLOR)
			.append(grayText("  total ")).append(Component.literal(formatCount(s.getTotalBlocks())).withStyle(ChatFormatting.WHITE))
			.append(grayText(" blocs")), BLOCKS_COLOR));
		lines.add(InfoPanel.Line.tiles(
			grayText("Session \u00b7 " + formatDuration(s.getSessionMillis())),
			Component.literal(formatCount(s.getSessionBlocks()) + " blocs").withStyle(ChatFormatting.WHITE),
			0xFF55FFFF,
			grayText("Vitesse"),
			Component.literal(String.format(Locale.ROOT, "%.1f", s.getBlocksPerSecond())
				.replace('.', ',') + " blocs/s").withColor(BLOCKS_COLOR),
			0xFF55FFFF));
		double perHour = s.getBlocksPerHour();
		// A negative rate from MiningStats means no value, so the line is omitted here. The
		// tooltip shows "…" instead.
		if (perHour >= 0)
			lines.add(InfoPanel.Line.of(grayText("Blocs / heure : ")
				.append(Component.literal(formatCount(Math.round(perHour))).withStyle(ChatFormatting.WHITE))));
	}

	/**
	 * Section Rares
	 */
	private static void addRareSection(List<InfoPanel.Line> lines) {
		MiningStats s = DimensionHelper.miningStats;
		String world = s.getWorld();
		long worldBlocks = s.getWorldBlocks(world);
		List<MutableComponent> rares = new ArrayList<>();
		for (RareRule r : DimensionHelper.config.rareRules) {
			// Rules with the world "TOUS" apply in every dimension. They show only the raw count
			// and are hidden while the count is zero.
			boolean global = "TOUS".equals(r.world);
			// Une regle est affichee dans son monde ou en regle globale
			if (!global && !world.equals(r.world)) continue;
			// A non-positive oneIn would make the expected-count division meaningless, so those
			// rules are skipped.
			if (r.oneIn <= 0) continue;
			long got = DimensionHelper.rareCounter.findCount(r.name);
			long bonus = DimensionHelper.rareCounter.sessionCount(r.name);

			if (global) {
				// Regle globale : compteur puis bonus
				if (got == 0) continue;
				MutableComponent row = Component.literal(r.name + " ").withStyle(ChatFormatting.GRAY)
					.append(Component.literal(formatCount(got)).withStyle(ChatFormatting.WHITE));
				if (bonus > 0)
					row.append(Component.literal("  +" + bonus).withStyle(ChatFormatting.YELLOW));
				rares.add(row);
			} else {
				// Progression vers l'attendu du monde
				double expected = (double) worldBlocks / r.oneIn;
				// A rare never seen stays hidden until at least 0.05 are expected, for example 100
				// blocks at one in 2 000.
				if (got == 0 && expected < 0.05) continue;
				MutableComponent row = Component.literal(r.name + " ").withStyle(ChatFormatting.GRAY)
					.append(Component.literal(formatCount(got)).withColor(got >= expected ? 0x55FF55 : BEHIND_COLOR))
					.append(grayText(" / " + formatRate(expected)));
				if (bonus > 0)
					row.append(Component.literal("  +" + bonus).withStyle(ChatFormatting.YELLOW));
				rares.add(row);
			}
		}
		int unknown = DimensionHelper.rareCounter.unknownCount();
		// The header is left out entirely when there is nothing to list and no unknown ores.
		if (rares.isEmpty() && unknown == 0) return;
		lines.add(InfoPanel.Line.head(Component.literal("Rares").withColor(RARES_COLOR)
			.append(grayText(" \u00b7 " + dimensionName(world) + " (" + formatCount(worldBlocks) + " blocs)")), RARES_COLOR));
		for (MutableComponent row : rares) {
			lines.add(InfoPanel.Line.of(row));
		}
		if (unknown > 0) {
			String copyKey = KeyBindings.keyLabelByName("key.zalsato_hud.copy_item");
			lines.add(InfoPanel.Line.of(Component.literal("\u26a0 " + unknown
				+ (unknown > 1 ? " minerais pas encore reconnus" : " minerai pas encore reconnu")).withStyle(ChatFormatting.YELLOW)));
			lines.add(InfoPanel.Line.of(Component.literal("Prends-le en main et appuie sur " + copyKey + ".").withStyle(ChatFormatting.YELLOW)));
		}
	}

	/**
	 * Construit le texte complet a partir des sections config
	 * @param showHeader ajoute une ligne informative si toutes les sections sont masquees
	 */
	private static List<Component> buildTooltipLines(boolean showHeader) {
		List<Component> lines = new ArrayList<>();
		HudConfig cfg = DimensionHelper.config;
		if (cfg.showPickaxe) appendSection(lines, buildPickaxeLines());
		if (cfg.showBlocks) appendSection(lines, buildBlockLines());
		if (cfg.showRares) appendSection(lines, buildRareLines());
		if (lines.isEmpty() && showHeader) lines.add(grayText("Toutes les sections sont masqu\u00e9es"));
		return lines;
	}

	/**
	 * Ajoute une section avec un separateur si ce n'est pas la premiere
	 */
	private static void appendSection(List<Component> lines, List<Component> sectionLines) {
		// Empty sections add nothing, and no separator either.
		if (sectionLines.isEmpty()) return;
		// The separator goes only between sections, never before the first, so a single section
		// has none.
		if (!lines.isEmpty()) lines.add(SEPARATOR);
		lines.addAll(sectionLines);
	}

	/**
	 * Lignes de la section Pioche
	 */
	private static List<Component> buildPickaxeLines() {
		List<Component> lines = new ArrayList<>();
		OreToolTracker t = DimensionHelper.toolTracker;
		if (t.hasTool()) {
			// Nom de la pioche + lignes de niveau
			lines.add(t.getItemName());
			lines.addAll(t.getLevelLines());
			// Titre "objectifs" seulement si objectifs detectes
			if (t.getObjectiveLine() != null) {
				lines.add(t.getObjectiveLine());
				// Liste d'objectifs
				lines.addAll(t.getObjectiveLines());
			}
		} else {
			lines.add(grayText("Aucune pioche Zalsato dans l'inventaire"));
		}
		return lines;
	}

	/**
	 * Lignes de la section Minage
	 */
	private static List<Component> buildBlockLines() {
		List<Component> lines = new ArrayList<>();
		MiningStats s = DimensionHelper.miningStats;
		lines.add(labeledLine("Total : ", formatCount(s.getTotalBlocks()) + " blocs"));
		// Session : blocs, duree totale et temps passe a miner
		lines.add(labeledLine("Session : ", formatCount(s.getSessionBlocks()) + " blocs")
			.append(grayText(" (" + formatDuration(s.getSessionMillis())
				+ ", dont " + formatDuration(s.getMiningMillis()) + " \u00e0 miner)")));
		double perHour = s.getBlocksPerHour();
		lines.add(labeledLine("Blocs/heure : ", perHour < 0 ? "\u2026" : formatCount(Math.round(perHour))));
		lines.add(labeledLine("Blocs/s : ", String.format(Locale.ROOT, "%.1f", s.getBlocksPerSecond())
			.replace('.', ',')));
		return lines;
	}

	/**
	 * Lignes de la section Rares
	 * Progression calculee sur le total de blocs du monde
	 */
	private static List<Component> buildRareLines() {
		List<Component> lines = new ArrayList<>();
		MiningStats s = DimensionHelper.miningStats;
		String world = s.getWorld();
		long worldBlocks = s.getWorldBlocks(world);

		// This header is always added, so the rares section is never empty and always gets its
		// separator.
		lines.add(Component.literal("Rares \u2013 " + dimensionName(world) + " ("
			+ formatCount(worldBlocks) + " blocs)").withStyle(ChatFormatting.GOLD));
		for (RareRule r : DimensionHelper.config.rareRules) {
			// Unlike the HUD, this list keeps only rules of the current world, so "TOUS" rules
			// never appear here.
			if (!world.equals(r.world)) continue;
			if (r.oneIn <= 0) continue;
			long got = DimensionHelper.rareCounter.findCount(r.name);
			long bonus = DimensionHelper.rareCounter.sessionCount(r.name);
			double expected = (double) worldBlocks / r.oneIn;
			// Rare jamais vu : masque si l'on est encore loin de le rencontrer
			if (got == 0 && expected < 0.05) continue;
			// Vert si en avance sur l'attendu, rouge si en retard
			ChatFormatting color = got >= expected ? ChatFormatting.GREEN : ChatFormatting.RED;
			MutableComponent line = Component.literal(r.name + " : ")
				.withStyle(ChatFormatting.GRAY)
				.append(Component.literal(formatCount(got)).withStyle(color))
				.append(grayText(" / " + formatRate(expected) + " attendus"));
			// Bonus affiche en jaune si > 0
			if (bonus > 0) {
				line.append(Component.literal(" (+" + bonus + ")").withStyle(ChatFormatting.YELLOW));
			}
			lines.add(line);
		}
		int unknown = DimensionHelper.rareCounter.unknownCount();
		if (unknown > 0) {
			String copyKey = KeyBindings.keyLabelByName("key.zalsato_hud.copy_item");
			lines.add(Component.literal("\u26a0 " + unknown
				+ (unknown > 1 ? " minerais pas encore enregistr\u00e9s" : " minerai pas encore enregistr\u00e9"))
				.withStyle(ChatFormatting.YELLOW));
			lines.add(Component.literal("Prends le minerai en main et appuie sur " + copyKey + " pour l'enregistrer.")
				.withStyle(ChatFormatting.YELLOW));
		}
		return lines;
	}

	/**
	 * Ligne libelle gris + valeur blanche
	 */
	private static MutableComponent labeledLine(String label, String value) {
		return Component.literal(label).withStyle(ChatFormatting.GRAY)
			.append(Component.literal(value).withStyle(ChatFormatting.WHITE));
	}

	private static MutableComponent grayText(String s) {
		return Component.literal(s).withStyle(ChatFormatting.GRAY);
	}

	/**
	 * Separation des milliers par espaces
	 */
	public static String formatCount(long value) {
		// The sign is set aside and the digits are grouped from the right, so 1234567 gives "1 234
		// 567" and -4500 gives "-4 500".
		String digits = Long.toString(Math.abs(value));
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			// A space goes before each digit whose count of remaining digits is a multiple of
			// three, never before the first digit.
			if (i > 0 && (digits.length() - i) % 3 == 0) out.append(' ');
			out.append(digits.charAt(i));
		}
		return (value < 0 ? "-" : "") + out;
	}

	/**
	 * Nom lisible d'une dimension
	 */
	private static String dimensionName(String key) {
		return switch (key) {
			case "NETHER" -> "Nether";
			case "END" -> "End";
			case "HEAVENS" -> "Heavens";
			default -> "Overworld";
		};
	}

	/**
	 * Formate une cadence attendue selon son ordre de grandeur
	 */
	private static String formatRate(double value) {
		// At 100 and above the rate is rounded to a whole count, so 1234.6 gives "1 235".
		if (value >= 100) return formatCount(Math.round(value));
		// Sous 100 : 1 ou 2 decimales, zeros finaux retires
		String s = value >= 10 ? String.format(Locale.ROOT, "%.1f", value)
			: String.format(Locale.ROOT, "%.2f", value);
		// Trailing zeros are stripped only when there is a decimal point, so 12.50 gives "12,5"
		// and 3.00 gives "3", while an integer like "100" is left as is.
		if (s.contains(".")) s = s.replaceAll("0+$", "").replaceAll("\\.$", "");
		// The decimal comma is applied last, because the stripping above matches on the point.
		return s.replace('.', ',');
	}

	/**
	 * Formate une duree en millisecondes ("2 h 30" ou "45 min")
	 */
	public static String formatDuration(long millis) {
		long totalMinutes = millis / 60000;
		long hours = totalMinutes / 60;
		long minutes = totalMinutes % 60;
		if (hours > 0) {
			return hours + " h " + String.format(Locale.ROOT, "%02d", minutes);
		}
		return minutes + " min";
	}
}
