// Stand-in for Minecraft's ChatComponent (not the real game code): keeps the chat lines, prints each one, and draws the latest ones while the chat is open.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;

public class ChatComponent {
	private final List<Component> messages = new ArrayList<>();

	// host: a line shown in the chat (server messages and the client's own).
	public void addMessage(Component message) {
		// The list is never trimmed; the game keeps only the latest 100 lines.
		messages.add(message);
		Minecraft.out.accept("[chat] " + message.getString());
	}

	public void addClientSystemMessage(Component message) {
		addMessage(message);
	}

	// host: every line shown so far, oldest first.
	public List<Component> messages() { return messages; }

	/** Height of the chat in GUI units: 180 while the chat screen is open, else 90. */
	public int getHeight() {
		return Minecraft.getInstance().gui.screen() instanceof ChatScreen ? 180 : 90;
	}

	// host: draws the latest lines that fit, newest at the bottom, 40 units above the bottom of the window.
	public void extractRenderState(GuiGraphicsExtractor g, Font font) {
		List<Component> lines = messages;
		for (int i = 0; i < Math.min(lines.size(), getHeight() / font.lineHeight); i++) {
			g.text(font, lines.get(lines.size() - 1 - i), 4, g.guiHeight() - 40 - (i + 1) * font.lineHeight, 0xFFFFFFFF, true);
		}
	}
}
