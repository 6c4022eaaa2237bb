/*
 * Decides which client-side entities count as the player's hidden pet and keeps the runtime state
 * behind that choice. Parts stored in the shared config, each an entity type id plus a custom
 * name, are the durable selection. selectTargets fills them from what the player carries, aims at
 * or stands next to. isHiddenPet and updateTracking match live entities against those parts and
 * cache hits in hiddenUuids, with updateTracking covering unnamed pets by watching which matching
 * creatures move along with the player. resetTracking and forgetPet clear the caches, and
 * forgetPet also clears the stored parts.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.pet.PetConfig;
import fr.zalsato.qol.pet.PetConfig.Part;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;

public final class PetTracker {
	/**
	 * Entities judged hidden. Once added, they stay hidden regardless of distance until
	 * resetTracking or forgetPet clears the set.
	 */
	private static final Set<UUID> hiddenUuids = new HashSet<>();
	/**
	 * For each entity, the positions when tracking started, stored as {playerX, playerZ, entityX,
	 * entityZ}. Height is ignored.
	 */
	private static final Map<UUID, double[]> trackedPositions = new HashMap<>();

	private PetTracker() {
	}

	/**
	 * Cheap flag checks come first, then cached UUIDs, riders and the root vehicle. Radius and
	 * part matching come last, and a match is cached so later calls return at the UUID lookup.
	 */
	public static boolean isHiddenPet(Entity entity) {
		PetConfig config = PetModClient.config;
		if (!config.hidden || entity == null || entity instanceof Player) return false;
		if (!ModuleRegistry.isEnabled("pet")) return false;
		if (!entity.level().isClientSide()) return false;

		LocalPlayer player = Minecraft.getInstance().player;
		if (player == null) return false;

		if (hiddenUuids.contains(entity.getUUID())) return true;
		Entity vehicule = entity.getRootVehicle();
		// With hideRiders on, anything stacked on the player is hidden without any part match.
		if (config.hideRiders && vehicule == player && entity != player) return true;
		// A passenger of a cached vehicle is hidden too, even if it matches nothing itself.
		if (vehicule != entity && hiddenUuids.contains(vehicule.getUUID())) return true;

		// Compares squared distances, and the cast makes the product a double. For example, radius
		// 5 gives 25.0.
		if (entity.distanceToSqr(player) > (double) config.radius * config.radius) return false;
		// A rider also matches when its root vehicle matches a part, and only the rider's own UUID
		// is cached here.
		if (matchesPart(entity, player)
			|| (vehicule != entity && matchesPart(vehicule, player))) {
			hiddenUuids.add(entity.getUUID());
			return true;
		}
		return false;
	}

	/**
	 * Détecte automatiquement les créatures sans nom dont le type est retenu et qui
	 * suivent le joueur : dès que le joueur s'est déplacé de plus de 6 blocs et la
	 * créature de plus de 4 blocs depuis le début du suivi, elle est cachée.
	 */
	public static void updateTracking(Minecraft client) {
		PetConfig config = PetModClient.config;
		LocalPlayer player = client.player;
		if (!config.hidden || player == null || client.level == null
			|| config.parts.isEmpty() || !ModuleRegistry.isEnabled("pet")) return;
		double rayonCarre = (double) config.radius * config.radius;
		Set<UUID> connus = new HashSet<>();
		for (Entity entity : client.level.entitiesForRendering()) {
			if (!isCandidate(entity, player)) continue;
			UUID uuid = entity.getUUID();
			// Only unnamed creatures whose type is stored with an empty name are followed; named
			// ones are handled by matchesPart in isHiddenPet.
			if (hiddenUuids.contains(uuid) || !matchesUnnamedPart(entity)) continue;
			if (entity.distanceToSqr(player) > rayonCarre) {
				// Leaving the radius discards progress, so the follow distance must be covered
				// again from a new start point.
				trackedPositions.remove(uuid);
				continue;
			}
			connus.add(uuid);
			double[] depart = trackedPositions.computeIfAbsent(uuid,
				key -> new double[]{player.getX(), player.getZ(), entity.getX(), entity.getZ()});
			double dx = player.getX() - depart[0];
			double dz = player.getZ() - depart[1];
			double ex = entity.getX() - depart[2];
			double ez = entity.getZ() - depart[3];
			double deplaceJoueur = dx * dx + dz * dz;
			double deplaceCreature = ex * ex + ez * ez;
			// Thresholds are squared: 36 is 6 blocks and 16 is 4. For example, the player moving
			// from (0,0) to (5,4) gives 41, and the creature moving from (10,10) to (13,13) gives
			// 18, so it is hidden.
			if (deplaceJoueur > 36.0 && deplaceCreature > 16.0) {
				hiddenUuids.add(uuid);
				// The whole mount stack is cached, so mount and riders disappear together.
				entity.getRootVehicle().getSelfAndPassengers().forEach(passager -> hiddenUuids.add(passager.getUUID()));
				trackedPositions.remove(uuid);
			}
		}
		// Drops start positions of creatures not seen in range this pass, such as unloaded ones,
		// so stale entries do not pile up.
		trackedPositions.keySet().retainAll(connus);
	}

	/**
	 * With byName on, any named entity whose name contains the player's name, ignoring case,
	 * matches without a stored part. Otherwise the type and the exact stripped name must equal a
	 * stored part, and unnamed entities never match.
	 */
	private static boolean matchesPart(Entity entity, LocalPlayer player) {
		PetConfig config = PetModClient.config;
		String nom = customNameOf(entity);
		if (config.byName && !nom.isEmpty()
			&& nom.toLowerCase(Locale.ROOT).contains(player.getPlainTextName().toLowerCase(Locale.ROOT))) {
			return true;
		}
		if (nom.isEmpty()) return false;
		String type = entityTypeId(entity);
		for (Part part : config.parts) {
			if (part.type.equals(type) && part.name.equals(nom)) return true;
		}
		return false;
	}

	/**
	 * Counterpart for unnamed entities: only parts stored with an empty name and the same type
	 * match.
	 */
	private static boolean matchesUnnamedPart(Entity entity) {
		if (!customNameOf(entity).isEmpty()) return false;
		String type = entityTypeId(entity);
		for (Part part : PetModClient.config.parts) {
			if (part.name.isEmpty() && part.type.equals(type)) return true;
		}
		return false;
	}

	public static String entityTypeId(Entity entity) {
		// Yields the namespaced id as text, such as minecraft:wolf, which is the form stored in
		// parts.
		return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
	}

	public static String customNameOf(Entity entity) {
		Component name = entity.getCustomName();
		// Stripping keeps surrounding spaces from breaking exact name comparisons, and no custom
		// name gives an empty string.
		return name == null ? "" : name.getString().strip();
	}

	public static boolean isCandidate(Entity entity, LocalPlayer player) {
		// Excludes the player, other players, dropped items, experience orbs and projectiles from
		// every scan that uses it.
		return entity != player
			&& !(entity instanceof Player)
			&& !(entity instanceof ItemEntity)
			&& !(entity instanceof ExperienceOrb)
			&& !(entity instanceof Projectile);
	}

	/** Priorité aux passagers du joueur, sinon la créature visée ou la plus proche dans 5 blocs. */
	public static List<Entity> findTargetEntities(Minecraft client) {
		LocalPlayer player = client.player;
		List<Entity> targets = new ArrayList<>();
		if (player == null || client.level == null) return targets;

		// Non-player indirect passengers of the player win outright. The crosshair and proximity
		// searches only run when there are none.
		for (Entity passager : player.getIndirectPassengers()) {
			if (!(passager instanceof Player)) targets.add(passager);
		}
		if (!targets.isEmpty()) return targets;

		Entity best = null;
		if (client.hitResult instanceof EntityHitResult hit && isCandidate(hit.getEntity(), player)) {
			best = hit.getEntity();
		}
		if (best == null) {
			// 25.0 is 5 blocks squared, and the strict less-than means an entity exactly 5 blocks
			// away is not picked.
			double bestDistance = 25.0;
			for (Entity entity : client.level.entitiesForRendering()) {
				if (!isCandidate(entity, player)) continue;
				double distance = entity.distanceToSqr(player);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = entity;
				}
			}
		}
		if (best == null) return targets;
		// Returns the root vehicle plus all of its passengers, so picking one member of a mount
		// stack selects all of it.
		best.getRootVehicle().getSelfAndPassengers().forEach(targets::add);
		return targets;
	}

	/** /mpet choisir : mémorise la créature/partie concernée pour la masquer durablement. */
	public static List<Entity> selectTargets(Minecraft client) {
		List<Entity> targets = findTargetEntities(client);
		// Stored parts are replaced only when something was found; an empty scan keeps them.
		if (targets.isEmpty()) return targets;
		PetConfig config = PetModClient.config;
		config.parts.clear();
		for (Entity entity : targets) {
			String type = entityTypeId(entity);
			String nom = customNameOf(entity);
			boolean exists = false;
			for (Part part : config.parts) {
				// Deduplicates type and name pairs, so two unnamed creatures of the same type
				// yield one part while both UUIDs are cached.
				if (part.type.equals(type) && part.name.equals(nom)) {
					exists = true;
					break;
				}
			}
			if (!exists) config.parts.add(new Part(type, nom));
			hiddenUuids.add(entity.getUUID());
		}
		config.hidden = true;
		config.save();
		return targets;
	}

	/**
	 * The hidden flag and follow positions stay as they are.
	 */
	public static void forgetPet() {
		hiddenUuids.clear();
		PetModClient.config.parts.clear();
		PetModClient.config.save();
	}

	/** Vide le suivi (changement de monde, déconnexion). */
	public static void resetTracking() {
		hiddenUuids.clear();
		trackedPositions.clear();
	}

	public static List<String> listNearby(Minecraft client, double rayon) {
		List<String> resultat = new ArrayList<>();
		LocalPlayer player = client.player;
		if (player == null || client.level == null) return resultat;
		for (Entity entity : client.level.entitiesForRendering()) {
			// Compared squared against rayon squared, so 8.0 gives 64.0.
			if (!isCandidate(entity, player) || entity.distanceToSqr(player) > rayon * rayon) continue;
			String nom = customNameOf(entity);
			// Entries look like wolf « Rex » · 3.2 blocs · caché. Calling isHiddenPet here may add
			// matching entities to the hidden cache.
			resultat.add(String.format(Locale.ROOT, "%s%s · %.1f bloc%s%s",
				entityTypeId(entity).replace("minecraft:", ""),
				nom.isEmpty() ? "" : " « " + nom + " »",
				Math.sqrt(entity.distanceToSqr(player)), "s",
				isHiddenPet(entity) ? " · caché" : ""));
		}
		return resultat;
	}
}
