// Stand-in for Fabric API's HudElementRegistry (not the real library code): the HUD elements by id, drawn in the order they were added.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
	private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

	private HudElementRegistry() {}

	/** Adds the element after all others; an id can be used once. */
	public static void addLast(Identifier id, HudElement element) {
		if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element already registered: " + id);
	}

	// host: draws every element, in order, into g.
	public static void extractAll(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
		for (HudElement element : ELEMENTS.values()) element.extractRenderState(g, deltaTracker);
	}
}
