/*
 * Adds to the chat component a list of tab sets kept index for index with its messages list. Each
 * added message first passes through the anti-spam hook, which may drop the previous line and
 * append a counter, and then records its own tabs. When drawing, the read of the messages field is
 * redirected to a filtered list holding only lines whose tabs include the chosen one.
 */
package fr.zalsato.qol.mixin;

import fr.zalsato.qol.ChatGroups;
import fr.zalsato.qol.ChatParser;
import fr.zalsato.qol.ModuleRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Lignes du chat : anti-spam (une ligne égale à la précédente la remplace, avec ×2, ×3…) et onglet choisi (seules ses lignes sont dessinées). */
@Mixin(ChatComponent.class)
public class ChatLinesMixin {
    @Shadow @Final private List<Component> messages;
    /** Onglets de chaque ligne, dans l'ordre des lignes. */
    @Unique private final List<Set<ChatParser.MessageCategory>> zalsato$tabs = new ArrayList<>();
    @Unique private Component zalsato$last;
    @Unique private int zalsato$repeats;

    @ModifyVariable(method = "addMessage(Lnet/minecraft/network/chat/Component;)V", at = @At("HEAD"), argsOnly = true)
    private Component zalsato$antiSpam(Component message) {
        // A repeat needs the chat module and the antiSpam option, a message equal to the previous
        // one, and a non-empty list so that there is a line to replace.
        boolean repeat = ModuleRegistry.isEnabled("chat") && ChatGroups.chatConfig.antiSpam
                && message.equals(zalsato$last) && !messages.isEmpty();
        // Three equal lines give counts 1, 2 and 3. The second line replaces the first with " ×2",
        // and the third replaces that line with " ×3". zalsato$last keeps the raw message, so the
        // suffix never breaks the match.
        zalsato$repeats = repeat ? zalsato$repeats + 1 : 1;
        zalsato$last = message;
        if (repeat) {
            // Both lists lose their last entry together, which keeps their indices paired.
            messages.removeLast();
            zalsato$tabs.removeLast();
        }
        zalsato$tabs.add(ChatGroups.tabsOf(message));
        return repeat ? message.copy().append(Component.literal(" ×" + zalsato$repeats).withStyle(ChatFormatting.GRAY)) : message;
    }

    @Redirect(method = "extractRenderState", at = @At(value = "FIELD",
            target = "Lnet/minecraft/client/gui/components/ChatComponent;messages:Ljava/util/List;"))
    private List<Component> zalsato$tab(ChatComponent chat) {
        // With the all tab chosen or the module off, the real list is returned as is.
        if (ChatGroups.tab == ChatParser.MessageCategory.TOUT || !ModuleRegistry.isEnabled("chat")) return messages;
        List<Component> shown = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) if (zalsato$tabs.get(i).contains(ChatGroups.tab)) shown.add(messages.get(i));
        return shown;
    }
}
