// Stand-in for Minecraft's MouseHandler (not the real game code): the cursor position (in GUI units), button presses, wheel turns and moves sent to the open screen, the key mappings, the hotbar or the player's view.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.entity.player.Inventory;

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

	// host: the cursor moves to x, y with the left button held; the open screen sees a drag.
	public void drag(double x, double y) {
		double dx = x - xpos, dy = y - ypos;
		setPos(x, y);
		Screen screen = minecraft.gui.screen();
		if (screen != null) screen.mouseDragged(new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0)), dx, dy);
	}

	// host: the mouse moves by dx, dy; with no screen open the player turns.
	public void move(double dx, double dy) {
		if (minecraft.gui.screen() == null && minecraft.player != null) minecraft.player.turn(dx, dy);
	}

	// host: a wheel turn (positive is up).
	public void scroll(double horizontal, double vertical) {
		onScroll(0L, horizontal, vertical);
	}

	/** The open screen scrolls at the cursor; with no screen the hotbar selection moves (up goes left). */
	private void onScroll(long handle, double horizontal, double vertical) {
		Screen screen = minecraft.gui.screen();
		if (screen != null) screen.mouseScrolled(xpos, ypos, horizontal, vertical);
		else if (minecraft.player != null && vertical != 0) {
			Inventory inventory = minecraft.player.getInventory();
			inventory.setSelectedSlot(Math.floorMod(inventory.getSelectedSlot() - (int) Math.signum(vertical), 9));
		}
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
