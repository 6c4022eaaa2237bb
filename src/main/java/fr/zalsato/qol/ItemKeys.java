/*
 * Maps item stacks to string keys and back to display names. Netherite fragments, ingots and
 * blocks, plus gold, are grouped under a prefix followed by a tier glyph or a name keyword. toKey
 * classifies a stack by its accent-folded display name and registry id. itemKey also records the
 * in-game names of keyword items into CraftModule.config.names, which friendlyName reads back
 * later. Chance lookups prefer the configured chances over the built-in table. countInventory
 * tallies the main inventory slots and the offhand through keyOf.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.craft.CraftConfig;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

public final class ItemKeys {
    /**
     * Lets tierName give a user-configured glyph a tier name when its configured chance equals one
     * of these values.
     */
    private static final Map<Long, String> CHANCE_TIERS = Map.of(
            2_000L, "Légendaire", 8_000L, "Ultime", 32_000L, "Antique",
            128_000L, "Mythique", 512_000L, "Ancestral");
    private static final Map<String, ChatFormatting> TIER_COLORS = Map.of(
            "Légendaire", ChatFormatting.YELLOW, "Ultime", ChatFormatting.GOLD,
            "Antique", ChatFormatting.RED, "Mythique", ChatFormatting.LIGHT_PURPLE,
            "Ancestral", ChatFormatting.DARK_PURPLE);

    private ItemKeys() {}

    public static final String FRAG_PREFIX = "FRAG|";
    public static final String INGOT_PREFIX = "INGOT|";
    public static final String GOLD_PREFIX = "GOLD|";
    public static final String GOLD_BLOCK_PREFIX = "GOLDBLOCK|";
    public static final String NBLOCK_PREFIX = "NBLOCK|";
    public static final int HOTBAR_SIZE = 9;
    public static final int INVENTORY_ROW_SIZE = 9;
    /**
     * A bare prefix such as FRAG| also counts as marked in hasTierMarker, because its empty
     * payload matches the first entry here.
     */
    public static final String[] TIER_MARKERS = { "", "\uA590", "\uA591", "\uA592", "\uA593", "\uA594" };

    private static final Map<String, String> TIER_NAMES = Map.of(
            "\uA590", "Légendaire", "\uA591", "Ultime", "\uA592", "Antique",
            "\uA593", "Mythique", "\uA594", "Ancestral");

    /**
     * Built-in drop chances per glyph or keyword; lookupChance checks the configured chances
     * before this table.
     */
    public static final Map<String, Long> CHANCE_BY_KEY = Map.of(
            "\uA590", 2_000L, "\uA591", 8_000L, "\uA592", 32_000L,
            "\uA593", 128_000L, "\uA594", 512_000L,
            "astrallyth", 2_000L, "nebullyth", 2_000L);

    /**
     * The chance that chanceOf gives the bare, untiered fragment key.
     */
    public static final long FRAGMENT_VALUE = 500;

    public static String itemKey(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        // Normalising spaces keeps non-breaking or repeated spaces from splitting one item into
        // two keys.
        String raw = normalizeSpaces(stack.getHoverName().getString());
        String key = toKey(raw, itemId(stack));
        // Remember the in-game name of custom items so they can be displayed later
        if (isTrackedKey(key) && !hasTierMarker(key) && !key.startsWith(GOLD_PREFIX)) {
            Map<String, String> names = CraftModule.config.names;
            // The map is written only when the stored name differs, so a repeated scan of the same
            // stack changes nothing.
            if (names != null && !raw.equals(names.get(key))) {
                names.put(key, raw);
            }
        }
        return key;
    }

    public static boolean hasTierMarker(String key) {
        if (!key.startsWith(FRAG_PREFIX) && !key.startsWith(INGOT_PREFIX) && !key.startsWith(NBLOCK_PREFIX)) {
            return false;
        }
        String payload = key.substring(key.indexOf('|') + 1);
        for (String marker : TIER_MARKERS) {
            if (marker.equals(payload)) {
                return true;
            }
        }
        return false;
    }

    public static String extractKeyword(String text) {
        // Expects folded lower-case text. For example, "fragment d'astrallyth" loses "fragment"
        // and "d'", leaving "astrallyth". A last word shorter than 3 letters gives "".
        String clean = text.replace("(s)", " ").replaceAll("[^a-z' ]", " ")
                .replaceAll("\\b(lingots?|ingots?|fragments?|de|des|du|d')\\b", " ")
                .replace("d'", " ").replace("'", " ").strip();
        String[] words = clean.split("\\s+");
        String last = words.length == 0 ? "" : words[words.length - 1];
        return last.length() >= 3 ? last : "";
    }

    public static String keyOf(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return "";
        String key = itemKey(stack);
        // A plain untiered ingot gets its own name plus " (Minecraft)", unless some recipe uses
        // INGOT| as an ingredient, in which case it keeps the shared key.
        if (key.equals(INGOT_PREFIX) && !isRecipeIngredient(INGOT_PREFIX)) {
            return normalizeSpaces(stack.getHoverName().getString()) + " (Minecraft)";
        }
        return key;
    }

    private static boolean isRecipeIngredient(String key) {
        // Scans every ingredient of every recipe on each call.
        for (CraftConfig.Recipe recipe : CraftModule.allRecipes().values()) {
            for (CraftConfig.Ingredient ingredient : recipe.ingredients) {
                if (key.equals(ingredient.key)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String toKey(String raw, String itemId) {
        String text = foldAccents(raw);
        String tier = extractTierMarker(raw);
        // Blocks are tested before the broader netherite test, so block names and ids take
        // priority.
        if (itemId.equals("netherite_block") || text.contains("bloc de netherite")
                || text.contains("block of netherite") || text.contains("netherite block")) {
            return NBLOCK_PREFIX + tier;
        }
        if (text.contains("netherite") || itemId.equals("netherite_scrap") || itemId.equals("netherite_ingot")) {
            // Scrap counts as a fragment unless its name mentions an ingot.
            if (text.contains("fragment") || text.contains("debris de netherite")
                    || (itemId.equals("netherite_scrap") && !text.contains("lingot"))) {
                return FRAG_PREFIX + tier;
            }
            if (text.contains("lingot") || text.contains("ingot") || itemId.equals("netherite_ingot")) {
                return INGOT_PREFIX + tier;
            }
        }
        // Gold keys need the absence of a tier glyph; a gold item carrying a glyph falls through
        // to the keyword path below.
        if (tier.isEmpty() && (itemId.equals("gold_ingot") || text.equals("lingot d'or") || text.equals("gold ingot"))) {
            return GOLD_PREFIX;
        }
        if (tier.isEmpty() && isGoldBlock(text, itemId)) {
            return GOLD_BLOCK_PREFIX;
        }
        boolean isFragment = text.contains("fragment");
        boolean isIngot = text.contains("lingot") || text.contains("ingot");
        if (isFragment || isIngot) {
            // A tier glyph takes priority over the name keyword, so a glyph-tiered fragment keys
            // as FRAG| plus its glyph.
            String keyword = !tier.isEmpty() ? tier : extractKeyword(text);
            if (!keyword.isEmpty() && !keyword.equals("or")) {
                return (isFragment ? FRAG_PREFIX : INGOT_PREFIX) + keyword;
            }
        }
        // Anything unrecognised is keyed by its space-normalised display name, not by the folded
        // form.
        return raw;
    }

    private static boolean isGoldBlock(String text, String itemId) {
        return itemId.equals("gold_block") || text.equals("bloc d'or")
                || text.equals("block of gold") || text.equals("gold block");
    }

    public static boolean isGoldBlockKey(String key) {
        // Folding lets a raw display name such as "Bloc d'Or" also be recognised as a gold block.
        return key.startsWith(GOLD_BLOCK_PREFIX) || isGoldBlock(foldAccents(key), "");
    }

    // Keeps only the code points of the U+A500..U+A63F block used as tier glyphs
    public static String extractTierMarker(String raw) {
        StringBuilder marker = new StringBuilder();
        raw.codePoints().filter(cp -> cp >= 0xA500 && cp <= 0xA63F)
                .forEach(marker::appendCodePoint);
        return marker.toString();
    }

    public static String normalizeSpaces(String text) {
        return text.replace('\u00A0', ' ').replaceAll("\\s+", " ").strip();
    }

    public static String foldAccents(String text) {
        // NFD splits letters from their accents, which are then dropped; for example, "Débris"
        // becomes "debris".
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).strip();
    }

    public static String baseName(String key) {
        if (isTrackedKey(key) && !hasTierMarker(key) && !key.startsWith(GOLD_PREFIX)) {
            return friendlyName(key);
        }
        if (key.startsWith(FRAG_PREFIX)) return "Fragment de Netherite";
        if (key.startsWith(INGOT_PREFIX)) return "Lingot de Netherite";
        if (key.startsWith(GOLD_PREFIX)) return "Lingot d'or";
        if (key.startsWith(GOLD_BLOCK_PREFIX)) return "Bloc d'or";
        if (key.startsWith(NBLOCK_PREFIX)) return "Bloc de Netherite";
        // Untracked keys are cut at the last of two separator characters, keeping the text before
        // it.
        int end = Math.max(key.lastIndexOf(0x25B8), key.lastIndexOf(0xB7));
        return (end < 0 ? key : key.substring(0, end)).strip();
    }

    public static String keyPayload(String key) {
        int sep = key.indexOf('|');
        // Tracked keys yield the text after the first '|'; other keys yield only the tier glyphs
        // found in them.
        if (isTrackedKey(key)) {
            return key.substring(sep + 1);
        }
        return extractTierMarker(key);
    }

    private static String friendlyName(String key) {
        if (key.startsWith(GOLD_BLOCK_PREFIX)) return "Bloc d'or";
        String name = CraftModule.config.names == null ? null : CraftModule.config.names.get(key);
        if (name != null) {
            int end = Math.max(name.lastIndexOf(0x25B8), name.lastIndexOf(0xB7));
            String base = (end < 0 ? name : name.substring(0, end)).strip();
            String tier = extractTierMarker(name);
            // The glyph is appended only when the stored base name does not already contain it.
            return tier.isEmpty() || base.contains(tier) ? base : base + " " + tier;
        }
        String payload = key.substring(key.indexOf('|') + 1);
        String type = key.startsWith(FRAG_PREFIX) ? "Fragment" : "Lingot";
        // Keyword payloads are capitalised, with elision before a vowel or y: "astrallyth" on a
        // fragment key gives "Fragment d'Astrallyth", and "nebullyth" on an ingot key gives
        // "Lingot de Nebullyth". Every non-fragment prefix is labelled "Lingot".
        if (extractTierMarker(payload).isEmpty() && !payload.isEmpty()) {
            String word = Character.toUpperCase(payload.charAt(0)) + payload.substring(1);
            return type + ("aeiouy".indexOf(payload.charAt(0)) >= 0 ? " d'" : " de ") + word;
        }
        return type + " " + payload;
    }

    public static String tierName(String marker) {
        if (marker == null || marker.isEmpty()) return null;
        String known = TIER_NAMES.get(marker);
        if (known != null) return known;
        // A glyph missing from TIER_NAMES is named only if its configured chance equals a built-in
        // tier chance.
        Long chance = CraftModule.config.chances.get(marker);
        return chance == null ? null : CHANCE_TIERS.get(chance);
    }

    public static Long chanceOf(String key) {
        // The bare fragment key is special-cased to FRAGMENT_VALUE, since its empty payload has no
        // chance entry.
        if (key.equals(FRAG_PREFIX)) return FRAGMENT_VALUE;
        return lookupChance(keyPayload(key));
    }

    public static Long lookupChance(String marker) {
        Long userChance = CraftModule.config.chances.get(marker);
        return userChance != null ? userChance : CHANCE_BY_KEY.get(marker);
    }

    public static String displayText(String key) {
        if (isTrackedKey(key) && !hasTierMarker(key) && !key.startsWith(GOLD_PREFIX)) {
            return friendlyName(key);
        }
        String marker = keyPayload(key);
        String tier = tierName(marker);
        // An untracked key with no known tier is shown verbatim.
        if (tier == null && !isTrackedKey(key)) return key;
        return tier != null ? baseName(key) + " " + tier : baseName(key);
    }

    public static Component displayComponent(String key) {
        if (isTrackedKey(key) && !hasTierMarker(key) && !key.startsWith(GOLD_PREFIX)) {
            return Component.literal(friendlyName(key)).withStyle(ChatFormatting.AQUA);
        }
        String marker = keyPayload(key);
        String tier = tierName(marker);
        if (tier == null) return Component.literal(isTrackedKey(key) ? baseName(key) : key).withStyle(ChatFormatting.WHITE);
        return Component.literal(baseName(key) + " ").withStyle(ChatFormatting.WHITE)
                .append(Component.literal(tier).withStyle(TIER_COLORS.getOrDefault(tier, ChatFormatting.AQUA)));
    }

    public static boolean isFragment(String key) {
        // Also true for raw-name keys whose folded text contains "fragment", so unrecognised
        // fragments are still weighted by chance.
        return key.startsWith(FRAG_PREFIX) || foldAccents(key).contains("fragment");
    }

    public static boolean isTrackedKey(String key) {
        return key.startsWith(FRAG_PREFIX) || key.startsWith(INGOT_PREFIX) || key.startsWith(GOLD_PREFIX)
                || key.startsWith(GOLD_BLOCK_PREFIX) || key.startsWith(NBLOCK_PREFIX);
    }

    public static boolean isIngotKey(String key) {
        return key.startsWith(INGOT_PREFIX);
    }

    public static List<Component> loreLines(ItemStack stack) {
        ItemLore lore = stack.get(DataComponents.LORE);
        return lore == null ? List.of() : lore.lines();
    }

    public static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
    }

    public static Map<String, Integer> countInventory(LocalPlayer player) {
        Map<String, Integer> counts = new HashMap<>();
        if (player == null) return counts;
        Inventory inventory = player.getInventory();
        // Covers the hotbar and the three main rows (slots 0 to 35), bounded by the container
        // size; the offhand is added separately.
        for (int i = 0; i < HOTBAR_SIZE + INVENTORY_ROW_SIZE * 3 && i < inventory.getContainerSize(); i++) {
            addToCounts(counts, inventory.getItem(i));
        }
        addToCounts(counts, player.getOffhandItem());
        return counts;
    }

    private static void addToCounts(Map<String, Integer> counts, ItemStack stack) {
        String key = keyOf(stack);
        if (!key.isEmpty()) {
            // Stacks with the same key are summed, so two stacks of 64 of one type count as 128.
            counts.merge(key, stack.getCount(), Integer::sum);
        }
    }

    public static String formatGrouped(long value) {
        String digits = Long.toString(value);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A space goes before each digit whose remaining count is a multiple of 3, so 1234567
            // becomes "1 234 567".
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append(' ');
            }
            out.append(digits.charAt(i));
        }
        return out.toString();
    }
}
