// Stand-in for Fabric Loader's ModContainer (not the real library code): a loaded mod and its metadata.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

@FunctionalInterface
public interface ModContainer {
	ModMetadata getMetadata();
}
