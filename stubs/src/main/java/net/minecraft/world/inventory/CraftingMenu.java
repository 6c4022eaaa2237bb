// Stand-in for Minecraft's CraftingMenu (not the real game code): crafting table menu (result, 3x3 grid, player inventory).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class CraftingMenu extends AbstractContainerMenu {
	public CraftingMenu(int containerId, Inventory inventory) {
		super(containerId);
		SimpleContainer craft = new SimpleContainer(10);
		// Plain slot; Minecraft's result slot refuses placed items.
		addSlot(new Slot(craft, 0, 124, 35));
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 3; col++) addSlot(new Slot(craft, 1 + row * 3 + col, 30 + col * 18, 17 + row * 18));
		addStandardInventorySlots(inventory, 8, 84);
	}
}
