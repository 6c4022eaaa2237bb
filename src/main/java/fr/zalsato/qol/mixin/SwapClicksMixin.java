package fr.zalsato.qol.mixin;

import fr.zalsato.qol.SwapClicks;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Inverse les boutons de la souris : le bouton remappé par SwapClicks est redistribué via le
 * handler original, et l'appel d'origine est annulé. */
@Mixin(MouseHandler.class)
public abstract class SwapClicksMixin {

    /**
     * Shadow of the target method, so the call below re-enters onButton, including this injector.
     */
    @Shadow
    private void onButton(long handle, MouseButtonInfo info, int action) {
    }

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void qol$swap(long handle, MouseButtonInfo info, int action, CallbackInfo ci) {
        if (SwapClicks.swapped) return; // ré-entrant via notre propre onButton : passe le clic tel quel
        MouseButtonInfo mapped = SwapClicks.remapButton(info, action);
        // Compared by identity: remapButton must return the same instance when no remap applies,
        // or every click would be re-dispatched.
        if (mapped == info) return; // rien à remapper
        SwapClicks.swapped = true;
        try {
            onButton(handle, mapped, action);
        } finally {
            SwapClicks.swapped = false;
        }
        // Cancelled only after dispatch, so the original button never reaches vanilla.
        ci.cancel();
    }
}
