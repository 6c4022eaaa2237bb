// Stand-in for Minecraft's ChatComponent (not the real game code): keeps the chat lines and prints each one.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ChatComponent {
	private final List<Component> messages = new ArrayList<>();

	// host: a line shown in the chat (server messages and the client's own).
	public void addMessage(Component message) {
		messages.add(message);
		Minecraft.out.accept("[chat] " + message.getString());
	}

	public void addClientSystemMessage(Component message) {
		addMessage(message);
	}

	// host: every line shown so far, oldest first.
	public List<Component> messages() { return messages; }
}
