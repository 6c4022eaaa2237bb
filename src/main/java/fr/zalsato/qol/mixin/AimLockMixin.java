/*
 * Cancels Entity.turn at its start whenever AimLock reports that this entity is locked, so mouse
 * movement no longer rotates that entity's view.
 */
package fr.zalsato.qol.mixin;

import fr.zalsato.qol.AimLock;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Visée bloquée : la souris ne tourne plus la vue du joueur local. */
@Mixin(Entity.class)
public abstract class AimLockMixin {

    @Inject(method = "turn", at = @At("HEAD"), cancellable = true)
    private void qol$aimLock(double yRot, double xRot, CallbackInfo ci) {
        if (AimLock.isLockedBy(this)) {
            ci.cancel();
        }
    }
}
