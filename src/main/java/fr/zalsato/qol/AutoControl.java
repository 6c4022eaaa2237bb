package fr.zalsato.qol;

import fr.zalsato.qol.core.QolConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Torro's (casse maintenue, pioche en main) et Avancer seul (avance tout droit),
 * plus le blocage du sprint et de l'accroupi.
 *
 * Torro's s'arrête si la pioche quitte la main, au changement de monde ou à une
 * téléportation. Avancer seul s'arrête au vide devant ou quand tu recules.
 */
public final class AutoControl {
	private static boolean autoBreaking;
	private static boolean autoWalking;
	private static boolean sprintLocked;
	private static boolean sneakLocked;
	/** Motif courant de mise en pause (null si aucune). */
	private static String pauseReason;
	/** Un écran était ouvert au tick précédent. */
	private static boolean screenWasOpen;

	/**
	 * -1 means no player was present at the last snapshot.
	 */
	private static float lastHealth = -1;
	private static Vec3 lastPosition;
	private static ResourceKey<Level> lastDimension;

	private AutoControl() {
	}

	public static boolean isAutoBreaking() {
		return autoBreaking;
	}

	public static boolean isAutoWalking() {
		return autoWalking;
	}

	public static void toggleAutoBreak(Minecraft client) {
		if (autoBreaking) {
			// An empty reason shows the stop message without detail; null, used by stopAll and
			// tick, suppresses it.
			stopAutoBreak(client, "");
		} else if (!ModuleRegistry.isEnabled("autobreak")) {
			// module coupé : la touche ne fait rien
		} else if (!holdingPickaxe(client.player)) {
			sendBreakStatus(Component.literal("Torro's").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)
					.append(Component.literal(" \u00b7 prends ta pioche en main").withStyle(ChatFormatting.GRAY)));
		} else {
			autoBreaking = true;
			// Snapshot before the first tick so the teleport and world checks compare against the
			// start point, not values left from an earlier run.
			snapshotPlayer(client);
			sendBreakStatus(Component.literal("Torro's activ\u00e9").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
					.append(Component.literal(" \u00b7 " + KeyBindings.keyLabel(KeyBindings.autoBreakKey) + " pour arr\u00eater").withStyle(ChatFormatting.DARK_GRAY)));
		}
	}

	public static void toggleAutoWalk(Minecraft client) {
		if (autoWalking) {
			stopAutoWalk(client, "");
		} else if (!ModuleRegistry.isEnabled("autowalk")) {
			// module coupé
		} else {
			autoWalking = true;
			snapshotPlayer(client);
			sendWalkStatus(Component.literal("Avancer seul activ\u00e9").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
					.append(Component.literal(" \u00b7 recule ou " + KeyBindings.keyLabel(KeyBindings.autoWalkKey) + " pour arr\u00eater").withStyle(ChatFormatting.DARK_GRAY)));
		}
	}

	public static void toggleSprintLock() {
		sprintLocked = !sprintLocked;
		ModuleRegistry.sendGrayMessage("Sprint " + (sprintLocked ? "bloqu\u00e9." : "d\u00e9bloqu\u00e9."));
	}

	public static void toggleSneakLock(Minecraft client) {
		sneakLocked = !sneakLocked;
		if (!sneakLocked) {
			// Unlocking releases shift so sneaking does not persist.
			client.options.keyShift.setDown(false);
		}
		ModuleRegistry.sendGrayMessage("Accroupi " + (sneakLocked ? "bloqu\u00e9." : "d\u00e9bloqu\u00e9."));
	}

	private static void stopAutoBreak(Minecraft client, String reason) {
		if (!autoBreaking) {
			return;
		}
		autoBreaking = false;
		// tick keeps attack pressed every tick, so it must be released here or breaking would go
		// on.
		client.options.keyAttack.setDown(false);
		if (reason == null) {
			return;
		}
		MutableComponent component = Component.literal("Torro's arr\u00eat\u00e9").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD);
		if (!reason.isEmpty()) {
			component.append(Component.literal(" \u00b7 " + reason).withStyle(ChatFormatting.GRAY));
		}
		sendBreakStatus(component);
	}

	private static void sendBreakStatus(Component component) {
		ChatIcons.sendIconMessage("\ue001", component);
	}

	private static void stopAutoWalk(Minecraft client, String reason) {
		if (!autoWalking) {
			return;
		}
		autoWalking = false;
		client.options.keyUp.setDown(false);
		// Sprint is only released when auto-walk pressed it and the sprint lock is not holding it.
		if (ModuleRegistry.config.walkSprint && !sprintLocked) {
			client.options.keySprint.setDown(false);
		}
		if (reason == null) {
			return;
		}
		MutableComponent component = Component.literal("Avancer seul arr\u00eat\u00e9").withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD);
		if (!reason.isEmpty()) {
			component.append(Component.literal(" \u00b7 " + reason).withStyle(ChatFormatting.GRAY));
		}
		sendWalkStatus(component);
	}

	private static void sendWalkStatus(Component component) {
		ChatIcons.sendIconMessage("\ue002", component);
	}

	/** Arrête les deux actions et signale le motif. */
	private static void stopAll(Minecraft client, String reason) {
		// Captured before stopping, because the stop calls clear both flags.
		boolean wasOn = autoBreaking || autoWalking;
		boolean wasBreaking = autoBreaking;
		// Both stop silently so one notification, or the chat fallback, replaces two separate
		// messages.
		stopAutoBreak(client, null);
		stopAutoWalk(client, null);
		if (wasOn && reason != null && !Notifications.show(Notifications.NotifyCategory.AUTOMINE, null, Notifications.idleTexture(wasBreaking ? "torro" : "avancer"),
				(wasBreaking ? "Torro's arr\u00eat\u00e9" : "Avancer seul arr\u00eat\u00e9"),
				0xFFAA3C, capitalize(reason), false)) {
			// repli chat si la notification n'a pas été affichée
			ModuleRegistry.sendMessage(Component.literal("Arr\u00eat : " + reason).withStyle(ChatFormatting.RED));
		}
	}

	private static void snapshotPlayer(Minecraft client) {
		LocalPlayer player = client.player;
		lastHealth = player == null ? -1 : player.getHealth();
		lastPosition = player == null ? null : player.position();
		lastDimension = player == null ? null : player.level().dimension();
	}

	/** Appelé chaque tick de jeu pour arrêter et maintenir les actions selon la situation. */
	public static void tick(Minecraft client) {
		LocalPlayer player = client.player;
		// No player: flags are cleared without releasing keys or sending messages.
		if (player == null) {
			autoWalking = false;
			autoBreaking = false;
			return;
		}

		// auto-correction si un module a été coupé alors que l'action tournait
		if (!ModuleRegistry.isEnabled("autobreak")) {
			stopAutoBreak(client, null);
		}
		if (!ModuleRegistry.isEnabled("autowalk")) {
			stopAutoWalk(client, null);
		}
		if (sprintLocked && !ModuleRegistry.isEnabled("togglekeys")) {
			sprintLocked = false;
		}
		if (sneakLocked && !ModuleRegistry.isEnabled("togglekeys")) {
			sneakLocked = false;
			client.options.keyShift.setDown(false);
		}

		boolean actionRunning = autoBreaking || autoWalking;

		// détections d'arrêt : changement de monde / téléportation / pioche lâchée
		if (actionRunning) {
			// World change is tested before distance, so crossing worlds is reported as such, not
			// as a teleport. Only Torro's stops on these two.
			if (autoBreaking && lastDimension != null && player.level().dimension() != lastDimension) {
				stopAutoBreak(client, "changement de monde");
			} else if (autoBreaking && lastPosition != null
					&& player.position().distanceToSqr(lastPosition) > 8.0 * 8.0) {
				stopAutoBreak(client, "t\u00e9l\u00e9portation");
			}
			// Updated every tick while an action runs, so the threshold applies per tick, not
			// since activation.
			lastPosition = player.position();
			lastDimension = player.level().dimension();

			// If an earlier check already stopped Torro's, stopAutoBreak returns early and no
			// second message appears.
			if (autoBreaking && !holdingPickaxe(player)) {
				stopAutoBreak(client, "plus de pioche en main");
			}
		}

		// Avancer seul : arrêt au vide devant ou quand tu recules
		if (autoWalking) {
			String danger = null;
			if (cliffAhead(player)) {
				danger = "vide devant toi.";
			}
			if (danger != null) {
				// Silent stop; the notification below, or its chat fallback without the trailing
				// dot, is the only message.
				stopAutoWalk(client, null);
				if (!Notifications.show(Notifications.NotifyCategory.AUTOMINE, null, Notifications.idleTexture("avancer"),
						"Avancer seul arr\u00eat\u00e9", 0xFFAA3C, capitalize(danger), false)) {
					// repli chat si la notification n'a pas été affichée
					sendWalkStatus(Component.literal("Avancer seul arr\u00eat\u00e9").withStyle(ChatFormatting.RED, ChatFormatting.BOLD)
							.append(Component.literal(" \u00b7 " + danger.replaceAll("\\.$", "")).withStyle(ChatFormatting.GRAY)));
				}
			} else if (client.options.keyDown.isDown()) {
				// s'arrête dès que tu recules
				stopAutoWalk(client, "tu as recul\u00e9");
			}
		}

		lastHealth = player.getHealth();

		// motif de pause : fenêtre inactive ou menu ouvert
		boolean unpaused;
		// An inactive window takes priority over an open menu as the reason.
		String reason = !client.isWindowActive() ? "fen\u00eatre inactive"
				: client.gui.screen() != null ? "menu ouvert" : null;
		pauseReason = null;
		unpaused = reason == null;

		// casse maintenue par attaque
		if (autoBreaking) {
			boolean screenOpen = client.gui.screen() != null;
			// au tick où un écran se ferme, la touche d'attaque est relâchée une fois
			boolean screenJustClosed = screenWasOpen && !screenOpen;
			// The key is released for exactly that one tick, then pressed again on the next.
			setKeyHeld(client.options.keyAttack, !screenJustClosed);
			screenWasOpen = screenOpen;

			// écran ouvert : on continue la casse du bloc visé directement via le gameMode
			if (screenOpen && client.gameMode != null
					&& client.hitResult instanceof BlockHitResult bhr
					&& client.hitResult.getType() == HitResult.Type.BLOCK
					&& !player.level().getBlockState(bhr.getBlockPos()).isAir()
					&& client.gameMode.continueDestroyBlock(bhr.getBlockPos(), bhr.getDirection())) {
				// Swings only when continueDestroyBlock reports progress on a non-air block.
				player.swing(InteractionHand.MAIN_HAND);
			}
		}

		// avance auto
		if (autoWalking) {
			setKeyHeld(client.options.keyUp, true);
			if (ModuleRegistry.config.walkSprint) {
				setKeyHeld(client.options.keySprint, true);
			}
		}

		// sprint bloqué : renfoncé seulement hors pause, jamais relâché ici
		if (sprintLocked && unpaused && !client.options.keySprint.isDown()) {
			client.options.keySprint.setDown(true);
		}
		if (sneakLocked) {
			// Sneak follows the pause state: released while the window is inactive or a menu is
			// open, pressed again afterwards.
			setKeyHeld(client.options.keyShift, unpaused);
		}
	}

	/** N'appelle `setDown` que sur une vraie transition. */
	private static void setKeyHeld(KeyMapping key, boolean held) {
		if (key.isDown() != held) key.setDown(held);
	}

	public static boolean holdingPickaxe(LocalPlayer player) {
		if (player == null) {
			return false;
		}
		ItemStack stack = player.getMainHandItem();
		// Any item whose registry path ends with "pickaxe" counts, whatever its namespace.
		return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().endsWith("pickaxe");
	}

	/** Lave jusqu'à 2 blocs devant, d'un bloc sous les pieds à deux au-dessus. */
	private static boolean lavaNearby(LocalPlayer player) {
		Level level = player.level();
		Direction facing = player.getDirection();
		BlockPos origin = player.blockPosition();
		for (int distance = 0; distance <= 2; distance++) {
			BlockPos column = origin.relative(facing, distance);
			for (int dy = -1; dy <= 2; dy++) {
				if (level.getFluidState(column.above(dy)).is(FluidTags.LAVA)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean cliffAhead(LocalPlayer player) {
		if (!player.onGround()) {
			return false; // déjà en vol, on ne « prédit » pas un plongeon
		}
		Level level = player.level();
		Direction facing = player.getDirection();
		// getDirection is cardinal, so a diagonal gaze checks only the nearest axis neighbour.
		BlockPos columnBase = player.blockPosition().relative(facing);
		// bloc solide devant : pas de vide
		if (!level.getBlockState(columnBase).getCollisionShape(level, columnBase).isEmpty()) {
			return false;
		}
		// sol solide à 1-4 blocs sous la colonne ciblée ? sinon : trou/falaise
		for (int drop = 1; drop <= 4; drop++) {
			BlockPos feet = columnBase.below(drop);
			if (!level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Lignes de statut des actions en cours.
	 *
	 * @param forceStatus affiche tout même si l'option « statut auto » est coupée
	 */
	public static List<InfoPanel.Line> buildStatusLines(boolean forceStatus) {
		List<InfoPanel.Line> lines = new ArrayList<>();
		// Torro's is not part of this test; these lines never show its state.
		if (!autoWalking && !sprintLocked && !sneakLocked && !forceStatus) {
			return lines; // rien à afficher
		}
		if (!ModuleRegistry.config.autoStatus && !forceStatus) {
			if (pauseReason != null && autoWalking) {
				lines.add(InfoPanel.Line.of(Component.literal("\u23f8 Pause : " + pauseReason).withStyle(ChatFormatting.YELLOW)));
			}
			return lines;
		}
		StringBuilder actions = new StringBuilder();
		if (sprintLocked) {
			actions.append("\u00bb Sprint ");
		}
		// forceStatus always adds the sneak label, even when the lock is off.
		if (sneakLocked || forceStatus) {
			actions.append("\u21e9 Accroupi ");
		}
		if (actions.isEmpty()) {
			return lines;
		}
		MutableComponent line = Component.literal(actions.toString().strip()).withStyle(ChatFormatting.GREEN);
		if (pauseReason != null && autoWalking) {
			line.append(Component.literal(" \u00b7 pause : " + pauseReason).withStyle(ChatFormatting.YELLOW));
		}
		lines.add(InfoPanel.Line.of(line));
		return lines;
	}

	/** Disposition par défaut du panneau. */
	public static QolConfig.PanelLayout panelLayout() {
		return new QolConfig.PanelLayout(true, 1.0f, 140, 2, 1, 0, 58);
	}

	private static String capitalize(String text) {
		// null gives "", one trailing dot is removed and the first letter uppercased: "vide devant
		// toi." gives "Vide devant toi".
		String clean = text == null ? "" : text.strip().replaceAll("\\.$", "");
		if (clean.isEmpty()) {
			return clean;
		}
		return Character.toUpperCase(clean.charAt(0)) + clean.substring(1);
	}

}
