/*
 * Draws animated, theme-dependent decoration for each Palette and plays a per-theme sound. Each
 * public method switches on the theme. Halloween and Armistice are handed to their own classes.
 * Overworld, Nether, End and Heavens are drawn here from character-grid sprites, fills and
 * outlines, and any other palette draws nothing. Motion comes only from System.currentTimeMillis()
 * and the hashUnit mix of an index and a salt, so each frame is recomputed from the clock.
 */
package fr.zalsato.qol;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * All theme-specific pixel-art rendering for each {@link Palette}: GUI backdrops,
 * panel borders, HUD badges, decorative frames, ambient periodic events and the
 * per-theme notification sounds.
 *
 * Stateless: this class only draws the theme that is passed in.
 */
public final class ThemeRenderer {

    private ThemeRenderer() {}

    /**
     * Map.of gives a fixed lookup from theme to a sound path in the mod namespace; themes without
     * an entry make playThemeSound return silently.
     */
    private static final Map<Palette, String> SOUND_IDS = Map.of(
            Palette.OVERWORLD, "theme.overworld",
            Palette.NETHER,    "theme.nether",
            Palette.END,       "theme.end",
            Palette.HEAVENS,   "theme.heavens"
    );

    // ── Pixel-art sprite library ──────────────────────────────────────────
    private static final String[] OVERWORLD_SPRITE = {
            "...gG", "..gGG", ".gGGg", "gGGg.", "Gg..."
    };
    /**
     * Each sprite is a list of rows; every character goes through colorOf, '.' or any unmapped
     * character stays transparent, and rows may differ in length.
     */
    private static final String[] NETHER_SPRITE = {
            "..y..", ".yo..", ".oOy.", "oOROo", ".oRo."
    };
    private static final String[] END_SPRITE = {
            ".pPp.", "pPqPp", "PqQqP", "pPqPp", ".pPp."
    };
    private static final String[] HEAVENS_SPRITE = {
            "....w", "...ww", "..wWw", ".wWw.", "wWw..", "w...."
    };
    /**
     * Animated effects pair a sprite with an _ALT frame and swap them on a time bucket, e.g. every
     * 130 or 140 ms for clouds.
     */
    private static final String[] OVERWORLD_CLOUD = {
            "oo.oo", "oOkOo", ".oko.", "oOkOo", "o...o"
    };
    private static final String[] OVERWORLD_CLOUD_ALT = {
            ".....", "ooko.", ".OkO.", "ooko.", "....."
    };
    private static final String[] NETHER_GHAST = {
            "wwwwwwww", "wkwwwwkw", "wkwwwwkw", "wwwwwwww",
            "wwwkkwww", "wwwwwwww", "w.w.w.w.", "w.w.w.w.", "..w...w."
    };
    private static final String[] END_SHIP = {
            "d.........d.", "dd.......dd.", ".ddd...ddd..",
            "..ddddddddeD", ".....dd....."
    };
    private static final String[] END_SHIP_ALT = {
            "............", "..ddddddddeD", ".ddd...ddd..",
            "dd.......dd.", "d.........d."
    };
    /**
     * HEAVENS_BIRD has no alternate frame; drawHeavensSky draws it at scale 4 and very low alpha.
     */
    private static final String[] HEAVENS_BIRD = {
            "....wwww......", "..wwwwwwww.....", ".wwwwwwwwwwww..",
            "wwwwwwwwwwwwwww", ".wwwwwwwwwwwww."
    };

    /** Full-screen backdrop dispatch (called before widgets are drawn). */
    public static void renderBackground(Palette theme, GuiGraphicsExtractor g, int w, int h) {
        switch (theme) {
            case HALLOWEEN -> HalloweenTheme.drawSkyBackdrop(g, w, h);
            case ARMISTICE -> Armistice.dimScreen(g, w, h);
            case OVERWORLD -> drawOverworldSky(g, w, h);
            case NETHER    -> drawNetherSky(g, w, h);
            case END       -> drawEndSky(g, w, h);
            case HEAVENS   -> drawHeavensSky(g, w, h);
            // Palettes not listed leave the backdrop untouched.
            default -> {}
        }
    }

    /** Panel border dispatch for the theme picker window. */
    public static void renderPanel(Palette theme, GuiGraphicsExtractor g, Font font,
                                   int w, int h, int px, int py, int pw, int ph) {
        // px, py, pw, ph are the panel rectangle and w, h the screen size; the built-in borders
        // use both, because their particles and sprites roam the whole screen.
        switch (theme) {
            case HALLOWEEN -> HalloweenTheme.drawThemedPanel(g, font, w, h, px, py, pw, ph);
            case ARMISTICE -> Armistice.drawTricolorBanner(g, w, h, px, py, pw, ph);
            case OVERWORLD -> drawOverworldBorder(g, w, h, px, py, pw, ph);
            case NETHER    -> drawNetherBorder(g, w, h, px, py, pw, ph);
            case END       -> drawEndBorder(g, w, h, px, py, pw, ph);
            case HEAVENS   -> drawHeavensBorder(g, w, h, px, py, pw, ph);
            default -> {}
        }
    }

    /** Small pixel-art badge near a HUD anchor (pumpkin, bleuet, theme icon). */
    public static void renderOverlay(Palette theme, GuiGraphicsExtractor g, int x, int y) {
        switch (theme) {
            case HALLOWEEN -> HalloweenTheme.drawPumpkinIcon(g, x, y);
            case ARMISTICE -> Armistice.drawHudBleuet(g, x, y);
            // Badges are drawn at scale 1 and full alpha; the Overworld and End ones are placed
            // one pixel below the anchor.
            case OVERWORLD -> drawPixelArt(g, OVERWORLD_SPRITE, x, y + 1, 1, 255);
            case NETHER    -> drawPixelArt(g, NETHER_SPRITE, x, y, 1, 255);
            case END       -> drawPixelArt(g, END_SPRITE, x, y + 1, 1, 255);
            case HEAVENS   -> drawPixelArt(g, HEAVENS_SPRITE, x, y, 1, 255);
            default -> {}
        }
    }

    /** Breathing frame around the whole picker + per-theme corner sprite. */
    public static void renderFrame(Palette theme, GuiGraphicsExtractor g, int w, int h, int phase) {
        if (theme == Palette.HALLOWEEN) {
            HalloweenTheme.drawPumpkinFrame(g, w, h, phase);
            return;
        }
        if (theme == Palette.ARMISTICE) {
            Armistice.drawCornerBleuet(g, w, h);
            return;
        }
        // Alpha swings between 15 and 105 over about 3 s (2π × 480 ms); phase shifts where on the
        // wave the frame starts.
        int pulse = (int) (60 + 45 * Math.sin(System.currentTimeMillis() / 480.0 + phase));
        g.outline(0, 0, w, h, Palette.withAlpha(theme.secondaryColor, pulse));
        // Only the four built-in themes get a corner sprite; any other palette keeps just the
        // pulsing outline.
        String[] sprite = switch (theme) {
            case OVERWORLD -> OVERWORLD_SPRITE;
            case NETHER    -> NETHER_SPRITE;
            case END       -> END_SPRITE;
            case HEAVENS   -> HEAVENS_SPRITE;
            default        -> null;
        };
        // All four corner sprites are 5 pixels wide, so at w − 7 they end 2 pixels inside the
        // right edge, and y = −4 pushes their top rows above the screen.
        if (sprite != null) drawPixelArt(g, sprite, w - 7, -4, 1, 255);
    }

    /** Infrequent ambient event visible above the panel. */
    public static void renderPeriodicEvent(Palette theme, GuiGraphicsExtractor g, int w) {
        if (theme == Palette.HALLOWEEN) {
            HalloweenTheme.drawFlyingBat(g, w);
            return;
        }
        // Armistice has no periodic event, and Halloween uses its own bat.
        if (theme == Palette.ARMISTICE) return;
        long t = System.currentTimeMillis();
        long period = 60_000; // one event per minute
        long phase = t % period;
        long travel = 6_000;
        // Visible only during the first 6 s of each minute; e.g. at t % 60000 = 3000, progress is
        // 0.5 and px = w + 20 − 0.5(w + 40) = w / 2.
        if (phase > travel) return;
        double progress = phase / (double) travel;
        int px = (int) (w + 20 - progress * (w + 40));
        // Vertical bob is ±6 pixels around y = 28, with two full sine cycles per crossing.
        int py = 28 + (int) Math.round(Math.sin(progress * Math.PI * 4) * 6);
        switch (theme) {
            case OVERWORLD -> drawPixelArt(g, (t / 140) % 2 == 0 ? OVERWORLD_CLOUD : OVERWORLD_CLOUD_ALT,
                    px, py, 1, 230);
            case NETHER    -> drawPixelArt(g, NETHER_GHAST, px, py - 6, 1, 170);
            case END       -> drawPixelArt(g, (t / 160) % 2 == 0 ? END_SHIP : END_SHIP_ALT,
                    px, py, 1, 230);
            // Heavens ignores px and py: it glides from (0.8w, 10) to (0.8w − 40, 90) over the 6
            // s.
            case HEAVENS   -> drawPixelArt(g, HEAVENS_SPRITE,
                    (int) (w * 0.8 - progress * 40), (int) (progress * 80) + 10, 1, 220);
            default -> {}
        }
    }

    /** One discrete notification sound per theme. */
    public static void playThemeSound(Palette theme) {
        // The global eventSound option is checked before any theme lookup, so Halloween's chime is
        // also muted by it.
        if (!ModuleRegistry.config.eventSound) return;
        if (theme == Palette.HALLOWEEN) {
            HalloweenTheme.playEventChime();
            return;
        }
        String key = SOUND_IDS.get(theme);
        if (key == null) return;
        // A SoundEvent is built on each call from the mod namespace and the mapped key, then
        // played as a UI sound through the client sound manager.
        SoundEvent event = SoundEvent.createVariableRangeEvent(
                Identifier.fromNamespaceAndPath("zalsato_qol", key));
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(event, 1.0f, 0.8f));
    }

    // ── Pixel-art engine ───────────────────────────────────────────────────

    /** Palette code → RGB, or -1 for a transparent pixel. Internal to this class. */
    private static int colorOf(char c) {
        // Codes are case-sensitive; the returned RGB has no alpha, which drawPixelArt adds.
        return switch (c) {
            case 'G' -> 0x6CC44A;   // grass green
            case 'g' -> 0x3E7A2A;   // grass dark
            case 'w' -> 0xF4F6FF;   // cloud / bone / wing
            case 'W' -> 0xC8D2E6;   // shadow grey
            case 'y' -> 0xFFE680;   // nether sky yellow
            case 'O' -> 0xFFB03A;   // lava / halo
            case 'R' -> 0xE0401A;   // lava dark
            case 'p' -> 0x1F4A44;   // end dark teal
            case 'P' -> 0x2E8C7A;   // end glow
            case 'q' -> 0x5FE0C8;   // end cyan
            case 'Q' -> 0xC8FFF4;   // end pale
            case 'd' -> 0x120A18;   // near-black / wing
            case 'D' -> 0x1E1028;   // dragon purple
            case 'e' -> 0xC77DFF;   // end ship accent
            case 'k' -> 0x2A2030;   // eye socket
            case 'o' -> 0xFF8A2A;
            default  -> -1;
        };
    }

    /**
     * Each opaque character becomes a scale × scale square at (x + col·scale, y + row·scale) with
     * alpha alphaMax; e.g. at scale 3, column 2 of row 1 fills x+6..x+9 by y+3..y+6.
     */
    private static void drawPixelArt(GuiGraphicsExtractor g, String[] sprite,
                                     int x, int y, int scale, int alphaMax) {
        for (int row = 0; row < sprite.length; row++) {
            String line = sprite[row];
            for (int col = 0; col < line.length(); col++) {
                int rgb = colorOf(line.charAt(col));
                if (rgb < 0) continue;
                g.fill(x + col * scale, y + row * scale,
                        x + (col + 1) * scale, y + (row + 1) * scale, Palette.withAlpha(rgb, alphaMax));
            }
        }
    }

    /** Deterministic pseudo-random value in [0, 1) for an index and a salt. */
    private static double hashUnit(int i, int salt) {
        // Index and salt are each multiplied by a 64-bit constant and XORed, then two xor-shift
        // and multiply rounds mix the bits; the same (i, salt) always gives the same value, which
        // gives every animation stable per-item positions and periods.
        long h = (long) i * 0x9E3779B97F4A7C15L ^ (long) salt * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = h ^ (h >>> 29);
        // The unsigned shift by 11 leaves a 53-bit non-negative value, and dividing by a constant
        // larger than any such value maps it into [0, 1).
        return (h >>> 11) / 9007199254740992.0;
    }

    /**
     * Each particle gets a period between periodMs and 2·periodMs and a start offset, using salts
     * salt to salt+3, so particles cycle out of step. Rising particles go from the bottom to just
     * above the top and fade linearly. The others fall from 10 above the top to 10 below the
     * bottom and fade only in the last third of their trip.
     */
    private static void drawParticles(GuiGraphicsExtractor g, int w, int h, int count,
                                      int salt, boolean up, int[] palette, int size, long periodMs) {
        long t = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            long pt = periodMs + (long) (hashUnit(i, salt) * periodMs);
            // A per-particle fraction of the period is added to the clock before the modulo; e.g.
            // pt 9000 and fraction 0.5 shift it by 4500 ms.
            long off = (t + (long) (hashUnit(i, salt + 1) * pt)) % pt;
            double progress = off / (double) pt;
            // Sway amplitude is 6 to 16 pixels with two cycles per pass; adding i offsets each
            // particle's wave.
            double sway = Math.sin(progress * Math.PI * 4 + i) * (6 + hashUnit(i, salt + 2) * 10);
            int px = (int) (hashUnit(i, salt + 3) * w + sway);
            int py = up ? (int) (h - progress * h * 1.05)
                    : (int) (-10 + progress * (h + 20));
            double fade = up ? (1 - progress) : Math.min(1, (1 - progress) * 3);
            // Colours cycle by index, so the palette array must not be empty, or the modulo
            // throws.
            int color = palette[i % palette.length];
            g.fill(px, py, px + size, py + size, Palette.withAlpha(color, (int) (230 * fade)));
        }
    }

    /**
     * Integer line rasteriser with an error term: each step moves x, y or both one pixel toward
     * the end and plots a 1×1 fill, both ends included; the guard stops after 3000 pixels, so
     * longer lines are cut.
     */
    private static void drawLine(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        for (int guard = 0; guard < 3000; guard++) {
            g.fill(x0, y0, x0 + 1, y0 + 1, color);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    // ── Overworld ──────────────────────────────────────────────────────────

    private static void drawOverworldSky(GuiGraphicsExtractor g, int w, int h) {
        long t = System.currentTimeMillis();
        g.fill(0, 0, w, h, 0x200A2A0A); // tinted veil over the pixel grid
        // sunbeams: soft vertical columns
        int beams = 60;
        // A 60-pixel band slides right one pixel every 25 ms, starting 200 pixels left of the
        // screen and wrapping after w + 400 pixels.
        int bx = (int) ((t / 25) % (w + 400)) - 200;
        for (int b = 0; b < beams; b++) {
            // Alpha follows half a sine across the band: 0 at the first column, peaking at 14 in
            // the middle.
            double a = Math.sin((b / (double) beams) * Math.PI);
            g.fill(bx + b, 0, bx + b + 1, h, Palette.withAlpha(0xFFF4C0, (int) (14 * a)));
        }
        // twinkles in the lower part of the screen
        int stars = 16;
        for (int s = 0; s < stars; s++) {
            double period = 400 + hashUnit(s, 7) * 500;
            double on = Math.sin(t / period + s * 3);
            // Stars whose sine is below 0.2 are skipped this frame, so each blinks; visible ones
            // get a 2×2 core and a faint 4×4 halo.
            if (on < 0.2) continue;
            int sx = (int) (hashUnit(s, 8) * w + Math.sin(t / 2000.0 + s) * 12);
            // Vertical placement spans 0.35h to 0.95h, plus an 8-pixel drift.
            int sy = (int) (h * 0.35 + hashUnit(s, 9) * h * 0.6 + Math.cos(t / 1700.0 + s) * 8);
            g.fill(sx, sy, sx + 2, sy + 2, Palette.withAlpha(0xE8FF7A, (int) (on * 220)));
            g.fill(sx - 1, sy - 1, sx + 3, sy + 3, Palette.withAlpha(0xE8FF7A, (int) (on * 40)));
        }
    }

    private static void drawOverworldBorder(GuiGraphicsExtractor g, int w, int h, int x, int y, int pw, int ph) {
        long t = System.currentTimeMillis();
        // swaying grass blades along the bottom edge of the panel
        int grassLight = 0xFF6CC44A, grassDark = 0xFF3E7A2A;
        // Outline alpha swings between 60 and 160.
        g.outline(x, y, pw, ph, Palette.withAlpha(0x7BC74D, (int) (110 + 50 * Math.sin(t / 700.0))));
        // One blade every 2 pixels; height is 2 to 6 pixels, and the sine makes the tip lean −1, 0
        // or 1 pixel.
        for (int bx = x; bx < x + pw; bx += 2) {
            int shift = (int) Math.round(Math.sin(t / 600.0 + bx * 0.15));
            int bladeHeight = 2 + (int) (hashUnit(bx, 11) * 5);
            drawLine(g, bx, y + ph - 1, bx + shift, y + ph - 1 - bladeHeight,
                    hashUnit(bx, 12) > 0.5 ? grassLight : grassDark);
        }
        drawParticles(g, w, h, 12, 21, false,
                new int[]{0x6CC44A, 0x3E7A2A, 0xE0A030}, 2, 9000);
        // clouds drifting at 2 different heights
        for (int c = 0; c < 2; c++) {
            // Two clouds with 11 s and 15 s periods and a 5 s offset; the second is mirrored so it
            // crosses right to left, and both are drawn at scale 2.
            long period = 11000 + c * 4000;
            long off = (t + c * 5000L) % period;
            double progress = off / (double) period;
            int cx = (int) (-20 + progress * (w + 40));
            if (c == 1) cx = w - cx;
            int cy = (int) (h * 0.2 + c * 40 + Math.sin(progress * Math.PI * 10) * 14);
            drawPixelArt(g, (t / 130 + c) % 2 == 0 ? OVERWORLD_CLOUD : OVERWORLD_CLOUD_ALT,
                    cx, cy, 2, 240);
        }
    }

    // ── Nether ─────────────────────────────────────────────────────────────

    private static void drawNetherSky(GuiGraphicsExtractor g, int w, int h) {
        long t = System.currentTimeMillis();
        g.fill(0, 0, w, h, 0x30300404); // 2D fog veil
        // lava gradient at the floor
        int lavaH = 24;
        for (int b = 0; b < lavaH; b++) {
            // Alpha rises by about 2.2 per row toward the bottom, reaching about 50 on the last of
            // the 24 rows, with ±6 of flicker per row.
            int alpha = (int) (b * 2.2 + 6 * Math.sin(t / 300.0 + b));
            g.fill(0, h - lavaH + b, w, h - lavaH + b + 1, Palette.withAlpha(0xFF4A10, alpha));
        }
        // ghast drifting in the far back (low alpha = parallax)
        long period = 24000;
        long off = t % period;
        // The ghast crosses from 1.1w to −0.2w every 24 s, at scale 3 and alpha 90.
        int gx = (int) (w * 1.1 - (off / (double) period) * (w * 1.3));
        int gy = (int) (h * 0.22 + Math.sin(t / 1500.0) * 10);
        drawPixelArt(g, NETHER_GHAST, gx, gy, 3, 90);
        // ash particles rising like sparks
        drawParticles(g, w, h, 18, 31, true,
                new int[]{0xFF6A1A, 0xFFB040, 0x8A8A8A}, 1, 6000);
    }

    private static void drawNetherBorder(GuiGraphicsExtractor g, int w, int h, int x, int y, int pw, int ph) {
        long t = System.currentTimeMillis();
        // The inner outline pulses fast between alpha 50 and 210, and a fainter one sits one pixel
        // outside it at alpha 10 to 70.
        g.outline(x, y, pw, ph, Palette.withAlpha(0xFF3A10, (int) (130 + 80 * Math.sin(t / 220.0))));
        g.outline(x - 1, y - 1, pw + 2, ph + 2, Palette.withAlpha(0xFF6A1A, (int) (40 + 30 * Math.sin(t / 300.0))));
        // lava drips falling from the top edge of the panel
        for (int i = 0; i < 6; i++) {
            // Drips stay 20 pixels in from each side of the panel, each with its own 3 to 7 s
            // cycle and start offset.
            int dx = x + 20 + (int) (hashUnit(i, 41) * (pw - 40));
            long dperiod = 3000 + (long) (hashUnit(i, 42) * 4000);
            long doff = (t + (long) (hashUnit(i, 43) * dperiod)) % dperiod;
            double phase = doff / (double) dperiod;
            // In the first half-cycle a drip grows from 1 to 5 pixels below the top edge. In the
            // second half a 3-pixel droplet falls 40 pixels from y + 6 while its alpha drops from
            // 255 to 0.
            if (phase < 0.5) {
                g.fill(dx, y, dx + 2, y + 1 + (int) (phase * 2 * 5), 0xFFFF6A1A);
            } else {
                int dy = y + 6 + (int) ((phase - 0.5) * 2 * 40);
                g.fill(dx, dy, dx + 2, dy + 3, Palette.withAlpha(0xFFB040, (int) (255 * (1 - (phase - 0.5) * 2))));
            }
        }
        drawParticles(g, w, h, 10, 33, true, new int[]{0xFFD060, 0xFF6A1A}, 2, 4500);
    }

    // ── The End ────────────────────────────────────────────────────────────

    private static void drawEndSky(GuiGraphicsExtractor g, int w, int h) {
        long t = System.currentTimeMillis();
        g.fill(0, 0, w, h, 0x30140028);
        // twinkling starfield
        for (int s = 0; s < 40; s++) {
            // The 40 stars keep fixed positions in the top 80% of the screen and twinkle between
            // alpha 40 and 240.
            double period = 300 + hashUnit(s, 51) * 900;
            double on = 0.5 + 0.5 * Math.sin(t / period + s);
            int sx = (int) (hashUnit(s, 52) * w);
            int sy = (int) (hashUnit(s, 53) * h * 0.8);
            g.fill(sx, sy, sx + 1, sy + 1, Palette.withAlpha(0xF4EEFF, (int) (40 + on * 200)));
        }
        // pale strip at the bottom
        g.fill(0, h - 10, w, h, 0x50DBD6A0);
        drawParticles(g, w, h, 22, 55, true, new int[]{0xC77DFF, 0x9B4DFF, 0xE6B8FF}, 1, 5000);
    }

    private static void drawEndBorder(GuiGraphicsExtractor g, int w, int h, int x, int y, int pw, int ph) {
        long t = System.currentTimeMillis();
        g.outline(x, y, pw, ph, Palette.withAlpha(0xC77DFF, (int) (110 + 70 * Math.sin(t / 400.0))));
        // End ship drifting across the top
        long period = 20000;
        long off = t % period;
        // The ship shows for the first 7 s of each 20 s cycle, flying right to left from w + 30 to
        // −30 at scale 3.
        if (off < 7000) {
            double p = off / 7000.0;
            int sx = (int) (w + 30 - p * (w + 60));
            int sy = (int) (20 + Math.sin(p * Math.PI * 3) * 10);
            drawPixelArt(g, (t / 170) % 2 == 0 ? END_SHIP : END_SHIP_ALT, sx, sy, 3, 255);
        }
        drawParticles(g, w, h, 10, 57, true, new int[]{0xE6B8FF, 0xC77DFF}, 2, 3800);
    }

    // ── Heavens ────────────────────────────────────────────────────────────

    private static void drawHeavensSky(GuiGraphicsExtractor g, int w, int h) {
        long t = System.currentTimeMillis();
        g.fill(0, 0, w, h, 0x2A3A5A8A); // subtle sky tint
        // soft glow bands at the top centre (low alpha, parallax against the rest of the stack)
        for (int d = 0; d < 6; d++) {
            // Six nested rectangles are centred at the top with half-widths 40 to 150, their upper
            // half above the screen; their low alphas add up where they overlap.
            int r = 40 + d * 22;
            g.fill(w / 2 - r, -r / 2, w / 2 + r, r / 2,
                    Palette.withAlpha(0xFFF2C0, (int) (10 + 3 * Math.sin(t / 900.0 + d))));
        }
        // large faint silhouettes gliding on the back layer
        for (int p = 0; p < 5; p++) {
            // Speeds rise from 0.008 to 0.020 pixels per ms. Each bird wraps across w + 60 pixels,
            // starting 60 left of the edge, with a fixed hashed phase and a height between 0.08h
            // and 0.83h.
            double speed = 0.008 + p * 0.003;
            int travel = w + 60;
            int px = (int) (((t * speed) + hashUnit(p, 61) * w) % travel) - 60;
            int py = (int) (h * 0.08 + hashUnit(p, 62) * h * 0.75);
            drawPixelArt(g, HEAVENS_BIRD, px, py, 4, 34);
        }
    }

    private static void drawHeavensBorder(GuiGraphicsExtractor g, int w, int h, int x, int y, int pw, int ph) {
        long t = System.currentTimeMillis();
        g.outline(x, y, pw, ph, Palette.withAlpha(0xF2CF5B, (int) (100 + 60 * Math.sin(t / 650.0))));
        // constellations: random static stars that switch on/off
        for (int s = 0; s < 18; s++) {
            // Stars show only while the sine is at least 0.3, drawn as a 3×3 plus sign with alpha
            // up to 230.
            double period = 250 + hashUnit(s, 71) * 600;
            double on = Math.sin(t / period + s * 2);
            if (on < 0.3) continue;
            int sx = (int) (hashUnit(s, 72) * w);
            int sy = (int) (hashUnit(s, 73) * h);
            int a = (int) (on * 230);
            g.fill(sx, sy - 1, sx + 1, sy + 2, Palette.withAlpha(0xFFE68A, a));
            g.fill(sx - 1, sy, sx + 2, sy + 1, Palette.withAlpha(0xFFE68A, a));
        }
        // sprite drifting down near the right side
        long period = 14000;
        // The sprite falls from 12 above the top to 12 below the bottom every 14 s, swaying ±18
        // pixels around 0.85w with three sways per fall, at scale 2.
        double p = (t % period) / (double) period;
        int sx = (int) (w * 0.85 + Math.sin(p * Math.PI * 6) * 18);
        int sy = (int) (-12 + p * (h + 24));
        drawPixelArt(g, HEAVENS_SPRITE, sx, sy, 2, 235);
    }
}
