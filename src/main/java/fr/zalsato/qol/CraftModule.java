/*
 * Wires the craft calculator into the Fabric client: at startup it registers an unbound toggle
 * key, a tick handler, a config save on shutdown, the HUD panel, an optional AutoCraft module
 * found by reflection, and command and screen-open hooks into StorageCounter. On each client tick,
 * while the "craft" module is enabled, it drains toggle presses, updates storage counts and recipe
 * learning, and on every tenth tick refreshes objectives and rebuilds the shared currentPlan.
 * buildHudLines and currentCraftKey later read currentPlan, which is cleared whenever no player
 * exists. The planner receives the built-in recipe table merged with learned recipes from the
 * config, and a learned recipe replaces a built-in one with the same result key.
 */
package fr.zalsato.qol;

import com.mojang.blaze3d.platform.InputConstants;

import fr.zalsato.qol.core.QolConfig;
import fr.zalsato.qol.craft.CraftConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

/**
 * Point d'entrée du mod client.
 *
 * - Une touche (sans touche par défaut) affiche/masque le panneau.
 * - À chaque tick : mémoire /ec et apprentissage depuis l'écran courant.
 * - Toutes les 10 ticks : relecture de la pioche et recalcul du plan.
 */
public class CraftModule implements ClientModInitializer {
    public static final String MOD_ID = "zalsato_qolcraft";
    /**
     * Loaded once at class initialisation and shared with RecipeLearner, which adds to its
     * recipes, names and chances and saves it.
     */
    public static final CraftConfig config = CraftConfig.load();

    private static KeyMapping toggleHudKey;
    private static int tickCounter;
    /**
     * Written by rebuildPlan and set to null by the tick handler when there is no player; null
     * means nothing has been planned yet.
     */
    private static CraftPlanner.CraftPlan currentPlan;

    /** Vrai si le module AutoCraft a pu être chargé. */
    public static boolean autoCraftAvailable;

    public static String hudDescription = "Ce qu'il te manque pour les objectifs de ta pioche : progression, fragments à miner, temps restant et prochain craft. Toutes les recettes sont incluses ; shulkers et /ec comptés.";
    public static String nextStepHint = "Ensuite : crafte dans /craft, dans l'ordre du plan.";
    public static String nextStepHintAlt = "Ensuite : crafte dans /craft, dans l'ordre du plan.";
    public static String blankText = "";
    /** Tant qu'il renvoie vrai, un plan déjà calculé n'est pas recalculé. */
    public static BooleanSupplier planRebuildPaused = () -> false;

    /** Recettes intégrées, complétées par les recettes apprises dans allRecipes(). */
    private static final Map<String, CraftConfig.Recipe> builtinRecipes = new LinkedHashMap<>();
    static {
        // Each cell string is two grid digits, row then column, followed by ':' and an item key,
        // so "12:" means row 1, column 2.
        String f = ItemKeys.FRAG_PREFIX;
        String i = ItemKeys.INGOT_PREFIX;
        // Base ingot: fragments fill cells 00, 01, 02 and 10, and gold fills 11, 12, 20 and 21.
        registerRecipe(i, "00:" + f, "01:" + f, "02:" + f, "10:" + f, "11:" + ItemKeys.GOLD_PREFIX, "12:" + ItemKeys.GOLD_PREFIX, "20:" + ItemKeys.GOLD_PREFIX, "21:" + ItemKeys.GOLD_PREFIX);
        String previous = i;
        // Chained tiers: each ingot takes four fragments of its own tier plus four of the ingot
        // registered just before it, and previous then moves to the new ingot. The first pass
        // therefore consumes the base ingot, and the second pass consumes the first tier ingot.
        for (String tier : new String[]{"\ua590", "\ua591", "\ua592", "\ua593", "\ua594"}) {
            registerRecipe(i + tier, "00:" + f + tier, "01:" + f + tier, "02:" + f + tier,
                    "10:" + f + tier, "11:" + previous, "12:" + previous, "20:" + previous, "21:" + previous);
            previous = i + tier;
        }
        // The excellyth ingot starts a new chain that consumes gold blocks instead of a previous
        // ingot.
        registerRecipe(i + "excellyth", "00:" + f + "excellyth", "01:" + f + "excellyth", "02:" + f + "excellyth",
                "10:" + f + "excellyth", "11:" + ItemKeys.GOLD_BLOCK_PREFIX, "12:" + ItemKeys.GOLD_BLOCK_PREFIX, "20:" + ItemKeys.GOLD_BLOCK_PREFIX, "21:" + ItemKeys.GOLD_BLOCK_PREFIX);
        previous = i + "excellyth";
        // These tiers use only four cells: two fragments on row 0 and two copies of the previous
        // ingot on row 1.
        for (String tier : new String[]{"\ua595", "\ua596", "\ua597", "\ua598"}) {
            registerRecipe(i + tier, "00:" + f + tier, "01:" + f + tier, "10:" + previous, "11:" + previous);
            previous = i + tier;
        }
        // This chain starts from the nebullyth ingot key. Each of its tiers puts one previous
        // ingot in the centre cell 11 and eight fragments around it.
        previous = i + "nebullyth";
        for (String tier : new String[]{"\ua599", "\ua59a", "\ua59b"}) {
            registerRecipe(i + tier, "00:" + f + tier, "01:" + f + tier, "02:" + f + tier,
                    "10:" + f + tier, "11:" + previous, "12:" + f + tier, "20:" + f + tier, "21:" + f + tier,
                    "22:" + f + tier);
            previous = i + tier;
        }
        for (String tier : new String[]{"astrallyth", "nebullyth"}) {
            String[] blockSlots = new String[9];
            for (int slot = 0; slot < 9; slot++) {
                // slot / 3 gives the row and slot % 3 gives the column, so slot 5 becomes "12:"
                // and all nine cells are filled with fragments.
                blockSlots[slot] = (slot / 3) + "" + (slot % 3) + ":" + f + tier;
            }
            registerRecipe(i + tier, blockSlots);
        }
    }

    @Override
    public void onInitializeClient() {
        // The key category is registered under the mod namespace with the path "main".
        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath(MOD_ID, "main"));
        // -1 : aucune touche par défaut
        toggleHudKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.zalsato_qolcraft.toggle_hud", InputConstants.Type.KEYSYM, -1, category));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!ModuleRegistry.isEnabled("craft")) {
                return;
            }
            // The loop drains every press queued since the last tick, so two presses within one
            // tick toggle the panel twice.
            while (toggleHudKey.consumeClick()) {
                HudManager.toggleVisible("craft");
            }
            // Without a player the plan is dropped so the panel shows nothing stale, and storage
            // counting and learning are skipped.
            if (client.player == null) {
                currentPlan = null;
                return;
            }
            StorageCounter.tick(client);
            RecipeLearner.learnFromScreen(client);

            // The counter advances only on ticks that reach this point (module enabled, player
            // present), and objectives are refreshed first because rebuildPlan reads them.
            if (++tickCounter % 10 == 0) {
                ObjectiveTracker.refresh(client.player);
                rebuildPlan(client);
            }
        });

        // Saves the config when the client stops, in addition to the saves RecipeLearner makes
        // when it learns something.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> config.save());

        // A negative hudX selects 1 and an x of 4 for the layout, otherwise 0 and hudX itself.
        // Lines are built only while the panel is visible or ScreenGuard has pending work, and an
        // empty list is returned otherwise.
        InfoPanel craftPanel = new InfoPanel("craft", "Calculateur de pioche", "craft",
                new QolConfig.PanelLayout(config.hudVisible, config.hudScale, config.hudAlpha,
                        config.hudX < 0 ? 1 : 0, 0, config.hudX < 0 ? 4 : config.hudX, config.hudY),
                visible -> visible || ScreenGuard.hasPendingWork()
                        ? CraftHud.buildHudLines(Minecraft.getInstance())
                        : List.of());
        craftPanel.accentColorSupplier = () -> 0xFFCC33;
        HudManager.register(craftPanel);

        // Module AutoCraft facultatif : chargé par réflexion s'il est présent.
        try {
            // init is a static method, so it is invoked with a null receiver. A missing class sets
            // the flag to false, while any other failure is logged and leaves the flag as it was.
            Class.forName("fr.zalsato.qol.craft.AutoCraft").getMethod("init").invoke(null);
            autoCraftAvailable = true;
        } catch (ClassNotFoundException e) {
            autoCraftAvailable = false;
        } catch (Exception e) {
            System.err.println("[ZalsatoQoL] Craft auto indisponible : " + e);
        }

        CraftingPanelOverlay.init();

        // Every command the player sends, and every screen once it is initialised, is passed to
        // StorageCounter so it can track storage contents.
        net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents.COMMAND.register(command ->
                StorageCounter.onCommand(command));
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.register((client, screen, width, height) ->
                StorageCounter.onScreenOpen(client, screen));
    }

    public static Map<String, Integer> getObjectiveCounts() {
        return ObjectiveTracker.getCounts();
    }

    /** Recalcule le plan de crafts, sauf s'il est en pause et déjà calculé. */
    public static void rebuildPlan(Minecraft client) {
        if (client.player == null) {
            return;
        }
        // The pause only holds once a plan exists, so the first plan is always computed.
        if (planRebuildPaused.getAsBoolean() && currentPlan != null) {
            return;
        }
        // The objectives are copied into a new ordered map so the planner gets its own map in the
        // tracker's order, along with the total counts and the merged recipe table.
        currentPlan = CraftPlanner.plan(new LinkedHashMap<>(getObjectiveCounts()),
                StorageCounter.countAll(client.player), allRecipes());
    }

    /** À chaque tick d'un écran /craft ouvert : relit la pioche et recalcule le plan. */
    public static void tickCraftPanel(Minecraft client) {
        if (client.player == null) {
            return;
        }
        // Same work as the tenth-tick path of the tick handler, but run on every call with no
        // throttle.
        ObjectiveTracker.refresh(client.player);
        rebuildPlan(client);
    }

    /** Enregistre une recette intégrée à partir des positions de grille « ligne col » de ses ingrédients. */
    private static void registerRecipe(String resultKey, String... cellKeys) {
        CraftConfig.Recipe recipe = new CraftConfig.Recipe();
        recipe.result = resultKey;
        for (String cell : cellKeys) {
            // Row and column come from the first two characters as single digits, and the key is
            // everything after the first ':'. For example, "21:x" gives row 2, column 1, key "x".
            int separator = cell.indexOf(':');
            recipe.ingredients.add(new CraftConfig.Ingredient(cell.charAt(0) - '0', cell.charAt(1) - '0',
                    cell.substring(separator + 1)));
        }
        // A second registration for the same result replaces the earlier recipe.
        builtinRecipes.put(resultKey, recipe);
    }

    public static Map<String, CraftConfig.Recipe> allRecipes() {
        // A fresh copy is built on each call, and learned recipes are put last so they override
        // built-in recipes with the same result key.
        Map<String, CraftConfig.Recipe> recipes = new LinkedHashMap<>(builtinRecipes);
        recipes.putAll(config.recipes);
        return recipes;
    }

    public static CraftPlanner.CraftPlan getCurrentPlan() {
        return currentPlan;
    }

    /** Clé du craft à faire maintenant, marquée ▶ dans la liste des crafts. */
    public static String currentCraftKey(Minecraft client) {
        if (currentPlan == null || client.player == null) {
            return null;
        }
        // Craftability is checked against the items actually in the inventory, not against the
        // storage totals used for planning.
        return CraftPlanner.firstCraftable(currentPlan, ItemKeys.countInventory(client.player), allRecipes());
    }

    /**
     * Lignes du panneau : progression des objectifs, crafts à faire, ce qui manque
     * (avec son équivalent en blocs) et temps restant estimé.
     */
    public static List<Component> buildHudLines(Minecraft client, int maxCrafts) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("⚒ Calculateur").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(" · objectifs de ta pioche").withStyle(ChatFormatting.GRAY)));
        // The warning does not stop the method, so objective and plan lines can still follow it.
        if (!ObjectiveTracker.isActive()) {
            lines.add(grayLine("Pioche introuvable dans l'inventaire."));
        }
        for (ObjectiveTracker.ItemNeed need : ObjectiveTracker.getNeeds()) {
            lines.add(Component.literal("Objectif " + need.qty() + "× lingot " + need.token()
                    + " : lingot inconnu du mod").withStyle(ChatFormatting.YELLOW));
        }
        // currentPlan is read once so that every section below uses the same plan.
        CraftPlanner.CraftPlan plan = currentPlan;
        if (plan != null && !plan.hasNoGoals()) {
            // Without a player the map is empty and every goal shows a total of 0.
            Map<String, Integer> ec = client.player != null
                    ? StorageCounter.countAll(client.player)
                    : Map.of();
            for (Map.Entry<String, Integer> entry : plan.goals.entrySet()) {
                // Progress is read from the /ec counts, not from plan.goals. The displayed
                // value is capped at the target, for example 120/64 shows 64/64.
                int total = ec.getOrDefault(entry.getKey(), 0);
                boolean complete = total >= entry.getValue();
                MutableComponent line = Component.literal(complete ? "✔ " : "• ")
                        .withStyle(complete ? ChatFormatting.GREEN : ChatFormatting.GRAY)
                        .append(ItemKeys.displayComponent(entry.getKey()))
                        .append(Component.literal(" " + Math.min(total, entry.getValue()) + "/" + entry.getValue())
                                .withStyle(complete ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
                int storageOnly = client.player != null
                        ? StorageCounter.countStored(client.player, entry.getKey()) : 0;
                if (storageOnly > 0) {
                    line.append(Component.literal(" (dont " + ItemKeys.formatGrouped(storageOnly) + " rangés)")
                            .withStyle(ChatFormatting.DARK_GRAY));
                }
                lines.add(line);
            }
            // The multiplication is done in long to match the displayed lingot count, so 3 blocks
            // read as 27.
            int goldEc = client.player != null ? StorageCounter.countGoldAll(client.player) : 0;
            if (goldEc > 0 && !plan.done()) {
                lines.add(Component.literal("ⓘ " + ItemKeys.formatGrouped(goldEc) + " bloc"
                        + (goldEc > 1 ? "s" : "") + " d'or = " + ItemKeys.formatGrouped(goldEc * 9L)
                        + " lingots d'or comptés (pense à les décompresser)")
                        .withStyle(ChatFormatting.GOLD));
            }
            int netheriteEc = client.player != null ? StorageCounter.countNetherBlocks(client.player) : 0;
            if (netheriteEc > 0 && !plan.done()) {
                lines.add(Component.literal("ⓘ " + ItemKeys.formatGrouped(netheriteEc) + " bloc"
                        + (netheriteEc > 1 ? "s" : "") + " de Netherite = " + ItemKeys.formatGrouped(netheriteEc * 9L)
                        + " lingots comptés (pense à les décompresser)")
                        .withStyle(ChatFormatting.GOLD));
            }
            // A finished plan stops here, so the craft list, missing items and time estimate are
            // not shown.
            if (plan.done()) {
                lines.add(Component.literal("✔ Tout est prêt !").withStyle(ChatFormatting.GREEN));
                return lines;
            }
            if (!plan.steps.isEmpty()) {
                lines.add(Component.literal("Crafts à faire (" + plan.countSteps() + ") :").withStyle(ChatFormatting.AQUA));
                int shown = 0;
                // The next craft is computed once, and the ▶ marker goes on every step whose key
                // matches it.
                String next = currentCraftKey(client);
                for (CraftPlanner.CraftStep step : plan.steps) {
                    // With maxCrafts 3 and five steps, three steps are shown and then "…". With
                    // exactly three steps no ellipsis appears, and with maxCrafts 0 only the
                    // ellipsis appears.
                    if (shown++ >= maxCrafts) {
                        lines.add(grayLine("  …"));
                        break;
                    }
                    lines.add(Component.literal(step.key().equals(next) ? " ▶ " : "   ").withStyle(ChatFormatting.GREEN)
                            .append(Component.literal(step.times() + "× ").withStyle(ChatFormatting.WHITE))
                            .append(ItemKeys.displayComponent(step.key())));
                }
            }
            if (!plan.rawMissing.isEmpty()) {
                lines.add(Component.literal("Il manque :").withStyle(ChatFormatting.RED));
                for (Map.Entry<String, Integer> entry : plan.rawMissing.entrySet()) {
                    MutableComponent line = Component.literal("   " + ItemKeys.formatGrouped(entry.getValue()) + "× ")
                            .withStyle(ChatFormatting.WHITE).append(ItemKeys.displayComponent(entry.getKey()));
                    // The block estimate is chance times the missing count. For example, a chance
                    // of 56000 with 3 fragments missing shows about 168 000 blocks, and the value
                    // is computed in long.
                    Long chance = ItemKeys.chanceOf(entry.getKey());
                    String worth = StorageCounter.formatShulkers(entry.getKey(), entry.getValue());
                    if (worth != null) {
                        line.append(Component.literal(" · " + worth).withStyle(ChatFormatting.AQUA));
                    }
                    if (ItemKeys.isFragment(entry.getKey()) && chance != null) {
                        line.append(Component.literal(" (≈ " + ItemKeys.formatGrouped(chance * entry.getValue())
                                + " blocs)").withStyle(ChatFormatting.DARK_GRAY));
                    }
                    lines.add(line);
                }
            }
            Component timeLeft = estimateTimeLine(plan);
            if (timeLeft != null) {
                lines.add(timeLeft);
            }
            for (var entry : plan.specialMissing.entrySet()) {
                lines.add(Component.literal("   Recette inconnue du mod : ").withStyle(ChatFormatting.YELLOW)
                        .append(ItemKeys.displayComponent(entry.getKey())));
            }
            // A null result means the ender chest has never been counted, so the player is asked
            // to open it once.
            if (client.player != null && StorageCounter.enderChestSeen(client.player) == null) {
                lines.add(Component.literal("Ouvre /ec une fois pour compter ton ender chest.")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            return lines;
        }
        // This is reached when there is no plan or the plan has no goals.
        if (ObjectiveTracker.isActive() && ObjectiveTracker.getNeeds().isEmpty()) {
            lines.add(grayLine("Aucun lingot à posséder dans les objectifs."));
        }
        return lines;
    }

    public static Component estimateTimeLine(CraftPlanner.CraftPlan plan) {
        // Returns null when there is no plan, nothing raw is missing, or the "hud" module is
        // disabled.
        if (plan == null || plan.rawMissing.isEmpty() || !ModuleRegistry.isEnabled("hud")) {
            return null;
        }
        double rate = DimensionHelper.miningStats.getBlocksPerHour();
        // A non-positive rate gives a placeholder line instead of a division by zero or a negative
        // duration.
        if (rate <= 0) {
            return Component.literal("⏱ Temps restant : mine un peu pour estimer ton rythme").withStyle(ChatFormatting.DARK_GRAY);
        }
        // Le fragment le plus long à obtenir fixe le nombre de blocs à miner.
        long totalBlocks = 0;
        // Blocks are the maximum over fragments, not the sum. For example, fragment A with 2
        // missing at 10000 gives 20000 and fragment B with 1 missing at 50000 gives 50000, so the
        // total is 50000.
        for (var entry : plan.rawMissing.entrySet()) {
            if (!ItemKeys.isFragment(entry.getKey())) {
                continue;
            }
            Long chance = ItemKeys.chanceOf(entry.getKey());
            if (chance != null) {
                totalBlocks = Math.max(totalBlocks, chance * entry.getValue());
            }
        }
        // Null when no missing fragment has a known chance.
        if (totalBlocks == 0) {
            return null;
        }
        // For example, 50000 blocks at 20000 blocks/h gives 2.5 h.
        double hours = totalBlocks / rate;
        return Component.literal("⏱ Objectif dans ~" + formatDuration(hours)
                + " à ton rythme (" + ItemKeys.formatGrouped(Math.round(rate)) + " blocs/h)")
                .withStyle(ChatFormatting.AQUA);
    }

    public static String formatDuration(double hours) {
        // Rounds to whole minutes with a floor of 1. For example, 0.01 h shows "1 min", and 2.5 h
        // becomes 150 minutes and shows "2 h 30".
        long minutes = Math.max(1, Math.round(hours * 60));
        if (minutes < 60) {
            return minutes + " min";
        }
        long h = minutes / 60;
        long m = minutes % 60;
        if (h < 48) {
            // Minutes are zero-padded and omitted when zero, so 65 minutes gives "1 h 05" and 60
            // gives "1 h".
            return h + " h" + (m > 0 ? " " + String.format(Locale.ROOT, "%02d", m) : "");
        }
        // From 48 hours on, minutes are dropped, so 50 h gives "2 j 2 h".
        long d = h / 24;
        return d + " j " + (h % 24) + " h";
    }

    private static MutableComponent grayLine(String message) {
        return Component.literal(message).withStyle(ChatFormatting.GRAY);
    }

    public static MutableComponent withModPrefix(Component message) {
        return Component.literal("[QoLCraft] ").withStyle(ChatFormatting.GOLD).append(message);
    }
}
