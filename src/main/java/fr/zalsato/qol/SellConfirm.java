/*
 * Holds back any outgoing command whose first word is "sellall", in any case, while the
 * "sellconfirm" module is enabled. It stores the command and posts a chat summary of sellable
 * stacks, followed by three clickable buttons that run "/qol sellall" subcommands. runPendingSell,
 * cancelSell and pauseConfirmation then act on the stored command through the shared static
 * fields. A pending command is forgotten once it is sent or cancelled, or when confirmation comes
 * more than 30 s after the request.
 */
package fr.zalsato.qol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Confirmation avant /sellall : boutons cliquables ([Confirmer], [Annuler]
 * et "ne plus demander").
 */
public final class SellConfirm {

    /**
     * Largest allowed gap between the held command and its confirmation; a click after 31 s finds
     * nothing to send.
     */
    private static final long CONFIRM_WINDOW_MS = 30_000L;

    /**
     * Time of the last held command; only runPendingSell reads it, against CONFIRM_WINDOW_MS.
     */
    private static long confirmRequestedAt;
    private static String pendingCommand;
    /**
     * True only while runPendingSell sends, so that if the sent command passes through
     * interceptCommand again it goes out instead of being held a second time.
     */
    private static boolean bypassConfirm;
    /**
     * Epoch millis until which "sellall" goes straight through; zero means no pause.
     */
    private static long suppressUntil;

    private SellConfirm() {}

    /**
     * Appelé pour chaque commande envoyée au serveur. Retourne true si elle
     * doit partir telle quelle ; sinon elle est retenue et une demande de
     * confirmation s'affiche dans le chat.
     */
    public static boolean interceptCommand(String command) {
        // The bypass test comes first, so the re-sent command skips every other check.
        if (bypassConfirm || !ModuleRegistry.isEnabled("sellconfirm")) return true;
        // Example: "  SellAll hand" strips and splits into "SellAll" and "hand", and the root
        // becomes "sellall".
        String root = command.strip().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        if (!root.equals("sellall")) return true;
        if (System.currentTimeMillis() < suppressUntil) return true;
        // A newer "sellall" replaces any earlier pending one and restarts the 30 s window.
        pendingCommand = command.strip();
        confirmRequestedAt = System.currentTimeMillis();
        showSellPrompt(Minecraft.getInstance());
        return false;
    }

    /**
     * Objet rare : nom contenant un caractère de la plage A58C-A5FF ou le mot
     * "lingot".
     */
    private static boolean isValuableItem(ItemStack stack) {
        String hover = stack.getHoverName().getString();
        for (int i = 0; i < hover.length(); i++) {
            char c = hover.charAt(i);
            // Any character in this range marks the item as valuable, before the "lingot" test
            // runs.
            if (c >= '\uA58C' && c <= '\uA5FF') return true;
        }
        return hover.toLowerCase(Locale.ROOT).contains("lingot");
    }

    /**
     * Résumé de ce qui se vendrait : piles du joueur portant un "prix de vente"
     * dans leur lore, avec somme des prix et 4 objets rares au plus.
     */
    private static void showSellPrompt(Minecraft client) {
        int stacks = 0, itemCount = 0;
        double total = 0;
        List<Component> rare = new ArrayList<>();
        if (client.player != null) {
            Inventory inv = client.player.getInventory();
            // Only indexes 0..35 are read, the hotbar and main inventory, so armor and offhand are
            // never summed.
            for (int i = 0; i < 36 && i < inv.getContainerSize(); i++) {
                ItemStack stack = inv.getItem(i);
                if (stack.isEmpty()) continue;
                for (Component line : ItemKeys.loreLines(stack)) {
                    String text = line.getString();
                    int at = text.toLowerCase(Locale.ROOT).indexOf("prix de vente");
                    if (at < 0) continue;
                    // The amount is the text after the first ':' following the phrase. Example:
                    // "Prix de vente : 1 250 $" gives "1 250". With no ':', indexOf returns -1 and
                    // the whole line is parsed.
                    String amount = text.substring(text.indexOf(':', at) + 1)
                            .replace("$", "").strip();
                    double price = AmountFormat.parseAmount(amount);
                    // An unparsable price is left out of the total, but the stack is still
                    // counted.
                    if (!Double.isNaN(price)) total += price;
                    if (isValuableItem(stack) && rare.size() < 4) rare.add(stack.getHoverName());
                    stacks++;
                    itemCount += stack.getCount();
                    // Only the first matching lore line of each stack is used.
                    break;
                }
            }
        }
        MutableComponent header = Component.literal("Vendre tout ce qui se vend dans ton inventaire ?")
            .withStyle(ChatFormatting.GOLD);
        // With no priced stack, only the bare question is shown. The amount appears only when the
        // total is above zero.
        if (stacks > 0) {
            header.append(Component.literal(" " + itemCount + " objet" + (itemCount > 1 ? "s" : "") + " ("
                + stacks + " pile" + (stacks > 1 ? "s" : "") + ")"
                + (total > 0 ? ", environ " + AmountFormat.formatGrouped(total) + " $" : ""))
                .withStyle(ChatFormatting.GRAY));
        }
        ModuleRegistry.sendMessage(header);
        if (!rare.isEmpty()) {
            MutableComponent warn = Component.literal("⚠ Objets rares dans la vente : ")
                .withStyle(ChatFormatting.RED);
            for (int i = 0; i < rare.size(); i++) {
                if (i > 0) warn.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
                warn.append(rare.get(i).copy());
            }
            ModuleRegistry.sendMessage(warn);
        }
        ModuleRegistry.sendMessage(
            clickableButton("[Confirmer la vente]", ChatFormatting.GREEN,
                "/qol sellall confirmer", "Lancer /" + pendingCommand)
            .append(Component.literal("   "))
            .append(clickableButton("[Annuler]", ChatFormatting.RED,
                "/qol sellall annuler", "Ne rien vendre"))
            .append(Component.literal("   "))
            .append(clickableButton("[Ne plus demander 10 min]", ChatFormatting.GRAY,
                "/qol sellall pause", "Vendre maintenant, et ne plus demander pendant 10 minutes")));
    }

    /** Confirme la vente en attente, idempotent et borné aux 30 s. */
    public static void runPendingSell(Minecraft client) {
        if (pendingCommand == null
                || System.currentTimeMillis() - confirmRequestedAt > CONFIRM_WINDOW_MS) {
            // An expired or missing command is cleared, so later clicks keep getting this message.
            pendingCommand = null;
            ModuleRegistry.sendGrayMessage("Plus de vente en attente : retape /sellall.");
            return;
        }
        String run = pendingCommand;
        // Cleared before sending, so a second click on the same button sends nothing.
        pendingCommand = null;
        // With no connection, the command is dropped without any message.
        if (client.getConnection() == null) return;
        bypassConfirm = true;
        try {
            client.getConnection().sendCommand(run);
        } finally {
            // The flag is reset even if sending throws, so later sellall commands are still held.
            bypassConfirm = false;
        }
        ModuleRegistry.sendMessage(Component.literal("✔ /" + run + " envoyé au serveur.")
            .withStyle(ChatFormatting.GRAY));
    }

    /** Désactive la confirmation pendant 10 minutes, et vend maintenant. */
    public static void pauseConfirmation(Minecraft client) {
        // The pause is set before the send, so it still applies when nothing is pending or the
        // window has expired.
        suppressUntil = System.currentTimeMillis() + 600_000L;
        runPendingSell(client);
        ModuleRegistry.sendMessage(Component.literal(
            "Plus de confirmation pour /sellall pendant 10 minutes.").withStyle(ChatFormatting.GRAY));
    }

    public static void cancelSell() {
        if (pendingCommand == null) return;
        pendingCommand = null;
        ModuleRegistry.sendMessage(Component.literal("Vente annulée : rien n'a été vendu.")
            .withStyle(ChatFormatting.GRAY));
    }

    /** Bouton cliquable dans le chat. */
    private static MutableComponent clickableButton(String label, ChatFormatting color, String command, String hover) {
        return Component.literal(label).withStyle(style -> style.withColor(color).withBold(true)
            .withClickEvent(new ClickEvent.RunCommand(command))
            .withHoverEvent(new HoverEvent.ShowText(Component.literal(hover))));
    }
}
