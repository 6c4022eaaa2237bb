// Stand-in for Fabric API's Screens (not the real library code): a screen's widget list, to add buttons to.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
	private Screens() {}

	/** The screen's own list: widgets added here are drawn and clicked like the screen's. */
	public static List<AbstractWidget> getWidgets(Screen screen) { return screen.widgets(); }
}
