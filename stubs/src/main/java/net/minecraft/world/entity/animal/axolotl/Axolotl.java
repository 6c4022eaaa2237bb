// Stand-in for Minecraft's Axolotl (not the real game code): a living entity with a colour variant taken from a spawn egg.
package net.minecraft.world.entity.animal.axolotl;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Axolotl extends LivingEntity {
	private Variant variant = Variant.LUCY;

	public Axolotl(EntityType<? extends Axolotl> type, Level level) {
		super(type, level);
	}

	// host:
	public Variant getVariant() { return variant; }

	@Override
	public void applyComponentsFromItemStack(ItemStack stack) {
		Variant v = stack.get(DataComponents.AXOLOTL_VARIANT);
		if (v != null) variant = v;
	}

	public enum Variant { LUCY, WILD, GOLD, CYAN, BLUE }
}
