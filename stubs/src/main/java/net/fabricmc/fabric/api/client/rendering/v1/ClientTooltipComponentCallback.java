// Stand-in for Fabric API's ClientTooltipComponentCallback (not the real library code): turns an item's tooltip data into a drawable tooltip part.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

@FunctionalInterface
public interface ClientTooltipComponentCallback {
	Event<ClientTooltipComponentCallback> EVENT = new Event<>();

	/** The component for this data, or null to leave it to others. */
	ClientTooltipComponent getComponent(TooltipComponent data);
}
