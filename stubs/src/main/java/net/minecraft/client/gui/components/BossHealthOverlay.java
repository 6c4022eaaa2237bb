// Stand-in for Minecraft's BossHealthOverlay (not the real game code): the boss bars shown, by id (the map is read by reflection).
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.BossEvent;

public class BossHealthOverlay {
	// host: the host adds and removes the bars here.
	public final Map<UUID, BossEvent> events = new LinkedHashMap<>();
}
