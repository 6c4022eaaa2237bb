package fr.zalsato.qol.mixin;

import fr.zalsato.qol.OreGlow;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Rendu « lumineux » des minerais : quand OreGlow est actif, la lumière émise par le bloc est
 * remplacée par le niveau fourni par OreGlow s'il est positif. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class OreLightMixin {

    @Inject(method = "getLightEmission", at = @At("HEAD"), cancellable = true)
    private void qol$oreLight(CallbackInfoReturnable<Integer> cir) {
        if (!OreGlow.active) return;
        // The double cast is needed because the mixin class is not a BlockState at compile time.
        int light = OreGlow.getLightLevel((BlockState) (Object) this);
        // Zero or negative levels fall through to the block's own emission.
        if (light > 0) cir.setReturnValue(light);
    }
}
