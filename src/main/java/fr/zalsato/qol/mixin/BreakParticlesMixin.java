/*
 * Suppresses block-break particles on the client by cancelling, at their start, ClientLevel's two
 * effect methods: the one for a destroyed block and the one for a block being mined. Each path
 * reads its own NoBreakParticles flag.
 */
package fr.zalsato.qol.mixin;

import fr.zalsato.qol.NoBreakParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Supprime les particules de bris de bloc via les deux chemins du moteur :
 * - bloc détruit → addDestroyBlockEffect
 * - minage en cours → addBreakingBlockEffect
 */
@Mixin(ClientLevel.class)
public abstract class BreakParticlesMixin {

    @Inject(method = "addDestroyBlockEffect", at = @At("HEAD"), cancellable = true)
    private void qol$noDestroy(BlockPos pos, BlockState state, CallbackInfo ci) {
        // The destroy path is gated by isParticlesActive(). Cancelling at HEAD skips the whole
        // method, so no particles spawn for the broken block.
        if (NoBreakParticles.isParticlesActive()) ci.cancel();
    }

    @Inject(method = "addBreakingBlockEffect", at = @At("HEAD"), cancellable = true)
    private void qol$noBreaking(BlockPos pos, Direction face, CallbackInfo ci) {
        // The mining path is gated by isParticlesEnabled() instead of isParticlesActive().
        if (NoBreakParticles.isParticlesEnabled()) ci.cancel();
    }
}
