// Stand-in for Minecraft's DefaultedRegistry (not the real game code): a registry that answers unknown ids and values with its default.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class DefaultedRegistry<T> extends Registry<T> {
	private final Identifier defaultId;

	// host: e.g. the item registry with default minecraft:air.
	public DefaultedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
		super(key);
		this.defaultId = defaultId;
	}

	/** An unknown value gets the default id. */
	@Override
	public Identifier getKey(T value) {
		Identifier id = super.getKey(value);
		return id != null ? id : defaultId;
	}

	/** An unknown id gets the default value (null while the default is not registered). */
	@Override
	public T getValue(Identifier id) {
		T value = super.getValue(id);
		return value != null ? value : super.getValue(defaultId);
	}
}
