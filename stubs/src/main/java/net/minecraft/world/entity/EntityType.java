// Stand-in for Minecraft's EntityType (not the real game code): an entity kind with size, health and a factory, registered in BuiltInRegistries.ENTITY_TYPE.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
	public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F, 20.0F);
	public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F, 0.0F);
	public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", ExperienceOrb::new, 0.5F, 0.5F, 0.0F);
	public static final EntityType<Projectile> ARROW = register("arrow", Projectile::new, 0.5F, 0.5F, 0.0F);
	public static final EntityType<Projectile> SNOWBALL = register("snowball", Projectile::new, 0.25F, 0.25F, 0.0F);
	public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, 0.6F, 1.95F, 20.0F);
	public static final EntityType<Axolotl> AXOLOTL = register("axolotl", Axolotl::new, 0.75F, 0.42F, 14.0F);
	/**
	 * Wolf, cat, zombie and pig are plain LivingEntity objects here; the game builds each from its
	 * own class.
	 */
	public static final EntityType<LivingEntity> WOLF = register("wolf", LivingEntity::new, 0.6F, 0.85F, 8.0F);
	public static final EntityType<LivingEntity> CAT = register("cat", LivingEntity::new, 0.6F, 0.7F, 10.0F);
	public static final EntityType<LivingEntity> ZOMBIE = register("zombie", LivingEntity::new, 0.6F, 1.95F, 20.0F);
	public static final EntityType<LivingEntity> PIG = register("pig", LivingEntity::new, 0.9F, 0.9F, 10.0F);

	private final EntityFactory<T> factory;
	private final float width;
	private final float height;
	/**
	 * Kept on the type in this stub; the game reads maximum health from each living entity's
	 * attributes.
	 */
	private final float maxHealth;
	private Identifier id;

	// host: how an entity of this type is made
	public interface EntityFactory<T extends Entity> {
		T create(EntityType<T> type, Level level);
	}

	private EntityType(EntityFactory<T> factory, float width, float height, float maxHealth) {
		this.factory = factory;
		this.width = width;
		this.height = height;
		this.maxHealth = maxHealth;
	}

	private static <T extends Entity> EntityType<T> register(String path, EntityFactory<T> factory, float width, float height, float maxHealth) {
		EntityType<T> type = new EntityType<>(factory, width, height, maxHealth);
		type.id = Identifier.withDefaultNamespace(path);
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, type.id, type);
	}

	/** A new entity of this type, or null when the type cannot be made this way (players). */
	public T create(Level level, EntitySpawnReason reason) { return factory == null ? null : factory.create(this, level); }

	public Component getDescription() { return Component.translatable("entity." + id.toString().replace(':', '.')); }

	// host:
	public float getWidth() { return width; }
	// host:
	public float getHeight() { return height; }
	// host:
	public float getMaxHealth() { return maxHealth; }

	@Override
	public String toString() { return String.valueOf(id); }
}
