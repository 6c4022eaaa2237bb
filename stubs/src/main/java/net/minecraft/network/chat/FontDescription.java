// Stand-in for Minecraft's FontDescription (not the real game code): which font a text is drawn with.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
	record Resource(Identifier id) implements FontDescription {
	}
}
