package fr.zalsato.qol;

import fr.zalsato.qol.features.IdleMine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.item.Items;

/** Macros : une touche du clavier envoie une commande ({@code /...}) ou un message (réglées dans {@code QolConfig.macros}). */
public final class MacroManager {
    private MacroManager() {
    }

    /** Les macros du joueur. */
    public static class MacroConfig {
        public List<Macro> entries = new ArrayList<>();
    }

    /** Code de touche GLFW et texte envoyé. */
    public static class Macro {
        public int key;
        public String text = "";
    }

    public static void init() {
        ModuleRegistry.register(new Module("macros", "Macros",
                "Une touche du clavier envoie une commande ou un message.",
                Module.Category.OUTILS, () -> Items.COMMAND_BLOCK, false)
                .withIconId(IdleMine.textureFor("mod_macros")));
    }

    /** Envoie la macro de cette touche ; vrai si une macro l'a prise (le jeu ne la reçoit pas). */
    public static boolean handleKeyEvent(KeyEvent input) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.screen() != null || !ModuleRegistry.isEnabled("macros")) return false;
        for (Macro macro : ModuleRegistry.config.macros.entries) {
            if (macro == null || macro.key != input.key() || macro.text == null || macro.text.isBlank()) continue;
            String text = macro.text.strip();
            if (text.startsWith("/")) mc.player.connection.sendCommand(text.substring(1));
            else mc.player.connection.sendChat(text);
            return true;
        }
        return false;
    }
}
