// Stand-in for Minecraft's BlockPos (not the real game code): the int position of a block, packable into a long.
package net.minecraft.core;

public class BlockPos extends Vec3i {
	// Packing: 26 bits of x, 26 bits of z, 12 bits of y (as the game does).
	private static final int XZ_BITS = 26;
	private static final int Y_BITS = 12;

	public BlockPos(int x, int y, int z) {
		super(x, y, z);
	}

	public static BlockPos containing(double x, double y, double z) {
		return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	public static BlockPos containing(Position p) {
		return containing(p.x(), p.y(), p.z());
	}

	private static long asLong(int x, int y, int z) {
		return ((long) x & (1L << XZ_BITS) - 1) << (XZ_BITS + Y_BITS) | ((long) z & (1L << XZ_BITS) - 1) << Y_BITS
				| (long) y & (1L << Y_BITS) - 1;
	}

	public static int getX(long packed) {
		return (int) (packed >> (XZ_BITS + Y_BITS));
	}

	public static int getY(long packed) {
		return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
	}

	public static int getZ(long packed) {
		return (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
	}

	public long asLong() {
		return asLong(getX(), getY(), getZ());
	}

	public BlockPos offset(int dx, int dy, int dz) {
		return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
	}

	public BlockPos above() {
		return above(1);
	}

	public BlockPos above(int n) {
		return offset(0, n, 0);
	}

	public BlockPos below() {
		return below(1);
	}

	public BlockPos below(int n) {
		return offset(0, -n, 0);
	}

	public BlockPos relative(Direction direction) {
		return relative(direction, 1);
	}

	public BlockPos relative(Direction direction, int n) {
		return offset(direction.getStepX() * n, direction.getStepY() * n, direction.getStepZ() * n);
	}

	public BlockPos immutable() {
		return this;
	}

	/** A position that can be moved in place (e.g. to scan blocks without making new objects). */
	public static class MutableBlockPos extends BlockPos {
		public MutableBlockPos() {
			super(0, 0, 0);
		}

		public MutableBlockPos set(int x, int y, int z) {
			setX(x);
			setY(y);
			setZ(z);
			return this;
		}

		@Override
		public BlockPos immutable() {
			return new BlockPos(getX(), getY(), getZ());
		}
	}
}
