// Stand-in for Minecraft's IntegerProperty (not the real game code): an int property with a range.
package net.minecraft.world.level.block.state.properties;

import java.util.Optional;

public class IntegerProperty extends Property<Integer> {
	public final int min;
	public final int max;

	/**
	 * Minecraft rejects min<0 or max<=min; this doesn't.
	 */
	private IntegerProperty(String name, int min, int max) {
		super(name);
		this.min = min;
		this.max = max;
	}

	// host:
	public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }

	@Override
	public Optional<Integer> getValue(String value) {
		try {
			int v = Integer.parseInt(value);
			return v >= min && v <= max ? Optional.of(v) : Optional.empty();
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
	}
}
