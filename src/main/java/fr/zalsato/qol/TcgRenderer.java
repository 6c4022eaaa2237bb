/*
 * Draws the card game's visuals into a GuiGraphicsExtractor: card fronts, compact thumbnails, pack
 * backs, particle bursts, rays, rings and top-of-screen toasts. Card fronts and pack backs are
 * laid out in a fixed 100x140 unit space under a pushed scale transform. drawCard pops that
 * transform once the layout helper has returned the illustration rectangle, then places the entity
 * or art, shimmer and sparkles in screen pixels. Animation reads System.currentTimeMillis() on
 * each call, so most drawing keeps no state; the particle list and the toast fields are static
 * state shared across frames. Particles are added by spawnParticles and aged, moved and drawn by
 * updateParticles each frame, while toasts are started by the show methods or queued, and
 * renderToastOverlay draws the current one and pulls the next queued message once it has expired.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.features.IdleMine;
import fr.zalsato.qol.features.Tcg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/**
 * Rendu du jeu de cartes à collectionner du client :
 *  - fiches de cartes (normale, Full Art, Secrète) et vignettes compactes ;
 *  - dos des packs (décor propre à chaque type de pack) ;
 *  - particules, rayons et anneaux d'effets ;
 *  - toasts de notification en haut de l'écran.
 */
public final class TcgRenderer {

    /**
     * Every member is static; the private constructor prevents instances.
     */
    private TcgRenderer() {}

    // ==================== Dimensions d'une carte ====================
    /** Taille d'une carte à l'échelle 1 (100 x 140). */
    public static final int CARD_WIDTH = 100;
    /**
     * drawCard keeps this 100:140 ratio by scaling both axes by width / 100, so a 150-wide card is
     * round(140 * 1.5) = 210 pixels tall.
     */
    public static final int CARD_HEIGHT = 140;

    /** Visage du créateur (8x8). */
    private static final Identifier CREATOR_FACE =
            Identifier.fromNamespaceAndPath("zalsato_qol", "textures/gui/tcg/creator_face.png");

    /**
     * Light gold is the default pack border and accent, the Secret card frame and the frame of
     * style 2 thumbnails; dark gold fills the Secret inner band, the default pack background and
     * the OR tag.
     */
    private static final int GOLD = 0xFFF0C450;      // or clair
    private static final int DARK_GOLD = 0xFF9A6A1E; // or sombre

    // ==================== Couleurs ====================

    public static int mix(int a, int b, float t) {
        // Blends each colour channel separately and forces the result opaque, ignoring both input
        // alphas; t is not clamped, so callers pass 0 to 1. Example: mix(0xFF000000, 0xFFFFFFFF,
        // 0.5f) gives round(127.5) = 128 per channel, which is 0xFF808080.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return 0xFF000000 | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8) | Math.round(ab + (bb - ab) * t);
    }

    /**
     * Replaces the top byte with the clamped alpha, so values above 255 become fully opaque and
     * negative ones fully transparent: withAlpha(0xFFFFFF, 300) gives 0xFFFFFFFF. Callers that
     * compute alpha from sines or from a fading wave rely on this clamp.
     */
    private static int withAlpha(int rgb, int a) {
        return (Math.clamp(a, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    // ==================== Fonds de monde ====================

    /** Tuile 96x28 du monde d'origine de la carte. */
    private static Identifier worldBackground(String world) {
        // World ids not listed fall back to the overworld tile; the chosen name is turned into a
        // texture by IdleMine.textureFor.
        return IdleMine.textureFor(switch (world) {
            case "nether" -> "mine_nether";
            case "end" -> "mine_end";
            case "heavens" -> "mine_heavens";
            case "special" -> "mine_neant";
            default -> "mine_overworld";
        });
    }

    /** Dessine la tuile du monde dans un panneau, recadrée au centre pour garder le ratio du panneau. */
    private static void blitWorldBackground(GuiGraphicsExtractor graphics, String world, float x, float y, float w, float h) {
        // Translating first lets the blit start at 0, 0 so the scale below applies only to this
        // panel; the pop at the end restores the caller's transform.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        final float TILE = 96;
        // Largeur source : 28 px de haut sur la tuile, au ratio du panneau, bornée entre 10 et 96.
        float srcW = Math.min(TILE, Math.max(10, 28f * w / h));
        // The source strip is 28 px tall, so scaling y by h / 28 and x by w / srcW fills the panel
        // without distortion. For the standard 86x60 window, srcW = 28 * 86 / 60 ≈ 40.1, both
        // scales are about 2.14, and the crop starts at u = (96 - 40.1) / 2 ≈ 27.9, so it is
        // centred. Panels narrower than 10:28 or wider than 96:28 hit the bounds and are stretched
        // instead.
        graphics.pose().scale(w / srcW, h / 28f);
        graphics.blit(RenderPipelines.GUI_TEXTURED, worldBackground(world), 0, 0,
                (TILE - srcW) / 2f, 0, Math.round(srcW), 28, 96, 28);
        graphics.pose().popMatrix();
    }

    /** Dessine l'illustration d'une carte dans un carré de côté {@code ratio} : sa texture si elle en a une,
     *  sinon l'item correspondant. */
    public static void drawCardArt(GuiGraphicsExtractor graphics, Tcg.Card card, float x, float y, float ratio) {
        Identifier tex = Tcg.textureOf(card);
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        // Only painting cards whose texture sides differ take the letterboxed path. A 32x16
        // texture gives s = 32, and the image is drawn at (0, 8) inside a 32x32 square scaled by
        // ratio / 32, so it keeps its proportions and sits vertically centred.
        if (tex != null && card.id().startsWith("pt:") && card.texW() != card.texH()) {
            // Tableau non carré : centré, sans déformation, dans un carré du côté le plus grand.
            int s = Math.max(card.texW(), card.texH());
            graphics.pose().scale(ratio / s, ratio / s);
            graphics.blit(RenderPipelines.GUI_TEXTURED, tex, (s - card.texW()) / 2, (s - card.texH()) / 2,
                    0, 0, card.texW(), card.texH(), card.texW(), card.texH());
        } else if (tex != null) {
            // Other textures are scaled by their width, so texW maps to ratio pixels, and only the
            // top texW-square region of the texture is shown.
            graphics.pose().scale(ratio / card.texW(), ratio / card.texW());
            graphics.blit(RenderPipelines.GUI_TEXTURED, tex, 0, 0, 0, 0, card.texW(), card.texW(), card.texW(), card.texH());
        } else {
            // Item stacks render at 16 px, so ratio / 16 makes the item fill the square.
            graphics.pose().scale(ratio / 16f, ratio / 16f);
            graphics.item(Tcg.stackOf(card), 0, 0);
        }
        graphics.pose().popMatrix();
    }

    // ==================== Primitives ====================

    /** Cadre : fond uni + bordure biseautée (claire en haut/à gauche, sombre en bas/à droite). */
    private static void drawFrame(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int base, int thickness) {
        // Each pass t draws a one-pixel ring inset by t. Bright top and left strokes come first,
        // so the dark bottom and right strokes overwrite the shared top-right and bottom-left
        // corner pixels. With thickness 3 the bevel is three pixels wide, and the base fill shows
        // through inside it.
        graphics.fill(x, y, x + w, y + h, base);
        int bright = mix(base, 0xFFFFFFFF, 0.35f);
        int dark = mix(base, 0xFF000000, 0.45f);
        for (int t = 0; t < thickness; t++) {
            graphics.fill(x + t, y + t, x + w - t, y + t + 1, bright);
            graphics.fill(x + t, y + t, x + t + 1, y + h - t, bright);
            graphics.fill(x + t, y + h - t - 1, x + w - t, y + h - t, dark);
            graphics.fill(x + w - t - 1, y + t, x + w - t, y + h - t, dark);
        }
    }

    /** Bordure arc-en-ciel qui défile. */
    private static void drawRainbowBorder(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int thickness) {
        // The hue offset advances by the time divided by 2500 ms, so the colours complete a full
        // cycle every 2.5 s, and each step of 2 along the perimeter adds 2 / perimeter of hue.
        long t = System.currentTimeMillis();
        int perimeter = 2 * (w + h);
        for (int i = 0; i < perimeter; i += 2) {
            float hue = (float) (((double) i / perimeter + t / 2500.0) % 1.0);
            int color = 0xFF000000 | java.awt.Color.HSBtoRGB(hue, 0.6f, 1f);
            // The index walks clockwise: the top edge left to right, the right edge down, the
            // bottom edge right to left and the left edge up. For a 100x140 card (perimeter 480),
            // i = 150 lands on the right edge at y + 50 and i = 250 on the bottom edge at x + 90.
            int px, py;
            if (i < w) { px = x + i; py = y; }
            else if (i < w + h) { px = x + w - thickness; py = y + (i - w); }
            else if (i < 2 * w + h) { px = x + w - (i - w - h); py = y + h - thickness; }
            else { px = x; py = y + h - (i - 2 * w - h); }
            // Squares are at least 2 px, so steps of 2 along the perimeter touch without gaps.
            graphics.fill(px, py, px + Math.max(2, thickness), py + Math.max(2, thickness), color);
        }
    }

    /** Reflet : bandes blanches obliques qui défilent sur une zone. */
    private static void drawShimmer(GuiGraphicsExtractor graphics, int x, int y, int w, int h, float speed, int strength) {
        // phase runs from -h to w + h over a period of (w + 2h) * speed ms, so the bands start
        // fully left of the area and leave past its right edge. A 92x132 area at speed 10 loops
        // every (92 + 264) * 10 = 3560 ms.
        float phase = (float) (System.currentTimeMillis() / (double) speed % (w + h * 2)) - h;
        for (int band = 0; band < 2; band++) {
            // The second band trails 26 px behind the first.
            float centre = phase + band * 26;
            for (int row = 0; row < h; row++) {
                int bandWidth = band == 0 ? 7 : 3;
                // Each row shifts the band 0.55 px to the right, which gives the slant. The clamps
                // keep the band between x and x + w, and rows with nothing left inside are
                // skipped.
                int lx = Math.round(x + centre + row * 0.55f), rx = lx + bandWidth;
                int clampedLeft = Math.max(lx, x), clampedRight = Math.min(rx, x + w);
                if (clampedRight > clampedLeft) {
                    // The narrow trailing band is drawn at half strength.
                    graphics.fill(clampedLeft, y + row, clampedRight, y + row + 1,
                            withAlpha(0xFFFFFF, band == 0 ? strength : strength / 2));
                }
            }
        }
    }

    /** Étincelles scintillantes réparties dans une zone (positions fixées par la graine). */
    private static void drawSparkles(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int colour, int count, long seed) {
        // A new Random with the same seed yields the same positions on every frame, so only
        // brightness and size animate. Callers derive the seed from the card index or the toast
        // start time.
        long time = System.currentTimeMillis();
        java.util.Random rng = new java.util.Random(seed);
        for (int i = 0; i < count; i++) {
            // max(1, ...) keeps nextInt from throwing on a zero-size area.
            int px = x + rng.nextInt(Math.max(1, w)), py = y + rng.nextInt(Math.max(1, h));
            // Each sparkle has its own phase, i * 1.7. twinkle ranges from 0 to 1, which gives
            // alpha 60 to 255, and above 0.8 the arms of the cross grow from 1 to 2 px.
            float twinkle = (float) (0.5 + 0.5 * Math.sin(time / 220.0 + i * 1.7));
            int a = Math.round(60 + 195 * twinkle);
            int s = twinkle > 0.8f ? 2 : 1;
            // The two fills draw a plus shape centred on px, py.
            graphics.fill(px - s, py, px + s + 1, py + 1, withAlpha(colour, a));
            graphics.fill(px, py - s, px + 1, py + s + 1, withAlpha(colour, a));
        }
    }

    /** Texte borné en largeur : réduit l'échelle plutôt que de déborder. */
    private static void drawFittedText(GuiGraphicsExtractor graphics, Font font, String text, float x, float y,
                                       float maxWidth, float scale, int color, boolean centered) {
        // Text is never drawn larger than scale, and it shrinks further when its width would pass
        // maxWidth: a 120 px string with maxWidth 60 and scale 1.6 draws at 0.5. max(1, ...)
        // avoids dividing by zero on empty text. When centred, x is the midpoint and the shift
        // uses the final factor.
        float factor = Math.min(scale, maxWidth / Math.max(1, font.width(text)));
        graphics.pose().pushMatrix();
        graphics.pose().translate(centered ? x - font.width(text) * factor / 2f : x, y);
        graphics.pose().scale(factor, factor);
        graphics.text(font, text, 0, 0, color, true);
        graphics.pose().popMatrix();
    }

    /**
     * Indexed by the month number minus one in formatSeasonDate.
     */
    private static final String[] MONTH_NAMES = {"janv.", "févr.", "mars", "avril", "mai", "juin",
            "juil.", "août", "sept.", "oct.", "nov.", "déc."};

    /** Saison "yyyy-MM" lisible ("mois abrégé yyyy") ; renvoie l'entrée telle quelle si elle est mal formée. */
    private static String formatSeasonDate(String month) {
        // Characters 5 to 6 are read as the month and 0 to 3 as the year, so a yyyy-MM string
        // becomes the abbreviated month name, a space and the year. Any failure is caught and the
        // input is returned unchanged: a short string, a non-numeric month, a month outside 1 to
        // 12, or null, which comes back as null.
        try {
            return MONTH_NAMES[Integer.parseInt(month.substring(5, 7)) - 1] + " " + month.substring(0, 4);
        } catch (Exception e) {
            return month;
        }
    }

    // ==================== Dos des packs (100x140, mis à l'échelle pour les autres tailles) ====================

    /** Silhouettes pixel art du pack Bestiaire ('#' = pixel plein). */
    private static final String[][] GLYPHS = {
            {"..####..", "..#..#..", "..####..", "..####..", "..####..", "..####..",
                    "..####..", ".##..##.", ".##..##."},
            {"...##...", "..####..", "...##...", "..####..", ".#.##.#.", ".#.##.#.", "...##...", "..#..#..", "..#..#..",
                    ".#....#.", ".#....#."},
            {"..........", "#..####..#", ".#.####.#.", "..######..", "##.####.##", "..######..", ".#.####.#.",
                    "#........#"}};

    /**
     * Resolves a block texture in the default namespace, for example "deepslate" to
     * textures/block/deepslate.png.
     */
    private static Identifier blockTexture(String name) {
        return Identifier.withDefaultNamespace("textures/block/" + name + ".png");
    }

    /** Tuile un PNG de bloc (16x16 répété) sur une zone, recadrée sur ses bords. frame = index si animé. */
    private static void tileBlockTexture(GuiGraphicsExtractor graphics, String file, int x, int y,
                                         int right, int bottom, int frames, int frame) {
        // Tiles step 16 px from the top-left, and the last column and row are cut to what remains.
        // Columns 5 to 95 give five full tiles and a final 10 px tile showing the left part of the
        // texture.
        Identifier tex = blockTexture(file);
        for (int ty = y; ty < bottom; ty += 16) {
            for (int px = x; px < right; px += 16) {
                int w = Math.min(16, right - px), h = Math.min(16, bottom - ty);
                // Animated textures are vertical strips of 16x16 frames, so the sheet is declared
                // 16 * frames tall and v = frame * 16 selects one frame; still textures pass
                // frames 1 and frame 0.
                graphics.blit(RenderPipelines.GUI_TEXTURED, tex, px, ty, 0, frame * 16f, w, h, 16, 16 * frames);
            }
        }
    }

    /**
     * The area is fixed to the inner pack region, x 5 to 95 and rows 5 to 134 of the 100x140
     * layout, so this only fits under drawPackArt's transform. Row 5 is topColor, and row 134 is
     * 129/130 of the way to bottomColor.
     */
    private static void drawGradient(GuiGraphicsExtractor graphics, int topColor, int bottomColor) {
        for (int row = 5; row < 135; row++) {
            graphics.fill(5, row, 95, row + 1, mix(topColor, bottomColor, (row - 5) / 130f));
        }
    }

    /**
     * Positions come from a seeded Random recreated on each call, so stars stay put within x 6 to
     * 93 and y 6 to 133. Each star's alpha pulses between 70 and 230 at its own phase, i * 2.3.
     */
    private static void drawStars(GuiGraphicsExtractor graphics, int count, long seed, long time, int color) {
        java.util.Random rng = new java.util.Random(seed);
        for (int i = 0; i < count; i++) {
            int px = 6 + rng.nextInt(88), py = 6 + rng.nextInt(128);
            int a = Math.round(70 + 160 * (float) (0.5 + 0.5 * Math.sin(time / 400.0 + i * 2.3)));
            graphics.fill(px, py, px + 1, py + 1, withAlpha(color, a));
        }
    }

    /** Halo diffus (carrés concentriques superposés). */
    private static void drawGlow(GuiGraphicsExtractor graphics, int cx, int cy, int radius, int color, int maxAlpha) {
        // Six squares shrink by 3 px per side and share one alpha, so the overlaps make the centre
        // up to six times denser than the outer ring. Radius 36 gives squares from 72 down to 42
        // px wide.
        for (int ring = 0; ring < 6; ring++) {
            int r = radius - ring * 3;
            graphics.fill(cx - r, cy - r, cx + r, cy + r, withAlpha(color, maxAlpha));
        }
    }

    /** Item centré sur cx/cy, à la taille donnée. */
    private static void drawItemIcon(GuiGraphicsExtractor graphics, Item item, int cx, int cy, int size) {
        // Items render at 16 px, so the scale size / 16 plus a translate by half the size centres
        // the item on cx, cy.
        graphics.pose().pushMatrix();
        graphics.pose().translate(cx - size / 2f, cy - size / 2f);
        graphics.pose().scale(size / 16f, size / 16f);
        graphics.item(new ItemStack(item), 0, 0);
        graphics.pose().popMatrix();
    }

    /** Reflet oblique qui défile (packs doré et créateur doré). */
    private static void drawShine(GuiGraphicsExtractor graphics, long time, int color, int maxAlpha, float speed) {
        // x0 cycles from -30 to 270 every 300 * speed ms. Each row moves the 14 px band half a
        // pixel to the left, and the clamp keeps it inside x 5 to 95 of the pack layout.
        float x0 = (float) (time / (double) speed % 300) - 30;
        for (int row = 5; row < 135; row++) {
            int lx = Math.round(x0 - (row - 5) * 0.5f), rx = lx + 14;
            int clampedLeft = Math.max(lx, 5), clampedRight = Math.min(rx, 95);
            if (clampedRight > clampedLeft) {
                graphics.fill(clampedLeft, row, clampedRight, row + 1, withAlpha(color, maxAlpha));
            }
        }
    }

    /** Dessine le dos d'un type de pack. */
    public static void drawPackArt(GuiGraphicsExtractor graphics, Font font, int x, int y, int size, String type) {
        // Everything below is drawn in the 100x140 layout after scaling by size / 100, so a size
        // of 20 produces a 20x28 back. The push here and the pop at the end leave the caller's
        // transform unchanged.
        float s = size / 100f;
        long t = System.currentTimeMillis();
        // A null type draws the default art. Any "saison:" suffix is dropped so that one case
        // covers every season, while the full type is still read for the banner text.
        String pk = type == null ? "base" : type;
        if (pk.startsWith("saison:")) pk = "saison";

        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(s, s);

        // The default colours are the light and dark gold. "prim" only changes the accent;
        // its border is drawn over by the rainbow.
        int border = GOLD, bg = DARK_GOLD, accent = GOLD;
        // Pack types not listed keep the gold defaults. border feeds drawFrame, bg fills the
        // inside, and accent colours only the corner diamonds.
        switch (pk) {
            case "minerai" -> { border = 0xFF9AA4B0; bg = 0xFF505862; accent = 0xFF9AE8FF; }
            case "nether" -> { border = 0xFFC84020; bg = 0xFF601008; accent = 0xFFFF9A40; }
            case "end" -> { border = 0xFFC090E0; bg = 0xFF301040; accent = 0xFFD8A8FF; }
            case "heavens" -> { border = 0xFFFFF0B0; bg = 0xFFC09840; accent = 0xFFFFFFE0; }
            case "bestiaire" -> { border = 0xFF8AC060; bg = 0xFF304820; accent = 0xFFC8F090; }
            case "prim" -> accent = 0xFFFFFFFF;
            case "doree" -> { border = 0xFFFFE070; bg = DARK_GOLD; accent = 0xFFFFFFDC; }
            case "marchand" -> { border = 0xFFC8A060; bg = 0xFF705028; accent = 0xFF80E090; }
            case "champion" -> { border = 0xFFD03030; bg = 0xFF500810; accent = 0xFFFFD060; }
            case "mineur" -> { border = 0xFF7050C0; bg = 0xFF201440; accent = 0xFFC0A0FF; }
            case "saison" -> { border = 0xFFC8D8F0; bg = 0xFF304068; accent = 0xFFD8E8FF; }
            case "pionnier" -> { border = 0xFFC88A3C; bg = 0xFF3A2410; accent = 0xFFFFD27A; }
            case "forge" -> { border = 0xFF8A8A92; bg = 0xFF2A2024; accent = 0xFFFF9030; }
            case "alambic" -> { border = 0xFFB070E0; bg = 0xFF2A1440; accent = 0xFFE0A0FF; }
            case "musee" -> { border = 0xFFC89A50; bg = 0xFF4A3018; accent = 0xFFFFE0A0; }
            case "arche" -> { border = 0xFF70B050; bg = 0xFF243818; accent = 0xFFC8F090; }
            case "tresor" -> { border = 0xFFD8B070; bg = 0xFF6A4A20; accent = 0xFFFFE8A0; }
            case "neige" -> { border = 0xFFE8F4FF; bg = 0xFF6A90C0; accent = 0xFFFFFFFF; }
            default -> { }
        }

        // The frame's base fill is covered from 3 to 97 by bg straight away, leaving only the
        // 3-pixel bevel visible.
        drawFrame(graphics, 0, 0, CARD_WIDTH, CARD_HEIGHT, border, 3);
        graphics.fill(3, 3, 97, 137, bg);

        // icon is the default item size, and cx, cy is the art centre that every decor below
        // places things around.
        int icon = 48;
        int cx = 50, cy = 72; // centre de la zone d'illustration

        switch (pk) {
            case "minerai" -> {
                // Ardoise des profondeurs + blocs de minerais + scintillements.
                tileBlockTexture(graphics, "deepslate", 5, 5, 95, 135, 1, 0);
                // A black veil of about 25% darkens the stone so the ore squares and sparkles
                // stand out.
                graphics.fill(5, 5, 95, 135, 0x40000000);
                String[] oreIcons = {"deepslate_diamond_ore", "deepslate_gold_ore", "deepslate_emerald_ore",
                        "deepslate_iron_ore", "deepslate_redstone_ore", "deepslate_lapis_ore"};
                // Seven spots share six ores, so i % length makes the seventh spot reuse the
                // diamond ore. Spots near the edge are cut to the pack area: the one at x 85 is
                // only 10 px wide.
                int[][] iconSpots = {{5, 5}, {53, 21}, {21, 53}, {69, 69}, {5, 101}, {53, 117}, {85, 37}};
                for (int i = 0; i < iconSpots.length; i++) {
                    tileBlockTexture(graphics, oreIcons[i % oreIcons.length], iconSpots[i][0], iconSpots[i][1],
                            Math.min(95, iconSpots[i][0] + 16), Math.min(135, iconSpots[i][1] + 16), 1, 0);
                }
                // Seed 3 fixes the sparkle layout. Alpha 120 + 120 sin spans 0 to 240, and only
                // values above 150 are drawn, so each sparkle shows for part of its cycle.
                java.util.Random rng = new java.util.Random(3);
                for (int i = 0; i < 14; i++) {
                    int px = 6 + rng.nextInt(88), py = 6 + rng.nextInt(128);
                    int a = (int) (120 + 120 * Math.sin(t / 300.0 + i));
                    if (a > 150) graphics.fill(px, py, px + 2, py + 1, withAlpha(0xFFFFFF, a));
                }
                drawGlow(graphics, cx, cy, 36, 0xFF60E0FF, 18);
                drawItemIcon(graphics, Items.DIAMOND, cx, cy, icon);
            }
            case "nether" -> {
                // Netherrack sombre + lave animée (20 frames) en bas et en colonne centrale.
                tileBlockTexture(graphics, "netherrack", 5, 5, 95, 135, 1, 0);
                graphics.fill(5, 5, 95, 135, 0x26000000);
                // One lava frame every 120 ms over 20 frames gives a 2.4 s loop. The centre column
                // adds 7 frames so it does not move in step with the floor.
                int f = (int) ((t / 120) % 20);
                tileBlockTexture(graphics, "lava_still", 5, 103, 95, 135, 20, f);
                tileBlockTexture(graphics, "lava_still", cx - 8, 5, cx + 8, 103, 20, (f + 7) % 20);
                drawGlow(graphics, cx, cy, 36, 0xFFFF9030, 18);
                drawItemIcon(graphics, Items.BLAZE_POWDER, cx, cy, icon);
            }
            case "end" -> {
                // Ciel de nuit étoilé + particules qui montent + îlots d'end stone.
                drawGradient(graphics, 0xFF040210, 0xFF140826);
                drawStars(graphics, 70, 7, t, 0xFFFFFF);
                // Seed 9 fixes each particle's column, speed factor d (0.5 to 1.5), size and start
                // offset. Each iteration consumes four values in a fixed order, so reordering the
                // calls would move every particle.
                java.util.Random rng = new java.util.Random(9);
                for (int i = 0; i < 22; i++) {
                    int px = 6 + rng.nextInt(88);
                    float d = 0.5f + rng.nextFloat();
                    // The particle rises d / 40 px per ms, which is 12.5 to 37.5 px per second,
                    // and floorMod wraps it into rows 6 to 133, so it re-enters at the bottom.
                    int py = Math.floorMod((long) (rng.nextInt(140) - (t / 40.0) * d), 128) + 6;
                    int sz = rng.nextInt(3) == 0 ? 2 : 1;
                    graphics.fill(px, py, px + sz, py + sz, 0xC8C060FF);
                }
                tileBlockTexture(graphics, "end_stone", 5, 100, 37, 112, 1, 0);
                tileBlockTexture(graphics, "end_stone", 63, 84, 95, 96, 1, 0);
                drawGlow(graphics, cx, cy - 6, 36, 0xFFB060FF, 18);
                drawItemIcon(graphics, Items.ENDER_EYE, cx, cy - 6, icon);
            }
            case "heavens" -> {
                // Ciel clair + nuages qui défilent sur trois bandes.
                drawGradient(graphics, 0xFF8CC8FF, 0xFFFFE6A8);
                // Each band is {row, speed in px per second}, and seed 5 gives the four clouds of
                // each band their start offsets.
                java.util.Random rng = new java.util.Random(5);
                for (int[] band : new int[][]{{110, 4}, {85, 7}, {40, 3}}) {
                    for (int i = 0; i < 4; i++) {
                        // base wraps over 140 px and is shifted by -20, so a cloud enters left of
                        // the area and leaves past its right edge. The three rectangles {dx, dy,
                        // w, h} make up one cloud and are clipped to x 5 to 95.
                        float base = Math.floorMod((long) (rng.nextInt(100) + t * band[1] / 1000.0), 140) - 20;
                        for (int[] part : new int[][]{{0, 4, 26, 8}, {5, 0, 14, 6}, {16, 2, 10, 6}}) {
                            int lx = Math.max(5, Math.round(base + part[0])), rx = Math.min(95, Math.round(base + part[0] + part[2]));
                            if (rx > lx) graphics.fill(lx, band[0] + part[1], rx, band[0] + part[1] + part[3], 0xE6FFFAEB);
                        }
                    }
                }
                drawGlow(graphics, cx, cy, 36, 0xFFFFF080, 22);
                drawItemIcon(graphics, Items.FEATHER, cx, cy, icon);
            }
            case "prim" -> {
                // The bevelled border from drawFrame is drawn over here, and the inside is
                // repainted row by row from 4 to 135.
                drawRainbowBorder(graphics, 0, 0, CARD_WIDTH, CARD_HEIGHT, 3);
                for (int row = 4; row < 136; row++) {
                    // The hue climbs 1/180 per row, drifts over time, wobbles with a sine and then
                    // wraps with % 1.0. Saturation and brightness of 0.55 keep the colours muted
                    // behind the star.
                    graphics.fill(4, row, 96, row + 1,
                            0xFF000000 | java.awt.Color.HSBtoRGB((float) ((row / 180.0 + t / 4000.0 + 0.08 * Math.sin(row / 9.0 + t / 500.0)) % 1.0), 0.55f, 0.55f));
                }
                drawStars(graphics, 40, 11, t, 0xFFFFFF);
                drawGlow(graphics, cx, cy, 36, 0xFFFFFFFF, 16);
                drawItemIcon(graphics, Items.NETHER_STAR, cx, cy, icon);
            }
            case "bestiaire" -> {
                // Ciel de couchant, disque du soleil, herbe en bas et silhouettes de créatures.
                for (int row = 5; row < 110; row++) {
                    // The sunset sky covers rows 5 to 109 only, because the grass starts at row
                    // 110.
                    graphics.fill(5, row, 95, row + 1, mix(0xFFE88040, 0xFF602040, (row - 5) / 105f));
                }
                for (int row = 40; row <= 80; row++) {
                    // This is the half-width of a disc of radius 20 centred on row 60: row 60
                    // gives 20, row 48 gives 16, and rows 40 and 80 give 0. max(0, ...) keeps sqrt
                    // from receiving a negative value.
                    double half = Math.sqrt(Math.max(0, 400 - (row - 60) * (row - 60)));
                    graphics.fill((int) Math.round(cx - half), row, (int) Math.round(cx + half), row + 1, 0xFFFFD070);
                }
                tileBlockTexture(graphics, "grass_block_side", 5, 110, 95, 135, 1, 0);
                // A black veil of about 55% darkens the grass so the silhouettes read against it.
                graphics.fill(5, 110, 95, 135, 0x8C000000);
                // Silhouettes posées sur l'herbe : {x, taille d'un pixel}.
                int[][] glyphLayout = {{10, 3}, {38, 3}, {62, 3}};
                for (int g = 0; g < 3; g++) {
                    String[] block = GLYPHS[g];
                    int gs = glyphLayout[g][1];
                    // Each glyph is scaled by its pixel size and bottom-aligned on row 110, so the
                    // first one, nine rows at size 3, starts at row 83. Only '#' characters are
                    // filled, and '.' leaves the sky visible.
                    int gy = 110 - block.length * gs;
                    for (int row = 0; row < block.length; row++) {
                        for (int c = 0; c < block[row].length(); c++) {
                            if (block[row].charAt(c) == '#') {
                                graphics.fill(glyphLayout[g][0] + c * gs, gy + row * gs,
                                        glyphLayout[g][0] + c * gs + gs, gy + row * gs + gs, 0xFF120A16);
                            }
                        }
                    }
                }
            }
            case "doree" -> {
                // Seed 4 gives each brick a fixed tint between dark and light gold.
                java.util.Random rng = new java.util.Random(4);
                for (int row = 5; row < 135; row += 6) {
                    // Every other 6-px course starts 6 px further left, so row 5 starts at column
                    // 5 and row 11 at column -1, staggering the 12-px bricks. The clamps keep the
                    // bricks inside x 5 to 95 and above row 135.
                    int stagger = (row / 6) % 2 * 6;
                    for (int col = 5 - stagger; col < 95; col += 12) {
                        int tint = mix(0xFFB88820, 0xFFF8D860, rng.nextFloat());
                        int lx = Math.max(5, col), rx = Math.min(95, col + 12);
                        graphics.fill(lx, row, rx, Math.min(135, row + 6), tint);
                        // A lighter top row gives each brick a highlight.
                        graphics.fill(lx, row, rx, row + 1, mix(tint, 0xFFFFFFFF, 0.3f));
                    }
                }
                drawShine(graphics, t, 0xFFFFFFF0, 110, 10);
                drawGlow(graphics, cx, cy, 36, 0xFFFFF0A0, 20);
                drawItemIcon(graphics, Items.GOLDEN_APPLE, cx, cy, icon);
            }
            case "marchand" -> {
                drawGradient(graphics, 0xFFF0E0B8, 0xFFD8C090);
                // Horizontal rules run every 9 px across the parchment gradient.
                for (int row = 12; row < 128; row += 9) {
                    graphics.fill(12, row, 88, row + 1, 0xFFC0A478);
                }
                drawGlow(graphics, cx, cy, 30, 0xFF40C060, 18);
                // Émeraude et papier de part et d'autre du centre.
                drawItemIcon(graphics, Items.EMERALD, cx - 14, cy - 10, 34);
                drawItemIcon(graphics, Items.PAPER, cx + 14, cy + 10, 34);
                // Deux flèches opposées (échange).
                int top = cy + 30;
                graphics.fill(26, top, 74, top + 2, 0xFF5A3A18);
                for (int k = 0; k < 5; k++) {
                    graphics.fill(74 + k, top + 1 - (4 - k), 75 + k, top + 1 + (4 - k) + 1, 0xFF5A3A18);
                }
                graphics.fill(26, top + 8, 74, top + 10, 0xFF5A3A18);
                for (int k = 0; k < 5; k++) {
                    graphics.fill(25 - k, top + 9 - (4 - k), 26 - k, top + 9 + (4 - k) + 1, 0xFF5A3A18);
                }
            }
            case "champion" -> {
                drawGradient(graphics, 0xFF500814, 0xFF20040C);
                drawStars(graphics, 30, 21, t, 0xFFDC96);
                drawGlow(graphics, cx, cy - 2, 36, 0xFFFFD050, 20);
                // scy is the cup centre, 2 px above the art centre, which matches the glow above.
                int scy = cy - 2;
                // Coupe du champion : or, reflet clair, ombre sombre.
                int gold = GOLD, light = 0xFFFFE890, dark = DARK_GOLD;
                // Corps de la coupe.
                graphics.fill(cx - 14, scy - 22, cx + 14, scy, gold);
                // The left strip uses the light shade and the right strip the dark one, which
                // shades the cup body.
                graphics.fill(cx - 14, scy - 22, cx - 8, scy, light);
                graphics.fill(cx + 9, scy - 22, cx + 14, scy, dark);
                // Anses.
                graphics.outline(cx - 20, scy - 20, 6, 13, gold);
                graphics.outline(cx + 14, scy - 20, 6, 13, gold);
                // Col, pied et socle.
                graphics.fill(cx - 10, scy, cx + 10, scy + 4, gold);
                graphics.fill(cx - 3, scy + 4, cx + 3, scy + 13, dark);
                graphics.fill(cx - 12, scy + 13, cx + 12, scy + 18, gold);
                graphics.fill(cx - 14, scy + 18, cx + 14, scy + 21, dark);
                // Lauriers en arc de chaque côté.
                for (int side = -1; side <= 1; side += 2) {
                    for (int ang = 0; ang < 7; ang++) {
                        double a = Math.PI * (0.55 + ang * 0.12);
                        int bx = (int) Math.round(cx - side * Math.cos(a) * 30);
                        int by = (int) Math.round(scy - 12 + Math.sin(a) * 26);
                        graphics.fill(bx - 3, by - 2, bx + 3, by + 2, 0xFF60B040);
                    }
                }
            }
            case "mineur" -> {
                // Pierre assombrie + pioche en netherite + poussière d'or scintillante.
                tileBlockTexture(graphics, "stone", 5, 5, 95, 135, 1, 0);
                // A black veil of about 65% darkens the stone heavily so the gold specks and the
                // pickaxe stand out.
                graphics.fill(5, 5, 95, 135, 0xA6000000);
                java.util.Random rng = new java.util.Random(8);
                // Seed 8 places ten gold specks, each with a dimmer orange pixel below at half
                // alpha. Alpha 140 + 90 sin stays between 50 and 230.
                for (int i = 0; i < 10; i++) {
                    int px = 8 + rng.nextInt(84), py = 8 + rng.nextInt(124);
                    int a = (int) (140 + 90 * Math.sin(t / 200.0 + i * 3));
                    graphics.fill(px, py, px + 1, py + 1, withAlpha(0xFFC85A, a));
                    graphics.fill(px, py + 1, px + 1, py + 2, withAlpha(0xFF9632, a / 2));
                }
                drawGlow(graphics, cx, cy, 36, 0xFFA070FF, 20);
                drawItemIcon(graphics, Items.NETHERITE_PICKAXE, cx, cy, 52);
            }
            case "saison" -> {
                // Ciel nuit + montre au centre, date de la saison sur une bannière.
                drawGradient(graphics, 0xFF101C3C, 0xFF284070);
                drawStars(graphics, 40, 33, t, 0xFFFFFF);
                drawGlow(graphics, cx, cy - 4, 36, 0xFFA0C8FF, 18);
                // The clock sits 8 px above centre, leaving room for the banner that starts at cy
                // + 20.
                drawItemIcon(graphics, Items.CLOCK, cx, cy - 8, 40);
                // Bannière aux bouts en chevron.
                int bannerTop = cy + 20;
                graphics.fill(14, bannerTop, 86, bannerTop + 14, 0xFFC8D8F0);
                // Each step k draws a column one row shorter at both ends. Columns 10 to 13 and 86
                // to 89 narrow towards the body and cut a notch into each end, while columns 14 to
                // 16 and 83 to 85 fall under the main fill.
                for (int k = 0; k < 7; k++) {
                    graphics.fill(10 + k, bannerTop + k, 11 + k, bannerTop + 14 - k, 0xFFC8D8F0);
                    graphics.fill(89 - k, bannerTop + k, 90 - k, bannerTop + 14 - k, 0xFFC8D8F0);
                }
                // type.substring(7) removes the 7-character "saison:" prefix. The formatted date
                // is uppercased and shrunk to fit 66 units of the banner.
                drawFittedText(graphics, font, "SAISON " + formatSeasonDate(type.substring(7)).toUpperCase(Locale.ROOT),
                        50, bannerTop + 4, 66, 0.7f, 0xFF203058, true);
            }
            case "forge" -> {
                // Briques de blackstone + lave animée (20 frames) + pioche en netherite.
                tileBlockTexture(graphics, "polished_blackstone_bricks", 5, 5, 95, 135, 1, 0);
                graphics.fill(5, 5, 95, 135, 0x70000000);
                // This is the same 2.4 s lava loop as the Nether pack, limited to the bottom 24
                // rows.
                tileBlockTexture(graphics, "lava_still", 5, 111, 95, 135, 20, (int) ((t / 120) % 20));
                drawGlow(graphics, cx, cy, 36, 0xFFFF9030, 18);
                drawItemIcon(graphics, Items.NETHERITE_PICKAXE, cx, cy - 4, 52);
            }
            case "neige" -> {
                // Ciel d'hiver + flocons qui tombent + couche de neige + jeune sapin.
                drawGradient(graphics, 0xFF6A90C0, 0xFF304870);
                // Seed 5 sets each flake's column and starting row. The row advances one pixel
                // every 60 ms and floorMod wraps it into rows 5 to 134, so flakes fall and
                // reappear at the top.
                java.util.Random rng = new java.util.Random(5);
                for (int i = 0; i < 40; i++) {
                    int px = 6 + rng.nextInt(88);
                    int py = 5 + Math.floorMod(rng.nextInt(140) + t / 60, 130);
                    graphics.fill(px, py, px + 1, py + 1, 0xE0FFFFFF);
                }
                tileBlockTexture(graphics, "snow", 5, 119, 95, 135, 1, 0);
                drawGlow(graphics, cx, cy, 34, 0xFFFFFFFF, 14);
                drawItemIcon(graphics, Items.SPRUCE_SAPLING, cx, cy - 4, 46);
            }
            case "pionnier" -> {
                // Mine profonde : piliers de bois, lanterne oscillante, scintillements de veine.
                tileBlockTexture(graphics, "deepslate", 5, 5, 95, 135, 1, 0);
                graphics.fill(5, 5, 95, 135, 0x80000000);
                // Two pillars, 8 px wide at x 12 and x 80, are each darkened by a light veil.
                for (int px0 : new int[]{12, 80}) {
                    tileBlockTexture(graphics, "stripped_spruce_log", px0, 24, px0 + 8, 116, 1, 0);
                    graphics.fill(px0, 24, px0 + 8, 116, 0x30000000);
                }
                // Poutre entre les piliers.
                tileBlockTexture(graphics, "spruce_planks", 12, 20, 88, 28, 1, 0);
                // swing reaches up to ±2 px over a sine period of about 4.4 s. The chain stays
                // fixed while the lantern shifts, and the glow's alpha pulses between 10 and 22.
                float swing = (float) Math.sin(t / 700.0) * 2.0f;
                // Chaîne + lanterne qui se balance, avec un halo tremblant.
                graphics.fill(cx, 28, cx + 1, 40, 0xFF2A2A2A);
                drawGlow(graphics, cx, 46, 24, 0xFFFFB040, 16 + (int) (6 * Math.sin(t / 180.0)));
                drawItemIcon(graphics, Items.LANTERN, Math.round(cx + swing), 46, 22);
                // Scintillements de la veine.
                java.util.Random rng = new java.util.Random(12);
                for (int i = 0; i < 12; i++) {
                    // Alpha 120 + 110 sin spans 10 to 230, and only values above 130 are drawn, so
                    // each vein pixel shows for part of its cycle.
                    int px = 22 + rng.nextInt(56), py = 34 + rng.nextInt(70);
                    int a = (int) (120 + 110 * Math.sin(t / 260.0 + i * 1.7));
                    if (a > 130) graphics.fill(px, py, px + 1, py + 1, withAlpha(0xFFD27A, a));
                }
                drawItemIcon(graphics, Items.GOLDEN_PICKAXE, cx, cy + 14, 40);
                // Plaque « SAISON 0 ».
                int plaqueBottom = 96;
                graphics.fill(14, plaqueBottom, 86, plaqueBottom + 13, 0xFFC88A3C);
                graphics.fill(14, plaqueBottom, 86, plaqueBottom + 1, 0xFFFFD27A);
                drawFittedText(graphics, font, "SAISON 0", 50, plaqueBottom + 3, 66, 0.75f, 0xFF3A2410, true);
            }
            case "alambic" -> {
                drawGradient(graphics, 0xFF2A1440, 0xFF140820);
                drawStars(graphics, 40, 41, t, 0xE0A0FF);
                drawGlow(graphics, cx, cy, 34, 0xFFC070FF, 18);
                // Alambic + flacons en dessous.
                drawItemIcon(graphics, Items.BREWING_STAND, cx, cy - 6, 46);
                drawItemIcon(graphics, Items.POTION, cx - 22, cy + 24, 24);
                drawItemIcon(graphics, Items.SPLASH_POTION, cx + 22, cy + 24, 24);
            }
            case "musee" -> {
                // Murs de bois foncé + cadre doré au centre.
                tileBlockTexture(graphics, "dark_oak_planks", 5, 5, 95, 135, 1, 0);
                graphics.fill(5, 5, 95, 135, 0x50000000);
                drawGlow(graphics, cx, cy, 34, 0xFFFFE0A0, 16);
                // A 52x44 gold frame with a dark 46x38 inner panel sits behind the painting item.
                graphics.fill(cx - 26, cy - 22, cx + 26, cy + 22, 0xFFC89A50);
                graphics.fill(cx - 23, cy - 19, cx + 23, cy + 19, 0xFF3A2814);
                drawItemIcon(graphics, Items.PAINTING, cx, cy, 40);
            }
            case "arche" -> {
                tileBlockTexture(graphics, "moss_block", 5, 5, 95, 135, 1, 0);
                // The veil uses the pack's background colour, so it tints the moss green as well
                // as darkening it.
                graphics.fill(5, 5, 95, 135, 0x8A243818);
                drawGlow(graphics, cx, cy, 34, 0xFF90E070, 16);
                drawItemIcon(graphics, Items.LEAD, cx, cy - 16, 34);
                drawItemIcon(graphics, Items.WOLF_SPAWN_EGG, cx - 20, cy + 18, 26);
                drawItemIcon(graphics, Items.CAT_SPAWN_EGG, cx + 20, cy + 18, 26);
            }
            case "tresor" -> {
                tileBlockTexture(graphics, "sand", 5, 5, 95, 135, 1, 0);
                graphics.fill(5, 5, 95, 135, 0x30000000);
                drawGlow(graphics, cx, cy, 34, 0xFFFFE8A0, 16);
                drawItemIcon(graphics, Items.FILLED_MAP, cx, cy - 4, 48);
                drawItemIcon(graphics, Items.COMPASS, cx + 22, cy + 28, 22);
            }
            default -> {
                // Pack classique, ou créateur doré : dégradé, étoiles et visage du créateur.
                boolean gold = pk.equals("createur_or");
                for (int row = 5; row < 135; row++) {
                    float u = (row - 5) / 130f;
                    graphics.fill(5, row, 95, row + 1, gold ? mix(0xFF5A3A08, 0xFFB08020, u) : mix(0xFF1E0A3C, 0xFF3C1450, u));
                }
                drawStars(graphics, 46, 42, t, gold ? 0xFFF0B4 : 0xFFFFFF);
                // icon / 2 + 14 gives a glow radius of 38 around the 48 px face.
                drawGlow(graphics, cx, cy, icon / 2 + 14, gold ? 0xFFFFE080 : 0xFFB070FF, 14);
                // Ombre portée sous le visage.
                graphics.fill(cx - icon / 2 + 3, cy - icon / 2 + 3, cx + icon / 2 + 3, cy + icon / 2 + 3, 0x70000000);
                // Visage 8x8 agrandi à la taille de l'icône.
                graphics.pose().pushMatrix();
                graphics.pose().translate(cx - icon / 2f, cy - icon / 2f);
                // The 8x8 face is scaled by 48 / 8 = 6.
                graphics.pose().scale(icon / 8f, icon / 8f);
                graphics.blit(RenderPipelines.GUI_TEXTURED, CREATOR_FACE, 0, 0, 0, 0, 8, 8, 8, 8);
                graphics.pose().popMatrix();
                if (gold) {
                    // A translucent gold wash covers the face, then the shine band sweeps across
                    // the whole inner area.
                    graphics.fill(cx - icon / 2, cy - icon / 2, cx + icon / 2, cy + icon / 2, 0x66FFC83C);
                    drawShine(graphics, t, 0xFFFFE6, 70, 12);
                }
            }
        }

        // Losanges aux quatre coins.
        for (int[] corner : new int[][]{{9, 9}, {84, 9}, {9, 124}, {84, 124}}) {
            // drawDiamond takes the top-left corner of its 7x7 box, so the corner ornaments span 9
            // to 15 and 84 to 90 horizontally.
            drawDiamond(graphics, corner[0], corner[1], accent);
        }
        // Both labels are centred on x 50, the middle of the layout, and they come after the decor
        // so they sit on top of it.
        drawFittedText(graphics, font, "TCG", 50, 12, 60, 1.6f, 0xFFFFE182, true);
        drawFittedText(graphics, font, "ZALSATO", 50, 120, 70, 0.75f, 0xFFE6D2FF, true);

        graphics.pose().popMatrix();
    }

    private static void drawDiamond(GuiGraphicsExtractor graphics, int cx, int cy, int color) {
        // The row widths 1, 3, 5, 7, 5, 3, 1 are centred in a 7-px box whose top-left is cx, cy.
        // (7 - w) / 2 to (7 + w) / 2 covers column 3 alone for width 1 and columns 0 to 6 for
        // width 7. The top three rows use the lighter shade.
        int[] halfWidths = {1, 3, 5, 7, 5, 3, 1};
        for (int i = 0; i < halfWidths.length; i++) {
            graphics.fill(cx + (7 - halfWidths[i]) / 2, cy + i, cx + (7 + halfWidths[i]) / 2, cy + i + 1,
                    i < 3 ? mix(color, 0xFFFFFFFF, 0.35f) : color);
        }
    }

    /**
     * Vignette compacte d'une carte : cadre de rareté, fond du monde, illustration, étiquette FA/OR,
     * nom de rareté et nombre d'exemplaires ({@code count} > 1). {@code selected} éclaircit le fond.
     */
    public static void drawMiniCard(GuiGraphicsExtractor graphics, Font font, Tcg.Card card, int rarity, int style,
                                    int count, int x, int y, int width, int height, boolean selected) {
        // Style 2 thumbnails use the gold frame whatever their rarity; the others use the rarity
        // colour from Tcg.
        int frame = style == 2 ? GOLD : Tcg.rarityColor(rarity);
        drawFrame(graphics, x, y, width, height, frame, 1);
        // The inner fill mixes a dark grey with the frame colour, more strongly when selected
        // (0.35 against 0.2).
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2,
                selected ? mix(0xFF2A2D36, frame, 0.35f) : mix(0xFF1C1E25, frame, 0.2f));
        // The world panel and the art take the top 55% of the height. For a 40x56 thumbnail the
        // panel is 34 x 30.8, and artSize = min(30, 28.8) = 28.8, centred in it.
        blitWorldBackground(graphics, card.world(), x + 3, y + 3, width - 6, height * 0.55f);
        float artSize = Math.min(width - 10, height * 0.55f - 2f);
        drawCardArt(graphics, card, x + (width - artSize) / 2f, y + 3 + (height * 0.55f - artSize) / 2f, artSize);
        // Rarity 3 and above get the moving shimmer over the whole thumbnail.
        if (rarity >= 3) {
            drawShimmer(graphics, x + 2, y + 2, width - 4, height - 4, 14f, 24);
        }
        if (style > 0) {
            String tag = style == 2 ? "OR" : "FA";
            // The badge width follows the tag's text width at half scale.
            graphics.fill(x + 2, y + 2, x + 4 + Math.round(font.width(tag) * 0.5f) + 2, y + 9,
                    style == 2 ? DARK_GOLD : 0xFF7A2C9A);
            drawFittedText(graphics, font, tag, x + 4, y + 3, 20, 0.5f, 0xFFFFFFFF, false);
        }
        // rarity indexes RARITY_NAMES directly, so it must be a valid index. The name sits 16 px
        // above the bottom edge.
        drawFittedText(graphics, font, Tcg.RARITY_NAMES[rarity], x + width / 2f, y + height - 16, width - 4, 0.5f, frame, true);
        if (count > 1) {
            // The count is right-aligned by subtracting its width at the 0.55 draw scale from the
            // right edge minus 3.
            String copies = "×" + count;
            drawFittedText(graphics, font, copies, x + width - 3 - font.width(copies) * 0.55f, y + height - 8,
                    30, 0.55f, 0xFFFFFFFF, false);
        }
    }

    // ==================== Fiches de cartes ====================

    /** Fond "Full Art" : décor du monde sur toute la carte, assombri et teinté par la rareté. */
    private static int[] drawFullArtBackdrop(GuiGraphicsExtractor graphics, Font font, Tcg.Card card, int rarity, int frame) {
        // The rarity colour fills the whole card first, and the 3-unit margin left around the
        // world image acts as the frame. At rarity 7 the rainbow border is drawn over that margin.
        graphics.fill(0, 0, CARD_WIDTH, CARD_HEIGHT, frame);
        if (rarity == 7) drawRainbowBorder(graphics, 0, 0, CARD_WIDTH, CARD_HEIGHT, 3);
        blitWorldBackground(graphics, card.world(), 3, 3, 94, 134);
        // Voile sombre teinté sur tout le décor.
        graphics.fill(3, 3, 97, 137, withAlpha(mix(0xFF000000, frame, 0.4f), 110));
        // Halo de la teinte de rareté derrière l'illustration.
        for (int i = 0; i < 6; i++) {
            // Six nested rectangles, each 4 units further in, stack a soft rarity-coloured glow
            // behind the art area.
            graphics.fill(18 + i * 4, 26 + i * 4, 82 - i * 4, 96 - i * 4, withAlpha(frame, 14));
        }
        // Returns the art rectangle {x, y, w, h} in layout units for drawCard: 88x94 starting at
        // (6, 8).
        return new int[]{6, 8, 88, 94};
    }

    /** Infos d'une carte Full Art sur un bandeau sombre en bas de carte. */
    private static void drawFullArtInfo(GuiGraphicsExtractor graphics, Font font, Tcg.Card card, int rarity, int frame) {
        // The dark band from row 106 holds four lines: the name, the type with its rarity, the
        // card number right-aligned at x 93, and the collection label.
        graphics.fill(3, 106, 97, 137, 0xA0000000);
        drawFittedText(graphics, font, Tcg.displayName(card), 7, 110, 86, 0.85f, 0xFFFFFFFF, false);
        drawFittedText(graphics, font, "FULL ART" + " · " + Tcg.RARITY_NAMES[rarity], 7, 121, 62, 0.55f, frame, false);
        String no = cardNumber(card);
        drawFittedText(graphics, font, no, 93 - font.width(no) * 0.55f, 121, 40, 0.55f, 0xFFC8CAD4, false);
        drawFittedText(graphics, font, collectionLabel(card), 7, 129, 86, 0.5f, 0xFFB0B2BC, false);
    }

    /** Secrète : cadre doré, fond sombre rayé de lignes obliques, textes centrés. */
    private static int[] drawSecretCard(GuiGraphicsExtractor graphics, Font font, Tcg.Card card, int rarity) {
        drawFrame(graphics, 0, 0, CARD_WIDTH, CARD_HEIGHT, GOLD, 3);
        graphics.fill(4, 4, 96, 136, DARK_GOLD);
        // The three nested fills leave the gold bevel, a 2-unit dark gold band and a near-black
        // field from 6 to 94.
        graphics.fill(6, 6, 94, 134, 0xFF17120A);
        // Lignes obliques parallèles.
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 88; col++) {
                // Each line rises 1 unit every 3 columns. Row 0 starts at y 30 on the left and
                // reaches y 1 by column 87, so the part above y 6 is skipped; the seven lines sit
                // 16 units apart.
                int shift = col / 3;
                int y = 30 + row * 16 - shift;
                if (y > 6 && y < 134) graphics.fill(6 + col, y, 7 + col, y + 1, 0xFF2E2410);
            }
        }
        drawFittedText(graphics, font, Tcg.displayName(card), 50, 10, 84, 0.85f, GOLD, true);
        drawFittedText(graphics, font, "SECRÈTE" + " · " + Tcg.RARITY_NAMES[rarity].toUpperCase(Locale.ROOT), 50, 108, 84, 0.55f, 0xFFFFE6A0, true);
        drawFittedText(graphics, font, cardNumber(card), 50, 118, 84, 0.55f, 0xFFBFA060, true);
        drawFittedText(graphics, font, collectionLabel(card), 50, 127, 84, 0.5f, 0xFF9A8558, true);
        // Halo doré derrière l'illustration.
        for (int stripe = 0; stripe < 5; stripe++) {
            graphics.fill(26 + stripe * 4, 28 + stripe * 4, 74 - stripe * 4, 92 - stripe * 4, withAlpha(GOLD, 16));
        }
        // Returns the art rectangle {10, 22, 80, 78}, between the name at row 10 and the texts
        // from row 108.
        return new int[]{10, 22, 80, 78};
    }

    /**
     * Dessine une fiche complète. {@code style} : 0 normale, 1 Full Art (illustration plein cadre),
     * 2 Secrète (cadre doré). A l'échelle 1 une fiche fait 100x140 ; la hauteur suit la largeur passée.
     */
    public static void drawCard(GuiGraphicsExtractor graphics, Font font, Tcg.Card card, int rarity, int style,
                                int x, int y, int width, boolean showEntity, int mouseX, int mouseY) {
        // A negative rarity or a null card draws the back of the selected pack instead, at the
        // same width.
        if (rarity < 0 || card == null) {
            drawCardBack(graphics, font, x, y, width);
            return;
        }
        // s converts layout units to pixels; for width 150 it is 1.5.
        float s = width / 100f;
        int frame = Tcg.rarityColor(rarity);
        long t = System.currentTimeMillis();

        // Lueur pulsée derrière les cartes rares et toutes les Full Art/Secrètes (dorée pour les secrètes).
        if (rarity >= 4 || style > 0) {
            // The glow alpha pulses between 20 and 90 with a period of about 1.6 s, and the outer
            // 3-px ring uses half of it.
            int glow = (int) (55 + 35 * Math.sin(t / 260.0));
            int glowColour = style == 2 ? GOLD : frame;
            // The card height is CARD_HEIGHT * s rounded, matching the 100x140 layout scaled to the given
            // width.
            graphics.fill(x - 3, y - 3, x + width + 3, y + Math.round(CARD_HEIGHT * s) + 3,
                    withAlpha(glowColour, glow / 2));
            graphics.fill(x - 1, y - 1, x + width + 1, y + Math.round(CARD_HEIGHT * s) + 1,
                    withAlpha(glowColour, glow));
        }

        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(s, s);
        // Each layout helper draws in layout units and returns the illustration rectangle {x, y,
        // w, h} in those same units.
        int[] art;
        if (style == 1) art = drawFullArtBackdrop(graphics, font, card, rarity, frame);
        else if (style == 2) art = drawSecretCard(graphics, font, card, rarity);
        else art = drawStandardCard(graphics, font, card, rarity, frame);
        graphics.pose().popMatrix();
        int ax = art[0], ay = art[1], aw = art[2], ah = art[3];

        // Zone d'illustration en coordonnées écran.
        LivingEntity entity = showEntity ? Tcg.livingEntityOf(card) : null;
        // The rectangle is converted to pixels by rounding. The standard window {7, 22, 86, 60} at
        // s = 1.5 becomes x + 11, y + 33, 129 x 90.
        int drawnX = x + Math.round(ax * s), drawnY = y + Math.round(ay * s);
        int drawnW = Math.round(aw * s), drawnH = Math.round(ah * s);
        // Entité qui suit la souris, dessinée hors du repère mis à l'échelle.
        boolean entityDrawn = false;
        if (entity != null) {
            try {
                // The entity scale is 40% of the area height divided by the larger of the entity's
                // height and 0.8 of its width (floored at 0.6), then clamped to 6 to 90. A
                // 1.8-tall, 0.6-wide entity in a 90 px area gets 36 / 1.8 = 20.
                InventoryScreen.extractEntityInInventoryFollowsMouse(graphics, drawnX, drawnY,
                        drawnX + drawnW, drawnY + drawnH,
                        Math.clamp((int) (drawnH * 0.40f / Math.max(0.6f, Math.max(entity.getBbHeight(), entity.getBbWidth() * 0.8f))), 6, 90),
                        0.0625f, mouseX, mouseY, entity);
                entityDrawn = true;
            } catch (Throwable ignored) { }
        }
        // This is reached when showEntity is false, the card has no living entity, or entity
        // rendering threw. The art fills 78% of the area's smaller side on Full Art cards and 62%
        // otherwise.
        if (!entityDrawn) {
            // Sinon : texture ou item de la carte, centré dans la zone.
            float artSize = Math.min(drawnW, drawnH) * (style == 1 ? 0.78f : 0.62f);
            drawCardArt(graphics, card, drawnX + (drawnW - artSize) / 2f,
                    drawnY + (drawnH - artSize) / 2f, artSize);
        }

        // Reflet : toute la carte en Full Art, la zone d'illustration des cartes normales de rareté 3 et plus.
        if (style == 1) {
            // The Full Art shimmer covers the card inside its 4-unit margin, converted to pixels.
            drawShimmer(graphics, x + Math.round(4 * s), y + Math.round(4 * s),
                    Math.round(92 * s), Math.round(132 * s), 10, 34);
        } else if (rarity >= 3 && style == 0) {
            // speed is milliseconds per pixel of travel, so rarity 5 and above, at 9, sweep faster
            // than the others at 14.
            drawShimmer(graphics, drawnX, drawnY, drawnW, drawnH, rarity >= 5 ? 9f : 14f, 30);
        }

        // Étincelles dorées sur les secrètes.
        if (style == 2) {
            // Seeds derived from the card index keep each card's sparkle layout fixed between
            // frames and different from card to card.
            drawSparkles(graphics, x + Math.round(8 * s), y + Math.round(22 * s),
                    Math.round(84 * s), Math.round(70 * s), GOLD, 12, card.index() * 31L + 7);
        }
        // Étincelles blanches sur les Full Art.
        if (style == 1) {
            drawSparkles(graphics, x + Math.round(6 * s), y + Math.round(6 * s),
                    Math.round(88 * s), Math.round(96 * s), 0xFFFFFF, 18, card.index() * 17L + 3);
        }
        // Infos par-dessus le reflet et les étincelles.
        if (style == 1) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(x, y);
            graphics.pose().scale(s, s);
            drawFullArtInfo(graphics, font, card, rarity, frame);
            graphics.pose().popMatrix();
        }
    }

    /** Carte normale : corps sombre teinté, bande de nom, fenêtre sur le monde, stats, rareté. */
    private static int[] drawStandardCard(GuiGraphicsExtractor graphics, Font font, Tcg.Card card, int rarity, int frame) {
        drawFrame(graphics, 0, 0, CARD_WIDTH, CARD_HEIGHT, frame, 3);
        if (rarity == 7) drawRainbowBorder(graphics, 0, 0, CARD_WIDTH, CARD_HEIGHT, 3);

        // The body is a near-black tinted 14% towards the rarity colour, and the name band and
        // stats box are derived from it.
        int tint = mix(0xFF15161C, frame, 0.14f);
        graphics.fill(4, 4, 96, 136, tint);

        // Bande de nom teintée par la rareté.
        graphics.fill(6, 6, 94, 19, mix(tint, frame, 0.4f));
        // A lighter one-unit line tops the name band.
        graphics.fill(6, 6, 94, 7, mix(frame, 0xFFFFFFFF, 0.3f));
        drawFittedText(graphics, font, Tcg.displayName(card), 9, 8.5f, 72, 0.85f, 0xFFFFFFFF, false);
        // The rarity diamond's box starts at x 86, at the right end of the name band.
        drawDiamond(graphics, 86, 8, frame);

        // Fenêtre sur le monde d'origine, bordée de la couleur de rareté.
        int wx = 7, wy = 22, ww = 86, wh = 60;
        graphics.fill(wx - 1, wy - 1, wx + ww + 1, wy + wh + 1, frame);
        blitWorldBackground(graphics, card.world(), wx, wy, ww, wh);
        graphics.fill(wx, wy + wh - 14, wx + ww, wy + wh, 0x40000000); // base de fenêtre ombrée

        drawFittedText(graphics, font, collectionLabel(card), 8, 86, 60, 0.55f, 0xFFC8CAD4, false);
        String no = cardNumber(card);
        // The number is right-aligned at x 92, using its width at the 0.55 draw scale.
        drawFittedText(graphics, font, no, 92 - font.width(no) * 0.55f, 86, 40, 0.55f, 0xFF8E909C, false);

        // cardDetails returns at most two lines, and they fit this box at y 98.5 and 108.5.
        graphics.fill(7, 94, 93, 120, mix(tint, 0xFF2A2D3A, 0.6f));
        List<String> statLines = cardDetails(card);
        for (int line = 0; line < statLines.size(); line++) {
            drawFittedText(graphics, font, statLines.get(line), 11, 98.5f + line * 10, 80, 0.6f, 0xFFE2E4EC, false);
        }
        // The rarity name is centred under the stats box in the rarity colour; rarity must be a
        // valid index into RARITY_NAMES.
        drawFittedText(graphics, font, Tcg.RARITY_NAMES[rarity], 50, 125, 84, 0.85f, frame, true);
        // Returns the world window rectangle, so entities and art on standard cards land inside
        // it.
        return new int[]{wx, wy, ww, wh};
    }

    /** Libellé court du type de carte, suivi de son monde (sauf pour les cartes spéciales). */
    public static String collectionLabel(Tcg.Card card) {
        // Collections not listed fall back to "Objet".
        String category = switch (card.collection()) {
            case "blocs" -> "Bloc";
            case "creatures" -> "Créature";
            case "zalsato" -> "Zalsato";
            case "special" -> "Spéciale";
            case "evenements" -> "Événement";
            case "effets" -> "Effet";
            case "tableaux" -> "Tableau";
            case "lieux" -> "Lieu";
            default -> "Objet";
        };
        // A world with no entry in WORLD_NAMES yields an empty string, so the label then ends with
        // the separator.
        String world = Tcg.WORLD_NAMES.getOrDefault(card.world(), "");
        // Special cards show the category alone, without a world.
        return card.collection().equals("special") ? category : category + " · " + world;
    }

    private static String formatNumber(double value) {
        // Whole numbers print without decimals, and others print with one decimal in French
        // format: 10.0 gives "10" and 1.5 gives "1,5". Callers round to tenths first, so one digit
        // is enough.
        return value == Math.floor(value) ? String.valueOf((long) value) : String.format(Locale.FRANCE, "%.1f", value);
    }

    /** Deux lignes de détails selon la nature de la carte (au plus deux). */
    public static List<String> cardDetails(Tcg.Card card) {
        List<String> details = new ArrayList<>();
        // The prefix checks run in order, so "ev:noel_" must be tested before "ev:", and "mr:pk_"
        // or "mr:skin_" before "mr:". Any throwable keeps the lines collected so far, and the list
        // is then cut to two.
        try {
            String id = card.id();
            if (id.startsWith("special:")) {
                details.add("Créateur de Zalsato QoL");
                details.add("Carte unique du serveur");
            } else if (id.startsWith("ev:noel_")) {
                details.add("Série de Noël");
                details.add("Packs du 1er déc. au 6 janv., puis Marché");
            } else if (id.startsWith("ev:")) {
                details.add("Série 11 Novembre");
                details.add("Packs du 8 au 20 novembre, puis Marché");
            } else if (id.startsWith("lx:")) {
                details.add("Lieu : +10 % en duel aux autres");
                details.add("cartes de son monde dans ton deck");
            } else if (id.startsWith("fx:")) {
                details.add("Effet de Minecraft");
                details.add("Collection Effets");
            } else if (id.startsWith("pt:")) {
                details.add("Tableau de Minecraft");
                // A painting's size is given in blocks, one block per 16 texture pixels, so a
                // 32x16 texture reads 2 × 1.
                details.add("Taille : " + (card.texW() / 16) + " × " + (card.texH() / 16));
            } else if (id.startsWith("mr:pk_") || id.startsWith("mr:skin_")) {
                details.add(id.startsWith("mr:pk_") ? "Pioche du serveur" : "Skin de pioche du serveur");
                details.add("En 3D avec le pack du serveur");
            } else if (id.startsWith("mr:")) {
                String path = id.substring(3);
                // The first matching suffix or prefix picks the label, in the order ore, ingot,
                // fragment, then "debris_", and anything else is a generic server item.
                details.add(path.endsWith("_ore") ? "Minerai rare du serveur" : path.endsWith("_ingot") ? "Lingot du serveur"
                        : path.endsWith("_fragment") ? "Fragment du serveur" : path.startsWith("debris_") ? "Débris du Nether"
                        : "Objet du serveur");
                details.add("Monde : " + Tcg.WORLD_NAMES.getOrDefault(card.world(), "?"));
            } else if (id.startsWith("mob:") || id.startsWith("mv:")) {
                net.minecraft.world.entity.LivingEntity mob = Tcg.livingEntityOf(card);
                if (mob != null) {
                    // Max health is counted in half-hearts, so 20 shows as 10. The height is
                    // rounded to one decimal and made plural from 2 blocks up.
                    details.add("Vie : " + formatNumber(mob.getMaxHealth() / 2.0) + " cœurs");
                    details.add("Taille : " + formatNumber(Math.round(mob.getBbHeight() * 10) / 10.0)
                            + " bloc" + (mob.getBbHeight() >= 2 ? "s" : ""));
                } else {
                    details.add("Créature de Minecraft");
                }
            } else {
                ItemStack stack = Tcg.stackOf(card);
                if (stack.getItem() instanceof BlockItem blockItem) {
                    Block block = blockItem.getBlock();
                    float hardness = block.defaultDestroyTime();
                    // A negative default destroy time marks an unbreakable block.
                    details.add(hardness < 0 ? "Indestructible" : "Dureté : " + formatNumber(Math.round(hardness * 10) / 10.0));
                    details.add("Résistance : " + formatNumber(Math.round(block.getExplosionResistance() * 10) / 10.0));
                } else {
                    if (stack.isDamageableItem()) details.add("Durabilité : " + stack.getMaxDamage());
                    net.minecraft.world.food.FoodProperties food = stack.get(net.minecraft.core.component.DataComponents.FOOD);
                    if (food != null) details.add("Nourriture : +" + food.nutrition());
                    // The stack size only fills in when durability and food gave fewer than two
                    // lines, so a tool with durability but no food gets it as its second line.
                    if (details.size() < 2) details.add("Pile max : " + stack.getMaxStackSize());
                }
            }
        } catch (Throwable ignored) { }
        while (details.size() > 2) details.remove(details.size() - 1);
        return details;
    }

    private static String cardNumber(Tcg.Card card) {
        // Numbers are 1-based and zero-padded to four digits: index 0 gives "#0001" and index 41
        // gives "#0042". A negative index gives an empty string.
        return card.index() < 0 ? "" : String.format(Locale.ROOT, "#%04d", card.index() + 1);
    }

    /** Dos de carte : le dos du pack actuellement choisi. */
    public static void drawCardBack(GuiGraphicsExtractor graphics, Font font, int x, int y, int width) {
        // Tcg.getBackId() is passed as the pack type, so a null id draws the default back.
        drawPackArt(graphics, font, x, y, width, Tcg.getBackId());
    }

    /** Libellé d'un type de pack : "Minerai", "Dorée", "Saison <mois> <année>"... */
    public static String packLabel(String type) {
        // Uses the same type names as drawPackArt; null and unknown types read "Classique".
        if (type == null) return "Classique";
        if (type.startsWith("saison:")) return "Saison " + formatSeasonDate(type.substring(7));
        return switch (type) {
            case "minerai" -> "Minerai";
            case "nether" -> "Nether";
            case "end" -> "End";
            case "heavens" -> "Heavens";
            case "bestiaire" -> "Bestiaire";
            case "doree" -> "Dorée";
            case "marchand" -> "Marchand";
            case "champion" -> "Champion";
            case "mineur" -> "Mineur de fond";
            case "forge" -> "Forge";
            case "neige" -> "Neige";
            case "pionnier" -> "Pionnier";
            case "alambic" -> "Alambic";
            case "musee" -> "Musée";
            case "arche" -> "Arche";
            case "tresor" -> "Carte au trésor";
            case "createur_or" -> "Créateur doré";
            case "prim" -> "Primordial";
            default -> "Classique";
        };
    }

    // ==================== Particules ====================

    public static final class Particle {
        /**
         * Position and velocity are in GUI pixels and pixels per second, and life and maxLife are
         * in seconds. size is 1 to 3 px, and color is an ARGB value whose alpha is replaced when
         * drawn.
         */
        public float x, y, dx, dy, life, maxLife, size; public int color;
    }

    /**
     * A single list shared by all callers: spawnParticles appends to it, updateParticles ages,
     * moves, draws and removes entries, and clearParticles empties it.
     */
    private static final List<Particle> particles = new ArrayList<>();
    /**
     * Unseeded, unlike the decor generators, so each burst scatters differently.
     */
    private static final java.util.Random random = new java.util.Random();
    /**
     * Zero means no update has run yet, so the first update uses a time step of zero.
     */
    private static long lastFrameTime;

    /**
     * Each particle starts at x, y with a random direction and a speed between 0.3 and 1.3 times
     * power, plus an upward push of 0.3 * power; lifetimes run from 0.7 to 1.6 s.
     */
    public static void spawnParticles(float x, float y, int baseColor, int count, float power, boolean prismatic) {
        for (int i = 0; i < count; i++) {
            Particle particle = new Particle();
            double angle = random.nextDouble() * Math.PI * 2;
            float speed = power * (0.3f + random.nextFloat());
            particle.x = x;
            particle.y = y;
            particle.dx = (float) Math.cos(angle) * speed;
            particle.dy = (float) Math.sin(angle) * speed - power * 0.3f; // léger biais vers le haut
            particle.maxLife = 0.7f + random.nextFloat() * 0.9f;
            particle.life = particle.maxLife;
            particle.size = 1 + random.nextInt(3);
            // Prismatic bursts pick a random hue per particle; otherwise about one particle in
            // three is white and the rest use baseColor.
            particle.color = prismatic ? 0xFF000000 | java.awt.Color.HSBtoRGB(random.nextFloat(), 0.6f, 1f)
                    : (random.nextInt(3) == 0 ? 0xFFFFFFFF : baseColor);
            particles.add(particle);
        }
    }

    public static void clearParticles() {
        particles.clear();
    }

    public static void updateParticles(GuiGraphicsExtractor graphics) {
        long now = System.currentTimeMillis();
        // The step is capped at 50 ms, so a long pause does not fling particles far in a single
        // frame.
        float dt = lastFrameTime == 0 ? 0 : Math.min(0.05f, (now - lastFrameTime) / 1000f);
        lastFrameTime = now;
        // Iterating backwards lets expired particles be removed without skipping the entry that
        // follows.
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            p.life -= dt;
            if (p.life <= 0) {
                particles.remove(i);
                continue;
            }
            // Gravity adds 160 px/s² downward, and drag removes 1.5 * dt of dx per step. The
            // position then moves by velocity times dt.
            p.dy += 160f * dt; // gravité
            p.dx *= 1f - 1.5f * dt; // traînée
            p.x += p.dx * dt;
            p.y += p.dy * dt;
            // Alpha stays at 255 while more than two thirds of the life remains, then fades
            // linearly: at life / maxLife = 1/3 it is round(255 * 0.5) = 128.
            int alpha = Math.round(255 * Math.min(1f, p.life / p.maxLife * 1.5f));
            int size = Math.round(p.size);
            graphics.fill(Math.round(p.x), Math.round(p.y), Math.round(p.x) + size, Math.round(p.y) + size, withAlpha(p.color, alpha));
        }
    }

    // ==================== Rayons tournants ====================

    public static void drawBurst(GuiGraphicsExtractor graphics, float cx, float cy, float radius, int color, float intensity) {
        // The fourteen rays turn together at 1 radian every 2200 ms, a full turn in about 13.8 s.
        long t = System.currentTimeMillis();
        int rays = 14;
        for (int n = 0; n < rays; n++) {
            double angle = (Math.PI * 2 * n / rays) + t / 2200.0;
            float dx = (float) Math.cos(angle), dy = (float) Math.sin(angle);
            // Points every 3 px from a quarter of the radius outwards fade linearly. With radius
            // 40 and intensity 1, the first point at 10 px gets alpha round(67.5) = 68; points in
            // the inner half are 3 px and the rest 2 px.
            for (float dist = radius * 0.25f; dist < radius; dist += 3) {
                int a = Math.round(90 * intensity * (1 - dist / radius));
                int size = dist < radius * 0.5f ? 3 : 2;
                int px = Math.round(cx + dx * dist), py = Math.round(cy + dy * dist);
                graphics.fill(px - 1, py - 1, px - 1 + size, py - 1 + size, withAlpha(color, a));
            }
        }
        // Halo central plus dense
        for (int ring = 0; ring < 4; ring++) {
            // Four squares starting at 35% of the radius, each 4 px wider per side, stack the same
            // faint alpha into a denser centre.
            int r = Math.round(radius * 0.35f) + ring * 4;
            graphics.fill(Math.round(cx) - r, Math.round(cy) - r, Math.round(cx) + r, Math.round(cy) + r, withAlpha(color, Math.round(18 * intensity)));
        }
    }

    // ==================== Anneau arc-en-ciel ====================

    public static void drawHaloRing(GuiGraphicsExtractor graphics, float cx, float cy, float baseRadius, float wave) {
        // The ring uses at least 24 points, or 0.8 per pixel of radius, so a radius of 60 gives
        // 48. The hue runs once around the ring. wave 0 is opaque and 1 invisible, and values
        // above 1 clamp to transparent.
        int points = Math.max(24, Math.round(baseRadius * 0.8f));
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2 * i / points;
            int color = 0xFF000000 | java.awt.Color.HSBtoRGB((float) i / points, 0.6f, 1f);
            int px = Math.round(cx + (float) Math.cos(angle) * baseRadius), py = Math.round(cy + (float) Math.sin(angle) * baseRadius);
            graphics.fill(px - 1, py - 1, px + 2, py + 2, withAlpha(color, Math.round(255 * (1 - wave))));
        }
    }

    // ==================== Toasts ====================

    private static long toastStartTime;        // 0 = inactif
    /**
     * packCount doubles as the offer count for toast type 1, and maxPacks is only read for type 0
     * to detect a full stock.
     */
    private static int packCount;
    private static int maxPacks;
    // 0 = nouveau pack, 1 = proposition d'échange reçue, 2 = échange accepté, 3 = échange refusé,
    // 4 = carte rare tirée, 5 = notification de la file
    private static int toastType;
    /**
     * The player, card, rarity and variant fields keep the last values passed to the show methods,
     * and a toast type leaves the fields it does not use unchanged.
     */
    private static String toastPlayer = "";
    private static Tcg.Card toastCard;
    private static int toastRarity, toastVariant;
    // File de notifications : elles s'affichent l'une après l'autre au lieu de se remplacer.
    private static final java.util.ArrayDeque<String> pendingToasts = new java.util.ArrayDeque<>();
    /**
     * The title and subtitle of the current queued notification (type 5), split from its message.
     */
    private static String toastTitle = "", toastSubtitle = "";

    /** Résultat d'un échange proposé : accepté ou refusé par l'autre joueur. */
    public static void showTradeResult(String player, boolean accepted) {
        // Like the other show methods, this starts a toast at once and replaces whatever toast is
        // on screen; only queueNotification waits for its turn.
        toastStartTime = System.currentTimeMillis();
        toastType = accepted ? 2 : 3;
        toastPlayer = player;
        if (accepted) Tcg.playSound("legend", 1.1f, 0.9f);
        else Tcg.playSound("flip", 0.7f, 1.0f);
    }

    /** Toast "carte rare tirée" par un joueur. */
    public static void showRareCardToast(String player, Tcg.Card card, int rarity, int variant) {
        // renderToastOverlay reads the card, rarity and variant back later, and rarity and variant
        // index RARITY_NAMES and VARIANT_NAMES.
        toastStartTime = System.currentTimeMillis();
        toastType = 4;
        toastPlayer = player;
        toastCard = card;
        toastRarity = rarity;
        toastVariant = variant;
        Tcg.playSound("rare", 0.8f, 0.8f);
    }

    /** Une ou plusieurs propositions d'échange t'attendent. */
    public static void showTradeOffersToast(int count) {
        // A count above 1 is shown in the title.
        toastStartTime = System.currentTimeMillis();
        toastType = 1;
        packCount = count;
        Tcg.playSound("rare", 1.2f, 0.9f);
    }

    /**
     * File de notifications : un message ne remplace pas le toast en cours, il attend son tour.
     * Format "titre : sous-titre".
     */
    public static void queueNotification(String message) {
        // Locking the deque guards this add against the poll in showNextNotification. A ninth
        // waiting message is dropped silently.
        synchronized (pendingToasts) {
            // Au plus 8 notifications en attente.
            if (pendingToasts.size() < 8) pendingToasts.add(message);
        }
    }

    /**
     * Does nothing on an empty queue, leaving the expired toast state as it is, so
     * renderToastOverlay then skips drawing.
     */
    private static void showNextNotification() {
        String message;
        synchronized (pendingToasts) { message = pendingToasts.poll(); }
        if (message == null) return;
        // Splits on the first " : ", so "Succès : X" becomes the title "Succès !" and the subtitle
        // "X". Without a separator at a positive index, the whole message is the title and the
        // subtitle is empty.
        int separator = message.indexOf(" : ");
        toastTitle = separator > 0 ? message.substring(0, separator) + " !" : message;
        toastSubtitle = separator > 0 ? message.substring(separator + 3) : "";
        toastStartTime = System.currentTimeMillis();
        toastType = 5;
        // Messages starting with "Succès" also get a gold border in renderToastOverlay.
        Tcg.playSound(message.startsWith("Succès") ? "legend" : "rare", 1.1f, 0.9f);
    }

    /**
     * When packs reaches max, the toast switches to the full-stock title and the orange border.
     */
    public static void showPackReady(int packs, int max) {
        toastStartTime = System.currentTimeMillis();
        toastType = 0;
        packCount = packs;
        maxPacks = max;
        Tcg.playSound("pack", 1.0f, 0.9f);
    }

    /** Rendu du toast hors écrans ; lance la notification suivante de la file quand il n'y en a plus. */
    public static void renderToast(GuiGraphicsExtractor graphics, Minecraft minecraft) {
        // Passes keepInScreen as false, so while a screen is open nothing is drawn and the queue
        // does not advance.
        renderToastOverlay(graphics, minecraft, false);
    }

    /** {@code keepInScreen} : affiche aussi le toast quand un écran est ouvert. */
    public static void renderToastOverlay(GuiGraphicsExtractor graphics, Minecraft minecraft, boolean keepInScreen) {
        long now = System.currentTimeMillis();
        // A queued message is only taken when no toast has run or the current one is past 6 s, and
        // only where it can be seen, so notifications are not used up behind an open screen.
        if ((toastStartTime == 0 || now - toastStartTime > 6000) && (keepInScreen || minecraft.gui.screen() == null)) {
            showNextNotification();
        }
        long age = now - toastStartTime;
        // The toast stays hidden if none has started, if the queue was empty and the old toast has
        // expired, or if a screen blocks it.
        if (toastStartTime == 0 || age > 6000 || (!keepInScreen && minecraft.gui.screen() != null)) return;

        Font font = minecraft.font;
        // anim rises over the first 350 ms and falls over the last 400 ms; at age 175 ms it is
        // 0.5.
        float anim = Math.min(Math.min(1f, age / 350f), Math.min(1f, (6000 - age) / 400f));
        // The slide eases out with slideY = 1 - (1 - anim)². anim 0.5 gives 0.75 and y = round(-34
        // + 78 * 0.75) = 25, on the way from -34, just above the screen, to 44.
        float slideY = anim < 1f ? 1 - (1 - anim) * (1 - anim) : 1;
        boolean full = toastType == 0 && packCount >= maxPacks;
        // Shows the hub key's label, or the command when the key is unbound.
        String key = KeyBindings.hubKey.isUnbound() ? "/qol" : KeyBindings.keyLabel(KeyBindings.hubKey);
        String title, subtitle;
        if (toastType == 5) {
            title = toastTitle;
            subtitle = toastSubtitle;
        } else if (toastType == 4 && toastCard != null) {
            title = toastPlayer + " a tiré une carte rare !";
            subtitle = Tcg.displayName(toastCard) + " · " + Tcg.RARITY_NAMES[toastRarity]
                    + (toastVariant > 0 ? " · " + Tcg.VARIANT_NAMES[toastVariant] : "");
        } else if (toastType == 2) {
            title = "Échange accepté !";
            subtitle = toastPlayer + " a accepté : tes nouvelles cartes sont dans ta collection";
        } else if (toastType == 3) {
            title = "Échange refusé";
            subtitle = toastPlayer + " a refusé : tes cartes sont revenues";
        } else if (toastType == 1) {
            title = packCount > 1 ? "Propositions d'échange (" + packCount + ")" : "Proposition d'échange !";
            subtitle = key + " > Zalsato TCG > Échanges";
        } else {
            title = full ? "Packs au maximum !" : packCount > 1 ? "Nouveau pack ! (" + packCount + " à ouvrir)" : "Nouveau pack !";
            subtitle = key + " > Zalsato TCG pour l'ouvrir";
        }
        int textWidth = Math.max(font.width(title), font.width(subtitle));
        // The width leaves 34 px on the left for the card back and 10 px on the right, and the
        // toast is centred horizontally.
        int width = textWidth + 44, height = 34;
        int x = (graphics.guiWidth() - width) / 2;
        int y = Math.round(-height + (height + 44) * slideY);
        int alpha = Math.round(255 * anim);
        // The border colour follows the toast type: gold for "Succès" notifications, green for
        // other notifications and accepted trades, the rarity colour for rare cards, red for
        // refusals, orange for a full pack stock and yellow otherwise.
        int border = toastType == 5 ? (toastTitle.startsWith("Succès") ? 0xFFFFC23D : 0xFF7CE07C)
                : toastType == 4 ? Tcg.rarityColor(toastRarity) : toastType == 2 ? 0xFF7CE07C
                : toastType == 3 ? 0xFFE08070 : full ? 0xFFFFA040 : 0xFFFFD75A;

        // Fond + bordure + reflet défilant.
        graphics.fill(x, y, x + width, y + height, withAlpha(0xFF1A1228, Math.round(alpha * 0.92f)));
        graphics.fill(x, y, x + width, y + 1, withAlpha(border, alpha));
        graphics.fill(x, y + height - 1, x + width, y + height, withAlpha(border, alpha / 2));
        graphics.outline(x, y, width, height, withAlpha(border, alpha / 2));
        // The 10 px shimmer band crosses the toast every 1.8 s, from 30 px left of it to 30 px
        // past its right edge, slanting half a pixel per row.
        float shimmerX = age % 1800 / 1800f * (width + 60) - 30;
        for (int row = 0; row < height; row++) {
            int lx = Math.round(x + shimmerX + row * 0.5f);
            int clampedLeft = Math.max(lx, x), clampedRight = Math.min(lx + 10, x + width);
            if (clampedRight > clampedLeft) {
                graphics.fill(clampedLeft, y + row, clampedRight, y + row + 1, withAlpha(0xFFFFFF, Math.round(28 * anim)));
            }
        }

        // Dos de carte qui se balance.
        graphics.pose().pushMatrix();
        // The back is drawn 20 wide (20x28) at -10, -14, so it is centred on this pivot, then
        // rocks by up to 0.18 rad.
        graphics.pose().translate(x + 18, y + height / 2f);
        graphics.pose().rotate((float) Math.sin(age / 180.0) * 0.18f);
        drawCardBack(graphics, font, -10, -14, 20);
        graphics.pose().popMatrix();

        // Texte avec ombre portée.
        graphics.text(font, title, x + 34, y + 7, withAlpha(border, alpha), true);
        // The sparkles after the text use toastStartTime as their seed, so their layout stays
        // fixed for one toast and changes with the next.
        graphics.text(font, subtitle, x + 34, y + 19, withAlpha(0xFFE0D8F0, alpha), true);

        // Étincelles pendant les premières 1,2 s.
        if (age < 1200) drawSparkles(graphics, x, y, width, height, border, 8, toastStartTime);
    }

    /**
     * Returns Palette.guiScale() unchanged.
     */
    public static int screenScale() {
        return Palette.guiScale();
    }
}
