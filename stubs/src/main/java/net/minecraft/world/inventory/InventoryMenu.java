// Stand-in for Minecraft's InventoryMenu (not the real game code): the player's own menu (result, 2x2 grid, armour, main, hotbar, offhand).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
	public InventoryMenu(Inventory inventory) {
		super(0);
		SimpleContainer craft = new SimpleContainer(5);
		addSlot(new Slot(craft, 0, 154, 28));
		for (int row = 0; row < 2; row++)
			for (int col = 0; col < 2; col++) addSlot(new Slot(craft, 1 + row * 2 + col, 98 + col * 18, 18 + row * 18));
		// Armour slots accept any item, unlike Minecraft's.
		for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
		addStandardInventorySlots(inventory, 8, 84);
		addSlot(new Slot(inventory, 40, 77, 62));
	}
}
