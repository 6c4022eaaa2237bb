// Stand-in for Minecraft's AccessibilityOnboardingScreen (not the real game code): the first-start accessibility page, with nothing on it.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class AccessibilityOnboardingScreen extends Screen {
	public AccessibilityOnboardingScreen() {
		super(Component.literal("Accessibilité"));
	}
}
