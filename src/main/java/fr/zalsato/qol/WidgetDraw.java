package fr.zalsato.qol;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Petits éléments du hub : l'onglet de fermeture sur le bord gauche du panneau et sa bulle d'aide. */
public final class WidgetDraw {
    private WidgetDraw() {}

    /** Appelé au démarrage du mod. Tout est dessiné en aplats : aucune texture à préparer. */
    public static void init() {}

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
