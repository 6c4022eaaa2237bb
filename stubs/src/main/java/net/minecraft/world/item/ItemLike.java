// Stand-in for Minecraft's ItemLike (not the real game code): anything that names an item.
package net.minecraft.world.item;

public interface ItemLike {
	Item asItem();
}
