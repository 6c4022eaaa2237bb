// Stand-in for Minecraft's PlayerChatMessage (not the real game code): a signed chat message, passed through untouched.
package net.minecraft.network.chat;

public final class PlayerChatMessage {
}
