// Stand-in for Fabric API's ScreenMouseEvents (not the real library code): each screen's event that may cancel a click.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

public final class ScreenMouseEvents {
	private ScreenMouseEvents() {}

	public static Event<AllowMouseClick> allowMouseClick(Screen screen) { return ScreenEvents.of(screen, "allowMouseClick"); }

	@FunctionalInterface
	public interface AllowMouseClick {
		/** False stops the click before the screen sees it. */
		boolean allowMouseClick(Screen screen, MouseButtonEvent click);
	}
}
