// Stand-in for Minecraft's Block (not the real game code): a block kind with its default state.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour {
	private BlockState defaultState = new BlockState(this, Map.of());
	Identifier id;

	public Block(Properties properties) {
		super(properties);
	}

	// host:
	public BlockState defaultBlockState() { return defaultState; }

	protected final void registerDefaultState(BlockState state) { defaultState = state; }

	public float defaultDestroyTime() { return destroyTime; }

	public float getExplosionResistance() { return explosionResistance; }

	@Override
	public String toString() { return "Block{" + id + "}"; }
}
