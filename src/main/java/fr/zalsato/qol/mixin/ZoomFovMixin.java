package fr.zalsato.qol.mixin;

import fr.zalsato.qol.ZoomController;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Zoom : le champ de vision du monde est divisé par le niveau de zoom lissé. */
@Mixin(GameRenderer.class)
public abstract class ZoomFovMixin {

    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void qol$zoom(Camera camera, float partialTick, boolean useFovSetting, CallbackInfoReturnable<Float> cir) {
        // Only the world's FOV (once per frame) is zoomed: getSmoothedZoom eases one step per call.
        if (useFovSetting) {
            // The value vanilla computed is divided by the zoom. For example, 70 degrees at a zoom
            // of 4 gives 17.5.
            cir.setReturnValue(cir.getReturnValue() / ZoomController.getSmoothedZoom());
        }
    }
}
