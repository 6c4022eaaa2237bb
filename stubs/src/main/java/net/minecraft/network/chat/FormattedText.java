// Stand-in for Minecraft's FormattedText (not the real game code): text made of styled runs.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
	/** Walks the styled runs in order with each run's full style (over parentStyle); stops at the first present result. */
	<T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle);

	default String getString() {
		StringBuilder sb = new StringBuilder();
		visit((style, text) -> {
			sb.append(text);
			return Optional.empty();
		}, Style.EMPTY);
		return sb.toString();
	}

	static FormattedText of(String text) {
		return of(text, Style.EMPTY);
	}

	// host: one styled run (used by the stand-in Font/StringSplitter when wrapping).
	static FormattedText of(String text, Style style) {
		return new FormattedText() {
			@Override
			public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle) {
				return consumer.accept(style.applyTo(parentStyle), text);
			}

			@Override
			public String toString() {
				return text;
			}
		};
	}

	interface StyledContentConsumer<T> {
		Optional<T> accept(Style style, String text);
	}
}
