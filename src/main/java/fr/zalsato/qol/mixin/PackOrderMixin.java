package fr.zalsato.qol.mixin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.PackRepository;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Place les packs dont l'id contient « blackinpack » à la fin de la liste des packs actifs :
 * d'abord ceux dont l'id commence par « file/ », puis les autres.
 */
@Mixin(PackRepository.class)
public abstract class PackOrderMixin {

    @Inject(method = "openAllSelected", at = @At("RETURN"), cancellable = true)
    private void qol$blackinOnTop(CallbackInfoReturnable<List<PackResources>> cir) {
        List<PackResources> src = cir.getReturnValue();
        List<PackResources> fileGroup = new ArrayList<>(); // id en « file/ »
        List<PackResources> zipGroup = new ArrayList<>();  // autres ids
        List<PackResources> rest = new ArrayList<>();
        for (PackResources p : src) {
            // Lower-cased with Locale.ROOT so matching ignores case whatever the system locale.
            String id = p.packId().toLowerCase(Locale.ROOT);
            if (!id.contains("blackinpack")) {
                rest.add(p);
            } else if (id.startsWith("file/")) {
                fileGroup.add(p);
            } else {
                zipGroup.add(p);
            }
        }
        // With no matching pack, the vanilla list is returned untouched.
        if (fileGroup.isEmpty() && zipGroup.isEmpty()) return;
        // packs « file/ » puis les autres, en fin de liste
        rest.addAll(fileGroup);
        rest.addAll(zipGroup);
        cir.setReturnValue(rest);
    }
}
