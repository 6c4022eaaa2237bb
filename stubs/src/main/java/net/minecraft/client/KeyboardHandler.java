// Stand-in for Minecraft's KeyboardHandler (not the real game code): sends key events to the open screen or to the key mappings, keeps the clipboard.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
	private final Minecraft minecraft;
	private String clipboard = "";

	public KeyboardHandler(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public void setClipboard(String text) { this.clipboard = text; }

	// host: what was last copied.
	public String getClipboard() { return clipboard; }

	/** action is GLFW's: 0 release, 1 press, 2 repeat. With a screen open the screen gets the key, else the key mappings. */
	public void keyPress(long window, int action, KeyEvent event) {
		Screen screen = minecraft.gui.screen();
		if (screen != null) {
			if (action != 0) screen.keyPressed(event);
			return;
		}
		InputConstants.Key key = InputConstants.getKey(event);
		KeyMapping.set(key, action != 0);
		if (action == 1) KeyMapping.click(key);
	}

	// host: a typed character goes to the open screen.
	public void charTyped(long window, CharacterEvent event) {
		Screen screen = minecraft.gui.screen();
		if (screen != null) screen.charTyped(event);
	}
}
