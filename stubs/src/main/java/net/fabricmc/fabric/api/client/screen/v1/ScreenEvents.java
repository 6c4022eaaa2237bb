// Stand-in for Fabric API's ScreenEvents (not the real library code): after a screen's init, and each screen's own tick, extract and remove events.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
	public static final Event<AfterInit> AFTER_INIT = new Event<>();

	private ScreenEvents() {}

	public static Event<AfterTick> afterTick(Screen screen) { return of(screen, "afterTick"); }
	public static Event<AfterExtract> afterExtract(Screen screen) { return of(screen, "afterExtract"); }
	public static Event<Remove> remove(Screen screen) { return of(screen, "remove"); }

	/** The screen's own event of that name; they are made anew at each init of the screen. */
	@SuppressWarnings("unchecked")
	static <T> Event<T> of(Screen screen, String name) {
		return (Event<T>) screen.fabricEvents.computeIfAbsent(name, n -> new Event<T>());
	}

	@FunctionalInterface
	public interface AfterInit {
		void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
	}

	@FunctionalInterface
	public interface AfterTick {
		void afterTick(Screen screen);
	}

	@FunctionalInterface
	public interface AfterExtract {
		void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
	}

	@FunctionalInterface
	public interface Remove {
		void onRemove(Screen screen);
	}
}
