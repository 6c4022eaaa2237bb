// Stand-in for Minecraft's I18n (not the real game code): translation keys looked up in a language map the host loads, then formatted.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;
import java.util.Map;

public class I18n {
	private static Map<String, String> language = Map.of();

	// host: the key → text map of the selected language.
	public static void setLanguage(Map<String, String> translations) {
		language = Map.copyOf(translations);
	}

	/** The translation of key (the key itself when unknown), with %s / %d arguments filled in. */
	public static String get(String key, Object... args) {
		String text = language.getOrDefault(key, key);
		try {
			return String.format(text, args);
		} catch (IllegalFormatException e) {
			return "Format error: " + text;
		}
	}
}
