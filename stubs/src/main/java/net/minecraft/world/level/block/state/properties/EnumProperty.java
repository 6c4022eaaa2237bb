// Stand-in for Minecraft's EnumProperty (not the real game code): a property whose values are an enum's constants.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import java.util.Optional;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
	private final Class<T> type;

	private EnumProperty(String name, Class<T> type) {
		super(name);
		this.type = type;
	}

	// host:
	public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) { return new EnumProperty<>(name, type); }

	// host:
	public Class<T> getValueClass() { return type; }

	@Override
	public Optional<T> getValue(String value) {
		// Matches lowercased constant names; Minecraft matches serialized names.
		for (T constant : type.getEnumConstants()) if (constant.name().toLowerCase(Locale.ROOT).equals(value)) return Optional.of(constant);
		return Optional.empty();
	}
}
