/*
 * Screen where the player moves and tunes HUD elements, redrawn over the live game, which keeps
 * running underneath. Each frame and each mouse event rebuilds the list of elements with
 * collectPanels, from both HudManager panels and widgets of enabled modules. Mouse handlers pick
 * the topmost entry under the cursor, select it, and drag it with optional snapping before
 * clamping it to the screen. Moves are written back through the widget or through
 * HudManager.applyDrag. Bottom-row buttons switch, create and delete profiles, toggle snapping,
 * and change the selected panel's opacity and scale; refreshLabels rewrites the button texts and
 * saves the config after each change.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.core.QolConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Éditeur du HUD : glisser-déposer, magnétisme, profils. */
public class HudEditorScreen extends Screen {
    private static final int MARGIN = 6;
    private final Screen parentScreen;
    /**
     * Id of the selected entry, or null when nothing is selected; it may name a panel or a widget,
     * but opacity and scale only act when HudManager.getPanel finds it.
     */
    private String selectedId;
    private boolean dragging;
    /**
     * Distance from the cursor to the entry's top-left corner at click time, so the panel keeps
     * its grip point instead of jumping under the cursor.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    private Button profileButton;
    private Button snapButton;
    private Button opacityButton;
    private Button scaleButton;

    public HudEditorScreen(Screen parent) {
        super(Component.literal("Modifier le HUD"));
        parentScreen = parent;
    }

    /** Un panneau manipulable dans l'éditeur, quelle que soit sa source. */
    public record PanelEntry(String id, String label, int x, int y, int w, int h, boolean visible,
                              HudManager.PlacedPanel placed) {
        /**
         * Half-open bounds: with x = 10 and w = 20 the hit area is 10 to 29, so touching panels
         * never both claim the same pixel.
         */
        public boolean contains(double px, double py) {
            return px >= x && px < x + w && py >= y && py < y + h;
        }
    }

    /** Rassemble les panneaux des modules actifs (panneaux + widgets), masqués compris. */
    private List<PanelEntry> collectPanels() {
        // Panels are added before widgets; panelAt scans from the end, so a widget wins over a
        // panel it overlaps.
        List<PanelEntry> result = new ArrayList<>();
        // Panels are matched to modules by their moduleId, and their id becomes the entry id.
        // The placement is resolved with `true` here, so hidden panels are placed too.
        for (InfoPanel panel : HudManager.getPanels()) {
            if (!ModuleRegistry.isEnabled(panel.moduleId)) continue;
            // Sizes are the scaled ones, so hit tests and outlines match what drawPanel actually
            // draws.
            HudManager.PlacedPanel placed = HudManager.place(panel, true, width, height);
            if (placed == null) continue;
            result.add(new PanelEntry(panel.id, panel.name, placed.x(), placed.y(), placed.scaledW(),
                    placed.scaledH(), HudManager.layoutOf(panel.id).visible, placed));
        }
        for (Map.Entry<String, HudManager.Widget> entry : HudManager.getWidgets().entrySet()) {
            if (!ModuleRegistry.isEnabled(entry.getValue().moduleId())) continue;
            // measure gives {x, y, w, h} or null; a null entry is skipped.
            int[] bounds = entry.getValue().measure(width, height);
            if (bounds == null) continue;
            // Widgets carry no PlacedPanel, so the render pass only outlines them and never calls
            // drawPanel for them.
            result.add(new PanelEntry(entry.getKey(), entry.getValue().label(), bounds[0], bounds[1],
                    bounds[2], bounds[3], entry.getValue().visible(), null));
        }
        return result;
    }

    @Override
    public void init() {
        // All controls are laid out from the horizontal centre, in two rows at height - 48 and
        // height - 24.
        int cx = width / 2;
        int y = height - 48;
        addRenderableWidget(Button.builder(Component.literal("<"), b -> {
            List<String> names = HudManager.profileNames();
            int idx = names.indexOf(ModuleRegistry.config.activeProfile);
            // Steps back with wrap-around: with 3 profiles and the active one at index 0, (0 - 1 +
            // 3) % 3 = 2 selects the last profile.
            HudManager.switchProfile(names.get((idx - 1 + names.size()) % names.size()));
            refreshLabels();
        }).bounds(cx - 160, y, 20, 20).build());

        // Disabled button used only as a text label for the active profile name.
        profileButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
        }).bounds(cx - 138, y, 116, 20).build());
        profileButton.active = false;

        addRenderableWidget(Button.builder(Component.literal(">"), b -> {
            HudManager.cycleProfile();
            refreshLabels();
        }).bounds(cx - 20, y, 20, 20).build());

        addRenderableWidget(Button.builder(Component.literal("+ Profil"), b -> {
            // Starts at the profile count plus one and counts up until the name is free: with
            // "Profil 1" and "Profil 3" it tries "Profil 3", finds it taken, and uses "Profil 4".
            int n = HudManager.profileNames().size() + 1;
            String name = "Profil " + n;
            while (ModuleRegistry.config.profiles.containsKey(name)) {
                n++;
                name = "Profil " + n;
            }
            HudManager.saveProfileAs(name);
            refreshLabels();
        }).bounds(cx + 4, y, 60, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Supprimer"), b -> {
            HudManager.deleteProfile(ModuleRegistry.config.activeProfile);
            refreshLabels();
        }).bounds(cx + 68, y, 60, 20).build());

        snapButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
            ModuleRegistry.config.snap = !ModuleRegistry.config.snap;
            refreshLabels();
        }).bounds(cx + 132, y, 90, 20).build());

        // Réglages du panneau sélectionné (opacité, taille).
        int row = y + 24;
        // Opacity moves in steps of 20 on the 0 to 255 alpha scale.
        addRenderableWidget(Button.builder(Component.literal("−"), b -> adjustAlpha(-20))
                .bounds(cx - 160, row, 20, 20).build());
        opacityButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
        }).bounds(cx - 138, row, 116, 20).build());
        opacityButton.active = false;
        addRenderableWidget(Button.builder(Component.literal("+"), b -> adjustAlpha(20))
                .bounds(cx - 20, row, 20, 20).build());

        addRenderableWidget(Button.builder(Component.literal("−"), b -> adjustScale(-0.1f))
                .bounds(cx + 4, row, 20, 20).build());
        scaleButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
        }).bounds(cx + 26, row, 76, 20).build());
        scaleButton.active = false;
        addRenderableWidget(Button.builder(Component.literal("+"), b -> adjustScale(0.1f))
                .bounds(cx + 104, row, 20, 20).build());

        // Resets only the selected entry; with nothing selected the press just refreshes labels.
        addRenderableWidget(Button.builder(Component.literal("Réinit."), b -> {
            if (selectedId != null) HudManager.resetLayout(selectedId);
            refreshLabels();
        }).bounds(cx + 128, row, 44, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Terminé").withStyle(ChatFormatting.GREEN), b -> onClose())
                .bounds(cx + 176, row, 56, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Tout réinitialiser"), b -> {
            HudManager.resetAllLayouts();
            refreshLabels();
        }).bounds(cx + 132, y - 24, 100, 20).build());

        // Must run after the buttons are built, since refreshLabels writes into all four labelled
        // buttons.
        refreshLabels();
    }

    private void adjustAlpha(int delta) {
        // Only InfoPanel entries have an editable layout; for a selected widget this does nothing.
        if (selectedId == null || HudManager.getPanel(selectedId) == null) return;
        QolConfig.PanelLayout layout = HudManager.layoutOf(selectedId);
        // Clamped to 0 to 255, so 250 + 20 gives 255.
        layout.alpha = Math.clamp(layout.alpha + delta, 0, 255);
        refreshLabels();
    }

    private void adjustScale(float delta) {
        if (selectedId == null || HudManager.getPanel(selectedId) == null) return;
        QolConfig.PanelLayout layout = HudManager.layoutOf(selectedId);
        // Rounds to one decimal so repeated 0.1 steps do not drift, then clamps: 2.5 + 0.1 gives
        // 2.6, clamped back to 2.5.
        layout.scale = Math.clamp(Math.round((layout.scale + delta) * 10f) / 10f, 0.5f, 2.5f);
        refreshLabels();
    }

    /**
     * Also saves the config, so every button press is persisted at once.
     */
    private void refreshLabels() {
        profileButton.setMessage(Component.literal("Profil : " + ModuleRegistry.config.activeProfile));
        snapButton.setMessage(Component.literal("Aimantage : " + (ModuleRegistry.config.snap ? "oui" : "non")));
        if (selectedId != null && HudManager.getPanel(selectedId) != null) {
            // Alpha shown as a percentage: 128 * 100 / 255 = 50.2, shown as 50 %.
            opacityButton.setMessage(Component.literal("Opacité : "
                    + Math.round(HudManager.layoutOf(selectedId).alpha * 100f / 255f) + " %"));
            scaleButton.setMessage(Component.literal("Taille : "
                    + Math.round(HudManager.layoutOf(selectedId).scale * 100f) + " %"));
        } else {
            opacityButton.setMessage(Component.literal("Opacité : choisis un panneau")
                    .withStyle(ChatFormatting.GRAY));
            scaleButton.setMessage(Component.literal("Taille : —").withStyle(ChatFormatting.GRAY));
        }
        ModuleRegistry.config.save();
    }

    private PanelEntry panelAt(double mx, double my) {
        List<PanelEntry> panels = collectPanels();
        // Scans from the end so the last-listed entry, the one drawn on top, wins where entries
        // overlap.
        for (int i = panels.size() - 1; i >= 0; i--) {
            if (panels.get(i).contains(mx, my)) return panels.get(i);
        }
        return null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Buttons get the click first, so pressing a control never changes or clears the
        // selection.
        if (super.mouseClicked(event, doubleClick)) return true;
        PanelEntry entry = panelAt(event.x(), event.y());
        // A click on empty space clears the selection and lets the event pass on.
        if (entry == null) {
            selectedId = null;
            refreshLabels();
            return false;
        }
        selectedId = entry.id();
        // Right button toggles visibility, left button starts a drag; any other button only
        // selects.
        if (event.button() == 1) {
            HudManager.toggleVisible(entry.id());
        } else if (event.button() == 0) {
            dragging = true;
            dragOffsetX = (int) Math.round(event.x()) - entry.x();
            dragOffsetY = (int) Math.round(event.y()) - entry.y();
        }
        refreshLabels();
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging && selectedId != null) {
            PanelEntry entry = null;
            // Panels are collected again on each drag event, so the current size and the other
            // panels' positions are used.
            List<PanelEntry> panels = collectPanels();
            for (PanelEntry p : panels) {
                if (p.id().equals(selectedId)) entry = p;
            }
            // If the entry disappeared, for example because its module was disabled, the event is
            // consumed without moving anything.
            if (entry == null) return true;
            int x = (int) Math.round(event.x()) - dragOffsetX;
            int y = (int) Math.round(event.y()) - dragOffsetY;
            // Snapping happens before clamping, so the screen bounds always win over a snap
            // target.
            if (ModuleRegistry.config.snap) {
                int[] snapped = snapPosition(x, y, entry.w(), entry.h(), panels);
                x = snapped[0];
                y = snapped[1];
            }
            // Math.max keeps the upper bound at least 0, since Math.clamp throws when max is below
            // min; a 400-wide entry on a 300-wide screen is pinned at x = 0.
            x = Math.clamp(x, 0, Math.max(0, width - entry.w()));
            y = Math.clamp(y, 0, Math.max(0, height - entry.h()));
            // Widgets store their own bounds; panels are moved through their layout.
            HudManager.Widget widget = HudManager.getWidgets().get(selectedId);
            if (widget != null) widget.setBounds(x, y, width, height);
            else HudManager.applyDrag(HudManager.layoutOf(selectedId), x, y, entry.w(), entry.h(), width, height);
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    /** Magnétisme : accroche aux bords de l'écran, aux centres et aux autres panneaux. */
    private int[] snapPosition(int x, int y, int w, int h, List<PanelEntry> panels) {
        int sx = x;
        int sy = y;
        // The best distance starts at 7, so only targets within 6 pixels attract; the nearest wins
        // and the first one found keeps ties.
        int bestDx = 7;
        int bestDy = 7;
        // Each target is {coordinate, mode}: screen edges inset by 4 pixels, plus the screen
        // centre.
        List<int[]> xTargets = new ArrayList<>(List.of(
                new int[]{4, 0}, new int[]{width - 4, 1}, new int[]{width / 2, 2}));
        List<int[]> yTargets = new ArrayList<>(List.of(
                new int[]{4, 0}, new int[]{height - 4, 1}, new int[]{height / 2, 2}));
        for (PanelEntry p : panels) {
            if (p.id().equals(selectedId)) continue;
            // Against every other entry: align left edges, align right edges, sit just to its
            // right with a 2-pixel gap, or just to its left with the same gap.
            xTargets.add(new int[]{p.x(), 0});
            xTargets.add(new int[]{p.x() + p.w(), 1});
            xTargets.add(new int[]{p.x() + p.w() + 2, 0});
            xTargets.add(new int[]{p.x() - 2, 1});
            yTargets.add(new int[]{p.y(), 0});
            yTargets.add(new int[]{p.y() + p.h(), 1});
            yTargets.add(new int[]{p.y() + p.h() + 2, 0});
            yTargets.add(new int[]{p.y() - 2, 1});
        }
        for (int[] t : xTargets) {
            // mode 0 = bord gauche, 1 = bord droit, 2 = centre
            int candidate = t[1] == 0 ? t[0] : t[1] == 1 ? t[0] - w : t[0] - w / 2;
            // Example: width 320, w 50, dragged x 262; target {316, 1} gives candidate 266, diff 4
            // < 7, so sx becomes 266.
            int diff = Math.abs(candidate - x);
            if (diff < bestDx) {
                bestDx = diff;
                sx = candidate;
            }
        }
        for (int[] t : yTargets) {
            int candidate = t[1] == 0 ? t[0] : t[1] == 1 ? t[0] - h : t[0] - h / 2;
            int diff = Math.abs(candidate - y);
            if (diff < bestDy) {
                bestDy = diff;
                sy = candidate;
            }
        }
        // The two axes snap independently, so a panel can lock to one edge horizontally and to
        // another panel vertically.
        return new int[]{sx, sy};
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Ends any drag and persists the layout, even after a plain click.
        dragging = false;
        ModuleRegistry.config.save();
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double hAmount, double vAmount) {
        PanelEntry entry = panelAt(mx, my);
        // Scrolling only resizes InfoPanel entries, by one 0.1 step per event whatever the scroll
        // amount, with the same rounding and 0.5 to 2.5 bounds as adjustScale.
        if (entry != null && vAmount != 0 && HudManager.getPanel(entry.id()) != null) {
            QolConfig.PanelLayout layout = HudManager.layoutOf(entry.id());
            layout.scale = Math.clamp(Math.round((layout.scale + (vAmount > 0 ? 0.1f : -0.1f)) * 10f) / 10f,
                    0.5f, 2.5f);
            // The scrolled panel becomes the selection, so the size label shows the new value.
            selectedId = entry.id();
            refreshLabels();
            return true;
        }
        return super.mouseScrolled(mx, my, hAmount, vAmount);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Translucent dark layer so the game stays visible behind the editor.
        graphics.fill(0, 0, width, height, 0x30000000);
        // Lignes de visée pour aider à l'alignement.
        graphics.fill(width / 2, 0, width / 2 + 1, height, 0x18FFFFFF);
        graphics.fill(0, height / 2, width, height / 2 + 1, 0x18FFFFFF);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        int accent = Palette.accentColor();
        // Hover is computed from a separate collectPanels call, so the outline test below also
        // compares ids, not only identity.
        PanelEntry hovered = panelAt(mouseX, mouseY);
        for (PanelEntry entry : collectPanels()) {
            if (entry.placed() != null) {
                QolConfig.PanelLayout layout = HudManager.layoutOf(entry.id());
                HudManager.drawPanel(graphics, entry.placed(),
                        entry.visible() ? layout.alpha : Math.min(layout.alpha, 60), layout.scale);
                // The music panel gets its own content drawn over the panel background.
                if ("music".equals(entry.id())) {
                    MusicHud.renderPanel(graphics, entry.placed(), layout.scale);
                }
                if (!entry.visible()) {
                    graphics.fill(entry.x(), entry.y(), entry.x() + entry.w(), entry.y() + entry.h(), 0x90101010);
                }
            }
            boolean selected = entry.id().equals(selectedId);
            // Outline priority: selected in accent colour, hovered in opaque white, others in
            // half-transparent white.
            int outline = selected ? accent
                    : entry == hovered || (hovered != null && hovered.id().equals(entry.id())) ? 0xFFFFFFFF
                    : 0x80FFFFFF;
            // Drawn one pixel outside the bounds so the border does not cover the panel's content.
            graphics.outline(entry.x() - 1, entry.y() - 1, entry.w() + 2, entry.h() + 2, outline);
            if (!entry.visible()) {
                graphics.centeredText(font, Component.literal("masqué · clic droit").withStyle(ChatFormatting.RED),
                        entry.x() + entry.w() / 2, entry.y() + entry.h() / 2 - 4, 0xFFFFFFFF);
            }
        }
        if (hovered != null) {
            graphics.setTooltipForNextFrame(font, Component.literal(hovered.label()), mouseX, mouseY);
        }
        // Help text sits at height - 86, above the button rows.
        graphics.centeredText(font, Component.literal("Clique un panneau : taille et opacité en bas · "
                + "Glisser : déplacer · Molette : taille · Clic droit : masquer")
                .withStyle(ChatFormatting.YELLOW), width / 2, height - 86, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        // Saves before handing control back to the screen that opened the editor.
        ModuleRegistry.config.save();
        minecraft.gui.setScreen(parentScreen);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
