// Stand-in for Fabric API's ResourceLoader (not the real library code): registers a mod's built-in resource pack.
package net.fabricmc.fabric.api.resource.v1;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public interface ResourceLoader {
	// host: the ids of the registered built-in packs, which the pack repository offers.
	List<String> BUILTIN_PACKS = new ArrayList<>();

	/** Offers the mod's folder resourcepacks/<path> as the pack <namespace>:<path>; false if the mod has no such pack. */
	static boolean registerBuiltinPack(Identifier id, ModContainer container, Component displayName, PackActivationType activationType) {
		// Searches the whole classpath, not the mod container as Fabric does.
		if (ResourceLoader.class.getClassLoader().getResource("resourcepacks/" + id.getPath() + "/pack.mcmeta") == null) return false;
		BUILTIN_PACKS.add(id.toString());
		return true;
	}
}
