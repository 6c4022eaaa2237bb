// Stand-in for Minecraft's ShulkerBoxMenu (not the real game code): 27 box slots above the player inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ShulkerBoxMenu extends AbstractContainerMenu {
	// host:
	public ShulkerBoxMenu(int containerId, Inventory inventory, Container container) {
		super(containerId);
		this.storage = container;
		// Shulker boxes fit here, unlike Minecraft.
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 9; col++) addSlot(new Slot(container, row * 9 + col, 8 + col * 18, 18 + row * 18));
		addStandardInventorySlots(inventory, 8, 84);
	}
}
