/*
 * Finds the player's tracked tool and pulls selected lore lines from it. The search checks the
 * main hand, then inventory slots whose lore mentions "objectif", and finally any stack whose name
 * contains "pioche". refresh rebuilds all state on each call, and the getters report the result of
 * the last call. The level lines, the objective line and the lines after it are taken by matching
 * lowercased text.
 */
package fr.zalsato.qol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/** Extrait le nom, les lignes de niveau et l'objectif de l'outil suivi du joueur. */
public class OreToolTracker {
    private Component itemName;
    private boolean tool;
    private final List<Component> levelLines = new ArrayList<>();
    private Component objectiveLine;
    private final List<Component> objectiveLines = new ArrayList<>();

    public void refresh(Minecraft client) {
        // Resetting first means a missing player or tool leaves hasTool false and every list
        // empty.
        tool = false;
        itemName = null;
        levelLines.clear();
        objectiveLine = null;
        objectiveLines.clear();

        LocalPlayer player = client.player;
        if (player == null) return;

        ItemStack stack = findTool(player);
        if (stack == null) return;

        tool = true;
        itemName = stack.getHoverName();
        ItemLore lore = stack.get(DataComponents.LORE);
        // The tool still counts as found without lore, as when it matched only by name.
        if (lore == null) return;

        List<Component> lines = lore.lines();
        // Example: with lore "Niveau 3", "XP 10/50", "", "Objectif :", "Miner 20", "", the level
        // lines are "Niveau 3" and "XP 10/50". The objective line is "Objectif :", and the
        // objective lines hold only "Miner 20".
        for (int index = 0; index < lines.size(); index++) {
            String normalized = normalizedText(lines.get(index));
            if (normalized.startsWith("level") || normalized.startsWith("niveau")) {
                levelLines.add(lines.get(index));
                // La ligne qui suit le niveau est aussi retenue, sauf si elle est vide ou porte l'objectif.
                if (index + 1 < lines.size()
                        && !normalizedText(lines.get(index + 1)).isEmpty()
                        && !normalizedText(lines.get(index + 1)).contains("objectif")) {
                    levelLines.add(lines.get(index + 1));
                }
            }
            // A line that both starts with a level word and contains "objectif" is stored in both
            // places.
            if (normalized.contains("objectif")) {
                objectiveLine = lines.get(index);
                for (int next = index + 1; next < lines.size(); next++) {
                    if (normalizedText(lines.get(next)).isEmpty()) break;
                    objectiveLines.add(lines.get(next));
                }
                // Scanning stops at the first objective line, so any level lines after it are
                // ignored.
                break;
            }
        }
    }

    /** Renvoie l'outil suivi du joueur local, ou null s'il n'y en a pas ou en cas d'erreur. */
    public static ItemStack currentTool() {
        try {
            LocalPlayer player = Minecraft.getInstance().player;
            return player == null ? null : findTool(player);
        } catch (Exception exception) {
            return null;
        }
    }

    private static ItemStack findTool(LocalPlayer player) {
        ItemStack mainHand = player.getMainHandItem();
        // The main hand is checked first so that a held tool wins over other qualifying stacks in
        // the inventory.
        if (isTargetTool(mainHand, true)) return mainHand;

        Inventory inventory = player.getInventory();
        // This is the strict pass, which only accepts stacks whose lore mentions "objectif".
        for (int index = 0; index < inventory.getContainerSize(); index++) {
            ItemStack stack = inventory.getItem(index);
            if (isTargetTool(stack, true)) return stack;
        }
        // L'objectif est décisif : on cherche l'outil courant avant de retenir un objet seulement nommé « pioche ».
        for (int index = 0; index < inventory.getContainerSize(); index++) {
            ItemStack stack = inventory.getItem(index);
            if (isTargetTool(stack, false)) return stack;
        }
        return null;
    }

    // Un lore mentionnant un objectif suffit ; sinon, hors mode strict, un nom
    // contenant « pioche » sert de repli.
    private static boolean isTargetTool(ItemStack stack, boolean objectiveRequired) {
        if (stack == null || stack.isEmpty()) return false;
        ItemLore itemLore = stack.get(DataComponents.LORE);
        if (itemLore != null) {
            for (Component line : itemLore.lines()) {
                if (normalizedText(line).contains("objectif")) return true;
            }
        }
        if (objectiveRequired) return false;

        String stackName = normalizedText(stack.getHoverName());
        return stackName.contains("pioche");
    }

    private static String normalizedText(Component component) {
        // The text is stripped and lowercased with Locale.ROOT, so matching ignores case and
        // surrounding spaces regardless of the default locale. For example, "  Niveau 3 " becomes
        // "niveau 3".
        return component.getString().strip().toLowerCase(Locale.ROOT);
    }

    public boolean hasTool() {
        return tool;
    }

    public Component getItemName() {
        return itemName;
    }

    public List<Component> getLevelLines() {
        // This returns the live list, which the next refresh clears and refills.
        return levelLines;
    }

    public Component getObjectiveLine() {
        return objectiveLine;
    }

    public List<Component> getObjectiveLines() {
        return objectiveLines;
    }
}
