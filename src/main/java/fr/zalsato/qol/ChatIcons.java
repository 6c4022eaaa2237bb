/*
 * Builds chat messages that start with one of four glyphs from the mod's own font, followed by a
 * space and the text. It can send them to the local player.
 */
package fr.zalsato.qol;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/**
 * Pictos du chat : quatre glyphes de la police dédiée
 * (zalsato_qol:icons).
 */
public final class ChatIcons {

    public static final String ICON_1 = "\uE000";
    public static final String ICON_2 = "\uE001";
    public static final String ICON_3 = "\uE002";
    public static final String ICON_4 = "\uE003";

    private static final FontDescription ICON_FONT =
            new FontDescription.Resource(
                    Identifier.fromNamespaceAndPath("zalsato_qol", "icons"));

    private ChatIcons() {
    }

    /** Message précédé d'un picto en blanc. */
    public static MutableComponent withIcon(String icon, Component text) {
        // The glyph gets the icon font and forced white, and only that first sibling. The text
        // that follows keeps its own style.
        return Component.empty()
                .append(Component.literal(icon).withStyle(Style.EMPTY
                        .withFont(ICON_FONT).withColor(0xFFFFFF)))
                .append(" ")
                .append(text);
    }

    /** Affiche le message au joueur local, s'il existe. */
    public static void sendIconMessage(String icon, Component text) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no player, for example outside a game, the message is silently dropped.
        if (minecraft.player != null) {
            minecraft.player.sendSystemMessage(withIcon(icon, text));
        }
    }
}
