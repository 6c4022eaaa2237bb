// Stand-in for Minecraft's ServerboundChatCommandPacket (not the real game code): a command the player sends, without its slash.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatCommandPacket(String command) implements Packet<Object> {
}
