// Stand-in for Minecraft's SimpleContainer (not the real game code): a fixed array of stacks (host: chest contents).
package net.minecraft.world;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
	private final ItemStack[] items;

	public SimpleContainer(int size) {
		items = new ItemStack[size];
		Arrays.fill(items, ItemStack.EMPTY);
	}

	@Override
	public int getContainerSize() { return items.length; }

	@Override
	public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }

	/**
	 * A null stack is stored as EMPTY; the game's NonNullList throws on null.
	 */
	@Override
	public void setItem(int slot, ItemStack stack) { items[slot] = stack == null ? ItemStack.EMPTY : stack; }
}
