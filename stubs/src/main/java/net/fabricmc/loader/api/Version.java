// Stand-in for Fabric Loader's Version (not the real library code): a mod version as written in its metadata.
package net.fabricmc.loader.api;

@FunctionalInterface
public interface Version {
	String getFriendlyString();
}
