// Stand-in for Minecraft's BooleanProperty (not the real game code): a true/false property.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends Property<Boolean> {
	private BooleanProperty(String name) { super(name); }

	// host:
	public static BooleanProperty create(String name) { return new BooleanProperty(name); }
}
