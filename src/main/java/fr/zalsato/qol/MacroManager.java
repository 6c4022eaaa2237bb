/*
 * Binds keyboard keys to chat text or commands. init registers a module entry and the "/qol macro"
 * client command tree. Its set, remove and list handlers edit the shared
 * ModuleRegistry.config.macros list, and set and remove save it after each change. handleKeyEvent
 * reads that same list on each key event and sends the first non-blank match. Key names come from
 * scanning GLFW codes from space to the last key, so parsing and listing name keys the same way.
 */
package fr.zalsato.qol;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;
import fr.zalsato.qol.features.IdleMine;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.item.Items;
import org.lwjgl.glfw.GLFW;

/** Macros : une touche du clavier envoie une commande ({@code /...}) ou un message (réglées par {@code /qol macro}, gardées dans {@code QolConfig.macros}). */
public final class MacroManager {
    private MacroManager() {
    }

    /** Les macros du joueur. */
    public static class MacroConfig {
        /**
         * May hold null elements; every reader in this class skips them.
         */
        public List<Macro> entries = new ArrayList<>();
    }

    /** Code de touche GLFW et texte envoyé. */
    public static class Macro {
        /**
         * Compared directly with KeyEvent.key() in handleKeyEvent.
         */
        public int key;
        public String text = "";
    }

    public static void init() {
        ModuleRegistry.register(new Module("macros", "Macros",
                "Une touche du clavier envoie une commande ou un message.",
                Module.Category.OUTILS, () -> Items.COMMAND_BLOCK, false)
                .withIconId(IdleMine.textureFor("mod_macros"))
                .addHelp("/qol macro <touche> <texte>", "La touche (nommée comme dans Raccourcis, ex. F6) envoie ce message ou cette /commande.")
                .addHelp("/qol macro retirer <touche>", "Retirer la macro d'une touche.")
                .addHelp("/qol macro liste", "Tes macros dans le chat."));
        // A bare "/qol macro" or "/qol macro retirer" only prints usage; the greedy arguments are
        // stripped before they reach remove or set.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(ClientCommands.literal("qol")
                .then(ClientCommands.literal("macro")
                        .executes(ctx -> reply("/qol macro <touche> <texte> · /qol macro retirer <touche> · /qol macro liste"))
                        .then(ClientCommands.literal("liste").executes(ctx -> list()))
                        .then(ClientCommands.literal("retirer")
                                .executes(ctx -> reply("Usage : /qol macro retirer <touche>"))
                                .then(ClientCommands.argument("touche", StringArgumentType.greedyString())
                                        .executes(ctx -> remove(StringArgumentType.getString(ctx, "touche").strip()))))
                        .then(ClientCommands.argument("texte", StringArgumentType.greedyString())
                                .executes(ctx -> set(StringArgumentType.getString(ctx, "texte").strip()))))));
    }

    /**
     * Returns 1, so Brigadier counts usage and info replies as success.
     */
    private static int reply(String text) {
        ModuleRegistry.sendGrayMessage(text);
        return 1;
    }

    /** Nom d'une touche comme sur la page Raccourcis (ex. F6, Maj droite). */
    private static String keyName(int key) {
        return KeyBindings.translateKeyName(InputConstants.Type.KEYSYM.getOrCreate(key).getDisplayName().getString());
    }

    /** « touche texte » : la touche est le plus long nom de touche suivi d'une espace. */
    private static int set(String input) {
        // Example: "f6 /home" matches the name "F6" (length 2, followed by a space, compared
        // ignoring case), so key becomes F6's code and the text is "/home".
        int key = -1;
        int length = 0;
        for (int code = GLFW.GLFW_KEY_SPACE; code <= GLFW.GLFW_KEY_LAST; code++) {
            String name = keyName(code);
            // Strictly longer is required, so a longer matching name replaces a shorter one and
            // ties keep the lowest code; the length check keeps charAt in range.
            if (name.length() > length && input.length() > name.length() && input.charAt(name.length()) == ' '
                    && input.regionMatches(true, 0, name, 0, name.length())) {
                key = code;
                length = name.length();
            }
        }
        // If the whole input is a key name, only the text is missing, so usage is shown; otherwise
        // the first word is reported as unknown.
        if (key < 0) return keyCode(input) >= 0 ? reply("Usage : /qol macro <touche> <texte>") : unknownKey(input.split(" ")[0]);
        Macro macro = new Macro();
        macro.key = key;
        // Keeps at most one macro per key by dropping any older one before the add.
        ModuleRegistry.config.macros.entries.removeIf(m -> m != null && m.key == macro.key);
        // substring starts at the separating space, which strip removes along with any extra
        // spaces.
        macro.text = input.substring(length).strip();
        ModuleRegistry.config.macros.entries.add(macro);
        ModuleRegistry.config.save();
        return reply("Macro " + keyName(key) + " : " + macro.text);
    }

    private static int remove(String name) {
        int key = keyCode(name);
        if (key < 0) return unknownKey(name);
        boolean removed = ModuleRegistry.config.macros.entries.removeIf(m -> m != null && m.key == key);
        // Saves even when nothing was removed.
        ModuleRegistry.config.save();
        return reply(removed ? "Macro " + keyName(key) + " retirée." : "Aucune macro sur " + keyName(key) + ".");
    }

    /** Code GLFW de la touche de ce nom, ou -1. */
    private static int keyCode(String name) {
        for (int code = GLFW.GLFW_KEY_SPACE; code <= GLFW.GLFW_KEY_LAST; code++) {
            // Case-insensitive; the first matching code wins.
            if (keyName(code).equalsIgnoreCase(name)) return code;
        }
        return -1;
    }

    private static int unknownKey(String name) {
        reply("Touche inconnue : " + name + " (nomme-la comme dans Raccourcis, ex. F6).");
        // Returns 0 so the command reports failure.
        return 0;
    }

    private static int list() {
        // A list holding only nulls passes this check, prints nothing and still returns 1.
        if (ModuleRegistry.config.macros.entries.isEmpty()) return reply("Aucune macro : /qol macro <touche> <texte>");
        for (Macro macro : ModuleRegistry.config.macros.entries) {
            if (macro != null) reply(keyName(macro.key) + " → " + macro.text);
        }
        return 1;
    }

    /** Envoie la macro de cette touche ; vrai si une macro l'a prise (le jeu ne la reçoit pas). */
    public static boolean handleKeyEvent(KeyEvent input) {
        Minecraft mc = Minecraft.getInstance();
        // Macros never fire while a screen such as chat is open, with no player, or with the
        // module off.
        if (mc.player == null || mc.gui.screen() != null || !ModuleRegistry.isEnabled("macros")) return false;
        for (Macro macro : ModuleRegistry.config.macros.entries) {
            // Only the first usable macro for a key is sent.
            if (macro == null || macro.key != input.key() || macro.text == null || macro.text.isBlank()) continue;
            String text = macro.text.strip();
            if (text.startsWith("/")) mc.player.connection.sendCommand(text.substring(1));
            else mc.player.connection.sendChat(text);
            // True tells the caller the key was consumed.
            return true;
        }
        return false;
    }
}
