package fr.zalsato.qol.mixin;

import fr.zalsato.qol.Hooks;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Attaque RPG : startAttack renvoie vrai sans agir quand Hooks.startAttackOverride est vrai, et
 * continueAttack est annulé pendant le maintien quand Hooks.holdAttackOverride est vrai. */
@Mixin(Minecraft.class)
public abstract class RpgAttackMixin {

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void zalsato_qol$rpgAttack(CallbackInfoReturnable<Boolean> cir) {
        // Returning true here skips the whole vanilla body; the caller only sees the boolean.
        if (Hooks.startAttackOverride.getAsBoolean()) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void zalsato_qol$rpgHold(boolean held, CallbackInfo ci) {
        // Only held calls are cancelled; a call with held false still runs vanilla.
        if (held && Hooks.holdAttackOverride.getAsBoolean()) {
            ci.cancel();
        }
    }
}
