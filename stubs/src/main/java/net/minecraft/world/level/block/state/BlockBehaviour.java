// Stand-in for Minecraft's BlockBehaviour (not the real game code): a block's hardness, resistance, collision, light and fluid, and the base of its states.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
	protected final float destroyTime;
	protected final float explosionResistance;
	protected final boolean hasCollision;
	protected final boolean isAir;
	protected final int lightEmission;
	protected final Fluid fluid;

	protected BlockBehaviour(Properties properties) {
		destroyTime = properties.destroyTime;
		explosionResistance = properties.explosionResistance;
		hasCollision = properties.hasCollision;
		isAir = properties.isAir;
		lightEmission = properties.lightEmission;
		fluid = properties.fluid;
	}

	// host: builder used by Blocks
	public static class Properties {
		float destroyTime;
		float explosionResistance;
		boolean hasCollision = true;
		boolean isAir;
		int lightEmission;
		Fluid fluid = Fluids.EMPTY;

		public static Properties of() { return new Properties(); }
		public Properties strength(float destroy, float resistance) { destroyTime = destroy; explosionResistance = resistance; return this; }
		public Properties strength(float both) { return strength(both, both); }
		public Properties noCollision() { hasCollision = false; return this; }
		public Properties air() { isAir = true; return noCollision(); }
		public Properties lightLevel(int light) { lightEmission = light; return this; }
		public Properties liquid(Fluid f) { fluid = f; return noCollision(); }
	}

	/** A block with values for its properties; value-equal states are equal. */
	public abstract static class BlockStateBase {
		protected final Block owner;
		protected final Map<Property<?>, Comparable<?>> values;

		protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
			this.owner = owner;
			this.values = Map.copyOf(values);
		}

		public Block getBlock() { return owner; }

		public boolean is(Block block) { return owner == block; }

		public boolean isAir() { return owner.isAir; }

		/** Mixin target (OreLightMixin). */
		public int getLightEmission() { return owner.lightEmission; }

		public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.destroyTime; }

		/**
		 * Only a full cube or nothing, unlike Minecraft, which gives each block its own collision
		 * shape, such as a slab or a lantern.
		 */
		public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
			return owner.hasCollision ? Shapes.block() : Shapes.empty();
		}

		public FluidState getFluidState() { return owner.fluid.defaultFluidState(); }

		public Collection<Property<?>> getProperties() { return values.keySet(); }

		// host:
		public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

		@SuppressWarnings("unchecked")
		public <T extends Comparable<T>> T getValue(Property<T> property) {
			Object value = values.get(property);
			if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
			return (T) value;
		}

		@Override
		public boolean equals(Object o) {
			// Minecraft builds each state once and compares states by identity; here setValue
			// makes a new object each time, so equality compares the owner and the values.
			return o instanceof BlockStateBase s && s.owner == owner && s.values.equals(values);
		}

		@Override
		public int hashCode() { return Objects.hash(owner, values); }

		@Override
		public String toString() { return owner + (values.isEmpty() ? "" : values.toString()); }
	}
}
