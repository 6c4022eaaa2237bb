/*
 * Draws a text panel beside the crafting-table screen each frame, using Fabric screen events, when
 * the craft module allows it. init registers one AFTER_INIT listener. For each screen that
 * qualifies, that listener attaches a tick listener and an extract listener. The tick listener
 * refreshes the craft panel data. The extract listener measures the lines, reads the container
 * rectangle through reflection and fills a translucent box with the text. The four reflected Field
 * handles are cached in static fields on first use and reused by every later screen.
 */
package fr.zalsato.qol;

import java.lang.reflect.Field;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.CraftingMenu;

/**
 * Crafting menu panel, drawn as an overlay through Fabric API screen events.
 * Whenever a crafting screen opens, the panel is placed to the side of the
 * slots and refreshed on every screen tick.
 */
public final class CraftingPanelOverlay {
    private CraftingPanelOverlay() {}

    private static final int PANEL_WIDTH = 172;

    private static java.lang.reflect.Field leftPosField, topPosField, imageWidthField, imageHeightField;

    public static void init() {
        ScreenEvents.AFTER_INIT.register((minecraft, screen, scaledWidth, scaledHeight) -> {
            // Each check returns early, so nothing is attached when auto-craft is available, when
            // the craft module or its showInCraft option is off, or when the screen is not a
            // container screen whose menu is a CraftingMenu.
            if (CraftModule.autoCraftAvailable) return;
            if (!ModuleRegistry.isEnabled("craft") || !CraftModule.config.showInCraft) return;
            if (!(screen instanceof AbstractContainerScreen<?> inventoryScreen)) return;
            if (!(inventoryScreen.getMenu() instanceof CraftingMenu)) return;

            // Both listeners are registered on this screen instance, not globally, and capture the
            // same minecraft and inventoryScreen.
            ScreenEvents.afterTick(screen).register(ignoredScreen -> CraftModule.tickCraftPanel(minecraft));
            ScreenEvents.afterExtract(screen).register((ignoredScreen, g, mouseX, mouseY, tickDelta) -> {
                List<Component> lines = CraftModule.buildHudLines(minecraft, 10);
                // Width starts at 164 and only grows to the widest line, so the box is never
                // narrower than 164 plus 8 pixels of padding.
                int lineMaxWidth = 164;
                for (Component line : lines)
                    lineMaxWidth = Math.max(lineMaxWidth, minecraft.font.width(line));

                int[] container = readContainerBounds(inventoryScreen);
                // Default anchor is right of the container: left + width + gap, e.g. left 100,
                // width 176, gap 6 gives x = 282.
                int anchorX = container[0] + container[2] + ScreenGuard.PANEL_GAP;
                // not enough room on the right: place the panel on the left of the slots
                if (anchorX + lineMaxWidth + 8 > inventoryScreen.width) {
                    // The left-hand fallback is clamped to 0, e.g. left 100 with width 164 gives
                    // max(0, 100 − 178) = 0, so on a narrow screen the box can cover the slots
                    // instead of leaving the screen.
                    anchorX = Math.max(0, container[0] - lineMaxWidth - 14);
                }
                int panelY = container[1];

                // Height is 10 pixels per line plus 6, so ten lines give a 106-pixel box; alpha
                // 0xC0 keeps the black backdrop translucent.
                g.fill(anchorX, panelY, anchorX + lineMaxWidth + 8,
                        panelY + lines.size() * 10 + 6, 0xC0000000);
                int lineY = panelY + 4;
                for (Component line : lines) {
                    // Text is inset 4 pixels, white with shadow, one line every 10 pixels.
                    g.text(minecraft.font, line, anchorX + 4, lineY, 0xFFFFFFFF, true);
                    lineY += 10;
                }
            });
        });
    }

    /** Vanilla's 4 layout fields, read lazily through reflection. */
    private static int[] readContainerBounds(AbstractContainerScreen<?> screen) {
        try {
            // The null check on leftPosField alone gates the lookup of all four fields, so they
            // are resolved and made accessible once and then shared.
            if (leftPosField == null) {
                leftPosField = AbstractContainerScreen.class.getDeclaredField("leftPos");
                topPosField = AbstractContainerScreen.class.getDeclaredField("topPos");
                imageWidthField = AbstractContainerScreen.class.getDeclaredField("imageWidth");
                imageHeightField = AbstractContainerScreen.class.getDeclaredField("imageHeight");
                for (java.lang.reflect.Field f : new java.lang.reflect.Field[]{leftPosField, topPosField, imageWidthField, imageHeightField})
                    f.setAccessible(true);
            }
            // Order is x, y, width, height, which is how the draw callback indexes the array; any
            // reflection exception falls through to the centred default below.
            return new int[]{
                    leftPosField.getInt(screen), topPosField.getInt(screen),
                    imageWidthField.getInt(screen), imageHeightField.getInt(screen)
            };
        } catch (Exception ignored) {
            // fallback: vanilla's default 176×166 container layout, centred
            return new int[]{(screen.width - 176) / 2, (screen.height - 166) / 2, 176, 166};
        }
    }
}
