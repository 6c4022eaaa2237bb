package fr.zalsato.qol;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.event.client.player.ClientPlayerBlockBreakEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.state.BlockState;
import org.lwjgl.glfw.GLFW;

/**
 * Mining side of the RPG: xp and resource rolls for each mined block, the reserve counter,
 * and the periodic presence check answered with a key or a chat button.
 */
public final class RpgMiner {
	/** A resource that can drop from a mined block. */
	public record ResourceKind(String id, int color, boolean rare) { }
	public static final List<ResourceKind> resources = List.of(
		new ResourceKind("lapis", 0x8FB4FF, false),
		new ResourceKind("iron", 0xD8D0C8, false),
		new ResourceKind("diamond", 0x4EE6DC, false),
		new ResourceKind("frost", 0x8FD3FF, true),
		new ResourceKind("mystery", 0xC77DFF, true));
	private static KeyMapping hereKey;
	private static long lastBreakMillis;
	/**
	 * Epoch-millis timestamps in arrival order, oldest first, so both breakRate and
	 * recentBreakCount trim expired entries from the front only.
	 */
	private static final ArrayDeque<Long> breakTimes = new ArrayDeque<>(); // timestamps, last minute
	private static double xpProgress;
	/**
	 * These two flags are read and written by tick, offerIfIdle and acceptOffer, which runs from
	 * both the key and the chat command.
	 */
	private static volatile boolean active;
	private static volatile boolean missed;
	private static long startedAt;
	private static long nextOffer;
	private static long lastMoved;
	/**
	 * NaN means no sample has been taken yet, so the first tick never counts as mouse movement.
	 */
	private static double lastMouseX = Double.NaN;
	private static double lastMouseY = Double.NaN;

	private RpgMiner() { }

	public static void init() {
		hereKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
			"key.zalsato_qol.rpg_here", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, KeyBindings.category));
		ClientPlayerBlockBreakEvents.AFTER.register((level, player, pos, state) -> {
			if (!Rpg.playing()) return;
			// Only count blocks that actually have a mining hardness.
			if (!(state.getDestroySpeed(level, pos) > 0)) return;
			// Rewards are deferred through the restorer; onBlockMined checks playing() again when
			// it finally runs.
			BlockRestorer.schedule(level, pos, state, () -> onBlockMined(state));
		});

		ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) ->
			dispatcher.register(ClientCommands.literal("sauvonsnoel")
				.then(ClientCommands.literal("ici").executes(ctx -> {
					// Hands acceptOffer to the client thread, the same thread on which tick reads
					// and writes the offer state.
					Minecraft.getInstance().execute(RpgMiner::acceptOffer);
					return 1;
				}))));
	}

	/** Xp value of a mined block, read from the balance by ore type. */
	public static int oreValue(BlockState state) {
		Rpg.Balance b = Rpg.getBalance();
		String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
		// Order matters: endsWith also catches variants such as deepslate_diamond_ore, while
		// ancient_debris must match exactly.
		if (id.equals("ancient_debris")) return b.reviveCost;
		if (id.endsWith("emerald_ore")) return b.fightCooldown;
		if (id.endsWith("diamond_ore")) return b.mineCooldown;
		if (id.endsWith("lapis_ore")) return b.craftTier;
		if (id.endsWith("gold_ore")) return b.lootTier;
		if (id.endsWith("iron_ore")) return b.krampusHealth;
		if (id.endsWith("redstone_ore") || id.endsWith("quartz_ore")) return b.krampusDamage;
		if (id.endsWith("coal_ore") || id.endsWith("copper_ore")) return b.flatLayerLimit;
		// Any block not listed above gets minLayer.
		return b.minLayer;
	}

/**
 * Chance multiplier: (1 + (chance stat, +10 with prospect) / 100) × the mining tier bonus.
 */
	public static double lootMultiplier() {
		// Example: chance 20 with prospect on the diamond tier gives (1 + 30/100) × 1.5 = 1.95.
		return (1.0 + (Rpg.getChanceValue() + (RpgSkills.isLearned("prospect") ? 10 : 0)) / 100.0)
			* tierMultiplier();
	}

/**
 * Bonus from the current mining tier.
 */
	public static double tierMultiplier() {
		// Unknown or empty tier ids give no bonus.
		return switch (Rpg.getMiningBlock()) {
			case "iron" -> 1.25;
			case "diamond" -> 1.50;
			case "lapis" -> 1.75;
			case "christmas" -> 2.00;
			default -> 1.0;
		};
	}

	/** Base chance (%) for each resource from a block, before the multipliers apply. */
	public static double baseChance(String kind, String id) {
		Rpg.Balance b = Rpg.getBalance();
		return switch (kind) {
			// Mystery only drops from lapis ore; instinct doubles its base chance.
			case "mystery" -> id.endsWith("lapis_ore") ? b.krampusHealthPerLevel * (RpgSkills.isLearned("instinct") ? 2 : 1) : 0;
			case "iron" -> id.endsWith("iron_ore") ? b.rewardBase : 0;
			case "diamond" -> id.endsWith("diamond_ore") ? b.rewardPerLevel : 0;
			case "lapis" -> id.endsWith("lapis_ore") ? b.krampusBaseHealth : 0;
			// Frost can drop from any block, not just ores.
			case "frost" -> b.critChance * (RpgSkills.isLearned("filon") ? 2 : 1);
			default -> 0;
		};
	}

/** Final chance (%) for a resource from a block, capped at 100. */
	public static double chanceFor(String kind, String blockId) {
		// Example: base 5 × 1.95 = 9.75 %. The rate factor is applied by the caller after this
		// cap.
		return Math.min(100, baseChance(kind, blockId) * lootMultiplier());
	}

	/**
	 * Records a break and returns the loot factor: 1 while the breaks of the last minute
	 * stay within the limit, the configured percentage above it.
	 */
	public static double breakRate(long now) {
		breakTimes.addLast(now);
		// Entries strictly older than 60 s are dropped; one exactly 60 000 ms old is kept.
		while (!breakTimes.isEmpty() && now - breakTimes.peekFirst() > 60_000L) {
			breakTimes.removeFirst();
		}
		Rpg.Balance b = Rpg.getBalance();
		// The count includes this break. Example: with limitA 40, the 41st break within a minute
		// is scaled by limitB/100.
		if (breakTimes.size() <= b.limitA) return 1.0;
		return b.limitB / 100.0;
	}

	/** Breaks over the last minute — same window {@link #breakRate} judges. */
	public static int recentBreakCount() {
		long now = System.currentTimeMillis();
		while (!breakTimes.isEmpty() && now - breakTimes.peekFirst() > 60_000L) breakTimes.removeFirst();
		return breakTimes.size();
	}

	public static void onBlockMined(BlockState state) {
		if (!Rpg.playing()) return;
		long now = System.currentTimeMillis();
		// Stamped before the missed check, so idle detection still sees mining while a check is
		// missed.
		lastBreakMillis = now;
		if (missed) return; // missed presence check: no rewards until it is answered

		double rate = breakRate(now);
		// Ore value scaled by the rate factor; whole points go to mining xp.
		xpProgress += oreValue(state) * rate;
		if (xpProgress >= 1.0) {
			// The fraction carries across breaks. Example: 0.6 + 0.6 = 1.2 gives 1 xp and keeps
			// 0.2.
			long whole = (long) xpProgress;
			xpProgress -= whole;
			Rpg.addXp(0, whole);
		}

		String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();

		// Per-kind rolls, each nudged by the rate factor.
		ThreadLocalRandom rng = ThreadLocalRandom.current();
		for (ResourceKind kind : resources) {
			double chance = chanceFor(kind.id(), blockId) * rate;
			if (chance <= 0) continue;
			// The roll lies in [0, 100), so a chance of 100 or more always hits.
			if (rng.nextDouble() * 100 >= chance) continue;
			int amount = 1 + (RpgSkills.isLearned("heavy") ? 1 : 0);
			Rpg.addCounter(kind.id(), amount);
			announceDrop(kind, amount, chance);
		}

		// Reserve progress accrues on every rewarded break, whether or not anything dropped.
		addReserve(rate);
	}

	private static void announceDrop(ResourceKind kind, int amount, double chance) {
		String label = Rpg.translate("rpg.res." + kind.id());
		RpgHud.pushMessage(kind.id(),
			(kind.rare() ? "" : "+" + amount + " ") + label + (kind.rare() ? " !" : ""),
			kind.color(), kind.rare());
		// Any other mode value behaves like off.
		int mode = Rpg.getChatMode(); // 2 everything · 1 rare only · 0 off
		if (mode == 2 || (mode == 1 && kind.rare())) {
			// Mystery's chance stays hidden unless instinct is learned.
			String displayedChance = kind.id().equals("mystery") && !RpgSkills.isLearned("instinct")
				? "?? %" : formatPercent(chance);
			Rpg.sendChatMessage(kind.rare()
				? Rpg.translate("rpg.chat.rare", label, displayedChance)
				: Rpg.translate("rpg.chat.drop", amount, label, displayedChance), kind.color());
		}
		if (kind.rare() && Rpg.isSoundEnabled()) {
			try {
				Minecraft.getInstance().getSoundManager().play(
					SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 1.6f, 0.9f));
			} catch (Exception e) {
				ErrorReporter.report("RpgMine.dropped", e);
			}
		}
	}

/** Chance (%): one decimal below 10 % unless it is a whole number. */
	public static String formatPercent(double percent) {
		// Examples: 9.75 gives "9,8 %" (French comma), 12.4 gives "12 %", 3.0 gives "3 %".
		return percent >= 10 || percent == Math.floor(percent)
			? Math.round(percent) + " %"
			: String.format(java.util.Locale.FRANCE, "%.1f", percent) + " %";
	}

/**
 * Reserve counter: each break adds progress (×1.2 with bait); every full step adds one
 * reserve point, up to the cap.
 */
	private static void addReserve(double rate) {
		Rpg.PlayerData data = Rpg.getData();
		Rpg.Balance b = Rpg.getBalance();
		// A full reserve returns early and leaves multiplier untouched.
		if (data.inventoryCount >= b.capacityCap) return; // full: no progress
		double bait = RpgSkills.isLearned("bait") ? 1.2 : 1.0;
		data.multiplier += bait * rate;
		// One point per step of progress; the leftover carries over.
		while (data.multiplier >= Math.max(1, b.maxReward) && data.inventoryCount < b.capacityCap) {
			data.multiplier -= Math.max(1, b.maxReward);
			data.inventoryCount++;
			Rpg.sendChatMessage(Rpg.translate("rpg.chat.reserve",
				data.inventoryCount, b.capacityCap), RpgHud.COLOR_MINE);
		}
		// The reserve just filled: drop the leftover progress.
		if (data.inventoryCount >= b.capacityCap) data.multiplier = 0.0;
	}

	/** 0..1 progress toward the next reserve point. */
	public static float reserveFraction() {
		Rpg.PlayerData data = Rpg.getData();
		double step = Math.max(1, Rpg.getBalance().maxReward);
		// Clamped so the HUD bar stays in 0..1 even if multiplier exceeds the step.
		return (float) Math.clamp(data.multiplier / step, 0, 1);
	}

	public static boolean isActive() {
		return active;
	}

	public static boolean isMissed() {
		return missed;
	}

	public static int secondsLeft() {
		// Adding 999 rounds up, so 200 ms remaining still shows 1 second.
		return (int) Math.max(0, (startedAt + Rpg.getBalance().encounterCooldown * 1000L
			- System.currentTimeMillis() + 999) / 1000);
	}


	/** 0..1 of the answer time remaining. */
	public static float timeLeftFraction() {
		// 1 right after the offer, falling to 0 at the timeout.
		return Math.clamp((startedAt + Rpg.getBalance().encounterCooldown * 1000L
			- System.currentTimeMillis()) / (Rpg.getBalance().encounterCooldown * 1000.0f), 0, 1);
	}

	private static long randomIntervalMillis() {
		// encounterChance is read in minutes, at least 1. Example: 10 gives 600 000 ms ± 120 000
		// ms, both bounds inclusive.
		long base = Math.max(1, Rpg.getBalance().encounterChance) * 60_000L;
		return base + ThreadLocalRandom.current().nextLong(-base / 5, base / 5 + 1); // ±20%
	}

	public static void tick() {
		long now = System.currentTimeMillis();
		// Leaving play clears every offer state and drains pending key presses, so a stale press
		// cannot answer the next offer.
		if (!Rpg.playing()) {
			active = false;
			missed = false;
			nextOffer = 0;
			while (hereKey != null && hereKey.consumeClick()) { /* drain */ }
			return;
		}
		// 0 means no offer is scheduled yet.
		if (nextOffer == 0) nextOffer = now + randomIntervalMillis();

		// Mouse movement beyond a 2-pixel deadzone counts as activity.
		Minecraft mc = Minecraft.getInstance();
		double mx = mc.mouseHandler.xpos();
		double my = mc.mouseHandler.ypos();
		if (!Double.isNaN(lastMouseX)
			&& (Math.abs(mx - lastMouseX) > 2 || Math.abs(my - lastMouseY) > 2)) {
			lastMoved = now;
		}
		lastMouseX = mx;
		lastMouseY = my;

		// Pressing the key answers a pending offer.
		while (hereKey != null && hereKey.consumeClick()) {
			// Presses with no pending offer are consumed and ignored.
			if (active || missed) acceptOffer();
		}

		// Only ask when something was mined in the last 30 seconds and the mouse has not
		// moved for two minutes; otherwise try again in 30 seconds.
		if (!active && !missed && now >= nextOffer) {
			// Example: last break 10 s ago and mouse still for 3 min, so the offer is raised; a
			// break 40 s ago defers it.
			if (now - lastBreakMillis < 30_000 && now - lastMoved > 120_000) {
				offerHere(now);
			} else {
				nextOffer = now + 30_000;
			}
		}
		// No answer in time: the offer counts as missed and is logged.
		if (active && now - startedAt >= Rpg.getBalance().encounterCooldown * 1000L) {
			active = false;
			missed = true;
			Rpg.logEvent("presence", "timeout");
		}
	}

	private static void offerHere(long now) {
		active = true;
		startedAt = now;
		// Falls back to the default binding's name if init has not run.
		String keyName = hereKey == null ? "R" : hereKey.getTranslatedKeyMessage().getString();
		// The button is the quick answer; the key remains available and is named in the message.
		ModuleRegistry.sendMessage(Component
			.literal("❄ RPG ").withStyle(s -> s.withColor(0xE23B3B))
			.append(Component.literal("› ").withStyle(ChatFormatting.GRAY))
			.append(Component.literal(Rpg.translate("rpg.here.chat") + " ")
				.withStyle(s -> s.withColor(RpgHud.COLOR_GOLD)))
			.append(Component.literal(Rpg.translate("rpg.here.button"))
				.withStyle(s -> s.withColor(0x3FB86A).withBold(true)
					.withClickEvent(new ClickEvent.RunCommand("/sauvonsnoel ici"))
					.withHoverEvent(new HoverEvent.ShowText(
						Component.literal(Rpg.translate("rpg.here.hover"))))))
			.append(Component.literal(" " + Rpg.translate("rpg.here.or_key", keyName))
				.withStyle(ChatFormatting.GRAY)));
		try {
			Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
				SoundEvents.NOTE_BLOCK_BELL.value(), 1.2f, 0.8f));
		} catch (Exception e) {
			ErrorReporter.report("RpgMine.ask", e);
		}
	}

	/** Raises the presence check right away if none is pending. */
	public static void offerIfIdle() {
		if (!Rpg.playing() || active || missed) return;
		offerHere(System.currentTimeMillis());
	}

	/** Accepts whatever offer is currently up — shared by the key and the chat button. */
	public static void acceptOffer() {
		// No-op when nothing is pending, so repeated clicks or presses have no effect.
		if (!active && !missed) return;
		boolean late = missed;
		active = false;
		missed = false;
		// The next offer is timed from the answer, not from when the offer was raised.
		nextOffer = System.currentTimeMillis() + randomIntervalMillis();
		Rpg.logEvent("presence", late ? "late" : "ok");
		if (late) Rpg.sendChatMessage(Rpg.translate("rpg.here.thanks"), 0x3FB86A);
	}

	/** Name of the bound key. */
	public static String hereKeyName() {
		return hereKey == null ? "R" : hereKey.getTranslatedKeyMessage().getString();
	}
}
