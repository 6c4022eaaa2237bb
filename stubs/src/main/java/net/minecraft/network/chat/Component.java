// Stand-in for Minecraft's Component (not the real game code): chat text with contents, style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
	Style getStyle();

	// host: the appended children.
	List<Component> getSiblings();

	MutableComponent copy();

	/** The styled runs, as one line of characters. */
	default FormattedCharSequence getVisualOrderText() {
		List<FormattedCharSequence> parts = new ArrayList<>();
		visit((style, text) -> {
			parts.add(FormattedCharSequence.forward(text, style));
			return Optional.empty();
		}, Style.EMPTY);
		return FormattedCharSequence.composite(parts);
	}

	static MutableComponent empty() {
		return new MutableComponent("", false);
	}

	static MutableComponent literal(String text) {
		return new MutableComponent(text, false);
	}

	static MutableComponent translatable(String key) {
		return new MutableComponent(key, true);
	}
}
