/*
 * Swaps the left and right mouse buttons while the "swapclicks" module is enabled and no screen is
 * open. It also lets a key toggle the module and draws a small marker beside the crosshair while
 * the swap is active. remapButton records the button chosen at each press, and the release reuses
 * it. For example, left pressed with the swap on becomes right; if a screen then opens, the left
 * release still reports right, so each press and its release always name the same button.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.features.IdleMine;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;

public final class SwapClicks {

    public static boolean swapped;

    private SwapClicks() {}

    public static boolean isSwapEnabled() {
        return ModuleRegistry.isEnabled("swapclicks");
    }

    /** Bascule sur appui de la touche du module. */
    public static void pollSwapKey(Minecraft client) {
        // The loop drains every queued press, so two presses in one tick toggle twice and end
        // where they started.
        while (KeyBindings.swapClicksKey.consumeClick()) {
            boolean on = !ModuleRegistry.isEnabled("swapclicks");
            ModuleRegistry.setEnabled("swapclicks", on);
            if (client.player != null) {
                client.player.sendOverlayMessage(on
                        ? Component.literal("⇄ Clics inversés").withStyle(ChatFormatting.YELLOW)
                        : Component.literal("Clics normaux").withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /**
     * Bouton effectivement choisi à l'appui de chaque bouton (gauche, droit),
     * ou -1 : le relâchement reprend la même inversion que l'appui.
     */
    private static final int[] pendingButtons = {-1, -1};

    /** Inverse gauche/droite à l'appui quand le module est actif, hors interface. */
    public static MouseButtonInfo remapButton(MouseButtonInfo button, int action) {
        int b = button.button();
        // Only left (0) and right (1) are remapped; this also keeps b a valid index into
        // pendingButtons.
        if (b != 0 && b != 1) return button;
        if (action == 1) {
            // 1 - b turns 0 into 1 and 1 into 0.
            int mapped = (isSwapEnabled() && Minecraft.getInstance().gui.screen() == null) ? 1 - b : b;
            pendingButtons[b] = mapped;
            return mapped == b ? button : new MouseButtonInfo(mapped, button.modifiers());
        }
        if (action == 0) {
            int mapped = pendingButtons[b];
            pendingButtons[b] = -1;
            // A release with no recorded press (-1) or an unswapped press is passed through
            // unchanged.
            return (mapped >= 0 && mapped != b) ? new MouseButtonInfo(mapped, button.modifiers()) : button;
        }
        return button; // autre action : inchangé
    }

    public static void init() {
        ModuleRegistry.register(new Module("swapclicks", "Clics inversés",
                "Inverse le clic gauche et droit de ta souris sans passer par les paramètres. Idée de Tavrel.",
                Module.Category.OUTILS, () -> Items.LEVER, false)
                .withIconId(IdleMine.textureFor("mod_clics"))
                .withSettings(() -> List.of(
                        Module.textSetting(() -> "Touche : " + KeyBindings.describeBinding(KeyBindings.swapClicksKey) + "."))));

        // Petit rappel discret quand l'inversion est active (hors interface).
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("zalsato_qol", "swap_clicks"), (g, tickDelta) -> {
            Minecraft mc = Minecraft.getInstance();
            // Hidden while a screen is open or the HUD is hidden, the same cases in which the swap
            // does not apply or cannot be seen.
            if (!isSwapEnabled() || mc.gui.screen() != null || mc.gui.hud.isHidden()) return;
            g.text(mc.font, Component.literal("⇄"), g.guiWidth() / 2 + 7, g.guiHeight() / 2 - 4, 0xFFFFE046, true);
        });
    }
}
