// Stand-in for Minecraft's Item (not the real game code): an item kind with an id, stack size, durability and default components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.food.FoodProperties;

public class Item implements ItemLike {
	private final int maxStackSize;
	private final int maxDamage;
	final Map<DataComponentType<?>, Object> defaultComponents = new HashMap<>();
	Identifier id;

	public Item(Properties properties) {
		this.maxDamage = properties.durability;
		this.maxStackSize = properties.durability > 0 ? 1 : properties.stacksTo;
		if (properties.food != null) defaultComponents.put(DataComponents.FOOD, properties.food);
	}

	@Override
	public Item asItem() { return this; }

	// host:
	public Identifier id() { return id; }

	// host:
	public int getDefaultMaxStackSize() { return maxStackSize; }

	// host:
	public int getMaxDamage() { return maxDamage; }

	// host:
	public String getDescriptionId() { return "item." + id.toString().replace(':', '.'); }

	// host: the untranslated display name, used by ItemStack.getHoverName()
	public Component getName() { return Component.translatable(getDescriptionId()); }

	@Override
	public String toString() { return String.valueOf(id); }

	// host: builder used by Items
	public static class Properties {
		int stacksTo = 64;
		int durability;
		FoodProperties food;

		public Properties stacksTo(int n) { stacksTo = n; return this; }
		public Properties durability(int d) { durability = d; return this; }
		public Properties food(FoodProperties f) { food = f; return this; }
	}

	/** Context passed to tooltip callbacks (the stand-in carries nothing). */
	public interface TooltipContext {
		TooltipContext EMPTY = new TooltipContext() { };
	}
}
