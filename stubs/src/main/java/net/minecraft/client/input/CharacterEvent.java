// Stand-in for Minecraft's CharacterEvent (not the real game code): one typed character (Unicode code point).
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
