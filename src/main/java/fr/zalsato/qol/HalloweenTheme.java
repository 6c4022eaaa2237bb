/*
 * Seasonal Halloween theming for the client GUI. Date checks decide when the theme may be offered,
 * a chat announcement records itself in the config so it shows once per event year, and a toggle
 * switches the palette on or off, falling back to a non-event theme. The drawing methods paint
 * animated decorations using only fill and outline calls: pixel-art grids whose characters map to
 * colours, a line routine for cobwebs, and positions computed from System.currentTimeMillis on
 * every frame. Nothing about the animations is stored between frames. Sounds play only while
 * config.eventSound is set.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.core.QolConfig;

import java.time.LocalDate;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public final class HalloweenTheme {
    private HalloweenTheme() {}

    /** Saisonnier : la décoration n'apparaît qu'en octobre et novembre (l'horloge de la machine). */
    public static boolean isHalloweenSeason() {
        java.time.LocalDate today = java.time.LocalDate.now();
        return today.getMonthValue() == 10 || today.getMonthValue() == 11;
    }

    /** Fenêtre de l'événement (29 oct → 30 nov). */
    public static boolean isLateHalloweenSeason() {
        // Narrower than isHalloweenSeason: 28 October gives false, 29 October and every day of
        // November give true, and 1 December gives false.
        java.time.LocalDate today = java.time.LocalDate.now();
        return (today.getMonthValue() == 10 && today.getDayOfMonth() >= 29) || today.getMonthValue() == 11;
    }

    public static String halloweenEventId() {
        // Keyed by the current year, so both the announcement marker and the per-event opt-out
        // start over each new year.
        return "halloween-" + java.time.LocalDate.now().getYear();
    }

    public static boolean isHalloweenTheme() {
        return Palette.activeTheme() == Palette.HALLOWEEN;
    }

    /** Une seule fois par année d'événement : annonce le thème Halloween et propose de garder son thème. */
    public static void announceHalloweenTheme() {
        // Leaves without a message outside the late window, when event themes are disabled, when
        // the player opted out of this year's event, or when this year's id is already stored as
        // announced.
        QolConfig config = ModuleRegistry.config;
        if (!isLateHalloweenSeason() || !config.eventThemes
                || Palette.isEventOptedOut(halloweenEventId())
                || halloweenEventId().equals(config.eventAnnounced)) {
            return;
        }
        if (Palette.activeTheme() != Palette.HALLOWEEN) {
            return; // thème perso activé par le joueur : on ne dérange pas
        }
        // Saving the id before sending makes the eventAnnounced check above skip every later call
        // in the same year.
        config.eventAnnounced = halloweenEventId();
        config.save();
        // The underlined part runs the /qol halloween off command when clicked and explains itself
        // on hover.
        ModuleRegistry.sendMessage(Component.literal("☠ Le thème Halloween est activé jusqu'au 30 novembre. ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("[Garder mon thème]").withStyle(style -> style.withColor(ChatFormatting.AQUA).withUnderlined(true)
                        .withClickEvent(new ClickEvent.RunCommand("/qol halloween off"))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal("Revenir à ton thème habituel (rechangeable dans hub > Réglages)")))))
        );
    }

    /**
     * Turning the theme on outside October and November only prints a grey notice and leaves the
     * palette unchanged.
     */
    public static void setHalloweenTheme(boolean enable) {
        if (enable) {
            if (!isHalloweenSeason()) {
                ModuleRegistry.sendMessage(Component.literal("Le thème Halloween n'est disponible qu'en octobre et en novembre.").withStyle(ChatFormatting.GRAY));
                return;
            }
            Palette.apply(Palette.HALLOWEEN);
            ModuleRegistry.sendMessage(Component.literal("☠ Thème Halloween activé.").withStyle(ChatFormatting.GOLD));
        } else {
            // If the saved theme is missing or is Halloween itself, the theme saved before the
            // event is used. Otherwise the saved theme is kept.
            String previous = (ModuleRegistry.config.theme == null || ModuleRegistry.config.theme.equals("halloween"))
                    ? ModuleRegistry.config.themeBeforeEvent
                    : ModuleRegistry.config.theme;
            Palette palette = Palette.byId(previous);
            // Event themes are never restored from here; they fall back to ZALSATO so that
            // turning Halloween off cannot land on another event theme.
            if (palette.isEventTheme()) {
                palette = Palette.ZALSATO;
            }
            Palette.apply(palette);
            ModuleRegistry.sendMessage(Component.literal("Thème « " + palette.displayName + " » remis.").withStyle(ChatFormatting.GRAY));
        }
    }

    public static void playEventChime() {
        if (!ModuleRegistry.config.eventSound) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        client.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.WOODEN_DOOR_OPEN, 0.55F, 0.7F));
        client.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BELL_BLOCK, 0.5F, 0.25F));
    }

    public static void playWitchSound() {
        if (!ModuleRegistry.config.eventSound) {
            return;
        }
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.WITCH_CELEBRATE, 0.75F, 0.6F));
    }

    /**
     * Grid for drawPixelArt: each character is one pixel whose colour comes from pixelColor, and
     * '.' leaves the spot empty. The pumpkin is 10 by 10, each bat frame 9 by 5, the spider 9 by 7
     * and the ghost 9 by 10.
     */
    private static final String[] pumpkinArt = {
            "....gg....",
            "....g.....",
            ".oOOoOOOo.",
            "oOOOoOOOOo",
            "oOyyOOyyOo",
            "oOyOOOOyOo",
            "oOOOOOOOOo",
            "oyOyyyyOyo",
            "oOyOyyOyOo",
            ".oOOoOOOo."
    };

    private static final String[] batFlapUpArt = {
            "b.......b",
            "bb..b.bbb",
            "bbbbrbrbb",
            ".bbbbbbb.",
            "....b...."
    };

    private static final String[] batFlapDownArt = {
            "...b.b...",
            "..brbrb..",
            ".bbbbbbb.",
            "bb.bbb.bb",
            "b...b...b"
    };

    private static final String[] spiderArt = {
            "l.l...l.l",
            ".l.sss.l.",
            "l.sssss.l",
            ".lsrsrsl.",
            "l.sssss.l",
            ".l.sss.l.",
            "l.......l"
    };

    private static final String[] ghostArt = {
            "..wwwww..",
            ".wwwwwwww",
            "wwwwwwwww",
            "wwkwwwkww",
            "wwkwwwkww",
            "wwwwwwwww",
            "wwwkkkwww",
            "wwwwwwwww",
            "wwwwwwwww",
            "w.ww.ww.w"
    };

    /**
     * Returns 0 for unknown codes, which drawPixelArt treats as "skip". The 'y' case blends two
     * ARGB colours by flicker and then strips the alpha byte so the shared alpha is applied like
     * every other code.
     */
    private static int pixelColor(char code, float flicker, int alpha) {
        int color = switch (code) {
            case 'o' -> 0xB8430C;
            case 'O' -> 0xFF7A1A;
            // La lanterne « s'allume » : elle côtoie le jaune doré à chaque lueur.
            case 'y' -> Palette.mix(0xFF9A2A00, 0xFFFFE680, flicker) & 0xFFFFFF;
            case 'g' -> 0x4F7A2A;
            case 'r' -> 0xFF3030;
            case 'w' -> 0xEDEAF2;
            case 'k' -> 0x201828;
            case 'b' -> 0x1A0F1F;
            case 's' -> 0x151018;
            case 'l' -> 0x2A2230;
            default -> -1;
        };
        return color < 0 ? 0 : Palette.withAlpha(color, alpha);
    }

    // La silhouette est sculptée à la main en pixels, puis dessinée à l'échelle demandée.
    private static void drawPixelArt(GuiGraphicsExtractor g, String[] art, int x, int y, int scale, float flicker, int alpha) {
        for (int row = 0; row < art.length; row++) {
            String line = art[row];
            for (int column = 0; column < line.length(); column++) {
                char code = line.charAt(column);
                if (code == '.') {
                    continue;
                }
                int color = pixelColor(code, flicker, alpha);
                if (color == 0) {
                    continue;
                }
                g.fill(x + column * scale, y + row * scale, x + (column + 1) * scale, y + (row + 1) * scale, color);
            }
        }
    }

    // Une lueur « vivante » : deux sinusoïdes aux rythmes décalés, bornées à 0..1.
    private static float flickerPulse(long now, int seed) {
        // The sum spans 0.3 to 1.0 before the clamp. The seed shifts both phases, so pumpkins with
        // different seeds do not pulse in step.
        return (float) Math.clamp(0.65 + 0.2 * Math.sin(now / 90.0 + seed) + 0.15 * Math.sin(now / 37.0 + seed * 3.1), 0.0, 1.0);
    }

    /**
     * glowAlpha follows flicker: 0.3 gives 55 and 1.0 gives 90. The two halo rectangles are filled
     * first at a third and a half of that alpha, so the pumpkin art covers their centre.
     */
    public static void drawPumpkin(GuiGraphicsExtractor g, int x, int y, int scale, int seed) {
        float flicker = flickerPulse(System.currentTimeMillis(), seed);
        int glowAlpha = Math.round(40 + 50 * flicker);
        g.fill(x - 2 * scale, y + scale, x + 12 * scale, y + 11 * scale, Palette.withAlpha(0xFF7A1A, glowAlpha / 3));
        g.fill(x - 1 * scale, y + 2 * scale, x + 11 * scale, y + 10 * scale, Palette.withAlpha(0xFF9A2A, glowAlpha / 2));
        drawPixelArt(g, pumpkinArt, x, y, scale, flicker, 0xFF);
    }

    // Éventail de toile d'araignée : des rayons reliés par des anneaux.
    private static void drawCobwebFan(GuiGraphicsExtractor g, int x, int y, int dx, int dy, int radius, int alpha) {
        int color = Palette.withAlpha(0xD8D4E0, alpha);
        int ribs = 5;
        int[][] endpoints = new int[ribs][];
        for (int i = 0; i < ribs; i++) {
            double angle = Math.toRadians(90.0 * i / (ribs - 1));
            endpoints[i] = new int[] {(int) Math.round(radius * Math.cos(angle)), (int) Math.round(radius * Math.sin(angle))};
            drawLine(g, x, y, x + dx * endpoints[i][0], y + dy * endpoints[i][1], color);
        }
        for (int ring = 1; ring <= 4; ring++) {
            // Rings sit at 1/4.4 through 4/4.4 of the rib length, about 0.23 to 0.91, so the outer
            // ring stays inside the rib ends.
            double t = ring / 4.4;
            for (int i = 0; i + 1 < ribs; i++) {
                int x1 = x + dx * (int) Math.round(endpoints[i][0] * t);
                int y1 = y + dy * (int) Math.round(endpoints[i][1] * t);
                int x2 = x + dx * (int) Math.round(endpoints[i + 1][0] * t);
                int y2 = y + dy * (int) Math.round(endpoints[i + 1][1] * t);
                // Un léger repli vers l'angle donne la toile vivante plutôt que géométrique.
                int midX = (x1 + x2) / 2 - dx * 2;
                int midY = (y1 + y2) / 2 - dy * 2;
                drawLine(g, x1, y1, midX, midY, color);
                drawLine(g, midX, midY, x2, y2, color);
            }
        }
    }

    /**
     * Integer Bresenham stepping that covers every direction through the signs sx and sy, with dy
     * kept negative. Each pixel is a 1 by 1 fill. The loop cap means a line longer than 400 pixels
     * stops short of its end.
     */
    private static void drawLine(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int error = dx + dy;
        for (int step = 0; step < 400; step++) {
            g.fill(x0, y0, x0 + 1, y0 + 1, color);
            if (x0 == x1 && y0 == y1) {
                break;
            }
            int twoError = 2 * error;
            if (twoError >= dy) {
                error += dy;
                x0 += sx;
            }
            if (twoError <= dx) {
                error += dx;
                y0 += sy;
            }
        }
    }

    private static void drawBat(GuiGraphicsExtractor g, int x, int y, int scale, long now, int alpha) {
        // Swaps between the two wing frames every 110 ms. A flicker of 0 is harmless because
        // neither bat grid uses 'y'.
        drawPixelArt(g, (now / 110) % 2 == 0 ? batFlapUpArt : batFlapDownArt, x, y, scale, 0, alpha);
    }

    /**
     * Full-screen tint, drifting clouds and rising sparks, all positioned from the clock with no
     * stored state.
     */
    public static void drawSkyBackdrop(GuiGraphicsExtractor g, int screenWidth, int screenHeight) {
        long now = System.currentTimeMillis();
        g.fill(0, 0, screenWidth, screenHeight, 0x400A0010); // voile sombre
        // Nuages bas qui dérivent, un sur deux dans l'autre sens.
        for (int i = 0; i < 6; i++) {
            int cloudWidth = 160 + i * 30;
            double travel = now * (0.012 + i * 0.004) + i * 137;
            // Wrapping over screenWidth plus cloudWidth and subtracting cloudWidth lets each cloud
            // enter fully from off-screen at the left edge. Odd clouds are mirrored afterwards.
            int px = (int) (travel % (screenWidth + cloudWidth)) - cloudWidth;
            if (i % 2 == 1) {
                px = screenWidth - px - cloudWidth; // les suivants voguent vers la gauche.
            }
            // i % 3 puts the clouds on three rows 12 pixels apart, and the sine adds a bob of up
            // to 3 pixels.
            int py = screenHeight - 26 - i % 3 * 12 + (int) Math.round(Math.sin(now / 900.0 + i) * 3.0);
            g.fill(px, py, px + cloudWidth, py + 14, 0x16C8C0D8);
            g.fill(px + 20, py + 4, px + cloudWidth - 20, py + 10, 0x12E0D8F0);
        }
        // Des particules qui montent doucement du sol
        for (int i = 0; i < 14; i++) {
            // Each spark has its own period, and the offset staggers their starts. For i = 0, 2600
            // ms into the 5200 ms period, progress is 0.5, the spark sits 37.5% of the height
            // above the bottom, and its alpha is 100.
            long riseTime = 5200 + i * 310L;
            double progress = ((double) ((now + i * 977L) % riseTime)) / riseTime;
            // Multiples of 0.618 of the width spread the sparks across the screen, with a small
            // sideways sway of up to 10 pixels.
            int px = (int) ((i * 0.618 * screenWidth + Math.sin(progress * 6 + i) * 10) % screenWidth);
            int py = (int) (screenHeight - progress * screenHeight * 0.75);
            int color = i % 3 == 0 ? 0xFFD060 : 0xFF6A1A;
            g.fill(px, py, px + 1, py + 1, Palette.withAlpha(color, (int) (200 * (1.0 - progress))));
        }
    }

    public static void drawThemedPanel(GuiGraphicsExtractor g, Font textRenderer, int screenWidth, int screenHeight, int left, int top, int width, int height) {
        long now = System.currentTimeMillis();
        // The border alpha swings between 40 and 180.
        int pulse = (int) (110 + 70 * Math.sin(now / 260.0));
        g.outline(left, top, width, height, Palette.withAlpha(0xFF7A1A, pulse)); // cadre orange pulsant
        // Toiles d'araignée aux deux coins hauts de l'écran et au coin bas droit du panneau.
        drawCobwebFan(g, 0, 0, 1, 1, 46, 0x78);
        drawCobwebFan(g, screenWidth - 1, 0, -1, 1, 46, 0x78);
        drawCobwebFan(g, left + width - 2, top + height - 2, -1, -1, 22, 0x46);
        // Citrouilles qui veillent au pied du cadre
        drawPumpkin(g, left - 8, top + height - 14, 2, 1);
        drawPumpkin(g, left + width - 14, top + height - 14, 2, 7);
        // Une silhouette descend au bout d'un fil à intervalles réguliers, près du panneau, puis remonte.
        long cycle = 9000;
        double t = (now % cycle) / (double) cycle;
        // The triangle wave climbs from 0 to 1 and back once per 9 s cycle, and the smoothstep
        // eases both ends. For example, t = 0.25 and t = 0.75 both give progress 0.5 and glide
        // 0.5.
        double progress = t < 0.5 ? t * 2 : (1 - t) * 2;
        double glide = progress * progress * (3 - 2 * progress); // accélération et ralentissement
        // The spider hangs to the right of the panel and drops to top + 90 when at least 24 pixels
        // are free there. Otherwise it hangs over the panel's right part and drops only to max(10,
        // top - 16).
        boolean rightSide = screenWidth - (left + width) >= 24;
        int spiderX = rightSide ? left + width + 6 : left + width - 60;
        int spiderY = (int) (2 + glide * ((rightSide ? top + 90 : Math.max(10, top - 16)) - 2));
        g.fill(spiderX + 8, 0, spiderX + 9, spiderY + 2, 0x90D8D4E0); // le fil qui la retient depuis le haut
        drawPixelArt(g, spiderArt, spiderX + 4, spiderY, 1, 0, 0xFF);
        // Un fantôme hantant les marges (jamais au-dessus du panneau)
        if (left >= 26) {
            int ghostX = left / 2 - 9 + (int) Math.round(Math.sin(now / 1300.0) * 4);
            int ghostY = top + height / 3 + (int) Math.round(Math.sin(now / 700.0) * 6);
            int ghostAlpha = (int) (120 + 60 * Math.sin(now / 1100.0));
            drawPixelArt(g, ghostArt, ghostX, ghostY, 2, 0, ghostAlpha);
        }
        // Des chauves-souris qui traversent le ciel, plusieurs à la fois, à des rythmes différents
        for (int i = 0; i < 3; i++) {
            // The bats use cycles of 7000, 9300 and 11600 ms, and x runs from -30 to screenWidth +
            // 30 so each bat enters and leaves off-screen. Adding i * 50 to the time passed to
            // drawBat shifts each bat's wing phase.
            long batCycle = 7000 + i * 2300L;
            double batProgress = ((double) ((now + i * 3100L) % batCycle)) / batCycle;
            int batX = (int) (-30 + batProgress * (screenWidth + 60));
            if (i == 1) {
                batX = screenWidth - batX; // une autre vole de droite à gauche
            }
            int batY = 14 + i * 22 + (int) Math.round(Math.sin(batProgress * Math.PI * 6 + i) * 8);
            drawBat(g, batX, batY, 2, now + i * 50L, 235);
        }
    }

    /** Petite citrouille allumée, à l'échelle 1. */
    public static void drawPumpkinIcon(GuiGraphicsExtractor g, int x, int y) {
        drawPumpkin(g, x, y, 1, 3);
    }

    /** Cadre orange pulsant surmonté d'une petite citrouille. */
    public static void drawPumpkinFrame(GuiGraphicsExtractor g, int width, int height, int seed) {
        // The frame alpha swings between 20 and 120. The pumpkin drawn at width - 7, -4 overlaps
        // the frame's top-right corner.
        int pulse = (int) (70 + 50 * Math.sin(System.currentTimeMillis() / 420.0 + seed));
        g.outline(0, 0, width, height, Palette.withAlpha(0xFF7A1A, pulse));
        drawPumpkin(g, width - 7, -4, 1, seed);
    }

    /**
     * Une chauve-souris qui traverse l'écran de droite à gauche pendant 5 secondes,
     * toutes les 45 secondes.
     */
    public static void drawFlyingBat(GuiGraphicsExtractor g, int screenWidth) {
        long now = System.currentTimeMillis();
        long period = 45_000;
        long traversal = 5_000;
        // The bat is drawn only during the first 5000 ms of each 45000 ms period. At t = 2500 ms,
        // progress is 0.5 and x is screenWidth / 2. Overall x runs from screenWidth + 20 down to
        // -20, so the bat crosses from right to left.
        long t = now % period;
        if (t > traversal) {
            return;
        }
        double progress = (double) t / traversal;
        int x = (int) (screenWidth + 20 - progress * (screenWidth + 40));
        int y = 30 + (int) Math.round(Math.sin(progress * Math.PI * 5) * 6);
        drawBat(g, x, y, 1, now, 200);
    }
}
