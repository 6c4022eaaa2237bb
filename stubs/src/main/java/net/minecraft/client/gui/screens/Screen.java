// Stand-in for Minecraft's Screen (not the real game code): a titled GUI page with widgets, focus, and mouse and key handling.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
	protected final Component title;
	protected Minecraft minecraft;
	protected Font font;
	public int width;
	public int height;
	private final List<AbstractWidget> widgets = new ArrayList<>();
	private GuiEventListener focused;
	// host: this screen's Fabric events (ScreenEvents, ScreenMouseEvents), made anew at each init.
	public final Map<String, Event<?>> fabricEvents = new HashMap<>();

	protected Screen(Component title) {
		this.title = title;
		this.minecraft = Minecraft.getInstance();
		this.font = minecraft.font;
	}

	// host: lays the screen out at this GUI size (init(), then ScreenEvents.AFTER_INIT).
	public void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		rebuildWidgets();
	}

	/** Adds the widgets; called at each layout. */
	protected void init() {}

	/** Clears the widgets and focus and lays the screen out again. */
	protected void rebuildWidgets() {
		fabricEvents.clear();
		widgets.clear();
		setFocused(null);
		init();
		for (ScreenEvents.AfterInit listener : ScreenEvents.AFTER_INIT.listeners()) listener.afterInit(minecraft, this, width, height);
	}

	// host: the widgets, in the order they were added (Screens.getWidgets returns this list).
	public List<AbstractWidget> widgets() { return widgets; }

	protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
		widgets.add(widget);
		return widget;
	}

	public Component getTitle() { return title; }
	public void tick() {}
	public void removed() {}
	public boolean isPauseScreen() { return true; }

	public void onClose() {
		minecraft.gui.setScreen(null);
	}

	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {}

	/** Draws the widgets. */
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		for (AbstractWidget widget : List.copyOf(widgets)) widget.extractRenderState(g, mouseX, mouseY, partialTick);
	}

	public GuiEventListener getFocused() { return focused; }

	public void setFocused(GuiEventListener listener) {
		if (focused != null && focused != listener) focused.setFocused(false);
		focused = listener;
		if (listener != null) listener.setFocused(true);
	}

	protected void setInitialFocus(GuiEventListener listener) {
		setFocused(listener);
	}

	/** The first widget that takes the click gets the focus. */
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		for (AbstractWidget widget : List.copyOf(widgets)) {
			if (widget.mouseClicked(event, doubleClick)) {
				setFocused(widget);
				return true;
			}
		}
		return false;
	}

	/**
	 * Release, drag and scroll reach no widget here, unlike the game, which passes them on to the
	 * focused or hovered child.
	 */
	public boolean mouseReleased(MouseButtonEvent event) { return false; }
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) { return false; }
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }

	// host: the cursor moved to (x, y).
	public void mouseMoved(double mouseX, double mouseY) {}

	/** Escape (256) closes the screen; other keys go to the focused widget. */
	public boolean keyPressed(KeyEvent event) {
		// Escape always closes here. The game first asks shouldCloseOnEsc, and also moves focus
		// with Tab and the arrow keys.
		if (event.key() == 256) {
			onClose();
			return true;
		}
		return focused != null && focused.keyPressed(event);
	}

	public boolean charTyped(CharacterEvent event) {
		return focused != null && focused.charTyped(event);
	}
}
