// Stand-in for Minecraft's StringSplitter (not the real game code): wraps text on words to a width, 6 px per character.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class StringSplitter {
	/** Splits on line breaks, then wraps each line on spaces so that no line is wider than maxWidth (a longer word is cut). */
	public List<FormattedText> splitLines(String text, int maxWidth, Style style) {
		// The style argument is ignored here; the game's splitter applies it to the lines it
		// returns.
		List<FormattedText> lines = new ArrayList<>();
		for (String line : wrap(text, maxWidth)) lines.add(FormattedText.of(line));
		return lines;
	}

	// host: the same wrapping as plain strings (used by Font.split); an empty text gives no line.
	public static List<String> wrap(String text, int maxWidth) {
		int maxChars = Math.max(1, maxWidth / 6);
		List<String> lines = new ArrayList<>();
		if (text.isEmpty()) return lines;
		for (String paragraph : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			boolean empty = true;
			for (String word : paragraph.split(" ", -1)) {
				boolean cut = false;
				while (word.codePointCount(0, word.length()) > maxChars) {
					if (!empty) lines.add(line.toString());
					int at = word.offsetByCodePoints(0, maxChars);
					lines.add(word.substring(0, at));
					word = word.substring(at);
					line.setLength(0);
					empty = true;
					cut = true;
				}
				if (cut && word.isEmpty()) continue;
				if (empty) {
					line.append(word);
					empty = false;
				} else if (line.codePointCount(0, line.length()) + 1 + word.codePointCount(0, word.length()) > maxChars) {
					lines.add(line.toString());
					line.setLength(0);
					line.append(word);
				} else {
					line.append(' ').append(word);
				}
			}
			if (!empty) lines.add(line.toString());
		}
		return lines;
	}
}
