package fr.zalsato.qol.mixin;

import fr.zalsato.qol.ShulkerTooltips;

import java.util.Optional;

import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On injecte à la fin de ItemStack.getTooltipImage pour fournir une grille de contenu
 * (shulker boxes, etc.). Ne s'active que si vanilla n'a rien produit.
 */
@Mixin(ItemStack.class)
public class ShulkerImageMixin {

    @Inject(method = "getTooltipImage", at = @At("RETURN"), cancellable = true)
    private void zalsato$shulkerGrid(CallbackInfoReturnable<Optional<TooltipComponent>> cir) {
        // Injected at RETURN so the vanilla result can be checked; an existing image is never
        // replaced.
        if (cir.getReturnValue().isPresent()) return;
        TooltipComponent component = ShulkerTooltips.buildShulkerTooltip((ItemStack) (Object) this);
        // A null from the builder leaves the empty Optional as vanilla returned it.
        if (component != null) {
            cir.setReturnValue(Optional.of(component));
        }
    }
}
