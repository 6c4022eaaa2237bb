package fr.zalsato.qol;

import fr.zalsato.qol.core.QolConfig;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * HUD panel for the music being played: album art on the left, then title, artist · app and the
 * clickable controls ⏮ ⏯ ⏭.
 */
public final class MusicHud implements HudElement {
    private static final int ART = 28;
    private static final String PREV = "⏮", NEXT = "⏭"; // previous / next track symbols

    /** Spaces at least 32 px wide, leaving room for the album art on the left of each line. */
    private static String padding(Font font) {
        StringBuilder sb = new StringBuilder();
        while (font.width(sb.toString()) < 32) sb.append(' ');
        return sb.toString();
    }

    // cuts the text to at most max pixels, ending with an ellipsis
    private static String ellipsize(Font f, String s, int max) {
        if (f.width(s) <= max) return s;
        // The ellipsis width is taken off the budget first, so the cut text plus "…" still fits
        // within max pixels.
        return f.plainSubstrByWidth(s, max - f.width("…")).stripTrailing() + "…";
    }

    private static String playPauseIcon() {
        return MusicDisplay.getState() == MusicDisplay.PlaybackState.PLAYING ? "⏸" : "▶";
    }

    /** Controls line: padding, then ⏮, play/pause and ⏭ separated by three spaces. */
    private static String controlsLine(Font f) {
        return padding(f) + PREV + "   " + playPauseIcon() + "   " + NEXT;
    }

    public static List<InfoPanel.Line> buildLines(boolean preview) {
        List<InfoPanel.Line> lines = new ArrayList<>();
        Font f = Minecraft.getInstance().font;

        MusicDisplay.PlaybackState state = MusicDisplay.getState();
        boolean active = state == MusicDisplay.PlaybackState.PLAYING
                || state == MusicDisplay.PlaybackState.PAUSED;
        // With no music playing or paused, an empty list is returned unless a preview is asked
        // for, which uses the sample text below.
        if (!(active || preview)) return lines;

        // Leading space, shared by all lines.
        String sp = padding(f);
        String title = active ? MusicDisplay.title() : "Titre de la musique";
        String artist = active ? MusicDisplay.artist() : "Artiste";
        String app = active ? MusicDisplay.app() : "Spotify";

        // Line 1: title, white and bold.
        lines.add(InfoPanel.Line.of(Component.literal(sp + ellipsize(f, title, 150))
                .withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD)));

        // Line 2: artist + media app (greyed).
        MutableComponent row2 = Component.literal(sp + ellipsize(f, artist, 110)).withStyle(ChatFormatting.GRAY);
        // The " · app" suffix is left out when the app name is empty, so no lone separator is
        // shown.
        if (!app.isEmpty())
            row2.append(Component.literal(" · " + app).withStyle(ChatFormatting.DARK_GRAY));
        lines.add(InfoPanel.Line.of(row2));

        // Line 3: clickable controls.
        lines.add(InfoPanel.Line.of(Component.literal(controlsLine(f)).withStyle(ChatFormatting.AQUA)));

        return lines;
    }

    public static QolConfig.PanelLayout defaultLayout() {
        // These are the defaults used when no saved layout exists; the width of 150 matches the
        // title ellipsis limit.
        return new QolConfig.PanelLayout(true, 1f, 150, 1, 0, 4, 64);
    }

    /**
     * Screen position of the music panel, or {@code null} if the panel is missing, the module is
     * disabled or restricted, or the panel is set invisible.
     */
    private static HudManager.PlacedPanel panelStateAt(int sw, int sh) {
        InfoPanel p = HudManager.getPanel("music");
        if (p == null || !ModuleRegistry.isEnabled("music") || Filters.isRestricted("music")) return null;
        if (!HudManager.layoutOf("music").visible) return null;
        // Each of these checks returns null, so both rendering and click handling turn off
        // together.
        return HudManager.place(p, false, sw, sh);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker tickCounter) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn without a player or while the HUD is hidden.
        if (mc.player == null || mc.gui.hud.isHidden()) return;
        // not drawn while the HUD editor is open
        if (mc.gui.screen() instanceof HudEditorScreen) return;

        HudManager.PlacedPanel placed = panelStateAt(g.guiWidth(), g.guiHeight());
        if (placed == null) return;
        renderPanel(g, placed, HudManager.layoutOf("music").scale);
    }

    /** Draws the album art square, or a placeholder with a note symbol when there is no art. */
    public static void renderPanel(GuiGraphicsExtractor g, HudManager.PlacedPanel pp, float s) {
        // The push and pop pair keeps the translate and scale local to this panel.
        g.pose().pushMatrix();
        g.pose().translate(pp.x(), pp.y());
        g.pose().scale(s, s);

        final int x = 4, y = 4;

        if (MusicDisplay.hasArt())
            g.blit(RenderPipelines.GUI_TEXTURED, MusicDisplay.MUSIC_ART, x, y, 0.0F, 0.0F, ART, ART, ART, ART);
        else {
            g.fill(x, y, x + ART, y + ART, 0xFF28252B);
            g.centeredText(Minecraft.getInstance().font, Component.literal("♪"), x + ART / 2, y + ART / 2 - 4, 0xFFFF5714);
        }

        g.pose().popMatrix();
    }

    /** Makes the ⏮ ⏯ ⏭ controls clickable while the chat screen is open. */
    public static void registerListeners() {
        ScreenEvents.AFTER_INIT.register((mc, screen, sw, sh) -> {
            // The click listener is attached only to chat screens, because that is when the mouse
            // cursor is free to click the panel.
            if (!(screen instanceof ChatScreen)) return;
            ScreenMouseEvents.allowMouseClick(screen).register((scr, e) -> {
                // Other mouse buttons pass through unchanged.
                if (e.button() != 0) return true; // left button only
                // The click test works in unscaled panel space, so the offset from the panel
                // origin is divided by the layout scale before comparing it with the text widths.
                HudManager.PlacedPanel pp = panelStateAt(scr.width, scr.height);
                if (pp == null) return true;
                float s = HudManager.layoutOf("music").scale;
                double rx = (e.x() - pp.x()) / s, ry = (e.y() - pp.y()) / s;
                // controls row: third line of the panel
                final int GAP = 3, cY = 24;
                // Only clicks between 22 and 34 px, in panel units, reach the buttons; anything
                // above or below passes through to the chat screen.
                if (ry < cY - 2 || ry > cY + 10) return true;

                Font f = mc.font;
                // This must match the drawing: the text starts at the 4 px inset plus the padding
                // width, so changing padding() or the inset moves both together.
                int sx = 4 + f.width(padding(f));
                // left edges of the play/pause and next symbols
                int x1 = sx + f.width(PREV + "   ");
                // The play/pause width is measured from the current icon, which is the same one
                // the controls line draws.
                int x2 = x1 + f.width(playPauseIcon() + "   ");

                boolean hit = true;
                // Each hit zone widens the symbol by 3 px on both sides; zones are tested left to
                // right, so where two overlap the earlier control wins.
                if (rx >= sx - GAP && rx < sx + f.width(PREV) + GAP) MusicDisplay.previousTrack();
                else if (rx >= x1 - GAP && rx < x1 + f.width(playPauseIcon()) + GAP)
                    MusicDisplay.togglePlayback();
                else if (rx >= x2 - GAP && rx < x2 + f.width(NEXT) + GAP) MusicDisplay.nextTrack();
                else hit = false;
                // Returning false consumes the click so the chat screen does not also handle it; a
                // miss lets it through.
                return !hit;
            });
        });
    }
}
