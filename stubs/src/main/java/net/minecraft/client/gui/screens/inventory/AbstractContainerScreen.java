// Stand-in for Minecraft's AbstractContainerScreen (not the real game code): a menu's slots laid out in a centred window; a click on a slot goes to slotClicked.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
	protected int imageWidth = 176;
	protected int imageHeight = 166;
	protected int leftPos;
	protected int topPos;
	protected Slot hoveredSlot;
	protected final T menu;
	protected final Inventory playerInventory;

	protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
		super(title);
		this.menu = menu;
		this.playerInventory = playerInventory;
	}

	public T getMenu() { return menu; }

	@Override
	protected void init() {
		leftPos = (width - imageWidth) / 2;
		topPos = (height - imageHeight) / 2;
	}

	/** The slot whose 16x16 box holds the point, or null. */
	private Slot slotAt(double x, double y) {
		for (Slot slot : menu.slots) {
			int sx = leftPos + slot.x, sy = topPos + slot.y;
			if (x >= sx - 1 && x < sx + 17 && y >= sy - 1 && y < sy + 17) return slot;
		}
		return null;
	}

	@Override
	public void mouseMoved(double mouseX, double mouseY) {
		hoveredSlot = slotAt(mouseX, mouseY);
	}

	/** A click on a slot: PICKUP, or QUICK_MOVE with Shift held. */
	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (super.mouseClicked(event, doubleClick)) return true;
		Slot slot = slotAt(event.x(), event.y());
		hoveredSlot = slot;
		// Only left and right clicks on a slot act here. The game also handles middle-click,
		// drag-spreading and drops outside the window.
		if (slot == null || event.button() > 1) return false;
		boolean shift = (event.buttonInfo().modifiers() & 1) != 0;
		slotClicked(slot, slot.index, event.button(), shift ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
		return true;
	}

	protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
		if (slot != null) slotId = slot.index;
		minecraft.gameMode.handleContainerInput(menu.containerId, slotId, button, input, minecraft.player);
	}

	/** The window, the title, each slot's item, the widgets, then the hovered item's tooltip. */
	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		hoveredSlot = slotAt(mouseX, mouseY);
		g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
		g.text(font, title, leftPos + 8, topPos + 6, 0xFF404040, false);
		for (Slot slot : menu.slots) {
			g.item(slot.getItem(), leftPos + slot.x, topPos + slot.y);
			g.itemDecorations(font, slot.getItem(), leftPos + slot.x, topPos + slot.y);
		}
		super.extractRenderState(g, mouseX, mouseY, partialTick);
		if (hoveredSlot != null && !hoveredSlot.getItem().isEmpty() && menu.getCarried().isEmpty()) g.setTooltipForNextFrame(font, hoveredSlot.getItem(), mouseX, mouseY);
	}

	@Override
	public boolean isPauseScreen() { return false; }
}
