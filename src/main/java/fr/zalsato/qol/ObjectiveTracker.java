/*
 * Finds an item whose lore mentions "objectif", first in the main hand and then in the first
 * matching inventory slot, and reads the lore lines that follow that header up to the first blank
 * line. refresh rebuilds both results on every call: each line matching the pattern becomes either
 * an ingot or fragment key with its quantity in counts, or, when toItemKey yields null, a
 * free-text entry in needs. The getters return whatever the last refresh stored.
 */
package fr.zalsato.qol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Suit l'objectif : le lore de l'item "Objectif" liste les besoins
 * (X lingots/fragments d'un type), relus ici en cles d'items et quantites.
 */
public final class ObjectiveTracker {

	/**
	 * Groups: 1 is the required quantity, 2 the lingot or fragment word, 3 the item name (lazy so
	 * it stops before the counter), and 4 and 5 the trailing "have / need" numbers; for "Posseder
	 * 3 fragments (s) X 1/3" they are 3, "fragments", "X", 1 and 3.
	 */
	private static final Pattern objectivePattern = Pattern.compile(
			"poss[eé]der\\s+(\\d+)\\s+(lingots?|fragments?)(?:\\s*\\(s\\))?\\s+(.*?)\\s*(\\d+)\\s*/\\s*(\\d+)\\s*$", Pattern.CASE_INSENSITIVE);

	public record ItemNeed(String token, int qty) { }

	/** Besoins en lingots/fragments identifiables (item-key -> quantite). */
	private static Map<String, Integer> counts = new LinkedHashMap<>();
	/** Besoins non reconnus (nom libre). */
	private static List<ItemNeed> needs = List.of();
	/**
	 * True when an objective item was found at the last refresh, even if none of its lines
	 * matched.
	 */
	private static boolean active;

	private ObjectiveTracker() {
	}

	public static Map<String, Integer> getCounts() {
		return counts;
	}

	public static List<ItemNeed> getNeeds() {
		return needs;
	}

	public static boolean isActive() {
		return active;
	}

	/** Lit le lore de l'item "Objectif" (main principale puis inventaire). */
	public static void refresh(LocalPlayer player) {
		var newCounts = new LinkedHashMap<String, Integer>();
		var newNeeds = new ArrayList<ItemNeed>();
		ItemStack obj = findObjectiveStack(player);
		active = obj != null;
		if (obj != null) {
			boolean inSection = false;
			for (Component line : ItemKeys.loreLines(obj)) {
				String text = ItemKeys.normalizeSpaces(line.getString());
				if (ItemKeys.foldAccents(text).contains("objectif")) {
					inSection = true;
					continue;
				}
				if (!inSection) {
					continue;
				}
				if (text.isEmpty()) {
					break; // fin de la section
				}
				Matcher matcher = objectivePattern.matcher(text);
				if (!matcher.find()) {
					continue;
				}
				int qty = Integer.parseInt(matcher.group(1));
				// Only the first letter separates fragments from ingots, so singular and plural
				// forms both work.
				boolean fragment = matcher.group(2).toLowerCase(Locale.ROOT).startsWith("f");
				String body = matcher.group(3).strip();
				String key = toItemKey(body, fragment);
				if (key != null) {
					// Merging with max means a key listed twice keeps its larger quantity instead
					// of summing both.
					newCounts.merge(key, qty, Math::max);
				} else {
					newNeeds.add(new ItemNeed(body, qty));
				}
			}
		}
		// New collections replace the old ones, so maps and lists returned earlier keep their
		// previous contents.
		counts = newCounts;
		needs = newNeeds;
	}

	/** Traduit un besoin en cle lingot/fragment : marqueur de palier, sinon mot-cle ("or" exclu). */
	public static String toItemKey(String body, boolean fragment) {
		String tier = ItemKeys.extractTierMarker(body);
		String prefix = fragment ? ItemKeys.FRAG_PREFIX : ItemKeys.INGOT_PREFIX;
		if (!tier.isEmpty()) {
			return prefix + tier;
		}
		String keyword = ItemKeys.extractKeyword(ItemKeys.foldAccents(body));
		if (keyword.isEmpty() || keyword.equals("or")) {
			return null;
		}
		return prefix + keyword;
	}

	private static ItemStack findObjectiveStack(LocalPlayer player) {
		if (player == null) {
			return null;
		}
		if (isObjectiveItem(player.getMainHandItem())) {
			return player.getMainHandItem();
		}
		var inventory = player.getInventory();
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			if (isObjectiveItem(inventory.getItem(i))) {
				return inventory.getItem(i);
			}
		}
		return null;
	}

	private static boolean isObjectiveItem(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return false;
		}
		for (Component line : ItemKeys.loreLines(stack)) {
			if (ItemKeys.foldAccents(line.getString()).contains("objectif")) {
				return true;
			}
		}
		return false;
	}
}
