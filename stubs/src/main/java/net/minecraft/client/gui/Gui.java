// Stand-in for Minecraft's Gui (not the real game code): holds the HUD, the open screen and the loading overlay.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
	private final Minecraft minecraft;
	public Hud hud;
	private Screen screen;
	private Object overlay;

	public Gui(Minecraft minecraft) {
		this.minecraft = minecraft;
		this.hud = new Hud();
	}

	public Screen screen() { return screen; }

	/** The loading overlay, null when none is shown. */
	public Object overlay() { return overlay; }

	// host: shows or clears (null) the loading overlay.
	public void setOverlay(Object overlay) { this.overlay = overlay; }

	/** Closes the open screen (removed(), then ScreenEvents.remove) and opens the new one at the window's GUI size (init, then ScreenEvents.AFTER_INIT). */
	public void setScreen(Screen screen) {
		Screen old = this.screen;
		if (old != null) {
			old.removed();
			for (ScreenEvents.Remove listener : ScreenEvents.remove(old).listeners()) listener.onRemove(old);
		}
		this.screen = screen;
		if (screen != null) {
			KeyMapping.releaseAll();
			Window window = minecraft.getWindow();
			screen.init(minecraft, window.getGuiScaledWidth(), window.getGuiScaledHeight());
		}
	}

	// host: one tick of the HUD timers and of the open screen (tick(), then ScreenEvents.afterTick).
	public void tick() {
		hud.tick();
		Screen current = screen;
		if (current != null) {
			current.tick();
			for (ScreenEvents.AfterTick listener : ScreenEvents.afterTick(current).listeners()) listener.afterTick(current);
		}
	}

	// host: draws the open screen (background, screen, then ScreenEvents.afterExtract) into g.
	public void extractScreen(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		Screen current = screen;
		if (current == null) return;
		// The partial tick is always 1.0 here; the game passes the frame's real partial tick.
		current.extractBackground(g, mouseX, mouseY, 1.0F);
		current.extractRenderState(g, mouseX, mouseY, 1.0F);
		for (ScreenEvents.AfterExtract listener : ScreenEvents.afterExtract(current).listeners()) listener.afterExtract(current, g, mouseX, mouseY, 1.0F);
	}
}
