// Stand-in for Minecraft's ItemStack (not the real game code): holds item, count, damage and components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public class ItemStack {
	public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

	private final Item item;
	private int count;
	/**
	 * Damage is a field here, not a component as in Minecraft.
	 */
	private int damage;
	private final Map<DataComponentType<?>, Object> components = new HashMap<>();

	public ItemStack(ItemLike item) { this(item, 1); }

	public ItemStack(ItemLike item, int count) {
		this.item = item == null ? null : item.asItem();
		this.count = count;
		if (this.item != null) components.putAll(this.item.defaultComponents);
	}

	public Item getItem() { return isEmpty() ? Items.AIR : item; }

	public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }

	public int getCount() { return isEmpty() ? 0 : count; }

	// host:
	public void setCount(int count) { if (this != EMPTY) this.count = count; }
	// host:
	public void grow(int n) { setCount(count + n); }
	// host:
	public void shrink(int n) { setCount(count - n); }

	// host: takes n items off this stack into a new one
	public ItemStack split(int n) {
		int taken = Math.min(n, getCount());
		ItemStack part = copyWithCount(taken);
		shrink(taken);
		return part;
	}

	public ItemStack copy() { return copyWithCount(count); }

	// host:
	public ItemStack copyWithCount(int n) {
		if (isEmpty()) return EMPTY;
		ItemStack copy = new ItemStack(item, n);
		copy.components.clear();
		copy.components.putAll(components);
		copy.damage = damage;
		return copy;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

	/** Sets a component (null removes it) and returns the previous value. */
	@SuppressWarnings("unchecked")
	public <T> T set(DataComponentType<T> type, T value) {
		return (T) (value == null ? components.remove(type) : components.put(type, value));
	}

	public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

	/** The custom name component if set, else the item's name. */
	public Component getHoverName() {
		Component custom = get(DataComponents.CUSTOM_NAME);
		return custom != null ? custom : getItem().getName();
	}

	public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }

	public int getMaxDamage() { return getItem().getMaxDamage(); }

	public boolean isDamageableItem() { return getMaxDamage() > 0; }

	// host:
	public int getDamageValue() { return damage; }
	// host:
	public void setDamageValue(int damage) { this.damage = Math.max(0, Math.min(damage, getMaxDamage())); }

	/** Vanilla stacks carry no tooltip image; ShulkerImageMixin adds one at RETURN. */
	public Optional<TooltipComponent> getTooltipImage() { return Optional.empty(); }

	public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
		if (a.getItem() != b.getItem()) return false;
		if (a.isEmpty() && b.isEmpty()) return true;
		return a.damage == b.damage && a.components.equals(b.components);
	}

	@Override
	public String toString() { return getCount() + " " + getItem(); }
}
