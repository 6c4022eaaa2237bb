/*
 * Lets the player edit the config's note list in a multi-line text box and write it back. init
 * loads config.notes into the box, joined by newlines. The save button runs saveNotes, which
 * rewrites config.notes and saves the config before returning. Cancel returns without touching the
 * config. Closing reopens the screen that was open before.
 */
package fr.zalsato.qol;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Editor for the notes: one note per line, shown in a movable HUD panel.
 */
public class NoteScreen extends Screen {

    private final Screen previousScreen;
    private MultiLineEditBox notesBox;

    public NoteScreen(Screen previousScreen) {
        super(Component.literal("Pense-bête"));
        this.previousScreen = previousScreen;
    }

    @Override
    public void init() {
        // The box is at most 320 by 160 pixels and shrinks on small screens; for a 300-wide
        // screen, w = min(320, 260) = 260 and x = 20.
        int w = Math.min(320, this.width - 40);
        int h = Math.min(160, this.height - 90);
        int x = (this.width - w) / 2;
        int y = 40;

        notesBox = MultiLineEditBox.builder()
                .setX(x).setY(y)
                .setPlaceholder(Component.literal("Une note par ligne…").withStyle(ChatFormatting.DARK_GRAY))
                .build(this.font, w, h, Component.literal("Notes"));
        notesBox.setCharacterLimit(1000);
        notesBox.setValue(String.join("\n", ModuleRegistry.config.notes));
        this.addRenderableWidget(notesBox);
        this.setInitialFocus(notesBox);

        this.addRenderableWidget(Button.builder(Component.literal("Enregistrer")
                .withStyle(ChatFormatting.GREEN), b -> {
            saveNotes();
            onClose();
        }).bounds(this.width / 2 - 102, y + h + 10, 100, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Annuler"), b -> onClose())
                .bounds(this.width / 2 + 2, y + h + 10, 100, 20).build());
    }

    /** Splits the text into lines cut to 80 characters, drops trailing blank lines and saves. */
    private void saveNotes() {
        List<String> lines = new ArrayList<>();
        // A limit of -1 keeps trailing empty pieces, so "a\n\n" gives ["a", "", ""]; any line
        // longer than 80 characters keeps only its first 80.
        for (String line : notesBox.getValue().split("\n", -1)) {
            lines.add(line.length() > 80 ? line.substring(0, 80) : line);
        }
        // Blank and whitespace-only lines are dropped only at the end; an empty box leaves an
        // empty list.
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isBlank())
            lines.remove(lines.size() - 1);
        ModuleRegistry.config.notes = lines;
        ModuleRegistry.config.save();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float dt) {
        super.extractRenderState(g, mouseX, mouseY, dt);
        g.centeredText(this.font, Component.literal("Pense-bête").withStyle(ChatFormatting.BOLD),
                this.width / 2, 16, Palette.accentColor());
        g.centeredText(this.font, Component.literal(
                        "Une note par ligne · affichées dans un panneau déplaçable du HUD")
                .withStyle(ChatFormatting.GRAY), this.width / 2, 27, 0xFFFFFFFF);
    }

    @Override
    public void onClose() {
        // Both buttons end here, returning to the screen given to the constructor.
        this.minecraft.gui.setScreen(previousScreen);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
