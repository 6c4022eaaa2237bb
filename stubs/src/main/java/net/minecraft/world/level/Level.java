// Stand-in for Minecraft's Level (not the real game code): a dimension with a block-state map the host fills, a clock, and recorded sounds and particles.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public abstract class Level implements BlockGetter {
	private final ResourceKey<Level> dimension;
	private final RegistryAccess registryAccess;
	private final boolean isClientSide;
	private final Map<Long, BlockState> blocks = new HashMap<>();
	private long gameTime;
	// host: sounds and particles played since the host last cleared these lists
	public final List<PlayedSound> playedSounds = new ArrayList<>();
	public final List<Particle> particles = new ArrayList<>();

	public record PlayedSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { }

	public record Particle(ParticleOptions type, double x, double y, double z) { }

	protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
		this.dimension = dimension;
		this.registryAccess = registryAccess;
		this.isClientSide = isClientSide;
	}

	public ResourceKey<Level> dimension() { return dimension; }

	public RegistryAccess registryAccess() { return registryAccess; }

	public boolean isClientSide() { return isClientSide; }

	@Override
	public BlockState getBlockState(BlockPos pos) {
		BlockState state = blocks.get(pos.asLong());
		return state != null ? state : Blocks.AIR.defaultBlockState();
	}

	@Override
	public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

	// host: places a block (air removes the entry); flags are ignored
	public boolean setBlock(BlockPos pos, BlockState state, int flags) {
		if (state.isAir()) blocks.remove(pos.asLong());
		else blocks.put(pos.asLong(), state);
		return true;
	}

	/**
	 * Every position counts as loaded here, while Minecraft checks whether its chunk is loaded.
	 */
	public boolean isLoaded(BlockPos pos) { return true; }

	public long getGameTime() { return gameTime; }

	// host:
	public void setGameTime(long gameTime) { this.gameTime = gameTime; }

	/**
	 * This only records the sound in playedSounds and ignores distanceDelay, while Minecraft plays
	 * the sound on the client.
	 */
	public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
		playedSounds.add(new PlayedSound(x, y, z, sound, source, volume, pitch));
	}

	/**
	 * The velocity dx, dy, dz is dropped; only the type and position are recorded.
	 */
	public void addParticle(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
		particles.add(new Particle(type, x, y, z));
	}
}
