// Stand-in for Minecraft's DataComponents (not the real game code): the item data kinds the mod reads or sets.
package net.minecraft.core.component;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.feline.CatVariant;
import net.minecraft.world.entity.animal.wolf.WolfVariant;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * In this stub the component types are plain objects that no registry holds, unlike the game,
 * which registers each of them in its built-in data component type registry.
 */
public final class DataComponents {
	public static final DataComponentType<Axolotl.Variant> AXOLOTL_VARIANT = new DataComponentType<>("axolotl/variant");
	public static final DataComponentType<Holder<CatVariant>> CAT_VARIANT = new DataComponentType<>("cat/variant");
	public static final DataComponentType<ItemContainerContents> CONTAINER = new DataComponentType<>("container");
	public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>("food");
	public static final DataComponentType<Identifier> ITEM_MODEL = new DataComponentType<>("item_model");
	public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("lore");
	public static final DataComponentType<ResolvableProfile> PROFILE = new DataComponentType<>("profile");
	public static final DataComponentType<Holder<WolfVariant>> WOLF_VARIANT = new DataComponentType<>("wolf/variant");
	// host: the name the console gives an item (ItemStack.getHoverName shows it).
	public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("custom_name");

	private DataComponents() {
	}
}
