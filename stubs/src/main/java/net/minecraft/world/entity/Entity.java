// Stand-in for Minecraft's Entity (not the real game code): position, motion, rotation, id/uuid, name, level, passengers and removal state.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
	private static int nextId = 1;

	private final EntityType<?> type;
	private Level level;
	private int id = nextId++;
	protected UUID uuid = UUID.randomUUID();
	private Vec3 position = Vec3.ZERO;
	public double xo, yo, zo;
	private Vec3 deltaMovement = Vec3.ZERO;
	private float xRot, yRot;
	public float xRotO, yRotO;
	public int tickCount;
	public double fallDistance;
	private boolean onGround, sprinting, noGravity, glowingTag;
	private Component customName;
	private RemovalReason removalReason;
	private Entity vehicle;
	private final List<Entity> passengers = new ArrayList<>();

	public Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
	}

	public EntityType<?> getType() { return type; }
	public Level level() { return level; }
	// host:
	public void setLevel(Level level) { this.level = level; }

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public UUID getUUID() { return uuid; }
	// host:
	public void setUUID(UUID uuid) { this.uuid = uuid; }

	public Vec3 position() { return position; }
	public double getX() { return position.x; }
	public double getY() { return position.y; }
	public double getZ() { return position.z; }
	public int getBlockX() { return (int) Math.floor(position.x); }
	public int getBlockY() { return (int) Math.floor(position.y); }
	public int getBlockZ() { return (int) Math.floor(position.z); }
	public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }
	public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

	public Vec3 getDeltaMovement() { return deltaMovement; }
	public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }

	public float getXRot() { return xRot; }
	public void setXRot(float xRot) { this.xRot = xRot; }
	public float getYRot() { return yRot; }
	public void setYRot(float yRot) { this.yRot = yRot; }
	public float getYHeadRot() { return 0.0F; }
	public void setYHeadRot(float yHeadRot) { }

	public float getBbWidth() { return type.getWidth(); }
	public float getBbHeight() { return type.getHeight(); }
	// host:
	public float getEyeHeight() { return type.getHeight() * 0.85F; }
	/**
	 * The eye is at 0.85 of the height for every type here; the game gives some types their own, a
	 * player's being 1.62, not 1.53.
	 */
	public double getEyeY() { return position.y + getEyeHeight(); }
	public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }

	public Vec3 getEyePosition(float partialTick) {
		double x = xo + (position.x - xo) * partialTick, y = yo + (position.y - yo) * partialTick, z = zo + (position.z - zo) * partialTick;
		return new Vec3(x, y + getEyeHeight(), z);
	}

	/** Unit look vector from the pitch and yaw at that partial tick. */
	public Vec3 getViewVector(float partialTick) {
		double pitch = Math.toRadians(xRotO + (xRot - xRotO) * partialTick);
		double yaw = -Math.toRadians(yRotO + (yRot - yRotO) * partialTick);
		double horizontal = Math.cos(pitch);
		return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
	}

	public Direction getDirection() { return Direction.fromYRot(getYRot()); }

	public double distanceToSqr(Entity other) { return position.distanceToSqr(other.position); }

	/** Whether the entity is drawn for a camera at x, y, z: within 128 blocks. */
	public boolean shouldRender(double x, double y, double z) { return position.distanceToSqr(new Vec3(x, y, z)) < 128.0 * 128.0; }

	/** A mouse move turns the view, 0.15 degree per unit; the pitch stays within -90..90. */
	public void turn(double yRot, double xRot) {
		// Unlike the game, the previous angles xRotO and yRotO are not shifted along, so a
		// partial-tick view still blends from the old angle.
		setXRot(Math.clamp(getXRot() + (float) xRot * 0.15F, -90.0F, 90.0F));
		setYRot(getYRot() + (float) yRot * 0.15F);
	}

	public boolean onGround() { return onGround; }
	// host:
	public void setOnGround(boolean onGround) { this.onGround = onGround; }
	public boolean isSprinting() { return sprinting; }
	public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
	// host:
	public boolean isNoGravity() { return noGravity; }
	public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
	// host:
	public boolean hasGlowingTag() { return glowingTag; }
	public void setGlowingTag(boolean glowing) { glowingTag = glowing; }
	/**
	 * True for every entity here; the game's base Entity answers false and leaves pushing to
	 * subclasses such as LivingEntity.
	 */
	public boolean isPushable() { return true; }

	public Component getCustomName() { return customName; }
	// host:
	public void setCustomName(Component name) { customName = name; }
	// host: the custom name, else the type's name
	public Component getName() { return customName != null ? customName : type.getDescription(); }
	public Component getDisplayName() { return getName(); }
	public String getPlainTextName() { return getName().getString(); }
	/**
	 * Any set custom name shows; the game also requires the custom-name-visible flag.
	 */
	public boolean shouldShowName() { return customName != null; }

	/** Applies the components of a spawn egg to this entity; the base entity takes none. */
	public void applyComponentsFromItemStack(ItemStack stack) { }

	public boolean isRemoved() { return removalReason != null; }
	// host:
	public RemovalReason getRemovalReason() { return removalReason; }
	// host:
	public void remove(RemovalReason reason) { removalReason = reason; }

	// host: one game tick (counter and previous position/rotation)
	public void tick() {
		tickCount++;
		xo = position.x;
		yo = position.y;
		zo = position.z;
		xRotO = xRot;
		yRotO = yRot;
	}

	// host:
	public boolean startRiding(Entity mount) {
		// Always succeeds, without the game's checks, such as refusing the current vehicle or a
		// mount that rides this entity.
		if (vehicle != null) vehicle.passengers.remove(this);
		vehicle = mount;
		mount.passengers.add(this);
		return true;
	}

	// host:
	public Entity getVehicle() { return vehicle; }
	// host:
	public List<Entity> getPassengers() { return List.copyOf(passengers); }

	public Entity getRootVehicle() {
		Entity root = this;
		while (root.vehicle != null) root = root.vehicle;
		return root;
	}

	public Iterable<Entity> getIndirectPassengers() { return passengers.stream().flatMap(Entity::getSelfAndPassengers).toList(); }

	public Stream<Entity> getSelfAndPassengers() {
		return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers));
	}

	@Override
	public String toString() { return getClass().getSimpleName() + "['" + getPlainTextName() + "'/" + id + ", " + position + "]"; }

	public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }
}
