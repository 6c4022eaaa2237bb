/*
 * Runs once per tick on the current screen. For container screens it collects the slots not backed
 * by the player inventory, stores "bloc sur N" tooltip values in config.chances and, for crafting
 * menus, turns the result slot and 3x3 grid into a recipe saved in config.recipes and appended to
 * a text log. A recipe is learned only when the result's lore contains "revenir" after accent
 * folding. lastRecipeSignature stops the same grid from being handled again every tick, and
 * lastScreen with screenTicks detects a new screen so the debug dump runs once, on its fifteenth
 * tick. Both are reset when no container screen is open.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.craft.CraftConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Apprentissage automatique : observe les menus ouverts, retient les valeurs
 * « bloc sur » des tooltips et les recettes affichées dans la grille de craft.
 */
public final class RecipeLearner {

    /** « bloc sur 56 000 », avec séparateurs de milliers espaces, points, virgules, fines ou insécables. */
    private static final Pattern chancePattern = Pattern.compile("bloc sur\\s*([\\d\\s.,\\u00a0\\u202f]+)");
    /**
     * Signature of the last crafting grid handled; it is cleared when no container screen is open.
     */
    private static String lastRecipeSignature;
    /** Dernier écran observé et son nombre de ticks : repère l'ouverture pour déclencher le debug. */
    private static Object lastScreen;
    private static int screenTicks;

    private RecipeLearner() {
    }

    public static void learnFromScreen(Minecraft client) {
        if (!(client.gui.screen() instanceof AbstractContainerScreen<?> screen)) {
            lastRecipeSignature = null;
            lastScreen = null;
            return;
        }
        // Screens are compared by identity, so reopening a menu creates a new object and restarts
        // the count.
        if (lastScreen != screen) {
            lastScreen = screen;
            screenTicks = 0;
        }
        screenTicks++;
        // The test is for exactly 15, so each screen is dumped once, however long it stays open.
        if (screenTicks == 15) {
            dumpScreen(screen);
        }
        // Keeps menu order, so learnCraftingGrid reads index 0 as the result and indices 1 to 9 as
        // the grid.
        List<Slot> grid = new ArrayList<>();
        for (Slot slot : screen.getMenu().slots) {
            if (!(slot.container instanceof net.minecraft.world.entity.player.Inventory)) {
                grid.add(slot);
            }
        }
        learnChances(grid);
        if (screen.getMenu() instanceof CraftingMenu) {
            learnCraftingGrid(client, grid);
        }
    }

    private static void learnCraftingGrid(Minecraft client, List<Slot> grid) {
        // Fewer than ten slots cannot hold a result and nine cells.
        if (grid.size() < 10) {
            return;
        }
        ItemStack result = grid.get(0).getItem();
        if (result.isEmpty()) {
            return;
        }
        boolean hasRevenir = false;
        for (Component line : ItemKeys.loreLines(result)) {
            if (ItemKeys.foldAccents(line.getString()).contains("revenir")) {
                hasRevenir = true;
            }
        }
        if (!hasRevenir) {
            return;
        }
        CraftConfig.Recipe recipe = new CraftConfig.Recipe();
        recipe.result = ItemKeys.itemKey(result);
        // A stack count below 1 is raised to 1.
        recipe.count = Math.max(1, result.getCount());
        StringBuilder signature = new StringBuilder(recipe.result).append('=');
        for (int i = 1; i <= 9; i++) {
            ItemStack ingredient = grid.get(i).getItem();
            if (ingredient.isEmpty()) {
                continue;
            }
            // The grid index maps to row and column in reading order, so index 6 is row 1, column
            // 2.
            int row = (i - 1) / 3;
            int col = (i - 1) % 3;
            recipe.ingredients.add(new CraftConfig.Ingredient(row, col, ItemKeys.itemKey(ingredient)));
            // The signature must be built in the same format as recipeSignature (row, col, key,
            // ';'). Otherwise learnRecipe's signature check would never see an identical recipe,
            // and every opening would rewrite it.
            signature.append(row).append(col).append(ItemKeys.itemKey(ingredient)).append(';');
            // A name is stored only when it differs from the key, and putIfAbsent keeps the first
            // name recorded.
            String displayName = ingredient.getHoverName().getString();
            if (!displayName.equals(ItemKeys.itemKey(ingredient))) {
                CraftModule.config.names.putIfAbsent(ItemKeys.itemKey(ingredient), displayName);
            }
        }
        if (recipe.ingredients.isEmpty()) {
            return;
        }
        CraftModule.config.names.putIfAbsent(recipe.result, result.getHoverName().getString());
        learnRecipe(client, recipe, signature.toString());
    }

    private static void learnRecipe(Minecraft client, CraftConfig.Recipe recipe, String signature) {
        // The signature is recorded before the stored recipe is compared, so a grid matching a
        // stored recipe is also skipped on later ticks.
        if (signature.equals(lastRecipeSignature)) {
            return;
        }
        lastRecipeSignature = signature;
        CraftConfig.Recipe existing = CraftModule.config.recipes.get(recipe.result);
        // An identical stored recipe means nothing changes. Otherwise the recipe is saved,
        // replacing any older one, logged, and announced as learned or updated.
        if (existing != null && signature.equals(recipeSignature(existing))) {
            return;
        }
        CraftModule.config.recipes.put(recipe.result, recipe);
        CraftModule.config.save();
        appendRecipeToFile(recipe);
        if (client.player != null) {
            client.player.sendSystemMessage(CraftModule.withModPrefix(Component.literal(existing == null
                    ? "Recette apprise : " : "Recette mise à jour : ").withStyle(ChatFormatting.GRAY)
                    .append(ItemKeys.displayComponent(recipe.result))));
        }
    }

    /**
     * Sauvegarde lisible dans config/zalsato_qolcraft_recettes.txt à chaque apprentissage :
     * ligne item × quantité, suivie des ingrédients position:clé de chaque slot.
     */
    private static void appendRecipeToFile(CraftConfig.Recipe recipe) {
        try {
            // Produces lines such as "key x1 = 00:a 01:b", giving each ingredient as row and
            // column digits, a colon and its key.
            StringBuilder line = new StringBuilder(recipe.result).append(" x").append(recipe.count).append(" =");
            for (CraftConfig.Ingredient ingredient : recipe.ingredients) {
                line.append(' ').append(ingredient.row).append(ingredient.col).append(':').append(ingredient.key);
            }
            line.append('\n');
            // CREATE with APPEND creates the file on first use and then adds one line per saved
            // recipe. Failures are reported and never thrown.
            java.nio.file.Files.writeString(
                    net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
                            .resolve("zalsato_qolcraft_recettes.txt"),
                    line.toString(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            ErrorReporter.report("Learner.logRecipe", e);
        }
    }

    /** Valeurs « bloc sur N » lues dans les tooltips des items des menus. */
    private static void learnChances(List<Slot> grid) {
        boolean changed = false;
        for (Slot slot : grid) {
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) {
                continue;
            }
            // Stacks whose name yields no tier marker are skipped, and the marker becomes the
            // chance key.
            String key = ItemKeys.extractTierMarker(stack.getHoverName().getString());
            if (key.isEmpty()) {
                continue;
            }
            for (Component line : ItemKeys.loreLines(stack)) {
                Matcher matcher = chancePattern.matcher(ItemKeys.foldAccents(line.getString()));
                if (!matcher.find()) {
                    continue;
                }
                // All non-digits are stripped, so "56 000" gives "56000". More than 12 digits is
                // skipped so the value always fits in a long.
                String digits = matcher.group(1).replaceAll("\\D", "");
                if (digits.isEmpty() || digits.length() > 12) {
                    continue;
                }
                long chance = Long.parseLong(digits);
                // put returns the previous value, which is null the first time, so the config is
                // saved only when a chance is new or different.
                if (!Objects.equals(CraftModule.config.chances.put(key, chance), chance)) {
                    changed = true;
                }
                // Only the first matching lore line of each stack is used.
                break;
            }
        }
        if (changed) {
            CraftModule.config.save();
        }
    }

    /**
     * Après 15 ticks sur un écran : écrit dans config/zalsato_qolcraft_debug.txt
     * les classes de l'écran et du menu, le titre et chaque slot non vide avec ses
     * lignes de tooltip.
     */
    private static void dumpScreen(AbstractContainerScreen<?> screen) {
        try {
            StringBuilder text = new StringBuilder();
            text.append("Écran : ").append(screen.getClass().getName())
                    .append(" · menu : ").append(screen.getMenu().getClass().getName())
                    .append(" · titre : ").append(screen.getTitle().getString()).append('\n');
            for (Slot slot : screen.getMenu().slots) {
                ItemStack stack = slot.getItem();
                if (stack.isEmpty()) {
                    continue;
                }
                text.append(String.format("[%2d] %s%s x%d id=%s clé=%s%n", slot.index,
                        slot.container instanceof Inventory ? "(inv) " : "",
                        stack.getHoverName().getString(), stack.getCount(),
                        ItemKeys.itemId(stack), ItemKeys.itemKey(stack)));
                for (Component line : ItemKeys.loreLines(stack)) {
                    text.append("       | ").append(line.getString()).append('\n');
                }
            }
            // Without open options the file is replaced, so it holds only the latest dump.
            java.nio.file.Files.writeString(
                    net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir()
                            .resolve("zalsato_qolcraft_debug.txt"),
                    text.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            ErrorReporter.report("Learner.dump", e);
        }
    }

    /**
     * Must stay in the same format as the signature built in learnCraftingGrid for the equality
     * check in learnRecipe to match.
     */
    private static String recipeSignature(CraftConfig.Recipe recipe) {
        StringBuilder signature = new StringBuilder(recipe.result).append('=');
        for (CraftConfig.Ingredient ingredient : recipe.ingredients) {
            signature.append(ingredient.row).append(ingredient.col).append(ingredient.key).append(';');
        }
        return signature.toString();
    }
}
