// Stand-in for Minecraft's Font (not the real game code): every character is 6 px wide (bold ignored), lines are 9 px high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
	public final int lineHeight = 9;
	private final StringSplitter splitter = new StringSplitter();

	public int width(String text) {
		return text == null ? 0 : text.codePointCount(0, text.length()) * 6;
	}

	public int width(FormattedText text) {
		return width(text.getString());
	}

	/** The longest start of text that fits in maxWidth. */
	public String plainSubstrByWidth(String text, int maxWidth) {
		int chars = Math.max(0, maxWidth / 6);
		return text.codePointCount(0, text.length()) <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
	}

	/** Wraps the text on words to maxWidth. */
	public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
		List<FormattedCharSequence> lines = new ArrayList<>();
		// Every line gets Style.EMPTY here, so formatting is lost; the game keeps each part's
		// style across the split.
		for (String line : StringSplitter.wrap(text.getString(), maxWidth)) lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
		return lines;
	}

	public StringSplitter getSplitter() { return splitter; }

	static String plain(FormattedCharSequence sequence) {
		StringBuilder text = new StringBuilder();
		sequence.accept((index, style, codePoint) -> {
			text.appendCodePoint(codePoint);
			return true;
		});
		return text.toString();
	}
}
