// Stand-in for Minecraft's Hud (not the real game code): title, subtitle and action-bar text with their timers (read by reflection), the chat, boss bars and tab list.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.network.chat.Component;

public class Hud {
	private final ChatComponent chat = new ChatComponent();
	private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
	private final PlayerTabOverlay tabList = new PlayerTabOverlay();
	private Component overlayMessageString;
	private int overlayMessageTime;
	private boolean animateOverlayMessageColor;
	private Component title;
	private Component subtitle;
	private int titleTime;
	private int titleFadeInTime = 10;
	private int titleStayTime = 70;
	private int titleFadeOutTime = 20;
	private boolean hidden;

	public ChatComponent getChat() { return chat; }
	public BossHealthOverlay getBossOverlay() { return bossOverlay; }
	// host:
	public PlayerTabOverlay getTabList() { return tabList; }

	/** True when the HUD is hidden (F1). */
	public boolean isHidden() { return hidden; }
	// host:
	public void setHidden(boolean hidden) { this.hidden = hidden; }

	/** Action-bar text, shown for 60 ticks. */
	public void setOverlayMessage(Component message, boolean animateColor) {
		overlayMessageString = message;
		overlayMessageTime = 60;
		animateOverlayMessageColor = animateColor;
		// The printing is the stub's own; the game only shows the message on screen.
		Minecraft.out.accept("[barre d'action] " + message.getString());
	}

	/** Fade-in, stay and fade-out times of the next titles, in ticks. */
	public void setTimes(int fadeIn, int stay, int fadeOut) {
		if (fadeIn >= 0) titleFadeInTime = fadeIn;
		if (stay >= 0) titleStayTime = stay;
		if (fadeOut >= 0) titleFadeOutTime = fadeOut;
		if (titleTime > 0) titleTime = titleFadeInTime + titleStayTime + titleFadeOutTime;
	}

	public void setTitle(Component title) {
		this.title = title;
		titleTime = titleFadeInTime + titleStayTime + titleFadeOutTime;
		Minecraft.out.accept("[titre] " + title.getString());
	}

	public void setSubtitle(Component subtitle) {
		this.subtitle = subtitle;
		Minecraft.out.accept("[sous-titre] " + subtitle.getString());
	}

	// host: counts the title and action-bar timers down; the title goes when its time is up.
	public void tick() {
		if (overlayMessageTime > 0) overlayMessageTime--;
		if (titleTime > 0 && --titleTime == 0) {
			title = null;
			subtitle = null;
		}
	}

	// host: what is shown now (null when nothing).
	public Component title() { return titleTime > 0 ? title : null; }
	public Component subtitle() { return titleTime > 0 ? subtitle : null; }
	public Component overlayMessage() { return overlayMessageTime > 0 ? overlayMessageString : null; }
}
