// Stand-in for Minecraft's ResourceManager (not the real game code): finds assets/<namespace>/<path> on the class path.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public class ResourceManager implements ResourceProvider {
	private final ClassLoader loader;

	// host: the class loader whose class path holds the assets (the mod's and the stand-in's).
	public ResourceManager(ClassLoader loader) {
		this.loader = loader;
	}

	@Override
	public Optional<Resource> getResource(Identifier id) {
		URL url = loader.getResource("assets/" + id.getNamespace() + "/" + id.getPath());
		return url == null ? Optional.empty() : Optional.of(new Resource(url));
	}
}
