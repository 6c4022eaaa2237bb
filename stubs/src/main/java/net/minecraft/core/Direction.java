// Stand-in for Minecraft's Direction (not the real game code): the six block faces, with their axis and step.
package net.minecraft.core;

public enum Direction {
	DOWN("down", Axis.Y, 0, -1, 0, -1),
	UP("up", Axis.Y, 0, 1, 0, -1),
	NORTH("north", Axis.Z, 0, 0, -1, 2),
	SOUTH("south", Axis.Z, 0, 0, 1, 0),
	WEST("west", Axis.X, -1, 0, 0, 1),
	EAST("east", Axis.X, 1, 0, 0, 3);

	// Horizontal directions by yaw quarter: 0 = south (yaw 0), 1 = west (90), 2 = north (180), 3 = east (270).
	private static final Direction[] BY_YAW = {SOUTH, WEST, NORTH, EAST};

	private final String name;
	private final Axis axis;
	private final int stepX;
	private final int stepY;
	private final int stepZ;
	private final int yawIndex;

	Direction(String name, Axis axis, int stepX, int stepY, int stepZ, int yawIndex) {
		this.name = name;
		this.axis = axis;
		this.stepX = stepX;
		this.stepY = stepY;
		this.stepZ = stepZ;
		this.yawIndex = yawIndex;
	}

	/** The direction of that name ("north"...), null if none. */
	public static Direction byName(String name) {
		for (Direction d : values()) if (d.name.equals(name)) return d;
		return null;
	}

	/** The horizontal direction a yaw (degrees) faces. */
	public static Direction fromYRot(double yRot) {
		return BY_YAW[(int) Math.floor(yRot / 90.0 + 0.5) & 3];
	}

	public float toYRot() {
		return (yawIndex & 3) * 90.0F;
	}

	public String getName() {
		return name;
	}

	public Axis getAxis() {
		return axis;
	}

	public int getStepX() {
		return stepX;
	}

	public int getStepY() {
		return stepY;
	}

	public int getStepZ() {
		return stepZ;
	}

	public Direction getOpposite() {
		return switch (this) {
			case DOWN -> UP;
			case UP -> DOWN;
			case NORTH -> SOUTH;
			case SOUTH -> NORTH;
			case WEST -> EAST;
			case EAST -> WEST;
		};
	}

	/** The horizontal direction a quarter turn clockwise (seen from above); fails for UP and DOWN. */
	public Direction getClockWise() {
		return switch (this) {
			case NORTH -> EAST;
			case EAST -> SOUTH;
			case SOUTH -> WEST;
			case WEST -> NORTH;
			default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
		};
	}

	public Direction getCounterClockWise() {
		return getClockWise().getOpposite();
	}

	@Override
	public String toString() {
		return name;
	}

	public enum Axis {
		X, Y, Z;

		public boolean isHorizontal() {
			return this != Y;
		}
	}
}
