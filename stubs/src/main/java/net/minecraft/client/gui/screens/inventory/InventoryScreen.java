// Stand-in for Minecraft's InventoryScreen (not the real game code): the player's own inventory menu; also draws an entity in a box.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
	public InventoryScreen(Player player) {
		super(player.inventoryMenu, player.getInventory(), Component.literal("Artisanat"));
	}

	/** Records the entity drawn in the box (x1,y1)-(x2,y2). */
	public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int size, float yOffset, int mouseX, int mouseY, LivingEntity entity) {
		// Size, offset and mouse are ignored, though the game draws with them.
		g.record("entity", x1, y1, x2, y2, -1, entity.getDisplayName().getString());
	}
}
