// Stand-in for Minecraft's DataComponentType (not the real game code): the key of one kind of item data, typed by its value.
package net.minecraft.core.component;

public final class DataComponentType<T> {
	private final String name;

	DataComponentType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "minecraft:" + name;
	}
}
