/*
 * Makes Entity.shouldRender return false for the entity PetTracker marks as the hidden pet, so it
 * is not drawn. Every other entity keeps its normal answer.
 */
package fr.zalsato.qol.mixin;

import fr.zalsato.qol.PetTracker;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Familier caché : l'entité choisie avec /mpet n'est pas dessinée. */
@Mixin(Entity.class)
public abstract class PetHideMixin {

    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void qol$hidePet(double x, double y, double z, CallbackInfoReturnable<Boolean> cir) {
        // Casting through Object lets the mixin pass itself as the Entity it is applied to.
        if (PetTracker.isHiddenPet((Entity) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
