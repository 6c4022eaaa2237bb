// Stand-in for Fabric API's PackActivationType (not the real library code): how a built-in pack starts.
package net.fabricmc.fabric.api.resource.v1.pack;

/**
 * Only NORMAL exists here; Fabric also has DEFAULT_ENABLED and ALWAYS_ENABLED.
 */
public enum PackActivationType {
	/** Off until the player selects it. */
	NORMAL
}
