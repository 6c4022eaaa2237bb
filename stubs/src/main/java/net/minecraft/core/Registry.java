// Stand-in for Minecraft's Registry (not the real game code): values registered under ids, looked up both ways.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> implements HolderLookup<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
	private final Map<T, Identifier> idOf = new IdentityHashMap<>();

	// host: an empty registry named by its key (filled with register).
	public Registry(ResourceKey<? extends Registry<T>> key) {
		this.key = key;
	}

	// host: the key naming this registry.
	public ResourceKey<? extends Registry<T>> key() {
		return key;
	}

	// host: adds a value under an id and returns the value (as Items, Blocks and EntityType do).
	public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
		// A second value under the same id replaces the first here; Minecraft's registry throws
		// instead.
		registry.byId.put(id, new Holder.Reference<>(ResourceKey.create(registry.key, id), value));
		registry.idOf.put(value, id);
		return value;
	}

	/** The id a value is registered under, null if it is not registered. */
	public Identifier getKey(T value) {
		return idOf.get(value);
	}

	/** The value registered under an id, null if none. */
	public T getValue(Identifier id) {
		Holder.Reference<T> ref = byId.get(id);
		return ref == null ? null : ref.value();
	}

	@Override
	public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
		return Optional.ofNullable(byId.get(key.identifier())).filter(ref -> ref.key().equals(key));
	}

	@Override
	public String toString() {
		return "Registry[" + key.identifier() + "]";
	}
}
