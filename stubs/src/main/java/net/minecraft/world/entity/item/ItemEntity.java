// Stand-in for Minecraft's ItemEntity (not the real game code): a dropped stack in the world.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
	private ItemStack item = ItemStack.EMPTY;
	private boolean fake;
	private boolean neverPickUp;

	public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
		super(type, level);
	}

	public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
		this(EntityType.ITEM, level);
		setPos(x, y, z);
		setDeltaMovement(new Vec3(dx, dy, dz));
		item = stack;
	}

	// host:
	public ItemStack getItem() { return item; }

	/**
	 * Only sets a flag here; the game also blocks pickup and lets the item despawn next tick.
	 */
	public void makeFakeItem() { fake = true; }

	public void setNeverPickUp() { neverPickUp = true; }

	// host:
	public boolean isFake() { return fake; }
	// host:
	public boolean isNeverPickUp() { return neverPickUp; }
}
