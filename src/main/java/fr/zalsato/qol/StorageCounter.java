package fr.zalsato.qol;

import fr.zalsato.qol.craft.CraftConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/**
 * Comptage du stock : inventaire du joueur, shulker boxes, ender chests memorises
 * (comptes par page, releves quand le joueur les ouvre), et taille de pile apprise
 * par item. Fournit aussi le formatage des quantites en « sb » et la recherche du
 * stock par item.
 */
public final class StorageCounter {

	/** Slots standards d'une shulker box (9×3), pour convertir une quantite en « sb ». */
	public static final int SHULKER_SLOTS = 27;
	/** Moment de la derniere commande d'ender chest tapee par le joueur. */
	private static long lastEnderOpen;
	/** Ender chest en cours de visite : on rafraichit son compte par page en direct. */
	private static Screen trackedScreen;
	private static String trackedTitle;
	private static int tickCounter;
	/** Cache par tick de {@link #countAll}. */
	private static long lastTick = -1L;
	private static LocalPlayer cachedPlayer;
	private static Map<String, Integer> cachedCounts = Map.of();
	/** Vrai si la config a change et doit etre sauvegardee. */
	private static boolean dirty;

	private StorageCounter() {
	}

	/** Contenu d'une shulker box (item KEY -> quantite), sans les shulkers imbriques. */
	public static Map<String, Integer> countShulkerContents(ItemStack shulker) {
		var result = new HashMap<String, Integer>();
		if (!isShulkerBox(shulker)) {
			return result;
		}
		ItemContainerContents container = shulker.get(DataComponents.CONTAINER);
		if (container == null) {
			return result;
		}
		// Nested shulkers are skipped here (inside = false), so contents are counted one level
		// deep only.
		container.nonEmptyItemCopyStream().forEach(stack -> addStack(result, stack, false));
		return result;
	}

	public static boolean isShulkerBox(ItemStack stack) {
		return stack != null && !stack.isEmpty() && ItemKeys.itemId(stack).endsWith("shulker_box");
	}

	/** Ajoute un item a la map par sa KEY, en descendant dans les shulkers (une fois). */
	private static void addStack(Map<String, Integer> counts, ItemStack stack, boolean inside) {
		if (stack == null || stack.isEmpty()) {
			return;
		}
		if (isShulkerBox(stack)) {
			// Loose shulkers count only when inside is true; their item is never counted as a
			// stack itself.
			if (inside) {
				countShulkerContents(stack).forEach((k, v) -> counts.merge(k, v, Integer::sum));
			}
			return;
		}
		String key = ItemKeys.keyOf(stack);
		if (key.isEmpty()) {
			return;
		}
		counts.merge(key, stack.getCount(), Integer::sum);
		// Apprentissage de la taille de pile pour ce type d'item.
		recordStackSize(key, stack.getMaxStackSize());
	}

	/** Contenu des shulkers de l'inventaire du joueur : hotbar + inventaire principal + main secondaire. */
	public static Map<String, Integer> countInventoryShulkers(LocalPlayer player) {
		var result = new HashMap<String, Integer>();
		if (player == null) {
			return result;
		}
		var inventory = player.getInventory();
		// Les 9 premiers slots = hotbar, les 27 suivants = inventaire principal.
		for (int i = 0; i < 36 && i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			if (isShulkerBox(stack)) {
				addStack(result, stack, true);
			}
		}
		if (isShulkerBox(player.getOffhandItem())) {
			addStack(result, player.getOffhandItem(), true);
		}
		return result;
	}

	/** Son ender chest, telle que memorisee au dernier passage (peut etre ancienne). */
	public static Map<String, Integer> countEnderChest(LocalPlayer player) {
		var result = new HashMap<String, Integer>();
		// Keyed by the player's plain name, so each name on this client has its own stored ender
		// chest.
		CraftConfig.EnderChest chest = player == null ? null : CraftModule.config.enderChests.get(playerKey(player));
		if (chest == null) {
			return result;
		}
		for (var page : chest.pages.values()) {
			page.forEach((k, v) -> result.merge(k, v, Integer::sum));
		}
		return result;
	}

	/** Moment du dernier releve de l'ender chest du joueur (null si jamais). */
	public static Long enderChestSeen(LocalPlayer player) {
		CraftConfig.EnderChest chest = player == null ? null : CraftModule.config.enderChests.get(playerKey(player));
		return chest == null ? null : chest.seen;
	}

	/** Stock total vu : inventaire + shulkers + ender chest + valeur or + lingots des blocs NBLOCK|. */
	public static Map<String, Integer> countAll(LocalPlayer player) {
		if (player == null) {
			return new HashMap<>();
		}
		// Cache par tick : inutile de reparcourir inventaire + shulkers + ender chest a chaque appel.
		if (player == cachedPlayer && player.tickCount == lastTick) {
			return new HashMap<>(cachedCounts);
		}
		var counts = new HashMap<String, Integer>(ItemKeys.countInventory(player));
		countInventoryShulkers(player).forEach((k, v) -> counts.merge(k, v, Integer::sum));
		countEnderChest(player).forEach((k, v) -> counts.merge(k, v, Integer::sum));
		// Chaque bloc d'or compte pour 9 unites d'or (GOLD|).
		int goldBlocks = countGoldValue(counts);
		if (goldBlocks > 0) {
			counts.merge("GOLD|", goldBlocks * 9, Integer::sum);
		}
		// Chaque bloc NBLOCK| compte pour 9 lingots du meme type.
		for (var derived : new HashMap<>(counts).entrySet()) {
			if (derived.getKey().startsWith("NBLOCK|")) {
				counts.merge("INGOT|" + derived.getKey().substring("NBLOCK|".length()), derived.getValue() * 9, Integer::sum);
			}
		}
		cachedPlayer = player;
		lastTick = player.tickCount;
		cachedCounts = counts;
		return new HashMap<>(counts);
	}

	/** Somme des quantites des cles de blocs d'or. */
	public static int countGoldValue(Map<String, Integer> counts) {
		int total = 0;
		for (var entry : counts.entrySet()) {
			if (ItemKeys.isGoldBlockKey(entry.getKey())) {
				total += entry.getValue();
			}
		}
		return total;
	}

	/** Nombre total de blocs NBLOCK| vus dans l'inventaire, les shulkers et l'ender chest. */
	public static int countNetherBlocks(LocalPlayer player) {
		if (player == null) {
			return 0;
		}
		var counts = new HashMap<String, Integer>(ItemKeys.countInventory(player));
		countInventoryShulkers(player).forEach((k, v) -> counts.merge(k, v, Integer::sum));
		countEnderChest(player).forEach((k, v) -> counts.merge(k, v, Integer::sum));
		int total = 0;
		for (var entry : counts.entrySet()) {
			if (entry.getKey().startsWith("NBLOCK|")) {
				total += entry.getValue();
			}
		}
		return total;
	}

	/** Or total vu dans l'inventaire, les shulkers et l'ender chest. */
	public static int countGoldAll(LocalPlayer player) {
		if (player == null) {
			return 0;
		}
		var counts = new HashMap<String, Integer>(ItemKeys.countInventory(player));
		countInventoryShulkers(player).forEach((k, v) -> counts.merge(k, v, Integer::sum));
		countEnderChest(player).forEach((k, v) -> counts.merge(k, v, Integer::sum));
		return countGoldValue(counts);
	}

	/** Recherche (2 caracteres minimum) des items correspondants dans l'inventaire, les shulkers et l'ender chest. */
	public static List<StockEntry> findStock(LocalPlayer player, String query) {
		List<StockEntry> result = new ArrayList<>();
		String needle = ItemKeys.foldAccents(query == null ? "" : query);
		// Queries under 2 characters after accent folding return nothing, to avoid matching almost
		// every item.
		if (player == null || needle.length() < 2) {
			return result;
		}
		Inventory inventory = player.getInventory();
		Map<String, Integer> loose = new LinkedHashMap<>();
		for (int i = 0; i < 36 && i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			if (stack.isEmpty()) {
				continue;
			}
			if (isShulkerBox(stack)) {
				String shulkerName = ItemKeys.normalizeSpaces(stack.getHoverName().getString());
				String where = "Shulker \u00ab " + shulkerName + " \u00bb (case "
						+ (i < 9 ? "barre " + (i + 1) : String.valueOf(i - 8)) + ")";
				countShulkerContents(stack).forEach((key, count) -> {
					if (matchesQuery(key, needle)) {
						result.add(new StockEntry(where, ItemKeys.displayText(key), count));
					}
				});
				if (matchesQuery(shulkerName, needle)) {
					result.add(new StockEntry("Inventaire", shulkerName, 1));
				}
			} else {
				String key = ItemKeys.keyOf(stack);
				if (!key.isEmpty() && matchesQuery(key, needle)) {
					loose.merge(key, stack.getCount(), Integer::sum);
				}
			}
		}
		// Each insert at index 0 reverses the loose entries, yet all of them come before shulker
		// and ender chest results.
		loose.forEach((key, count) -> result.add(0, new StockEntry("Inventaire", ItemKeys.displayText(key), count)));
		CraftConfig.EnderChest chest = CraftModule.config.enderChests.get(playerKey(player));
		if (chest != null) {
			for (var page : chest.pages.entrySet()) {
				String where = "Ender chest (" + ItemKeys.normalizeSpaces(page.getKey()) + ")";
				page.getValue().forEach((key, count) -> {
					if (matchesQuery(key, needle)) {
						result.add(new StockEntry(where, ItemKeys.displayText(key), count));
					}
				});
			}
		}
		return result;
	}

	private static boolean matchesQuery(String key, String needle) {
		return ItemKeys.foldAccents(ItemKeys.displayText(key)).contains(needle) || ItemKeys.foldAccents(key).contains(needle);
	}

	/** Quantite d'un item stockee hors de l'inventaire direct (shulkers, ender chest, equivalences). */
	public static int countStored(LocalPlayer player, String key) {
		// Clamped at zero, since countAll includes derived equivalences and the two counts may not
		// align exactly.
		return Math.max(0, countAll(player).getOrDefault(key, 0) - ItemKeys.countInventory(player).getOrDefault(key, 0));
	}

	private static void recordStackSize(String key, int size) {
		if (size <= 0) {
			return;
		}
		Integer known = CraftModule.config.stackSizes.get(key);
		// Only a changed size marks the config dirty, so saves happen only on real changes.
		if (known == null || known != size) {
			CraftModule.config.stackSizes.put(key, size);
			dirty = true;
		}
	}

	/** Nombre d'items d'une shulker box pleine de cet item (64 par case par defaut). */
	public static int shulkerCapacity(String key) {
		return SHULKER_SLOTS * CraftModule.config.stackSizes.getOrDefault(key, 64);
	}

	/** Quantite exprimee en shulker boxes (« 2 sb », « 1,5 sb »), null si moins d'une pile. */
	public static String formatShulkers(String key, int count) {
		int capacity = shulkerCapacity(key);
		// Below one full stack (capacity / 27) there is no sb text; with 64 per stack that means
		// under 64.
		if (count < capacity / SHULKER_SLOTS) {
			return null;
		}
		if (count % capacity == 0) {
			return count / capacity + " sb";
		}
		// Rounded up to one decimal: 2000 items with capacity 1728 gives ceil(11.57) / 10 = 1.2,
		// shown as "1,2 sb".
		double shulkers = Math.ceil(count * 10.0 / capacity) / 10.0;
		return String.format(Locale.ROOT, "%.1f", shulkers).replace('.', ',') + " sb";
	}

	/** Note l'heure d'une commande d'ouverture d'ender chest. */
	public static void onCommand(String command) {
		String text = command.strip().toLowerCase(Locale.ROOT);
		int space = text.indexOf(' ');
		String name = space < 0 ? text : text.substring(0, space);
		// A namespace prefix such as "x:ec" is dropped so namespaced commands still match.
		if (name.contains(":")) {
			name = name.substring(name.indexOf(':') + 1);
		}
		if (name.equals("ec") || name.equals("echest") || name.equals("enderchest") || name.equals("ender")) {
			lastEnderOpen = System.currentTimeMillis();
		}
	}

	/** Commence le suivi d'un conteneur reconnu comme ender chest. */
	public static void onScreenOpen(Minecraft minecraft, Screen screen) {
		if (screen instanceof AbstractContainerScreen<?> container && !(screen instanceof InventoryScreen)) {
			if (container.getMenu() instanceof CraftingMenu) {
				return;
			}
			String title = ItemKeys.normalizeSpaces(screen.getTitle().getString());
			String folded = ItemKeys.foldAccents(title);
			// An ender command within the last 5 seconds marks the next container as an ender
			// chest, even when its title doesn't say so.
			boolean recentCommand = System.currentTimeMillis() - lastEnderOpen < 5000L;
			boolean knownPage = minecraft.player != null && isKnownPage(minecraft.player, title);
			if (!recentCommand && !knownPage && !folded.contains("ender")) {
				return;
			}
			// Cleared so one command only flags the one screen opened after it.
			lastEnderOpen = 0L;
			trackedScreen = screen;
			trackedTitle = title;
			tickCounter = 0;
			// A final capture on close catches changes made since the last periodic capture, then
			// saves only if something changed.
			ScreenEvents.remove(screen).register(closed -> {
				captureEnderChest(minecraft);
				trackedScreen = null;
				if (dirty) {
					CraftModule.config.save();
					dirty = false;
				}
			});
		}
	}

	private static boolean isKnownPage(LocalPlayer player, String title) {
		CraftConfig.EnderChest chest = CraftModule.config.enderChests.get(playerKey(player));
		return chest != null && chest.pages.containsKey(title);
	}

	/** Releve l'ender chest suivi toutes les 10 frappes tant qu'il est ouvert. */
	public static void tick(Minecraft minecraft) {
		// The check against the current screen stops captures once another screen replaces the
		// tracked one before its close handler runs.
		if (trackedScreen != null && minecraft.gui.screen() == trackedScreen && ++tickCounter % 10 == 0) {
			captureEnderChest(minecraft);
		}
	}

	/** Memorise le contenu de la page d'ender chest suivie (hors slots du joueur). */
	private static void captureEnderChest(Minecraft minecraft) {
		if (trackedScreen == null || minecraft.player == null
				|| !(trackedScreen instanceof AbstractContainerScreen<?> container)) {
			return;
		}
		Map<String, Integer> page = new LinkedHashMap<>();
		int containerSlots = 0;
		for (Slot slot : container.getMenu().slots) {
			// Player inventory slots in the menu are skipped so only the chest's own slots count.
			if (slot.container instanceof Inventory) {
				continue;
			}
			containerSlots++;
			addStack(page, slot.getItem(), true);
		}
		// A menu without container slots is ignored, so a stored page is never overwritten by an
		// empty map.
		if (containerSlots == 0) {
			return;
		}
		CraftConfig.EnderChest chest = CraftModule.config.enderChests.computeIfAbsent(playerKey(minecraft.player),
				k -> new CraftConfig.EnderChest());
		Map<String, Integer> previous = chest.pages.get(trackedTitle);
		if (!page.equals(previous)) {
			chest.pages.put(trackedTitle, page);
			dirty = true;
		}
		chest.seen = System.currentTimeMillis();
		// A newly seen page marks dirty even when it is empty, so the new page is saved.
		dirty |= previous == null;
	}

	/** Oublie l'ender chest memorisee du joueur. */
	public static void clearEnderChest(LocalPlayer player) {
		if (player == null) {
			return;
		}
		CraftModule.config.enderChests.remove(playerKey(player));
		CraftModule.config.save();
	}

	private static String playerKey(LocalPlayer player) {
		return player.getPlainTextName();
	}

	/** Un resultat de recherche : emplacement, nom de l'item et quantite. */
	public record StockEntry(String where, String item, int count) {
	}
}
