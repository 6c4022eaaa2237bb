/*
 * Shows a screen where the player picks a rarity rule for one ore item stack. The configured rules
 * appear as buttons in four columns, one column per world key. A rule button goes in a column only
 * when its world matches that key. Clicking a rule passes it to the rare counter, unless it
 * repeats a registration that already exists, and then closes the screen. If the ore is already
 * registered, an extra button removes the registration. Rendering draws the title, the ore's name
 * with its current rule, and the column headers, and marks the player's own world.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.hud.RareRule;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Choix de la catégorie d'un minerai. Le bouton déjà attribué est mis en évidence
 * et l'attribution peut être retirée explicitement.
 */
public class OreRarityScreen extends Screen {
    private static final String[] worlds = {"OVERWORLD", "NETHER", "END", "HEAVENS"};
    private static final int buttonWidth = 104;
    private static final int buttonHeight = 20;

    private final ItemStack oreStack;
    private final String playerWorld;
    private final RareRule currentRule;
    private final boolean alreadyRegistered;
    private int contentTop;

    public OreRarityScreen(ItemStack oreStack, String playerWorld, RareRule currentRule, boolean alreadyRegistered) {
        super(Component.literal("Enregistrer un minerai"));
        this.oreStack = oreStack;
        this.playerWorld = playerWorld;
        this.currentRule = currentRule;
        this.alreadyRegistered = alreadyRegistered;
    }

    @Override
    public void init() {
        List<RareRule> rules = DimensionHelper.config.rareRules;
        // Four columns of 104 pixels with three 6-pixel gaps give 416 + 18 = 434 pixels, and left
        // centres that block. For example, a width of 480 gives left = 23.
        int totalWidth = worlds.length * buttonWidth + (worlds.length - 1) * 6;
        int left = (this.width - totalWidth) / 2;
        // Haut du contenu, jamais au-dessus de la ligne 50.
        contentTop = Math.max(50, this.height / 2 - 80);
        // Rule buttons start 14 pixels below contentTop, and each one takes 22 pixels. The 132
        // pixels reserved here fit six stacked buttons, and the action row begins 8 pixels after
        // that, at contentTop + 154.
        int actionsTop = contentTop + 14 + 132 + 8;
        for (int index = 0; index < worlds.length; index++) {
            String world = worlds[index];
            int x = left + index * (buttonWidth + 6);
            int y = contentTop + 14;
            // Buttons keep the order of the config list. A rule whose world is not one of the four
            // keys gets no button.
            for (RareRule rule : rules) {
                if (!world.equals(rule.world)) continue;
                // This is an identity check, so only the exact RareRule object from the config
                // list is highlighted as current.
                Component label = rule == currentRule
                        ? Component.literal("▸ " + rule.name).withStyle(ChatFormatting.YELLOW)
                        : Component.literal(rule.name);
                addRenderableWidget(Button.builder(label, button -> applyRule(rule))
                        .bounds(x, y, buttonWidth, buttonHeight).build());
                y += buttonHeight + 2;
            }
        }

        // Both 150-pixel buttons sit 8 pixels apart around the centre, spanning width/2-154 to
        // width/2-4 and width/2+4 to width/2+146.
        if (alreadyRegistered) {
            addRenderableWidget(Button.builder(
                            Component.literal("Retirer l'enregistrement").withStyle(ChatFormatting.RED),
                            button -> {
                                DimensionHelper.rareCounter.unregisterItem(minecraft, oreStack);
                                onClose();
                            })
                    .bounds(this.width / 2 - 154, actionsTop, 150, buttonHeight).build());
            addRenderableWidget(Button.builder(Component.literal("Annuler"), button -> onClose())
                    .bounds(this.width / 2 + 4, actionsTop, 150, buttonHeight).build());
        } else {
            addRenderableWidget(Button.builder(Component.literal("Annuler"), button -> onClose())
                    .bounds(this.width / 2 - 50, actionsTop, 100, buttonHeight).build());
        }
    }

    /**
     * When the current rule was only recognised automatically and never registered, picking that
     * same rule still assigns it and makes the registration explicit.
     */
    private void applyRule(RareRule rule) {
        // Rechoisir la catégorie déjà enregistrée ne change rien.
        if (rule != currentRule || !alreadyRegistered) {
            DimensionHelper.rareCounter.assignRule(minecraft, oreStack, rule);
        }
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int cx = width / 2;
        int top = contentTop;
        // Text rows sit at fixed offsets from contentTop. The title is at -34, the item line at
        // -20, and the column headers at 0, above the buttons that start at +14.
        graphics.centeredText(font, Component.literal("Quelle rareté pour ce minerai ?")
                .withStyle(ChatFormatting.GOLD), cx, top - 34, -1);
        Component itemLine = currentRule == null
                ? oreStack.getHoverName()
                : oreStack.getHoverName().copy().append(Component.literal(
                "  —  actuellement : " + currentRule.name + (alreadyRegistered ? "" : " (reconnu automatiquement)"))
                .withStyle(ChatFormatting.GRAY));
        graphics.centeredText(font, itemLine, cx, top - 20, -1);

        // This must match the geometry in init, or the headers would not sit over their button
        // columns. Each header is centred at left + index·110 + 52.
        int totalWidth = worlds.length * buttonWidth + (worlds.length - 1) * 6;
        int left = (width - totalWidth) / 2;
        for (int index = 0; index < worlds.length; index++) {
            // A null or unknown playerWorld matches no column, so no header is highlighted.
            boolean isPlayerZone = worlds[index].equals(playerWorld);
            MutableComponent label = Component.literal(RareTracker.worldLabel(worlds[index])
                            + (isPlayerZone ? " (votre zone)" : ""))
                    .withStyle(isPlayerZone ? ChatFormatting.YELLOW : ChatFormatting.GRAY);
            graphics.centeredText(font, label, left + index * (buttonWidth + 6) + buttonWidth / 2, top, -1);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
