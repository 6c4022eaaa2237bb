// Stand-in for Minecraft's Blocks (not the real game code): the blocks the mod and the host use, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/**
 * Far fewer blocks are registered than in Minecraft, and each one except NoteBlock and
 * ShulkerBoxBlock is a plain Block, where Minecraft uses classes of their own such as ChestBlock
 * or LiquidBlock for many of them.
 */
public final class Blocks {
	public static final Block AIR = register("air", new Block(Properties.of().air()));
	public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F)));
	public static final Block NOTE_BLOCK = register("note_block", new NoteBlock(Properties.of().strength(0.8F)));
	public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(Properties.of().strength(30.0F, 1200.0F)));
	// host: blocks the stand-in client places, and the blocks of the block items in Items
	public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F)));
	public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(2.0F, 6.0F)));
	public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().strength(3.0F, 6.0F)));
	public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F)));
	public static final Block NETHERRACK = register("netherrack", new Block(Properties.of().strength(0.4F)));
	public static final Block END_STONE = register("end_stone", new Block(Properties.of().strength(3.0F, 9.0F)));
	public static final Block COAL_ORE = register("coal_ore", new Block(Properties.of().strength(3.0F)));
	public static final Block IRON_ORE = register("iron_ore", new Block(Properties.of().strength(3.0F)));
	public static final Block GOLD_ORE = register("gold_ore", new Block(Properties.of().strength(3.0F)));
	public static final Block DIAMOND_ORE = register("diamond_ore", new Block(Properties.of().strength(3.0F)));
	public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(Properties.of().strength(4.5F, 3.0F)));
	public static final Block EMERALD_ORE = register("emerald_ore", new Block(Properties.of().strength(3.0F)));
	public static final Block WATER = register("water", new Block(Properties.of().strength(100.0F).liquid(Fluids.WATER)));
	public static final Block LAVA = register("lava", new Block(Properties.of().strength(100.0F).liquid(Fluids.LAVA).lightLevel(15)));
	public static final Block GLOWSTONE = register("glowstone", new Block(Properties.of().strength(0.3F).lightLevel(15)));
	public static final Block CHEST = register("chest", new Block(Properties.of().strength(2.5F)));
	public static final Block CRAFTING_TABLE = register("crafting_table", new Block(Properties.of().strength(2.5F)));
	public static final Block SHULKER_BOX = register("shulker_box", new ShulkerBoxBlock(null, Properties.of().strength(2.0F)));
	public static final Block HOPPER = register("hopper", new Block(Properties.of().strength(3.0F, 4.8F)));
	public static final Block JUKEBOX = register("jukebox", new Block(Properties.of().strength(2.0F, 6.0F)));
	public static final Block LANTERN = register("lantern", new Block(Properties.of().strength(3.5F).lightLevel(15)));
	public static final Block LEVER = register("lever", new Block(Properties.of().strength(0.5F).noCollision()));
	public static final Block TARGET = register("target", new Block(Properties.of().strength(0.5F)));
	public static final Block BELL = register("bell", new Block(Properties.of().strength(5.0F)));
	public static final Block COMPARATOR = register("comparator", new Block(Properties.of()));
	public static final Block COMMAND_BLOCK = register("command_block", new Block(Properties.of().strength(-1.0F, 3600000.0F)));
	public static final Block JACK_O_LANTERN = register("jack_o_lantern", new Block(Properties.of().strength(1.0F).lightLevel(15)));
	public static final Block BLUE_ICE = register("blue_ice", new Block(Properties.of().strength(2.8F)));
	public static final Block BREWING_STAND = register("brewing_stand", new Block(Properties.of().strength(0.5F).lightLevel(1)));
	public static final Block TRIPWIRE_HOOK = register("tripwire_hook", new Block(Properties.of().noCollision()));
	public static final Block SPRUCE_SAPLING = register("spruce_sapling", new Block(Properties.of().noCollision()));

	private Blocks() { }

	// host: the block under this id (console lines); an id the stand-in lacks gets a plain stone-like block on first use.
	public static Block byId(Identifier id) {
		Block known = BuiltInRegistries.BLOCK.getValue(id);
		if (known != AIR || id.getPath().equals("air")) return known;
		Block block = new Block(Properties.of().strength(1.5F, 6.0F));
		block.id = id;
		// Minecraft freezes its block registry after startup, so it cannot gain blocks at lookup
		// time as this one does.
		return Registry.register(BuiltInRegistries.BLOCK, id, block);
	}

	private static Block register(String path, Block block) {
		block.id = Identifier.withDefaultNamespace(path);
		return Registry.register(BuiltInRegistries.BLOCK, block.id, block);
	}
}
