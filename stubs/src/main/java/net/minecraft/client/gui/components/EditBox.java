// Stand-in for Minecraft's EditBox (not the real game code): a one-line text field; typing appends, Backspace deletes, the responder hears each change.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
	private final Font font;
	private String value = "";
	private int maxLength = 32;
	private Component hint;
	private Consumer<String> responder;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
		this.font = font;
	}

	public String getValue() { return value; }

	public void setValue(String text) {
		value = text.length() > maxLength ? text.substring(0, maxLength) : text;
		if (responder != null) responder.accept(value);
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		if (value.length() > maxLength) setValue(value);
	}

	public void setHint(Component hint) { this.hint = hint; }
	public void setResponder(Consumer<String> responder) { this.responder = responder; }

	@Override
	public boolean charTyped(CharacterEvent event) {
		if (!visible || !isFocused() || event.codepoint() < 32 || event.codepoint() == 127 || event.codepoint() == 167) return false;
		String typed = Character.toString(event.codepoint());
		// Appends at the end: this stub keeps no cursor or selection, whereas Minecraft's EditBox
		// inserts at the cursor and replaces any selected text.
		if (value.length() + typed.length() <= maxLength) setValue(value + typed);
		return true;
	}

	/** Backspace (259) deletes the last character. */
	@Override
	public boolean keyPressed(KeyEvent event) {
		// Only Backspace is handled here; Minecraft's field also takes the arrow keys, Delete,
		// Home, End and clipboard shortcuts.
		if (!visible || !isFocused() || event.key() != 259) return false;
		if (!value.isEmpty()) setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
		return true;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
		g.outline(getX(), getY(), width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
		if (!value.isEmpty()) g.text(font, value, getX() + 4, getY() + (height - 8) / 2, 0xFFE0E0E0, true);
		else if (hint != null && !isFocused()) g.text(font, hint, getX() + 4, getY() + (height - 8) / 2, 0xFF707070, false);
	}
}
