package fr.zalsato.qol;

import fr.zalsato.qol.invfull.InvFullConfig;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/** Alerte « inventaire plein » : surveille les cases libres de la grille et prévient le joueur
 *  quand il n'en reste qu'une ou aucune. */
public class InvFullAlert implements ClientModInitializer {

    public static final String MOD_KEY = "zalsato_inv_full";
    /** Nombre de cases libres à partir duquel on prévient. */
    private static final int FREE_SLOT_LIMIT = 1;

    public static final InvFullConfig config = InvFullConfig.load();

    /** Déjà prévenu pour cet épisode de quasi-plein. Sans ça, l'alerte se relancerait
     *  à chaque tick tant que l'inventaire reste plein. On ne re-préviendra qu'une fois
     *  l'espace regagné. */
    private static boolean alerted;

    @Override
    public void onInitializeClient() {
        // This is checked every client tick. When the module is off, the state is left as it is.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (ModuleRegistry.isEnabled("invfull")) tickInventory(client);
        });
    }

    private static void tickInventory(Minecraft client) {
        LocalPlayer player = client.player;
        if (player == null) {
            // Leaving the world re-arms the alert, so the next session warns again.
            alerted = false;
            return;
        }
        // On ne compte QUE la grille (27 + hotbar). L'armure et la main secondaire ont leurs
        // propres slots.
        int free = 0;
        // Only the main grid and hotbar are counted. Armour and offhand are not.
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.isEmpty()) free++;
        }

        // With the limit at 1, both 1 free slot and 0 free slots warn. Going from 1 to 0 does not
        // warn a second time.
        if (free <= FREE_SLOT_LIMIT) {
            if (!alerted) {
                alerted = true;
                showFullAlert(client, free);
            }
        } else {
            // Place regagnée : on réarme.
            alerted = false;
        }
    }

    private static void showFullAlert(Minecraft client, int free) {
        // Titre bien gros en rouge vif dans l'alerte
        net.minecraft.client.gui.Hud hud = client.gui.hud;
        // The times are in ticks: 5 to fade in, 40 shown, 15 to fade out, about 0.25 s, 2 s and
        // 0.75 s.
        hud.setTimes(5, 40, 15);
        hud.setTitle(Component.literal("Inventaire plein")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        hud.setSubtitle(Component.literal(
                        free == 0 ? "Plus aucune case libre" : "Plus qu'une case libre")
                .withStyle(ChatFormatting.GOLD));
        if (config.alertSound) {
            client.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING, 1.5f));
        }
    }

    /** Lance l'alerte tout de suite, si un joueur est en jeu. */
    public static void showAlertNow() {
        Minecraft client = Minecraft.getInstance();
        // This always shows the "one free slot" subtitle and does not touch alerted.
        if (client.player != null) showFullAlert(client, FREE_SLOT_LIMIT);
    }
}
