// Stand-in for Minecraft's Inventory (not the real game code): 41 slots (0-8 hotbar, 9-35 main, 36-39 feet..head, 40 offhand) and the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
	public static final int INVENTORY_SIZE = 36;
	public static final int SLOT_OFFHAND = 40;

	public final Player player;
	private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
	private final NonNullList<ItemStack> equipment = NonNullList.withSize(5, ItemStack.EMPTY);
	private int selected;

	public Inventory(Player player) {
		this.player = player;
	}

	@Override
	public int getContainerSize() { return INVENTORY_SIZE + equipment.size(); }

	@Override
	public ItemStack getItem(int slot) {
		if (slot >= 0 && slot < INVENTORY_SIZE) return items.get(slot);
		if (slot >= INVENTORY_SIZE && slot < getContainerSize()) return equipment.get(slot - INVENTORY_SIZE);
		return ItemStack.EMPTY;
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		// Null becomes empty here; the game's inventory list rejects null.
		if (stack == null) stack = ItemStack.EMPTY;
		if (slot < INVENTORY_SIZE) items.set(slot, stack);
		else equipment.set(slot - INVENTORY_SIZE, stack);
	}

	/** The 36 hotbar and main slots, live. */
	public NonNullList<ItemStack> getNonEquipmentItems() { return items; }

	public int getSelectedSlot() { return selected; }

	// host:
	public void setSelectedSlot(int slot) { selected = slot; }

	// host:
	public ItemStack getSelectedItem() { return items.get(selected); }
}
