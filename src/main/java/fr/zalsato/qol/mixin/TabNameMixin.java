/*
 * Prefixes a badge to player names in the tab list. After getNameForDisplay has built the name,
 * the profile name is looked up through IdleOnline, and any badge found is placed in front of that
 * name.
 */
package fr.zalsato.qol.mixin;

import fr.zalsato.qol.IdleOnline;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Préfixe le badge fourni par IdleOnline au nom des joueurs dans la liste de tab. */
@Mixin(PlayerTabOverlay.class)
public class TabNameMixin {

    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void zalsato$idleBadge(PlayerInfo info, CallbackInfoReturnable<Component> cir) {
        Component prefix = IdleOnline.safeLookup(info.getProfile().name());
        // A null lookup leaves the name from getNameForDisplay unchanged.
        if (prefix != null) {
            // A fresh empty component holds the badge and then the original name as children, so
            // the returned name component itself is not altered.
            cir.setReturnValue(Component.empty().append(prefix).append(cir.getReturnValue()));
        }
    }
}
