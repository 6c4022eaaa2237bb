// Stand-in for Minecraft's IntegerProperty (not the real game code): an int property with a range.
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty extends Property<Integer> {
	public final int min;
	public final int max;

	private IntegerProperty(String name, int min, int max) {
		super(name);
		this.min = min;
		this.max = max;
	}

	// host:
	public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }
}
