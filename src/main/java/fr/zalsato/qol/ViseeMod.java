package fr.zalsato.qol;

import com.mojang.blaze3d.platform.InputConstants;

import fr.zalsato.qol.visee.ViseeConfig;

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
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/**
 * Point d'entrée client de la visée bloquée : touche de bascule et commande /visee.
 */
public class ViseeMod implements ClientModInitializer {

    public static final String MOD_ID = "zalsato_visee";

    /**
     * Loaded once when the class initialises, before onInitializeClient runs.
     */
    public static final ViseeConfig config = ViseeConfig.load();

    private static KeyMapping toggleKey;

    @Override
    public void onInitializeClient() {
        KeyMapping.Category keyCategory = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "main"));

        toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.zalsato_visee.toggle",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_B,
                keyCategory
        ));

        // Runs at the end of each client tick: key presses are handled first so a freshly taken
        // lock is applied in the same tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Module désactivé : on débloque la vue.
            if (!ModuleRegistry.isEnabled("visee")) {
                // Turning the module off releases the lock silently and also stops key handling
                // and the per-tick hold.
                if (AimLock.isLocked()) AimLock.unlock(client, null);
                return;
            }

            // Drains every queued press; two presses in one tick lock then unlock again.
            while (toggleKey.consumeClick()) {
                // Ignoré quand un écran est ouvert.
                if (client.gui.screen() == null) {
                    AimLock.toggleLock(client);
                }
            }
            AimLock.tick(client);
        });

        // Déconnexion : on débloque la vue sans message.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> AimLock.unlock(client, null));
        // Sauvegarde de la configuration à l'arrêt du client.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> config.save());

        registerCommands();
    }

    /** Commandes client /visee (aide) et /visee debug (enregistrement de diagnostic). */
    private static void registerCommands() {
        ClientCommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess) -> dispatcher.register(ClientCommands.literal("visee")
                        .executes(context -> {
                            context.getSource().sendFeedback(withPrefix(grayText(
                                    "Regarde un bloc et appuie sur " + ViseeMod.getToggleKeyName()
                                            + " : ta vue se met pile en face et reste bloquée dessus. Appuie de nouveau pour débloquer.")));
                            // Returning 1 reports success to the command dispatcher.
                            return 1;
                        })
                        .then(ClientCommands.literal("debug")
                                .executes(context -> {
                                    context.getSource().sendFeedback(withPrefix(grayText(AimLock.toggleDebugRecording())));
                                    return 1;
                                }))));
    }

    /**
     * Nom affiché de la touche de bascule. Lu chaque fois, pour suivre si le joueur la rebinde.
     *
     * @return nom localisé, par exemple « B »
     */
    public static String getToggleKeyName() {
        // Read on every call so a key rebound in the controls screen is reflected in the messages.
        return KeyBindings.translateKeyName(toggleKey.getTranslatedKeyMessage().getString());
    }

    /** Envoie un message préfixé au joueur local, s'il y en a un. */
    public static void sendMessage(Minecraft client, Component message) {
        if (client.player != null) {
            // Messages are dropped when no player is present, for example on the title screen.
            client.player.sendSystemMessage(withPrefix(message));
        }
    }

    /** Préfixe un message par l'icône du mod. */
    public static MutableComponent withPrefix(Component message) {
        return ChatIcons.withIcon("\ue000", message);
    }

    private static MutableComponent grayText(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GRAY);
    }
}
