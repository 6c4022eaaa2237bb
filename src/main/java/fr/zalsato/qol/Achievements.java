package fr.zalsato.qol;

import fr.zalsato.qol.features.IdleMine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Static registry of every achievement, filled once in class initialisation. Order in ACHIEVEMENTS
 * is the order of the addAchievement calls below, so inserting in the middle shifts any
 * index-based use of the list.
 */
public final class Achievements {
    public static final String CHEATER_ID = "cheater";
    public static final List<Achievement> ACHIEVEMENTS = new ArrayList<>();

    static {
        // Real mined blocks count as well as clicks, so mining in the game without clicking still
        // grants it.
        addAchievement("coup", "Premier coup", "Donner un coup de pioche.", save -> save.clicks + save.realBlocks > 0);
        addAchievement("k", "Petite fortune", "Gagner 1 000 pépites au total.", save -> save.allTime >= 1000);
        addAchievement("m", "Millionnaire", "Gagner 1 million de pépites au total.", save -> save.allTime >= 1e6);
        addAchievement("md", "Milliardaire", "Gagner 1 milliard de pépites au total.", save -> save.allTime >= 1e9);
        addAchievement("t", "Magnat des profondeurs", "Gagner 1 000 milliards de pépites au total.", save -> save.allTime >= 1e12);
        addAchievement("equipe", "Équipe complète", "Avoir au moins un mineur de chaque type (hors secret).", save -> {
            // Checks indexes 0 to 7 only; index 8 is the secret worker and is excluded by the text
            // of this achievement. A save whose workers array is shorter than 8 throws here.
            for (int i = 0; i < 8; i++) {
                if (save.workers[i] == 0) return false;
            }
            return true;
        });
        addAchievement("apprentis", "Centre de formation", "Avoir 200 apprentis.", save -> save.workers[0] >= 200);
        addAchievement("golems", "Armée de pierre", "Avoir 100 golems de pierre.", save -> save.workers[3] >= 100);
        addAchievement("dragons", "Nid de dragons", "Avoir 50 dragons foreurs.", save -> save.workers[6] >= 50);
        addAchievement("nether", "Portes de l'enfer", "Ouvrir le Nether.", save -> save.mine >= 1);
        addAchievement("end", "Au bout du monde", "Ouvrir l'End.", save -> save.mine >= 2);
        addAchievement("heavens", "Septième ciel", "Ouvrir le Heavens.", save -> save.mine >= 3);
        addAchievement("neant", "Regarder le vide", "Ouvrir le Néant.", save -> save.mine >= 4);
        // The level shown is one more than save.pickaxe, so level 50 is stored as 49.
        addAchievement("pioche", "Pioche légendaire", "Pioche au niveau 50.", save -> save.pickaxe >= 49);
        addAchievement("prestige", "Nouveau départ", "Faire un prestige.", save -> save.prestigesTotal >= 1);
        addAchievement("prestige10", "Habitué du recommencement", "Faire 10 prestiges.", save -> save.prestigesTotal >= 10);
        addAchievement("ascension", "Vers les étoiles", "Faire une ascension.", save -> save.ascensionsTotal >= 1);
        addAchievement("ascension5", "Constellation complète", "Faire 5 ascensions.", save -> save.ascensionsTotal >= 5);
        addAchievement("gemmes", "Chasseur de gemmes", "Trouver 10 gemmes.", save -> save.gems >= 10);
        addAchievement("gemmes100", "Joaillier", "Trouver 100 gemmes.", save -> save.gems >= 100);
        addAchievement("crit", "Coup de chance", "Réussir un coup critique.", save -> save.crits >= 1);
        addAchievement("vrai", "Vrai mineur", "Casser 1 000 vrais blocs en jeu.", save -> save.realBlocks >= 1000);
        addAchievement("vrai10k", "Mineur de légende", "Casser 10 000 vrais blocs en jeu.", save -> save.realBlocks >= 10000);
        addAchievement("clics", "Doigt de fer", "Cliquer 5 000 fois sur « Miner ».", save -> save.clicks >= 5000);
        addAchievement("gardien", "Le gardien veille", "Embaucher un Gardien du Heavens.", save -> save.workers[8] >= 1);
        addHiddenAchievement(CHEATER_ID, "Cheater",
                "Te faire griller par ta propre pioche avec un auto-clic. Elle t'a vu, elle a tout noté, et elle le racontera aux autres mineurs.",
                save -> save.caught >= 1);

        // Thresholds and names are paired by index; both arrays must keep the same length or the
        // loop throws on fortuneNames. Ids come out as fortune0..fortune5, so reordering the
        // arrays changes which id means which amount.
        final double[] fortuneThresholds = {1e15, 1e18, 1e21, 1e24, 1e27, 1e30};
        final String[] fortuneNames = {"Baron du sous-sol", "Empereur des galeries", "Roi des abysses",
                "Dieu des pépites", "Au-delà de l'or", "Fortune infinie"};
        for (int i = 0; i < fortuneThresholds.length; i++) {
            // Copied into an effectively final local so the lambda captures this iteration's value
            // rather than the loop index.
            final double threshold = fortuneThresholds[i];
            addAchievement("fortune" + i, fortuneNames[i],
                    "Gagner " + formatAmount(threshold) + " pépites au total.", save -> save.allTime >= threshold);
        }

        final int[] hireCounts = {1, 50, 100, 200};
        final String[] hireNames = {"Première embauche", "Petite équipe", "Grande équipe", "Armée"};
        // One achievement per worker type and tier, with ids like w3_100 for 100 of worker index
        // 3. Adding a worker type to IdleMine.WORKER_TYPES adds four achievements here without any
        // edit in this file.
        for (int workerKind = 0; workerKind < IdleMine.WORKER_TYPES.size(); workerKind++) {
            // Lambdas cannot capture the mutating loop variable, hence the final copy.
            final int workerIndex = workerKind;
            for (int tier = 0; tier < hireCounts.length; tier++) {
                final int count = hireCounts[tier];
                // The secret worker (index 8) only gets the first two tiers.
                if (workerKind == 8 && tier > 1) continue;
                addAchievement("w" + workerKind + "_" + count,
                        hireNames[tier] + " : " + IdleMine.WORKER_TYPES.get(workerKind).name(),
                        "Avoir " + count + " " + IdleMine.WORKER_TYPES.get(workerKind).name().toLowerCase() + (count > 1 ? "s" : "") + ".",
                        save -> save.workers[workerIndex] >= count);
            }
        }

        final int[] depths = {10, 25, 50, 100, 200, 300, 500, 750, 1000};
        final String[] depthNames = {"Sous la surface", "Galeries profondes", "Cœur de la roche",
                "Centième sous-sol", "Explorateur des abysses", "Sans fond", "Le cœur du monde",
                "Plus bas que tout", "Profondeur 1000"};
        for (int i = 0; i < depths.length; i++) {
            final int depth = depths[i];
            addAchievement("depth" + depth, depthNames[i],
                    "Atteindre la profondeur " + depth + ".", save -> save.maxDepth >= depth);
        }

        final int[] bossCounts = {1, 10, 50, 100, 500};
        final String[] bossNames = {"Premier boss", "Chasseur de boss", "Fléau des profondeurs",
                "Tueur de titans", "Légende des abysses"};
        for (int i = 0; i < bossCounts.length; i++) {
            final int bossCount = bossCounts[i];
            addAchievement("boss" + bossCount, bossNames[i],
                    "Vaincre " + bossCount + " boss.", save -> save.bossesBeaten >= bossCount);
        }

        final int[] filonCounts = {1, 10, 100, 500};
        final String[] filonNames = {"Ça brille !", "Chercheur d'or", "Prospecteur", "Le filon, c'est moi"};
        for (int i = 0; i < filonCounts.length; i++) {
            final int filonCount = filonCounts[i];
            addAchievement("filon" + filonCount, filonNames[i],
                    "Cliquer sur " + filonCount + " filon" + (filonCount > 1 ? "s" : "") + " dans le hub.",
                    save -> save.filons >= filonCount);
        }

        final int[] worldCounts = {1, 25, 100};
        final String[] worldNames = {"Un cristal dans le tunnel", "Collectionneur de cristaux", "Aimant à cristaux"};
        for (int i = 0; i < worldCounts.length; i++) {
            final int worldCount = worldCounts[i];
            addAchievement("filonw" + worldCount, worldNames[i],
                    "Ramasser " + worldCount + " cristal" + (worldCount > 1 ? "x" : "") + " dans le vrai monde.",
                    save -> save.filonsWorld >= worldCount);
        }

        addAchievement("gemmes1000", "Trésor du dragon", "Trouver 1 000 gemmes.", save -> save.gems >= 1000);
        addAchievement("crit100", "Main chanceuse", "Réussir 100 coups critiques.", save -> save.crits >= 100);
        addAchievement("crit10k", "Critique en série", "Réussir 10 000 coups critiques.", save -> save.crits >= 10000);
        addAchievement("clics1k", "Échauffement", "Cliquer 1 000 fois sur « Miner ».", save -> save.clicks >= 1000);
        addAchievement("clics25k", "Tendinite", "Cliquer 25 000 fois sur « Miner ».", save -> save.clicks >= 25000);
        addAchievement("clics100k", "Main de pierre", "Cliquer 100 000 fois sur « Miner ».", save -> save.clicks >= 100000);
        addAchievement("vrai100k", "Taupe humaine", "Casser 100 000 vrais blocs en jeu.", save -> save.realBlocks >= 100000);
        addAchievement("vrai1m", "Le million", "Casser 1 000 000 de vrais blocs en jeu.", save -> save.realBlocks >= 1000000);
        addAchievement("prestige50", "Éternel recommencement", "Faire 50 prestiges.", save -> save.prestigesTotal >= 50);
        addAchievement("prestige100", "Le phénix", "Faire 100 prestiges.", save -> save.prestigesTotal >= 100);
        addAchievement("ascension10", "Voyageur céleste", "Faire 10 ascensions.", save -> save.ascensionsTotal >= 10);
        addAchievement("ascension25", "Cartographe des étoiles", "Faire 25 ascensions.", save -> save.ascensionsTotal >= 25);
        addAchievement("sing1", "Singularité", "Faire une singularité.", save -> save.singularities >= 1);
        addAchievement("sing3", "Horizon des événements", "Faire 3 singularités.", save -> save.singularities >= 3);
        addAchievement("sing5", "Au-delà du Néant", "Faire 5 singularités.", save -> save.singularities >= 5);
        addAchievement("quest1", "Au travail !", "Terminer une quête du jour.", save -> save.questsDone >= 1);
        addAchievement("quest25", "Mineur fiable", "Terminer 25 quêtes du jour.", save -> save.questsDone >= 25);
        addAchievement("quest100", "Contremaître", "Terminer 100 quêtes du jour.", save -> save.questsDone >= 100);
        addAchievement("streak7", "Une semaine à la mine", "Finir toutes les quêtes 7 jours d'affilée.", save -> save.bestStreak >= 7);
        addAchievement("streak30", "Un mois sans pause", "Finir toutes les quêtes 30 jours d'affilée.", save -> save.bestStreak >= 30);
        addAchievement("chest1", "Qu'y a-t-il dedans ?", "Ouvrir un coffre.", save -> save.chestsOpened >= 1);
        addAchievement("chest50", "Chasseur de trésors", "Ouvrir 50 coffres.", save -> save.chestsOpened >= 50);
        addAchievement("chest250", "Pilleur de coffres", "Ouvrir 250 coffres.", save -> save.chestsOpened >= 250);
        addAchievement("musee5", "Conservateur débutant", "Ajouter 5 minerais rares différents au musée.", save -> IdleMine.countMuseumOres(save) >= 5);
        addAchievement("musee10", "Conservateur", "Ajouter 10 minerais rares différents au musée.", save -> IdleMine.countMuseumOres(save) >= 10);
        // Compares against Rarities.count(), so adding a rarity makes this harder to reach for
        // saves that had already earned it, unless earned ids are kept once granted.
        addAchievement("museeall", "Musée complet", "Ajouter tous les minerais rares au musée.", save -> IdleMine.countMuseumOres(save) >= Rarities.count());
        // getOrDefault keeps a save that has never broken a Void ore at 0 instead of failing on a
        // missing key.
        addAchievement("museevoid", "Toucher le Void", "Casser un vrai minerai Void.", save -> save.museum.getOrDefault("Void", 0L) >= 1);
        addAchievement("pet1", "Un ami dans la mine", "Adopter un familier.", save -> IdleMine.countPetsOwned(save) >= 1);
        addAchievement("petall", "La ménagerie", "Adopter tous les familiers.", save -> IdleMine.countPetsOwned(save) >= IdleMine.PETS.size());
        addAchievement("petmax", "Meilleur ami", "Monter un familier au niveau maximum.", save -> {
            // Pets and IdleMine.PETS are matched by index, so save.pets must not be longer than
            // PETS or get(i) throws.
            for (int i = 0; i < save.pets.length; i++) {
                if (save.pets[i] >= IdleMine.PETS.get(i).max()) return true;
            }
            return false;
        });
        addAchievement("defi1", "Premier défi", "Réussir un défi.", save -> IdleMine.countChallengesWon(save) >= 1);
        addAchievement("defiall", "Rien ne m'arrête", "Réussir tous les défis.", save -> IdleMine.countChallengesWon(save) >= IdleMine.CHALLENGES.size());
        addAchievement("skill10", "Apprenti sorcier", "Utiliser 10 compétences.", save -> save.skillUses >= 10);
        addAchievement("skill100", "Maître des compétences", "Utiliser 100 compétences.", save -> save.skillUses >= 100);
        addAchievement("skill1000", "Archimage de la pioche", "Utiliser 1 000 compétences.", save -> save.skillUses >= 1000);
        addAchievement("style5", "Coquet", "Débloquer 5 styles de badge.", save -> save.cosmetics.size() >= 5);
        // 10 hours = 10 × 3600 = 36000 seconds; 100 hours gives 360000 below.
        addAchievement("temps10", "Accro", "Jouer 10 heures à BlokaMine Idle.", save -> save.playSeconds >= 36000);
        addAchievement("temps100", "Mineur à plein temps", "Jouer 100 heures à BlokaMine Idle.", save -> save.playSeconds >= 360000);
        addAchievement("bonbons", "Des bonbons ou un sort !", "Ramasser 25 bonbons d'Halloween.", save -> save.candies >= 25);
        addAchievement("roicitrouille", "Roi déchu", "Vaincre le Roi Citrouille (pendant Halloween).", save -> save.pumpkinKings >= 1);
        addAchievement("roicitrouille10", "Chasseur de citrouilles", "Vaincre 10 fois le Roi Citrouille.", save -> save.pumpkinKings >= 10);
        addAchievement("chatnoir", "Porte-bonheur", "Adopter le chat noir de la boutique d'Halloween.", save -> save.blackCat);
        addAchievement("bonbons100", "Dent sucrée", "Dépenser 100 bonbons dans la boutique d'Halloween.", save -> save.candiesSpent >= 100);
        addAchievement("flocons", "Joyeux Noël, mineur", "Ramasser 25 flocons de Noël.", save -> save.flakes >= 25);

        // Uses == rather than >=, so it only matches while the click count sits at exactly 1337;
        // the next click makes the predicate false again.
        addHiddenAchievement("leet", "1337", "Avoir cliqué exactement 1 337 fois sur « Miner ».", save -> save.clicks == 1337);
        // Tests the current balance, not the all-time total, so spending below 1e11 makes it false
        // again.
        addHiddenAchievement("econome", "Économe", "Garder 100 milliards de pépites sans les dépenser.", save -> save.coins >= 1e11);
        addHiddenAchievement("patient", "Patience de pierre", "Laisser tourner la mine 1 heure sans rien acheter.",
                save -> IdleMine.sessionSeconds() >= 3600);
        // These ids exist so they can be listed and looked up, but their predicate is always
        // false; granting them has to happen by adding the id to save.achievements elsewhere.
        addHiddenUnreachableAchievement("pile", "Pile poil", "Faire un prestige à moins de 1 % du minimum.");
        addHiddenUnreachableAchievement("insomnie", "Insomniaque", "Miner entre 3 h et 4 h du matin.");
        addHiddenUnreachableAchievement("onecoup", "Un seul coup", "Vaincre un boss en un seul coup de pioche.");
        addHiddenUnreachableAchievement("rate10", "Têtu", "Rater 10 fois le même boss.");
        addHiddenUnreachableAchievement("rappel", "Petit malin", "Utiliser Rappel juste après une autre compétence.");
        addHiddenUnreachableAchievement("minuit", "Sur le fil", "Récupérer une quête à 23 h 59.");
        addHiddenUnreachableAchievement("vendredi13", "Superstitieux", "Jouer un vendredi 13.");
        addHiddenUnreachableAchievement("cristal3", "Triple cristal", "Ramasser 3 cristaux en moins d'une minute.");
    }

    private Achievements() {
    }

    private static void addAchievement(String id, String name, String desc, Predicate<IdleMine.Save> done) {
        ACHIEVEMENTS.add(new Achievement(id, name, desc, done, false));
    }

    private static void addHiddenAchievement(String id, String name, String desc, Predicate<IdleMine.Save> done) {
        ACHIEVEMENTS.add(new Achievement(id, name, desc, done, true));
    }

    // Hidden achievements whose predicate never matches a save.
    private static void addHiddenUnreachableAchievement(String id, String name, String desc) {
        ACHIEVEMENTS.add(new Achievement(id, name, desc, save -> false, true));
    }

    private static String formatAmount(double amount) {
        return IdleMine.formatNumber(amount);
    }

    /**
     * Includes hidden, unreachable and cheater entries, so count() can be larger than the best
     * countEarned reachable.
     */
    public static int count() {
        return ACHIEVEMENTS.size();
    }

    /**
     * Counts ids stored in the save, not predicates that currently match, and leaves out
     * CHEATER_ID so being caught never adds to the score. Ids in the save with no matching
     * achievement are still counted, and a duplicate id would be counted twice.
     */
    public static int countEarned(IdleMine.Save save) {
        int earned = 0;
        for (String id : save.achievements) {
            if (!CHEATER_ID.equals(id)) earned++;
        }
        return earned;
    }

    /**
     * Linear scan over the list; returns null when no achievement has that id, so callers must
     * handle a missing or renamed id.
     */
    public static Achievement findById(String id) {
        for (Achievement achievement : ACHIEVEMENTS) {
            if (achievement.id().equals(id)) return achievement;
        }
        return null;
    }

    /**
     * done decides whether a save qualifies; hidden only marks the entry, and nothing in this file
     * reads it.
     */
    public record Achievement(String id, String name, String desc, Predicate<IdleMine.Save> done, boolean hidden) {}
}
