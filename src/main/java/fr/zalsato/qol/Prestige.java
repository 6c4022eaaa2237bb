package fr.zalsato.qol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * <p>Mécanique de prestige (1★ à 10★) : rangs de pioche et conditions de chaque palier.</p> */
public final class Prestige {
    private Prestige() {
    }

    /** Un rang de pioche : nom · prix · niveau · prestige. */
    public record Rank(String name, long coins, int level, int prestige) {
    }

    /**
     * List order is the rank order. currentRankIndex and the checklist compare indices, so new
     * ranks must be inserted in ascending position.
     */
    public static final List<Rank> RANKS = List.of(
            new Rank("Basique", 10L, 2, 0),
            new Rank("Commun", 100L, 10, 0),
            new Rank("Peu Commun", 5_000L, 20, 0),
            new Rank("Rare", 10_000L, 35, 0),
            new Rank("Super Rare", 15_000L, 50, 0),
            new Rank("Épique", 25_000L, 60, 0),
            new Rank("Élite", 40_000L, 75, 0),
            new Rank("Légendaire", 60_000L, 90, 0),
            new Rank("Ultime", 250_000L, 100, 0),
            new Rank("Antique", 500_000L, 115, 0),
            new Rank("Mythique", 850_000L, 130, 0),
            new Rank("Ancestral", 1_500_000L, 150, 0),
            new Rank("Primordial", 3_500_000L, 250, 0),
            new Rank("Astral", 50_000_000L, 500, 1),
            new Rank("Celeste", 100_000_000L, 900, 2),
            new Rank("Divin", 200_000_000L, 1500, 3),
            new Rank("Spectral", 500_000_000L, 2500, 4),
            new Rank("Pulsar", 1_500_000_000L, 4000, 5),
            new Rank("Void", 3_500_000_000L, 6000, 6)
    );

    /**
     * Palier de prestige : coût, niveau d'XP, pioche requise, matériau requis (clé, quantité, libellé),
     * lingot supplémentaire éventuel ({@code ingotWord}, ou null) et bonus affichés.
     */
    public record PrestigeTier(int n, long cost, int xp, String pickaxe,
                               int matQty, String matKey, String matLabel, String ingotWord,
                               String mining, String autosell, String unlock) {
    }

    /**
     * The tier at index k is the requirement for reaching prestige k+1; buildChecklist relies on
     * this by calling get(prestige()).
     */
    public static final List<PrestigeTier> PRESTIGE_TIERS = List.of(
            new PrestigeTier(1, 10_000_000L, 100, "Primordial", 32, "INGOT|astrallyth", "lingots d'Astrallyth", "Primordial", "x1,5", "x1,3", "nouveaux enchantements"),
            new PrestigeTier(2, 25_000_000L, 200, "Astral", 250, "INGOT|astrallyth", "lingots d'Astrallyth", "Astral", "x1,5", "x1,6", "/fly permanent"),
            new PrestigeTier(3, 50_000_000L, 300, "Celeste", 500, "INGOT|astrallyth", "lingots d'Astrallyth", "Celeste", "x2", "x2", ""),
            new PrestigeTier(4, 100_000_000L, 400, "Divin", 750, "INGOT|astrallyth", "lingots d'Astrallyth", "Divin", "x2,25", "x2,5", ""),
            new PrestigeTier(5, 150_000_000L, 500, "Spectral", 250, "FRAG|nebullyth", "fragments de Nébullyth", "Spectral", "x2,5", "x3", ""),
            new PrestigeTier(6, 200_000_000L, 600, "Pulsar", 500, "FRAG|nebullyth", "fragments de Nébullyth", "Pulsar", "x2,75", "x3,75", ""),
            new PrestigeTier(7, 300_000_000L, 700, "Void", 750, "FRAG|nebullyth", "fragments de Nébullyth", "Void", "x3", "x5", ""),
            new PrestigeTier(8, 450_000_000L, 800, "Void", 1_000, "FRAG|nebullyth", "fragments de Nébullyth", null, "x3,5", "x6", ""),
            new PrestigeTier(9, 700_000_000L, 900, "Void", 1_250, "FRAG|nebullyth", "fragments de Nébullyth", null, "x4", "x7,5", ""),
            new PrestigeTier(10, 1_000_000_000L, 1000, "Void", 1_500, "FRAG|nebullyth", "fragments de Nébullyth", null, "x5", "x10", "la renaissance")
    );

    /**
     * Une ligne de la liste de conditions. {@code done} = {@code null} quand la valeur est illisible
     * (ex. argent sans le module Éco). {@code detail} = statut affiché à droite de la ligne.
     */
    public record CheckRow(Boolean done, String label, String detail) {
    }

    /** Construit la liste des conditions du prochain prestige (vide si le prestige maximal est atteint). */
    public static List<CheckRow> buildChecklist(Minecraft mc) {
        List<CheckRow> rows = new ArrayList<>();
        int cur = prestige();
        // At prestige 10 there is no next tier, and get(10) would go out of bounds.
        if (cur >= 10) return rows;
        // cur is clamped to 0-9 at this point, so the lookup is in range.
        PrestigeTier next = PRESTIGE_TIERS.get(cur);
        LocalPlayer player = mc.player;

        // Argent.
        double balance = economyBalance();
        // NaN balance, meaning the Éco module is off, gives done=null, which shows as unknown
        // rather than failed.
        rows.add(new CheckRow(Double.isNaN(balance) ? null : balance >= next.cost(),
                "Argent : " + Format.formatCoins(next.cost()),
                Double.isNaN(balance) ? "solde inconnu (module Éco)" : Format.formatCoins((long) balance)));

        // Niveau d'XP.
        int xpLevel = player == null ? -1 : player.experienceLevel;
        rows.add(new CheckRow(xpLevel < 0 ? null : xpLevel >= next.xp(),
                "Niveau d'XP : " + next.xp(),
                xpLevel < 0 ? "" : xpLevel + " / " + next.xp()));

        // Pioche : rang au moins égal au rang requis.
        int currentRank = currentRankIndex(mc);
        int requiredRank = rankIndexOf(next.pickaxe());
        // If the required pickaxe name is not in RANKS, requiredRank is -1 and any detected
        // pickaxe satisfies the row.
        rows.add(new CheckRow(currentRank < 0 ? null : currentRank >= requiredRank,
                "Pioche " + next.pickaxe(),
                currentRank < 0 ? "pioche introuvable" : "la tienne : " + RANKS.get(currentRank).name()));

        // Matériau requis, compté dans l'inventaire du joueur.
        Map<String, Integer> items = player == null ? Map.of() : StorageCounter.countAll(player);
        int qty = items.getOrDefault(next.matKey(), 0);
        // The detail is capped at the required amount, so an excess shows as, for example, 32 /
        // 32.
        rows.add(new CheckRow(qty >= next.matQty(),
                fr.zalsato.qol.ItemKeys.formatGrouped(next.matQty()) + " " + next.matLabel(),
                Math.min(qty, next.matQty()) + " / " + next.matQty()));

        // Lingot supplémentaire, si le palier en demande un.
        if (next.ingotWord() != null) {
            // Matching is done on accent-folded display names containing "lingot" and the tier's
            // word as a whole word ("Astral" is not "Astrallyth"), summed across all entries.
            boolean hasIngot = countMatching(items, "lingot", next.ingotWord()) >= 1;
            rows.add(new CheckRow(hasIngot, "1 lingot " + next.ingotWord(), hasIngot ? "✔" : "0 / 1"));
        }
        return rows;
    }

    /** Somme des quantités dont le nom affiché (sans accents) contient {@code prefix} et le mot entier {@code word}. */
    private static int countMatching(Map<String, Integer> items, String prefix, String word) {
        Pattern needle = Pattern.compile("\\b" + Pattern.quote(ItemKeys.foldAccents(word)) + "\\b");
        int total = 0;
        for (Map.Entry<String, Integer> entry : items.entrySet()) {
            String display = ItemKeys.foldAccents(ItemKeys.displayText(entry.getKey()));
            if (display.contains(prefix) && needle.matcher(display).find()) {
                total += entry.getValue();
            }
        }
        return total;
    }

    /** Prestige courant, borné à [0, 10]. */
    public static int prestige() {
        return Math.clamp(ModuleRegistry.config.prestige, 0, 10);
    }

    /** Enregistre le prestige courant, borné à [0, 10]. */
    public static void setPrestige(int prestige) {
        ModuleRegistry.config.prestige = Math.clamp(prestige, 0, 10);
        ModuleRegistry.config.save();
    }

    private static final OreToolTracker tracker = new OreToolTracker();

    // Rang de la pioche tenue : le nom de rang le plus long contenu dans le nom de l'objet l'emporte.
    public static int currentRankIndex(Minecraft mc) {
        tracker.refresh(mc);
        if (!tracker.hasTool() || tracker.getItemName() == null) return -1;
        String itemName = ItemKeys.foldAccents(tracker.getItemName().getString());
        int best = -1, bestLen = 0;
        for (int i = 0; i < RANKS.size(); i++) {
            String rankName = ItemKeys.foldAccents(RANKS.get(i).name());
            // Taking the longest match stops a short name contained in a longer one from winning.
            // For example, "Rare" inside "Super Rare" loses to "Super Rare".
            if (itemName.contains(rankName) && rankName.length() > bestLen) {
                best = i;
                bestLen = rankName.length();
            }
        }
        return best;
    }

    // Premier nombre trouvé dans les lignes de la pioche (moins de 9 chiffres).
    private static final Pattern NUMBER_PATTERN = Pattern.compile("(\\d[\\d\\s.,\\u00a0\\u202f]*)");

    public static int readPickaxeLevel(Minecraft mc) {
        tracker.refresh(mc);
        for (Component line : tracker.getLevelLines()) {
            Matcher matcher = NUMBER_PATTERN.matcher(line.getString());
            if (!matcher.find()) continue;
            String digits = matcher.group(1).replaceAll("\\D", "");
            // Nine or more digits is rejected, which keeps parseInt within the int range, and the
            // next line is tried instead.
            if (digits.isEmpty() || digits.length() >= 9) continue;
            return Integer.parseInt(digits);
        }
        return -1;
    }

    /** Solde lu par le module Éco, ou {@code NaN} si le module est désactivé. */
    public static double economyBalance() {
        if (!ModuleRegistry.isEnabled("eco")) return Double.NaN;
        return EcoClientMod.session.getBalance();
    }

    /** Index du rang portant ce nom (sans tenir compte de la casse), ou -1. */
    public static int rankIndexOf(String name) {
        for (int i = 0; i < RANKS.size(); i++) {
            if (RANKS.get(i).name().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Rang qui suit celui de la pioche tenue, ou null. */
    public static Rank nextRank(Minecraft mc) {
        int current = currentRankIndex(mc);
        return current >= 0 && current + 1 < RANKS.size() ? RANKS.get(current + 1) : null;
    }

    /** Mise en forme des montants. */
    public static final class Format {
        /** Montant abrégé : 250 000 000 → 250M, 12 500 → 12,5k. */
        public static String formatCoins(long amount) {
            // 1 500 000 000 gives "1,5B". Trailing zeros and the dot are stripped before the dot
            // is swapped for a comma.
            if (amount >= 1_000_000_000L) return formatDecimal(amount / 1_000_000_000.0) + "B";
            if (amount >= 1_000_000L) return formatDecimal(amount / 1_000_000.0) + "M";
            // Amounts under 10 000 are not abbreviated; they are shown grouped in full.
            if (amount >= 10_000L) return formatDecimal(amount / 1_000.0) + "k";
            return fr.zalsato.qol.ItemKeys.formatGrouped(amount);
        }

        private static String formatDecimal(double value) {
            // Locale.ROOT guarantees a dot decimal separator, which the regexes and the comma swap
            // depend on.
            return String.format(Locale.ROOT, "%.2f", value)
                    .replaceAll("0+$", "").replaceAll("\\.$", "").replace('.', ',');
        }

    }
}
