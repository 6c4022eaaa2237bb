package fr.zalsato.qol;

import fr.zalsato.qol.core.QolConfig;

import java.util.List;
import java.util.function.Function;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * <p>Panneau d'information côté client, dessiné sur l'HUD.
 * Le contenu provient d'un calculateur de lignes ({@link #linesProvider}).</p> */
public class InfoPanel {
    // ---- Hauteurs de ligne, marges et tailles d'élément communes. ----
    public static final int BAR_ROW_HEIGHT = 11, PADDING = 4, LINE_HEIGHT = 10,
            SEPARATOR_HEIGHT = 5, PAD_X = 4, BIG_ROW_HEIGHT = 19, TILES_ROW_HEIGHT = 24,
            ICON_SIZE = 9, HEAD_ROW_HEIGHT = 3, HEAD_HEIGHT = 12, BAND_HEIGHT = 13, PILL_HEIGHT = 14;
    /** Opacité globale des panneaux (0-255). */
    public static int alpha = 255;
    /** Opacité du panneau en cours de dessin (0-255) ; module l'opacité des fonds. */
    public static int panelAlpha = 160;

    /**
     * The given alpha is scaled by panelAlpha over 160, capped at 1.6x, then clamped to 0-255. For
     * example, a=110 with panelAlpha 240 gives round(110*1.5)=165. The input RGB is kept and its
     * top byte replaced.
     */
    private static int withAlpha(int color, int a) {
        return (Math.clamp(Math.round(a * Math.min(1.6f, panelAlpha / 160f)), 0, 255) << 24) | (color & 0xFFFFFF);
    }

    public final QolConfig.PanelLayout layout;
    public final String id;
    public final String name;
    public final String moduleId;
    private final Function<Boolean, List<Line>> linesProvider;
    /** Free-position screen painter, or null. */
    public Painter painter;
    /** Dessiné sans fond, sans contour ni cadre d'événement. */
    public boolean noBackground;
    /** Décalage vertical (glissement) du panneau, ou null. */
    public IntSupplier yOffsetSupplier;
    /** Opacité du contenu (0-255), ou null pour 255. */
    public IntSupplier alphaSupplier;
    /** Couleur d'accent (bande latérale), ou null. */
    public IntSupplier accentColorSupplier;

    public InfoPanel(String id, String name, String moduleId, QolConfig.PanelLayout layout,
                     Function<Boolean, List<Line>> linesProvider) {
        this.id = id;
        this.name = name;
        this.moduleId = moduleId;
        this.layout = layout;
        this.linesProvider = linesProvider;
    }

    /** Calcule les lignes du panneau ; liste vide si le calculateur échoue ou renvoie null. */
    public List<Line> fetchLines(boolean preview) {
        // Exceptions from the provider are swallowed, so one faulty panel yields empty content
        // rather than breaking the HUD render.
        try {
            List<Line> lines = linesProvider.apply(preview);
            return lines == null ? List.of() : lines;
        } catch (Exception e) {
            return List.of();
        }
    }

    /** Mesure le panneau : {largeur, hauteur} en pixels, marges comprises. */
    public static int[] measureSize(Font font, List<Line> lines) {
        int maxW = 0, h = 0;
        for (Line l : lines) {
            if (l.separator()) {
                h += SEPARATOR_HEIGHT;
            } else if (l.kind() == Line.BIG) {
                // BIG text is drawn at scale 2, so its measured width is doubled to match
                // renderLines.
                maxW = Math.max(maxW, font.width(l.text()) * 2);
                h += BIG_ROW_HEIGHT;
            } else if (l.kind() == Line.GAP) {
                // A GAP line reuses c1 as its height and c2 as its minimum width. gap() leaves c2
                // at 0, so it adds no width.
                maxW = Math.max(maxW, l.c2());
                h += l.c1();
            } else if (l.kind() == Line.PILL) {
                maxW = Math.max(maxW, font.width(l.text()) + 6);
                h += PILL_HEIGHT;
            } else if (l.kind() == Line.HEAD) {
                maxW = Math.max(maxW, font.width(l.text()) + 4);
                h += HEAD_HEIGHT;
            } else if (l.kind() == Line.BAND) {
                maxW = Math.max(maxW, font.width(l.text()) + 3);
                h += BAND_HEIGHT;
            } else if (l.kind() == Line.BANDBAR) {
                maxW = Math.max(maxW, font.width(l.text()) + 6);
                // The 17 here must match the step used in renderLines: a band of BAND_HEIGHT-2
                // rows, then a two-pixel bar starting at BAND_HEIGHT-1.
                h += 17;
            } else if (l.kind() == Line.TILES) {
                int a = Math.max(font.width(l.text()), font.width(l.t2()));
                int b = Math.max(font.width(l.t3()), font.width(l.t4()));
                // Two equal cells, each wide enough for the widest of the four texts plus
                // ICON_SIZE, with 3 pixels between them. This mirrors the (barW - 3) / 2 split in
                // renderLines.
                maxW = Math.max(maxW, 2 * (Math.max(a, b) + ICON_SIZE) + 3);
                h += TILES_ROW_HEIGHT;
            } else {
                maxW = Math.max(maxW, font.width(l.text()) + (l.icon() != null ? ICON_SIZE + 2 : 0));
                // A bar line reserves 4 extra pixels. Any progress of 0 or more counts as a bar;
                // the factories use -1 to mean "no bar".
                h += LINE_HEIGHT + (l.progress() >= 0 ? 4 : 0);
            }
        }
        // Adds PADDING on both sides of both axes, then takes one pixel off the height. For
        // example, one plain line measures 10 + 8 - 1 = 17 pixels tall.
        return new int[]{maxW + 2 * PADDING, h + 2 * PADDING - 1};
    }

    /** Peint les lignes d'un panneau, ancré à (0,0) dans la pose actuelle. */
    public static void renderLines(GuiGraphicsExtractor graphics, Minecraft mc, List<Line> lines, int innerW) {
        Font font = mc.font;
        // barW is the inner width minus horizontal padding on both sides. Bands and tiles reach 2
        // pixels past it on each side.
        int y = PADDING, barW = innerW - 2 * PAD_X;
        for (Line line : lines) {
            if (line.separator()) {
                // Separators use a fixed colour and ignore the panel alpha.
                graphics.fill(PAD_X, y + 2, PAD_X + barW, y + 3, 0x50FFFFFF);
                y += SEPARATOR_HEIGHT;
                continue;
            }
            // The alpha floor of 8 keeps text from vanishing completely. The value is already
            // shifted into the top byte, so callers OR it with an RGB.
            int a = Math.clamp(InfoPanel.alpha, 8, 255) << 24;
            if (line.kind() == Line.GAP) {
                y += line.c1();
                continue;
            }
            if (line.kind() == Line.PILL) {
                // Texte centré, souligné par la couleur d'accent.
                int tw = font.width(line.text());
                // If the text is wider than innerW, px becomes negative and the text overflows to
                // the left.
                int px = (innerW - tw) / 2;
                graphics.text(font, line.text(), px, y + 1, a | 0xFFFFFF, true);
                graphics.fill(px - 3, y + PILL_HEIGHT - 3, px + tw + 3, y + PILL_HEIGHT - 2, (a & 0xFF000000) | (line.c1() & 0xFFFFFF));
                y += PILL_HEIGHT;
                continue;
            }
            if (line.kind() == Line.BIG) {
                graphics.pose().pushMatrix();
                // When centred, the offset uses the doubled width, because the translate is
                // applied before the scale.
                float sx = line.centered() ? (innerW - 2 * font.width(line.text())) / 2f : PAD_X;
                graphics.pose().translate(sx, y);
                graphics.pose().scale(2f, 2f);
                graphics.text(font, line.text(), 0, 0, a | 0xFFFFFF, true);
                graphics.pose().popMatrix();
                y += BIG_ROW_HEIGHT;
                continue;
            }
            if (line.kind() == Line.HEAD) {
                // Titre : barre d'accent à gauche + texte.
                graphics.fill(PAD_X, y, PAD_X + 2, y + 9, (a & 0xFF000000) | (line.c1() & 0xFFFFFF));
                graphics.text(font, line.text(), PAD_X + 4, y + 1, a | 0xFFFFFF, true);
                y += HEAD_HEIGHT;
                continue;
            }
            if (line.kind() == Line.BANDBAR) {
                // Bandeau teinté + mince barre de progression en dessous.
                int al = a >>> 24, ac = line.c1() & 0xFFFFFF;
                // The dark underlay is drawn first, then the translucent accent tint over the same
                // rectangle; reversing them would hide the tint.
                graphics.fill(PAD_X - 2, y, PAD_X + barW + 2, y + BAND_HEIGHT - 2, withAlpha(0, 110));
                graphics.fill(PAD_X - 2, y, PAD_X + barW + 2, y + BAND_HEIGHT - 2, (Math.round(al * 0.22f) << 24) | ac);
                graphics.fill(PAD_X - 2, y, PAD_X, y + BAND_HEIGHT - 2, (a & 0xFF000000) | ac);
                graphics.text(font, line.text(), PAD_X + 2, y + 2, a | 0xFFFFFF, true);
                int barY = y + BAND_HEIGHT - 1;
                graphics.fill(PAD_X - 2, barY, PAD_X + barW + 2, barY + 2, (Math.round(al * 0.45f) << 24) | 0x202020);
                // Progress is clamped to 0-1 and fills across barW+4, so the bar lines up with the
                // band's edges.
                graphics.fill(PAD_X - 2, barY, PAD_X - 2 + Math.round((barW + 4) * Math.clamp(line.progress(), 0f, 1f)), barY + 2, (a & 0xFF000000) | ac);
                y += 17;
                continue;
            }
            if (line.kind() == Line.BAND) {
                // Bandeau plein : fond sombre + barre d'accent à gauche.
                graphics.fill(PAD_X - 2, y, PAD_X + barW + 2, y + BAND_HEIGHT - 2, withAlpha(0, 100));
                graphics.fill(PAD_X - 2, y, PAD_X, y + BAND_HEIGHT - 2, (a & 0xFF000000) | (line.c1() & 0xFFFFFF));
                graphics.text(font, line.text(), PAD_X + 2, y + 2, a | 0xFFFFFF, true);
                y += BAND_HEIGHT;
                continue;
            }
            if (line.kind() == Line.TILES) {
                // Deux cellules égales, chacune avec une barre de couleur à gauche et deux lignes de texte.
                int tw = (barW - 3) / 2;
                for (int c = 0; c < 2; c++) {
                    int cx = PAD_X + c * (tw + 3);
                    graphics.fill(cx, y, cx + tw, y + TILES_ROW_HEIGHT - 3, withAlpha(0, 110));
                    // The left cell uses c1 and the right cell uses c2 as its accent colour.
                    graphics.fill(cx, y, cx + 2, y + TILES_ROW_HEIGHT - 3, (a & 0xFF000000) | ((c == 0 ? line.c1() : line.c2()) & 0xFFFFFF));
                    graphics.text(font, c == 0 ? line.text() : line.t3(), cx + 5, y + 2, a | 0xFFFFFF, true);
                    graphics.text(font, c == 0 ? line.t2() : line.t4(), cx + 5, y + 11, a | 0xFFFFFF, true);
                }
                y += TILES_ROW_HEIGHT;
                continue;
            }
            int textX = PAD_X;
            int lineW = font.width(line.text()) + (line.icon() != null ? ICON_SIZE + 2 : 0);
            if (line.centered()) {
                // The centring width includes the icon and its 2-pixel gap, so icon and text are
                // centred together.
                textX = (innerW - lineW) / 2;
            }
            if (line.icon() != null) {
                // Texture carrée de `iconTex` px, mise à l'échelle dans une cellule de `ICON_SIZE` px.
                int ia = Math.clamp(InfoPanel.alpha, 8, 255);
                graphics.pose().pushMatrix();
                graphics.pose().translate(textX, y - 1);
                // The scale turns an iconTex-pixel texture into ICON_SIZE pixels. An iconTex of 0
                // would make this divide by zero, and the Line constructors without an icon pass
                // 0, which is why this block runs only when icon is present.
                graphics.pose().scale((float) ICON_SIZE / line.iconTex(), (float) ICON_SIZE / line.iconTex());
                graphics.blit(RenderPipelines.GUI_TEXTURED, line.icon(), 0, 0, 0f, 0f, line.iconTex(), line.iconTex(),
                        line.iconTex(), line.iconTex(), (ia << 24) | 0xFFFFFF);
                graphics.pose().popMatrix();
                textX += ICON_SIZE + 2;
            }
            // The text colour uses the same alpha floor as the other line kinds.
            graphics.text(font, line.text(), textX, y, (Math.clamp(InfoPanel.alpha, 8, 255) << 24) | 0xFFFFFF, true);
            y += LINE_HEIGHT;
            if (line.progress() >= 0) {
                // Fine barre de progression sous le texte.
                graphics.fill(PAD_X, y - 1, PAD_X + barW, y + 2, 0x70303030);
                // This bar uses barColor exactly as given, ARGB, without applying the panel alpha.
                graphics.fill(PAD_X, y - 1, PAD_X + Math.round(barW * Math.clamp(line.progress(), 0f, 1f)), y + 2, line.barColor());
                y += 4;
            }
        }
    }

    /** Une ligne de panneau. "barColor" : ARGB, ignorée par les séparateurs. */
    public record Line(Component text, float progress, int barColor, boolean separator, boolean centered,
                       Identifier icon, int iconTex, int kind, Component t2,
                       Component t3, Component t4, int c1, int c2) {

        /** Ligne normale, avec icône optionnelle. */
        public Line(Component text, float progress, int barColor, boolean separator, boolean centered, Identifier icon, int iconTex) {
            // Kind 0 marks a normal line; t2-t4 and c1/c2 are unused for it.
            this(text, progress, barColor, separator, centered, icon, iconTex, 0, null, null, null, 0, 0);
        }

        /** Ligne normale sans icône. */
        public Line(Component text, float progress, int barColor, boolean separator, boolean centered) {
            this(text, progress, barColor, separator, centered, null, 0);
        }

        /** Titre avec accent carré de `accentColor`. */
        public static Line head(Component text, int accentColor) {
            return new Line(text, -1f, 0, false, false, null, 0, HEAD, null, null, null, accentColor, 0);
        }

        /** Bandeau d'accent pleine largeur (titre de section). */
        public static Line band(Component text, int accentColor) {
            return new Line(text, -1f, 0, false, false, null, 0, BAND, null, null, null, accentColor, 0);
        }

        /** Texte centré, agrandi x2. */
        public static Line bigCentered(Component text) {
            return new Line(text, -1f, 0, false, true, null, 0, BIG, null, null, null, 0, 0);
        }

        /** Texte centré, souligné par `accentColor`. */
        public static Line pill(Component text, int accentColor) {
            return new Line(text, -1f, 0, false, true, null, 0, PILL, null, null, null, accentColor, 0);
        }

        /** Bandeau teinté + barre mince de progression. */
        public static Line bandBar(Component text, int accentColor, float progress) {
            return new Line(text, progress, 0, false, false, null, 0, BANDBAR, null, null, null, accentColor, 0);
        }

        /** Empty, invisible space of `pixels` pixels: manual inter-row spacing. */
        public static Line gap(int pixels) {
            return new Line(Component.empty(), -1f, 0, false, true, null, 0, GAP, null, null, null, pixels, 0);
        }

        /** Espace vide de `height` pixels qui impose une largeur minimale de `width` pixels. */
        public static Line space(int width, int height) {
            // space() stores height in c1 and width in c2, the same slots that measureSize reads
            // for GAP.
            return new Line(Component.empty(), -1f, 0, false, true, null, 0, GAP, null, null, null, height, width);
        }

        /** Texte agrandi x2. */
        public static Line big(Component text) {
            return new Line(text, -1f, 0, false, false, null, 0, BIG, null, null, null, 0, 0);
        }

        /** Deux cellules : (texte, sous-texte, couleur) chacune. */
        public static Line tiles(Component a, Component b, int ca, Component c, Component d, int cb) {
            // Argument order is a, b, ca, c, d, cb. The colours are stored in c1/c2 and the second
            // cell's texts in t3/t4.
            return new Line(a, -1f, 0, false, false, null, 0, TILES, b, c, d, ca, cb);
        }

        /** Line with text only. */
        public static Line of(Component text) {
            return new Line(text, -1f, 0, false, false);
        }

        /** Ligne précédée d'une icône de `size` pixels. */
        public static Line icon(Identifier icon, int size, Component text) {
            return new Line(text, -1f, 0, false, false, icon, size);
        }

        /** Centered line. */
        public static Line centered(Component text) {
            return new Line(text, -1f, 0, false, true);
        }

        /** Line followed by a thin progress bar. */
        public static Line bar(Component text, float progress, int barColor) {
            return new Line(text, progress, barColor, false, false);
        }

        /** Horizontal separator. */
        public static final Line SEPARATOR = new Line(Component.empty(), -1f, 0, true, false);

        /** Kind discriminator: 0 = normal line. */
        public static final int BIG = 1, TILES = 2, HEAD = 3, BAND = 4, PILL = 5, GAP = 6, BANDBAR = 7;
    }

    /** Panneau dessiné à position libre. */
    public interface Painter { void paint(GuiGraphicsExtractor graphics, int width, int height); }

}
