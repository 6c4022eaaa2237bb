// Stand-in for Minecraft's DyedItemSet (not the real game code): one item per dye colour.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

public class DyedItemSet {
	private final Map<DyeColor, Item> items = new EnumMap<>(DyeColor.class);

	// host:
	public DyedItemSet(Map<DyeColor, Item> items) { this.items.putAll(items); }

	public Item pick(DyeColor color) { return items.get(color); }
}
