package fr.zalsato.qol;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Utilitaires de format et de parsing des montants côté eco. */
public final class AmountFormat {
	/**
	 * Comma thousands, dot decimals: "1,234,567.89".
	 */
	private static final Pattern GROUPED_DOT_PATTERN = Pattern.compile("\\d{1,3}(,\\d{3})+(\\.\\d+)?");
	/**
	 * Dot thousands, comma decimals: "1.234.567,89".
	 */
	private static final Pattern GROUPED_COMMA_PATTERN = Pattern.compile("\\d{1,3}(\\.\\d{3})+(,\\d+)?");
	private static final Pattern COMMA_DECIMAL_PATTERN = Pattern.compile("\\d+,\\d{1,2}");
	private static final Pattern DOT_DECIMAL_PATTERN = Pattern.compile("\\d+\\.\\d{1,2}");
	/** Montant suffixé (50m, 1.5b, 250k…) pour les commandes d'objectif. */
	private static final Pattern SUFFIX_PATTERN = Pattern.compile("([0-9]+(?:[.,][0-9]+)?)\\s*([kmb])", Pattern.CASE_INSENSITIVE);

	private AmountFormat() {
	}

	/** Valeur absolue arrondie, groupée par milliers avec des espaces : « 1 234 567 ». */
	public static String formatGrouped(double amount) {
		long value = Math.round(Math.abs(amount));
		String digits = Long.toString(value);
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			// A space goes before each digit whose remaining count is a multiple of 3: 1234567
			// gives "1 234 567".
			if (i > 0 && (digits.length() - i) % 3 == 0) {
				builder.append(' ');
			}
			builder.append(digits.charAt(i));
		}
		// The minus is only added when the rounded value is non-zero, so -0.4 prints "0", not
		// "-0".
		return (amount < 0 && value != 0 ? "-" : "") + builder;
	}

	/** Gain signé : « +1 234 567 », « −500 000 », ou « 0 » si l'arrondi tombe sur zéro. */
	public static String formatSigned(double amount) {
		// Rounds before testing the sign: 0.4 gives "0", -0.6 gives "−1" with U+2212.
		long rounded = Math.round(amount);
		if (rounded > 0) {
			return "+" + formatGrouped(rounded);
		}
		if (rounded < 0) {
			return "\u2212" + formatGrouped(-rounded);
		}
		return "0";
	}

	/** Format compact : « 1,5B », « 12M », « 250k », sinon montant groupé. */
	public static String formatCompact(double amount) {
		double value = Math.abs(amount);
		String body;
		// Examples: 12 000 000 gives "12M", 250 000 gives "250k", anything under 1 000 falls
		// through to the grouped form. Each unit starts where one decimal would round up to
		// 1 000 of the smaller unit, so 999 999 gives "1M", not "1000k".
		if (value >= 999_950_000) {
			body = formatOneDecimal(value / 1_000_000_000) + "B";
		} else if (value >= 999_950) {
			body = formatOneDecimal(value / 1_000_000) + "M";
		} else if (value >= 1_000) {
			body = formatOneDecimal(value / 1_000) + "k";
		} else {
			body = formatGrouped(value);
		}
		return (amount < 0 ? "\u2212" : "") + body;
	}

	/** « 1.5 » → « 1,5 » ; « 2.0 » → « 2 ». Séparateur décimal français. */
	private static String formatOneDecimal(double value) {
		// Locale.ROOT forces a dot, which is then swapped for a comma.
		String result = String.format(Locale.ROOT, "%.1f", value);
		if (result.endsWith(".0")) {
			result = result.substring(0, result.length() - 2);
		}
		return result.replace('.', ',');
	}

	/** Normalise pour les comparaisons souples : sans accents, espaces normaux, en minuscules. */
	public static String normalizeText(String text) {
		String stripped = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return stripped.replace('\u00a0', ' ').replace('\u202f', ' ').toLowerCase(Locale.ROOT).strip();
	}

	/** « D j H h », « H h MM » ou « M min » selon la durée. */
	public static String formatDuration(long millis) {
		// Negative durations count as zero and partial minutes are dropped: 3 723 000 ms is 62
		// min, "1 h 02"; 90 061 000 ms is 1501 min, "1 j 1 h".
		long totalMinutes = Math.max(0, millis) / 60_000;
		long days = totalMinutes / (24 * 60);
		long hours = (totalMinutes / 60) % 24;
		long minutes = totalMinutes % 60;
		if (days > 0) {
			return days + " j " + hours + " h";
		}
		if (hours > 0) {
			return hours + " h " + String.format(Locale.ROOT, "%02d", minutes);
		}
		return minutes + " min";
	}

	/**
	 * Parse un montant saisi par l'utilisateur : accepte « 50 000 000 », « 1,5 », « 1.5 »,
	 * « 2 000 000 », etc. Retourne {@link Double#NaN} si illisible.
	 */
	public static double parseAmount(String raw) {
		// Ordinary, no-break and narrow no-break spaces are removed first, so "50 000 000" becomes
		// "50000000".
		String text = raw.replaceAll("[\\s\\u00a0\\u202f]", "");
		if (text.isEmpty()) {
			return Double.NaN;
		}
		try {
			// Order matters: grouped forms are tried first, so "1,234" reads as 1234 while "1,5"
			// reaches the decimal rule and gives 1.5.
			if (GROUPED_DOT_PATTERN.matcher(text).matches()) {
				return Double.parseDouble(text.replace(",", ""));
			}
			if (GROUPED_COMMA_PATTERN.matcher(text).matches()) {
				return Double.parseDouble(text.replace(".", "").replace(',', '.'));
			}
			if (COMMA_DECIMAL_PATTERN.matcher(text).matches()) {
				return Double.parseDouble(text.replace(',', '.'));
			}
			if (DOT_DECIMAL_PATTERN.matcher(text).matches()) {
				return Double.parseDouble(text);
			}
			// Last resort keeps digits only: "1.2.3" gives 123.
			String digits = text.replaceAll("[^0-9]", "");
			return digits.isEmpty() ? Double.NaN : Double.parseDouble(digits);
		} catch (NumberFormatException ex) {
			return Double.NaN;
		}
	}

	/** Parse idem, mais comprend les suffixes k/m/b (50m, 1.5b…). */
	public static double parseAmountWithSuffix(String raw) {
		// The suffix must end the input; "1,5 m" and "1.5M" both give 1 500 000.
		Matcher suffixed = SUFFIX_PATTERN.matcher(raw.strip());
		if (suffixed.matches()) {
			// Cannot throw: the group is digits with at most one separator, already turned into a
			// dot.
			double base = Double.parseDouble(suffixed.group(1).replace(',', '.'));
			return switch (Character.toLowerCase(suffixed.group(2).charAt(0))) {
				case 'k' -> base * 1e3;
				case 'm' -> base * 1e6;
				// Only 'b' reaches this branch, since the pattern admits just k, m and b.
				default -> base * 1e9;
			};
		}
		return parseAmount(raw);
	}
}
