package fr.zalsato.qol.mixin;

import fr.zalsato.qol.ZoomController;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Zoom : pendant le zoom, la molette règle le niveau au lieu de changer la case de la barre. */
@Mixin(MouseHandler.class)
public abstract class ZoomScrollMixin {

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void qol$zoomLevel(long handle, double horizontal, double vertical, CallbackInfo ci) {
        // Horizontal-only scrolls still reach vanilla. A vertical scroll is consumed, so the
        // selected hotbar slot does not change while zooming.
        if (ZoomController.isZoomEnabled() && vertical != 0) {
            ZoomController.adjustZoomLevel(vertical);
            ci.cancel();
        }
    }
}
