// Stand-in for Minecraft's ChatType (not the real game code): only the bound chat type is passed around.
package net.minecraft.network.chat;

public final class ChatType {
	private ChatType() {
	}

	public static final class Bound {
	}
}
