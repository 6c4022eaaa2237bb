// Stand-in for Minecraft's ChatScreen (not the real game code): the chat input, prefilled, under the chat's lines; Enter sends the line as a command or a chat message.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
	private final String initial;
	protected EditBox input;

	public ChatScreen(String initial, boolean isDraft) {
		super(Component.literal("Chat"));
		this.initial = initial;
	}

	// host: the text the chat was opened with.
	public String initial() { return initial; }

	@Override
	protected void init() {
		input = new EditBox(font, 4, height - 12, width - 4, 12, Component.literal("Chat"));
		input.setMaxLength(256);
		input.setValue(initial);
		addRenderableWidget(input);
		setInitialFocus(input);
	}

	/** The chat's lines, then the input. */
	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		minecraft.gui.hud.getChat().extractRenderState(g, font);
		super.extractRenderState(g, mouseX, mouseY, partialTick);
	}

	/** Enter (257, 335) sends the line and closes the chat. */
	@Override
	public boolean keyPressed(KeyEvent event) {
		if (event.key() != 257 && event.key() != 335) return super.keyPressed(event);
		handleChatInput(input.getValue());
		minecraft.gui.setScreen(null);
		return true;
	}

	/** "/..." goes out as a command, anything else as a chat message. */
	public void handleChatInput(String message) {
		// No recent-chat history entry is recorded here, unlike the game's chat screen.
		message = message.strip();
		if (message.isEmpty() || minecraft.getConnection() == null) return;
		if (message.startsWith("/")) minecraft.getConnection().sendCommand(message.substring(1));
		else minecraft.getConnection().sendChat(message);
	}

	@Override
	public boolean isPauseScreen() { return false; }
}
