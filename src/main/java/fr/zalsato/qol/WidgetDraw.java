package fr.zalsato.qol;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

/**
 * Petits éléments du hub : l'onglet de fermeture sur le bord gauche du panneau et sa bulle d'aide,
 * et la languette du menu sur le bord droit du chat et de l'inventaire.
 */
public final class WidgetDraw {
    private WidgetDraw() {}

    /**
     * Appelé au démarrage du mod. Réglage menuTab : une languette de 14 × 26 px au milieu du bord droit
     * du chat et de l'inventaire ; un clic ouvre le hub qui glisse depuis la droite (mode openedFromMenuTab) et
     * dont l'onglet de fermeture ramène à cet écran.
     */
    public static void init() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!ModuleRegistry.config.menuTab || !(screen instanceof ChatScreen || screen instanceof InventoryScreen)) return;
            int y = h / 2 - 13;
            ScreenEvents.afterExtract(screen).register((s, g, mx, my, delta) -> {
                boolean hover = mx >= w - 14 && my >= y && my < y + 26;
                g.fill(w - 14, y, w, y + 26, hover ? 0xFF7A4ACB : 0xFF5028A0);
                g.fill(w - 14, y + 1, w - 13, y + 25, 0x40FFFFFF);
                Font font = Minecraft.getInstance().font;
                g.text(font, "☰", w - 7 - font.width("☰") / 2, y + 9, 0xFFFFFFFF, true);
                if (hover) drawTooltipLeft(g, w - 18, y + 13, "Zalsato QoL");
            });
            ScreenMouseEvents.allowMouseClick(screen).register((s, e) -> {
                if (e.button() != 0 || e.x() < w - 14 || e.y() < y || e.y() >= y + 26) return true;
                QoLScreen hub = new QoLScreen(s);
                hub.openedFromMenuTab = true;
                client.gui.setScreen(hub);
                return false;
            });
        });
    }

    /**
     * Onglet de 21 × 26 px collé à gauche de x (le bord du panneau), avec une croix au milieu. Plus
     * clair au survol, plus sombre quand il est enfoncé.
     */
    public static void drawCloseTab(GuiGraphicsExtractor g, int x, int y, boolean hover, boolean pressed) {
        int left = x - 21;
        int color = pressed ? 0xFF6A1E1E : hover ? 0xFFC43A3A : 0xFF8E2A2A;
        // Two fills leave the two outer corners empty, for a 1 px rounded look on the free side.
        g.fill(left + 1, y, x, y + 26, color);
        g.fill(left, y + 1, x, y + 25, color);
        g.fill(left + 1, y + 1, x, y + 2, 0x40FFFFFF);
        Font font = Minecraft.getInstance().font;
        g.text(font, "✕", left + (21 - font.width("✕")) / 2, y + 9, 0xFFFFFFFF, true);
    }

    /** Bulle d'une ligne dont le bord droit est en x et le milieu vertical en y. */
    public static void drawTooltipLeft(GuiGraphicsExtractor g, int x, int y, String text) {
        Font font = Minecraft.getInstance().font;
        int w = font.width(text) + 8, h = 14;
        g.fill(x - w, y - h / 2, x, y + h / 2, 0xF0100010);
        g.outline(x - w, y - h / 2, w, h, 0xFF5028A0);
        g.text(font, text, x - w + 4, y - 4, 0xFFFFFFFF, true);
    }
}
