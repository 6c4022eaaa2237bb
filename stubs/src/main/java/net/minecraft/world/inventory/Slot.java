// Stand-in for Minecraft's Slot (not the real game code): one slot of a menu, backed by a container index, drawn at x,y.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
	private final int slot;
	public final Container container;
	public int index;
	public final int x;
	public final int y;

	public Slot(Container container, int slot, int x, int y) {
		this.container = container;
		this.slot = slot;
		this.x = x;
		this.y = y;
	}

	public ItemStack getItem() { return container.getItem(slot); }

	// host:
	public void set(ItemStack stack) { container.setItem(slot, stack); }

	// host:
	public boolean hasItem() { return !getItem().isEmpty(); }

	public int getContainerSlot() { return slot; }
}
