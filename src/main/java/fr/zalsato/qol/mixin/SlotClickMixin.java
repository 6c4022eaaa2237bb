/*
 * Vetoes slot clicks in container screens. Before AbstractContainerScreen.slotClicked runs,
 * SlotLock.allowSlotAction judges the slot, the button and the click type, and a refusal cancels
 * the click entirely.
 */
package fr.zalsato.qol.mixin;

import fr.zalsato.qol.SlotLock;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Verrouillage de slots : annule le clic quand SlotLock refuse l'action. */
@Mixin(AbstractContainerScreen.class)
public abstract class SlotClickMixin {

    @Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true)
    private void zalsato_qol$slotLock(Slot slot, int slotId, int button, ContainerInput type,
            CallbackInfo ci) {
        if (!SlotLock.allowSlotAction(slot, button, type)) {
            // Cancelling at HEAD skips the whole method body, so the screen never acts on a
            // refused click.
            ci.cancel();
        }
    }
}
