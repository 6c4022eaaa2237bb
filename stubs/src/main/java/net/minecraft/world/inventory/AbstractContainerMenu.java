// Stand-in for Minecraft's AbstractContainerMenu (not the real game code): a menu's slots, id and carried stack, with plain click handling.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
	public final NonNullList<Slot> slots = NonNullList.create();
	public final int containerId;
	private ItemStack carried = ItemStack.EMPTY;
	// host: the chest or box this menu shows, null for the inventory and crafting menus
	protected Container storage;

	protected AbstractContainerMenu(int containerId) {
		this.containerId = containerId;
	}

	protected Slot addSlot(Slot slot) {
		slot.index = slots.size();
		slots.add(slot);
		return slot;
	}

	/** The 27 main slots (inventory 9..35) from top, then the hotbar (0..8) 58 px lower. */
	protected void addStandardInventorySlots(Container inventory, int left, int top) {
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, 9 + row * 9 + col, left + col * 18, top + row * 18));
		for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58));
	}

	public ItemStack getCarried() { return carried; }

	// host:
	public void setCarried(ItemStack stack) { carried = stack == null ? ItemStack.EMPTY : stack; }

	// host:
	public Slot getSlot(int index) { return slots.get(index); }

	// host: what the game does for a click (PICKUP, QUICK_MOVE and SWAP; other inputs are ignored)
	public void clicked(int slotId, int button, ContainerInput input, Player player) {
		// A click outside the slots discards the carried stack; the game drops it into the world.
		if (input == ContainerInput.PICKUP && slotId == -999) {
			setCarried(ItemStack.EMPTY);
			return;
		}
		if (slotId < 0 || slotId >= slots.size()) return;
		Slot slot = slots.get(slotId);
		ItemStack inSlot = slot.getItem();
		// No slot refuses an item or a pickup here, unlike the game's mayPlace and mayPickup
		// checks.
		switch (input) {
			case PICKUP -> {
				if (carried.isEmpty()) {
					if (!inSlot.isEmpty()) setCarried(inSlot.split(button == 1 ? (inSlot.getCount() + 1) / 2 : inSlot.getCount()));
					if (inSlot.isEmpty()) slot.set(ItemStack.EMPTY);
				} else if (inSlot.isEmpty()) {
					slot.set(carried.split(button == 1 ? 1 : carried.getCount()));
				} else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
					int moved = Math.min(button == 1 ? 1 : carried.getCount(), inSlot.getMaxStackSize() - inSlot.getCount());
					if (moved > 0) {
						inSlot.grow(moved);
						carried.shrink(moved);
					}
				} else {
					slot.set(carried);
					carried = inSlot;
				}
				if (carried.isEmpty()) carried = ItemStack.EMPTY;
			}
			case QUICK_MOVE -> quickMoveStack(player, slotId);
			case SWAP -> {
				Inventory inventory = player.getInventory();
				ItemStack other = inventory.getItem(button);
				inventory.setItem(button, inSlot);
				slot.set(other);
			}
			default -> { }
		}
	}

	/**
	 * Moves a stack: from the storage (chest, box) or a crafting slot into the player's slots, from the player's slots
	 * into the storage, or, with no storage, between the hotbar and the main inventory. Same stacks are filled first.
	 */
	protected void quickMoveStack(Player player, int slotId) {
		// The game leaves this to each menu; here one rule serves all.
		Slot from = slots.get(slotId);
		ItemStack stack = from.getItem();
		if (stack.isEmpty()) return;
		boolean fromPlayer = from.container instanceof Inventory;
		for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
			for (Slot to : slots) {
				if (to == from || stack.isEmpty()) continue;
				boolean target = !fromPlayer ? to.container instanceof Inventory && to.getContainerSlot() < Inventory.INVENTORY_SIZE
						: storage != null ? to.container == storage
						: to.container instanceof Inventory && to.getContainerSlot() < Inventory.INVENTORY_SIZE
								&& (from.getContainerSlot() < 9) != (to.getContainerSlot() < 9);
				if (!target) continue;
				ItemStack there = to.getItem();
				if (pass == 0 && !there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack)) {
					int moved = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
					there.grow(moved);
					stack.shrink(moved);
				} else if (pass == 1 && there.isEmpty()) {
					to.set(stack.copy());
					stack.setCount(0);
				}
			}
		}
		if (stack.isEmpty()) from.set(ItemStack.EMPTY);
	}
}
