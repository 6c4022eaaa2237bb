package fr.zalsato.qol.mixin;

import fr.zalsato.qol.SlotLock;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Verrouillage de slots : refuse de jeter l'objet tenu quand sa case de la barre est verrouillée. */
@Mixin(LocalPlayer.class)
public abstract class HeldSlotDropMixin {

    @Inject(method = "drop", at = @At("HEAD"), cancellable = true)
    private void qol$lockedDrop(boolean fullStack, CallbackInfoReturnable<Boolean> cir) {
        if (!SlotLock.allowSelectedSlot()) {
            // The body of drop is skipped and false is returned, so the item held in a locked slot
            // is not thrown.
            cir.setReturnValue(false);
        }
    }
}
