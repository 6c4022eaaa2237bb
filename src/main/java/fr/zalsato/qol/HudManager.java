package fr.zalsato.qol;

import fr.zalsato.qol.core.QolConfig;
import fr.zalsato.qol.features.GuildStats;
import fr.zalsato.qol.features.IdleMine;
import fr.zalsato.qol.features.Tcg;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * HUD unifié : <b>panneaux d'info</b> enregistrés par les modules + <b>widgets indépendants</b>, dispositions
 * nommées (profils), bandeau de titre et sous-titres d'écran.
 */
public final class HudManager implements HudElement {

    // ---- Registres ----
    private static final Map<String, InfoPanel> panels = new LinkedHashMap<>();
    private static final Map<String, Widget> widgets = new LinkedHashMap<>();
    /** Nom des 3 profils de base (créés si aucun profil n'existe). */
    public static final String[] defaultProfiles = { "Minage", "Commerce", "Vidéo" };

    /** Enregistre un panneau d'info. */
    public static void register(InfoPanel panel) {
        panels.put(panel.id, panel);
    }

    /** Enregistre un widget, clé stable pour sa config. */
    public static void registerWidget(String key, Widget widget) {
        widgets.put(key, widget);
    }

    public static List<InfoPanel> getPanels() {
        return new ArrayList<>(panels.values());
    }

    public static Map<String, Widget> getWidgets() {
        return widgets;
    }

    public static InfoPanel getPanel(String title) {
        return panels.get(title);
    }

    // ---- Profils (disposition nommée du HUD) ----

    /**
     * Layouts du profil ACTIF (mutable, vivant). Au 1er accès, crée les 3 profils vides (Minage/Commerce/
     * Vidéo). Ne sauvegarde pas (mutations internes) ; les actions de profil sauvegardent.
     */
    public static Map<String, QolConfig.PanelLayout> activeLayouts() {
        QolConfig config = ModuleRegistry.config;
        if (config.profiles.isEmpty()) {
            for (String name : defaultProfiles) {
                config.profiles.put(name, new LinkedHashMap<>());
            }
        }
        // The profile map is returned live, so callers that write into it (layoutOf, resetLayout)
        // change the active profile directly.
        Map<String, QolConfig.PanelLayout> layouts = config.profiles.get(config.activeProfile);
        if (layouts == null) {
            // Profil actif inexistant → repli sur le 1er dispo, SANS l'écraser.
            config.activeProfile = config.profiles.keySet().iterator().next();
            layouts = config.profiles.get(config.activeProfile);
        }
        return layouts;
    }

    /** Layout d'un panel dans le profil ACTIF (crée par défaut à la volée si absent). */
    public static QolConfig.PanelLayout layoutOf(String title) {
        Map<String, QolConfig.PanelLayout> layouts = activeLayouts();
        QolConfig.PanelLayout pl = layouts.get(title);
        if (pl == null) {
            InfoPanel panel = panels.get(title);
            // The registered default is copied so that drags in one profile never change the
            // panel's default or other profiles. An unknown title still gets a fresh layout, which
            // is stored under that title.
            pl = panel != null ? panel.layout.copy() : new QolConfig.PanelLayout();
            layouts.put(title, pl);
        }
        return pl;
    }

    public static List<String> profileNames() {
        // Called for its side effect of seeding the default profiles before reading the keys.
        activeLayouts();
        return new ArrayList<>(ModuleRegistry.config.profiles.keySet());
    }

    public static void switchProfile(String name) {
        if (!ModuleRegistry.config.profiles.containsKey(name)) return;
        ModuleRegistry.config.activeProfile = name;
        ModuleRegistry.config.save();
    }

    /** Cycle au profil suivant. */
    public static void cycleProfile() {
        List<String> profiles = profileNames();
        // An active name missing from the list gives indexOf -1, so the cycle wraps to index 0.
        switchProfile(profiles.get((profiles.indexOf(ModuleRegistry.config.activeProfile) + 1) % profiles.size()));
    }

    /** Enregistre la disposition COURANTE sous un nouveau nom de profil (le prend pour actif). */
    public static void saveProfileAs(String name) {
        Map<String, QolConfig.PanelLayout> copy = new LinkedHashMap<>();
        // Each layout is deep-copied, so the new profile and the one it was cloned from can
        // diverge without sharing objects.
        for (Map.Entry<String, QolConfig.PanelLayout> e : activeLayouts().entrySet()) copy.put(e.getKey(), e.getValue().copy());
        // An existing profile with the same name is overwritten.
        ModuleRegistry.config.profiles.put(name, copy);
        ModuleRegistry.config.activeProfile = name;
        ModuleRegistry.config.save();
    }

    /** Supprime un profil (refuse le tout dernier). Si actif → bascule sur un autre. */
    public static void deleteProfile(String name) {
        // Refuses whenever only one profile remains, even if name is not that profile, so the
        // profile map is never left empty.
        if (ModuleRegistry.config.profiles.size() <= 1) return;
        ModuleRegistry.config.profiles.remove(name);
        if (name.equals(ModuleRegistry.config.activeProfile)) ModuleRegistry.config.activeProfile = ModuleRegistry.config
                .profiles.keySet().iterator().next();
        ModuleRegistry.config.save();
    }

    /** Reset UN panel/widget à sa position par défaut (dans le profil actif). */
    public static void resetLayout(String title) {
        InfoPanel panel = panels.get(title);
        if (panel != null) activeLayouts().put(title, panel.layout.copy());
        // Widgets and panels share the key space; a key present in both registries resets both.
        Widget widget = widgets.get(title);
        if (widget != null) widget.reset();
        ModuleRegistry.config.save();
    }

    /** Reset TOUS les panels/widgets à leur position par défaut (dans le profil actif). */
    public static void resetAllLayouts() {
        // Clearing is enough for panels: layoutOf recreates each one from its registered default
        // on next access.
        activeLayouts().clear();
        for (Widget widget : widgets.values()) widget.reset();
        ModuleRegistry.config.save();
    }

    public static boolean isVisible(String title) {
        Widget widget = widgets.get(title);
        // Widgets keep their own visibility; only panels store it in the active profile's layout.
        if (widget != null) return widget.visible();
        return layoutOf(title).visible;
    }

    public static void setVisible(String title, boolean visible) {
        Widget widget = widgets.get(title);
        if (widget != null) widget.setVisible(visible);
        else layoutOf(title).visible = visible;
        ModuleRegistry.config.save();
    }

    public static void toggleVisible(String title) {
        setVisible(title, !isVisible(title));
    }

    // ---- Geometry ----

    /** @return {renderedX, renderedY, scaledW, scaledH} — ancré + échelle + clamp into the screen. */
    public static int[] computeBounds(QolConfig.PanelLayout pl, int w, int h, int sw, int sh) {
        // Scaled size is rounded, not truncated: a 101×40 panel at scale 1.5 gives 152×60. This
        // size drives both anchoring and clamping.
        int scaledW = Math.round(w * pl.scale);
        int scaledH = Math.round(h * pl.scale);
        int x = switch (pl.ax) {
            // Right anchor (ax=1): dx is the gap between the panel's right edge and the screen's
            // right edge, so a larger dx moves the panel left.
            case 1 -> sw - scaledW - pl.dx;
            // Center anchor (ax=2): dx shifts the panel from the centered position. Screen 320,
            // panel 100 gives x=110+dx.
            case 2 -> (sw - scaledW) / 2 + pl.dx;
            default -> pl.dx;
        };
        int y = switch (pl.ay) {
            // Bottom anchor (ay=1): dy is measured up from the bottom edge, like the right anchor.
            case 1 -> sh - scaledH - pl.dy;
            case 2 -> (sh - scaledH) / 2 + pl.dy;
            default -> pl.dy;
        };
        // Keep the panel inside the screen.
        x = Math.clamp(x, 0, Math.max(0, sw - scaledW));
        // The upper bound is floored at 0, so a panel larger than the screen is pinned to the
        // top-left corner instead of getting a negative coordinate.
        y = Math.clamp(y, 0, Math.max(0, sh - scaledH));
        return new int[] { x, y, scaledW, scaledH };
    }

    /**
     * Re-computes anchor+offsets from a raw X/Y position after a drag; magnetic snapping (≤6px) to the
     * horizontal center and to the right/bottom edges.
     */
    public static void applyDrag(QolConfig.PanelLayout pl, int rx, int ry, int scaledW, int scaledH, int sw, int sh) {
        // Snapping compares the panel center (cx) with the screen center. Snapping to the right or
        // bottom edge compares the panel's far edge with the screen edge.
        int cx = rx + scaledW / 2;
        int cy = ry + scaledH / 2;
        // Horizontal center snap wins over the right-edge snap. Screen 320 and panel 100 snap to
        // center for any rx from 104 to 116. There is no vertical center snap, so ay is only ever
        // 0 or 1 here.
        if (Math.abs(cx - sw / 2) <= 6) {
            pl.ax = 2;
            pl.dx = 0;
        } else if (sw - (rx + scaledW) <= 6) {
            pl.ax = 1;
            // dx stays the real gap of 0 to 6 px, not 0, so computeBounds with ax=1 reproduces the
            // dropped position exactly. A panel overshooting the edge gives a negative gap, which
            // computeBounds then clamps.
            pl.dx = sw - (rx + scaledW);
        } else {
            pl.ax = 0;
            pl.dx = rx;
        }
        if (sh - (ry + scaledH) <= 6) {
            pl.ay = 1;
            pl.dy = sh - (ry + scaledH);
        } else {
            pl.ay = 0;
            pl.dy = ry;
        }
    }

    public record PlacedPanel(InfoPanel panel, List<InfoPanel.Line> lines, int x, int y, int w, int h, int scaledW,
        int scaledH) {}

    /** Couleur de fond du HUD : NOIRE de base, teintée de la couleur primaire seulement si « HUD thématisé ». */
    public static int backgroundColor(int alpha) {
        return Palette.withAlpha(ModuleRegistry.config.themedHud ? Palette.activeTheme().primary : 0, alpha);
    }

    /**
     * Pure layout/data of a panel: lines + bounds from saved layout. Returns null when the panel has
     * no lines outside preview.
     */
    public static PlacedPanel place(InfoPanel panel, boolean preview, int sw, int sh) {
        Minecraft mc = Minecraft.getInstance();
        List<InfoPanel.Line> lines = panel.fetchLines(preview);
        if (lines.isEmpty()) {
            // Outside preview an empty panel is skipped entirely. In the editor a gray placeholder
            // line keeps it visible so it can still be placed.
            if (!preview) return null;
            lines = List
                .of(InfoPanel.Line.of(Component.literal(panel.name + " (vide pour l'instant)")
                    .withStyle(ChatFormatting.GRAY)));
        }
        int[] size = InfoPanel.measureSize(mc.font, lines);
        // Layout comes from the active profile, so switching profile moves every panel on the next
        // frame.
        int[] bounds = computeBounds(layoutOf(panel.id), size[0], size[1], sw, sh);
        return new PlacedPanel(panel, lines, bounds[0], bounds[1], size[0], size[1], bounds[2], bounds[3]);
    }

    /** Dessine un panel posé (fond + contour + bande latérale + lignes + painter) à alpha/échelle. */
    public static void drawPanel(GuiGraphicsExtractor graphics, PlacedPanel pp, int alpha, float scale) {
        Minecraft mc = Minecraft.getInstance();
        graphics.pose()
            .pushMatrix();
        // yOffsetSupplier ajoute un décalage vertical optionnel sans toucher au layout.
        graphics.pose()
            .translate(pp.x(), pp.y() + (pp.panel().yOffsetSupplier != null ? pp.panel().yOffsetSupplier.getAsInt() : 0));
        graphics.pose()
            .scale(scale, scale);
        if (!pp.panel().noBackground) graphics.fill(0, 0, pp.w(), pp.h(), backgroundColor(alpha));
        // These InfoPanel statics are read by renderLines, so they must be set before that call.
        // alpha is restored to 255 afterwards so later panels do not inherit this panel's value.
        InfoPanel.panelAlpha = alpha; // alpha du panel transmis au rendu des lignes
        if (ModuleRegistry.config.hudBorder && !pp.panel().noBackground) graphics.outline(0, 0, pp.w(), pp.h(),
            Palette.withAlpha(Palette.accentColor(), 200));
        if (pp.panel().accentColorSupplier != null) {
            try {
                // Only the low 24 bits of the supplied value are used as color, and the stripe is
                // always fully opaque.
                graphics.fill(0, 0, 2, pp.h(), 0xFF000000 | (pp.panel()
                    .accentColorSupplier.getAsInt() & 0xFFFFFF));
            } catch (Exception e) {
                ErrorReporter.report("Hud.drawPanel", e);
            }
        }
        boolean idle = "idle".equals(pp.panel().id);
        // "idle" and "guilde" take alpha from their features; any other panel uses its own
        // supplier or 255.
        InfoPanel.alpha = idle ? IdleMine.hudAlpha()
            : "guilde".equals(pp.panel().id) ? GuildStats.hudAlphaValue()
                : pp.panel().alphaSupplier != null ? pp.panel().alphaSupplier.getAsInt() : 255;
        InfoPanel.renderLines(graphics, mc, pp.lines(), pp.w());
        if (pp.panel().painter != null) {
            try {
                pp.panel()
                    .painter.paint(graphics, pp.w(), pp.h());
            } catch (Exception e) {
                ErrorReporter.report("Hud.drawPanel", e);
            }
        }
        InfoPanel.alpha = 255;
        // Runs after alpha is reset, so this extra drawing is not affected by the idle alpha.
        if (idle) IdleMine.drawHudIcons(graphics, pp.w(), pp.h());
        // Cadre d'événement thématique à échelle panel.
        Palette tn = Palette.activeTheme();
        if (ModuleRegistry.config.eventHudFx && tn.isEventActive() && !pp.panel().noBackground)
            ThemeRenderer.renderFrame(tn, graphics, pp.w(), pp.h(), pp.panel().id.hashCode() & 0x0F);
        graphics.pose()
            .popMatrix();
    }

    // ---- Titres d'écran ----

    private static boolean titleVisible;
    private static long titleStartTime;
    private static final Set<String> shownTitles = new HashSet<>();

    /**
     * Affiche le bandeau de titre la 1re fois qu'une clé donnée est vue (insensible à la casse).
     */
    public static void showTitle(String title) {
        // Keys are lowercased with Locale.ROOT so case and system locale do not matter. A null
        // title maps to "", so it shows at most once. A repeated key returns before resetting the
        // fade timer.
        if (!shownTitles.add(title
            == null ? ""
                : title.toLowerCase(Locale.ROOT))) return;
        titleVisible = true;
        titleStartTime = System.currentTimeMillis();
    }

    // ---- Sous-titres ----

    private static Component subtitle;
    private static Component subtitleDetail;
    private static long subtitleStartTime;
    private static long subtitleEndTime;

    public static void showSubtitle(Component sub, Component detail, long durationMs) {
        subtitle = sub;
        subtitleDetail = detail;
        subtitleStartTime = System.currentTimeMillis();
        subtitleEndTime = subtitleStartTime + durationMs;
    }

    // ---- Rendu des bandeaux ----

    /** Sous-titre : reprend le style du bandeau « titre » (fond + liseré vert), fondu à l'entrée et à la sortie. */
    private static void renderSubtitle(GuiGraphicsExtractor graphics, Minecraft mc) {
        long now = System.currentTimeMillis();
        if (subtitle == null || now > subtitleEndTime || mc.gui.screen() != null) return;
        float elapsed = now - subtitleStartTime;
        float remaining = subtitleEndTime - now;
        // Fades in and out over 300 ms. A 2000 ms subtitle reaches full alpha at 300 ms and starts
        // fading at 1700 ms. The floor of 8 keeps it faintly drawn at both ends. durationMs of 0
        // or less hides it on the next frame.
        int alpha = Math.max(8, Math.round(Math.min(1f, Math.min(elapsed, remaining) / 300f) * 255));
        Font font = mc.font;
        int width = Math.max(font.width(subtitle), font.width(subtitleDetail)) + 24;
        int height = 30;
        int x = (graphics.guiWidth() - width) / 2;
        // Sous le bandeau de titre s'il est visible, sinon à sa place.
        int y = graphics.guiHeight() / 4 + (titleVisible ? 36 : 0);
        graphics.fill(x, y, x + width, y + height, Palette.withAlpha(0x0E1A10, Math.round(alpha * 0.85f)));
        graphics.outline(x, y, width, height, Palette.withAlpha(0x55FF55, alpha));
        graphics.text(font, subtitle, x + (width - font.width(subtitle)) / 2, y + 5, Palette.withAlpha(0xFFFFFF, alpha),
            true);
        graphics.text(font, subtitleDetail, x + (width - font.width(subtitleDetail)) / 2, y + 17,
            Palette.withAlpha(0xFFFFFF, alpha), true);
    }

    /** Masque le bandeau de titre. */
    public static void hideTitle() {
        titleVisible = false;
    }

    private static void renderTitle(GuiGraphicsExtractor graphics, Minecraft mc) {
        if (!titleVisible || mc.gui.screen() != null) return;
        float elapsed = System.currentTimeMillis() - titleStartTime;
        // Fades in over 400 ms and then stays until hideTitle; there is no timed expiry.
        int alpha = Math.max(8, Math.round(Math.min(1f, elapsed / 400f) * 255));
        Font font = mc.font;
        // Libellé réel de la touche (s'adapte si l'utilisateur la remappe) ; tape /qol si laissée non liée.
        String hubKey = KeyBindings.keyLabel(KeyBindings.hubKey);
        MutableComponent line1 = Component.literal("Zalsato QoL")
            .withStyle(ChatFormatting.BOLD);
        MutableComponent line2 = KeyBindings.hubKey.isUnbound()
            ? Component.literal("Tape ")
                .append(Component.literal("/qol")
                    .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                .append(Component.literal(" pour ouvrir le hub"))
            : Component.literal("Appuie sur ")
                .append(
                    Component.literal(hubKey)
                        .withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                .append(Component.literal(" pour ouvrir le hub (ou tape /qol)"));
        int width = Math.max(font.width(line1), font.width(line2)) + 20;
        int height = 30;
        int x = (graphics.guiWidth() - width) / 2;
        int y = graphics.guiHeight() / 4;
        graphics.fill(x, y, x + width, y + height, Palette.withAlpha(0x101018, Math.round(alpha * 0.8f)));
        graphics.outline(x, y, width, height, Palette.withAlpha(Palette.accentColor(), alpha));
        graphics.text(font, line1, x + (width - font.width(line1)) / 2, y + 5, Palette.withAlpha(Palette.accentColor(), alpha), true);
        graphics.text(font, line2, x + (width - font.width(line2)) / 2, y + 17, Palette.withAlpha(0xFFFFFF, alpha), true);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.hud.isHidden()) return;
        renderTitle(graphics, mc);
        renderSubtitle(graphics, mc); // sous-titre si actif
        Tcg.render(graphics, mc);
        RpgHud.render(graphics, mc);
        // Inside the HUD editor the banners and the Tcg/RPG overlays still draw, but the editor
        // itself draws the panels.
        if (mc.gui.screen() instanceof HudEditorScreen) return;
        // Effet d'événement en haut-centre, indépendamment des panels masqués.
        if (ModuleRegistry.config.eventHudFx && Palette.activeTheme()
            .isEventActive()) ThemeRenderer.renderPeriodicEvent(Palette.activeTheme(), graphics, graphics.guiWidth());
        for (InfoPanel panel : panels.values()) {
            // Panels are gated by the module named in their moduleId field.
            if (!ModuleRegistry.isEnabled(panel.moduleId)) continue;
            if (Filters.isBlocked(panel.id)) continue;
            QolConfig.PanelLayout pl = layoutOf(panel.id);
            if (!pl.visible) continue;
            PlacedPanel pp = place(panel, false, graphics.guiWidth(), graphics.guiHeight());
            if (pp != null) drawPanel(graphics, pp, pl.alpha, pl.scale);
        }
    }

    /** Widget indépendant des panneaux d'info. */
    public interface Widget {

        String label();

        String moduleId();

        /** Taille rendue (scalée) pour l'écran donné. */
        int[] measure(int sw, int sh);

        /** Applique une position écran (x/y = haut-gauche) et une taille. */
        void setBounds(int x, int y, int scaledW, int scaledH);

        /** Reset position + visibilité. */
        void reset();

        boolean visible();

        void setVisible(boolean visible);
    }
}
