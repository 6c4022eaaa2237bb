// Stand-in for Fabric Loader's ClientModInitializer (not the real library code): a client entrypoint.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
	void onInitializeClient();
}
