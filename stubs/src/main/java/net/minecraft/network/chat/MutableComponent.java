// Stand-in for Minecraft's MutableComponent (not the real game code): a literal or translatable text with style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;

public class MutableComponent implements Component {
	private final String text;
	private final boolean translatable;
	private final List<Component> siblings = new ArrayList<>();
	private Style style = Style.EMPTY;

	MutableComponent(String text, boolean translatable) {
		this.text = text;
		this.translatable = translatable;
	}

	/** The own text: the literal, or the translation of the key in the host's language map (the key itself when unknown). */
	private String contents() {
		// Here the translation goes through String.format with no arguments, so in this stub a
		// translation holding a %s gives "Format error: " before the raw text, unlike the game,
		// which shows the raw translation.
		return translatable ? I18n.get(text) : text;
	}

	@Override
	public Style getStyle() {
		return style;
	}

	@Override
	public List<Component> getSiblings() {
		return siblings;
	}

	public MutableComponent setStyle(Style style) {
		this.style = style;
		return this;
	}

	public MutableComponent append(Component sibling) {
		siblings.add(sibling);
		return this;
	}

	public MutableComponent append(String text) {
		return append(Component.literal(text));
	}

	/** The given style over this one: what it sets wins. */
	public MutableComponent withStyle(Style style) {
		return setStyle(style.applyTo(this.style));
	}

	public MutableComponent withStyle(UnaryOperator<Style> change) {
		return setStyle(change.apply(style));
	}

	public MutableComponent withStyle(ChatFormatting format) {
		return setStyle(style.applyFormat(format));
	}

	public MutableComponent withStyle(ChatFormatting... formats) {
		return setStyle(style.applyFormats(formats));
	}

	public MutableComponent withColor(int rgb) {
		return setStyle(style.withColor(rgb));
	}

	@Override
	public MutableComponent copy() {
		MutableComponent c = new MutableComponent(text, translatable);
		c.style = style;
		c.siblings.addAll(siblings);
		return c;
	}

	@Override
	public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle) {
		Style own = style.applyTo(parentStyle);
		Optional<T> result = consumer.accept(own, contents());
		if (result.isPresent()) return result;
		for (Component sibling : siblings) {
			result = sibling.visit(consumer, own);
			if (result.isPresent()) return result;
		}
		return Optional.empty();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MutableComponent c && c.translatable == translatable && c.text.equals(text)
				&& c.style.equals(style) && c.siblings.equals(siblings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(text, translatable, style, siblings);
	}

	@Override
	public String toString() {
		return getString();
	}
}
