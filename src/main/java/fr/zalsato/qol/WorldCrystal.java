package fr.zalsato.qol;

import fr.zalsato.qol.features.IdleMine;

import java.util.ArrayDeque;
import java.util.Random;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Pickup « Filon du monde » : quand on casse de vrais blocs, une faible chance fait apparaître un
 * cristal (ou un coffre) via une entité-faux-item côté client. On passe dessus : gain de filon
 * ({@link IdleMine#triggerFilonReward}) ou coffre.
 *
 * <ul>
 * <li>une seule entité à la fois, au plus une apparition toutes les 4 minutes ;</li>
 * <li>taux de base faible (chance du filon / 500 par bloc cassé) ;</li>
 * <li>si on ne la ramasse pas, l'entité s'éteint seule après 800 ticks ;</li>
 * <li>tout suspendu si {@code worldFilons} est désactivé.</li>
 * </ul>
 */
public final class WorldCrystal {
	private WorldCrystal() {}

	private static final Random random = new Random();
	private static final int MAX_AGE_TICKS = 800; // ~40 s de survie sur place
	private static final long SPAWN_COOLDOWN_MS = 240_000; // 1 apparition max / 4 min

	// ids négatifs décroissants pour les entités purement client
	private static int nextEntityId = -1_000_000;

	private static ItemEntity crystalEntity;
	private static boolean isChest;
	private static int ticksAlive;
	private static long lastSpawnMillis;
	private static final ArrayDeque<Long> recentPickups = new ArrayDeque<>();

	public static void init() {
		// Filet de sécurité : remettre l'état à zéro à la déconnexion.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetCrystal());
	}

	/** Probabilité qu'une cassure de bloc fasse apparaître un cristal (le cooldown s'applique en sus). */
	public static double chance() {
		return IdleMine.filonFrequency() / 500.0;
	}

	public static boolean hasCrystal() {
		return crystalEntity != null;
	}

	// ====================== Apparition ========================================================
	public static void onBlockBroken(BlockPos pos) {
		try {
			// Only one entity exists at a time; further breaks are ignored while it lives.
			if (!IdleMine.currentSave().worldFilons || crystalEntity != null) return;
			long now = System.currentTimeMillis();
			// lastSpawnMillis starts at 0, so the first spawn after launch is never blocked by the
			// cooldown.
			if (now - lastSpawnMillis < SPAWN_COOLDOWN_MS) return;
			if (random.nextDouble() >= chance()) return;
			Minecraft mc = Minecraft.getInstance();
			ClientLevel level = mc.level;
			if (level == null || mc.player == null) return;
			// The position must already be air, which confirms the block was really broken.
			if (!level.getBlockState(pos).isAir()) return; // la cassure n'a pas eu lieu
			spawnCrystal(level, pos);
			// The cooldown starts only after a successful spawn, so a failed roll costs nothing.
			lastSpawnMillis = now;
		} catch (Exception e) {
			ErrorReporter.report("IdleWorld.onRealBlock", e);
		}
	}

	private static void spawnCrystal(ClientLevel level, BlockPos pos) {
		// 1 chance sur 8 que ce soit un coffre, sinon le cristal classique.
		isChest = random.nextInt(8) == 0;
		ItemStack stack;
		if (isChest) stack = new ItemStack(net.minecraft.world.item.Items.CHEST);
		else if (IdleMine.isHalloween()) stack = new ItemStack(net.minecraft.world.item.Items.JACK_O_LANTERN);
		else if (IdleMine.isChristmasSeason()) stack = new ItemStack(net.minecraft.world.item.Items.BLUE_ICE);
		else stack = new ItemStack(net.minecraft.world.item.Items.NETHER_STAR);
		// Centred on the broken block and raised slightly above its floor.
		ItemEntity crystal = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.35, pos.getZ() + 0.5, stack, 0, 0, 0);
		crystal.setId(nextEntityId--);
		// Client-only display item: it cannot be picked up and does not fall. Its movement is
		// driven only by tickCrystal.
		crystal.makeFakeItem();
		crystal.setNeverPickUp();
		crystal.setNoGravity(true);
		crystal.setGlowingTag(true); // lisible à travers les blocs
		level.addEntity(crystal);
		crystalEntity = crystal;
		ticksAlive = 0;
		for (int i = 0; i < 12; i++) spawnParticles(level, ParticleTypes.END_ROD, crystal.position(), 0.4, 0.06);
		IdleMine.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.6f, 0.9f);
		IdleMine.setMessage(isChest ? "🎁 Un coffre brillant est apparu dans ton tunnel !" : "✨ Un cristal est apparu dans ton tunnel : passe dessus !");
	}

	private static void spawnParticles(ClientLevel level, net.minecraft.core.particles.ParticleOptions type, Vec3 center, double spread, double speed) {
		level.addParticle(type,
				center.x + (random.nextDouble() - 0.5) * spread,
				center.y + 0.2 + (random.nextDouble() - 0.5) * spread,
				center.z + (random.nextDouble() - 0.5) * spread,
				(random.nextDouble() - 0.5) * speed, random.nextDouble() * speed, (random.nextDouble() - 0.5) * speed);
	}

	// ====================== Tick : approche magnétique + ramassage + péremption ===============
	public static void tickCrystal(Minecraft mc) {
		if (crystalEntity == null) return;
		ClientLevel level = mc.level;
		// Resets without touching the world, because the entity's level may already be gone.
		if (level == null || mc.player == null || crystalEntity.level() != level || crystalEntity.isRemoved()) {
			resetCrystal(); // niveau changé / déconnexion : ne jamais garder de référence périmée
			return;
		}
		if (!IdleMine.currentSave().worldFilons) { removeCrystal(); return; } // filons du monde désactivés
		ticksAlive++;
		if (ticksAlive > MAX_AGE_TICKS) {
			for (int i = 0; i < 8; i++) spawnParticles(level, ParticleTypes.SMOKE, crystalEntity.position(), 0.4, 0.03);
			removeCrystal();
			return;
		}
		Vec3 cPos = crystalEntity.position();
		// Aims at roughly chest height, 0.9 above the player's feet.
		Vec3 toPlayer = mc.player.position().add(0, 0.9, 0).subtract(cPos);
		double dist = toPlayer.length();
		if (dist < 1.1) { collectCrystal(mc, level); return; }
		if (dist > 48) { removeCrystal(); return; } // le joueur a quitté la zone
		if (dist < 6) {
			// attire doucement vers le joueur, seulement dans l'air ouvert (jamais dans une paroi)
			Vec3 step = toPlayer.normalize().scale(Math.min(0.12, dist - 0.9));
			Vec3 next = cPos.add(step);
			if (level.getBlockState(BlockPos.containing(next)).isAir()) crystalEntity.setPos(next.x, next.y, next.z);
		}
		// Clears velocity every tick so only setPos moves the entity.
		crystalEntity.setDeltaMovement(Vec3.ZERO);
		// Particles every 4 ticks, alternating END_ROD at multiples of 8 with GLOW otherwise.
		if (ticksAlive % 4 == 0) {
			spawnParticles(level, ticksAlive % 8 == 0 ? ParticleTypes.END_ROD : ParticleTypes.GLOW, crystalEntity.position(), 0.5, 0.02);
		}
	}

	private static void collectCrystal(Minecraft mc, ClientLevel level) {
		Vec3 at = crystalEntity.position();
		// The chest flag is captured before removal so the reward matches the entity that was
		// collected.
		boolean chest = isChest;
		removeCrystal();
		IdleMine.currentSave().filonsWorld++;
		for (int i = 0; i < 20; i++) {
			spawnParticles(level, i % 2 == 0 ? ParticleTypes.WAX_ON : ParticleTypes.END_ROD, at, 0.8, 0.15);
		}
		String summary;
		if (chest) {
			boolean rare = random.nextInt(10) == 0;
			IdleMine.addChest(rare ? 1 : 0);
			DailyQuests.addProgress("filons", 1);
			summary = rare ? "Un coffre rare !" : "Un coffre !";
			IdleMine.setMessage("🎁 " + summary);
			IdleMine.playSound(SoundEvents.CHEST_OPEN, 1.4f, 0.7f);
		} else {
			summary = IdleMine.triggerFilonReward(true);
		}
		mc.gui.hud.setOverlayMessage(Component.literal("✨ BlokaMine Idle : " + summary).withStyle(ChatFormatting.GOLD), false);
		long now = System.currentTimeMillis();
		// Keeps the last three pickup times. The achievement unlocks when three pickups fall
		// within 60 s.
		recentPickups.addLast(now);
		while (recentPickups.size() > 3) recentPickups.pollFirst();
		if (recentPickups.size() == 3 && now - recentPickups.peekFirst() < 60_000) IdleMine.unlockAchievement("cristal3");
		// The cooldown restarts at pickup, so the next spawn comes at least 4 minutes after
		// collection.
		lastSpawnMillis = now;
	}

	// ====================== Nettoyage ==========================================================
	/** Retire l'entité du monde (si le niveau est encore tenu) et oublie la référence. */
	public static void removeCrystal() {
		// The reference is cleared first, so later calls see no crystal even if world removal
		// throws.
		ItemEntity crystal = crystalEntity;
		crystalEntity = null;
		if (crystal == null) return;
		try {
			Minecraft mc = Minecraft.getInstance();
			// Removal happens only in the level that owns the entity, which avoids touching a
			// different world's id.
			if (mc.level != null && crystal.level() == mc.level) {
				mc.level.removeEntity(crystal.getId(), Entity.RemovalReason.DISCARDED);
			}
		} catch (Exception e) {
			ErrorReporter.report("IdleWorld.clear", e);
		}
	}

	private static void resetCrystal() {
		crystalEntity = null;
		ticksAlive = 0;
	}
}
