/*
 * Refills the selected hotbar slot when the stack held there runs out. Each end of client tick
 * remembers the selected slot and a copy of its stack. When that same slot is found empty on the
 * next tick, the first stack with the same item and components in main-inventory slots 9 to 35 is
 * swapped into it through the player's inventory menu. init registers the module and hooks
 * onEndTick to the tick event.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.features.IdleMine;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Recharge automatique : quand l'objet du slot sélectionné se vide, le
 * même objet exact (nom et enchantements compris, via {@code ItemStack.isSameItemSameComponents})
 * remonté depuis l'inventaire hors barre revient dans la main, sans aucun menu ouvert.
 */
public final class AutoRefill {
    /**
     * Slot selected at the previous tick; -1 means nothing is remembered, so the refill test
     * cannot pass on the first tick after a reset.
     */
    private static int lastSelectedSlot = -1;
    private static ItemStack lastHeldItem = ItemStack.EMPTY;

    private AutoRefill() {
    }

    private static void onEndTick(Minecraft client) {
        if (!ModuleRegistry.isEnabled("refill") || client.player == null || client.gameMode == null
                || client.gui.screen() != null || client.player.isSpectator()) {
            // Clearing the memory while the module is off, a screen is open or the player is
            // missing means a stack emptied during that time never triggers a refill later.
            lastSelectedSlot = -1;
            lastHeldItem = ItemStack.EMPTY;
            return;
        }
        Inventory inventory = client.player.getInventory();
        int slot = inventory.getSelectedSlot();
        ItemStack current = inventory.getItem(slot);
        // Requiring the same slot means scrolling onto an empty slot does not count; the slot must
        // have held something last tick and be empty now.
        if (slot == lastSelectedSlot && current.isEmpty() && !lastHeldItem.isEmpty()) {
            // slots 9 à 35 : inventaire principal, hors barre
            for (int i = 9; i < 36; i++) {
                ItemStack candidate = inventory.getItem(i);
                if (!candidate.isEmpty() && ItemStack.isSameItemSameComponents(lastHeldItem, candidate)) {
                    // SWAP with the hotbar index as button exchanges inventory slot i with the
                    // empty selected slot, moving the whole matching stack into the hand.
                    client.gameMode.handleContainerInput(client.player.inventoryMenu.containerId,
                            i, slot, ContainerInput.SWAP, client.player);
                    break;
                }
            }
        }
        lastSelectedSlot = slot;
        // A copy is stored so the next tick compares against the item and components as they were
        // here, not against the live stack.
        lastHeldItem = current.isEmpty() ? ItemStack.EMPTY : current.copy();
    }

    public static void init() {
        ModuleRegistry.register(new Module(
                "refill",
                "Recharge auto",
                "Quand la pile que tu tiens se vide, le même objet de ton inventaire revient dans ta main.",
                Module.Category.OUTILS,
                () -> Items.HOPPER,
                false).withIconId(IdleMine.textureFor("mod_refill"))
                .withSettings(() -> List.of(Module.textSetting(() -> "Seulement le même objet exact (nom et enchantements compris), pris dans ton inventaire, hors barre.")))
        );

        ClientTickEvents.END_CLIENT_TICK.register(AutoRefill::onEndTick);
    }
}
