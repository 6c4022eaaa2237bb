// Stand-in for Minecraft's BooleanProperty (not the real game code): a true/false property.
package net.minecraft.world.level.block.state.properties;

import java.util.Optional;

public class BooleanProperty extends Property<Boolean> {
	private BooleanProperty(String name) { super(name); }

	// host:
	public static BooleanProperty create(String name) { return new BooleanProperty(name); }

	@Override
	public Optional<Boolean> getValue(String value) {
		return value.equals("true") || value.equals("false") ? Optional.of(Boolean.valueOf(value)) : Optional.empty();
	}
}
