package fr.zalsato.qol.mixin;

import fr.zalsato.qol.SlotLock;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Verrouillage de slots : refuse d'utiliser l'objet tenu quand sa case de la barre est verrouillée. */
@Mixin(MultiPlayerGameMode.class)
public abstract class HeldSlotUseMixin {

    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
    private void qol$lockedUse(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        // Only the main hand holds the selected hotbar slot.
        if (hand == InteractionHand.MAIN_HAND && !SlotLock.allowSelectedSlot()) {
            // useItem is skipped and FAIL is returned, so nothing happens for the locked slot. The
            // off hand is not checked.
            cir.setReturnValue(InteractionResult.FAIL);
        }
    }
}
