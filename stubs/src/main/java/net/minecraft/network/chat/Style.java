// Stand-in for Minecraft's Style (not the real game code): colour, bold/italic/underlined, click, hover and font of a text.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class Style {
	public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

	// null means "not set here": the parent's value applies (see applyTo).
	private final TextColor color;
	private final Boolean bold;
	private final Boolean italic;
	private final Boolean underlined;
	private final ClickEvent clickEvent;
	private final HoverEvent hoverEvent;
	private final FontDescription font;

	private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, ClickEvent clickEvent,
			HoverEvent hoverEvent, FontDescription font) {
		this.color = color;
		this.bold = bold;
		this.italic = italic;
		this.underlined = underlined;
		this.clickEvent = clickEvent;
		this.hoverEvent = hoverEvent;
		this.font = font;
	}

	public Style withColor(TextColor color) {
		return new Style(color, bold, italic, underlined, clickEvent, hoverEvent, font);
	}

	public Style withColor(ChatFormatting format) {
		return withColor(format == null ? null : TextColor.fromLegacyFormat(format));
	}

	public Style withColor(int rgb) {
		return withColor(TextColor.fromRgb(rgb));
	}

	public Style withBold(Boolean bold) {
		return new Style(color, bold, italic, underlined, clickEvent, hoverEvent, font);
	}

	public Style withItalic(Boolean italic) {
		return new Style(color, bold, italic, underlined, clickEvent, hoverEvent, font);
	}

	public Style withUnderlined(Boolean underlined) {
		return new Style(color, bold, italic, underlined, clickEvent, hoverEvent, font);
	}

	public Style withClickEvent(ClickEvent clickEvent) {
		return new Style(color, bold, italic, underlined, clickEvent, hoverEvent, font);
	}

	public Style withHoverEvent(HoverEvent hoverEvent) {
		return new Style(color, bold, italic, underlined, clickEvent, hoverEvent, font);
	}

	public Style withFont(FontDescription font) {
		return new Style(color, bold, italic, underlined, clickEvent, hoverEvent, font);
	}

	/** A colour code sets the colour; BOLD, ITALIC and UNDERLINE set their flag; RESET clears all. */
	public Style applyFormat(ChatFormatting format) {
		return switch (format) {
			case BOLD -> withBold(true);
			case ITALIC -> withItalic(true);
			case UNDERLINE -> withUnderlined(true);
			case RESET -> EMPTY;
			// The stand-in does not draw strikethrough or obfuscated text.
			case STRIKETHROUGH, OBFUSCATED -> this;
			default -> withColor(format);
		};
	}

	public Style applyFormats(ChatFormatting... formats) {
		Style s = this;
		for (ChatFormatting f : formats) s = s.applyFormat(f);
		return s;
	}

	/** This style over a parent: each value not set here is taken from the parent. */
	public Style applyTo(Style parent) {
		// EMPTY is matched by identity only. Clearing every value through the with methods gives a
		// new all-null style in this stub, whereas the game returns EMPTY itself. These shortcuts
		// are then skipped, but the merged result has the same values.
		if (this == EMPTY) return parent;
		if (parent == EMPTY) return this;
		return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
				italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
				clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent,
				font != null ? font : parent.font);
	}

	// host: accessors to print or act on a styled text.
	public TextColor getColor() {
		return color;
	}

	public boolean isBold() {
		return Boolean.TRUE.equals(bold);
	}

	public boolean isItalic() {
		return Boolean.TRUE.equals(italic);
	}

	public boolean isUnderlined() {
		return Boolean.TRUE.equals(underlined);
	}

	public ClickEvent getClickEvent() {
		return clickEvent;
	}

	public HoverEvent getHoverEvent() {
		return hoverEvent;
	}

	public FontDescription getFont() {
		return font;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
				&& Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
				&& Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent)
				&& Objects.equals(font, s.font);
	}

	@Override
	public int hashCode() {
		return Objects.hash(color, bold, italic, underlined, clickEvent, hoverEvent, font);
	}

	@Override
	public String toString() {
		return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
				+ ", click=" + clickEvent + ", hover=" + hoverEvent + ", font=" + font + "}";
	}
}
