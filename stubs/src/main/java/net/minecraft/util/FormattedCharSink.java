// Stand-in for Minecraft's FormattedCharSink (not the real game code): receives the characters of a line one by one.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSink {
	/** Returns false to stop. */
	boolean accept(int index, Style style, int codePoint);
}
