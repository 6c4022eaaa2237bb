// Stand-in for Minecraft's Packet (not the real game code): a message between client and server; T is the side that handles it.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
