// Stand-in for Minecraft's ClientLevel (not the real game code): the client's world with its entities by id, one biome, and recorded block-break effects.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
	private final Map<Integer, Entity> entities = new LinkedHashMap<>();
	private Holder<Biome> biome = new Holder<>() {
		@Override
		public Biome value() { return new Biome(); }

		@Override
		public Optional<ResourceKey<Biome>> unwrapKey() { return Optional.empty(); }
	};
	// host: the block effects shown since the host last cleared this list ("destroy x,y,z" or "breaking x,y,z face").
	public final List<String> blockEffects = new ArrayList<>();

	public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
		super(dimension, registryAccess, true);
	}

	public void addEntity(Entity entity) {
		entities.put(entity.getId(), entity);
	}

	public void removeEntity(int id, Entity.RemovalReason reason) {
		Entity entity = entities.remove(id);
		if (entity != null) entity.remove(reason);
	}

	public Iterable<Entity> entitiesForRendering() {
		return List.copyOf(entities.values());
	}

	/**
	 * Any position gives this one biome, unlike Minecraft, where it varies by position.
	 */
	public Holder<Biome> getBiome(BlockPos pos) { return biome; }

	// host: the biome everywhere.
	public void setBiome(Holder<Biome> biome) { this.biome = biome; }

	/** Particles of a block that was broken. */
	public void addDestroyBlockEffect(BlockPos pos, BlockState state) {
		blockEffects.add("destroy " + pos.toShortString() + " " + state);
	}

	/** Cracking particles on the face of a block being mined. */
	public void addBreakingBlockEffect(BlockPos pos, Direction face) {
		blockEffects.add("breaking " + pos.toShortString() + " " + face.getName());
	}
}
