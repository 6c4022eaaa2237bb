/*
 * Hands every packet passed to ClientPacketListener.send to Hooks.packetSentListener, when one is
 * set, before the send runs. The packet is never changed or cancelled.
 */
package fr.zalsato.qol.mixin;

import fr.zalsato.qol.Hooks;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Combat RPG : chaque paquet envoyé par le client passe par Hooks.packetSentListener. */
@Mixin(ClientPacketListener.class)
public abstract class PacketHookMixin {

    @Inject(method = "send", at = @At("HEAD"))
    private void qol$packetSent(Packet<?> packet, CallbackInfo ci) {
        // Read once, so the null check and the call use the same listener.
        Consumer<Object> listener = Hooks.packetSentListener;
        if (listener != null) {
            listener.accept(packet);
        }
    }
}
