// Stand-in for Minecraft's MultiLineEditBox (not the real game code): a text area; typing appends, Enter starts a line, Backspace deletes.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class MultiLineEditBox extends AbstractWidget {
	private final Font font;
	private final Component placeholder;
	private String value = "";
	private int characterLimit = Integer.MAX_VALUE;

	private MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
		super(x, y, width, height, message);
		this.font = font;
		this.placeholder = placeholder;
	}

	public static Builder builder() { return new Builder(); }

	public String getValue() { return value; }

	public void setValue(String text) {
		value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
	}

	public void setCharacterLimit(int limit) {
		characterLimit = limit;
		setValue(value);
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		if (!visible || !isFocused() || event.codepoint() < 32 || event.codepoint() == 127 || event.codepoint() == 167) return false;
		insert(Character.toString(event.codepoint()));
		return true;
	}

	/** Enter (257, 335) starts a new line, Backspace (259) deletes the last character. */
	@Override
	public boolean keyPressed(KeyEvent event) {
		// Only Enter and Backspace act here, and always at the end of the text; Minecraft's text
		// area keeps a cursor and also takes the arrow keys, Delete and clipboard shortcuts.
		if (!visible || !isFocused()) return false;
		if (event.key() == 257 || event.key() == 335) {
			insert("\n");
			return true;
		}
		if (event.key() != 259) return false;
		if (!value.isEmpty()) value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
		return true;
	}

	private void insert(String text) {
		if (value.length() + text.length() <= characterLimit) value += text;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
		g.outline(getX(), getY(), width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
		if (value.isEmpty()) {
			if (placeholder != null) g.text(font, placeholder, getX() + 4, getY() + 4, 0xFF707070, false);
			return;
		}
		int lineY = getY() + 4;
		for (FormattedCharSequence line : font.split(FormattedText.of(value), width - 8)) {
			g.text(font, line, getX() + 4, lineY, 0xFFE0E0E0, false);
			lineY += font.lineHeight;
		}
	}

	public static class Builder {
		private int x;
		private int y;
		private Component placeholder = Component.empty();

		public Builder setX(int x) {
			this.x = x;
			return this;
		}

		public Builder setY(int y) {
			this.y = y;
			return this;
		}

		public Builder setPlaceholder(Component placeholder) {
			this.placeholder = placeholder;
			return this;
		}

		public MultiLineEditBox build(Font font, int width, int height, Component message) {
			return new MultiLineEditBox(font, x, y, width, height, placeholder, message);
		}
	}
}
