// Stand-in for Minecraft's BuiltInRegistries (not the real game code): the item, block and entity type registries, filled by Items, Blocks and EntityType.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
	public static final DefaultedRegistry<Item> ITEM = new DefaultedRegistry<>(Registries.ITEM, Identifier.withDefaultNamespace("air"));
	public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>(Registries.BLOCK, Identifier.withDefaultNamespace("air"));
	public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = new DefaultedRegistry<>(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace("pig"));

	// The registries are filled by the constants of these classes: load them so that lookups by id work from the start.
	static {
		for (String filler : new String[] {"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items", "net.minecraft.world.entity.EntityType"}) {
			try {
				Class.forName(filler);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private BuiltInRegistries() {
	}
}
