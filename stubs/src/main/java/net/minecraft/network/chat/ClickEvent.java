// Stand-in for Minecraft's ClickEvent (not the real game code): what clicking a chat text does.
package net.minecraft.network.chat;

public interface ClickEvent {
	record RunCommand(String command) implements ClickEvent {
	}
}
