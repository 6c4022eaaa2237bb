// Stand-in for Minecraft's ServerboundChatPacket (not the real game code): a chat line the player sends.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatPacket(String message) implements Packet<Object> {
}
