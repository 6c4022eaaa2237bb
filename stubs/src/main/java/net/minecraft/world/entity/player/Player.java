// Stand-in for Minecraft's Player (not the real game code): a profile, inventory, abilities, experience, game mode and menus.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
	private final GameProfile gameProfile;
	private final Inventory inventory = new Inventory(this);
	private final Abilities abilities = new Abilities();
	public int experienceLevel;
	public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
	// host: the open menu (the inventory menu when no container is open)
	public AbstractContainerMenu containerMenu = inventoryMenu;
	private GameType gameMode = GameType.SURVIVAL;

	public Player(Level level, GameProfile gameProfile) {
		super(EntityType.PLAYER, level);
		this.gameProfile = gameProfile;
		this.uuid = gameProfile.id();
	}

	// host:
	public GameProfile getGameProfile() { return gameProfile; }

	public Inventory getInventory() { return inventory; }

	public Abilities getAbilities() { return abilities; }

	public GameType gameMode() { return gameMode; }

	// host:
	public void setGameMode(GameType gameMode) { this.gameMode = gameMode; }

	/**
	 * This is fixed at standing height; the game lowers it when crouching or swimming.
	 */
	@Override
	public float getEyeHeight() { return 1.62F; }

	@Override
	public Component getName() { return Component.literal(gameProfile.name()); }

	/** Hands and armour come from the inventory (selected hotbar slot, 40 offhand, 36-39 armour). */
	@Override
	public ItemStack getItemBySlot(EquipmentSlot slot) { return inventory.getItem(inventorySlot(slot)); }

	@Override
	public void setItemSlot(EquipmentSlot slot, ItemStack stack) { inventory.setItem(inventorySlot(slot), stack); }

	private int inventorySlot(EquipmentSlot slot) {
		return switch (slot) {
			case MAINHAND -> inventory.getSelectedSlot();
			case OFFHAND -> Inventory.SLOT_OFFHAND;
			case FEET -> 36;
			case LEGS -> 37;
			case CHEST -> 38;
			case HEAD -> 39;
		};
	}
}
