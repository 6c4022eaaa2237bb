// Stand-in for Minecraft's TextColor (not the real game code): an RGB text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
	private final int value;

	private TextColor(int value) {
		this.value = value & 0xFFFFFF;
	}

	public int getValue() {
		return value;
	}

	/** The colour of a colour code, null for a format code such as BOLD. */
	public static TextColor fromLegacyFormat(ChatFormatting format) {
		Integer rgb = format.getColor();
		return rgb == null ? null : new TextColor(rgb);
	}

	public static TextColor fromRgb(int rgb) {
		return new TextColor(rgb);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TextColor t && t.value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return String.format("#%06X", value);
	}
}
