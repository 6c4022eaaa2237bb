// Stand-in for Fabric API's PacketSender (not the real library code): passed to join listeners; sends nothing here.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
