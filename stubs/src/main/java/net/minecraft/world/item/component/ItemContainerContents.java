// Stand-in for Minecraft's ItemContainerContents (not the real game code): the stacks stored in a shulker box item.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;

public class ItemContainerContents {
	public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

	private final List<ItemStack> items;

	private ItemContainerContents(List<ItemStack> items) { this.items = List.copyOf(items); }

	// host:
	public static ItemContainerContents fromItems(List<ItemStack> items) {
		// Trailing empty stacks are kept; Minecraft trims them, so equals can differ.
		return new ItemContainerContents(items.stream().map(ItemStack::copy).toList());
	}

	public Stream<ItemStack> allItemsCopyStream() { return items.stream().map(ItemStack::copy); }

	public Stream<ItemStack> nonEmptyItemCopyStream() { return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy); }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ItemContainerContents other) || other.items.size() != items.size()) return false;
		for (int i = 0; i < items.size(); i++) {
			ItemStack a = items.get(i), b = other.items.get(i);
			if (a.getCount() != b.getCount() || !ItemStack.isSameItemSameComponents(a, b)) return false;
		}
		return true;
	}

	@Override
	public int hashCode() { return items.size(); }
}
