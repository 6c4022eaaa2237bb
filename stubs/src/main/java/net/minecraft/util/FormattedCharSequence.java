// Stand-in for Minecraft's FormattedCharSequence (not the real game code): a laid-out line, fed to a sink char by char.
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
	FormattedCharSequence EMPTY = sink -> true;

	/** Feeds every code point with its style; false when the sink stopped early. */
	boolean accept(FormattedCharSink sink);

	// host: one styled run, code point by code point (used by Component.getVisualOrderText and the stand-in Font).
	static FormattedCharSequence forward(String text, Style style) {
		return sink -> {
			for (int i = 0; i < text.length(); ) {
				// A lone surrogate reaches the sink as is; the game puts U+FFFD in its place.
				int cp = text.codePointAt(i);
				if (!sink.accept(i, style, cp)) return false;
				i += Character.charCount(cp);
			}
			return true;
		};
	}

	// host: several sequences one after the other.
	static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
		List<FormattedCharSequence> copy = List.copyOf(parts);
		return sink -> {
			for (FormattedCharSequence p : copy) if (!p.accept(sink)) return false;
			return true;
		};
	}
}
