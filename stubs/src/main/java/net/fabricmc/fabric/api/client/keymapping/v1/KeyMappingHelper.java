// Stand-in for Fabric API's KeyMappingHelper (not the real library code): adds a mod's key mapping to the game options.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.Arrays;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

public final class KeyMappingHelper {
	private KeyMappingHelper() {}

	/** Appends the mapping to Options.keyMappings and returns it; a name can be registered once. */
	public static KeyMapping registerKeyMapping(KeyMapping mapping) {
		Options options = Minecraft.getInstance().options;
		for (KeyMapping existing : options.keyMappings) {
			if (existing == mapping || existing.getName().equals(mapping.getName())) throw new IllegalArgumentException("Key mapping already registered: " + mapping.getName());
		}
		options.keyMappings = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
		options.keyMappings[options.keyMappings.length - 1] = mapping;
		return mapping;
	}
}
