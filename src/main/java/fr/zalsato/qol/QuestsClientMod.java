/*
 * Sets up the Quests module on the client. It registers two key mappings with no default key, a
 * tick handler, disconnect and shutdown hooks, the HUD panel, and the /qol quetes command tree.
 * The tick handler does nothing while the "quetes" module is disabled. Otherwise it drains key
 * presses and calls QuestTracker.refresh on every 10th tick that has a player, so the panel shows
 * data at most 10 ticks old. Disconnecting wipes the tracker state, so the next connection starts
 * fresh. Closing the client saves the config.
 */
package fr.zalsato.qol;

import com.mojang.blaze3d.platform.InputConstants;

import fr.zalsato.qol.core.QolConfig;
import fr.zalsato.qol.quetes.QuetesConfig;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/**
 * Client-side entry point of the Quests module: overlay panel (HUD renderer),
 * scroll tracking, toggle command {@code /qol quetes}.
 */
public class QuestsClientMod implements ClientModInitializer {

    public static final String MOD_ID = "zalsato_quetes";

    /**
     * The config is loaded once at class initialisation and shared statically. The son command
     * flips notifyDone here, and QuestTracker reads it before notifying.
     */
    public static final QuetesConfig config = QuetesConfig.load();

    private static KeyMapping toggleHudKey;
    private static KeyMapping editKey;
    /**
     * The counter advances only on ticks with a player, because && short-circuits before ++.
     * Refreshes therefore count in-game ticks, not client ticks.
     */
    private static int tickCounter = 0;

    @Override
    public void onInitializeClient() {
        KeyMapping.Category category = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath(MOD_ID, "main"));
        // Key code -1 gives the mapping no default key; the player has to bind it in the controls
        // menu.
        toggleHudKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.zalsato_quetes.toggle_hud", InputConstants.Type.KEYSYM, -1, category));
        editKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.zalsato_quetes.edit", InputConstants.Type.KEYSYM, -1, category));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!ModuleRegistry.isEnabled("quetes")) return;
            // Draining with while handles every press queued since the last tick. Two quick
            // presses toggle twice.
            while (toggleHudKey.consumeClick()) {
                toggleHud(client);
            }
            while (editKey.consumeClick()) {
                // The editor opens only when no other screen is showing, so it never replaces an
                // open menu.
                if (client.gui.screen() == null) {
                    client.gui.setScreen(new HudEditorScreen(null));
                }
            }
            if (client.player != null && ++tickCounter % 10 == 0) {
                QuestTracker.refresh(client);
            }
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> QuestTracker.reset());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> config.save());

        // Overlay panel rendered by the HudManager.
        HudManager.register(new InfoPanel(
            "quetes", "Quêtes (parchemins)", "quetes",
            new QolConfig.PanelLayout(config.hudVisible, config.hudScale,
                config.hudAlpha, config.hudX < 0 ? 1 : 0, 0,
                config.hudX < 0 ? 4 : config.hudX, config.hudY),
            debug -> (debug || !QuestTracker.getQuests().isEmpty())
                ? QuestPanelBuilder.buildPanelLines() : List.of()) {
            {
                // This instance initialiser sets the accent to the same gold as the panel header.
                // In the layout above, a negative hudX passes 1 and x = 4, otherwise 0 and hudX.
                // The row supplier returns an empty list unless debug is on or quests exist.
                accentColorSupplier = () -> 0xFFCC33;
            }
        });
        registerCommands();
    }

    /** Shows/hides the scrolls overlay, from the keybind or /qol quetes onoff. */
    private static void toggleHud(Minecraft client) {
        // Visibility is read after toggling, so the message reports the new state.
        HudManager.toggleVisible("quetes");
        sendChatMessage(client, grayText("Panneau des quêtes "
            + (HudManager.isVisible("quetes") ? "affiché" : "masqué") + "."));
    }

    /** Sends a "[Quêtes]" chat message. */
    public static void sendChatMessage(Minecraft client, Component text) {
        // Without a player, the message is dropped.
        if (client.player != null) {
            client.player.sendSystemMessage(withQuestPrefix(text));
        }
    }

    /** Prepends the gold "[Quêtes]" prefix. */
    public static MutableComponent withQuestPrefix(Component content) {
        return Component.literal("[Quêtes] ").withStyle(ChatFormatting.GOLD).append(content);
    }

    private static MutableComponent grayText(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GRAY);
    }

    /** Writes code points from U+2000 up as \\uXXXX, except letters and digits below U+3000. */
    private static String escapeNonAscii(String text) {
        StringBuilder out = new StringBuilder();
        text.codePoints().forEach(cp -> {
            if (cp < 0x2000 || (Character.isLetterOrDigit(cp) && cp < 0x3000)) {
                out.appendCodePoint(cp);
            } else {
                out.append(String.format("\\u%04X", cp));
            }
        });
        return out.toString();
    }

    /**
     * Registers the /qol quetes command:
     *  hud     re-open the overlay editor screen
     *  onoff   toggles the overlay panel
     *  liste   refreshes and re-prints the objectives in the chat
     *  debug   dumps the held scroll's raw text to the chat AND the log
     *  son     toggles the sound + banner notification on completion
     */
    private static void registerCommands() {
        // Every branch that runs returns 1, except debug, which returns 0 when there is no player.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) ->
            dispatcher.register(ClientCommands.literal("qol")
                .then(ClientCommands.literal("quetes")
                    .executes(ctx -> {
                        // The bare /qol quetes command prints only the help line.
                        ctx.getSource().sendFeedback(withQuestPrefix(grayText(
                            "/qol quetes hud : régler le panneau"
                            + " · /qol quetes onoff : afficher / masquer"
                            + " · /qol quetes liste : objectifs dans le chat"
                            + " · /qol quetes son : message quand un objectif est terminé"
                            + " · /qol quetes debug : texte du parchemin tenu en main")));
                        return 1;
                    })
                    .then(ClientCommands.literal("hud")
                        .executes(ctx -> {
                            Minecraft client = ctx.getSource().getClient();
                            // The screen change is queued on the client instead of being made
                            // during command execution.
                            client.execute(() -> client.gui.setScreen(new HudEditorScreen(null)));
                            return 1;
                        }))
                    .then(ClientCommands.literal("onoff")
                        .executes(ctx -> {
                            toggleHud(ctx.getSource().getClient());
                            return 1;
                        }))
                    .then(ClientCommands.literal("liste")
                        .executes(ctx -> {
                            // Refreshing first means the chat shows the inventory as it is now,
                            // not up to 10 ticks old. Only each line's text is sent; its progress
                            // and bar colour are not used here.
                            QuestTracker.refresh(ctx.getSource().getClient());
                            for (QuestPanelBuilder.ChatLine lineData : QuestPanelBuilder.lines()) {
                                ctx.getSource().sendFeedback(lineData.text());
                            }
                            return 1;
                        }))
                    .then(ClientCommands.literal("debug")
                        .executes(ctx -> {
                            Minecraft client = ctx.getSource().getClient();
                            if (client.player == null) return 0;
                            ItemStack stack = client.player.getMainHandItem();
                            // An empty hand gets a hint instead of a dump.
                            if (stack.isEmpty()) {
                                ctx.getSource().sendFeedback(withQuestPrefix(grayText(
                                    "Prends le parchemin en main puis refais /qol quetes debug.")));
                                return 1;
                            }
                            ctx.getSource().sendFeedback(withQuestPrefix(grayText(
                                "Texte lu par le mod (aussi écrit dans le journal du jeu) :")));
                            List<String> dump = new ArrayList<>();
                            // Escaping turns glyphs in the name and lore into visible codes, so
                            // text that does not parse can be read exactly.
                            dump.add("nom : " + escapeNonAscii(stack.getHoverName().getString()));
                            ItemLore lore = stack.get(DataComponents.LORE);
                            // Items without lore dump only the name line.
                            if (lore != null) {
                                for (Component line : lore.lines()) {
                                    dump.add("| " + escapeNonAscii(line.getString()));
                                }
                            }
                            // Each line goes to the chat and to the log.
                            for (String lineText : dump) {
                                ctx.getSource().sendFeedback(
                                    Component.literal(lineText).withStyle(ChatFormatting.WHITE));
                                // Standard output ends up in the game log, so the dump survives
                                // after the chat scrolls away.
                                System.out.println("[ZalsatoQuetes] " + lineText);
                            }
                            return 1;
                        }))
                    .then(ClientCommands.literal("son")
                        .executes(ctx -> {
                            // The setting is saved right away, not only at client shutdown.
                            config.notifyDone = !config.notifyDone;
                            config.save();
                            ctx.getSource().sendFeedback(withQuestPrefix(grayText(
                                "Message quand un objectif est terminé : "
                                    + (config.notifyDone ? "activé" : "désactivé") + ".")));
                            return 1;
                        })))));
    }
}
