// Stand-in for Minecraft's Items (not the real game code): the items the mod and the host use, registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.food.FoodProperties;

public final class Items {
	/**
	 * Only a few dozen items are registered here; the game's registry holds every item.
	 */
	public static final Item AIR = register("air", new Item(props()));
	public static final Item AMETHYST_SHARD = item("amethyst_shard");
	/**
	 * Spawn eggs are plain items here, bound to no entity type, unlike the game's spawn egg items.
	 */
	public static final Item AXOLOTL_SPAWN_EGG = item("axolotl_spawn_egg");
	public static final DyedItemSet BANNER = dyed("banner", 16);
	public static final Item BELL = block("bell");
	public static final Item BLAZE_POWDER = item("blaze_powder");
	public static final Item BLUE_ICE = block("blue_ice");
	public static final Item BONE = item("bone");
	public static final Item BOOK = item("book");
	public static final Item BREWING_STAND = block("brewing_stand");
	public static final Item BRUSH = register("brush", new Item(props().durability(64)));
	public static final Item CAT_SPAWN_EGG = item("cat_spawn_egg");
	public static final Item CHEST = block("chest");
	public static final Item CLOCK = item("clock");
	public static final Item COMMAND_BLOCK = block("command_block");
	public static final Item COMPARATOR = block("comparator");
	public static final Item COMPASS = item("compass");
	public static final Item CRAFTING_TABLE = block("crafting_table");
	public static final Item DIAMOND = item("diamond");
	/**
	 * Pickaxes and swords here carry only durability, which also caps their stack at one; the
	 * game's tools also carry tool and attack components.
	 */
	public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(props().durability(1561)));
	public static final Item EMERALD = item("emerald");
	public static final Item ENDER_EYE = item("ender_eye");
	public static final Item EXPERIENCE_BOTTLE = item("experience_bottle");
	public static final Item FEATHER = item("feather");
	public static final Item FILLED_MAP = item("filled_map");
	public static final Item GLOWSTONE_DUST = item("glowstone_dust");
	public static final Item GOLDEN_APPLE = register("golden_apple", new Item(props().food(new FoodProperties(4, 9.6F, true))));
	public static final Item GOLDEN_PICKAXE = register("golden_pickaxe", new Item(props().durability(32)));
	public static final Item GOLD_INGOT = item("gold_ingot");
	public static final Item HOPPER = block("hopper");
	public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(props().durability(250)));
	public static final Item JACK_O_LANTERN = block("jack_o_lantern");
	public static final Item JUKEBOX = block("jukebox");
	public static final Item KNOWLEDGE_BOOK = register("knowledge_book", new Item(props().stacksTo(1)));
	public static final Item LANTERN = block("lantern");
	public static final Item LEAD = item("lead");
	public static final Item LEATHER_BOOTS = register("leather_boots", new Item(props().durability(65)));
	public static final Item LEVER = block("lever");
	public static final Item MAP = item("map");
	public static final Item NAME_TAG = item("name_tag");
	public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Item(props().durability(2031)));
	public static final Item NETHERITE_SWORD = register("netherite_sword", new Item(props().durability(2031)));
	public static final Item NETHER_STAR = item("nether_star");
	public static final Item PAINTING = item("painting");
	public static final Item PAPER = item("paper");
	public static final Item PLAYER_HEAD = item("player_head");
	public static final Item POTION = register("potion", new Item(props().stacksTo(1)));
	public static final Item SHULKER_BOX = register("shulker_box", new BlockItem(null, props().stacksTo(1)));
	public static final Item SNOWBALL = register("snowball", new Item(props().stacksTo(16)));
	public static final Item SPLASH_POTION = register("splash_potion", new Item(props().stacksTo(1)));
	public static final Item SPRUCE_SAPLING = block("spruce_sapling");
	public static final Item SPYGLASS = register("spyglass", new Item(props().stacksTo(1)));
	public static final Item TARGET = block("target");
	public static final Item TRIPWIRE_HOOK = block("tripwire_hook");
	public static final Item WOLF_SPAWN_EGG = item("wolf_spawn_egg");
	public static final Item WRITABLE_BOOK = register("writable_book", new Item(props().stacksTo(1)));
	// host: items the stand-in client puts in inventories
	public static final Item STONE = block("stone");
	public static final Item COBBLESTONE = block("cobblestone");
	public static final Item DEEPSLATE = block("deepslate");
	public static final Item DIRT = block("dirt");
	public static final Item COAL = item("coal");
	public static final Item IRON_INGOT = item("iron_ingot");
	public static final Item BREAD = register("bread", new Item(props().food(new FoodProperties(5, 6.0F, false))));
	public static final Item VILLAGER_SPAWN_EGG = item("villager_spawn_egg");
	public static final Item ZOMBIE_SPAWN_EGG = item("zombie_spawn_egg");

	private Items() { }

	private static Item.Properties props() { return new Item.Properties(); }

	private static Item item(String path) { return register(path, new Item(props())); }

	/** A block item; its block (same id) is looked up when first asked, as Blocks may still be loading here. */
	private static Item block(String path) { return register(path, new BlockItem(null, props())); }

	private static DyedItemSet dyed(String path, int stackSize) {
		Map<DyeColor, Item> items = new EnumMap<>(DyeColor.class);
		for (DyeColor color : DyeColor.values()) items.put(color, register(color.getName() + "_" + path, new Item(props().stacksTo(stackSize))));
		return new DyedItemSet(items);
	}

	// host: the item under this id (console lines); an id the stand-in lacks gets a plain item on first use.
	public static Item byId(Identifier id) {
		// Unlike the game's item registry, which answers an unknown id with air, an id not found
		// here is registered on the spot as a new plain item that stacks to 64.
		Item known = BuiltInRegistries.ITEM.getValue(id);
		if (known != AIR || id.getPath().equals("air")) return known;
		Item item = new Item(props());
		item.id = id;
		return Registry.register(BuiltInRegistries.ITEM, id, item);
	}

	private static <T extends Item> T register(String path, T item) {
		item.id = Identifier.withDefaultNamespace(path);
		return Registry.register(BuiltInRegistries.ITEM, item.id, item);
	}
}
