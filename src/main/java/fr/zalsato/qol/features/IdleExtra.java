/*
 * Runs the deeper progression layer of an idle mining game, all kept in the shared IdleMine save:
 * soul-priced permanent upgrades (the ancients), gilds on worker types, randomly rolled relics
 * upgraded with dust, timed lab research, pet expeditions and a monthly season pass. Every method
 * reads and writes the object returned by IdleMine.currentSave(). The multiplier getters combine
 * ancient levels, lab levels, equipped relic effects and the month's event for callers elsewhere.
 * Timed features store an end time in epoch milliseconds, and tickPlaytime or an explicit collect
 * finishes them. Guild boss data and end-of-season rewards go through IdleOnline requests, and the
 * rewards are applied on the client thread via Minecraft.getInstance().execute.
 */
package fr.zalsato.qol.features;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zalsato.qol.ErrorReporter;
import fr.zalsato.qol.ModuleRegistry;
import fr.zalsato.qol.ModInfo;
import fr.zalsato.qol.IdleOnline;
import fr.zalsato.qol.features.IdleMine.Save;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * BlokaMine Idle — la part profonde du jeu : les Anciens (améliorations
 * permanentes payées en âmes), les reliques, les expéditions de familiers,
 * le laboratoire (recherches avec délai) et le passe saisonnier.
 */
public final class IdleExtra {

    /**
     * One shared generator for every random roll here: gild targets, relic rarity, slot and
     * effects, boss relic drops, expedition loot and reforges.
     */
    private static final Random rng = new Random();
    private IdleExtra() {}
    /**
     * Every method goes through this accessor, so all state lives in whichever save IdleMine
     * currently exposes. Nothing is cached here, and switching saves takes effect at once.
     */
    private static IdleMine.Save save() { return IdleMine.currentSave(); }

    // =================================================================
    // LES ANCIENS — prestiges permanents payés en âmes (2e monnaie)
    // =================================================================

    public record AncientDef(String id, String icon, String name, String desc, double base) {}

    /**
     * The list order is the ancient index used by s.anc and by the ANCIENT_* constants below.
     * Reordering entries would move every saved level onto a different ancient. The last field is
     * the base soul cost fed to ancientCost.
     */
    public static final List<AncientDef> ANCIENTS = List.of(
            new AncientDef("forgeron", "u_pioche", "Le Forgeron", "+25 % de pépites par coup de pioche par niveau.", 2),
            new AncientDef("contremaitre", "w_mineur", "Le Contremaître", "+15 % de production par niveau.", 2),
            new AncientDef("voyante", "gem", "La Voyante", "+10 % de gemmes par niveau.", 2),
            new AncientDef("chrono", "s_rappel", "Le Chronomancien", "Par niveau : +1 s contre les boss, +30 min jeu fermé.", 3),
            new AncientDef("marchand", "u_contrat", "Le Marchand", "Mineurs moins chers (−4 % par niveau).", 2),
            new AncientDef("archeologue", "shard", "L'Archéologue", "+5 % d'éclats par niveau.", 3),
            new AncientDef("bourreau", "skull", "Le Bourreau", "+25 % de dégâts aux boss par niveau.", 2),
            new AncientDef("foreur", "depth", "Le Foreur ancien", "Profondeurs moins chères (−3 % par niveau).", 3),
            new AncientDef("alchimiste", "frag", "L'Alchimiste", "+5 % d'âmes par niveau.", 4),
            new AncientDef("fortune", "u_crit", "Dame Fortune", "Coups critiques : +1 multiplicateur par niveau.", 3),
            new AncientDef("sentinelle", "filon", "La Sentinelle", "Filons +5 % plus fréquents par niveau.", 3),
            new AncientDef("patriarche", "star", "Le Patriarche", "+2 % de production par niveau, et +0,1 % par niveau de tous tes Anciens.", 10));

    /**
     * These must match the positions in ANCIENTS, because the switch in describeEffect and every
     * multiplier getter look levels up by these numbers.
     */
    public static final int ANCIENT_FORGERON = 0, ANCIENT_CONTREMAITRE = 1, ANCIENT_VOYANTE = 2,
            ANCIENT_CHRONO = 3, ANCIENT_MARCHAND = 4, ANCIENT_ARCHEOLOGUE = 5, ANCIENT_BOURREAU = 6,
            ANCIENT_FOREUR = 7, ANCIENT_ALCHIMISTE = 8, ANCIENT_FORTUNE = 9, ANCIENT_SENTINELLE = 10,
            ANCIENT_PATRIARCHE = 11;

    /**
     * Returns 0 when the array is missing or shorter than the index, so a save written before an
     * ancient existed reads as level 0 and not as an exception.
     */
    public static int ancientLevel(int i) {
        Save s = save();
        return s.anc != null && i < s.anc.length ? s.anc[i] : 0;
    }

    /**
     * The cost grows 20 % per level and is rounded up. For example, Le Forgeron (base 2) at level
     * 3 costs ceil(2 × 1.728) = ceil(3.456) = 4 souls.
     */
    public static double ancientCost(int i) { return Math.ceil(ANCIENTS.get(i).base() * Math.pow(1.2, ancientLevel(i))); }

    /**
     * The cost is computed from the current level before the increment, so the player pays for the
     * level being bought. A purchase also grants season XP through IdleMine.limitXp(2) and may
     * record a milestone.
     */
    public static boolean buyAncient(int i) {
        if (!IdleMine.isOnHomeServer()) return false;
        Save s = save();
        double cost = ancientCost(i);
        if (s.souls < cost) return false;
        s.souls -= cost;
        s.anc[i]++;
        addSeasonXp(IdleMine.limitXp(2), "anciens");
        int total = totalAncientLevels();
        // Milestones fire only when the total lands exactly on 25, 100, 250 or 500. Because each
        // purchase raises the total by one, every threshold is crossed exactly once.
        if (total == 25 || total == 100 || total == 250 || total == 500) IdleMine.recordMark("anc" + total);
        IdleMine.playSound(SoundEvents.ENCHANTMENT_TABLE_USE, 1.1f, 0.8f);
        return true;
    }

    /** En défi, les Anciens sont à moitié efficaces. */
    public static int effectiveAncientLevel(int i) { return save().challenge >= 0 ? ancientLevel(i) / 2 : ancientLevel(i); }

    /**
     * This is the raw sum of levels, not halved during a challenge. Le Patriarche's bonus scales
     * with it.
     */
    public static int totalAncientLevels() {
        int t = 0;
        for (int l : save().anc) t += l;
        return t;
    }

    /** Description concrète de l'effet au niveau donné. */
    public static String describeEffect(int i, int level) {
        // The formulas mirror the multiplier getters below, but they take the level as a
        // parameter, so the UI can preview the next level by passing level + 1.
        return switch (i) {
            case ANCIENT_FORGERON -> "coups ×" + IdleMine.formatDecimal(1 + 0.25 * level);
            case ANCIENT_CONTREMAITRE -> "production ×" + IdleMine.formatDecimal(1 + 0.15 * level);
            case ANCIENT_VOYANTE -> "gemmes ×" + IdleMine.formatDecimal(1 + 0.1 * level);
            // Same caps as timeBonusSeconds and timeBonusHours: at most 60 boss seconds and at
            // most 24 offline hours. For example, level 10 reads "+10 s, +5 h".
            case ANCIENT_CHRONO -> "+" + Math.min(60, level) + " s, +" + IdleMine.formatDecimal(Math.min(24, 0.5 * level)) + " h";
            case ANCIENT_MARCHAND -> "prix ×" + IdleMine.formatDecimal(1 / (1 + 0.04 * level));
            case ANCIENT_ARCHEOLOGUE -> "éclats ×" + IdleMine.formatDecimal(1 + 0.05 * level);
            case ANCIENT_BOURREAU -> "dégâts ×" + IdleMine.formatDecimal(1 + 0.25 * level);
            case ANCIENT_FOREUR -> "profondeur ×" + IdleMine.formatDecimal(1 / (1 + 0.03 * level));
            case ANCIENT_ALCHIMISTE -> "âmes ×" + IdleMine.formatDecimal(1 + 0.05 * level);
            case ANCIENT_FORTUNE -> "critiques ×" + (10 + level);
            case ANCIENT_SENTINELLE -> "filons ×" + IdleMine.formatDecimal(Math.min(4, 1 + 0.05 * level));
            // Only this case depends on state beyond the level argument: it multiplies in the
            // current total of all ancient levels. At level 2 with 50 total levels it reads
            // production × 1.02 × 1.1 ≈ 1.122.
            case ANCIENT_PATRIARCHE -> "production ×" + IdleMine.formatDecimal((1 + 0.02 * level) * (1 + 0.001 * level * totalAncientLevels()));
            default -> "";
        };
    }

    public static void addSouls(double a) { addSoulsFrom(a, "autre"); }

    public static void addSoulsFrom(double a, String source) {
        Save s = save();
        // Soul rewards are scaled here and not by the callers. For example, 10 souls with
        // soulMultiplier 1.25 and talent 5 at level 0 gives floor(12.5) = 12. The floored value
        // goes both to the spendable balance and to the lifetime total.
        double value = Math.floor(a * soulMultiplier() * (1 + 0.01 * IdleMine.talentLevel(5)));
        s.souls += value;
        s.soulsTotal += value;
        IdleMine.recordSource("souls." + source, value);
    }

    /**
     * Four factors multiply: L'Alchimiste (halved during a challenge), Nécromancie research,
     * equipped soul relics, and ×1.5 in the month whose event index is 4 (souls month).
     */
    public static double soulMultiplier() {
        return (1 + 0.05 * effectiveAncientLevel(ANCIENT_ALCHIMISTE)) * (1 + 0.05 * labLevel(RESEARCH_SOULS)) * (1 + relicBonus(EFFECT_SOULS))
                * (currentEventIndex() == 4 ? 1.5 : 1);
    }

    /** Âmes dues à la profondeur actuelle. */
    public static double depthSouls() { return Math.floor(save().depth / 10.0 * soulMultiplier()); }

    // =================================================================
    // DORURES — bonus permanents posés sur les types de Mineurs ;
    // déplaçables contre 5 âmes.
    // =================================================================

    public static int gildCount(int type) {
        Save s = save();
        return s.gilds != null && type < s.gilds.length ? s.gilds[type] : 0;
    }

    /** +50 % par dorure (recherche Orfèvrerie ajoute +5 %/niveau au bonus). */
    public static double gildMultiplier(int type) {
        // Each gild adds a flat share that Orfèvrerie raises. For example, 2 gilds with the
        // research at level 4 give 1 + (0.5 + 0.2) × 2 = 2.4.
        return 1 + (0.5 + 0.05 * labLevel(RESEARCH_GILD)) * gildCount(type);
    }

    /** Pose une dorure sur un type de Mineur débloqué, au hasard. */
    private static String applyRandomGild() {
        // Only unlocked worker types are candidates, picked uniformly. An empty string means
        // nothing was gilded, and bossFightReward then leaves the gild out of its recap.
        Save s = save();
        List<Integer> candidates = new ArrayList<>();
        for (int t = 0; t < IdleMine.WORKER_TYPES.size(); t++) if (IdleMine.isWorkerUnlocked(t)) candidates.add(t);
        if (candidates.isEmpty()) return "";
        int t = candidates.get(rng.nextInt(candidates.size()));
        s.gilds[t]++;
        return IdleMine.WORKER_TYPES.get(t).name();
    }

    public static boolean moveGild(int from, int to) {
        if (!IdleMine.isOnHomeServer()) return false;
        Save s = save();
        // Moving costs a flat 5 souls and needs at least one gild on the source. Moving onto the
        // same type is refused so souls are not spent for nothing.
        if (from == to || s.gilds[from] <= 0 || s.souls < 5) return false;
        s.souls -= 5;
        s.gilds[from]--;
        s.gilds[to]++;
        IdleMine.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.6f, 0.8f);
        return true;
    }

    // =================================================================
    // RELIQUES — 5 emplacements, 1 à 3 effets aléatoires selon la rareté,
    // améliorables à la forge.
    // =================================================================

    private static final double[] EFFECT_BASE_VALUES = {
            0.12, 0.15, 0.15, 0.08, 0.01, 0.04, 0.04, 0.5, 0.05, 0.05 };

    /**
     * Indexed by rarity, from Commune (0) to Céleste (5). They scale effect values both when a
     * relic is rolled and when one of its effects is reforged.
     */
    private static final double[] RARITY_MULTIPLIERS = { 1.0, 1.7, 2.8, 4.5, 7.0, 11.0 };

    /** Nombre de reliques gardées avant ferraillage automatique. */
    public static final int MAX_RELICS = 40;

    /** Niveau d'amélioration max (indépendant de la rareté ; +10 % d'effet par niveau). */
    public static final int RELIC_LEVEL_CAP = 20;

    // =================================================================
    // EXPÉDITIONS — les lieux
    // =================================================================

    public record ExpeditionDef(String name, String icon, int minutes, int unlock, int gems, double souls,
                                double relicChance, int relicBonus) {}

    /**
     * Each entry gives its duration in minutes, the max depth needed to unlock it, base gems and
     * souls, a relic drop chance and the chanceBonus passed to grantRelic. The list index is what
     * expPlace stores.
     */
    public static final List<ExpeditionDef> EXPEDITIONS = List.of(
            new ExpeditionDef("Grottes oubliées", "w_b0", 60, 20, 2, 1, 0.25, 0),
            new ExpeditionDef("Gouffre de lave", "w_b2", 240, 60, 6, 4, 0.6, 1),
            new ExpeditionDef("Faille du Néant", "w_b5", 720, 120, 15, 12, 1.0, 2));

    /**
     * Slots share their index with pets: startExpedition and collectExpedition read
     * petLevel(slot), and slot 6 is the black cat.
     */
    public static final int EXPEDITION_SLOTS = 7;

    // =================================================================
    // RECHERCHES — le laboratoire, avec délai
    // =================================================================

    public record ResearchDef(String id, String icon, String name, String desc, int max, int minutes, double growth) {}

    /**
     * Each entry gives a max level (before the season rules quadruple it), a base duration in
     * minutes and the growth factor applied to that duration per level already owned.
     */
    public static final List<ResearchDef> RESEARCHES = List.of(
            new ResearchDef("prod", "nugget", "Alchimie de l'or", "+10 % de production par niveau.", 25, 30, 1.35),
            new ResearchDef("click", "u_pioche", "Métallurgie", "+15 % de pépites par coup par niveau.", 25, 30, 1.35),
            new ResearchDef("souls", "frag", "Nécromancie", "+5 % d'âmes par niveau.", 20, 60, 1.4),
            new ResearchDef("relic", "chest_r", "Archéologie", "Reliques plus rares.", 10, 120, 1.5),
            new ResearchDef("exp", "w_b0", "Cartographie", "Expéditions 5 % plus courtes par niveau.", 10, 60, 1.4),
            new ResearchDef("off", "u_veilleur", "Somnologie", "+1 h de gains jeu fermé par niveau.", 16, 45, 1.3),
            new ResearchDef("boss", "skull", "Stratégie", "+2 s contre les boss par niveau.", 15, 45, 1.3),
            new ResearchDef("filon", "filon", "Géologie", "Filons 10 % plus fréquents par niveau.", 10, 60, 1.35),
            new ResearchDef("gild", "u_synergie", "Orfèvrerie", "Chaque dorure donne +5 % de plus par niveau.", 20, 120, 1.4),
            new ResearchDef("slot", "s_rappel", "Second laboratoire", "Deux recherches en même temps.", 1, 2880, 1.0));

    public static final int RESEARCH_PROD = 0, RESEARCH_CLICK = 1, RESEARCH_SOULS = 2, RESEARCH_RELIC = 3,
            RESEARCH_EXP = 4, RESEARCH_OFFLINE = 5, RESEARCH_BOSS = 6, RESEARCH_FILON = 7, RESEARCH_GILD = 8, RESEARCH_SLOT = 9;

    public static int labLevel(int i) {
        Save s = save();
        return s.lab != null && i < s.lab.length ? s.lab[i] : 0;
    }

    public static long researchDurationMs(int id) {
        ResearchDef r = RESEARCHES.get(id);
        // The duration grows geometrically and is capped at 4320 minutes (72 h) before conversion
        // to milliseconds. For example, Alchimie de l'or at level 2 takes 30 × 1.35² ≈ 54.7
        // minutes.
        return (long) (Math.min(4320, r.minutes() * Math.pow(r.growth(), labLevel(id))) * 60_000L);
    }

    public static int researchGemCost(int id) {
        // Season rules use exponential pricing and the normal rules a power curve. At level 0 they
        // cost 5 and 3 gems. At level 3 they cost ceil(5 × 1.35³) = 13 and ceil(3 × 4^1.2) = 16.
        return IdleMine.usesSeasonRules()
                ? (int) Math.ceil(5 * Math.pow(1.35, labLevel(id)))
                : (int) Math.ceil(3 * Math.pow(labLevel(id) + 1, 1.2));
    }

    /** Sur les règles de saison, le max est quadruplé, sauf pour le second laboratoire. */
    public static int researchMax(int id) {
        return IdleMine.usesSeasonRules() && id != RESEARCH_SLOT
                ? RESEARCHES.get(id).max() * 4 : RESEARCHES.get(id).max();
    }

    /**
     * The second lab slot is the one-level "slot" research. Owning it raises the slot count from 1
     * to 2, the size labCur and labEnd are normalized to.
     */
    public static int labSlots() { return 1 + labLevel(RESEARCH_SLOT); }

    public static int labCurrent(int slot) { return save().labCur[slot]; }

    /**
     * Checks both slots, so one research can never run in two slots at once.
     */
    public static boolean isResearching(int id) { return save().labCur[0] == id || save().labCur[1] == id; }

    public static boolean startResearch(int id) {
        if (!IdleMine.isOnHomeServer()) return false;
        Save s = save();
        if (labLevel(id) >= researchMax(id) || isResearching(id)) return false;
        int slot = -1;
        // A slot is free when its labCur entry is negative. The search stops at labSlots(), so
        // slot 1 stays unused until the second lab is researched. Gems are checked only after a
        // free slot is found, and nothing is charged on refusal.
        for (int i = 0; i < labSlots(); i++) if (s.labCur[i] < 0) { slot = i; break; }
        int cost = researchGemCost(id);
        if (slot < 0 || s.gemBank < cost) return false;
        s.gemBank -= cost;
        s.labCur[slot] = id;
        s.labEnd[slot] = System.currentTimeMillis() + researchDurationMs(id);
        IdleMine.saveGame();
        IdleMine.playSound(SoundEvents.BREWING_STAND_BREW, 1.2f, 0.8f);
        return true;
    }

    /** Termine les recherches dont l'heure est venue. */
    public static void finishResearch(long now) {
        Save s = save();
        // Both slots are checked every time, and several finishes in one call each give 15 XP, a
        // chat message and a save. Clearing labCur to -1 frees the slot for startResearch.
        for (int i = 0; i < 2; i++) {
            int id = s.labCur[i];
            if (id < 0 || now < s.labEnd[i]) continue;
            s.lab[id]++;
            s.labCur[i] = -1;
            s.labEnd[i] = 0;
            addSeasonXp(15, "labo");
            IdleMine.setMessage("🧪 Recherche finie : " + RESEARCHES.get(id).name() + " niveau " + s.lab[id]);
            ModuleRegistry.sendMessage(Component.literal("🧪 BlokaMine Idle : recherche « " + RESEARCHES.get(id).name()
                    + " » niveau " + s.lab[id] + " terminée !").withStyle(ChatFormatting.AQUA));
            IdleMine.playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.5f, 0.5f);
            IdleMine.saveGame();
        }
    }

    // =================================================================
    // MULTIPLICATEURS GLOBAUX
    // =================================================================

    public static double productionMultiplier() {
        // Le Patriarche contributes two factors: its own 2 % per level, and 0.1 % per level per
        // total ancient level. For example, Patriarche 3 with 40 total levels gives 1.06 × 1.12.
        return (1 + 0.15 * effectiveAncientLevel(ANCIENT_CONTREMAITRE))
                * (1 + 0.02 * effectiveAncientLevel(ANCIENT_PATRIARCHE))
                * (1 + 0.001 * effectiveAncientLevel(ANCIENT_PATRIARCHE) * totalAncientLevels())
                * (1 + relicBonus(EFFECT_PRODUCTION)) * (1 + 0.1 * labLevel(RESEARCH_PROD));
    }

    public static double clickMultiplier() {
        return (1 + 0.25 * effectiveAncientLevel(ANCIENT_FORGERON)) * (1 + relicBonus(EFFECT_CLICKS)) * (1 + 0.15 * labLevel(RESEARCH_CLICK));
    }

    /** Bonus brut de chance de coup critique (additionné à la base). */
    public static double critBonus() { return relicBonus(IdleExtra.EFFECT_CRIT); }

    /**
     * The base crit multiplier is 10, and each effective Dame Fortune level adds 1.
     */
    public static double critMultiplier() { return 10 + effectiveAncientLevel(ANCIENT_FORTUNE); }

    public static double gemMultiplier() {
        return (1 + 0.01 * IdleMine.talentLevel(1)) * (1 + 0.1 * effectiveAncientLevel(ANCIENT_VOYANTE))
                * (1 + relicBonus(EFFECT_GEMS));
    }

    public static double damageMultiplier() {
        return (1 + 0.25 * effectiveAncientLevel(ANCIENT_BOURREAU)) * (1 + relicBonus(EFFECT_BOSS_DAMAGE));
    }

    /**
     * Boss time combines Le Chronomancien (1 s per effective level, capped at 60) and Stratégie
     * research (2 s per level).
     */
    public static int timeBonusSeconds() { return Math.min(60, effectiveAncientLevel(ANCIENT_CHRONO)) + 2 * labLevel(RESEARCH_BOSS); }

    /**
     * Offline hours come from Le Chronomancien (0.5 h per effective level, capped at 24), 1 h per
     * Somnologie level, and any equipped offline relics, whose values are already in hours.
     */
    public static double timeBonusHours() { return Math.min(24, 0.5 * effectiveAncientLevel(ANCIENT_CHRONO)) + labLevel(RESEARCH_OFFLINE) + relicBonus(EFFECT_OFFLINE); }

    /**
     * Discounts are applied as a divisor, so the price never reaches zero. At level 25 the
     * multiplier is 1 / 2 = 0.5.
     */
    public static double priceMultiplier() { return 1.0 / (1 + 0.04 * effectiveAncientLevel(ANCIENT_MARCHAND)); }

    public static double depthCostMultiplier() { return 1.0 / (1 + 0.03 * effectiveAncientLevel(ANCIENT_FOREUR)); }

    public static double shardMultiplier() {
        return (1 + 0.05 * effectiveAncientLevel(ANCIENT_ARCHEOLOGUE)) * (1 + relicBonus(EFFECT_SHARDS));
    }

    public static double filonMultiplier() {
        // Only La Sentinelle's share is capped (at ×4, reached at level 60). Research, relics and
        // the doubling in the month with event index 3 multiply on top of that cap.
        return Math.min(4, 1 + 0.05 * effectiveAncientLevel(ANCIENT_SENTINELLE)) * (1 + 0.1 * labLevel(RESEARCH_FILON))
                * (1 + relicBonus(EFFECT_FILONS)) * (currentEventIndex() == 3 ? 2 : 1);
    }

    public static double eventMultiplier() { return currentEventIndex() == 0 ? 2.0 : 1.0; }

    /**
     * Récompenses d'un combat de boss ; renvoie le récapitulatif du butin.
     * Sur les règles de saison, un légendaire ne compte que s'il dépasse le
     * meilleur palier déjà atteint.
     */
    public static String bossFightReward(int bossLevel, boolean isLegend, boolean firstResolution) {
        StringBuilder recap = new StringBuilder();
        // Equipped boss-loot relics scale both the legendary soul reward and the chance of a
        // normal relic drop.
        double loot = 1 + relicBonus(IdleExtra.EFFECT_BOSS_LOOT);
        if (IdleMine.usesSeasonRules()) {
            // Under season rules a legendary counts only when its level beats legendBest. A repeat
            // fight that is neither first nor a new legendary gives nothing and returns an empty
            // recap. legendBest is raised only after that check.
            if (isLegend && bossLevel <= save().legendBest) isLegend = false;
            if (!firstResolution && !isLegend) return "";
            addSeasonXp(isLegend ? 25 : 5, "boss");
            if (isLegend) save().legendBest = bossLevel;
        } else {
            addSeasonXp(isLegend ? 25 : 5, "boss");
        }
        if (isLegend) {
            // bossLevel / 100 is integer division, so the soul reward rises in steps of 100
            // levels. For example, level 250 with no loot relic gives 5 × 2 = 10 souls before
            // addSoulsFrom's multipliers.
            addSoulsFrom(5.0 * (bossLevel / 100) * loot, "legendaire");
            String gilded = applyRandomGild();
            if (!gilded.isEmpty()) recap.append(" + dorure (").append(gilded).append(")");
            Relic relic = grantRelic(2);
            recap.append(" + relique ").append(RARITY_NAMES[relic.rar].toLowerCase());
            save().legendBosses++;
            if (save().legendBosses == 1) IdleMine.recordMark("leg1");
        } else if (rng.nextDouble() < 0.08 * loot * (IdleExtra.currentEventIndex() == 1 ? 2 : 1)) {
            Relic rl = grantRelic(0);
            recap.append(" + relique ").append(RARITY_NAMES[rl.rar].toLowerCase());
        }
        // Bonus gems come only in the month with event index 0 (boss month). For example, level
        // 120 gives 2 × (1 + 2) = 6 gems.
        if (IdleExtra.currentEventIndex() == 0) IdleMine.addGemsFrom(2 * (1 + bossLevel / 50), "boss");
        return recap.toString();
    }

    // =================================================================
    // BOSS — noms
    // =================================================================

    public static String bossName(int level) {
        String[] names = {"Behemoth des galeries", "Reine des laves", "Colosse de cristal", "Kraken des abysses",
                "Cœur vivant", "Seigneur du Néant", "Gardien de l'Au-delà", "Pharaon des ruines",
                "Dévoreur du Fond", "L'Innommable"};
        // Each block of 100 levels maps to one name, and levels below 200 all use the first name.
        // Once the ten names are used up they repeat with a numeral: level 1100 gives index 10,
        // the first name plus " II".
        int index = Math.max(0, level / 100 - 1);
        return names[index % names.length] + (index >= names.length ? " " + romanNumeral(index / names.length + 1) : "");
    }

    public static String romanNumeral(int n) {
        String[] r = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        // Numerals cover 1 to 10. Larger counts fall back to Arabic digits, and 0 maps to the
        // empty string.
        return n < r.length ? r[n] : String.valueOf(n);
    }

    // =================================================================
    // SAISONS — le mois en cours (heure de Paris) fait office de saison
    // pour le passe et les événements.
    // =================================================================

    public static String monthKey() { return LocalDate.now(ZoneId.of("Europe/Paris")).toString().substring(0, 7); }

    /** Saison courante = « mois année » en français, pour le passe saisonnier. */
    public static String seasonName() {
        LocalDate d = LocalDate.now(ZoneId.of("Europe/Paris"));
        String[] mois = {"janvier", "février", "mars", "avril", "mai", "juin",
                "juillet", "août", "septembre", "octobre", "novembre", "décembre"};
        return mois[d.getMonthValue() - 1] + " " + d.getYear();
    }

    /** Événements du mois ; un nouveau chaque mois, en boucle. */
    public static final String[] SEASON_EVENTS = {
            "Mois des boss : boss 2 fois plus solides, 3 fois plus de gemmes",
            "Mois des reliques : 2 fois plus de reliques",
            "Mois des explorateurs : expéditions +50 % de butin",
            "Mois du filon : filons 2 fois plus fréquents",
            "Mois des âmes : +50 % d'âmes",
            "Mois des mineurs : production ×1,5"
    };

    public static int currentEventIndex() {
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Paris"));
        // Because year × 12 is always a multiple of 6, the index depends only on the month: June
        // and December give 0 (boss month), January and July give 1, and so on. Each event
        // therefore comes around twice a year.
        return Math.floorMod(today.getYear() * 12 + today.getMonthValue(), SEASON_EVENTS.length);
    }

    public static double eventProductionBonus() { return currentEventIndex() == 5 ? 1.5 : 1.0; }

    // =================================================================
    // RELIQUES — emplacements, raretés et effets
    // =================================================================
    public static final String[] RELIC_SLOTS = { "Pioche", "Casque", "Lanterne", "Amulette", "Anneau" };

    public static final String[] ICON_KEYS = { "pickaxe", "w_mineur", "filon", "gem", "star" };

    public static final String[] RARITY_NAMES = { "Commune", "Rare", "Épique", "Légendaire", "Mythique", "Céleste" };

    public static final int[] RARITY_COLORS = { 0xFFB8BEC6, 0xFF4FA3FF, 0xFFB45CFF, 0xFFFFC23D, 0xFFFF4FD8, 0xFF5CF2FF };

    public static final String[] EFFECT_NAMES = { "Production", "Coups de pioche", "Dégâts aux boss", "Gemmes",
            "Critiques", "Éclats", "Âmes", "Jeu fermé", "Filons", "Butin des boss" };

    public static final int EFFECT_PRODUCTION = 0, EFFECT_CLICKS = 1, EFFECT_BOSS_DAMAGE = 2, EFFECT_GEMS = 3,
            EFFECT_CRIT = 4, EFFECT_SHARDS = 5, EFFECT_SOULS = 6, EFFECT_OFFLINE = 7, EFFECT_FILONS = 8,
            EFFECT_BOSS_LOOT = 9;

    /** Une relique : 1 à 3 effets, niveau 0 à RELIC_LEVEL_CAP. */
    public static class Relic {
        public long id;
        public int slot;
        public int rar;
        public int lvl;                    // 0-RELIC_LEVEL_CAP : +10 % des effets par niveau
        public int[] fx;
        public double[] val;
        public String name;
    }

    /**
     * Each upgrade level adds 10 % of the rolled value. For example, a rolled 0.204 at level 5
     * becomes 0.306.
     */
    public static double relicEffectValue(Relic rl, int i) { return rl.val[i] * (1 + 0.1 * rl.lvl); }

    /** Bonus total d'un effet cumulé sur les reliques équipées. */
    public static double relicBonus(int effect) {
        Save s = save();
        // Relic bonuses are switched off entirely during a challenge (challenge ≥ 0), unlike the
        // ancients, which are only halved.
        if (s.relics == null || s.equipped == null || s.challenge >= 0) return 0;
        double bonus = 0;
        for (long id : s.equipped) {
            Relic rl = findRelic(id);
            if (rl == null) continue;
            for (int i = 0; i < rl.fx.length; i++) {
                if (rl.fx[i] == effect) bonus += relicEffectValue(rl, i);
            }
        }
        return bonus;
    }

    public static Relic findRelic(long id) {
        // An id of 0 or below means an empty slot: unequipSlot writes 0, and createRelic's ids
        // start at 1 because relicSeq is pre-incremented.
        if (id <= 0 || save().relics == null) return null;
        for (Relic rl : save().relics) if (rl.id == id) return rl;
        return null;
    }

    /** Fabrique une relique sans rareté minimale (non ajoutée). */
    public static Relic rollRelic(int chanceBonus) { return createRelic(chanceBonus, 0); }

    /** Fabrique une relique (non ajoutée). {@code minRarity} fixe une rareté minimale. */
    public static Relic createRelic(int chanceBonus, int minRarity) {
        Save s = save();
        Relic rl = new Relic();
        // The id is taken from the save's sequence even if the relic is never added, so ids stay
        // unique but may skip numbers.
        rl.id = ++s.relicSeq;
        rl.slot = rng.nextInt(RELIC_SLOTS.length);
        // Bonus rolls come from the caller's chanceBonus (0.5 each), Archéologie research (0.3 per
        // level), depth (1 per 400) and talent 7. The sum is used as an exponent on 1.35 below.
        double chance = chanceBonus * 0.5 + labLevel(RESEARCH_RELIC) * 0.3 + s.depth / 400.0
                + 0.05 * IdleMine.talentLevel(7);
        double roll = rng.nextDouble();
        double[] thresholds = { 0.40, 0.15, 0.05, 0.009, 0.0008 };
        int rarity = 0;
        // Later thresholds overwrite earlier ones, so the highest satisfied tier wins. With a
        // chance of 0, a roll of 0.03 is under 0.40, 0.15 and 0.05 but not 0.009, giving rarity 3
        // (Légendaire). A roll of 0.5 stays Commune.
        for (int i = 0; i < thresholds.length; i++) {
            if (roll < thresholds[i] * Math.pow(1.35, chance)) rarity = i + 1;
        }
        rl.rar = Math.clamp(Math.max(rarity, minRarity), 0, RARITY_NAMES.length - 1);
        // Commune relics get one effect, Rare and Épique two, Légendaire and above three.
        int effectsCount = rl.rar >= 3 ? 3 : rl.rar >= 1 ? 2 : 1;
        rl.fx = new int[effectsCount];
        rl.val = new double[effectsCount];
        List<Integer> pool = new ArrayList<>();
        for (int e = 0; e < EFFECT_NAMES.length; e++) pool.add(e);
        for (int i = 0; i < effectsCount; i++) {
            // Removing from the pool keeps a relic's effects distinct.
            int e = pool.remove(rng.nextInt(pool.size()));
            rl.fx[i] = e;
            // The value is the effect's base times the rarity multiplier times a random factor in
            // [0.7, 1.3). For example, production on a Rare with factor 1.0 gives 0.12 × 1.7 =
            // 0.204.
            rl.val[i] = EFFECT_BASE_VALUES[e] * RARITY_MULTIPLIERS[rl.rar] * (0.7 + rng.nextDouble() * 0.6);
        }
        // RELIC_NAMES is indexed by slot first, then rarity.
        rl.name = RELIC_NAMES[rl.slot][rl.rar];
        return rl;
    }

    /** Ajoute une relique ; ferraille la moins précieuse non équipée si l'inventaire déborde. */
    public static Relic grantRelic(int chanceBonus) { return addRelic(chanceBonus, 0); }

    public static Relic addRelic(int chanceBonus, int minRarity) {
        Save s = save();
        Relic rl = createRelic(chanceBonus, minRarity);
        s.relics.add(rl);
        // Inventaire plein : on ferraille la moins précieuse, jamais une équipée ni la nouvelle.
        if (s.relics.size() > MAX_RELICS) {
            Relic weakest = null;
            for (Relic r : s.relics) {
                if (isEquipped(r) || r == rl) continue;
                if (weakest == null || r.rar < weakest.rar
                        || (r.rar == weakest.rar && r.lvl < weakest.lvl)) weakest = r;
            }
            if (weakest != null) scrapRelic(weakest);
        }
        // The lifetime counter counts every granted relic, including ones scrapped at once by
        // later overflow.
        s.relicsFound++;
        return rl;
    }

    public static boolean isEquipped(Relic rl) {
        // Equipping is tracked only by id in the five-slot array, so a relic counts as equipped
        // while its id sits in any slot.
        for (long id : save().equipped) if (id == rl.id) return true;
        return false;
    }

    public static void equipRelic(Relic rl) {
        // Each slot holds one id, so equipping simply overwrites whatever was in the relic's own
        // slot.
        save().equipped[rl.slot] = rl.id;
        IdleMine.playSoundHolder(SoundEvents.ARMOR_EQUIP_IRON, 1.2f, 0.8f);
    }

    public static void unequipSlot(int slot) { save().equipped[slot] = 0; }

    /** Valeur en poussière au ferraillage — la rareté compte vraiment !
     *  Quadratique : Commune 1 · Rare 4 · Épique 9 · Légendaire 16 · Mythique 25 · Céleste 36 (+ niveaux). */
    public static int dustValue(Relic rl) { return (rl.rar + 1) * (rl.rar + 1) * (1 + rl.lvl); }

    /**
     * An equipped relic is unequipped first, so no slot keeps an id that findRelic can no longer
     * resolve. The dust value includes upgrade levels: a Rare at level 3 yields 2² × 4 = 16.
     */
    public static void scrapRelic(Relic rl) {
        Save s = save();
        if (isEquipped(rl)) unequipSlot(rl.slot);
        s.forgeDust += dustValue(rl);
        s.relics.remove(rl);
    }

    /** Coût en poussière du prochain niveau d'amélioration. */
    public static int upgradeCost(Relic rl) { return 5 * (rl.rar + 1) * (rl.lvl + 1); }

    public static boolean upgradeRelic(Relic rl) {
        Save s = save();
        int cost = upgradeCost(rl);
        // Upgrade cost rises with rarity and level. For example, an Épique at level 2 costs 5 × 3
        // × 3 = 45 dust. At RELIC_LEVEL_CAP the upgrade is refused before any dust is taken.
        if (rl.lvl >= RELIC_LEVEL_CAP || s.forgeDust < cost) return false;
        s.forgeDust -= cost;
        rl.lvl++;
        IdleMine.playSound(SoundEvents.ANVIL_USE, 1.4f, 0.4f);
        return true;
    }

    /** Reforge : un effet change aléatoirement (valeur re-rollée). */
    public static int reforgeCost(Relic rl) { return 15 * (rl.rar + 1); }

    public static boolean reforgeEffect(Relic rl, int effectIndex) {
        Save s = save();
        int cost = reforgeCost(rl);
        if (s.forgeDust < cost || effectIndex < 0 || effectIndex >= rl.fx.length) return false;
        s.forgeDust -= cost;
        List<Integer> pool = new ArrayList<>();
        // The pool leaves out effects held by the relic's other entries but keeps the one being
        // replaced, so a reforge can roll the same effect again. With at most 3 effects out of 10,
        // the pool is never empty.
        for (int e = 0; e < EFFECT_NAMES.length; e++) {
            boolean taken = false;
            for (int i = 0; i < rl.fx.length; i++) if (i != effectIndex && rl.fx[i] == e) taken = true;
            if (!taken) pool.add(e);
        }
        // Only the effect and its base value change. The relic's level and name are kept, so
        // upgrades still apply to the new value.
        int e = pool.get(rng.nextInt(pool.size()));
        rl.fx[effectIndex] = e;
        rl.val[effectIndex] = EFFECT_BASE_VALUES[e] * RARITY_MULTIPLIERS[rl.rar] * (0.7 + rng.nextDouble() * 0.6);
        IdleMine.playSound(SoundEvents.ENCHANTMENT_TABLE_USE, 1.3f, 0.7f);
        return true;
    }

    public static String describeRelicEffect(Relic rl, int i) {
        double v = relicEffectValue(rl, i);
        // Crit values are fractions of chance and offline values are hours, so they get their own
        // wording. Other effects are shown as rounded percentages, for example 0.306 as "+31 %".
        return switch (rl.fx[i]) {
            case EFFECT_CRIT -> "+" + IdleMine.formatDecimal(v * 100) + " % de critiques";
            case EFFECT_OFFLINE -> "+" + IdleMine.formatDecimal(v) + " h jeu fermé";
            default -> EFFECT_NAMES[rl.fx[i]] + " +" + Math.round(v * 100) + " %";
        };
    }

    // =================================================================
    // EXPÉDITIONS — les familiers envoyés en mission (temps réel)
    // =================================================================

    /** L'index 6 désigne le chat noir. */
    public static int petLevel(int index) {
        Save s = save();
        // The black cat's level is shifted by one so that owning it at blackCatLvl 0 still counts
        // as level 1. A value of 0 means no pet, which blocks expeditions.
        return index == 6 ? (s.blackCat ? s.blackCatLvl + 1 : 0) : s.pets[index];
    }

    public static String petName(int index) {
        return index == 6 ? "Chat noir" : IdleMine.PETS.get(index).name();
    }

    public static String petIcon(int index) {
        return index == 6 ? "p_chatnoir" : IdleMine.PETS.get(index).icon();
    }

    public static long expeditionDurationMs(int id) {
        // Each Cartographie level cuts 5 %, with a floor of half the duration from level 10 on.
        // For example, the 720-minute Faille du Néant at that floor takes 360 minutes.
        return (long) (EXPEDITIONS.get(id).minutes() * 60_000L * Math.max(0.5, 1.0 - 0.05 * labLevel(RESEARCH_EXP)));
    }

    public static boolean isExpeditionRunning(int slot) { return save().expPlace[slot] >= 0; }

    public static boolean isExpeditionDone(int slot) {
        return isExpeditionRunning(slot) && System.currentTimeMillis() >= save().expEnd[slot];
    }

    public static boolean startExpedition(int slot, int id) {
        if (!IdleMine.isOnHomeServer()) return false;
        Save s = save();
        // An expedition needs a free slot, a pet for that slot index, and a max depth at least the
        // place's unlock depth. The end time is fixed at start, so later research does not shorten
        // a running trip.
        if (isExpeditionRunning(slot) || petLevel(slot) <= 0 || s.maxDepth < EXPEDITIONS.get(id).unlock()) return false;
        s.expPlace[slot] = id;
        s.expEnd[slot] = System.currentTimeMillis() + expeditionDurationMs(id);
        IdleMine.saveGame();
        IdleMine.playSound(SoundEvents.ITEM_PICKUP, 0.8f, 0.6f);
        return true;
    }

    /** Collecte une expédition finie ; renvoie le récapitulatif, ou null. */
    public static String collectExpedition(int slot) {
        if (!IdleMine.isOnHomeServer() || !isExpeditionDone(slot)) return null;
        Save s = save();
        ExpeditionDef def = EXPEDITIONS.get(s.expPlace[slot]);
        // Pet levels add 20 % each (10 % under season rules), times 1.5 in the explorers' month
        // (event index 2). For example, a level-5 pet gives a factor of 2.
        double bonus = (1 + petLevel(slot) / (IdleMine.usesSeasonRules() ? 10.0 : 5.0))
                * (IdleExtra.currentEventIndex() == 2 ? 1.5 : 1);
        int gems = (int) Math.round(def.gems() * bonus);
        // Souls also scale with max depth. On Faille du Néant with factor 2 and maxDepth 150, that
        // is round(12 × 2 × 2.5) = 60, before addSoulsFrom applies its multipliers.
        double souls = Math.round(def.souls() * bonus * (1 + s.maxDepth / 100.0));
        IdleMine.addGemsFrom(gems, "expedition");
        addSoulsFrom(souls, "expedition");
        // The recap shows floor(souls × soulMultiplier()).
        StringBuilder recap = new StringBuilder("+" + gems + " gemmes, +" + IdleMine.formatNumber(Math.floor(souls * soulMultiplier())) + " âmes");
        if (rng.nextDouble() < def.relicChance() * (IdleExtra.currentEventIndex() == 1 ? 2 : 1)) {
            Relic rl = grantRelic(def.relicBonus());
            recap.append(", relique ").append(RARITY_NAMES[rl.rar].toLowerCase()).append(" : ").append(rl.name);
        }
        // The chest chance rises with the place index: 15 %, 25 %, 35 %. The chest tier is 0 for
        // the first place, 1 for the second, and 2 with 30 % odds (otherwise 1) for the third.
        if (rng.nextDouble() < 0.15 + 0.1 * s.expPlace[slot]) {
            IdleMine.addChest(s.expPlace[slot] >= 2 && rng.nextDouble() < 0.3 ? 2 : s.expPlace[slot] >= 1 ? 1 : 0);
            recap.append(", un coffre");
        }
        s.expDone++;
        // The XP tables are indexed by place, so this must run before expPlace is reset to -1 just
        // below.
        addSeasonXp(IdleMine.usesSeasonRules() ? new int[]{ 5, 12, 30 }[s.expPlace[slot]] : new int[]{ 10, 25, 60 }[s.expPlace[slot]], "expedition");
        s.expPlace[slot] = -1;
        s.expEnd[slot] = 0;
        IdleMine.saveGame();
        IdleMine.playSound(SoundEvents.PLAYER_LEVELUP, 1.3f, 0.6f);
        return recap.toString();
    }

    public static int countFinishedExpeditions() {
        int count = 0;
        for (int i = 0; i < EXPEDITION_SLOTS; i++) if (isExpeditionDone(i)) count++;
        return count;
    }

    // =================================================================
    // PASSE SAISONNIER — 30 paliers, remis à zéro chaque mois
    // =================================================================

    public static final int SEASON_TIERS = 30;

    /** XP nécessaire pour passer le palier {@code tier} (0-based). */
    public static double seasonTierXp(int tier) { return 100 + 20 * tier; }

    private static void refreshSeason() {
        Save s = save();
        String key = monthKey();
        // Compares the stored "yyyy-MM" key with the current Paris month. On a new month it wipes
        // XP and claimed flags before anything reads or adds XP, which makes the pass monthly.
        if (!key.equals(s.seasonKey)) {
            s.seasonKey = key;
            s.seasonXp = 0;
            s.passClaimed = new boolean[SEASON_TIERS];
        }
    }

    public static void addPassXp(double a) { addSeasonXp(a, "autre"); }

    public static void addSeasonXp(double a, String source) {
        // Refreshing first ensures XP earned in a new month lands in the fresh pass and not in
        // last month's total.
        refreshSeason();
        save().seasonXp += a;
        IdleMine.recordSource("xp." + source, a);
    }

    /** Palier courant du passe (0-SEASON_TIERS). */
    public static int tier() {
        refreshSeason();
        double xp = save().seasonXp;
        int tier = 0;
        // Each tier consumes 100 + 20 × tier XP. For example, 250 XP pays 100 for tier 0 and 120
        // for tier 1, leaving 30, below the 140 needed next, so the tier is 2. All 30 tiers need
        // 11 700 XP in total.
        while (tier < SEASON_TIERS && xp >= seasonTierXp(tier)) { xp -= seasonTierXp(tier); tier++; }
        return tier;
    }

    /** XP accumulée dans le palier courant / XP à atteindre pour le suivant. */
    public static double[] seasonProgress() {
        double xp = save().seasonXp;
        int tier = 0;
        while (tier < SEASON_TIERS && xp >= seasonTierXp(tier)) { xp -= seasonTierXp(tier); tier++; }
        // Returns the XP left over inside the current tier and the size of that tier, for example
        // {30, 140} at 250 XP. When the pass is complete the size is 1.0, which keeps a progress
        // ratio finite.
        return new double[] { xp, tier < SEASON_TIERS ? seasonTierXp(tier) : 1.0 };
    }

    public static String passRewardDescription(int index) {
        int tier = index + 1;
        // Checks run from the largest divisor down, so tier 15 counts as a relic tier (multiple of
        // 5) and not a chest tier. Tier 10 guarantees rarity 3 and tier 20 rarity 4.
        if (tier == SEASON_TIERS) return "Coffre légendaire, 200 âmes et le style « Saisonnier »";
        if (tier % 10 == 0) return "Relique " + RARITY_NAMES[Math.min(5, 2 + tier / 10)].toLowerCase() + " garantie";
        if (tier % 5 == 0) return "Relique (rare ou mieux)";
        if (tier % 3 == 0) return "Coffre rare";
        return (5 + tier / 2) + " gemmes et " + (10 + 3 * tier) + " âmes";
    }

    public static String claimPassReward(int index) {
        if (!IdleMine.isOnHomeServer()) return null;
        refreshSeason();
        Save s = save();
        // Indexes are zero-based: index 2 is tier 3, and it can be claimed only once tier() is at
        // least 3. The flag is set before rewards are granted, and each branch below mirrors
        // passRewardDescription.
        if (index >= tier() || s.passClaimed[index]) return null;
        s.passClaimed[index] = true;
        int tier = index + 1;
        String recap;
        if (tier == SEASON_TIERS) {
            IdleMine.addChest(2);
            addSoulsFrom(200, "passe");
            if (!s.cosmetics.contains("saisonnier")) s.cosmetics.add("saisonnier");
            recap = "Coffre légendaire, âmes et style « Saisonnier » !";
        } else if (tier % 10 == 0) {
            // Milestone relics use addRelic with a minimum rarity, so the guaranteed floor holds
            // whatever the roll. A higher roll can still exceed it.
            Relic rl = addRelic(5, Math.min(5, 2 + tier / 10));
            recap = "Relique : " + rl.name;
        } else if (tier % 5 == 0) {
            Relic rl = addRelic(2, 1);
            recap = "Relique : " + rl.name;
        } else if (tier % 3 == 0) {
            IdleMine.addChest(1);
            recap = "Coffre rare";
        } else {
            IdleMine.addGemsFrom(5 + tier / 2, "passe");
            addSoulsFrom(10 + 3 * tier, "passe");
            recap = (5 + tier / 2) + " gemmes et des âmes";
        }
        IdleMine.saveGame();
        IdleMine.playSound(SoundEvents.PLAYER_LEVELUP, 1.6f, 0.6f);
        return recap;
    }

    /** Récompenses du passe atteintes mais non encore récupérées. */
    public static int unclaimedPassRewards() {
        refreshSeason();
        // Counts reached tiers whose flag is still false, so claimed rewards never count twice and
        // unreached tiers never count.
        int current = tier(), count = 0;
        for (int i = 0; i < current; i++) if (!save().passClaimed[i]) count++;
        return count;
    }

    // =================================================================
    // BOSS DE GUILDE — données du site, cache client
    // =================================================================

    public record GuildBoss(String guild, String name, int level, int tier, long hp, long dmg, long total,
                            long mine, int members, long endsMs, long at,
                            long min, List<String> topNames, List<Long> topBlocks,
                            String lastWk, int lastTier, long lastMine, boolean lastEligible, boolean lastClaimed) {}

    /**
     * These are written by the background request threads and read by the UI, hence volatile.
     * guildBossBusy is shared by fetch and claim, so only one guild boss request runs at a time.
     */
    private static volatile GuildBoss guildBoss;
    private static volatile long guildBossFetchedAt;
    private static volatile boolean guildBossBusy;
    private static volatile String guildBossError = "";

    public static GuildBoss getGuildBoss() { return guildBoss; }

    public static String getGuildBossError() { return guildBossError; }

    public static void fetchGuildBoss(boolean force) {
        // Without force, fetches are spaced at least 60 s apart. The timestamp is set before the
        // request, so a failed request also waits out the delay.
        if (guildBossBusy || (!force && System.currentTimeMillis() - guildBossFetchedAt < 60_000)) return;
        guildBossBusy = true;
        guildBossFetchedAt = System.currentTimeMillis();
        Thread thread = new Thread(() -> {
            try {
                HttpResponse<String> response = IdleOnline.request("GET", "/gboss", null, IdleOnline.getToken());
                // A 401 clears the stored token. The body is still parsed afterward, so the site's
                // error message can reach guildBossError.
                if (response.statusCode() == 401) IdleOnline.clearToken();
                JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
                if (response.statusCode() != 200) {
                    throw new IllegalStateException(body.has("error") ? body.get("error").getAsString() : "site indisponible");
                }
                List<String> names = new ArrayList<>();
                List<Long> blocks = new ArrayList<>();
                // Top entries are read in order into two parallel lists, so index i of topNames
                // goes with index i of topBlocks.
                if (body.has("top")) for (JsonElement el : body.getAsJsonArray("top")) {
                    names.add(el.getAsJsonObject().get("name").getAsString());
                    blocks.add(el.getAsJsonObject().get("b").getAsLong());
                }
                JsonObject last = body.has("last") && body.get("last").isJsonObject() ? body.getAsJsonObject("last") : null;
                // Only level, total, guild and name have fallbacks. A missing required field
                // throws, the catch records the error, and the previous guildBoss object stays in
                // place.
                guildBoss = new GuildBoss(optString(body, "guild"), optString(body, "name"),
                        body.has("level") ? body.get("level").getAsInt() : 1,
                        body.get("tier").getAsInt(), body.get("hp").getAsLong(), body.get("dmg").getAsLong(),
                        body.has("total") ? body.get("total").getAsLong() : 0,
                        body.get("mine").getAsLong(), body.get("members").getAsInt(),
                        body.get("endsMs").getAsLong(), System.currentTimeMillis(),
                        body.get("min").getAsLong(), names, blocks,
                        last == null ? "" : optString(last, "wk"), last == null ? 0 : last.get("tier").getAsInt(),
                        last == null ? 0 : last.get("mine").getAsLong(),
                        last != null && last.get("eligible").getAsBoolean(),
                        last != null && last.get("claimed").getAsBoolean());
                guildBossError = "";
            } catch (Exception e) {
                // Some exceptions carry no message, so the class name is shown instead of "null".
                guildBossError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            } finally {
                guildBossBusy = false;
            }
        }, "ZalsatoQoL-gboss");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns "" both for an absent key and for an explicit JSON null.
     */
    private static String optString(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** Réclame manuelle des récompenses du dernier boss de guilde terminé. */
    public static void claimGuildBoss(Consumer<String> reply) {
        // En partie de test, les récompenses se récupèrent dans la partie officielle.
        if (IdleMine.isTestMode()) {
            reply.accept("Partie de test : les récompenses du boss de guilde se récupèrent dans ta partie officielle.");
            return;
        }
        // When a fetch or another claim is running, the call returns without invoking reply.
        if (guildBossBusy) return;
        guildBossBusy = true;
        Thread thread = new Thread(() -> {
            String feedback;
            try {
                HttpResponse<String> response = IdleOnline.request("POST", "/gboss/claim", "{}", IdleOnline.getToken());
                JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
                if (response.statusCode() != 200) {
                    throw new IllegalStateException(body.has("error") ? body.get("error").getAsString() : "site indisponible");
                }
                int souls = body.get("souls").getAsInt(), gems = body.get("gems").getAsInt(),
                        relics = body.get("relics").getAsInt(), jetons = body.get("jetons").getAsInt(),
                        tiers = body.get("tier").getAsInt();
                // The reward is applied on the client thread, not on this worker thread, since it
                // changes the shared save and plays through IdleMine.
                Minecraft.getInstance().execute(() -> {
                    addSoulsFrom(souls, "guilde");
                    IdleMine.addGemsFrom(gems, "guilde");
                    // Each relic is granted with chanceBonus 1 + tiers / 2, so more tiers cleared
                    // give better rarity odds. For example, 3 tiers give chanceBonus 2.
                    for (int i = 0; i < relics; i++) grantRelic(1 + tiers / 2);
                    addSeasonXp(40 * tiers, "guilde");
                    IdleMine.saveGame();
                });
                feedback = "Boss de guilde : " + tiers + " palier" + (tiers > 1 ? "s" : "") + " · +" + souls
                        + " âmes, +" + gems + " gemmes, " + relics + " relique" + (relics > 1 ? "s" : "")
                        + ", +" + jetons + " jetons TCG";
            } catch (Exception e) {
                feedback = "⚠ " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            } finally {
                guildBossBusy = false;
            }
            String result = feedback;
            // Resetting the timestamp lets the next fetchGuildBoss go through at once and show the
            // claimed state.
            guildBossFetchedAt = 0; // force un rafraîchissement au prochain appel
            Minecraft.getInstance().execute(() -> reply.accept(result));
        }, "ZalsatoQoL-gboss-claim");
        thread.setDaemon(true);
        thread.start();
    }

    /** Permet de retenter la Saison 0 sans attendre. */
    public static void resetSeasonZeroCooldown() { nextSeasonZeroTry = 0; }

    /** Prochaine tentative Saison 0 permise, et requête en cours. */
    private static volatile long nextSeasonZeroTry;
    /**
     * Together these allow at most one call in flight, and none within five minutes of the
     * previous attempt.
     */
    private static volatile boolean seasonZeroBusy;

    /** Réclame une fois le butin de fin de Saison 0 auprès du site,
     *  au plus toutes les cinq minutes. */
    public static void trySeasonZero() {
        if (IdleMine.isTestMode()) return; // le butin s'encaisse dans la partie officielle
        Save s = save();
        long now = System.currentTimeMillis();
        // Nothing happens once the loot is stored as claimed, or before both the site's season and
        // the save's season are at least 1.
        if (s.s0Claimed || seasonZeroBusy || now < nextSeasonZeroTry) return;
        if (IdleOnline.getServerSeason() < 1 || s.season < 1) return;
        // The five-minute delay is set before the request, so failures and non-200 replies are
        // also spaced out.
        nextSeasonZeroTry = now + 300_000;
        seasonZeroBusy = true;
        try {
            HttpResponse<String> response = IdleOnline.request("POST", "/idle/s0", "{}", IdleOnline.getToken());
            if (response.statusCode() == 401) { IdleOnline.clearToken(); return; }
            if (response.statusCode() != 200) return;
            JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
            boolean found = body.has("found") && body.get("found").getAsBoolean();
            // Stored counts are merged with the site's counts by taking the larger, so a lower
            // server value never reduces the reward.
            final int pres = found ? Math.max(s.s0Pres, body.get("pres").getAsInt()) : s.s0Pres;
            final int asc = found ? Math.max(s.s0Asc, body.get("asc").getAsInt()) : s.s0Asc;
            final int sing = found ? Math.max(s.s0Sing, body.get("sing").getAsInt()) : s.s0Sing;
            final int place = found ? body.get("place").getAsInt() : 0;
            final int jetons = found && body.has("jetons") ? body.get("jetons").getAsInt() : 0;
            // When the site finds no record, first defaults to true, and applySeasonZero then
            // works from the stored counts.
            final boolean first = !found || (body.has("first") && body.get("first").getAsBoolean());
            // The request runs in this call, and the result is handed to the client thread, where
            // applySeasonZero changes the save.
            Minecraft.getInstance().execute(() -> applySeasonZero(pres, asc, sing, place, jetons, first));
        } catch (Exception e) {
            ErrorReporter.report("IdleExtra.trySeasonZero", e);
        } finally {
            seasonZeroBusy = false;
        }
    }

    private static void applySeasonZero(int pres, int asc, int sing, int place, int jetons, boolean first) {
        Save s = save();
        // The claimed check is repeated here because several queued results could reach the client
        // thread. Only the first one applies.
        if (s.s0Claimed) return;
        s.s0Claimed = true;
        List<String> recap = new ArrayList<>();
        // Badges de pionnier selon le meilleur palier atteint en Saison 0.
        if (!s.s0Done && first && pres + asc + sing > 0) {
            s.s0Done = true;
            if (pres > 0 && !s.cosmetics.contains("pionnierb")) s.cosmetics.add("pionnierb");
            if (asc > 0 && !s.cosmetics.contains("pionniera")) s.cosmetics.add("pionniera");
            if (sing > 0 && !s.cosmetics.contains("pionniero")) s.cosmetics.add("pionniero");
            if (place > 0 && place <= 10 && !s.cosmetics.contains("legendes")) s.cosmetics.add("legendes");
            if (sing > 0) recap.add("badge Pionnier d'or");
            else if (asc > 0) recap.add("badge Pionnier d'argent");
            else recap.add("badge Pionnier de bronze");
            if (place > 0 && place <= 10) recap.add("style « Légende » (top " + place + ")");
            // The soul gift is capped at 2000 and added straight to the balance, bypassing
            // addSoulsFrom's multipliers. For example, 10 prestiges and 2 ascensions give 50 + 80
            // = 130 souls.
            double gift = Math.min(2000, 5 * pres + 40 * asc + 250 * sing);
            if (gift > 0) {
                s.souls += gift;
                s.soulsTotal += gift;
                recap.add(IdleMine.formatNumber(gift) + " âmes");
            }
            // Singularities add nothing to the gem gift, capped at 150. The example above gives 20
            // + 20 = 40 gems.
            int gemsGift = Math.min(150, 2 * pres + 10 * asc);
            if (gemsGift > 0) {
                s.gemBank += gemsGift;
                recap.add(gemsGift + " gemmes");
            }
        }
        // Les jetons TCG sont seulement signalés.
        if (jetons > 0) recap.add(jetons + " jetons et le dos « Pionnier » dans Zalsato TCG");
        IdleMine.saveGame();
        if (!recap.isEmpty()) {
            ModuleRegistry.sendMessage(Component.literal("🏅 BlokaMine Idle : fin de la Saison 0 ! ")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                    .append(Component.literal("Merci d'avoir joué. Récompenses : " + String.join(", ", recap) + ".")
                            .withStyle(ChatFormatting.YELLOW)));
        }
    }

    /** Prochaine tentative de fin de saison permise, et requête en cours. */
    private static volatile long nextSeasonEndTry;
    private static volatile boolean seasonEndBusy;

    /** Réclame le badge Vétéran de la saison précédente auprès du site,
     *  au plus toutes les cinq minutes. */
    public static void trySeasonEnd() {
        if (IdleMine.isTestMode()) return; // le récap de saison se réclame dans la partie officielle
        Save s = save();
        // The season to claim is the one before the save's current season.
        int last = s.season - 1;
        long now = System.currentTimeMillis();
        // Rien à réclamer avant la Saison 3, ni si le site est sur une autre saison.
        if (s.season < 3 || s.endClaimed >= last || seasonEndBusy
                || now < nextSeasonEndTry) return;
        // The site must be on the save's own season, so no claim is made for a season the site no
        // longer recognizes.
        if (IdleOnline.getServerSeason() != s.season) return;
        // Throttled like trySeasonZero: the five-minute delay is set before the request.
        nextSeasonEndTry = now + 300_000;
        seasonEndBusy = true;
        try {
            HttpResponse<String> response = IdleOnline.request("POST", "/idle/end",
                    "{\"season\":" + last + "}", IdleOnline.getToken());
            if (response.statusCode() == 401) { IdleOnline.clearToken(); return; }
            if (response.statusCode() != 200) return;
            JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
            boolean found = body.has("found") && body.get("found").getAsBoolean();
            // With no server record, the save's own previous-season singularity count is used, and
            // the place is 0, so no gold badge.
            final int sing = found ? body.get("sing").getAsInt() : s.prevSing;
            final int place = found ? body.get("place").getAsInt() : 0;
            // Any prestige or ascension stored for the previous season counts as participation,
            // even without a server record.
            final boolean participated = found || s.prevPres > 0 || s.prevAsc > 0;
            Minecraft.getInstance().execute(() -> applySeasonEnd(last, participated, sing, place));
        } catch (Exception e) {
            ErrorReporter.report("IdleExtra.trySeasonEnd", e);
        } finally {
            seasonEndBusy = false;
        }
    }

    private static void applySeasonEnd(int last, boolean participated, int sing, int place) {
        Save s = save();
        // Rechecked on the client thread so that a duplicate queued result cannot award the badges
        // twice.
        if (s.endClaimed >= last) return;
        s.endClaimed = last;
        // Badges cumulés jusqu'au rang atteint : bronze, puis argent, puis or.
        String badge = place > 0 && place <= 10 ? "vet" + last + "o"
                : sing > 0 ? "vet" + last + "a"
                : participated ? "vet" + last + "b" : null;
        // Badges are cumulative: the loop adds bronze, then silver, then gold, stopping at the one
        // earned. A singularity outside the top 10 adds vetNb and vetNa.
        if (badge != null) {
            for (String tier : new String[]{ "b", "a", "o" }) {
                s.cosmetics.add("vet" + last + tier);
                if (badge.endsWith(tier)) break;
            }
            // Rebuilding through a LinkedHashSet removes badges that were already owned while
            // keeping their first-seen order.
            s.cosmetics = new ArrayList<>(new LinkedHashSet<>(s.cosmetics));
        }
        IdleMine.saveGame();
        if (badge == null) return;
        ModuleRegistry.sendMessage(Component.literal("✪ BlokaMine Idle : badge « Vétéran "
                + (badge.endsWith("o") ? "d'or" : badge.endsWith("a") ? "d'argent" : "de bronze")
                + " de la Saison " + last + " » débloqué ! ")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                .append(Component.literal("Choisis-le dans l'onglet Style. Tes Anciens, familiers et reliques t'ont suivi dans la nouvelle saison.")
                        .withStyle(ChatFormatting.YELLOW)));
    }

    // =================================================================
    // PARTIE DE TEST — suivi envoyé au site
    // =================================================================

    /** Prochain envoi permis. */
    private static long nextTestTrack;

    /** Envoie l'état de la partie de test au site, au plus toutes les dix minutes. */
    public static void sendTestTrack() {
        // Runs only in test mode with the test slot unlocked, the opposite of the season-reward
        // requests, which skip test mode.
        if (!IdleMine.isTestMode() || !IdleMine.testSlotUnlocked) return;
        long now = System.currentTimeMillis();
        if (now < nextTestTrack) return;
        // The ten-minute delay is set before sending, so a failed send also waits before retrying.
        // The response is not read.
        nextTestTrack = now + 600_000;
        try {
            IdleOnline.request("POST", "/idle/testtrack", buildSaveSnapshot().toString(), IdleOnline.getToken());
        } catch (Exception e) {
            ErrorReporter.report("IdleExtra.tryTestTrack", e);
        }
    }

    /** Instantané des compteurs et de l'état de la partie, envoyé au site. */
    public static JsonObject buildSaveSnapshot() {
        Save s = save();
        JsonObject data = new JsonObject();
        data.addProperty("v", ModInfo.getCurrentVersion());
        data.addProperty("season", s.season);
        data.addProperty("play", s.playSeconds);
        JsonObject marks = new JsonObject();
        // Marks and boss failures are copied into their own objects through addProperty, with the
        // save's keys used as JSON keys.
        s.marks.forEach(marks::addProperty);
        data.add("marks", marks);
        JsonObject fails = new JsonObject();
        s.bossFailAt.forEach(fails::addProperty);
        data.add("fails", fails);
        // Compteurs de la partie
        JsonObject snap = new JsonObject();
        snap.addProperty("depth", s.maxDepth);
        snap.addProperty("cur", s.depth);
        snap.addProperty("pTot", s.prestigesTotal);
        snap.addProperty("aTot", s.ascensionsTotal);
        snap.addProperty("sing", s.singularities);
        snap.addProperty("souls", Math.floor(s.souls));
        snap.addProperty("soulsTot", Math.floor(s.soulsTotal));
        snap.addProperty("shards", s.shards);
        snap.addProperty("gems", s.gemBank);
        snap.addProperty("bosses", s.bossesBeaten);
        snap.addProperty("legend", s.legendBosses);
        snap.addProperty("clicks", s.clicks);
        snap.addProperty("real", s.realBlocks);
        snap.addProperty("exp", s.expDone);
        snap.addProperty("tier", tier());
        snap.addProperty("relics", s.relicsFound);
        snap.add("anc", toJsonArray(s.anc));
        snap.add("atel", toJsonArray(s.atelier));
        snap.add("con", toJsonArray(s.constel));
        snap.add("sg", toJsonArray(s.sing));
        snap.add("lab", toJsonArray(s.lab));
        snap.add("pets", toJsonArray(s.pets));
        snap.add("chal", toJsonArray(s.chalLevel));
        int[] rarities = new int[RARITY_NAMES.length];
        // Counts owned relics per rarity. The rarity is clamped so a stored value out of range
        // still lands in a valid bucket.
        for (Relic rl : s.relics) rarities[Math.clamp(rl.rar, 0, rarities.length - 1)]++;
        snap.add("rar", toJsonArray(rarities));
        // rareté équipée par emplacement (-1 = vide)
        int[] equippedRarities = new int[RELIC_SLOTS.length];
        // Empty slots are sent as -1, not 0, because 0 is already the Commune rarity.
        for (int i = 0; i < equippedRarities.length; i++) {
            Relic rl = findRelic(s.equipped[i]);
            equippedRarities[i] = rl == null ? -1 : rl.rar;
        }
        snap.add("eq", toJsonArray(equippedRarities));
        snap.add("wk", toJsonArray(s.workers));
        int shopCount = 0;
        for (boolean b : s.shop) if (b) shopCount++;
        snap.addProperty("shop", shopCount);
        snap.addProperty("chefs", IdleMine.teamLeaderCount());
        snap.addProperty("teamMs", IdleMine.teamTierCount());
        snap.addProperty("mine", s.mine);
        snap.addProperty("pick", s.pickaxe);
        snap.addProperty("pres", s.prestiges);
        snap.addProperty("asc", s.ascensions);
        // Grands nombres envoyés en log10, arrondi au centième.
        snap.addProperty("lRate", Math.round(Math.log10(Math.max(1, IdleMine.totalRate())) * 100) / 100.0);
        snap.addProperty("lMult", Math.round(Math.log10(Math.max(1, IdleMine.totalMultiplier())) * 100) / 100.0);
        snap.addProperty("lClick", Math.round(Math.log10(Math.max(1, IdleMine.clickValue())) * 100) / 100.0);
        snap.addProperty("lAll", Math.round(Math.log10(Math.max(1, s.allTime)) * 100) / 100.0);
        snap.addProperty("stars", s.stars);
        snap.addProperty("starsE", s.starsEarned);
        snap.addProperty("frag", s.fragments);
        snap.addProperty("chestsO", s.chestsOpened);
        snap.add("chests", toJsonArray(s.chests));
        snap.addProperty("filons", s.filons);
        snap.addProperty("filonsW", s.filonsWorld);
        snap.addProperty("skills", s.skillUses);
        snap.addProperty("quests", s.questsDone);
        snap.addProperty("streak", s.streak);
        snap.addProperty("crits", s.crits);
        snap.addProperty("bossF", s.bossFails);
        snap.addProperty("caught", s.caught);
        snap.addProperty("sess", s.sessions);
        snap.addProperty("offS", s.offlineSecs);
        snap.addProperty("lOff", Math.round(Math.log10(Math.max(1, s.offlineEarned)) * 100) / 100.0);
        snap.addProperty("ach", s.achievements.size());
        snap.addProperty("mus", IdleMine.countMuseumOres(s));
        snap.addProperty("chal", s.challenge);
        snap.addProperty("her", s.heritageFrom);
        JsonObject src = new JsonObject();
        // The src totals come from IdleMine.recordSource calls, such as souls.expedition and
        // xp.labo above. They are rounded to whole numbers.
        if (s.src != null) s.src.forEach((k, v) -> src.addProperty(k, Math.round(v)));
        snap.add("src", src);
        snap.addProperty("gemBank", s.gemBank);
        snap.addProperty("gemsFound", s.gems);
        snap.addProperty("forge", s.forgeDust);
        snap.addProperty("chests", s.chestsOpened);
        snap.addProperty("legendBest", s.legendBest);
        snap.addProperty("ascBest", s.ascBest);
        snap.addProperty("seasonXp", Math.floor(s.seasonXp));
        snap.addProperty("cat", s.blackCat ? s.blackCatLvl : -1);
        snap.add("gilds", toJsonArray(s.gilds));
        snap.addProperty("starsEarned", s.starsEarned);
        snap.addProperty("asc", s.ascensions);
        snap.addProperty("pres", s.prestiges);
        snap.addProperty("merchBuys", s.merchBuys);
        data.add("snap", snap);
        return data;
    }

    private static JsonArray toJsonArray(int[] values) {
        JsonArray a = new JsonArray();
        if (values != null) for (int v : values) a.add(v);
        return a;
    }

    // =================================================================
    // Temps de jeu → passe saisonnier (+5 XP / 10 min, trous de plus de 30 min ignorés)
    // =================================================================

    private static long lastTickAt;

    /** Avance les recherches et le passe. */
    public static void tickPlaytime(long now) {
        finishResearch(now);
        // The first call, or a gap over 30 minutes, only resets the baseline, so offline time
        // never counts toward the pass.
        if (lastTickAt == 0 || now - lastTickAt > 30 * 60_000L) {
            lastTickAt = now;
            return;
        }
        // Time beyond the 10 minutes is dropped when the baseline resets. A tick at 14 minutes
        // gives 5 XP and starts counting again from there.
        if (now - lastTickAt >= 10 * 60_000L) {
            lastTickAt = now;
            addSeasonXp(5, "temps");
        }
    }

    /** Complète et corrige les champs d'une sauvegarde chargée. */
    public static void normalizeSave(Save s) {
        // These arrays are padded with zeros or truncated to the current table sizes, so saves
        // from before new ancients, worker types or research work unchanged.
        s.anc = resizeArray(s.anc, ANCIENTS.size());
        s.gilds = resizeArray(s.gilds, IdleMine.WORKER_TYPES.size());
        s.lab = resizeArray(s.lab, RESEARCHES.size());
        if (s.relics == null) s.relics = new ArrayList<>();
        // Equipped ids are kept for the slots that exist, and new slots start empty (0).
        if (s.equipped == null || s.equipped.length != RELIC_SLOTS.length) {
            long[] equipped = new long[RELIC_SLOTS.length];
            if (s.equipped != null) System.arraycopy(s.equipped, 0, equipped, 0, Math.min(equipped.length, s.equipped.length));
            s.equipped = equipped;
        }
        // A wrong-sized array is replaced outright, so every slot becomes idle (-1) and earlier
        // slot contents are not carried over.
        if (s.expPlace == null || s.expPlace.length != EXPEDITION_SLOTS) {
            s.expPlace = new int[EXPEDITION_SLOTS];
            Arrays.fill(s.expPlace, -1);
        }
        if (s.expEnd == null || s.expEnd.length != EXPEDITION_SLOTS) s.expEnd = new long[EXPEDITION_SLOTS];
        // Two lab slots always exist here, and both start free (-1) whatever labSlots() reports.
        if (s.labCur == null || s.labCur.length != 2) s.labCur = new int[]{ -1, -1 };
        if (s.labEnd == null || s.labEnd.length != 2) s.labEnd = new long[2];
        if (s.passClaimed == null || s.passClaimed.length != SEASON_TIERS) s.passClaimed = new boolean[SEASON_TIERS];
        if (s.seasonKey == null) s.seasonKey = "";
        // A NaN, infinite or negative soul balance is reset to 0 so cost comparisons keep working.
        if (!Double.isFinite(s.souls) || s.souls < 0) s.souls = 0;
        // Each relic's arrays are made non-null, and val gets the same length as fx, so relicBonus
        // and describeRelicEffect can index both together. Missing names are rebuilt from the
        // clamped slot and rarity.
        for (Relic rl : s.relics) {
            if (rl.fx == null) rl.fx = new int[0];
            if (rl.val == null || rl.val.length != rl.fx.length) rl.val = new double[rl.fx.length];
            if (rl.name == null) rl.name = RELIC_NAMES[Math.clamp(rl.slot, 0, RELIC_SLOTS.length - 1)]
                    [Math.clamp(rl.rar, 0, RARITY_NAMES.length - 1)];
        }
    }

    /**
     * Copies the shorter of the two lengths, so a null source gives all zeros and a longer source
     * is cut.
     */
    private static int[] resizeArray(int[] source, int size) {
        int[] result = new int[size];
        if (source != null) System.arraycopy(source, 0, result, 0, Math.min(size, source.length));
        return result;
    }

    /**
     * Rows follow RELIC_SLOTS order and columns follow RARITY_NAMES order. Both createRelic and
     * normalizeSave look names up by [slot][rarity].
     */
    private static final String[][] RELIC_NAMES = {
            { "Pioche rouillée", "Pioche de mineur", "Pioche runique", "Pioche du roi-nain", "Pioche du Néant", "Pioche des étoiles" },
            { "Casque cabossé", "Casque à lampe", "Heaume de fer", "Heaume du gardien", "Couronne d'obsidienne", "Diadème céleste" },
            { "Lanterne fumante", "Lanterne de cuivre", "Lanterne d'âme", "Lanterne des abysses", "Œil-lanterne", "Lanterne d'aurore" },
            { "Amulette d'os", "Amulette de quartz", "Amulette de lave", "Amulette du dragon", "Talisman du Néant", "Amulette solaire" },
            { "Anneau de fer", "Anneau d'or", "Anneau de rubis", "Anneau des rois", "Anneau du vide", "Anneau éternel" } };

}
