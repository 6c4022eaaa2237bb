package fr.zalsato.qol.mixin;

import fr.zalsato.qol.MacroManager;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Déclenche les macros à l'appui d'une touche ; la touche est consommée si une macro la traite. */
@Mixin(KeyboardHandler.class)
public abstract class MacroKeyMixin {

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void qol$macro(long window, int action, KeyEvent input, CallbackInfo ci) {
        // Only the initial press triggers macros. Repeats and releases always reach vanilla, so a
        // handled key still gets its release event.
        if (action == GLFW.GLFW_PRESS && MacroManager.handleKeyEvent(input)) {
            ci.cancel();
        }
    }
}
