// Stand-in for Fabric API's ClientTickEvents (not the real library code): fired at the end of each client tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
	public static final Event<EndTick> END_CLIENT_TICK = new Event<>();

	private ClientTickEvents() {}

	@FunctionalInterface
	public interface EndTick {
		void onEndTick(Minecraft client);
	}
}
