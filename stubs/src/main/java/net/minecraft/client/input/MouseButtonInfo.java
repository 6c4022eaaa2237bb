// Stand-in for Minecraft's MouseButtonInfo (not the real game code): a mouse button number and its modifiers.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
