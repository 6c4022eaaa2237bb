/*
 * Runs a client-side idle mining game whose whole state lives in a Gson-serialized Save, with an
 * official slot and an optional test slot; currentSave() picks between them. Read-only helpers
 * turn the save into costs and multipliers (totalMultiplier, totalRate, clickValue, depthCost),
 * and the buy and reset methods spend or wipe currencies using those numbers. init() wires the
 * loop: each client tick credits production, damages the current boss, regenerates click stamina
 * and schedules veins, and each broken block counts as a half-strength pickaxe hit, but only while
 * isOnHomeServer() recognizes the server. addCoins feeds advanceDepth, which raises the depth,
 * stops it behind a boss every ten levels and unlocks zones. Saves are signed JSON files with a
 * rolling backup and a daily backup; the official save is loaded lazily on first access and
 * normalized to the current tables.
 */
package fr.zalsato.qol.features;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zalsato.qol.Achievements;
import fr.zalsato.qol.BlockRestorer;
import fr.zalsato.qol.DailyQuests;
import fr.zalsato.qol.DeviceLink;
import fr.zalsato.qol.ErrorReporter;
import fr.zalsato.qol.ExtraTicker;
import fr.zalsato.qol.FileIo;
import fr.zalsato.qol.HalloweenTheme;
import fr.zalsato.qol.HubBase;
import fr.zalsato.qol.HudManager;
import fr.zalsato.qol.IdleOnline;
import fr.zalsato.qol.InfoPanel;
import fr.zalsato.qol.ModuleRegistry;
import fr.zalsato.qol.Module;
import fr.zalsato.qol.Palette;
import fr.zalsato.qol.QoLScreen;
import fr.zalsato.qol.Rarities;
import fr.zalsato.qol.SaveSigner;
import fr.zalsato.qol.UiHelper;
import fr.zalsato.qol.WorldCrystal;
import fr.zalsato.qol.core.QolConfig;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPlayerBlockBreakEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Mini-jeu d'idle « BlokaMine Idle » : des mineurs qui travaillent tout seuls, des zones, une
 * boutique, des boss, des prestiges et un panneau HUD. Les vrais blocs minés comptent aussi
 * comme des coups de pioche.
 */
public final class IdleMine {

    /** Nom affiché du jeu. */
    public static final String TITLE = "BlokaMine Idle";

    /** Les mineurs : nom, description, coût de base, production de base. */
    public static final List<WorkerType> WORKER_TYPES = List.of(
            new WorkerType("Apprenti", "Un débutant motivé avec une pioche en bois.", 15, 0.2),
            new WorkerType("Mineur", "Il connaît les galeries par cœur.", 120, 1.5),
            new WorkerType("Foreuse", "Une machine qui creuse sans s'arrêter.", 1_300, 9),
            new WorkerType("Golem de pierre", "Lent, mais ne se fatigue jamais.", 14_000, 50),
            new WorkerType("Excavatrice", "Elle avale des tonnes de roche.", 160_000, 280),
            new WorkerType("Ver des profondeurs", "Une créature qui digère la pierre.", 1_900_000, 1_600),
            new WorkerType("Dragon foreur", "Il creuse au souffle de feu.", 24_000_000, 9_500),
            new WorkerType("Portail minier", "Il aspire les minerais d'autres mondes.", 330_000_000, 60_000),
            new WorkerType("Gardien du Heavens", "Mineur secret, débloqué par la Constellation.", 5_000_000_000.0, 420_000),
            new WorkerType("Élémentaire de lave", "Une flamme vivante qui fait fondre la roche du Nether.", 70_000_000_000.0, 2_800_000),
            new WorkerType("Golem d'améthyste", "Un géant de cristal qui fait chanter la pierre.", 1_000_000_000_000.0, 19_000_000),
            new WorkerType("Forgeronne naine", "Elle forge des pioches qui ne s'usent jamais.", 15_000_000_000_000.0, 130_000_000),
            new WorkerType("Chevalier de l'End", "Il taille l'obsidienne à coups d'épée.", 220_000_000_000_000.0, 900_000_000),
            new WorkerType("Kraken docile", "Ses huit bras creusent huit galeries à la fois.", 3_300_000_000_000_000.0, 6_200_000_000.0),
            new WorkerType("Varnok", "Une légende du serveur, venue tout droit du Néant.", 50_000_000_000_000_000.0, 43_000_000_000.0)
    );

    /** Profondeur record exigée pour les mineurs qui suivent le Gardien du Heavens. */
    public static final int[] BOSS_DEPTHS = {75, 100, 125, 150, 200, 230};

    /** Indice du Gardien du Heavens, débloqué par la Constellation. */
    public static final int WORKER_BOSS_INDEX = 8;

    /** Les zones de la mine : nom, coût, multiplicateur de production, couleur. */
    public static final List<MineZone> MINE_ZONES = List.of(
            new MineZone("Overworld", 0, 1.0, -8665267),
            new MineZone("Nether", 200_000, 2.5, -42465),
            new MineZone("End", 50_000_000, 7.0, -3703297),
            new MineZone("Heavens", 20_000_000_000.0, 20.0, -864421),
            new MineZone("Néant", 100_000_000_000_000.0, 60.0, -6599169)
    );

    /** Icônes des mineurs, alignées sur WORKER_TYPES. */
    public static final String[] WORKER_KEYS = {"apprenti", "mineur", "foreuse", "golem", "excavatrice", "ver", "dragon", "portail", "gardien", "lave", "amethyste", "forgeronne", "chevalier", "kraken", "varnok"};

    /** Icônes des zones, alignées sur MINE_ZONES. */
    public static final String[] ZONE_KEYS = {"overworld", "nether", "end", "heavens", "neant"};

    /** Améliorations d'atelier, payées en éclats. */
    public static final List<Upgrade> ATELIER_UPGRADES = List.of(
            new Upgrade("pioche", "u_pioche", "Pioche bénie", "+50 % de pépites par coup de pioche.", 20, 1, 1.5),
            new Upgrade("contrat", "u_contrat", "Contrats syndiqués", "Mineurs 5 % moins chers.", 10, 2, 1.6),
            new Upgrade("depart", "u_depart", "Départ rapide", "Commence chaque prestige avec des pépites.", 6, 1, 2.0),
            new Upgrade("fideles", "u_fideles", "Mineurs fidèles", "Garde 1 % de tes mineurs au prestige.", 10, 3, 1.7),
            new Upgrade("cle", "u_cle", "Clé des mondes", "Commence directement au Nether, puis à l'End.", 2, 5, 5),
            new Upgrade("gemmes", "u_gemmes", "Chasseur de gemmes", "Gemmes plus fréquentes et plus grosses.", 8, 2, 1.5),
            new Upgrade("veilleur", "u_veilleur", "Veilleur de nuit", "+2 h de gains quand le jeu est fermé.", 8, 2, 1.6),
            new Upgrade("crit", "u_crit", "Coup critique", "+2 % de chance qu'un coup rapporte ×10.", 10, 2, 1.5),
            new Upgrade("synergie", "u_synergie", "Synergie", "+1 % de production par type de mineur possédé.", 10, 4, 1.7),
            new Upgrade("tueur", "skull", "Tueur de boss", "+20 % de dégâts aux boss.", 10, 3, 1.6),
            new Upgrade("foreur", "depth", "Foreur", "Chaque profondeur demande 4 % de pépites en moins.", 10, 2, 1.6),
            new Upgrade("paliers", "u_synergie", "Paliers renforcés", "Les paliers de mineurs donnent ×2,5 au lieu de ×2.", 1, 25, 1),
            new Upgrade("lynx", "filon", "Œil de lynx", "Filons plus fréquents (+10 %) et visibles plus longtemps (+25 %).", 5, 3, 1.8),
            new Upgrade("coffres", "chest_r", "Coffres chanceux", "+10 % de chance de coffre après un boss.", 5, 4, 1.8),
            new Upgrade("patience", "u_veilleur", "Patience", "Jeu fermé, tes mineurs travaillent 5 % de plus (50 % de base).", 10, 2, 1.5),
            new Upgrade("horloger", "s_rappel", "Horloger", "Compétences rechargées 5 % plus vite.", 8, 3, 1.7)
    );

    /**
     * Positions in ATELIER_UPGRADES, used as indexes into Save.atelier and UPGRADE_PREREQUISITES;
     * renumbering one of them without reordering the list would make every effect read the wrong
     * level.
     */
    public static final int UPGRADE_PICKAXE = 0;
    public static final int UPGRADE_CONTRACT = 1;
    public static final int UPGRADE_DEPARTURE = 2;
    public static final int UPGRADE_LOYAL_WORKERS = 3;
    public static final int UPGRADE_WORLD_KEY = 4;
    public static final int UPGRADE_GEM_HUNTER = 5;
    public static final int UPGRADE_NIGHT_WATCH = 6;
    public static final int UPGRADE_CRIT = 7;
    public static final int UPGRADE_SYNERGY = 8;
    public static final int UPGRADE_BOSS_KILLER = 9;
    public static final int UPGRADE_DEEP_DRILL = 10;
    public static final int UPGRADE_TIER_BONUS = 11;
    public static final int UPGRADE_LYNX_EYE = 12;
    public static final int UPGRADE_CHESTS = 13;
    public static final int UPGRADE_PATIENCE = 14;
    public static final int UPGRADE_WATCHMAKER = 15;

    /** Pré-requis de l'atelier : l'amélioration à posséder d'abord, ou -1. */
    public static final int[] UPGRADE_PREREQUISITES = {
            -1, -1, -1,
            UPGRADE_CONTRACT,
            UPGRADE_DEPARTURE,
            -1, -1,
            UPGRADE_PICKAXE,
            UPGRADE_CONTRACT,
            UPGRADE_CRIT,
            -1,
            UPGRADE_SYNERGY,
            UPGRADE_GEM_HUNTER,
            UPGRADE_LYNX_EYE,
            UPGRADE_NIGHT_WATCH, UPGRADE_NIGHT_WATCH
    };

    /** Catégories de l'atelier. */
    public static final String[] UPGRADE_CATEGORY_NAMES = {"Pioche", "Mineurs", "Chance", "Temps", "Profondeur"};
    /**
     * Groups the atelier indexes for display: the five rows hold 3, 4, 3, 5 and 1 entries, so each
     * of the 16 upgrades appears in exactly one category.
     */
    public static final int[][] UPGRADE_CATEGORIES = {
            {UPGRADE_PICKAXE, UPGRADE_CRIT, UPGRADE_BOSS_KILLER},
            {UPGRADE_CONTRACT, UPGRADE_LOYAL_WORKERS, UPGRADE_SYNERGY, UPGRADE_TIER_BONUS},
            {UPGRADE_GEM_HUNTER, UPGRADE_LYNX_EYE, UPGRADE_CHESTS},
            {UPGRADE_DEPARTURE, UPGRADE_WORLD_KEY, UPGRADE_NIGHT_WATCH, UPGRADE_PATIENCE, UPGRADE_WATCHMAKER},
            {UPGRADE_DEEP_DRILL}
    };

    /** Constellation : payée en étoiles, remise à zéro à la singularité. */
    public static final List<Upgrade> CONSTELLATIONS = List.of(
            new Upgrade("auto", "c_auto", "Automatisation", "Tes mineurs s'achètent tout seuls (dans le jeu uniquement).", 1, 2, 1),
            new Upgrade("eclats", "c_eclats", "Multiplicateur d'éclats", "+25 % d'éclats à chaque prestige.", 8, 1, 2),
            new Upgrade("gardien", "w_gardien", "Gardien du Heavens", "Débloque un mineur secret, le plus puissant de tous.", 1, 3, 1),
            new Upgrade("neant", "c_neant", "Le Néant", "Débloque une 5e mine après le Heavens (production ×60).", 1, 5, 1),
            new Upgrade("memoire", "c_memoire", "Mémoire", "L'atelier garde 10 % de ses niveaux à chaque ascension.", 5, 2, 2)
    );

    /**
     * Positions in CONSTELLATIONS, used to index Save.constel; for example maxMineIndex reads slot
     * CONSTEL_NEANT to decide whether the fifth zone exists.
     */
    public static final int CONSTEL_AUTO = 0;
    public static final int CONSTEL_ECLATS = 1;
    public static final int CONSTEL_GUARDIAN = 2;
    public static final int CONSTEL_NEANT = 3;
    public static final int CONSTEL_MEMORY = 4;

    /** Singularité : payée en fragments du Néant. */
    public static final List<Upgrade> SINGULARITY_UPGRADES = List.of(
            new Upgrade("echo", "star", "Écho stellaire", "Compte comme une ascension de plus (+10 % de production).", 20, 1, 1.25),
            new Upgrade("automate", "s_rappel", "Automate", "Tes compétences se lancent toutes seules dès qu'elles sont prêtes.", 1, 2, 1),
            new Upgrade("combat", "skull", "Combat auto", "Les boss se lancent tout seuls.", 1, 2, 1),
            new Upgrade("double", "filon", "Double filon", "Filons deux fois plus fréquents.", 1, 4, 1),
            new Upgrade("profond", "depth", "Départ profond", "Chaque partie commence 10 profondeurs plus bas.", 5, 2, 1.6),
            new Upgrade("garde", "c_auto", "Constellation gardée", "La Constellation n'est pas remise à zéro à la singularité.", 1, 6, 1),
            new Upgrade("stellaire", "star", "Mémoire stellaire", "+50 % d'étoiles à chaque ascension.", 4, 2, 1.8),
            new Upgrade("ame", "frag", "Âme de mineur", "+100 % de production.", 10, 2, 1.4)
    );

    /**
     * Positions in SINGULARITY_UPGRADES, used to index Save.sing and checked by the tick loop
     * (SING_COMBAT, SING_AUTOMATE) and by softReset (SING_DEEP_START).
     */
    public static final int SING_ECHO = 0;
    public static final int SING_AUTOMATE = 1;
    public static final int SING_COMBAT = 2;
    public static final int SING_DOUBLE_VEIN = 3;
    public static final int SING_DEEP_START = 4;
    public static final int SING_KEPT_CONSTEL = 5;
    public static final int SING_STELLAR_MEMORY = 6;
    public static final int SING_MINER_SOUL = 7;

    /** Familiers, payés en gemmes. */
    public static final List<PetType> PETS = List.of(
            new PetType("golem", "p_golem", "Golem de compagnie", "+5 % de production par niveau.", 25),
            new PetType("chat", "p_chat", "Chat de mine", "+1 % de coups critiques par niveau.", 25),
            new PetType("chauve", "p_chauve", "Chauve-souris", "Filons 4 % plus fréquents par niveau.", 25),
            new PetType("taupe", "p_taupe", "Taupe", "+30 min de gains jeu fermé par niveau.", 25),
            new PetType("luciole", "p_luciole", "Luciole", "+8 % de gemmes par niveau.", 25),
            new PetType("dragonnet", "p_dragon", "Dragonnet", "+6 % de dégâts aux boss et +1 s de chrono par niveau.", 25));

    /**
     * Positions in PETS, used to index Save.pets; petLevel reads them and returns zero while the
     * no-pets challenge runs.
     */
    public static final int PET_GOLEM = 0;
    public static final int PET_CAT = 1;
    public static final int PET_BAT = 2;
    public static final int PET_MOLE = 3;
    public static final int PET_FIREFLY = 4;
    public static final int PET_DRAGONNET = 5;

    /** Défis : une règle pénalisante, une profondeur à atteindre, une récompense permanente. */
    public static final List<Challenge> CHALLENGES = List.of(
            new Challenge("Mains nues", "Pioche bloquée au niveau 1, coups ×0,1.", 30, "Coups de pioche ×2 pour toujours."),
            new Challenge("Grève", "Mineurs ×0,1.", 30, "Production ×1,5 pour toujours."),
            new Challenge("Trio", "Seulement les 3 premiers mineurs.", 35, "Mineurs 10 % moins chers pour toujours."),
            new Challenge("Sans clic", "Le bouton « Miner » ne marche plus (tes vrais blocs comptent).", 25, "+4 h de gains jeu fermé."),
            new Challenge("Pauvreté", "Tout coûte 10 fois plus cher.", 25, "+25 % d'éclats à chaque prestige."),
            new Challenge("Contre la montre", "Les boss n'ont que 10 secondes.", 40, "Dégâts aux boss ×2 pour toujours."),
            new Challenge("Sans familiers", "Tes familiers (chat noir compris) ne donnent plus rien.", 45, "Familiers 20 % moins chers pour toujours."),
            new Challenge("Boss enragés", "Les boss ont 3 fois plus de vie.", 50, "+10 s de chrono contre les boss pour toujours."),
            new Challenge("Roche maudite", "Chaque profondeur demande 3 fois plus de pépites.", 40, "Chaque profondeur demande 20 % de pépites en moins pour toujours."),
            new Challenge("Marathon", "Production et coups de pioche ×0,5.", 75, "Production et coups de pioche ×1,25 pour toujours."));

    /**
     * Indexes into CHALLENGES.
     */
    public static final int CHALLENGE_BARE_HANDS = 0;
    public static final int CHALLENGE_STRIKE = 1;
    public static final int CHALLENGE_TRIO = 2;
    public static final int CHALLENGE_NO_CLICK = 3;
    public static final int CHALLENGE_POVERTY = 4;
    public static final int CHALLENGE_TIME_TRIAL = 5;
    public static final int CHALLENGE_NO_PETS = 6;
    public static final int CHALLENGE_ENRAGED_BOSSES = 7;
    public static final int CHALLENGE_CURSED_ROCK = 8;
    public static final int CHALLENGE_MARATHON = 9;

    /** Compétences déclenchables, rechargées en minutes. */
    public static final List<Skill> SKILLS = List.of(
            new Skill("Frénésie", "ic_frenesie", "Coups de pioche ×5 pendant 15 s.", 5, 15, 20),
            new Skill("Ruée", "ic_ruee", "Production ×3 pendant 30 s.", 15, 30, 25),
            new Skill("Dynamite", "s_dyna", "30 min de production d'un coup.", 30, 0, 90),
            new Skill("Marée d'or", "ic_maree_d_or", "Gemmes ×5 et filons ×3 pendant 30 s.", 50, 30, 60),
            new Skill("Rappel", "s_rappel", "Recharge toutes les autres compétences.", 75, 0, 180)
    );

    /**
     * Positions in SKILLS and in Save.skillReady; useSkill switches on them, and the tick loop's
     * automation loop launches indexes 0 to 3 and leaves SKILL_RECALL manual.
     */
    public static final int SKILL_FRENZY = 0;
    public static final int SKILL_RUSH = 1;
    public static final int SKILL_DYNAMITE = 2;
    public static final int SKILL_TIDE = 3;
    public static final int SKILL_RECALL = 4;

    /** Boutique : améliorations par type de mineur, puis outils de joueur. */
    public static final List<ShopItem> SHOP = new ArrayList<>();
    /** Nombre d'améliorations par type de mineur dans la boutique. */
    public static int shopTiers = 3;
    /** Nombre de types de mineurs présents dans la boutique. */
    public static int shopWorkers = 9;

    /** Noms des améliorations de boutique selon les règles de la Saison 3. */
    private static final String[][] SEASON_SHOP_NAMES = {
            {"Pioches en fer", "Lampes frontales", "Chef d'équipe : l'Apprenti", "Talent : Coup sûr"},
            {"Casques renforcés", "Wagonnets rapides", "Chef d'équipe : le Mineur", "Talent : Œil de lynx"},
            {"Huile de foreuse", "Forets en diamant", "Chef d'équipe : la Foreuse", "Talent : Percée"},
            {"Runes de pierre", "Cœur de golem", "Chef d'équipe : le Golem", "Talent : Poings de pierre"},
            {"Godets élargis", "Chenilles renforcées", "Chef d'équipe : l'Excavatrice", "Talent : Gros tas"},
            {"Estomac de fer", "Ver ancestral", "Chef d'équipe : le Ver", "Talent : Chasseur d'âmes"},
            {"Écailles d'obsidienne", "Souffle bleu", "Chef d'équipe : le Dragon", "Talent : Souffle critique"},
            {"Pierres d'ender", "Portail stable", "Chef d'équipe : le Portail", "Talent : Trésors oubliés"},
            {"Bénédiction céleste", "Aile dorée", "Chef d'équipe : le Gardien", "Talent : Lumière céleste"},
            {"Cœur de magma", "Coulée ardente", "Chef d'équipe : l'Élémentaire", "Talent : Braises qui couvent"},
            {"Géodes polies", "Chant du cristal", "Chef d'équipe : le Golem d'améthyste", "Talent : Coffres scintillants"},
            {"Enclume runique", "Marteau de mithril", "Chef d'équipe : la Forgeronne", "Talent : Prix d'amie"},
            {"Armure d'obsidienne", "Épée de l'End", "Chef d'équipe : le Chevalier", "Talent : Duel sans fin"},
            {"Ventouses d'acier", "Encre lumineuse", "Chef d'équipe : le Kraken", "Talent : Huit bras"},
            {"Regard du Néant", "Légende vivante", "Chef d'équipe : Varnok", "Talent : Écho du Néant"}
    };

    /** Effets des talents (dernière amélioration de chaque mineur en Saison 3). */
    public static final String[] TALENT_TEXTS = {
            "+1 % par coup de pioche tous les 10 apprentis.",
            "+1 % de gemmes tous les 10 mineurs.",
            "Profondeurs 0,2 % moins chères toutes les 10 foreuses (50 % au plus).",
            "+2 % de dégâts aux boss tous les 10 golems.",
            "+1 % d'éclats tous les 10 excavatrices.",
            "+1 % d'âmes tous les 10 vers.",
            "+0,1 % de coups critiques tous les 10 dragons.",
            "Reliques un peu plus rares tous les 10 portails.",
            "+1 % de production tous les 10 gardiens.",
            "+6 min de gains jeu fermé tous les 10 élémentaires.",
            "+1 % de chance de coffre après un boss tous les 10 golems d'améthyste.",
            "Améliorations 1 % moins chères toutes les 10 forgeronnes (50 % au plus).",
            "+0,2 s contre les boss tous les 10 chevaliers.",
            "+1 % de filons tous les 10 krakens.",
            "+1 % de fragments du Néant tous les 10 Varnok."
    };

    /**
     * Classic layout of the worker shop: 9 worker types by 3 tiers, picked by rebuildShop when the
     * season-three rules are off.
     */
    private static final String[][] SHOP_NAMES = {
            {"Pioches en fer", "Lampes frontales", "Diplôme de mineur"},
            {"Casques renforcés", "Wagonnets rapides", "Chef d'équipe"},
            {"Huile de foreuse", "Forets en diamant", "Foreuse turbo"},
            {"Runes de pierre", "Cœur de golem", "Golem ancien"},
            {"Godets élargis", "Chenilles renforcées", "Excavatrice géante"},
            {"Estomac de fer", "Ver ancestral", "Reine des vers"},
            {"Écailles d'obsidienne", "Souffle bleu", "Dragon ancestral"},
            {"Pierres d'ender", "Portail stable", "Nexus minier"},
            {"Bénédiction céleste", "Aile dorée", "Gardien éternel"}
    };

    static {
        // Runs after SHOP, shopTiers, shopWorkers and the name tables above are initialized,
        // because static initializers execute in text order. At class load SAVE is still null, so
        // isSeasonThree() is false and the classic 32-item shop is built: 27 worker items plus 5
        // tools.
        rebuildShop();
    }

    /** Styles de badge : débloqués par une condition, ou trouvés dans les coffres ({@code unlock} null). */
    public static final List<Cosmetic> COSMETICS = List.of(
            new Cosmetic("or", "Or", ChatFormatting.GOLD, "", "Style de départ.", save -> true),
            new Cosmetic("amethyste", "Améthyste", ChatFormatting.LIGHT_PURPLE, "", "10 succès.", save -> save.achievements.size() >= 10),
            new Cosmetic("emeraude", "Émeraude", ChatFormatting.GREEN, "", "25 succès.", save -> save.achievements.size() >= 25),
            new Cosmetic("diamant", "Diamant", ChatFormatting.AQUA, "◆", "50 succès.", save -> save.achievements.size() >= 50),
            new Cosmetic("rubis", "Rubis", ChatFormatting.RED, "◆", "100 succès.", save -> save.achievements.size() >= 100),
            new Cosmetic("profond", "Abysse", ChatFormatting.DARK_AQUA, "▼", "Profondeur 500.", save -> save.maxDepth >= 500),
            new Cosmetic("neant", "Néant", ChatFormatting.DARK_PURPLE, "◈", "Une singularité.", save -> save.singularities >= 1),
            new Cosmetic("obsidienne", "Obsidienne", ChatFormatting.DARK_GRAY, "■", "Dans les coffres.", null),
            new Cosmetic("lapis", "Lapis", ChatFormatting.BLUE, "●", "Dans les coffres.", null),
            new Cosmetic("soleil", "Soleil", ChatFormatting.YELLOW, "☀", "Dans les coffres légendaires.", null),
            new Cosmetic("citrouille", "Citrouille", ChatFormatting.GOLD, "✹", "25 bonbons d'Halloween.", save -> save.candies >= 25),
            new Cosmetic("givre", "Givre", ChatFormatting.WHITE, "❄", "25 flocons de Noël.", save -> save.flakes >= 25),
            new Cosmetic("spectre", "Spectre", ChatFormatting.GRAY, "☽", "Boutique d'Halloween (60 bonbons).", save -> false),
            new Cosmetic("faucheuse", "Faucheuse", ChatFormatting.DARK_PURPLE, "☠", "Boutique d'Halloween (150 bonbons).", save -> false),
            new Cosmetic("pionnierb", "Pionnier de bronze", ChatFormatting.GOLD, "⚒", "Avoir joué à la Saison 0 (prestige).", save -> false),
            new Cosmetic("pionniera", "Pionnier d'argent", ChatFormatting.GRAY, "⚒", "Avoir fait une ascension à la Saison 0.", save -> false),
            new Cosmetic("pionniero", "Pionnier d'or", ChatFormatting.YELLOW, "⚒", "Avoir fait une singularité à la Saison 0.", save -> false),
            new Cosmetic("vet2b", "Vétéran de bronze", ChatFormatting.GOLD, "✪", "Avoir joué à la Saison 2.", save -> false),
            new Cosmetic("vet2a", "Vétéran d'argent", ChatFormatting.WHITE, "✪", "Au moins une singularité à la Saison 2.", save -> false),
            new Cosmetic("vet2o", "Vétéran d'or", ChatFormatting.YELLOW, "✪", "Top 10 du classement de la Saison 2.", save -> false),
            new Cosmetic("legendes", "Légende de la Saison 0", ChatFormatting.AQUA, "♛", "Top 10 du classement à la fin de la Saison 0.", save -> false),
            new Cosmetic("saisonnier", "Saisonnier", ChatFormatting.LIGHT_PURPLE, "✿", "Dernier palier d'un passe de saison.", save -> false),
            new Cosmetic("marchand", "Marchand ambulant", ChatFormatting.DARK_GREEN, "⚖", "Chez le marchand ambulant (pas à chaque passage).", save -> false));

    /**
     * Hours of closed-game production credited at most outside season rules; offlineHoursBase()
     * returns 12 instead once season three applies.
     */
    public static final double OFFLINE_HOURS_BASE = 8;
    /**
     * Fraction of the live production rate credited while the game was closed; each Patience level
     * adds 0.05 to it in onJoin and offlineCatchUp.
     */
    public static final double OFFLINE_RATE_BASE = 0.5;
    public static final double COIN_CAP = 1e12;
    public static final int LAST_WORKER_INDEX = 14;
    public static final int SEASON_SHOP_TIERS = 4;
    public static final int CLASSIC_SHOP_TIERS = 3;

    /**
     * Indexed by depth / 100, so depth 0–99 is the first biome and 900–999 the tenth; biomeName
     * wraps past the end.
     */
    public static final String[] BIOME_NAMES = {
            "Galeries", "Cavernes", "Gouffre de lave", "Grottes de cristal", "Abysses",
            "Cœur du monde", "Faille du Néant", "Au-delà", "Ruines anciennes", "Le Fond"};
    /**
     * Regular boss names, chosen by ((depth + 1) / 10 - 1) % 6 in spawnBoss, so the sequence
     * repeats every 60 levels.
     */
    public static final String[] BOSS_NAMES = {"Golem de magma", "Ver colossal", "Gardien de pierre",
            "Spectre des mines", "Dragon d'obsidienne", "Œil du Néant"};

    /**
     * Pretty-printing instance used for the local files; cloudJson uses a plain Gson so the
     * uploaded text is compact.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Partie officielle. */
    private static Save SAVE;

    /**
     * When false, setTestMode(true) does nothing. Being volatile, a write from any thread is
     * visible to the client thread that reads it.
     */
    public static volatile boolean testSlotUnlocked;

    /** Partie de test (fichier séparé). */
    private static Save TEST_MODE_SAVE;

    /**
     * While true, currentSave() returns the test slot, isSeasonThree() answers true and saveGame()
     * also writes the test file.
     */
    private static boolean TEST_MODE;

    /** Statut de la sauvegarde chargée : "fresh", "bad" ou celui renvoyé par la vérification. */
    private static String saveStatus = "fresh";
    /**
     * Result of the last SaveSigner.verify call made by loadSaveFile. loadSave copies it into
     * saveStatus only when a file was actually loaded.
     */
    private static String loadStatus = "fresh";
    /**
     * Set by loadSave when the main file was unreadable; onJoin prints it once in chat and then
     * clears it.
     */
    private static String recoveryMessage;
    private static final int SAVE_VERSION = 3;
    /**
     * Set when loadSave discards a pre-version-3 game; onJoin shows the welcome message instead of
     * an offline recap, then clears it.
     */
    private static boolean justMigrated;
    /**
     * Time of the last rolling backup. It starts at 0, so the first saveGame of a session always
     * refreshes the ten-minute copy.
     */
    private static long lastBackupMillis;
    /**
     * Day of the last daily-backup check. It starts empty, so the first saveGame of a session
     * compares the daily file's modification date with today.
     */
    private static String lastBackupDate = "";

    public static final int PRESTIGE_BASE_DEPTH = 15;

    /**
     * Each threshold reached doubles that worker type's rate (×2.5 with Paliers renforcés): 100
     * owned reaches three milestones for ×8, and all nine give 2^9 = 512.
     */
    public static final int[] WORKER_MILESTONES = {25, 50, 100, 150, 200, 250, 300, 400, 500};

    /**
     * Temporary multipliers. Expired entries stay in the list until activeBoosts() prunes them,
     * but boostMultiplier ignores them by checking their end time.
     */
    private static final List<Boost> ACTIVE_BOOSTS = new ArrayList<>();
    /**
     * Shared generator for crits, gems, chests, veins, boss variants and floater jitter;
     * drawCelebration uses its own seeded instance instead.
     */
    private static final Random RANDOM = new Random();
    /**
     * Text shown by currentMessage for 6 s after setMessage; its leading symbol picks the HUD icon
     * through iconFor.
     */
    private static String lastMessage = "";
    private static long lastMessageTime;
    /** Animation plein écran en cours : 0 aucune, 1 prestige, 2 ascension, 3 singularité, 4 boss. */
    public static int celebrationType;
    /**
     * Also seeds the icon rain in drawCelebration, so the falling icons keep the same positions on
     * every frame of one animation.
     */
    public static long celebrationStart;
    /**
     * Reset by markActivity on each purchase, so sessionSeconds() counts time since the last
     * purchase, not since launch.
     */
    private static long sessionStart = System.currentTimeMillis();

    /** Profondeur à partir de laquelle chaque zone se débloque. */
    public static final int[] MINE_DEPTHS = {0, 15, 30, 45, 60};
    /**
     * Time of the last depth-driven zone switch made by updateZone.
     */
    public static long lastZoneChange;
    /**
     * At most one boss exists at a time. spawnBoss refuses while this is non-null, and defeatBoss,
     * bossEscape, softReset and resetRunState clear it.
     */
    public static Boss CURRENT_BOSS;
    /**
     * Earliest time spawnBoss accepts a new boss; bossEscape sets it 3 s ahead.
     */
    private static long bossFleeAt;
    public static final double BOSS_HEALTH_FACTOR = 0.5;
    /**
     * Name and icon of the last defeated boss, kept after CURRENT_BOSS is cleared so the HUD and
     * the celebration can still show them.
     */
    public static String lastDefeatedBoss = "";
    public static String lastDefeatedIcon = "b0";
    /**
     * Time of the last boss kill. The HUD shows the victory line for 6 s after it, and iconFor
     * uses the boss icon for 8 s.
     */
    public static long lastBossKillTime;

    /** Endurance de la pioche : limite la vitesse soutenue des clics manuels. */
    public static final int MAX_CLICKS_PER_SECOND = 12;
    /**
     * Each accepted click costs 1 and regeneration adds 2 per second. At the 12-click cap the net
     * drain is 10 per second, so a full bar lasts about 20 s before the pickaxe tires.
     */
    public static final double MAX_CLICK_STAMINA = 200.0;
    /**
     * Stamina regained per second of tick time; from 0 it takes 30 s to reach the 60 that clears
     * the tired state.
     */
    public static final double STAMINA_REGEN = 2.0;
    /**
     * Click value multiplier while the pickaxe is tired; below 1.0, so applyClick also grants no
     * gem for that click.
     */
    public static final double TIRED_CLICK_MULT = 0.25;

    /**
     * Not saved: stamina, the tired flag and the click lock all reset when the game restarts.
     */
    private static double CLICK_STAMINA = MAX_CLICK_STAMINA;
    private static boolean PICKAXE_TIRED;
    private static long lastClickTime;
    /**
     * registerClick rejects clicks until this time; it is set 60 s ahead when isClickSpam detects
     * machine-regular clicks.
     */
    private static long clickLockUntil;
    /**
     * Timestamps of accepted clicks within the last second, trimmed from the front on each click
     * to enforce MAX_CLICKS_PER_SECOND.
     */
    private static final ArrayDeque<Long> RECENT_CLICKS = new ArrayDeque<>();
    /**
     * Sliding window of the last 30 gaps between clicks, oldest first; new gaps are shifted in at
     * the end.
     */
    private static final long[] CLICK_INTERVALS = new long[30];
    /**
     * Number of valid gaps in CLICK_INTERVALS. It is reset after a pause of 2 s or more and after
     * a spam lock, so detection needs 30 fresh gaps.
     */
    private static int intervalCount;

    /** Part d'un coup de pioche rapportée par un vrai bloc miné. */
    public static final double MANUAL_BLOCK_SHARE = 0.5;

    /** Filon : position relative à l'écran, fin de visibilité, apparition. */
    public static float filonX;
    /**
     * Vertical screen fraction of the vein, between 0.15 and 0.85 as set by scheduleFilon.
     */
    public static float filonY;
    /**
     * The vein can be clicked until this time; clickFilon sets it to 0 so one vein pays once.
     */
    public static long filonExpiresAt;
    public static long filonSpawnTime;
    /**
     * Zero means not scheduled yet: scheduleFilon then puts the first vein one minute after the
     * first active tick.
     */
    private static long nextFilonAt;

    /** Boutique d'Halloween, payée en bonbons. */
    public static final List<SeasonalItem> SEASONAL_ITEMS = List.of(
            new SeasonalItem("potion", "potion", "Potion de sorcière", "Production ×2 pendant 10 min (ne se cumule pas avec elle-même).", 10),
            new SeasonalItem("faux", "u_crit", "Faux de la Faucheuse", "Coups de pioche ×3 pendant 10 min.", 12),
            new SeasonalItem("chaudron", "gem", "Chaudron ensorcelé", "Gemmes ×3 pendant 10 min.", 12),
            new SeasonalItem("lanterne", "filon", "Lanterne citrouille", "Filons ×3 pendant 10 min.", 12),
            new SeasonalItem("sac", "gem", "Sac de gemmes", "10 gemmes tout de suite (pour monter tes familiers).", 18),
            new SeasonalItem("coffre", "chest_r", "Coffre citrouille", "Un coffre rare, avec une chance de style en plus.", 15),
            new SeasonalItem("appat", "bait", "Appât à citrouille", "Ton prochain boss sera forcément le Roi Citrouille.", 20),
            new SeasonalItem("spectre", "palette", "Style « Spectre »", "Badge ☽ exclusif : impossible à obtenir après Halloween.", 60),
            new SeasonalItem("chatnoir", "p_chatnoir", "Chat noir", "Familier exclusif : +6 % de coups critiques, pour toujours (il se monte ensuite avec des gemmes).", 100),
            new SeasonalItem("faucheuse", "palette", "Style « Faucheuse »", "Badge ☠ exclusif : le plus rare d'Halloween, impossible à obtenir ensuite.", 150));

    /**
     * Zero is a sentinel: the next active tick resumes from the save's lastSeen when that is under
     * a minute old, and from now otherwise.
     */
    private static long lastTickTime;
    /**
     * Counts active ticks. Multiples of 20, 40 and 600 drive the once-per-second work, the unlock
     * checks and the autosave.
     */
    private static int tickCount;
    /** Le récap hors-ligne n'est crédité qu'une fois par lancement du jeu. */
    private static boolean joinHandled;
    /** Teinte appliquée aux icônes dessinées. */
    private static int HUD_TINT = -1;
    /**
     * Filled by buildHudLines and read by drawHudIcons, so the icons always belong to the last
     * built set of lines.
     */
    private static final List<HudIcon> HUD_ICONS = new ArrayList<>();
    /**
     * Eight spaces at the start of a HUD line leave room for the 9 px icon drawn at HUD_ICON_X.
     */
    private static final String ICON_PADDING = "        ";
    private static final float HUD_ICON_X = 25.0F;
    private static final List<Floater> FLOATERS = new ArrayList<>();
    /**
     * One suffix per factor of 1000, up to index 16; formatNumber switches to scientific notation
     * past 1000 of the last suffix.
     */
    private static final String[] NUMBER_SUFFIXES = {"", "k", "M", "Md", "T", "Qa", "Qi", "Sx", "Sp", "Oc", "No", "Dc", "Ud", "Dd", "Td", "Qad", "Qid"};

    /**
     * Holds only static members and is never instantiated.
     */
    private IdleMine() {
    }

    /** Index dans {@link #SHOP} de la case (type {@code worker}, niveau {@code slot}), ou -1. */
    public static int shopIndex(int worker, int slot) {
        // Items are stored worker-major. With the season layout (4 tiers), worker 2, slot 3 gives
        // index 11; a worker or slot beyond the current layout gives -1.
        return worker < shopWorkers && slot < shopTiers ? worker * shopTiers + slot : -1;
    }

    /**
     * Number of worker items; the tool items sit after them, from this index to SHOP.size() - 1.
     */
    public static int shopCount() {
        return shopWorkers * shopTiers;
    }

    /** Reconstruit la boutique si les règles (Saison 3 ou non) ont changé. */
    public static void rebuildShop() {
        // Reads the live save's season, or true in test mode, so the shop must be rebuilt whenever
        // either changes.
        boolean seasonRules = isSeasonThree();
        // Parsed as (shopTiers == 4) == seasonRules: an existing shop whose tier count already
        // matches the rules is kept as is.
        if (!SHOP.isEmpty() && shopTiers == 4 == seasonRules) {
            return;
        }
        SHOP.clear();
        // Season rules add a fourth tier per worker and extend the shop to all 15 workers; classic
        // rules keep 9 workers with 3 tiers.
        shopTiers = seasonRules ? 4 : 3;
        shopWorkers = seasonRules ? WORKER_TYPES.size() : 9;
        // Number of owned workers of that type needed to buy each tier.
        int[] needs = seasonRules ? new int[]{10, 50, 100, 150} : new int[]{10, 50, 150};
        // Positive values multiply the worker's rate in workerRate. 0.0 marks the season
        // team-leader tier, which counts in teamMultiplier, and -1.0 marks the talent tier, read
        // by talentLevel.
        double[] mults = seasonRules ? new double[]{2.0, 2.0, 0.0, -1.0} : new double[]{2.0, 2.0, 3.0};
        for (int worker = 0; worker < shopWorkers; worker++) {
            for (int slot = 0; slot < shopTiers; slot++) {
                // Example: Apprenti (base 15) at need 10 costs 15 × 10 × 1.15^10 ≈ 607.
                double cost = WORKER_TYPES.get(worker).baseCost() * 10.0 * Math.pow(1.15, needs[slot]);
                // One plural per worker type, all 15, so it covers both layouts.
                String plural = (new String[]{"apprentis", "mineurs", "foreuses", "golems", "excavatrices", "vers",
                        "dragons", "portails", "gardiens", "élémentaires", "golems d'améthyste",
                        "forgeronnes", "chevaliers", "krakens", "Varnok"})[worker];
                String name = seasonRules ? SEASON_SHOP_NAMES[worker][slot] : SHOP_NAMES[worker][slot];
                // The text follows the same mult encoding: ×2 or ×3 for positive values, the
                // all-workers bonus for 0.0, the worker's talent text for -1.
                String desc = mults[slot] > 0.0 ? "Production des " + plural + " ×" + (mults[slot] == 3.0 ? "3" : "2") + "."
                        : mults[slot] == 0.0 ? "+10 % de production pour TOUS les mineurs." : TALENT_TEXTS[worker];
                SHOP.add(new ShopItem(name, desc, worker, needs[slot], cost, mults[slot]));
            }
        }
        // Five pickaxe tools with worker -1; need is the total of clicks plus real blocks, checked
        // by shopCanUnlock.
        long[] toolNeeds = {100L, 1000L, 5000L, 20000L, 100000L};
        double[] toolCosts = {500.0, 500000.0, 5E08, 5E11, 5E14};
        String[] toolNames = {"Manche en bois de chêne", "Poignée en cuir", "Pointe en diamant", "Pioche runique",
                "Pioche du Néant"};
        for (int i = 0; i < 5; i++) {
            // Each tool adds 0.01 to shopMultiplierSum, so every hit also yields another 1 % of
            // the production per second.
            SHOP.add(new ShopItem(toolNames[i], "Chaque coup rapporte aussi 1 % de ta production par seconde.", -1, (int) toolNeeds[i],
                    toolCosts[i], 0.01));
        }
    }

    public static double offlineHoursBase() {
        // Season three raises the closed-game cap from 8 h to 12 h; offlineHours adds the bonuses
        // on top.
        return isSeasonThree() ? 12.0 : OFFLINE_HOURS_BASE;
    }

    public static double offlineRate() {
        // Season three credits 60 % of the production while the game is closed instead of 50 %.
        return isSeasonThree() ? 0.6 : OFFLINE_RATE_BASE;
    }

    private static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("zalsato_qol_idle.json");
    }

    /** Partie en cours : celle de test si le mode test est actif, sinon l'officielle. */
    public static Save currentSave() {
        // The test slot is returned only once it has been loaded; otherwise the official slot is
        // used even in test mode.
        if (TEST_MODE && TEST_MODE_SAVE != null) {
            return TEST_MODE_SAVE;
        }
        // Loads the official save lazily on first access, which also rebuilds the shop for its
        // season.
        if (SAVE == null) {
            loadSave();
        }
        return SAVE;
    }

    /**
     * Always the official slot, whatever the mode; season, cloud and token code goes through it.
     */
    public static Save mainSave() {
        if (SAVE == null) {
            loadSave();
        }
        return SAVE;
    }

    public static boolean isTestMode() {
        return TEST_MODE;
    }

    public static boolean usesSeasonRules() {
        return TEST_MODE || isSeasonThree();
    }

    /**
     * Test mode always plays by season-three rules.
     */
    public static boolean isSeasonThree() {
        if (TEST_MODE) {
            return true;
        }
        // Reads the field directly without loading, so this is false until the official save is
        // loaded and while its season is -1 or -2.
        Save save = SAVE;
        return save != null && save.season >= 3;
    }

    private static Path testPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("zalsato_qol_idle_test.json");
    }

    /**
     * Clears run state that lives only in memory: lastTickTime 0 makes the next tick resume from
     * lastSeen, and boosts, boss, vein and world crystal are dropped.
     */
    private static void resetRunState() {
        lastTickTime = 0;
        ACTIVE_BOOSTS.clear();
        CURRENT_BOSS = null;
        filonExpiresAt = 0;
        lastBossKillTime = 0;
        WorldCrystal.removeCrystal();
    }

    /**
     * Does nothing when the mode would not change, or when enabling while the slot is locked.
     */
    public static void setTestMode(boolean enabled) {
        if (enabled == TEST_MODE || (enabled && !testSlotUnlocked)) {
            return;
        }
        // Writes the outgoing slot to disk before the flag flips; after the flip saveGame would
        // write the other slot.
        saveGame();
        if (enabled) {
            TEST_MODE_SAVE = null;
            // A missing or unreadable test file lands in the catch and leaves TEST_MODE_SAVE null,
            // so a new test game is created below.
            try (Reader reader = Files.newBufferedReader(testPath(), StandardCharsets.UTF_8)) {
                TEST_MODE_SAVE = GSON.fromJson(reader, Save.class);
            } catch (Exception exception) {
                ErrorReporter.report("IdleMine.switchSlot", exception);
            }
            if (TEST_MODE_SAVE == null) {
                TEST_MODE_SAVE = newSave();
            }
            normalizeSave(TEST_MODE_SAVE);
            // Stamped now: after resetRunState the first tick resumes from this time, so time
            // spent away from the test slot yields nothing.
            TEST_MODE_SAVE.lastSeen = System.currentTimeMillis();
        }
        // From here currentSave() returns the new slot, so the shop rebuild and the array resize
        // below apply to it.
        TEST_MODE = enabled;
        rebuildShop();
        // growBools builds an array of exactly the new shop size, padding or truncating, so the
        // flags match the layout that was just rebuilt.
        currentSave().shop = growBools(currentSave().shop, SHOP.size());
        resetRunState();
        saveGame();
    }

    /**
     * Copies only the season and HUD opacity from the official save and turns sharing off;
     * mainSave() may trigger the official load.
     */
    private static Save newSave() {
        Save save = new Save();
        save.version = SAVE_VERSION;
        Save main = mainSave();
        save.season = main.season;
        save.share = false;
        save.hudAlpha = main.hudAlpha;
        save.lastSeen = System.currentTimeMillis();
        normalizeSave(save);
        return save;
    }

    /** Remet la partie de test à zéro ; la partie officielle n'est pas touchée. */
    public static void resetTestRun() {
        if (!TEST_MODE) {
            return;
        }
        TEST_MODE_SAVE = newSave();
        rebuildShop();
        // A fresh flag array sized to the current shop: no shop item is owned.
        TEST_MODE_SAVE.shop = new boolean[SHOP.size()];
        resetRunState();
        saveGame();
        setMessage("🧪 Nouvelle partie de test : règles de la Saison 3.");
    }

    /** Copie la partie officielle dans la partie de test, sans token ni partage. */
    public static void copyOfficialToTest() {
        if (!TEST_MODE) {
            return;
        }
        // A JSON round trip gives an independent copy, so clearing the token and sharing here
        // leaves the official save untouched.
        Save copy = GSON.fromJson(GSON.toJson(mainSave()), Save.class);
        copy.token = null;
        copy.share = false;
        copy.lastSeen = System.currentTimeMillis();
        normalizeSave(copy);
        TEST_MODE_SAVE = copy;
        resetRunState();
        saveGame();
        setMessage("🧪 Partie officielle copiée dans la partie de test.");
    }

    /** Partie de test : simule {@code hours} heures de jeu fermé. Renvoie le récap, ou null hors test. */
    public static String offlineCatchUp(double hours) {
        if (!TEST_MODE) {
            return null;
        }
        Save save = currentSave();
        // The requested span in milliseconds, used below to pull the timers earlier.
        long ms = (long) (hours * 3_600_000);
        // The credited time is capped by offlineHours(): asking for 20 h with a 12 h cap credits
        // 43,200 s.
        double offline = Math.min(offlineHours() * 3600, hours * 3600);
        // totalRate() already includes active temporary boosts, so dividing by productionBoost()
        // removes them. Example with 100/s, 2 h, no Patience and the season rate 0.6: 100 × 7,200
        // × 0.6 = 432,000.
        double gained = totalRate() / Math.max(1.0E-9, productionBoost()) * offline
                * (offlineRate() + 0.05 * save.atelier[UPGRADE_PATIENCE]);
        if (gained > 0) {
            addCoins(gained);
        }
        for (int i = 0; i < save.expEnd.length; i++) {
            // Only running timers (end > 0) move, so idle slots stay marked as idle.
            if (save.expEnd[i] > 0) save.expEnd[i] -= ms;
        }
        for (int i = 0; i < save.labEnd.length; i++) {
            if (save.labEnd[i] > 0) save.labEnd[i] -= ms;
        }
        for (int i = 0; i < save.skillReady.length; i++) {
            // Skill timers move unconditionally; skillRemaining clamps at zero, so a negative
            // ready time just means the skill is available.
            save.skillReady[i] -= ms;
        }
        saveGame();
        return "+" + formatDecimal(hours) + " h : " + formatNumber(gained) + " pépites (jeu fermé), expéditions et labo avancés.";
    }

    /**
     * Keeps a running total per source key, such as "gems.boss" or "shards.prestige"; zero or
     * negative amounts are ignored.
     */
    public static void recordSource(String key, double amount) {
        if (amount <= 0) {
            return;
        }
        Save save = currentSave();
        if (save.src == null) {
            save.src = new HashMap<>();
        }
        save.src.merge(key, amount, Double::sum);
    }

    /** Règles de saison : au plus 300 points d'expérience de ce type par jour (heure de Paris). */
    public static double limitXp(double value) {
        if (!usesSeasonRules()) {
            return value;
        }
        Save save = currentSave();
        // The day key is a Paris calendar date, so the 300-point budget resets at Paris midnight
        // whatever the player's time zone.
        String day = LocalDate.now(ZoneId.of("Europe/Paris")).toString();
        if (!day.equals(save.xpDay)) {
            save.xpDay = day;
            save.xpLoop = 0;
        }
        // Example: with 290 already counted today, a request of 15 returns 10, and every later
        // request that day returns 0.
        double capped = Math.max(0, Math.min(value, 300.0 - save.xpLoop));
        save.xpLoop += capped;
        return capped;
    }

    /** Niveau maximal d'un familier : 100 selon les règles de saison, sinon le sien. */
    public static int petMax(int index) {
        // Season rules use the same 100-level cap for every pet.
        return usesSeasonRules() ? 100 : PETS.get(index).max();
    }

    /** Recopie un tableau dans un tableau de la taille voulue (les cases nouvelles valent zéro). */
    private static int[] growInts(int[] source, int size) {
        int[] result = new int[size];
        if (source != null) {
            System.arraycopy(source, 0, result, 0, Math.min(size, source.length));
        }
        return result;
    }

    private static boolean[] growBools(boolean[] source, int size) {
        boolean[] result = new boolean[size];
        if (source != null) {
            System.arraycopy(source, 0, result, 0, Math.min(size, source.length));
        }
        return result;
    }

    private static long[] growLongs(long[] source, int size) {
        long[] result = new long[size];
        if (source != null) {
            System.arraycopy(source, 0, result, 0, Math.min(size, source.length));
        }
        return result;
    }

    private static Path backupPath() {
        return configPath().resolveSibling("zalsato_qol_idle_secours.json");
    }

    private static Path dailyBackupPath() {
        return configPath().resolveSibling("zalsato_qol_idle_secours_jour.json");
    }

    public static String getSaveStatus() {
        return saveStatus;
    }

    /** Lecture d'un fichier de sauvegarde ; null s'il est absent ou cassé. Positionne {@link #loadStatus}. */
    private static Save loadSaveFile(Path file) {
        try {
            if (!Files.exists(file)) {
                return null;
            }
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            loadStatus = SaveSigner.verify(json);
            return GSON.fromJson(json, Save.class);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Checks the file's existence up front, so a missing file can be told apart from a broken one
     * after loadSaveFile returns null.
     */
    private static void loadSave() {
        boolean hadMainSave = Files.exists(configPath());
        loadStatus = "fresh";
        SAVE = loadSaveFile(configPath());
        // Fichier principal illisible : on le met de côté et on reprend une copie de secours.
        if (SAVE == null && hadMainSave) {
            try {
                // Moves the broken file aside so it is kept for inspection and the next saveGame
                // writes a new main file.
                Files.move(configPath(), configPath().resolveSibling("zalsato_qol_idle_abime.json"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception exception) {
                ErrorReporter.report("IdleMine.load", exception);
            }
            // The ten-minute backup is tried first because it is the most recent; the daily copy
            // is the fallback.
            SAVE = loadSaveFile(backupPath());
            if (SAVE == null) {
                SAVE = loadSaveFile(dailyBackupPath());
            }
            recoveryMessage = SAVE != null
                    ? "ta sauvegarde était abîmée : la copie de secours a été reprise (tu as pu perdre quelques minutes)."
                    : "ta sauvegarde était abîmée et aucune copie de secours n'existait. Si ta partie était sauvegardée en ligne, elle revient dans un instant.";
        }
        // A fresh start reports "fresh"; otherwise the signature result of the file that was
        // actually loaded.
        saveStatus = SAVE == null ? "fresh" : loadStatus;
        if (SAVE != null && "bad".equals(saveStatus)) {
            // The tamper flag is stored in the save itself, so the status stays "bad" on later
            // loads even after the file is signed again.
            SAVE.tampered = true;
        }
        if (SAVE != null && SAVE.tampered) {
            saveStatus = "bad";
        }

        if (SAVE == null) {
            SAVE = new Save();
            // Season -2 marks a brand-new save; takeServerSeason lets it adopt the server's season
            // without a reset.
            SAVE.season = -2;
        } else if (SAVE.version < 3 && (SAVE.allTime > 0 || SAVE.prestigesTotal > 0)) {
            // Ancienne version du jeu : on garde les préférences, la partie repart à zéro.
            try {
                // Keeps a copy of the old-format file before it is overwritten by the next save.
                Files.copy(configPath(), configPath().resolveSibling("zalsato_qol_idle_avant_blokamine.json"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception exception) {
                ErrorReporter.report("IdleMine.load", exception);
            }
            Save old = SAVE;
            SAVE = new Save();
            SAVE.version = SAVE_VERSION;
            SAVE.season = old.season;
            SAVE.share = old.share;
            SAVE.token = old.token;
            SAVE.badges = old.badges;
            SAVE.announce = old.announce;
            SAVE.hudAlpha = old.hudAlpha;
            // lastSeen 0, together with justMigrated, means onJoin credits no closed-game
            // production for the old game.
            SAVE.lastSeen = 0;
            justMigrated = true;
        }
        normalizeSave(SAVE);
        rebuildShop();
        SAVE.shop = growBools(SAVE.shop, SHOP.size());
    }

    /** Migre n'importe quelle sauvegarde vers le format actuel (les tableaux suivent les ajouts). */
    private static void normalizeSave(Save save) {
        save.workers = growInts(save.workers, WORKER_TYPES.size());
        save.atelier = growInts(save.atelier, ATELIER_UPGRADES.size());
        // constel must be resized before the clamp of mine below, since maxMineIndex reads
        // constel[CONSTEL_NEANT].
        save.constel = growInts(save.constel, CONSTELLATIONS.size());
        save.sing = growInts(save.sing, SINGULARITY_UPGRADES.size());
        // The shop flags are only grown here, never cut; rebuildShop and the callers resize them
        // to the exact layout afterwards.
        if (save.shop == null) {
            save.shop = new boolean[SHOP.size()];
        } else if (save.shop.length < SHOP.size()) {
            save.shop = growBools(save.shop, SHOP.size());
        }
        save.pets = growInts(save.pets, PETS.size());
        save.challengesWon = growBools(save.challengesWon, CHALLENGES.size());
        save.skillReady = growLongs(save.skillReady, SKILLS.size());
        save.chests = growInts(save.chests, 3);
        if (save.achievements == null) {
            save.achievements = new ArrayList<>();
        }
        if (save.quests == null) {
            save.quests = new ArrayList<>();
        }
        if (save.museum == null) {
            save.museum = new HashMap<>();
        }
        if (save.cosmetics == null) {
            save.cosmetics = new ArrayList<>();
        }
        // "or" is the starting style, so it is inserted at the front when missing; a skin that is
        // not owned falls back to it.
        if (!save.cosmetics.contains("or")) {
            save.cosmetics.add(0, "or");
        }
        if (save.skin == null || !save.cosmetics.contains(save.skin)) {
            save.skin = "or";
        }
        if (save.questDay == null) {
            save.questDay = "";
        }
        if (save.lastFullDay == null) {
            save.lastFullDay = "";
        }
        if (save.weekKey == null) {
            save.weekKey = "";
        }
        // Version 1 step: a save holding shards but no recorded prestige is treated as having done
        // one, and allTime is kept at least equal to totalEarned.
        if (save.version < 1) {
            if (save.shards > 0 && save.prestigesTotal == 0) {
                save.prestiges = 1;
                save.prestigesTotal = 1;
                save.shardsEarned = save.shards;
            }
            save.allTime = Math.max(save.allTime, save.totalEarned);
            save.version = 1;
        }
        // Version 2 step: ascensionsTotal is kept at least equal to ascensions, and the gem bank
        // starts with up to 20 of the counted gems.
        if (save.version < 2) {
            save.ascensionsTotal = Math.max(save.ascensionsTotal, save.ascensions);
            save.gemBank = Math.max(save.gemBank, Math.min(save.gems, 20));
            save.version = 2;
        }
        if (save.version < 3) {
            save.version = 3;
        }
        // Clamps the zone into the zones that exist for this save; without the Néant
        // constellation, index 4 falls back to 3.
        save.mine = Math.clamp(save.mine, 0, maxMineIndex(save));
        // Same 30–255 range as the HUD opacity setting.
        save.hudAlpha = Math.clamp(save.hudAlpha, 30, 255);
        // A challenge index beyond the table means no challenge (-1).
        if (save.challenge >= CHALLENGES.size()) {
            save.challenge = -1;
        }
        if (save.shards < 0) {
            save.shards = 0;
        }
        if (save.shardsEarned < 0) {
            // A negative lifetime total is rebuilt from the shards currently held.
            save.shardsEarned = Math.max(0, save.shards);
        }
        if (save.stars < 0) {
            save.stars = 0;
        }
        if (save.starsEarned < 0) {
            save.starsEarned = Math.max(0, save.stars);
        }
        // Must come after challengesWon is grown: each won challenge counts as at least level 1.
        save.chalLevel = growInts(save.chalLevel, CHALLENGES.size());
        for (int i = 0; i < CHALLENGES.size(); i++) {
            if (save.challengesWon[i] && save.chalLevel[i] == 0) {
                save.chalLevel[i] = 1;
            }
        }
        if (save.marks == null) {
            save.marks = new HashMap<>();
        }
        if (save.bossFailAt == null) {
            save.bossFailAt = new HashMap<>();
        }
        if (save.src == null) {
            save.src = new HashMap<>();
        }
        if (save.xpDay == null) {
            save.xpDay = "";
        }
        // Runs last, so IdleExtra sees arrays and maps that are already sized and non-null.
        IdleExtra.normalizeSave(save);
    }

    /** Note le temps de jeu auquel un jalon a été atteint la première fois (200 jalons au plus). */
    public static void recordMark(String id) {
        Save save = currentSave();
        if (save.marks.size() < 200) save.marks.putIfAbsent(id, save.playSeconds);
    }

    private static boolean containsInt(int value, int... values) {
        for (int candidate : values) {
            if (candidate == value) return true;
        }
        return false;
    }

    /**
     * Nouvelle partie pour une saison : garde les objets permanents et les réglages ; à partir de
     * la Saison 3, garde aussi anciens, familiers et reliques et note les rangs précédents.
     */
    public static void resetForSeason(int season, String token) {
        Save old = mainSave();
        SAVE = new Save();
        SAVE.version = SAVE_VERSION;
        SAVE.season = season;
        SAVE.museum = old.museum;
        SAVE.cosmetics = old.cosmetics;
        SAVE.blackCat = old.blackCat;
        SAVE.blackCatLvl = old.blackCatLvl;
        SAVE.candies = old.candies;
        SAVE.candiesSpent = old.candiesSpent;
        SAVE.pumpkinKings = old.pumpkinKings;
        SAVE.flakes = old.flakes;
        SAVE.achievements = old.achievements;
        if (season >= 3) {
            SAVE.anc = old.anc;
            SAVE.pets = old.pets;
            SAVE.relics = old.relics;
            SAVE.equipped = old.equipped;
            SAVE.relicSeq = old.relicSeq;
            SAVE.heritageFrom = old.season;
            SAVE.prevPres = old.prestigesTotal;
            SAVE.prevAsc = old.ascensionsTotal;
            SAVE.prevSing = old.singularities;
        }
        SAVE.s0Done = old.s0Done;
        SAVE.s0Claimed = old.s0Claimed;
        // The season-zero counters keep the highest value seen, so repeated resets never lower
        // them.
        SAVE.s0Pres = Math.max(old.s0Pres, old.prestigesTotal);
        SAVE.s0Asc = Math.max(old.s0Asc, old.ascensionsTotal);
        SAVE.s0Sing = Math.max(old.s0Sing, old.singularities);
        SAVE.share = old.share;
        SAVE.token = token;
        SAVE.badges = old.badges;
        SAVE.announce = old.announce;
        SAVE.hudAlpha = old.hudAlpha;
        SAVE.worldFilons = old.worldFilons;
        SAVE.lastSeen = System.currentTimeMillis();
        // Same transient reset as resetRunState, so the new season starts with no boss, boost or
        // vein.
        lastTickTime = 0;
        ACTIVE_BOOSTS.clear();
        CURRENT_BOSS = null;
        filonExpiresAt = 0;
        lastBossKillTime = 0;
        WorldCrystal.removeCrystal();
        normalizeSave(SAVE);
        rebuildShop();
        // A fresh flag array sized to the rebuilt shop: no shop item is owned.
        SAVE.shop = new boolean[SHOP.size()];
        saveGame();
        IdleOnline.markShareDirty();
        IdleExtra.resetSeasonZeroCooldown();
    }

    /**
     * La partie officielle prend la saison du serveur si la sienne est plus ancienne : créée de
     * rien (saison -2), elle l'adopte ; sinon une nouvelle partie commence ({@link #resetForSeason}).
     * Vrai si la saison a changé.
     */
    public static boolean takeServerSeason(int season) {
        // Server seasons below 1 and seasons the save already has or passed are ignored. Example:
        // save at season 2 and server at 3 starts a new game; a save at -2 just adopts 3.
        Save save = mainSave();
        if (season < 1 || save.season >= season) return false;
        if (save.season != -2) {
            resetForSeason(season, save.token);
            return true;
        }
        save.season = season;
        // The season can change the shop's rules, as after an import.
        rebuildShop();
        save.shop = growBools(save.shop, SHOP.size());
        saveGame();
        return true;
    }

    /** Export de la partie officielle pour la sauvegarde en ligne : sans token, signée. */
    public static String cloudJson() {
        Save copy = GSON.fromJson(GSON.toJson(mainSave()), Save.class);
        copy.token = null;
        String json = new Gson().toJson(copy);
        try {
            JsonObject parsed = JsonParser.parseString(json).getAsJsonObject();
            SaveSigner.sign(parsed);
            json = new Gson().toJson(parsed);
        } catch (Exception exception) {
            ErrorReporter.report("IdleMine.cloudJson", exception);
        }
        return json;
    }

    /** Remplace la partie officielle par celle revenue du cloud ; les réglages locaux restent. */
    public static boolean importCloudSave(String json, long serverRev) {
        try {
            JsonObject parsed = JsonParser.parseString(json).getAsJsonObject();
            // A "bad" result does not block the import; the save is installed with its tamper flag
            // set.
            String status = SaveSigner.verify(parsed);
            // Désérialisée avant l'installation : un JSON cassé ne remplace pas la partie en mémoire.
            Save imported = GSON.fromJson(parsed, Save.class);
            if (imported == null) {
                return false;
            }
            if ("bad".equals(status)) {
                imported.tampered = true;
            }
            if (imported.tampered) {
                saveStatus = "bad";
            }
            Save keep = mainSave();
            // The device token, sharing choice, badge display and HUD opacity come from the local
            // game, not from the cloud copy.
            imported.token = keep.token;
            imported.share = keep.share;
            imported.badges = keep.badges;
            imported.hudAlpha = keep.hudAlpha;
            // Records which server revision this state came from.
            imported.cloudRev = serverRev;
            SAVE = imported;
            normalizeSave(SAVE);
            rebuildShop();
            SAVE.shop = growBools(SAVE.shop, SHOP.size());
            saveGame();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /** Sérialise la partie, jusqu'à trois essais ; null si aucun n'a donné de JSON utilisable. */
    private static String toJsonSafe(Save save) {
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                String json = GSON.toJson(save);
                if (json != null && json.length() > 2) return json;
            } catch (RuntimeException exception) {
                ErrorReporter.report("IdleMine.json", exception);
            }
        }
        return null;
    }

    /**
     * Synchronized so two callers cannot interleave backup copies and writes. The test slot is
     * written unsigned; the official save is always written next, signed.
     */
    public static synchronized void saveGame() {
        if (TEST_MODE && TEST_MODE_SAVE != null) {
            TEST_MODE_SAVE.lastSeen = System.currentTimeMillis();
            try {
                String json = toJsonSafe(TEST_MODE_SAVE);
                if (json != null) FileIo.writeString(testPath(), json);
            } catch (Exception exception) {
                ErrorReporter.report("IdleMine.persist", exception);
            }
        }
        if (SAVE == null) {
            return;
        }
        // lastSeen is stamped before serializing, so the file records when it was written; onJoin
        // and the first tick measure elapsed time from it.
        long now = System.currentTimeMillis();
        SAVE.lastSeen = now;
        String json = toJsonSafe(SAVE);
        if (json == null) return;
        try {
            // The signature is added to the parsed object; if signing throws, the unsigned JSON
            // from toJsonSafe is written instead.
            JsonObject signed = JsonParser.parseString(json).getAsJsonObject();
            SaveSigner.sign(signed);
            json = GSON.toJson(signed);
        } catch (Exception exception) {
            ErrorReporter.report("IdleMine.persist", exception);
        }
        try {
            // Deux copies de secours : une par jour calendaire, une toutes les dix minutes.
            String today = LocalDate.now().toString();
            // Checked once per calendar day per session; the file's own modification date decides
            // whether today's copy already exists.
            if (!today.equals(lastBackupDate)) {
                lastBackupDate = today;
                // La date du fichier fait foi : une seule copie du jour, même après redémarrage.
                boolean needsDailyCopy = true;
                try {
                    needsDailyCopy = !(Files.exists(dailyBackupPath())
                            && LocalDate.ofInstant(Files.getLastModifiedTime(dailyBackupPath()).toInstant(),
                                    ZoneId.systemDefault()).toString().equals(today));
                } catch (Exception exception) {
                    ErrorReporter.report("IdleMine.persist", exception);
                }
                if (needsDailyCopy) {
                    // The copy is taken from the file on disk before writeString replaces it, so
                    // the daily backup holds the last state written before today's first save.
                    FileIo.copyFile(configPath(), dailyBackupPath());
                }
            }
            // The rolling backup is refreshed at most every 10 minutes, again from the previous
            // file on disk.
            if (now - lastBackupMillis > 600_000L) {
                lastBackupMillis = now;
                FileIo.copyFile(configPath(), backupPath());
            }
            FileIo.writeString(configPath(), json);
        } catch (Exception exception) {
            System.err.println("[RoccavalQoL] Impossible de sauvegarder la partie : " + exception);
        }
    }

    /** Index de la dernière zone accessible : le Néant n'existe qu'avec la constellation du même nom. */
    public static int maxMineIndex(Save save) {
        // With 5 zones, index 4 (Néant) needs its constellation; otherwise the last reachable
        // index is 3.
        return save.constel[CONSTEL_NEANT] > 0 ? MINE_ZONES.size() - 1 : MINE_ZONES.size() - 2;
    }

    /**
     * Trio allows only the first three workers. Workers after the Guardian need season three and a
     * record depth from BOSS_DEPTHS: worker 9 needs 75 and worker 11 needs 125. The Guardian
     * itself needs its constellation.
     */
    public static boolean isWorkerUnlocked(int worker) {
        if (currentSave().challenge == CHALLENGE_TRIO && worker > 2) {
            return false;
        }
        if (worker > WORKER_BOSS_INDEX) {
            return isSeasonThree() && currentSave().maxDepth >= BOSS_DEPTHS[worker - WORKER_BOSS_INDEX - 1];
        }
        return worker != WORKER_BOSS_INDEX || currentSave().constel[CONSTEL_GUARDIAN] > 0;
    }

    /** Nombre de minerais différents entrés au musée. */
    public static int countMuseumOres(Save save) {
        int count = 0;
        // Counts each rarity at most once, however many were found.
        for (Rarities.Rarity rarity : Rarities.getOrderedRarities()) {
            if (save.museum.getOrDefault(rarity.name(), 0L) > 0) {
                count++;
            }
        }
        return count;
    }

    /** Paliers du musée atteints (10, 100 et 1000 exemplaires par minerai). */
    public static int museumBonusLevels(Save save) {
        // Each ore gives up to three levels. Example: 150 of one ore and 12 of another give 2 + 1
        // = 3.
        int bonus = 0;
        for (Rarities.Rarity rarity : Rarities.getOrderedRarities()) {
            long found = save.museum.getOrDefault(rarity.name(), 0L);
            if (found >= 10) {
                bonus++;
            }
            if (found >= 100) {
                bonus++;
            }
            if (found >= 1000) {
                bonus++;
            }
        }
        return bonus;
    }

    /** Niveau effectif d'un familier : zéro pendant le défi « Sans familiers ». */
    public static int petLevel(Save save, int pet) {
        // The no-pets challenge zeroes every level without touching the stored levels.
        return save.challenge == CHALLENGE_NO_PETS ? 0 : save.pets[pet];
    }

    public static int petCost(int index) {
        Save save = currentSave();
        // Season rules: ceil(3 × 1.18^level), so level 0 costs 3 and level 10 costs 16; classic
        // rules use 3 + 3 × level.
        int cost = usesSeasonRules() ? (int) Math.ceil(3 * Math.pow(1.18, save.pets[index])) : PETS.get(index).cost(save.pets[index]);
        // After winning the no-pets challenge the price is cut by 20 % and rounded, never below 1:
        // 16 becomes 13.
        return save.challengesWon[CHALLENGE_NO_PETS] ? Math.max(1, (int) Math.round(cost * 0.8)) : cost;
    }

    public static int blackCatCost() {
        Save save = currentSave();
        // Starts at 5 gems and rises by 5 per level; levelUpBlackCat stops at level 15.
        int cost = 5 + 5 * save.blackCatLvl;
        return save.challengesWon[CHALLENGE_NO_PETS] ? Math.max(1, (int) Math.round(cost * 0.8)) : cost;
    }

    /**
     * The crit part starts at 6 % and the gem part appears from level 1.
     */
    public static String blackCatBonusText(int level) {
        return "+" + (6 + level) + " % de critiques" + (level > 0 ? ", +" + (2 * level) + " % de gemmes" : "");
    }

    private static boolean hasBlackCat(Save save) {
        // Owning the cat counts only outside the no-pets challenge.
        return save.blackCat && save.challenge != CHALLENGE_NO_PETS;
    }

    public static boolean levelUpBlackCat() {
        if (!isOnHomeServer()) {
            return false;
        }
        Save save = currentSave();
        // Only an owned cat below level 15 can level up; the price is taken from the gem bank.
        if (!save.blackCat || save.blackCatLvl >= 15) {
            return false;
        }
        int cost = blackCatCost();
        if (save.gemBank < cost) {
            return false;
        }
        save.gemBank -= cost;
        save.blackCatLvl++;
        playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2F, 0.6F);
        return true;
    }

    public static int countPetsOwned(Save save) {
        int count = 0;
        for (int level : save.pets) {
            if (level > 0) {
                count++;
            }
        }
        return count;
    }

    public static int countChallengesWon(Save save) {
        int count = 0;
        for (boolean won : save.challengesWon) {
            if (won) {
                count++;
            }
        }
        return count;
    }

    public static boolean isChallengeWon(int index) {
        return currentSave().challengesWon[index];
    }

    public static boolean isChallengeActive(int index) {
        return currentSave().challenge == index;
    }

    public static Cosmetic findCosmetic(String id) {
        for (Cosmetic cosmetic : COSMETICS) {
            if (cosmetic.id().equals(id)) {
                return cosmetic;
            }
        }
        // An unknown id falls back to the first style, "Or".
        return COSMETICS.get(0);
    }

    /** Biome d'une profondeur (tranche de 100), avec un numéro romain au-delà du dernier. */
    public static String biomeName(int depth) {
        // Example: depth 1,250 is tier 12, past the ten names, so it shows BIOME_NAMES[2] with
        // loop number 12 / 10 + 1 = 2 passed to romanNumeral.
        int tier = depth / 100;
        if (tier < BIOME_NAMES.length) {
            return BIOME_NAMES[tier];
        }
        int loop = tier / BIOME_NAMES.length + 1;
        return BIOME_NAMES[tier % BIOME_NAMES.length] + " " + IdleExtra.romanNumeral(loop);
    }

    /**
     * Applies to worker prices. Contracts cut 5 % per level (10 % at the cap of 2), a won Trio
     * another 10 %, Poverty multiplies by 10, and IdleExtra adds its own factor.
     */
    private static double shopCostMult() {
        Save save = currentSave();
        double mult = 1 - 0.05 * save.atelier[UPGRADE_CONTRACT];
        if (save.challengesWon[CHALLENGE_TRIO]) {
            mult *= 0.9;
        }
        if (save.challenge == CHALLENGE_POVERTY) {
            mult *= 10;
        }
        return mult * IdleExtra.priceMultiplier();
    }

    private static double workerCost(int worker, int owned) {
        // Example: Mineur (base 120) with 10 owned and no discount costs ceil(120 × 1.15^10) =
        // 486.
        return Math.ceil(WORKER_TYPES.get(worker).baseCost() * Math.pow(1.15, owned) * shopCostMult());
    }

    public static double nextWorkerCost(int worker) {
        return workerCost(worker, currentSave().workers[worker]);
    }

    /** Coût d'achat de {@code amount} mineurs d'affilée. */
    public static double workerCostFor(int worker, int amount) {
        double total = 0;
        int owned = currentSave().workers[worker];
        for (int i = 0; i < amount; i++) {
            total += workerCost(worker, owned + i);
        }
        return total;
    }

    /** Nombre de mineurs achetables avec les pépites actuelles (1000 au plus). */
    public static int maxAffordable(int worker) {
        int count = 0;
        double budget = currentSave().coins;
        int owned = currentSave().workers[worker];
        while (count < 1000) {
            double cost = workerCost(worker, owned + count);
            if (cost > budget) {
                break;
            }
            budget -= cost;
            count++;
        }
        return count;
    }

    public static int ownedWorkerTypes() {
        int types = 0;
        for (int count : currentSave().workers) {
            if (count > 0) {
                types++;
            }
        }
        return types;
    }

    /** Bonus de prestige : +2 % par éclat possédé. */
    public static double shardBonus() {
        return 0.02 * currentSave().shards;
    }

    /** Nombre de paliers atteints par un type de mineur. */
    public static int workerMilestones(int worker) {
        // Counts thresholds reached, from 0 to 9.
        int count = currentSave().workers[worker];
        int reached = 0;
        for (int milestone : WORKER_MILESTONES) {
            if (count >= milestone) {
                reached++;
            }
        }
        return reached;
    }

    /** Prochain palier d'un type de mineur, ou -1 s'ils sont tous atteints. */
    public static int nextMilestone(int worker) {
        // Gives the first threshold above the current count.
        int count = currentSave().workers[worker];
        for (int milestone : WORKER_MILESTONES) {
            if (count < milestone) {
                return milestone;
            }
        }
        return -1;
    }

    /** Multiplicateur d'un type de mineur : paliers × améliorations de boutique du type. */
    public static double workerRate(int worker) {
        Save save = currentSave();
        double rate = Math.pow(save.atelier[UPGRADE_TIER_BONUS] > 0 ? 2.5 : 2.0, workerMilestones(worker));
        for (int slot = 0; slot < shopTiers; slot++) {
            int index = shopIndex(worker, slot);
            // Only the worker's own tiers with a positive multiplier count; team-leader (0) and
            // talent (-1) tiers act elsewhere.
            if (index >= 0 && index < save.shop.length && save.shop[index] && SHOP.get(index).mult() > 0) {
                rate *= SHOP.get(index).mult();
            }
        }
        return rate * IdleExtra.gildMultiplier(worker);
    }

    /** Chefs d'équipe achetés (troisième amélioration de chaque mineur, règles de Saison 3). */
    public static int teamLeaderCount() {
        // Team leaders exist only in the four-tier season layout, where slot 2 is the leader.
        if (shopTiers != 4) {
            return 0;
        }
        Save save = currentSave();
        int count = 0;
        for (int worker = 0; worker < shopWorkers; worker++) {
            if (save.shop[shopIndex(worker, 2)]) {
                count++;
            }
        }
        return count;
    }

    /** Paliers d'équipe : une centaine de mineurs d'un même type en vaut un. */
    public static int teamTierCount() {
        // Counts every worker type. Example: 250 Apprentis and 120 Mineurs give 2 + 1 = 3 tiers.
        if (shopTiers != 4) {
            return 0;
        }
        int count = 0;
        for (int owned : currentSave().workers) {
            count += owned / 100;
        }
        return count;
    }

    public static double teamMultiplier() {
        // Example: 3 leaders and 3 tiers give 1.3 × 1.15 = 1.495.
        return (1 + 0.1 * teamLeaderCount()) * (1 + 0.05 * teamTierCount());
    }

    /** Niveau du talent d'un mineur : un par dizaine d'exemplaires, si le talent est acheté. */
    public static int talentLevel(int worker) {
        int index = shopIndex(worker, 3);
        Save save = currentSave();
        // Example: with the talent bought, 47 owned give level 4; without it the level is 0.
        return index >= 0 && index < save.shop.length && save.shop[index] ? save.workers[worker] / 10 : 0;
    }

    /** Bonus de singularité : +50 % chacune ; en Saison 3, +20 % à partir de la sixième. */
    public static double singularityBonus() {
        int levels = currentSave().singularities;
        // Example: 8 singularities give 2.5 + 0.6 = 3.1 under season rules and 4.0 otherwise.
        return isSeasonThree()
                ? 0.5 * Math.min(5, levels) + 0.2 * Math.max(0, levels - 5)
                : 0.5 * levels;
    }

    /** Ascensions comptées : celles de la partie + l'écho stellaire. */
    public static int totalAscensions() {
        // Adds the Écho stellaire levels to the current run's ascensions; each counts +10 % in
        // totalMultiplier.
        return currentSave().ascensions + currentSave().sing[SING_ECHO];
    }

    /** Multiplicateur de profondeur : +2 % par niveau et ×1,1 par tranche de 10. */
    public static double depthMultiplier() {
        int depth = currentSave().depth;
        // The exponent uses integer division. Example: depth 25 gives 1.5 × 1.1² = 1.815.
        return (1 + 0.02 * depth) * Math.pow(1.1, depth / 10);
    }

    /** +3 % par minerai du musée et +1 % par palier. */
    public static double museumMultiplier() {
        Save save = currentSave();
        // Example: 4 ores and 3 levels give 1 + 0.12 + 0.03 = 1.15.
        return 1 + 0.03 * countMuseumOres(save) + 0.01 * museumBonusLevels(save);
    }

    /** Multiplicateur global sur toute la production. */
    public static double totalMultiplier() {
        Save save = currentSave();
        // Multiplies every permanent factor together. Each term is neutral (1) when its source is
        // absent, so adding a factor never changes saves that lack it.
        double mult = MINE_ZONES.get(save.mine).mult() * (1 + shardBonus()) * (1 + 0.1 * totalAscensions())
                * (1 + 0.01 * Achievements.countEarned(save)) * (1 + 0.01 * save.atelier[UPGRADE_SYNERGY] * ownedWorkerTypes())
                * depthMultiplier() * museumMultiplier() * (1 + 0.05 * petLevel(save, PET_GOLEM)) * (1 + singularityBonus())
                * (1 + save.sing[SING_MINER_SOUL]) * DailyQuests.streakMultiplier() * teamMultiplier()
                * (1 + 0.01 * talentLevel(WORKER_BOSS_INDEX));
        if (save.challengesWon[CHALLENGE_STRIKE]) {
            mult *= 1.5;
        }
        if (save.challengesWon[CHALLENGE_MARATHON]) {
            mult *= 1.25;
        }
        if (save.challenge == CHALLENGE_MARATHON) {
            mult *= 0.5;
        }
        // Active production boosts are included here, which is why the closed-game formulas divide
        // them back out, and why clickValue, which uses this multiplier, also rises during them.
        return mult * challengeBonus() * IdleExtra.productionMultiplier() * IdleExtra.eventProductionBonus()
                * productionBoost();
    }

    /** Décomposition du multiplicateur global, facteur par facteur. */
    public static List<String> breakdownLines() {
        // Lists only factors away from their neutral value; the last line calls totalMultiplier
        // itself, so the total is right even for a factor not listed.
        Save save = currentSave();
        List<String> lines = new ArrayList<>();
        lines.add("Mine " + MINE_ZONES.get(save.mine).name() + " : ×" + formatDecimal(MINE_ZONES.get(save.mine).mult()));
        if (save.depth > 0) {
            lines.add("Profondeur " + save.depth + " : ×" + formatDecimal(depthMultiplier()));
        }
        if (save.shards > 0) {
            lines.add("Éclats gardés (" + save.shards + ") : +" + Math.round(shardBonus() * 100.0) + " %");
        }
        if (totalAscensions() > 0) {
            lines.add("Ascensions (" + totalAscensions() + ") : +" + 10 * totalAscensions() + " %");
        }
        if (Achievements.countEarned(save) > 0) {
            lines.add("Succès (" + Achievements.countEarned(save) + ") : +" + Achievements.countEarned(save) + " %");
        }
        if (save.atelier[UPGRADE_SYNERGY] > 0) {
            lines.add("Synergie : +" + save.atelier[UPGRADE_SYNERGY] * ownedWorkerTypes() + " %");
        }
        if (museumMultiplier() > 1.0) {
            lines.add("Musée : ×" + formatDecimal(museumMultiplier()));
        }
        if (petLevel(save, PET_GOLEM) > 0) {
            lines.add("Golem de compagnie : +" + 5 * petLevel(save, PET_GOLEM) + " %");
        }
        if (save.singularities > 0) {
            lines.add("Singularités (" + save.singularities + ") : +" + Math.round(100.0 * singularityBonus()) + " %");
        }
        if (teamLeaderCount() > 0) {
            lines.add("Chefs d'équipe (" + teamLeaderCount() + ") : +" + 10 * teamLeaderCount() + " %");
        }
        if (teamTierCount() > 0) {
            lines.add("Paliers d'équipe (" + teamTierCount() + ") : +" + 5 * teamTierCount() + " %");
        }
        if (talentLevel(WORKER_BOSS_INDEX) > 0) {
            lines.add("Talent du Gardien : +" + talentLevel(WORKER_BOSS_INDEX) + " %");
        }
        if (save.sing[SING_MINER_SOUL] > 0) {
            lines.add("Âme de mineur : ×" + (1 + save.sing[SING_MINER_SOUL]));
        }
        if (DailyQuests.streakMultiplier() > 1.0) {
            lines.add("Série de quêtes : ×" + formatDecimal(DailyQuests.streakMultiplier()));
        }
        if (save.challengesWon[CHALLENGE_STRIKE]) {
            lines.add("Défi Grève réussi : ×1,5");
        }
        if (save.challengesWon[CHALLENGE_MARATHON]) {
            lines.add("Défi Marathon réussi : ×1,25");
        }
        if (save.challenge == CHALLENGE_MARATHON) {
            lines.add("Défi Marathon en cours : ×0,5");
        }
        if (totalChallengeLevels() > 0) {
            lines.add("Niveaux de défis (" + totalChallengeLevels() + ") : +" + 2 * totalChallengeLevels() + " %");
        }
        if (IdleExtra.productionMultiplier() > 1.0) {
            lines.add("Anciens, reliques et labo : ×" + formatDecimal(IdleExtra.productionMultiplier()));
        }
        if (IdleExtra.eventProductionBonus() > 1.0) {
            lines.add("Mois des mineurs : ×" + formatDecimal(IdleExtra.eventProductionBonus()));
        }
        if (productionBoost() > 1.0) {
            lines.add("Bonus du moment : ×" + formatDecimal(productionBoost()));
        }
        lines.add("Total : ×" + formatDecimal(totalMultiplier()));
        return lines;
    }

    /** Production d'un exemplaire d'un type de mineur, en pépites par seconde. */
    public static double workerProduction(int worker) {
        // The Strike penalty hits only worker output; the flat pickaxe part of clickValue uses
        // totalMultiplier and is unaffected.
        double rate = WORKER_TYPES.get(worker).baseRate() * workerRate(worker) * totalMultiplier();
        return isChallengeActive(CHALLENGE_STRIKE) ? rate * 0.1 : rate;
    }

    /** Production totale des mineurs, en pépites par seconde. */
    public static double totalRate() {
        double rate = 0;
        // Sums over every worker type owned, including locked types carried over by softReset.
        for (int worker = 0; worker < WORKER_TYPES.size(); worker++) {
            if (currentSave().workers[worker] > 0) {
                rate += workerProduction(worker) * currentSave().workers[worker];
            }
        }
        return rate;
    }

    /** Part de la production ajoutée à chaque coup : 2 % de base + les outils achetés. */
    private static double shopMultiplierSum() {
        // The 0.02 base means each hit also yields 2 % of the production per second; each owned
        // tool adds 0.01.
        double sum = 0.02;
        // Tool items start at shopCount(), just after the worker items of the current layout.
        for (int i = shopCount(); i < SHOP.size(); i++) {
            if (currentSave().shop[i]) {
                sum += SHOP.get(i).mult();
            }
        }
        return sum;
    }

    /** Pépites par coup de pioche. */
    public static double clickValue() {
        Save save = currentSave();
        // pickaxe / 10.0 is a double division, so the 1.5 factor grows smoothly. Example: pickaxe
        // 10 with atelier pickaxe 2 gives 11 × 1.5 × 2 = 33 before totalMultiplier, plus totalRate
        // × shopMultiplierSum.
        double base = ((1 + save.pickaxe) * Math.pow(1.5, save.pickaxe / 10.0) * (1 + 0.5 * save.atelier[UPGRADE_PICKAXE])
                * totalMultiplier() + totalRate() * shopMultiplierSum()) * (1 + 0.01 * talentLevel(0));
        if (save.challengesWon[CHALLENGE_BARE_HANDS]) {
            base *= 2;
        }
        if (save.challenge == CHALLENGE_BARE_HANDS) {
            base *= 0.1;
        }
        return base * IdleExtra.clickMultiplier() * clickBoost();
    }

    public static double critChance() {
        Save save = currentSave();
        // All sources add up and the result is capped at 90 %.
        return Math.min(0.9, 0.001 * talentLevel(6) + 0.02 * save.atelier[UPGRADE_CRIT]
                + 0.01 * petLevel(save, PET_CAT) + (hasBlackCat(save) ? 0.06 + 0.01 * save.blackCatLvl : 0) + IdleExtra.critBonus());
    }

    /** Heures de gains jeu fermé au plus (48 h au plus selon les règles de saison). */
    public static double offlineHours() {
        Save save = currentSave();
        // Example: outside season rules, Veilleur 2 and Taupe 4 give 8 + 4 + 2 = 14 h.
        double hours = offlineHoursBase() + 0.1 * talentLevel(9) + 2 * save.atelier[UPGRADE_NIGHT_WATCH]
                + 0.5 * petLevel(save, PET_MOLE) + (save.challengesWon[CHALLENGE_NO_CLICK] ? 4 : 0) + IdleExtra.timeBonusHours();
        // Season rules cap the total at 48 h.
        return usesSeasonRules() ? Math.min(48, hours) : hours;
    }

    public static double coinsStart(int level) {
        // Level 1 starts with 100 coins and level 3 with 10,000.
        return level <= 0 ? 0 : Math.pow(10, level + 1);
    }

    public static double pickaxeCost() {
        // Example: pickaxe level 5 costs ceil(50 × 1.6^5) = 525, or ten times more during Poverty.
        return Math.ceil(50 * Math.pow(1.6, currentSave().pickaxe) * (isChallengeActive(CHALLENGE_POVERTY) ? 10 : 1));
    }

    /** Éclats gagnés en faisant un prestige maintenant (0 sous la profondeur requise). */
    public static int shardsAvailable() {
        Save save = currentSave();
        // Below the prestige depth nothing is available, so prestige() refuses.
        return save.depth < prestigeDepth() ? 0 : shardsForDepth(save.depth);
    }

    /** Éclats gagnés en faisant un prestige à une profondeur donnée. */
    public static int shardsForDepth(int depth) {
        // Example: depth 50 with no bonus gives floor(0.5 × 10^1.5) = 15, or 23 with the season's
        // ×1.5. The result is capped at one billion.
        return (int) Math.min(1E09,
                Math.floor((isSeasonThree() ? 1.5 : 1.0) * (1 + 0.01 * talentLevel(4)) * 0.5 * Math.pow(depth / 5.0, 1.5)
                        * shardMultiplier()));
    }

    /** Profondeur minimale d'un prestige, qui monte à chaque prestige. */
    public static int prestigeDepth() {
        // Example: after 3 prestiges, season rules need round(19.5) = 20 and classic rules need
        // 21.
        return isSeasonThree() ? (int) Math.round(15 + 1.5 * currentSave().prestiges) : 15 + 2 * currentSave().prestiges;
    }

    public static double shardMultiplier() {
        Save save = currentSave();
        // Constellation shards give +25 % per level, a won Poverty ×1.25, and IdleExtra its own
        // factor.
        return (1 + 0.25 * save.constel[CONSTEL_ECLATS])
                * (save.challengesWon[CHALLENGE_POVERTY] ? 1.25 : 1) * IdleExtra.shardMultiplier();
    }

    /** Profondeur à partir de laquelle {@code shards} éclats deviennent gagnables. */
    public static int depthForShards(int shards) {
        int depth = prestigeDepth();
        // Steps one level at a time from the prestige depth; if the goal is never reached, it
        // stops at 100,000.
        while (shardsForDepth(depth) < shards && depth < 100000) {
            depth++;
        }
        return depth;
    }

    /** Secondes de production pour gagner {@code coins} pépites ; -1 sans production. */
    public static double secondsToEarn(double coins) {
        if (coins <= 0) {
            return 0;
        }
        double rate = totalRate();
        // Returns -1 when nothing is produced, which is distinct from 0 for a non-positive target.
        return rate > 0 ? coins / rate : -1;
    }

    public static boolean canAscend() {
        return currentSave().prestiges >= prestigeRequirement();
    }

    /** Prestiges exigés pour une ascension. */
    public static int prestigeRequirement() {
        // Example: with 3 ascensions in total, season rules ask for 16 prestiges and classic rules
        // for 20.
        return isSeasonThree()
                ? Math.min(100, 10 + 2 * currentSave().ascensionsTotal)
                : Math.min(40, 14 + 2 * currentSave().ascensionsTotal);
    }

    /** Étoiles gagnées en faisant une ascension maintenant. */
    public static int starsAvailable() {
        // Based on the shards earned this ascension, with at least 1 before the multipliers.
        // Example: 2,700 shards give floor(√90) = 9, or 13 with the season's ×1.5.
        return (int) Math.floor((isSeasonThree() ? 1.5 : 1.0) * Math.max(1, Math.floor(Math.sqrt(currentSave().shardsEarned / 30.0)))
                * (1 + 0.5 * currentSave().sing[SING_STELLAR_MEMORY]));
    }

    public static boolean canSingularity() {
        return currentSave().ascensions >= ascensionRequirement();
    }

    /** Ascensions exigées pour une singularité. */
    public static int ascensionRequirement() {
        // Classic rules cap the requirement at 10; season rules keep adding one per singularity.
        return isSeasonThree() ? 2 + currentSave().singularities : Math.min(10, 4 + currentSave().singularities);
    }

    /** Fragments du Néant gagnés en faisant une singularité maintenant. */
    public static int fragmentsAvailable() {
        // Example: 80 stars earned give √16 = 4 fragments; the result is never below 1.
        return Math.max(1, (int) Math.floor((1 + 0.01 * talentLevel(14)) * Math.sqrt(currentSave().starsEarned / 5.0)));
    }

    /** Atelier : l'effet d'une amélioration à un niveau donné. */
    public static String perkText(int upgrade, int level) {
        // Labels only; the actual effects are computed in the methods that read save.atelier.
        return switch (upgrade) {
            case UPGRADE_PICKAXE -> "+" + (50 * level) + " % par coup";
            case UPGRADE_CONTRACT -> "-" + (5 * level) + " % sur les mineurs";
            case UPGRADE_DEPARTURE -> level == 0 ? "aucune pépite" : formatNumber(coinsStart(level)) + " pépites au départ";
            case UPGRADE_LOYAL_WORKERS -> level + " % des mineurs gardés";
            case UPGRADE_WORLD_KEY -> level == 0 ? "départ dans l'Overworld" : "départ dans " + (level == 1 ? "le Nether" : "l'End");
            case UPGRADE_GEM_HUNTER -> "gemmes ×" + formatDecimal(1 + 0.25 * level) + " plus fréquentes, ×" + formatDecimal(1 + 0.5 * level) + " plus grosses";
            case UPGRADE_NIGHT_WATCH -> (int) (offlineHoursBase() + 2 * level) + " h hors-ligne";
            case UPGRADE_CRIT -> (2 * level) + " % de coups ×10";
            case UPGRADE_SYNERGY -> "+" + level + " % × " + ownedWorkerTypes() + " types = +" + (level * ownedWorkerTypes()) + " %";
            case UPGRADE_BOSS_KILLER -> "+" + (20 * level) + " % de dégâts";
            case UPGRADE_DEEP_DRILL -> "-" + (4 * level) + " % par profondeur";
            case UPGRADE_TIER_BONUS -> level > 0 ? "paliers ×2,5" : "paliers ×2";
            case UPGRADE_LYNX_EYE -> "+" + (10 * level) + " % de filons, +" + (25 * level) + " % de durée";
            case UPGRADE_CHESTS -> "+" + (10 * level) + " % de coffres";
            // Java adds the long and the int before the string is appended, so rate 0.5 with level
            // 2 shows "60 % ...", not "5010".
            case UPGRADE_PATIENCE -> Math.round(100 * offlineRate()) + 5 * level + " % de production jeu fermé";
            case UPGRADE_WATCHMAKER -> "-" + (5 * level) + " % de recharge";
            default -> "";
        };
    }

    /** Constellation : l'effet d'une amélioration à un niveau donné. */
    public static String constellationText(int index, int level) {
        return switch (index) {
            case CONSTEL_AUTO -> level > 0 ? "actif" : "inactif";
            case CONSTEL_ECLATS -> "+" + (25 * level) + " % d'éclats";
            case CONSTEL_GUARDIAN -> level > 0 ? "débloqué" : "verrouillé";
            case CONSTEL_NEANT -> level > 0 ? "débloqué" : "verrouillé";
            case CONSTEL_MEMORY -> (10 * level) + " % des niveaux gardés";
            default -> "";
        };
    }

    /** Singularité : l'effet d'une amélioration à un niveau donné. */
    public static String singularityText(int upgrade, int level) {
        return switch (upgrade) {
            case SING_ECHO -> "+" + level + " ascension" + (level > 1 ? "s" : "");
            // These four cases are on/off upgrades.
            case SING_AUTOMATE, SING_COMBAT, SING_DOUBLE_VEIN, SING_KEPT_CONSTEL -> level > 0 ? "actif" : "inactif";
            case SING_DEEP_START -> "départ à la profondeur " + (10 * level);
            case SING_STELLAR_MEMORY -> "+" + (50 * level) + " % d'étoiles";
            case SING_MINER_SOUL -> "production ×" + (1 + level);
            default -> "";
        };
    }

    /** Familier : son effet à ce niveau. */
    public static String petText(int pet, int level) {
        return switch (pet) {
            case PET_GOLEM -> "+" + (5 * level) + " % de production";
            case PET_CAT -> "+" + level + " % de critiques";
            case PET_BAT -> "+" + (4 * level) + " % de filons";
            case PET_MOLE -> "+" + formatDecimal(0.5 * level) + " h jeu fermé";
            case PET_FIREFLY -> "+" + (8 * level) + " % de gemmes";
            case PET_DRAGONNET -> "+" + (6 * level) + " % de dégâts, +" + level + " s";
            default -> "";
        };
    }

    /** Badge de rang : ✧ ascensions, ✦ prestiges. */
    public static String rankBadges(int ascensions, int prestiges) {
        if (ascensions <= 0 && prestiges <= 0) {
            return "";
        }
        // Example: 2 ascensions and 5 prestiges give "✧2 ✦5"; a zero count drops its part.
        return (ascensions > 0 ? "✧" + ascensions + (prestiges > 0 ? " " : "") : "")
                + (prestiges > 0 ? "✦" + prestiges : "");
    }

    public static String currentRankBadges() {
        // Pairs the lifetime ascension count with the current run's prestige count.
        return rankBadges(currentSave().ascensionsTotal, currentSave().prestiges);
    }

    private static double boostMultiplier(BoostKind kind) {
        // Multiplies every unexpired boost of the kind, so boosts with different names stack
        // multiplicatively.
        long now = System.currentTimeMillis();
        double mult = 1.0;
        for (Boost boost : ACTIVE_BOOSTS) {
            if (boost.kind() == kind && boost.until() > now) {
                mult *= boost.mult();
            }
        }
        return mult;
    }

    public static double productionBoost() {
        return boostMultiplier(BoostKind.PROD);
    }

    public static double clickBoost() {
        return boostMultiplier(BoostKind.CLICK);
    }

    public static double gemBoost() {
        return boostMultiplier(BoostKind.GEM);
    }

    /** Boosts encore actifs (les périmés sont retirés au passage). */
    public static List<Boost> activeBoosts() {
        long now = System.currentTimeMillis();
        // Returns the live list after pruning; the HUD iterates it directly.
        ACTIVE_BOOSTS.removeIf(boost -> boost.until() <= now);
        return ACTIVE_BOOSTS;
    }

    /** Ajoute un boost ; un boost de même nom et de même type est remplacé, sa fin la plus tardive gardée. */
    public static void addBoost(BoostKind kind, double mult, int seconds, String name, String icon) {
        // Two uses of the same boost never stack: the new multiplier replaces the old, and the
        // later end time is kept. Two gold fevers of 60 s give one ×3 lasting until the later end,
        // not ×9.
        long until = System.currentTimeMillis() + seconds * 1000L;
        for (int i = ACTIVE_BOOSTS.size() - 1; i >= 0; i--) {
            Boost existing = ACTIVE_BOOSTS.get(i);
            if (existing.name().equals(name) && existing.kind() == kind) {
                until = Math.max(until, existing.until());
                ACTIVE_BOOSTS.remove(i);
            }
        }
        ACTIVE_BOOSTS.add(new Boost(kind, mult, until, name, icon));
    }

    /** Dernier message, visible 6 s. */
    public static String currentMessage() {
        // An empty string after 6 s lets the HUD drop the line.
        return System.currentTimeMillis() - lastMessageTime < 6000 ? lastMessage : "";
    }

    public static void setMessage(String message) {
        lastMessage = message;
        lastMessageTime = System.currentTimeMillis();
    }

    public static long sessionSeconds() {
        return (System.currentTimeMillis() - sessionStart) / 1000L;
    }

    private static void markActivity() {
        sessionStart = System.currentTimeMillis();
    }

    /** Ajoute des pépites et fait progresser la profondeur et la zone. */
    public static void addCoins(double amount) {
        // Does nothing off the game's server, so every gain routed through here is blocked there.
        if (!isOnHomeServer()) return;
        Save save = currentSave();
        // Every total moves together; totalEarned resets on prestige, while allTime and bestRun
        // keep growing.
        save.coins += amount;
        save.totalEarned += amount;
        save.allTime += amount;
        save.weekEarned += amount;
        if (save.totalEarned > save.bestRun) {
            save.bestRun = save.totalEarned;
        }
        DailyQuests.addProgress("earn", amount);
        advanceDepth(amount);
        updateZone(save);
    }

    public static boolean zoneChangesAllowed() {
        return true;
    }

    /** Profondeur à laquelle la prochaine zone se débloque, ou -1 si la dernière est atteinte. */
    public static int nextZoneDepth() {
        Save save = currentSave();
        // Needs both a zone index allowed for this save and a depth threshold for it.
        return save.mine + 1 <= maxMineIndex(save) && save.mine + 1 < MINE_DEPTHS.length ? MINE_DEPTHS[save.mine + 1] : -1;
    }

    /** Vrai s'il reste une zone que la profondeur peut débloquer. */
    public static boolean hasNextZone() {
        return nextZoneDepth() >= 0;
    }

    /** Passe à la zone débloquée par la profondeur actuelle. */
    public static void updateZone(Save save) {
        // The check returns true, so zone changes are never blocked.
        if (!zoneChangesAllowed()) {
            return;
        }
        int target = 0;
        // Keeps the last threshold reached. Example: depth 32 gives index 2 (End).
        for (int i = 0; i < MINE_DEPTHS.length; i++) {
            if (save.depth >= MINE_DEPTHS[i]) {
                target = i;
            }
        }
        target = Math.min(target, maxMineIndex(save));
        // Zones only move forward here; a zone bought with buyNextZone before its depth is kept.
        if (target <= save.mine) {
            return;
        }
        save.mine = target;
        lastZoneChange = System.currentTimeMillis();
        setMessage("⛏ Nouvelle zone : " + MINE_ZONES.get(target).name()
                + " (production ×" + formatDecimal(MINE_ZONES.get(target).mult()) + ")");
        playSound(SoundEvents.PLAYER_LEVELUP, 1, 0.6F);
    }

    public static void addChest(int rarity) {
        if (!isOnHomeServer()) return;
        // Index 0 common, 1 rare, 2 legendary, as in Save.chests.
        currentSave().chests[rarity]++;
    }

    public static void addGems(int amount) {
        addGemsFrom(amount, "autre");
    }

    public static void addGemsFrom(int amount, String source) {
        if (!isOnHomeServer()) return;
        currentSave().gemBank += amount;
        recordSource("gems." + source, amount);
    }

    /** Pépites exigées pour descendre d'un cran depuis {@code depth}. */
    public static double depthCost(int depth) {
        Save save = currentSave();
        // Up to depth 120 each level costs ×1.5 more, and ×1.3 after that. Example: depth 10 costs
        // about 300 × 57.7 ≈ 17,300 before discounts.
        return 300 * Math.pow(1.5, Math.min(depth, 120)) * Math.pow(1.3, Math.max(0, depth - 120))
                * IdleExtra.depthCostMultiplier() * Math.max(0.5, 1 - 0.002 * talentLevel(2))
                * Math.max(0.5, 1 - 0.04 * save.atelier[UPGRADE_DEEP_DRILL])
                * (save.challenge == CHALLENGE_CURSED_ROCK ? 3 : 1)
                * (save.challengesWon[CHALLENGE_CURSED_ROCK] ? 0.8 : 1);
    }

    /** Un boss garde la prochaine profondeur (multiple de 10) et la progression est pleine. */
    public static boolean isBossReady() {
        Save save = currentSave();
        // True when the next level is a multiple of 10 and progress has filled; depth 9 with full
        // progress waits for the depth-10 boss.
        return (save.depth + 1) % 10 == 0 && save.depthProgress >= depthCost(save.depth);
    }

    /** Fait descendre la profondeur ; la progression s'arrête devant chaque boss. */
    private static void advanceDepth(double amount) {
        Save save = currentSave();
        // Coins add to progress, and full levels are converted while the progress covers them.
        save.depthProgress += amount;
        int guard = 0;
        // At most 50 levels per call, so a huge gain cannot loop for long; leftover progress
        // carries over to later calls.
        while (save.depthProgress >= depthCost(save.depth) && guard++ < 50) {
            if ((save.depth + 1) % 10 == 0) {
                // At a boss gate the progress is pinned at the full cost and the excess is
                // dropped; only defeatBoss can pass the gate.
                save.depthProgress = depthCost(save.depth);
                return;
            }
            save.depthProgress -= depthCost(save.depth);
            save.depth++;
            onDepthReached();
        }
    }

    private static void onDepthReached() {
        Save save = currentSave();
        // A new record marks the online rank dirty and, under season rules, grants season
        // experience.
        if (save.depth > save.maxDepth) {
            save.maxDepth = save.depth;
            IdleOnline.markShareDirty();
            if (usesSeasonRules()) IdleExtra.addSeasonXp(3.0, "record");
        }
        DailyQuests.addProgress("depth", 1);
        if (save.depth % 100 == 0) {
            setMessage("▼ Nouveau biome : " + biomeName(save.depth));
        }
        // Runs on every level reached, including the one gained from a boss, so a challenge can
        // end during a fight.
        if (save.challenge >= 0 && save.depth >= challengeGoal(save.challenge)) {
            completeChallenge();
        }
        if (containsInt(save.depth, 50, 100, 150, 200, 300, 500, 750, 1000, 1500, 2000)) {
            recordMark("d" + save.depth);
        }
    }

    public static double bossDamageMult() {
        Save save = currentSave();
        // Each source multiplies the damage. Example: Tueur 3 and Dragonnet 5 give 1.6 × 1.3 =
        // 2.08 before the other factors.
        return (1 + 0.02 * talentLevel(3)) * (1 + 0.2 * save.atelier[UPGRADE_BOSS_KILLER])
                * (1 + 0.06 * petLevel(save, PET_DRAGONNET)) * (save.challengesWon[CHALLENGE_TIME_TRIAL] ? 2 : 1) * IdleExtra.damageMultiplier();
    }

    /** Secondes pour battre un boss. */
    public static int bossTimeLimit() {
        Save save = currentSave();
        // Time Trial fixes the limit at 10 s; otherwise 30 s plus the bonuses.
        int seconds = isChallengeActive(CHALLENGE_TIME_TRIAL) ? 10
                : 30 + (int) Math.round(0.2 * talentLevel(12)) + petLevel(save, PET_DRAGONNET)
                + (save.challengesWon[CHALLENGE_ENRAGED_BOSSES] ? 10 : 0) + IdleExtra.timeBonusSeconds();
        // Season rules cap the limit at 120 s.
        return usesSeasonRules() ? Math.min(120, seconds) : seconds;
    }

    /** Fait apparaître le boss du palier actuel ; faux s'il y en a déjà un, s'il n'est pas prêt ou vient de fuir. */
    public static boolean spawnBoss() {
        if (!isOnHomeServer()) return false;
        Save save = currentSave();
        // Refuses while a boss is alive, before the gate fills, and during the 3 s after an
        // escape.
        if (CURRENT_BOSS != null || !isBossReady() || System.currentTimeMillis() < bossFleeAt) {
            return false;
        }
        // Example: depth 9 gives (1 - 1) % 6 = 0, the first name; depth 69 wraps back to 0 as
        // well.
        int index = ((save.depth + 1) / 10 - 1) % BOSS_NAMES.length;
        // A gate at a multiple of 100 gets a starred name from IdleExtra.bossName, +50 % health
        // and 15 extra seconds.
        boolean milestone = (save.depth + 1) % 100 == 0;
        // Halloween replaces a regular boss, never a milestone, when the bait is set or a 30 %
        // roll succeeds; the bait is used up.
        boolean pumpkinKing = !milestone && isHalloween() && (save.pumpkinBait || RANDOM.nextDouble() < 0.3);
        if (pumpkinKing) {
            save.pumpkinBait = false;
        }
        double healthMult = IdleExtra.eventMultiplier() * (milestone ? 1.5 : 1.0);
        // Health is half the gate's depth cost times the event factor. Example: depth 9 costs
        // about 11,530, so the boss has about 5,770; the Pumpkin King has 1.5 times that.
        CURRENT_BOSS = pumpkinKing
                ? new Boss("Roi Citrouille", "b6", depthCost(save.depth) * 0.5 * 1.5 * healthMult,
                        System.currentTimeMillis() + bossTimeLimit() * 1000L)
                : new Boss(milestone ? "★ " + IdleExtra.bossName(save.depth + 1) : BOSS_NAMES[index],
                        "b" + index, depthCost(save.depth) * 0.5 * healthMult,
                        System.currentTimeMillis() + (bossTimeLimit() + (milestone ? 15 : 0)) * 1000L);
        CURRENT_BOSS.pumpkinKing = pumpkinKing;
        if (save.challenge == CHALLENGE_ENRAGED_BOSSES) {
            // maxHealth and health are set only by the constructor, so Enraged builds a new boss
            // with three times the health and copies the Pumpkin flag.
            Boss boss = new Boss(CURRENT_BOSS.name, CURRENT_BOSS.icon, CURRENT_BOSS.maxHealth * 3.0, CURRENT_BOSS.deadline);
            boss.pumpkinKing = pumpkinKing;
            CURRENT_BOSS = boss;
        }
        playSound(pumpkinKing ? SoundEvents.WITCH_CELEBRATE : SoundEvents.WITHER_SPAWN, pumpkinKing ? 0.8F : 1.4F, 0.25F);
        return true;
    }

    private static void damageBoss(double value) {
        if (CURRENT_BOSS == null) {
            return;
        }
        // Clicks and per-tick production both land here, multiplied by bossDamageMult.
        CURRENT_BOSS.health -= value * bossDamageMult();
        CURRENT_BOSS.hits++;
        if (CURRENT_BOSS.health <= 0) {
            defeatBoss();
        }
    }

    private static void defeatBoss() {
        Save save = currentSave();
        // A kill on the first recorded hit unlocks the "onecoup" achievement.
        boolean oneHit = CURRENT_BOSS.hits <= 1;
        boolean pumpkinKing = CURRENT_BOSS.pumpkinKing;
        lastDefeatedBoss = CURRENT_BOSS.name;
        lastDefeatedIcon = CURRENT_BOSS.icon;
        lastBossKillTime = System.currentTimeMillis();
        // Cleared before onDepthReached, so a challenge or message triggered by the new depth sees
        // no boss.
        CURRENT_BOSS = null;
        // Computed from the gate depth before the increment: a quarter of that level's cost.
        double reward = depthCost(save.depth) * 0.25;
        // Progress restarts from zero at the new depth, which is where the boss gate left it
        // pinned.
        save.depthProgress = 0;
        save.depth++;
        save.bossesBeaten++;
        save.bossFails = 0;
        onDepthReached();
        // ascBest is reset by ascend and singularity, so under season rules each new run rewards
        // bosses again only past its own record.
        boolean newRecord = save.depth > save.ascBest;
        if (newRecord) {
            save.ascBest = save.depth;
        }
        // Selon les règles de saison, seules les victoires au-delà du record récompensent.
        boolean rewards = !usesSeasonRules() || newRecord;
        // Integer division: depth 100 gives 1 + 2 = 3 gems, doubled for the Pumpkin King.
        int gems = rewards ? (int) Math.round((1 + save.depth / 50) * (pumpkinKing ? 2 : 1) * IdleExtra.gemMultiplier()) : 0;
        addGemsFrom(gems, "boss");
        // Added straight to coins and allTime, not through addCoins, so the reward does not move
        // depth progress or the run totals.
        save.coins += reward;
        save.allTime += reward;
        String chestNote = "";
        if (rewards) {
            if (save.depth % 100 == 0) {
                addChest(2);
                chestNote = " + coffre légendaire";
            } else if (save.depth % 50 == 0) {
                addChest(1);
                chestNote = " + coffre rare";
            } else if (pumpkinKing || RANDOM.nextDouble() < (0.15 + 0.07 * save.atelier[UPGRADE_CHESTS]) * (1 + 0.01 * talentLevel(10))) {
                addChest(0);
                chestNote = " + coffre";
            }
        }
        String extraNote = chestNote + IdleExtra.bossFightReward(save.depth, save.depth % 100 == 0, newRecord);
        DailyQuests.addProgress("boss", 1);
        if (oneHit) {
            unlockAchievement("onecoup");
        }
        if (pumpkinKing) {
            int candies = 5 + RANDOM.nextInt(6);
            save.candies += candies;
            save.pumpkinKings++;
            extraNote += " + " + candies + " bonbons";
            unlockAchievement("roicitrouille");
        }
        setMessage("💀 " + lastDefeatedBoss + " vaincu ! Profondeur " + save.depth
                + " · +" + gems + " gemme" + (gems > 1 ? "s" : "") + extraNote);
        celebrationType = 4;
        celebrationStart = System.currentTimeMillis();
        playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1, 0.6F);
        IdleOnline.markShareDirty();
    }

    /** Le chrono est écoulé : le boss s'enfuit, il faudra le relancer après 3 s. */
    private static void bossEscape() {
        Save save = currentSave();
        CURRENT_BOSS = null;
        save.bossFails++;
        // Keyed by the gate depth as text, so repeated failures at the same boss accumulate.
        save.bossFailAt.merge(String.valueOf(save.depth + 1), 1, Integer::sum);
        if (save.bossFails >= 10) unlockAchievement("rate10");
        // spawnBoss refuses until this time passes.
        bossFleeAt = System.currentTimeMillis() + 3000;
        setMessage("☠ Le boss s'est enfui… Améliore ta mine et retente !");
        playSound(SoundEvents.VILLAGER_NO, 0.8F, 0.6F);
    }

    public static double getClickStamina() {
        return CLICK_STAMINA;
    }

    public static boolean isExhausted() {
        return PICKAXE_TIRED;
    }

    public static long clickLockRemaining() {
        return Math.max(0, clickLockUntil - System.currentTimeMillis());
    }

    /** 30 intervalles de clic rapprochés et presque identiques : auto-clic. */
    private static boolean isClickSpam() {
        // Needs a full window of 30 gaps.
        if (intervalCount < CLICK_INTERVALS.length) {
            return false;
        }
        double mean = 0;
        for (long interval : CLICK_INTERVALS) {
            mean += interval;
        }
        mean /= CLICK_INTERVALS.length;
        // Slow clicking (mean gap above 400 ms) is never flagged.
        if (mean > 400) {
            return false;
        }
        double variance = 0;
        for (long interval : CLICK_INTERVALS) {
            variance += (interval - mean) * (interval - mean);
        }
        // Flags a standard deviation under 4 ms. An auto-clicker at 100 ms ± 2 ms trips it; human
        // clicks vary far more.
        return Math.sqrt(variance / CLICK_INTERVALS.length) < 4;
    }

    /**
     * Un clic sur « Miner ».
     *
     * @return le gain du clic, ou une valeur négative si refusé : -1 trop de clics par seconde,
     *         -2 pioche bloquée (auto-clic), -3 défi « Sans clic ».
     */
    public static double registerClick() {
        if (!isOnHomeServer()) return 0;
        long now = System.currentTimeMillis();
        // Checks run in order: Sans clic (-3), spam lock (-2), per-second cap (-1). A rejected
        // click records no interval and costs no stamina.
        if (isChallengeActive(CHALLENGE_NO_CLICK)) {
            return -3;
        }
        if (now < clickLockUntil) {
            return -2;
        }
        // Drops timestamps older than one second; 12 remaining means this click would be the
        // thirteenth.
        while (!RECENT_CLICKS.isEmpty() && now - RECENT_CLICKS.peekFirst() >= 1000) {
            RECENT_CLICKS.pollFirst();
        }
        if (RECENT_CLICKS.size() >= MAX_CLICKS_PER_SECOND) {
            return -1;
        }
        RECENT_CLICKS.addLast(now);
        // Only gaps under 2 s enter the window; a longer pause empties it, so resting between
        // bursts resets detection.
        if (lastClickTime > 0 && now - lastClickTime < 2000) {
            System.arraycopy(CLICK_INTERVALS, 1, CLICK_INTERVALS, 0, CLICK_INTERVALS.length - 1);
            CLICK_INTERVALS[CLICK_INTERVALS.length - 1] = now - lastClickTime;
            intervalCount = Math.min(CLICK_INTERVALS.length, intervalCount + 1);
        } else {
            // Pause de 2 s ou plus : la série d'intervalles repart de zéro.
            intervalCount = 0;
        }
        lastClickTime = now;
        if (isClickSpam()) {
            // Locks the pickaxe for a minute and counts the catch in the save.
            clickLockUntil = now + 60_000;
            intervalCount = 0;
            currentSave().caught++;
            setMessage("🤖 Clics trop réguliers : pioche bloquée 1 min");
            playSound(SoundEvents.VILLAGER_NO, 1, 0.6F);
            return -2;
        }
        CLICK_STAMINA = Math.max(0, CLICK_STAMINA - 1.0);
        // Tiredness starts when stamina hits 0 and ends in the tick loop once regeneration reaches
        // 60.
        if (CLICK_STAMINA <= 0 && !PICKAXE_TIRED) {
            PICKAXE_TIRED = true;
            setMessage("\ud83d\ude2e\u200d\ud83d\udca8 Pioche fatiguée : coups à " + Math.round(TIRED_CLICK_MULT * 100) + " % le temps de souffler");
        }
        // A tired pickaxe hits at 25 % and finds no gems.
        double value = applyClick(false, PICKAXE_TIRED ? TIRED_CLICK_MULT : 1.0);
        DailyQuests.addProgress("clicks", 1);
        return value;
    }

    /** Coup de pioche venu d'un vrai bloc miné. */
    public static double manualClick(boolean real) {
        if (!isOnHomeServer()) {
            return 0;
        }
        // Real blocks always hit at MANUAL_BLOCK_SHARE, so they ignore stamina and the click
        // limits.
        return applyClick(real, MANUAL_BLOCK_SHARE);
    }

    private static double applyClick(boolean real, double multiplier) {
        Save save = currentSave();
        double value = clickValue() * multiplier;
        // A crit multiplies the hit by IdleExtra.critMultiplier; crits from real blocks show no
        // message.
        if (critChance() > 0 && RANDOM.nextDouble() < critChance()) {
            value *= IdleExtra.critMultiplier();
            save.crits++;
            if (!real) {
                setMessage("⚡ Coup critique ! +" + formatNumber(value) + " pépites");
            }
        }
        addCoins(value);
        if (CURRENT_BOSS != null) {
            // The hit's value, crit included, also damages the current boss.
            damageBoss(value);
        }
        if (real) {
            save.realBlocks++;
            DailyQuests.addProgress("real", 1);
        } else {
            save.clicks++;
        }
        // Pas de gemme pour un coup affaibli (pioche fatiguée).
        double gemRate = multiplier < (real ? 0.5 : 1.0) ? 0
                : 1.0 / (real ? 1500 : 500) * (1 + 0.25 * save.atelier[UPGRADE_GEM_HUNTER])
                * (1 + 0.08 * petLevel(save, PET_FIREFLY)) * (hasBlackCat(save) ? 1 + 0.02 * save.blackCatLvl : 1)
                * gemBoost() * IdleExtra.gemMultiplier();
        // Gem chance per hit is 1/500 for clicks and 1/1500 for blocks, raised by the gem bonuses;
        // a weaker hit than its normal share gets 0. A found gem pays at least 50 coins, or ten
        // times the rate plus ten times the hit.
        if (RANDOM.nextDouble() < gemRate) {
            double gemBonus = Math.max(50, totalRate() * 10 + value * 10) * (1 + 0.5 * save.atelier[UPGRADE_GEM_HUNTER]);
            addCoins(gemBonus);
            save.gems++;
            addGemsFrom(1, real ? "bloc" : "clic");
            DailyQuests.addProgress("gems", 1);
            setMessage("💎 Gemme trouvée ! +" + formatNumber(gemBonus) + " pépites");
            playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.4F, 0.8F);
        }
        return value;
    }

    public static boolean buyWorkers(int worker, int amount) {
        if (!isOnHomeServer()) return false;
        // Locked workers cannot be bought, and the whole batch must be affordable.
        if (amount <= 0 || !isWorkerUnlocked(worker)) {
            return false;
        }
        double totalCost = workerCostFor(worker, amount);
        if (currentSave().coins < totalCost) {
            return false;
        }
        currentSave().coins -= totalCost;
        currentSave().workers[worker] += amount;
        DailyQuests.addProgress("buy", amount);
        // Each purchase restarts sessionSeconds().
        markActivity();
        clickSound();
        return true;
    }

    public static boolean buyPickaxe() {
        if (!isOnHomeServer()) return false;
        // Bare Hands keeps the pickaxe at its level.
        if (isChallengeActive(CHALLENGE_BARE_HANDS)) {
            return false;
        }
        double cost = pickaxeCost();
        if (currentSave().coins < cost) {
            return false;
        }
        currentSave().coins -= cost;
        currentSave().pickaxe++;
        markActivity();
        clickSound();
        return true;
    }

    /** Achète jusqu'à {@code amount} niveaux de pioche ; renvoie le nombre de niveaux pris. */
    public static int buyPickaxes(int amount) {
        if (!isOnHomeServer()) return 0;
        if (isChallengeActive(CHALLENGE_BARE_HANDS)) {
            return 0;
        }
        int bought = 0;
        // Re-prices each level, since the cost grows 1.6× per level.
        while (bought < amount) {
            double cost = pickaxeCost();
            if (currentSave().coins < cost) {
                break;
            }
            currentSave().coins -= cost;
            currentSave().pickaxe++;
            bought++;
        }
        if (bought > 0) {
            markActivity();
            clickSound();
        }
        return bought;
    }

    public static boolean buyNextZone() {
        if (!isOnHomeServer()) return false;
        int next = currentSave().mine + 1;
        // Past the last zone the cost is 0, but the maxMineIndex check below refuses anyway.
        double cost = next < MINE_ZONES.size() ? MINE_ZONES.get(next).cost() * (isChallengeActive(CHALLENGE_POVERTY) ? 10 : 1) : 0;
        if (next > maxMineIndex(currentSave()) || currentSave().coins < cost) {
            return false;
        }
        currentSave().coins -= cost;
        currentSave().mine = next;
        markActivity();
        setMessage("⛏ Nouvelle mine : " + MINE_ZONES.get(next).name()
                + " (production ×" + formatDecimal(MINE_ZONES.get(next).mult()) + ")");
        playSound(SoundEvents.PLAYER_LEVELUP, 1, 0.6F);
        return true;
    }

    public static double zoneCost(int index) {
        // Poverty multiplies zone prices by 10, as in buyNextZone.
        return MINE_ZONES.get(index).cost() * (isChallengeActive(CHALLENGE_POVERTY) ? 10 : 1);
    }

    public static boolean shopCanUnlock(int index) {
        Save save = currentSave();
        ShopItem item = SHOP.get(index);
        // Tools unlock on the total of clicks plus real blocks; worker items on owning enough of
        // an unlocked worker.
        if (item.worker() < 0) {
            return save.clicks + save.realBlocks >= item.need();
        }
        return isWorkerUnlocked(item.worker()) && save.workers[item.worker()] >= item.need();
    }

    public static double shopCost(int index) {
        // The Forgeronne talent cuts up to 50 %: 200 owned give level 20 and ×0.8.
        return SHOP.get(index).cost() * Math.max(0.5, 1 - 0.01 * talentLevel(11));
    }

    public static boolean buyShopItem(int index) {
        if (!isOnHomeServer()) return false;
        Save save = currentSave();
        ShopItem item = SHOP.get(index);
        double cost = shopCost(index);
        // Each item is bought once per run; softReset clears the flags.
        if (save.shop[index] || !shopCanUnlock(index) || save.coins < cost) {
            return false;
        }
        save.coins -= cost;
        save.shop[index] = true;
        markActivity();
        playSound(SoundEvents.ANVIL_USE, 1.6F, 0.3F);
        return true;
    }

    /** Remise à zéro de la partie en cours (prestige, ascension, singularité, début de défi). */
    private static void softReset(Save save) {
        // Starting coins come from Départ rapide.
        save.coins = coinsStart(save.atelier[UPGRADE_DEPARTURE]);
        save.totalEarned = 0;
        int kept = save.atelier[UPGRADE_LOYAL_WORKERS];
        for (int i = 0; i < save.workers.length; i++) {
            // Keeps 1 % of each worker type per Mineurs fidèles level, rounded down: 37 with level
            // 3 keep 1.
            save.workers[i] = (int) Math.floor(save.workers[i] * 0.01 * kept);
        }
        save.pickaxe = 0;
        // Clé des mondes starts the run in a later zone, never past the zones this save can reach.
        save.mine = Math.min(save.atelier[UPGRADE_WORLD_KEY], maxMineIndex(save));
        // Départ profond starts 10 levels deeper per level, with progress cleared.
        save.depth = 10 * save.sing[SING_DEEP_START];
        save.depthProgress = 0;
        // Shop flags are rebuilt at the current shop size, so all items are lost for the new run.
        save.shop = new boolean[SHOP.size()];
        CURRENT_BOSS = null;
    }

    public static boolean prestige() {
        if (!isOnHomeServer()) return false;
        int shards = shardsAvailable();
        if (shards <= 0) {
            return false;
        }
        Save save = currentSave();
        // Prestiging at exactly the required depth unlocks "pile".
        if (save.depth == prestigeDepth()) {
            unlockAchievement("pile");
        }
        // Read before addSoulsFrom so the message uses the value from before this prestige.
        double souls = IdleExtra.depthSouls();
        IdleExtra.addSoulsFrom(save.depth / 10.0, "prestige");
        IdleExtra.addSeasonXp(limitXp(15.0), "prestige");
        recordSource("shards.prestige", shards);
        // Adds in long and caps at two billion before narrowing, so a large gain cannot wrap to a
        // negative int.
        save.shards = (int) Math.min(2_000_000_000L, (long) save.shards + shards);
        save.shardsEarned += shards;
        save.prestiges++;
        save.prestigesTotal++;
        if (containsInt(save.prestigesTotal, 1, 10, 25, 50, 100, 200, 500)) {
            recordMark("p" + save.prestigesTotal);
        }
        // Any running challenge ends without reward before the reset.
        save.challenge = -1;
        softReset(save);
        DailyQuests.addProgress("prestige", 1);
        // Saved right away, so a crash after a prestige does not undo it.
        saveGame();
        setMessage("✦ Prestige " + save.prestiges + " ! +" + shards + " éclat" + (shards > 1 ? "s" : "")
                + (souls > 0 ? ", +" + formatNumber(souls) + " âmes" : ""));
        celebrationType = 1;
        celebrationStart = System.currentTimeMillis();
        playSound(SoundEvents.AMETHYST_CLUSTER_BREAK, 0.8F, 1.0F);
        playSound(SoundEvents.PLAYER_LEVELUP, 1.4F, 0.7F);
        IdleOnline.markShareDirty();
        return true;
    }

    public static boolean ascend() {
        if (!isOnHomeServer()) return false;
        if (!canAscend()) {
            return false;
        }
        Save save = currentSave();
        // Computed before shards are wiped, since starsAvailable reads shardsEarned.
        int stars = starsAvailable();
        save.stars += stars;
        save.starsEarned += stars;
        save.ascensions++;
        save.ascensionsTotal++;
        // Resets the boss-reward record, so bosses pay again from the start of the next run.
        save.ascBest = 0;
        IdleExtra.addSeasonXp(limitXp(60.0), "ascension");
        if (containsInt(save.ascensionsTotal, 1, 2, 3, 5, 10, 20, 50)) {
            recordMark("a" + save.ascensionsTotal);
        }
        // Mémoire : l'atelier garde 10 % de ses niveaux par niveau de constellation.
        int memory = save.constel[CONSTEL_MEMORY];
        // Mémoire keeps 10 % of each level per constellation level, rounded down: level 10 with
        // Mémoire 3 keeps 3, and Mémoire 0 wipes everything.
        for (int i = 0; i < save.atelier.length; i++) {
            save.atelier[i] = (int) Math.floor(save.atelier[i] * 0.1 * memory);
        }
        save.shards = 0;
        save.shardsEarned = 0;
        save.prestiges = 0;
        save.challenge = -1;
        softReset(save);
        // Overrides the Départ rapide coins that softReset just granted.
        save.coins = 0;
        saveGame();
        setMessage("✧ Ascension " + save.ascensions + " ! +" + stars + " étoile" + (stars > 1 ? "s" : ""));
        celebrationType = 2;
        celebrationStart = System.currentTimeMillis();
        playSound(SoundEvents.END_PORTAL_SPAWN, 0.5F, 1.2F);
        playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.6F, 1.4F);
        IdleOnline.markShareDirty();
        return true;
    }

    public static boolean singularity() {
        if (!isOnHomeServer()) return false;
        if (!canSingularity()) {
            return false;
        }
        Save save = currentSave();
        // Computed before the stars are wiped, since fragmentsAvailable reads starsEarned.
        int fragments = fragmentsAvailable();
        save.fragments += fragments;
        save.singularities++;
        save.ascBest = 0;
        IdleExtra.addSeasonXp(limitXp(250.0), "singularite");
        if (containsInt(save.singularities, 1, 2, 3, 5, 10, 20)) {
            recordMark("s" + save.singularities);
        }
        save.ascensions = 0;
        save.stars = 0;
        save.starsEarned = 0;
        // Constellation levels survive only with Constellation gardée.
        if (save.sing[SING_KEPT_CONSTEL] == 0) {
            save.constel = new int[CONSTELLATIONS.size()];
        }
        // The atelier is wiped completely, unlike ascension where Mémoire keeps part of it.
        save.atelier = new int[ATELIER_UPGRADES.size()];
        save.shards = 0;
        save.shardsEarned = 0;
        save.prestiges = 0;
        save.challenge = -1;
        softReset(save);
        save.coins = 0;
        saveGame();
        setMessage("◈ Singularité " + save.singularities + " ! +" + fragments + " fragment" + (fragments > 1 ? "s" : "")
                + " du Néant");
        celebrationType = 3;
        celebrationStart = System.currentTimeMillis();
        playSound(SoundEvents.END_PORTAL_SPAWN, 0.4F, 1.4F);
        playSound(SoundEvents.WITHER_DEATH, 1.6F, 0.3F);
        IdleOnline.markShareDirty();
        return true;
    }

    /** L'amélioration d'atelier est accessible : son pré-requis est acheté, ou elle n'en a pas. */
    public static boolean atelierUnlocked(int index) {
        int required = UPGRADE_PREREQUISITES[index];
        // -1 means no prerequisite; otherwise one level of the required upgrade is enough.
        return required < 0 || currentSave().atelier[required] > 0;
    }

    public static boolean buyAtelier(int index) {
        if (!isOnHomeServer()) return false;
        Save save = currentSave();
        Upgrade upgrade = ATELIER_UPGRADES.get(index);
        // Refuses past the upgrade's max or while its prerequisite is missing. Example: Pioche
        // bénie costs ceil(1.5^level) shards, so 4 at level 3.
        if (save.atelier[index] >= upgrade.max() || !atelierUnlocked(index)) {
            return false;
        }
        int cost = upgrade.cost(save.atelier[index]);
        if (save.shards < cost) {
            return false;
        }
        save.shards -= cost;
        save.atelier[index]++;
        playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 1, 0.9F);
        return true;
    }

    public static boolean buyConstellation(int index) {
        if (!isOnHomeServer()) return false;
        Save save = currentSave();
        Upgrade upgrade = CONSTELLATIONS.get(index);
        // Constellations have no prerequisite; only the level cap and the star price apply.
        if (save.constel[index] >= upgrade.max()) {
            return false;
        }
        int cost = upgrade.cost(save.constel[index]);
        if (save.stars < cost) {
            return false;
        }
        save.stars -= cost;
        save.constel[index]++;
        playSound(SoundEvents.BEACON_POWER_SELECT, 1, 0.8F);
        return true;
    }

    public static int singularityCost(int index, int level) {
        // Under season rules Âme de mineur costs ceil(2 × 1.8^level): 12 at level 3.
        if (index == SING_MINER_SOUL && isSeasonThree()) {
            return (int) Math.ceil(2 * Math.pow(1.8, level));
        }
        return SINGULARITY_UPGRADES.get(index).cost(level);
    }

    public static boolean buySingularity(int index) {
        if (!isOnHomeServer()) return false;
        Save save = currentSave();
        Upgrade upgrade = SINGULARITY_UPGRADES.get(index);
        // The level cap comes from the upgrade record, the price from singularityCost.
        if (save.sing[index] >= upgrade.max()) {
            return false;
        }
        int cost = singularityCost(index, save.sing[index]);
        if (save.fragments < cost) {
            return false;
        }
        save.fragments -= cost;
        save.sing[index]++;
        playSound(SoundEvents.BEACON_ACTIVATE, 1.2F, 0.8F);
        return true;
    }

    public static boolean buyPet(int index) {
        if (!isOnHomeServer()) return false;
        Save save = currentSave();
        PetType pet = PETS.get(index);
        // The cap comes from petMax, so season rules allow 100 levels; the price comes from the
        // gem bank.
        if (save.pets[index] >= petMax(index)) {
            return false;
        }
        int cost = petCost(index);
        if (save.gemBank < cost) {
            return false;
        }
        save.gemBank -= cost;
        save.pets[index]++;
        playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.4F, 0.6F);
        return true;
    }

    /** Profondeur à atteindre : 25 de plus à chaque niveau réussi. */
    public static int challengeGoal(int index) {
        // Each completed level raises the goal by 25: Grève (30) at level 2 needs depth 80.
        return CHALLENGES.get(index).goal() + 25 * currentSave().chalLevel[index];
    }

    public static int totalChallengeLevels() {
        int total = 0;
        for (int level : currentSave().chalLevel) {
            total += level;
        }
        return total;
    }

    /** +2 % de production par niveau de défi réussi. */
    public static double challengeBonus() {
        // Example: 7 challenge levels give ×1.14 on all production.
        return 1 + 0.02 * totalChallengeLevels();
    }

    /** Les défis s'ouvrent au 3e prestige. */
    public static boolean canChallenge() {
        return currentSave().prestigesTotal >= 3;
    }

    public static boolean startChallenge(int index) {
        if (!isOnHomeServer()) return false;
        Save save = currentSave();
        // Requires three lifetime prestiges and no challenge already running.
        if (!canChallenge() || save.challenge >= 0) {
            return false;
        }
        save.challenge = index;
        // The challenge starts from a fresh run, as a prestige would, but grants no shards.
        softReset(save);
        saveGame();
        setMessage("⚔ Défi « " + CHALLENGES.get(index).name() + " » niveau " + (save.chalLevel[index] + 1)
                + " : atteins la profondeur " + challengeGoal(index) + " !");
        playSound(SoundEvents.RAID_HORN.value(), 1.2F, 0.4F);
        return true;
    }

    public static void abandonChallenge() {
        if (!isOnHomeServer()) return;
        // Only clears the challenge; the current run and its progress stay.
        currentSave().challenge = -1;
        setMessage("Défi abandonné : la partie continue normalement.");
    }

    private static void completeChallenge() {
        Save save = currentSave();
        // Cleared first, so reaching further depths cannot complete it twice.
        int index = save.challenge;
        save.challenge = -1;
        boolean first = !save.challengesWon[index];
        save.challengesWon[index] = true;
        // The level rises on each completion, which raises the next goal by 25.
        int newLevel = ++save.chalLevel[index];
        IdleExtra.addSoulsFrom(10.0 * newLevel * (1.0 + save.depth / 100.0), "defi");
        IdleExtra.addSeasonXp(limitXp(30 + 5 * newLevel), "defi");
        String reward = "+2 % de production pour toujours, des âmes";
        if (newLevel % 3 == 0) {
            // Every third level also grants a relic whose rarity argument grows: 2 at level 3, 3
            // at level 6.
            IdleExtra.Relic relic = IdleExtra.grantRelic(1 + newLevel / 3);
            reward += ", relique " + IdleExtra.RARITY_NAMES[relic.rar].toLowerCase() + " : " + relic.name;
        }
        if (totalChallengeLevels() == 10 || totalChallengeLevels() == 25 || totalChallengeLevels() == 50) {
            recordMark("chal" + totalChallengeLevels());
        }
        // The challenge's own permanent reward is named only the first time it is won.
        String rewardText = (first ? CHALLENGES.get(index).reward() + " " : "") + reward + ".";
        setMessage("⚔ Défi « " + CHALLENGES.get(index).name() + " » niveau " + newLevel + " réussi ! " + rewardText);
        playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.4F, 0.6F);
        ModuleRegistry.sendMessage(Component.literal("⚔ " + TITLE + " : défi « " + CHALLENGES.get(index).name() + " » niveau " + newLevel + " réussi ! ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(rewardText).withStyle(ChatFormatting.YELLOW)));
    }

    /** Compétence débloquée une fois la profondeur record suffisante. */
    public static boolean isSkillUnlocked(int index) {
        // Uses the record depth, so a skill stays unlocked after a reset.
        return currentSave().maxDepth >= SKILLS.get(index).unlock();
    }

    public static long skillCooldown(int index) {
        // Example: Frénésie's 20 min with Horloger 3 becomes 17 min, 1,020,000 ms.
        return (long) (SKILLS.get(index).cooldownMin() * 60_000L * (1 - 0.05 * currentSave().atelier[UPGRADE_WATCHMAKER]));
    }

    public static long skillRemaining(int index) {
        return Math.max(0, currentSave().skillReady[index] - System.currentTimeMillis());
    }

    public static boolean useSkill(int index) {
        if (!isOnHomeServer()) return false;
        Save save = currentSave();
        // A skill that is locked or still cooling down is refused.
        if (!isSkillUnlocked(index) || skillRemaining(index) > 0) {
            return false;
        }
        Skill skill = SKILLS.get(index);
        long now = System.currentTimeMillis();
        switch (index) {
            case SKILL_FRENZY -> addBoost(BoostKind.CLICK, 5, skill.seconds(), "Frénésie", skill.icon());
            case SKILL_RUSH -> addBoost(BoostKind.PROD, 3, skill.seconds(), "Ruée", skill.icon());
            case SKILL_DYNAMITE -> {
                // Pays 30 minutes of the current rate, boosts included, through addCoins.
                double reward = totalRate() * 1_800;
                addCoins(reward);
                setMessage("🧨 Dynamite ! +" + formatNumber(reward) + " pépites");
            }
            case SKILL_TIDE -> {
                addBoost(BoostKind.GEM, 5, skill.seconds(), "Marée d'or", skill.icon());
                // Gem and vein boosts share a name but differ in kind, so they do not replace each
                // other.
                addBoost(BoostKind.FILON, 3, skill.seconds(), "Marée d'or", "filon");
            }
            case SKILL_RECALL -> {
                // Succès si une compétence avait été lancée moins de 5 s avant le rappel.
                boolean triggered = false;
                // Resets every other skill to ready now, even those not on cooldown.
                for (int i = 0; i < SKILLS.size(); i++) {
                    if (i == SKILL_RECALL) {
                        continue;
                    }
                    // skillReady minus the cooldown gives the last use time, assuming the cooldown
                    // has not changed since; a never-used skill (0) is far in the past.
                    if (now - (save.skillReady[i] - skillCooldown(i)) < 5_000) {
                        triggered = true;
                    }
                    save.skillReady[i] = now;
                }
                if (triggered) {
                    unlockAchievement("rappel");
                }
            }
            default -> { }
        }
        // Set after the switch, so Rappel's own cooldown starts even though it just reset the
        // others.
        save.skillReady[index] = now + skillCooldown(index);
        save.skillUses++;
        DailyQuests.addProgress("skills", 1);
        playSound(SoundEvents.EVOKER_CAST_SPELL, 1.3F, 0.5F);
        return true;
    }

    /** Multiplicateur de fréquence des filons. */
    public static double filonFrequency() {
        Save save = currentSave();
        // Example: Chauve-souris 5 and Œil de lynx 2 give 1 + 0.2 + 0.2 = 1.4, and Double filon
        // doubles that to 2.8.
        return (1 + 0.01 * talentLevel(13)) * (1 + 0.04 * petLevel(save, PET_BAT) + 0.1 * save.atelier[UPGRADE_LYNX_EYE])
                * (save.sing[SING_DOUBLE_VEIN] > 0 ? 2 : 1) * boostMultiplier(BoostKind.FILON) * IdleExtra.filonMultiplier();
    }

    public static boolean isFilonActive() {
        return System.currentTimeMillis() < filonExpiresAt;
    }

    /** Place le prochain filon : premier après 1 min, puis toutes les 5 à 12 min (÷ fréquence). */
    private static void scheduleFilon(long now) {
        // The first vein appears one minute after scheduling starts.
        if (nextFilonAt == 0) {
            nextFilonAt = now + 60_000;
        }
        if (now < nextFilonAt) {
            return;
        }
        // Next vein in 5 to 12 min divided by the frequency: with frequency 2, every 2.5 to 6 min.
        nextFilonAt = now + (long) ((300_000 + RANDOM.nextInt(420_000)) / filonFrequency());
        // Keeps the vein between 10 % and 90 % of the width and between 15 % and 85 % of the
        // height.
        filonX = 0.1f + RANDOM.nextFloat() * 0.8f;
        filonY = 0.15f + RANDOM.nextFloat() * 0.7f;
        filonSpawnTime = now;
        // Visible for 13 s, plus 25 % per Œil de lynx level: level 5 gives 29.25 s.
        filonExpiresAt = now + (long) (13_000 * (1 + 0.25 * currentSave().atelier[UPGRADE_LYNX_EYE]));
    }

    public static void clickFilon() {
        if (!isOnHomeServer()) return;
        if (!isFilonActive()) {
            return;
        }
        // Cleared before paying, so the same vein cannot be claimed twice.
        filonExpiresAt = 0;
        currentSave().filons++;
        triggerFilonReward(false);
    }

    /** Récompense d'un filon ; {@code crystal} : ramassé dans le monde (jackpot ×1,5, coffre en plus possible). */
    public static String triggerFilonReward(boolean crystal) {
        Save save = currentSave();
        DailyQuests.addProgress("filons", 1);
        // Each vein also pays a candy at Halloween and a flake in the Christmas window.
        if (isHalloween()) {
            save.candies++;
        }
        if (isChristmasSeason()) {
            save.flakes++;
        }
        double roll = RANDOM.nextDouble();
        String note;
        // Roll bands: 45 % production boost, 20 % click boost, 25 % coins, 7 % gems, then the
        // rest.
        if (roll < 0.45) {
            addBoost(BoostKind.PROD, 3, 60, "Fièvre de l'or", "filon");
            note = "Fièvre de l'or : production ×3 pendant 60 s !";
        } else if (roll < 0.65) {
            addBoost(BoostKind.CLICK, 20, 10, "Frappe d'or", "pickaxe");
            note = "Frappe d'or : coups ×20 pendant 10 s !";
        } else if (roll < 0.9) {
            // The lower of 5 % of current coins and 120 s of production, plus 13; a world crystal
            // pays 1.5×. Example: 1,000,000 coins at 100/s gives 12,013.
            double amount = (Math.min(save.coins * 0.05, totalRate() * 120) + 13) * (crystal ? 1.5 : 1.0);
            addCoins(amount);
            note = "Jackpot : +" + formatNumber(amount) + " pépites !";
        } else if (roll < 0.97) {
            int gems = 1 + RANDOM.nextInt(3);
            addGemsFrom(gems, "filon");
            note = "+" + gems + " gemmes !";
        } else if (!(roll < 0.99) && save.prestigesTotal != 0) {
            save.shards++;
            note = "Un éclat !";
        } else {
            addChest(0);
            note = "Un coffre !";
        }
        // World crystals have an extra 3 % chance of a bonus chest.
        if (crystal && RANDOM.nextDouble() < 0.03) {
            addChest(0);
            note += " (+ un coffre)";
        }
        setMessage("✨ " + note);
        playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.8F, 1.0F);
        playSound(SoundEvents.PLAYER_LEVELUP, 1.8F, 0.4F);
        return note;
    }

    public static boolean isHalloween() {
        // Either of the two Halloween checks enables the candy rewards and the shop.
        return HalloweenTheme.isLateHalloweenSeason() || HalloweenTheme.isHalloweenTheme();
    }

    /** Objet saisonnier unique déjà obtenu (les autres se rachètent). */
    public static boolean hasSeasonItem(int index) {
        Save save = currentSave();
        // Only these four items are unique; every other item can be bought again, so it reports
        // false.
        return switch (SEASONAL_ITEMS.get(index).id()) {
            case "appat" -> save.pumpkinBait;
            case "spectre" -> save.cosmetics.contains("spectre");
            case "faucheuse" -> save.cosmetics.contains("faucheuse");
            case "chatnoir" -> save.blackCat;
            default -> false;
        };
    }

    /** Achète un objet de la boutique d'Halloween avec des bonbons. */
    public static boolean buySeasonItem(int index) {
        if (!isOnHomeServer()) return false;
        Save save = currentSave();
        SeasonalItem item = SEASONAL_ITEMS.get(index);
        // Purchases need Halloween, an item not already owned when it is unique, and enough
        // candies.
        if (!isHalloween() || hasSeasonItem(index) || save.candies < item.cost()) {
            return false;
        }
        save.candies -= item.cost();
        save.candiesSpent += item.cost();
        switch (item.id()) {
            case "potion" -> addBoost(BoostKind.PROD, 2, 600, "Potion de sorcière", "potion");
            case "coffre" -> {
                addChest(1);
                // The pumpkin chest gives a rare chest and a 25 % chance of a chest-only style,
                // never Soleil.
                String cosmetic = RANDOM.nextDouble() < 0.25 ? unlockRandomCosmetic(false) : null;
                if (cosmetic != null) {
                    setMessage("🎨 Nouveau style de badge : " + cosmetic);
                }
            }
            case "appat" -> save.pumpkinBait = true;
            case "spectre" -> save.cosmetics.add("spectre");
            case "faucheuse" -> save.cosmetics.add("faucheuse");
            case "faux" -> addBoost(BoostKind.CLICK, 3, 600, "Faux de la Faucheuse", "u_crit");
            case "chaudron" -> addBoost(BoostKind.GEM, 3, 600, "Chaudron ensorcelé", "gem");
            case "lanterne" -> addBoost(BoostKind.FILON, 3, 600, "Lanterne citrouille", "filon");
            case "sac" -> save.gemBank += 10;
            case "chatnoir" -> save.blackCat = true;
            default -> { }
        }
        setMessage("🎃 " + item.name() + " !");
        playSound(SoundEvents.WITCH_CELEBRATE, 1.2F, 0.5F);
        // Saved right away, since candies are spent and unique items granted.
        saveGame();
        IdleOnline.markShareDirty();
        return true;
    }

    /** Du 20 au 31 décembre : les filons donnent des flocons. */
    public static boolean isChristmasSeason() {
        LocalDate today = LocalDate.now();
        // Uses the system clock's local date, so December 20 to 31.
        return today.getMonthValue() == 12 && today.getDayOfMonth() >= 20;
    }

    /** Compte un minerai rare miné dans le musée. */
    private static void recordMuseum(BlockState state) {
        // Blocks without a rarity are ignored.
        Rarities.Rarity rarity = Rarities.rarityOf(state);
        if (rarity == null) {
            return;
        }
        Save save = currentSave();
        long before = save.museum.getOrDefault(rarity.name(), 0L);
        save.museum.put(rarity.name(), before + 1);
        // The first find of an ore gets a chat message; 10, 100 and 1,000 finds each get a HUD
        // note.
        if (before == 0) {
            setMessage("🏛 Musée : nouveau minerai, " + rarity.name() + " !");
            ModuleRegistry.sendMessage(Component.literal("♜ " + TITLE + " : « " + rarity.name() + " » entre au musée (+3 % de production).").withStyle(ChatFormatting.GOLD));
        } else if (before + 1 == 10 || before + 1 == 100 || before + 1 == 1000) {
            setMessage("🏛 Musée : " + (before + 1) + " " + rarity.name() + " (+1 %)");
        }
    }

    public static void unlockAchievement(String id) {
        if (!isOnHomeServer()) return;
        Save save = currentSave();
        // Unknown ids and achievements already earned are ignored, so each one is announced once.
        if (save.achievements.contains(id) || Achievements.findById(id) == null) {
            return;
        }
        save.achievements.add(id);
        announceAchievement(Achievements.findById(id));
    }

    private static void announceAchievement(Achievements.Achievement achievement) {
        // The "cheater" achievement gets its own warning message instead of the usual
        // announcement.
        if ("cheater".equals(achievement.id())) {
            setMessage("🤖 Succès secret : Cheater");
            playSound(SoundEvents.VILLAGER_NO, 0.8F, 0.8F);
            ModuleRegistry.sendMessage(Component.literal("⚠ " + TITLE + " : succès secret « ").withStyle(ChatFormatting.RED)
                    .append(Component.literal("Cheater").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD))
                    .append(Component.literal(" » débloqué. Bonus : aucun. Honte : éternelle.").withStyle(ChatFormatting.RED)));
            return;
        }
        setMessage("🏆 Succès : " + achievement.name());
        playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.2F, 0.4F);
        ModuleRegistry.sendMessage(Component.literal("★ " + TITLE + " : " + (achievement.hidden() ? "succès secret « " : "succès « ")).withStyle(ChatFormatting.GOLD)
                .append(Component.literal(achievement.name()).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" » (+1 % de production)").withStyle(ChatFormatting.GOLD)));
    }

    /** Vérifie les succès et styles de badge pas encore obtenus. */
    private static void checkUnlocks() {
        Save save = currentSave();
        // Tests each missing achievement's predicate against the current save, then announces it.
        for (Achievements.Achievement achievement : Achievements.ACHIEVEMENTS) {
            if (!save.achievements.contains(achievement.id()) && achievement.done().test(save)) {
                save.achievements.add(achievement.id());
                announceAchievement(achievement);
            }
        }
        for (Cosmetic cosmetic : COSMETICS) {
            // Styles with a null unlock come only from chests, and the always-false ones are never
            // granted here.
            if (cosmetic.unlock() != null && !save.cosmetics.contains(cosmetic.id()) && cosmetic.unlock().test(save)) {
                save.cosmetics.add(cosmetic.id());
                setMessage("🎨 Nouveau style de badge : " + cosmetic.name());
            }
        }
        LocalDateTime now = LocalDateTime.now();
        // Uses local time: any check during the 3 a.m. hour unlocks "insomnie".
        if (now.getHour() == 3) unlockAchievement("insomnie");
        if (now.getDayOfMonth() == 13 && now.getDayOfWeek() == DayOfWeek.FRIDAY) {
            unlockAchievement("vendredi13");
        }
    }

    /** Débloque au hasard un style trouvable en coffre ; {@code includeSun} autorise « Soleil ». */
    public static String unlockRandomCosmetic(boolean includeSun) {
        List<Cosmetic> pool = new ArrayList<>();
        for (Cosmetic cosmetic : COSMETICS) {
            // The pool holds only chest styles the player lacks; Soleil is allowed only when
            // includeSun is true.
            if (cosmetic.unlock() != null || (!includeSun && cosmetic.id().equals("soleil")) || currentSave().cosmetics.contains(cosmetic.id())) {
                continue;
            }
            pool.add(cosmetic);
        }
        if (pool.isEmpty()) {
            // Returns null once every eligible style is owned.
            return null;
        }
        Cosmetic chosen = pool.get(RANDOM.nextInt(pool.size()));
        currentSave().cosmetics.add(chosen.id());
        return chosen.name();
    }

    /** Automatisation : achète tous les mineurs possibles, du plus cher au moins cher. */
    private static void autoBuyWorkers() {
        Save save = currentSave();
        // Needs both the Automatisation constellation and the save's autoBuy switch.
        if (save.constel[CONSTEL_AUTO] <= 0 || !save.autoBuy) {
            return;
        }
        // Walks from the most expensive type down, so the budget goes to the strongest workers
        // first.
        for (int worker = WORKER_TYPES.size() - 1; worker >= 0; worker--) {
            if (!isWorkerUnlocked(worker)) {
                continue;
            }
            int amount = maxAffordable(worker);
            if (amount > 0) {
                save.coins -= workerCostFor(worker, amount);
                save.workers[worker] += amount;
            }
        }
    }

    private static void clickSound() {
        playSound(SoundEvents.UI_BUTTON_CLICK.value(), 1.2F, 0.3F);
    }

    public static void playSound(SoundEvent sound, float volume, float pitch) {
        // A sound failure is reported and never interrupts the game logic calling it.
        try {
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(sound, volume, pitch));
        } catch (Exception exception) {
            ErrorReporter.report("IdleMine.sound", exception);
        }
    }

    public static void playSoundHolder(Holder<SoundEvent> sound, float volume, float pitch) {
        playSound(sound.value(), volume, pitch);
    }

    /**
     * Registers the module, its settings and rules text, the HUD panel, the tick, block-break,
     * join and shutdown hooks, then initializes the helper classes.
     */
    public static void init() {
        ModuleRegistry.register(new Module("idle", TITLE,
                "Un jeu d'idle dans le hub : embauche des mineurs, descends en profondeur, bats des boss, ramasse des filons, fais des prestiges et des ascensions. Tes vrais blocs minés font aussi avancer ta mine.",
                Module.Category.AFFICHAGE, () -> Items.GOLDEN_PICKAXE, false)
                .withWarnings("idle")
                .withSettings(() -> List.of(
                        Module.actionSetting("Ouvrir " + TITLE, () -> Minecraft.getInstance().gui.setScreen(QoLScreen.openTab(HubBase.Section.IDLE))),
                        Module.textSetting(() -> formatNumber(currentSave().coins) + " pépites · " + formatNumber(totalRate()) + "/s · profondeur " + currentSave().depth + (currentRankBadges().isEmpty() ? "" : " · " + currentRankBadges())),
                        Module.boolSettingWithHelp("Cristaux dans le vrai monde", "Pendant que tu mines, un cristal lumineux apparaît parfois dans ton tunnel (seulement chez toi). Passe dessus pour le ramasser : bonus pour " + TITLE + ".", () -> currentSave().worldFilons, v -> {
                            currentSave().worldFilons = v;
                            // Turning world crystals off also removes any crystal already placed.
                            if (!v) WorldCrystal.removeCrystal();
                            saveGame();
                        }),
                        Module.labelSetting("Panneau du HUD"),
                        Module.boolSetting("Panneau en jeu", () -> HudManager.isVisible("idle"), v -> HudManager.setVisible("idle", v)),
                        Module.steppedSetting("Taille", 50, 250, 10, () -> Math.round(HudManager.layoutOf("idle").scale * 100.0F), v -> HudManager.layoutOf("idle").scale = v / 100.0F, v -> v + " %"),
                        Module.steppedSetting("Opacité du fond", 0, 255, 15, () -> HudManager.layoutOf("idle").alpha, v -> HudManager.layoutOf("idle").alpha = v, v -> Math.round(v * 100.0F / 255.0F) + " %"),
                        Module.steppedSetting("Opacité du texte et des icônes", 30, 255, 15, () -> currentSave().hudAlpha, v -> {
                            currentSave().hudAlpha = v;
                            saveGame();
                        }, v -> Math.round(v * 100.0F / 255.0F) + " %"),
                        Module.labelSetting("Rang en ligne"),
                        Module.boolSettingWithHelp("Partager mon rang", "Ton pseudo et ton rang sont envoyés au site du mod pour que les autres joueurs du mod voient ton badge. Désactiver efface tes données en ligne.", () -> Boolean.TRUE.equals(currentSave().share), IdleOnline::setShared),
                        Module.boolSettingWithHelp("Voir les badges des autres", "Badge ✦/✧ devant les pseudos dans le chat et la liste des joueurs (Tab).", () -> currentSave().badges, v -> {
                            currentSave().badges = v;
                            saveGame();
                        }),
                        Module.labelSetting("Appareils"),
                        Module.textSetting(() -> {
                            // The device list is refreshed only once an official token exists.
                            if (mainSave().token != null) DeviceLink.refreshDevices();
                            String codeLine = !DeviceLink.deviceCode.isEmpty() && DeviceLink.deviceCodeExpiry >= System.currentTimeMillis()
                                    ? " · code en cours : " + DeviceLink.deviceCode : "";
                            return (DeviceLink.deviceCount > 0
                                    ? DeviceLink.deviceCount + " appareil" + (DeviceLink.deviceCount > 1 ? "s" : "") + " lié" + (DeviceLink.deviceCount > 1 ? "s" : "")
                                    : "Appareils") + codeLine
                                    + (DeviceLink.statusMessage.isEmpty() ? "" : "\n" + DeviceLink.statusMessage);
                        }),
                        Module.actionSetting("Ajouter un appareil (code valable 12 h)", DeviceLink::requestDeviceCode),
                        Module.rangeSetting("Code reçu (nouvel appareil)", 0, 99_999_999, () -> 0, v -> {
                            // Only eight-digit values, 10,000,000 to 99,999,999, are sent as a
                            // device code.
                            if (v >= 10_000_000) DeviceLink.claimDevice(v);
                        }, ""),
                        Module.confirmedActionSetting("Garder seulement cet appareil", "Les autres appareils liés à ton compte devront refaire un code. Continuer ?", DeviceLink::revokeDevices),
                        Module.labelSetting("Partie"),
                        Module.confirmedActionSetting("Recommencer la partie", "Effacer ta partie et repartir de zéro (tout compris) ?", () -> {
                            // In test mode only the test game restarts; otherwise the official
                            // game restarts in its own season, keeping its token.
                            if (isTestMode()) resetTestRun();
                            else resetForSeason(mainSave().season, mainSave().token);
                        })
                ))
                .withRequirements(
                        "Un jeu d'idle, juste pour le fun : ça ne change rien en jeu.",
                        "Clique sur « Miner » dans le hub > " + TITLE + " pour gagner des pépites. Chaque vrai bloc que tu casses sur Roccaval compte aussi comme un coup de pioche.",
                        "Embauche des mineurs : ils produisent tout seuls, même quand tu n'es pas dans le hub. À 25, 50, 100… exemplaires, leur production double.",
                        "Descends en profondeur : chaque niveau augmente ta production. Toutes les 10 profondeurs, un boss bloque le passage : 30 s pour le battre.",
                        "Filons : un minerai brillant apparaît parfois dans la page de la mine, et un cristal dans ton tunnel quand tu mines. Ramasse-les pour des bonus.",
                        "Prestige → éclats (Atelier), ascension → étoiles (Constellation), singularité → fragments du Néant.",
                        "Quêtes du jour, coffres, familiers (gemmes), défis, musée de tes vrais minerais rares, styles de badge et plus de 130 succès.",
                        "Endurance : chaque clic sur « Miner » en use un peu. Au-delà de 12 clics par seconde, les clics ne comptent pas, et les auto-clics sont bloqués."
                ));

        HudManager.register(new InfoPanel("idle", TITLE,
                "idle", new QolConfig.PanelLayout(true, 1.0f, 140, 1, 2, 4, 40),
                preview -> buildHudLines()));

        ClientTickEvents.END_CLIENT_TICK.register(IdleMine::onClientTick);

        // Un vrai bloc miné compte comme un coup de pioche.
        ClientPlayerBlockBreakEvents.AFTER.register((level, player, pos, state) -> {
            // Ignores breaks while the module is off or outside the game's server.
            if (!ModuleRegistry.isEnabled("idle") || !isOnHomeServer()) {
                return;
            }
            // The reward runs as BlockRestorer's callback, so the module and server checks are
            // repeated there.
            BlockRestorer.schedule(level, pos, state, () -> {
                if (!ModuleRegistry.isEnabled("idle") || !isOnHomeServer()) {
                    return;
                }
                // Counts as a real block (half a hit), then feeds the museum and the world
                // crystal.
                manualClick(true);
                recordMuseum(state);
                WorldCrystal.onBlockBroken(pos);
            });
        });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> onJoin(client));

        // Saves on shutdown, so progress since the last 30 s autosave is kept.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> saveGame());

        WorldCrystal.init();
        IdleOnline.init();
        ExtraTicker.init();
    }

    /** Vrai si le joueur est connecté au serveur du jeu (multijoueur uniquement, pas en solo). */
    public static boolean isOnHomeServer() {
        // Off when the module set is disabled globally, when there is no player, and in
        // singleplayer.
        if (ModuleRegistry.disabledGlobally) return false;
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.hasSingleplayerServer()) return false;
        ServerData server = client.getCurrentServer();
        if (server == null || server.ip == null) return false;
        String ip = server.ip.toLowerCase(Locale.ROOT).strip();
        int colon = ip.lastIndexOf(':');
        // The port is cut only when the text has a single colon, so an IPv6 literal keeps its
        // colons; trailing dots are then removed.
        if (colon > 0 && ip.indexOf(':') == colon) ip = ip.substring(0, colon); // retire un éventuel port
        while (ip.endsWith(".")) ip = ip.substring(0, ip.length() - 1);
        // Matches the host itself and any subdomain of it, with the port and trailing dots already
        // removed.
        return ip.equals("roccaval.example") || ip.endsWith(".roccaval.example");
    }

    /** À la première connexion : message de reprise, de migration, ou récap des gains hors-ligne. */
    private static void onJoin(Minecraft client) {
        // Runs once per game launch, and only once on the game's server with the module on; later
        // joins get no recap.
        if (joinHandled || !ModuleRegistry.isEnabled("idle") || !isOnHomeServer()) {
            return;
        }
        joinHandled = true;
        Save save = currentSave();
        if (recoveryMessage != null) {
            ModuleRegistry.sendMessage(Component.literal("⛏ " + TITLE + " : " + recoveryMessage).withStyle(ChatFormatting.YELLOW));
            recoveryMessage = null;
        }
        // A migrated game gets the welcome text instead of a recap.
        if (justMigrated) {
            justMigrated = false;
            saveGame();
            ModuleRegistry.sendMessage(Component.literal("⛏ Bienvenue dans " + TITLE + " ! ")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                    .append(Component.literal("La Mine idle devient " + TITLE + " : tout le monde repart de zéro, à égalité. Bonne chance !")
                            .withStyle(ChatFormatting.YELLOW)));
            return;
        }
        // lastSeen 0 means the save was never stamped, so there is no recap.
        if (save.lastSeen <= 0) {
            return;
        }
        // Example: absent 10 h with an 8 h cap credits 28,800 s; at 100/s and the classic rate
        // 0.5, that is 1,440,000 coins.
        double elapsed = Math.min(offlineHours() * 3600,
                (System.currentTimeMillis() - save.lastSeen) / 1000.0);
        double amount = totalRate() / Math.max(1e-9, productionBoost()) * elapsed
                * (offlineRate() + 0.05 * save.atelier[UPGRADE_PATIENCE]);
        // The session and closed time are counted even when the payout turns out below 1 coin.
        save.sessions++;
        save.offlineSecs += (long) elapsed;
        if (amount < 1) {
            return;
        }
        addCoins(amount);
        save.offlineEarned += amount;
        // La boucle de jeu ne recompte pas la période déjà créditée.
        lastTickTime = System.currentTimeMillis();
        ModuleRegistry.sendMessage(Component.literal("⛏ " + TITLE + " : pendant ton absence, tes mineurs ont récolté ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(formatNumber(amount) + " pépites")
                        .withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" (" + formatDuration(elapsed) + ").")
                        .withStyle(ChatFormatting.GRAY)));
    }

    private static void onClientTick(Minecraft client) {
        long now = System.currentTimeMillis();
        // Off the server or with the module off, the clock is kept current so that time away is
        // never paid by the tick loop; world objects are removed.
        if (!ModuleRegistry.isEnabled("idle") || !isOnHomeServer()) {
            lastTickTime = now;
            WorldCrystal.removeCrystal();
            ExtraTicker.despawnIfPresent();
            return;
        }
        if (lastTickTime == 0) {
            // Premier tick : reprend depuis la dernière sauvegarde si elle date de moins d'une minute.
            Save save = currentSave();
            // Resumes from the last save only when it is under a minute old, so a quick reconnect
            // loses nothing; longer gaps are left to onJoin.
            lastTickTime = save.lastSeen > 0 && now - save.lastSeen < 60_000L ? save.lastSeen : now;
        }
        // At most 5 s per tick, so a stalled client cannot turn a long freeze into a large burst.
        double elapsed = Math.min(5.0, (now - lastTickTime) / 1000.0);
        lastTickTime = now;
        if (elapsed > 0) {
            double rate = totalRate();
            addCoins(rate * elapsed);
            if (CURRENT_BOSS != null) {
                // Production per tick also damages the current boss, so an idle player can beat a
                // weak boss.
                damageBoss(rate * elapsed);
            }
            CLICK_STAMINA = Math.min(MAX_CLICK_STAMINA, CLICK_STAMINA + STAMINA_REGEN * elapsed);
            if (PICKAXE_TIRED && CLICK_STAMINA >= 60) {
                PICKAXE_TIRED = false;
            }
        }
        // A boss with health left past its deadline escapes.
        if (CURRENT_BOSS != null && now > CURRENT_BOSS.deadline && CURRENT_BOSS.health > 0) {
            bossEscape();
        }
        scheduleFilon(now);
        IdleExtra.tickPlaytime(now);
        WorldCrystal.tickCrystal(client);
        ExtraTicker.tick(client, now);

        tickCount++;
        // Every 20 ticks: play time, auto-buy, quests, auto-combat, auto-skills and the weekly
        // reset.
        if (tickCount % 20 == 0) { // environ une fois par seconde
            Save save = currentSave();
            save.playSeconds++;
            autoBuyWorkers();
            DailyQuests.tick();
            // Combat auto spawns the boss as soon as the gate is full.
            if (save.sing[SING_COMBAT] > 0 && isBossReady()) {
                spawnBoss();
            }
            if (save.sing[SING_AUTOMATE] > 0) {
                // Les quatre premières compétences ; le Rappel n'est pas lancé automatiquement.
                for (int i = 0; i < 4; i++) {
                    // Automate fires each of the first four skills once it is unlocked and ready.
                    if (isSkillUnlocked(i) && skillRemaining(i) == 0) {
                        useSkill(i);
                    }
                }
            }
            String week = DailyQuests.currentWeek();
            // A new week key resets the weekly earnings.
            if (!week.equals(save.weekKey)) {
                save.weekKey = week;
                save.weekEarned = 0;
            }
        }
        if (tickCount % 40 == 0) {
            // Achievements and styles are checked every 40 ticks, not on every tick.
            checkUnlocks();
        }
        if (tickCount % 600 == 0) {
            // Autosaves every 600 ticks, about 30 s at 20 ticks per second.
            saveGame();
        }
    }

    public static Identifier textureFor(String name) {
        // Maps an icon name to a PNG under the mod's gui/idle textures.
        return Identifier.fromNamespaceAndPath("zalsato_qol", "textures/gui/idle/" + name + ".png");
    }

    /** Dessine une texture idle redimensionnée à (w, h). */
    public static void drawTexture(GuiGraphicsExtractor graphics, String name, float x, float y, float w, float h, int textureW, int textureH) {
        // Scales so that the whole textureW × textureH image fills w × h at (x, y), tinted by
        // HUD_TINT.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(w / textureW, h / textureH);
        graphics.blit(RenderPipelines.GUI_TEXTURED, textureFor(name), 0, 0, 0.0F, 0.0F, textureW, textureH, textureW, textureH, HUD_TINT);
        graphics.pose().popMatrix();
    }

    /** Dessine une icône carrée ; préfixe w_ : images de 24 px, logo : 32 px, sinon 16 px. */
    public static void drawIcon(GuiGraphicsExtractor graphics, String name, float x, float y, float size) {
        // Uses the art sprite when UiHelper draws one; otherwise falls back to the texture file.
        if (UiHelper.drawArtSprite(graphics, name, x, y, size, HUD_TINT)) {
            return;
        }
        // Names starting with w_ are 24 px images, the logo is 32 px, and all others are 16 px.
        int textureSize = name.startsWith("w_") ? 24 : name.equals("logo") ? 32 : 16;
        drawTexture(graphics, name, x, y, size, size, textureSize, textureSize);
    }

    /** Icône assombrie avec l'opacité donnée. */
    public static void drawIconTinted(GuiGraphicsExtractor graphics, String name, float x, float y, float size, int alpha) {
        int previous = HUD_TINT;
        // Keeps the requested alpha (clamped to 0–255) with a dark grey color, then restores the
        // previous tint after drawing.
        HUD_TINT = Math.clamp(alpha, 0, 255) << 24 | 0x707070;
        drawIcon(graphics, name, x, y, size);
        HUD_TINT = previous;
    }

    public static int hudAlpha() {
        return currentSave().hudAlpha;
    }

    /** Choisit l'icône d'un message selon son premier caractère. */
    public static String iconFor(String m) {
        // The prefixes match the symbols used by setMessage in this class; the fallback icon is
        // the nugget.
        if (m.startsWith("\uD83D\uDC8E")) return "gem";
        if (m.startsWith("✧")) return "star";
        if (m.startsWith("✦")) return "shard";
        if (m.startsWith("◈")) return "frag";
        if (m.startsWith("\uD83C\uDFC6")) return "trophy";
        // A boss-kill message shows that boss's portrait for 8 s, then a skull.
        if (m.startsWith("\uD83D\uDC80")) // boss vaincu : son icône pendant 8 s
                return System.currentTimeMillis() - lastBossKillTime < 8_000
                ? "w_" + lastDefeatedIcon : "skull";
        if (m.startsWith("☠") || m.startsWith("⚔")) return "skull";
        if (m.startsWith("▼")) return "depth";
        if (m.startsWith("✨")) return "filon";
        // Gift messages pick the chest icon from the words "légendaire" or "rare".
        if (m.startsWith("\uD83C\uDF81"))
                return m.contains("légendaire") ? "chest_l" : m.contains("rare") ? "chest_r" : "chest_c";
        if (m.startsWith("📜") || m.startsWith("\uD83D\uDD25")) return "scroll";
        if (m.startsWith("🏛")) return "museum";
        if (m.startsWith("🎨")) return "palette";
        if (m.startsWith("🧨")) return "s_dyna";
        if (m.startsWith("⚡")) return "u_crit";
        if (m.startsWith("🤖")) return "lock";
        if (m.startsWith("😮")) return "u_veilleur";
        if (m.startsWith("🎃")) return "candy";
        return "nugget";
    }

    /** Retire l'émoji de tête du message (l'icône le remplace). */
    public static String stripIcon(String m) {
        // Removes the leading run of characters that are neither letters, digits nor '+': "✨ +2
        // gemmes !" becomes "+2 gemmes !".
        return m.replaceFirst("^[^\\p{L}\\p{N}+]+", "");
    }

    /** Ajoute une ligne de 10 px au panneau, avec son icône éventuelle. */
    private static InfoPanel.Line addHudLine(List<InfoPanel.Line> lines, int[] y, String icon, Component text) {
        // Advances the shared y cursor by 10 px; the icon is placed at the cursor before it moves.
        InfoPanel.Line line = InfoPanel.Line.of(text);
        if (icon != null) {
            HUD_ICONS.add(new HudIcon(HUD_ICON_X, y[0] - 0.5F, icon, 9.0F));
        }
        lines.add(line);
        y[0] += 10;
        return line;
    }

    /** Lignes du panneau HUD ; les icônes sont notées dans {@link #HUD_ICONS} et dessinées ensuite. */
    private static List<InfoPanel.Line> buildHudLines() {
        // Off the server an empty list is returned before HUD_ICONS is rebuilt.
        List<InfoPanel.Line> lines = new ArrayList<>();
        if (!isOnHomeServer()) {
            return lines;
        }
        HUD_ICONS.clear();
        Font font = Minecraft.getInstance().font;
        Save save = currentSave();
        long now = System.currentTimeMillis();
        int[] y = {4};
        String badges = currentRankBadges();
        Cosmetic skin = findCosmetic(save.skin);
        // The first line has no icon slot, because drawHudIcons draws the animated logo there.
        addHudLine(lines, y, null,
                Component.literal("      BlokaMine").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                        .append(Component.literal(badges.isEmpty() ? "" : " " + skin.symbol() + badges)
                                .withStyle(skin.id().equals("or") && save.ascensionsTotal > 0 ? ChatFormatting.LIGHT_PURPLE : skin.color()))
                        .append(Component.literal(" · P" + save.depth).withStyle(ChatFormatting.GRAY)));
        String coinsText = ICON_PADDING + formatNumber(save.coins);
        String rateText = "  +" + formatNumber(totalRate()) + "/s";
        String gap = "   ";
        String iconGap = "   ";
        MutableComponent resources = Component.literal(coinsText).withStyle(ChatFormatting.YELLOW)
                .append(Component.literal(rateText).withStyle(ChatFormatting.GREEN));
        HUD_ICONS.add(new HudIcon(HUD_ICON_X, y[0] - 0.5F, "nugget", 9.0F));
        String measured = coinsText + rateText + gap;
        // The text starts 4 px in, so measuring the text before the gem count places the gem icon
        // in the gap just before the number.
        HUD_ICONS.add(new HudIcon(4 + font.width(measured) - 1, y[0] - 0.5F, "gem", 9.0F));
        resources.append(Component.literal(gap + iconGap + save.gemBank).withStyle(ChatFormatting.AQUA));
        String line = measured + iconGap + save.gemBank;
        // One icon stands for all chests, using the best rarity held.
        int chestCount = save.chests[0] + save.chests[1] + save.chests[2];
        if (chestCount > 0) {
            String chestIcon = save.chests[2] > 0 ? "chest_l" : save.chests[1] > 0 ? "chest_r" : "chest_c";
            HUD_ICONS.add(new HudIcon(4 + font.width(line + gap) - 1, y[0] - 0.5F, chestIcon, 9.0F));
            resources.append(Component.literal(gap + iconGap + chestCount).withStyle(ChatFormatting.GOLD));
            line = line + gap + iconGap + chestCount;
        }
        if (isHalloween() && save.candies > 0) {
            HUD_ICONS.add(new HudIcon(4 + font.width(line + gap) - 1, y[0] - 0.5F, "candy", 9.0F));
            resources.append(Component.literal(gap + iconGap + save.candies).withStyle(ChatFormatting.GOLD));
        }
        lines.add(InfoPanel.Line.of(resources));
        y[0] += 10;
        if (CURRENT_BOSS != null) {
            long remaining = Math.max(0L, CURRENT_BOSS.deadline - now);
            HUD_ICONS.add(new HudIcon(24.0F, y[0] - 1.5F, "w_" + CURRENT_BOSS.icon, 11.0F));
            // The boss line is a bar filled to the remaining health fraction; the countdown turns
            // red under 5 s.
            lines.add(InfoPanel.Line.bar(Component.literal(ICON_PADDING + CURRENT_BOSS.name + " · " + formatCountdown(remaining))
                            .withStyle(remaining < 5000L ? ChatFormatting.RED : ChatFormatting.LIGHT_PURPLE),
                    (float) Math.max(0.0, CURRENT_BOSS.health / CURRENT_BOSS.maxHealth), CURRENT_BOSS.pumpkinKing ? -30177 : -2080704));
            // The bar row is 14 px tall instead of 10.
            y[0] += 14;
        } else if (now - lastBossKillTime < 6000L) {
            HUD_ICONS.add(new HudIcon(24.0F, y[0] - 1.5F, "w_" + lastDefeatedIcon, 11.0F));
            addHudLine(lines, y, null,
                    Component.literal(ICON_PADDING + lastDefeatedBoss + " vaincu !").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        } else if (isBossReady()) {
            addHudLine(lines, y, "skull", Component.literal(ICON_PADDING + "Un boss t'attend !").withStyle(ChatFormatting.RED));
        }
        int shards = shardsAvailable();
        if (shards > 0) {
            addHudLine(lines, y, "shard",
                    Component.literal(ICON_PADDING + "Prestige prêt : +" + shards + " éclat" + (shards > 1 ? "s" : ""))
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        for (Boost boost : activeBoosts()) {
            // Remaining time is shown in whole seconds, at least 1.
            addHudLine(lines, y, boost.icon(),
                    Component.literal(ICON_PADDING + boost.name() + " ×" + formatDecimal(boost.mult()) + " · "
                            + Math.max(1L, (boost.until() - now) / 1000L) + " s").withStyle(ChatFormatting.AQUA));
        }
        String message = currentMessage();
        // L'annonce de boss vaincu est déjà affichée plus haut pendant 6 s.
        if (!message.isEmpty() && (!message.startsWith("\uD83D\uDC80") || now - lastBossKillTime >= 6000L)) {
            addHudLine(lines, y, iconFor(message), Component.literal(ICON_PADDING + stripIcon(message)).withStyle(ChatFormatting.AQUA));
        }
        return lines;
    }

    /** Dessine le logo animé et les icônes du panneau HUD, à l'opacité réglée. */
    public static void drawHudIcons(GuiGraphicsExtractor graphics, int width, int height) {
        long now = System.currentTimeMillis();
        // HUD opacity comes from the save and applies to every icon drawn here.
        HUD_TINT = currentSave().hudAlpha << 24 | 0xffffff;
        try {
            // The logo bobs by up to 0.6 px over a period of about 2.5 s.
            drawIcon(graphics, "logo", 3.0F, 2.0F + (float) Math.sin(now / 400.0) * 0.6F, 20.0F);
            for (HudIcon icon : HUD_ICONS) {
                drawIcon(graphics, icon.name(), icon.x(), icon.y(), icon.size());
            }
        } finally {
            // Restored in finally, so a drawing failure does not leave later draws tinted.
            HUD_TINT = -1;
        }
    }

    public static void spawnFloater(float x, float y, String text) {
        spawnFloater(x, y, text, 16770688);
    }

    /** Texte flottant (gain d'un clic), 30 au plus à la fois. */
    public static void spawnFloater(float x, float y, String text, int color) {
        // The oldest floater is dropped once more than 30 exist.
        if (FLOATERS.size() > 30) {
            FLOATERS.remove(0);
        }
        // Spreads the text up to 15 px to either side of the requested x.
        FLOATERS.add(new Floater(x + (RANDOM.nextFloat() - 0.5F) * 30.0F, y, text, System.currentTimeMillis(), color));
    }

    /** Textes flottants : montent et s'effacent en 0,9 s. */
    public static void drawFloaters(GuiGraphicsExtractor graphics, Font font) {
        long now = System.currentTimeMillis();
        // A floater lasts 900 ms.
        FLOATERS.removeIf(floater -> now - floater.start() > 900L);
        for (Floater floater : FLOATERS) {
            float progress = (now - floater.start()) / 900.0F;
            // Rises 28 px while fading out; the alpha stays at least 8 so the text is drawn every
            // frame.
            int alpha = (int) (255.0F * (1.0F - progress));
            float floaterY = floater.y() - 28.0F * progress;
            drawIcon(graphics, "nugget", floater.x() - 10.0F, floaterY - 1.0F, 8.0F);
            graphics.text(font, floater.text(), Math.round(floater.x()), Math.round(floaterY), Palette.withAlpha(floater.color(), Math.max(8, alpha)),
                    true);
        }
    }

    /** Animation plein écran d'un prestige, d'une ascension, d'une singularité ou d'un boss vaincu. */
    public static void drawCelebration(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height) {
        // A boss victory plays for 3.5 s, the others for 2.6 s.
        long duration = celebrationType == 4 ? 3500L : 2600L;
        long elapsed = System.currentTimeMillis() - celebrationStart;
        if (celebrationType == 0 || elapsed > duration) {
            return;
        }
        float progress = (float) elapsed / duration;
        int[] colors = {0, 16771488, 13213951, 10178047, 16738890};
        String[] icons = {"", "shard", "star", "frag", "gem"};
        String[] titles = {"", "PRESTIGE", "ASCENSION", "SINGULARITÉ", "BOSS VAINCU"};
        // The screen flash fades out over the first third of the animation.
        int flashAlpha = (int) (Math.max(0.0F, 1.0F - progress * 3.0F) * 150.0F);
        if (flashAlpha > 0) {
            graphics.fill(x, y, x + width, y + height, flashAlpha << 24 | colors[celebrationType]);
        }
        // Pluie d'icônes, toujours la même pour une même animation.
        Random random = new Random(celebrationStart);
        for (int i = 0; i < 26; i++) {
            float iconX = x + random.nextFloat() * width;
            float iconY = y - 20 + (height + 40) * Math.min(1.0F, progress * (0.6F + random.nextFloat() * 0.8F) * 1.4F)
                    + random.nextFloat() * 20.0F;
            float size = 8.0F + random.nextFloat() * 8.0F;
            drawIcon(graphics, icons[celebrationType], iconX, iconY, size);
        }
        // Fades in over the first sixth and out over the last third; frames at alpha 8 or less
        // skip the title.
        int alpha = (int) (255.0F * Math.min(1.0F, Math.min(progress * 6.0F, (1.0F - progress) * 3.0F)));
        if (alpha <= 8) {
            return;
        }
        float centerX = x + width / 2.0F;
        float centerY = y + height / 2.0F;
        String title = titles[celebrationType];
        String subtitle = celebrationType == 4 ? lastDefeatedBoss : "";
        // A dark band behind the title, at most 170 alpha.
        graphics.fill(x, (int) centerY - 34, x + width, (int) centerY + 30, Math.min(170, alpha * 2 / 3) << 24);
        float grow = Math.min(1.0F, progress * 8.0F);
        if (celebrationType == 4) {
            // The boss icon grows from 60 % to full size over the first eighth, with a shake that
            // fades over the first quarter.
            float bossSize = 36.0F * (0.6F + 0.4F * grow);
            float shake = (float) Math.sin(elapsed / 25.0) * Math.max(0.0F, 1.0F - progress * 4.0F) * 3.0F;
            int previous = HUD_TINT;
            HUD_TINT = alpha << 24 | 0xffffff;
            drawIcon(graphics, "w_" + lastDefeatedIcon, centerX - bossSize / 2.0F + shake, centerY - 30.0F, bossSize);
            drawIcon(graphics, "trophy", centerX - bossSize / 2.0F - 26.0F, centerY - 18.0F, 18.0F);
            drawIcon(graphics, "trophy", centerX + bossSize / 2.0F + 8.0F, centerY - 18.0F, 18.0F);
            HUD_TINT = previous;
        } else {
            int previous = HUD_TINT;
            HUD_TINT = alpha << 24 | 0xffffff;
            drawIcon(graphics, icons[celebrationType], centerX - 14.0F, centerY - 30.0F, 28.0F * (0.6F + 0.4F * grow));
            HUD_TINT = previous;
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(centerX, centerY + 8.0F);
        // The title is drawn at 2× scale, centered on the band.
        graphics.pose().scale(2.0F, 2.0F);
        graphics.text(font, title, -font.width(title) / 2, 0, Palette.withAlpha(colors[celebrationType] | 0x404040, alpha), true);
        graphics.pose().popMatrix();
        if (!subtitle.isEmpty()) {
            graphics.text(font, subtitle, Math.round(centerX - font.width(subtitle) / 2.0F), Math.round(centerY + 26.0F),
                    Palette.withAlpha(-2039584, alpha), true);
        }
    }

    /** Nombre abrégé (k, M, Md…), en notation scientifique au-delà du dernier suffixe. */
    public static String formatNumber(double value) {
        // Below 1,000 the number is shown plainly: values under 10 keep one decimal with a comma
        // (5.5 → "5,5"), others are floored (999.7 → "999").
        if (value < 1000.0) {
            return value < 10.0 && value != Math.floor(value)
                    ? String.format(Locale.ROOT, "%.1f", value).replace('.', ',')
                    : String.valueOf((long) Math.floor(value));
        }
        int tier = 0;
        // Divides by 1,000 until below 1,000 or out of suffixes: 1,234,567 becomes 1.234567 at
        // tier 2, shown "1,23 M".
        while (value >= 1000.0 && tier < NUMBER_SUFFIXES.length - 1) {
            value /= 1000.0;
            tier++;
        }
        if (value >= 1000.0) {
            // Past the last suffix it switches to scientific notation with a comma as decimal
            // separator.
            return String.format(Locale.ROOT, "%.2e", value * Math.pow(1000.0, tier)).replace('.', ',');
        }
        return formatDecimal(value) + " " + NUMBER_SUFFIXES[tier];
    }

    /** Nombre à virgule sans zéros inutiles (deux décimales sous 10, une sous 100). */
    public static String formatDecimal(double value) {
        // Examples: 2.50 gives "2,5", 12.0 gives "12", and 150.9 is floored to "150".
        String text = value >= 100.0 ? String.valueOf((long) Math.floor(value))
                : String.format(Locale.ROOT, value >= 10.0 ? "%.1f" : "%.2f", value);
        if (text.contains(".")) {
            text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        }
        return text.replace('.', ',');
    }

    /** Durée en secondes affichée en minutes, heures ou jours. */
    public static String formatDuration(double seconds) {
        // Examples: 90 min shows "1 h 30", and 3,000 min shows "2 j 2 h".
        long minutes = Math.round(seconds / 60.0);
        if (minutes < 60L) {
            return minutes + " min";
        }
        if (minutes < 2880L) {
            return minutes / 60L + " h " + String.format(Locale.ROOT, "%02d", minutes % 60L);
        }
        return minutes / 1440L + " j " + minutes % 1440L / 60L + " h";
    }

    /** Compte à rebours en millisecondes, arrondi à la seconde supérieure. */
    public static String formatCountdown(long millis) {
        // Rounds up, so 61,500 ms becomes 62 s, "1 min 2 s".
        long seconds = (millis + 999L) / 1000L;
        if (seconds < 60L) {
            return seconds + " s";
        }
        if (seconds < 3600L) {
            return seconds / 60L + " min" + (seconds % 60L > 0L ? " " + seconds % 60L + " s" : "");
        }
        return seconds / 3600L + " h " + seconds % 3600L / 60L + " min";
    }

    /**
     * baseCost is the price of the first unit in coins; baseRate is coins per second for one unit
     * before multipliers.
     */
    public record WorkerType(String name, String desc, double baseCost, double baseRate) {
    }

    /**
     * cost is what buyNextZone charges, and mult is the zone's factor in totalMultiplier.
     */
    public record MineZone(String name, double cost, double mult, int color) {
    }

    /**
     * max caps the level, while base and growth set the price curve.
     */
    public record Upgrade(String id, String icon, String name, String desc, int max, double base, double growth) {

        public int cost(int level) {
            // Example: base 1 and growth 1.5 give 1, 2, 3, 4 for levels 0 to 3.
            return (int) Math.ceil(base * Math.pow(growth, level));
        }
    }

    /**
     * max is the level cap outside season rules.
     */
    public record PetType(String id, String icon, String name, String desc, int max) {

        public int cost(int level) {
            // Classic pet price: 3 gems, plus 3 per level already owned.
            return 3 + 3 * level;
        }
    }

    /**
     * goal is the base depth to reach; challengeGoal adds 25 per completed level.
     */
    public record Challenge(String name, String rule, int goal, String reward) {
    }

    /**
     * unlock is the record depth needed, seconds the boost length, and cooldownMin the recharge in
     * minutes.
     */
    public record Skill(String name, String icon, String desc, int unlock, int seconds, int cooldownMin) {
    }

    /** Un achat de boutique. {@code worker} = -1 : outil, débloqué au total de coups de pioche. */
    public record ShopItem(String name, String desc, int worker, int need, double cost, double mult) {
    }

    /**
     * A null unlock marks a chest-only style; an always-false predicate is never met by
     * checkUnlocks.
     */
    public record Cosmetic(String id, String name, ChatFormatting color, String symbol, String how, Predicate<Save> unlock) {
    }

    /**
     * One daily quest entry kept in Save.quests.
     */
    public static class Quest {

        public String type;
        public double target;
        public double progress;
        public boolean claimed;
        public int chest;
    }

    /** Sauvegarde (fichier config/zalsato_qol_idle.json). */
    public static class Save {

        public double coins;
        public double totalEarned;
        public int[] workers = new int[WORKER_TYPES.size()];
        public int pickaxe;
        public int mine;
        public int shards;
        public long lastSeen;
        public long clicks;
        public long realBlocks;
        public int gems;
        public int prestiges;
        public int prestigesTotal;
        public long shardsEarned;
        public int ascensions;
        public int ascensionsTotal;
        public int stars;
        public long starsEarned;
        public int[] atelier = new int[ATELIER_UPGRADES.size()];
        public int[] constel = new int[CONSTELLATIONS.size()];
        public boolean autoBuy = true;
        public List<String> achievements = new ArrayList<>();
        public int singularities;
        public int fragments;
        public int[] sing = new int[SINGULARITY_UPGRADES.size()];
        public int depth;
        public double depthProgress;
        public int maxDepth;
        public long bossesBeaten;
        public int bossFails;
        /**
         * Sized to the shop existing when the object is built; loaders resize it after
         * rebuildShop.
         */
        public boolean[] shop = new boolean[SHOP.size()];
        public int gemBank;
        public int[] pets = new int[PETS.size()];
        /**
         * -1 means no challenge running.
         */
        public int challenge = -1;
        public boolean[] challengesWon = new boolean[CHALLENGES.size()];
        public long[] skillReady = new long[SKILLS.size()];
        public long skillUses;
        public long filons;
        public long filonsWorld;
        public String questDay = "";
        public List<Quest> quests = new ArrayList<>();
        public int streak;
        public int bestStreak;
        public String lastFullDay = "";
        public long questsDone;
        public int[] chests = new int[3]; // communs, rares, légendaires
        public long chestsOpened;
        public Map<String, Long> museum = new HashMap<>();
        public List<String> cosmetics = new ArrayList<>(List.of("or"));
        public String skin = "or";
        public int candies;
        public int pumpkinKings;
        public boolean pumpkinBait;
        public boolean blackCat;
        public int blackCatLvl;
        public long candiesSpent;
        public int flakes;
        public String weekKey = "";
        public double weekEarned;
        public double allTime;
        public double bestRun;
        public long playSeconds;
        public long crits;
        public long caught;
        public int hudAlpha = 255;
        public boolean worldFilons = true;
        /**
         * Boxed so it can stay null; the settings treat only true as shared.
         */
        public Boolean share;
        public boolean badges = true;
        public boolean announce = true;
        public String token;
        /**
         * -1 is the default, and loadSave sets -2 for a brand-new game, which takeServerSeason
         * adopts without a reset.
         */
        public int season = -1;
        /**
         * 0 on a new object, so normalizeSave runs the migration steps and sets it to the current
         * version.
         */
        public int version;
        public double souls;
        public double soulsTotal;
        public int[] anc;
        public int[] gilds;
        public List<IdleExtra.Relic> relics = new ArrayList<>();
        public long[] equipped;
        public long relicSeq;
        public long relicsFound;
        public int forgeDust;
        public int[] expPlace;
        public long[] expEnd;
        public long expDone;
        public int[] lab;
        public int[] labCur;
        public long[] labEnd;
        public String seasonKey = "";
        public double seasonXp;
        public boolean[] passClaimed;
        public long legendBosses;
        public boolean s0Done;
        public boolean s0Claimed;
        public int s0Pres;
        public int s0Asc;
        public int s0Sing;
        public int heritageFrom;
        public int prevPres;
        public int prevAsc;
        public int prevSing;
        public int endClaimed;
        public long sessions;
        public long offlineSecs;
        public double offlineEarned;
        public int ascBest;
        public int legendBest;
        public String xpDay = "";
        public double xpLoop;
        public Map<String, Double> src = new HashMap<>();
        public int[] chalLevel;
        public Map<String, Long> marks = new HashMap<>();
        public Map<String, Integer> bossFailAt = new HashMap<>();
        public long merchVisit = Long.MIN_VALUE;
        public int[] merchBought;
        public long merchBuys;
        public long cloudRev;
        /**
         * Persisted, so a tamper flag survives saves and reloads.
         */
        public boolean tampered;
    }

    /** Ce qu'un boost multiplie : production, coups de pioche, gemmes ou filons. */
    public enum BoostKind {
        PROD, CLICK, GEM, FILON
    }

    /**
     * until is an epoch time in milliseconds; icon is the HUD icon name.
     */
    public record Boost(BoostKind kind, double mult, long until, String name, String icon) {
    }

    /** Un boss de mine, à vaincre avant {@code deadline}. */
    public static final class Boss {

        /**
         * Set by the constructor; enraged bosses are rebuilt rather than modified.
         */
        public final String name;
        public final String icon;
        public final double maxHealth;
        /**
         * Starts at maxHealth and decreases with each hit; defeatBoss runs when it reaches 0 or
         * below.
         */
        public double health;
        public final long deadline;
        /**
         * Counts hits, so a kill on the first hit unlocks an achievement.
         */
        public int hits;
        /**
         * Not a constructor argument, so spawnBoss sets it after each construction.
         */
        public boolean pumpkinKing;

        public Boss(String name, String icon, double maxHealth, long deadline) {
            this.name = name;
            this.icon = icon;
            this.maxHealth = maxHealth;
            this.health = maxHealth;
            this.deadline = deadline;
        }
    }

    /**
     * cost is in candies; the id drives the effect in buySeasonItem.
     */
    public record SeasonalItem(String id, String icon, String name, String desc, int cost) {
    }

    /** Une icône du panneau HUD, dessinée par-dessus le texte. */
    public record HudIcon(float x, float y, String name, float size) {
    }

    /**
     * start is the creation time in milliseconds; x already includes the random spread.
     */
    public record Floater(float x, float y, String text, long start, int color) {
    }
}
