// Stand-in for Fabric Loader's ModMetadata (not the real library code): id and version from fabric.mod.json.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
	// host: the mod id, used by FabricLoader to find a mod.
	String getId();

	Version getVersion();
}
