// Stand-in for Minecraft's MouseHandler (not the real game code): the cursor position (in GUI units) and button presses sent to the open screen or to the key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {
	private final Minecraft minecraft;
	private double xpos;
	private double ypos;

	public MouseHandler(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public double xpos() { return xpos; }
	public double ypos() { return ypos; }

	// host: moves the cursor; the open screen sees the move.
	public void setPos(double x, double y) {
		xpos = x;
		ypos = y;
		Screen screen = minecraft.gui.screen();
		if (screen != null) screen.mouseMoved(x, y);
	}

	// host: a button event as GLFW sends it (action 1 press, 0 release).
	public void press(int button, int action, int modifiers) {
		onButton(0L, new MouseButtonInfo(button, modifiers), action);
	}

	/** With a screen open: ScreenMouseEvents.allowMouseClick, then the screen; else the mappings bound to the button (attack, use). */
	private void onButton(long handle, MouseButtonInfo info, int action) {
		boolean pressed = action == 1;
		Screen screen = minecraft.gui.screen();
		if (screen != null) {
			MouseButtonEvent event = new MouseButtonEvent(xpos, ypos, info);
			screen.mouseMoved(xpos, ypos);
			if (pressed) {
				for (ScreenMouseEvents.AllowMouseClick allow : ScreenMouseEvents.allowMouseClick(screen).listeners()) {
					if (!allow.allowMouseClick(screen, event)) return;
				}
				screen.mouseClicked(event, false);
			} else {
				screen.mouseReleased(event);
			}
			return;
		}
		InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(info.button());
		KeyMapping.set(key, pressed);
		if (pressed) KeyMapping.click(key);
	}
}
