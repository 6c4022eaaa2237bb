// Stand-in for Minecraft's LivingEntity (not the real game code): health, equipment, body/head rotation and arm swing.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
	public float yBodyRot;
	public float yBodyRotO;
	public float yHeadRot;
	public float yHeadRotO;
	// host: arm swing state set by swing(...)
	public boolean swinging;
	public InteractionHand swingingArm;
	private float health;
	private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

	public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
		super(type, level);
		health = getMaxHealth();
	}

	public float getHealth() { return health; }
	// host:
	public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
	/**
	 * Taken from the entity type here; the game reads the max health attribute.
	 */
	public float getMaxHealth() { return getType().getMaxHealth(); }
	public boolean isDeadOrDying() { return health <= 0.0F; }

	@Override
	public float getYHeadRot() { return yHeadRot; }
	@Override
	public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

	// host:
	public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
	public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
	public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
	public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

	@Override
	public void tick() {
		super.tick();
		yBodyRotO = yBodyRot;
		yHeadRotO = yHeadRot;
	}

	public void swing(InteractionHand hand) { swing(hand, false); }

	/**
	 * Only sets these fields here; the game also restarts the swing timer and broadcasts the
	 * swing.
	 */
	public void swing(InteractionHand hand, boolean sendToServer) {
		swinging = true;
		swingingArm = hand;
	}
}
