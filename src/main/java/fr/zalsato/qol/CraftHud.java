/*
 * Builds the rows of the crafting calculator panel: a header, then either a one-line status hint
 * or one row per goal with held and needed counts, a progress bar on the last goal row, the
 * heaviest missing raw items, unknown recipes and a next-step hint. It reads the tracker state and
 * the current plan from CraftModule, and counts the player's items through StorageCounter.
 * weightOf ranks items, using drop chance for fragments. completionOf compares the plan's missing
 * weight with a fresh plan built from an empty inventory. etaSuffix turns the heaviest missing
 * fragment weight into a duration from the mining rate.
 */
package fr.zalsato.qol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

public final class CraftHud {
    private static final Identifier TABLE_TEXTURE =
            Identifier.withDefaultNamespace("textures/block/crafting_table_front.png");
    private static final int GOLD_COLOR = 0xFFCC33;
    private static final int GREEN_COLOR = 0x55DD66;
    /**
     * Caps how many missing items get their own row; any extra entries collapse into one "… et N
     * autre(s)" line.
     */
    private static final int MAX_SHOWN_MISSING = 3;

    private CraftHud() {}

    public static List<InfoPanel.Line> buildHudLines(Minecraft mc) {
        List<InfoPanel.Line> lines = new ArrayList<>();
        lines.add(InfoPanel.Line.icon(TABLE_TEXTURE, 16, Component.literal("Calculateur").withColor(GOLD_COLOR)));
        // When the tracker is inactive, the panel is only the header and this hint, and no plan is
        // consulted.
        if (!ObjectiveTracker.isActive()) {
            lines.add(InfoPanel.Line.of(grayText("Pioche introuvable dans l'inventaire")));
            return lines;
        }
        // Each token the tracker could not resolve gets a yellow warning row, placed above any
        // goal rows.
        for (ObjectiveTracker.ItemNeed need : ObjectiveTracker.getNeeds()) {
            lines.add(InfoPanel.Line.of(Component.literal("Lingot " + need.token() + " : inconnu du mod")
                    .withStyle(ChatFormatting.YELLOW)));
        }

        CraftPlanner.CraftPlan plan = CraftModule.getCurrentPlan();
        // The goal rows need a plan with non-empty goals. The "nothing to own" hint appears
        // only when there are also no unknown tokens above it.
        if (plan == null || plan.hasNoGoals()) {
            if (ObjectiveTracker.getNeeds().isEmpty()) {
                lines.add(InfoPanel.Line.of(grayText("Aucun lingot à posséder dans tes objectifs")));
            }
            return lines;
        }

        // Without a player, every count is zero, so each goal shows 0 out of its target.
        Map<String, Integer> inventory = mc.player != null
                ? StorageCounter.countAll(mc.player) : Map.of();
        float completion = completionOf(plan);
        int row = 0;
        for (Map.Entry<String, Integer> entry : plan.goals.entrySet()) {
            // Held amounts are clamped to the target, so holding 70 of a 64 goal shows 64/64
            // rather than overshooting.
            int have = Math.min(inventory.getOrDefault(entry.getKey(), 0), entry.getValue());
            boolean enough = have >= entry.getValue();
            MutableComponent text = whiteText(ItemKeys.displayText(entry.getKey()))
                    .append(Component.literal("  " + have + "/" + entry.getValue())
                            .withColor(enough ? GREEN_COLOR : 0xFFFF55));
            // The last goal row also carries the overall progress bar
            if (++row == plan.goals.size()) {
                text.append(Component.literal("  " + Math.round(completion * 100) + " %").withColor(0xFFFFFF));
                // The OR sets the top byte so the colour is fully opaque: green once the plan is
                // done, gold otherwise.
                lines.add(InfoPanel.Line.bar(text, completion, 0xFF000000 | (plan.done() ? GREEN_COLOR : GOLD_COLOR)));
            } else {
                lines.add(InfoPanel.Line.of(text));
            }
        }

        if (plan.done()) {
            lines.add(InfoPanel.Line.of(Component.literal("✔ Tout est prêt").withColor(GREEN_COLOR)));
            return lines;
        }

        List<Map.Entry<String, Integer>> missing = new ArrayList<>(plan.rawMissing.entrySet());
        // The comparator takes b before a, so the sort is by descending weight; a fragment with
        // chance 2000 and quantity 3 (weight 6000) ranks above 100 of a plain item (weight 100).
        missing.sort((a, b) -> Long.compare(
                weightOf(b.getKey(), b.getValue()), weightOf(a.getKey(), a.getValue())));
        String eta = etaSuffix(plan);
        for (int i = 0; i < missing.size() && i < MAX_SHOWN_MISSING; i++) {
            Map.Entry<String, Integer> entry = missing.get(i);
            MutableComponent text = grayText("Manque ")
                    .append(whiteText(ItemKeys.formatGrouped(entry.getValue()) + " × "
                            + ItemKeys.displayText(entry.getKey())));
            // The time estimate is computed once and attached only to the first, heaviest row.
            if (i == 0 && eta != null) {
                text.append(grayText(" · ")).append(Component.literal(eta).withStyle(ChatFormatting.AQUA));
            }
            lines.add(InfoPanel.Line.of(text));
        }
        if (missing.size() > MAX_SHOWN_MISSING) {
            lines.add(InfoPanel.Line.of(grayText("… et " + (missing.size() - MAX_SHOWN_MISSING) + " autre(s)")));
        }
        for (String key : plan.specialMissing.keySet()) {
            lines.add(InfoPanel.Line.of(Component.literal("Recette inconnue : " + ItemKeys.displayText(key))
                    .withStyle(ChatFormatting.YELLOW)));
        }

        String next = CraftModule.currentCraftKey(mc);
        if (next != null) {
            int times = 1;
            // If several steps match, the last one wins; with no match, the hint says 1 ×.
            for (CraftPlanner.CraftStep step : plan.steps) {
                if (step.key().equals(next)) {
                    times = step.times();
                }
            }
            lines.add(InfoPanel.Line.of(grayText("Ensuite : ")
                    .append(Component.literal("crafte " + times + " × " + ItemKeys.displayText(next) + " à la table")
                            .withColor(GREEN_COLOR))));
        } else if (!missing.isEmpty()) {
            lines.add(InfoPanel.Line.of(grayText("Ensuite : ")
                    .append(Component.literal("mine ce qui manque").withColor(GREEN_COLOR))));
        }
        return lines;
    }

    // Estimated time to mine the heaviest missing fragment stack, or null if unknown
    private static String etaSuffix(CraftPlanner.CraftPlan plan) {
        // Returning null leaves the first missing row without a suffix; this happens when the hud
        // module is off or no positive mining rate is known.
        if (!ModuleRegistry.isEnabled("hud")) return null;
        double rate = DimensionHelper.miningStats.getBlocksPerHour();
        if (rate <= 0) return null;
        long fragWeight = 0;
        for (Map.Entry<String, Integer> entry : plan.rawMissing.entrySet()) {
            if (ItemKeys.isFragment(entry.getKey())) {
                fragWeight = Math.max(fragWeight, weightOf(entry.getKey(), entry.getValue()));
            }
        }
        // The largest fragment weight is divided by the blocks-per-hour rate; for example, 6000 at
        // 3000 passes 2.0 to formatDuration.
        return fragWeight == 0 ? null : "~" + CraftModule.formatDuration(fragWeight / rate);
    }

    // Fragments are weighted by their drop chance, everything else counts by quantity
    private static long weightOf(String key, int qty) {
        // Non-fragments, and fragments with no known chance, fall back to plain quantity.
        Long chance = ItemKeys.isFragment(key) ? ItemKeys.chanceOf(key) : null;
        return chance != null ? chance * qty : qty;
    }

    private static float completionOf(CraftPlanner.CraftPlan plan) {
        if (plan.done()) {
            return 1f;
        }
        // Planning the same goals against an empty inventory gives the total raw weight needed
        // from scratch, which is the denominator. The maps are copies, so the current plan's goals
        // are not touched.
        CraftPlanner.CraftPlan ideal = CraftPlanner.plan(
                new HashMap<>(plan.goals), new HashMap<>(), CraftModule.allRecipes());
        long wanted = 0;
        long missing = 0;
        for (Map.Entry<String, Integer> entry : ideal.rawMissing.entrySet()) {
            wanted += weightOf(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, Integer> entry : plan.rawMissing.entrySet()) {
            missing += weightOf(entry.getKey(), entry.getValue());
        }
        if (wanted <= 0) {
            // With no measurable total, the bar shows 95% when nothing raw is missing and 0%
            // otherwise.
            return plan.rawMissing.isEmpty() ? 0.95f : 0f;
        }
        float ratio = 1f - (float) missing / wanted;
        // With wanted 10000 and missing 2500, the ratio is 0.75. Once raw items are all present
        // but crafting remains, the bar shows at least 95%. While raw items are missing, it is
        // held to at most 99%, so 100% only appears when the plan is done.
        return plan.rawMissing.isEmpty() ? Math.max(ratio, 0.95f) : Math.clamp(ratio, 0f, 0.99f);
    }

    private static MutableComponent grayText(String text) {
        return Component.literal(text).withColor(0xAAAAAA);
    }

    private static MutableComponent whiteText(String text) {
        return Component.literal(text).withColor(0xFFFFFF);
    }
}
