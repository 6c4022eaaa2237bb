// Stand-in for Minecraft's Property (not the real game code): a named block-state property.
package net.minecraft.world.level.block.state.properties;

import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
	private final String name;

	protected Property(String name) { this.name = name; }

	// host:
	public String getName() { return name; }

	/** The value written as text (as in a block state "ID[name=value]"), empty if none. */
	public abstract Optional<T> getValue(String value);

	@Override
	public String toString() { return name; }
}
