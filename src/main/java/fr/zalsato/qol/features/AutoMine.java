package fr.zalsato.qol.features;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.InputConstants;

import fr.zalsato.qol.AutoControl;
import fr.zalsato.qol.ChatIcons;
import fr.zalsato.qol.ErrorReporter;
import fr.zalsato.qol.FileIo;
import fr.zalsato.qol.KeyBindings;
import fr.zalsato.qol.Module;
import fr.zalsato.qol.ModuleRegistry;
import fr.zalsato.qol.Notifications;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Auto-mine : mine tout seul selon quatre modes (serpentin, spirale,
 * gauche-droit, dauphin), lancés et mis en pause avec une touche. Tout se
 * règle dans l'interface de modules. */
public final class AutoMine {

    /** Réglages persistés dans {@code config/zalsato_qol_automine.json}. */
    public static class Config {
        /** Longueur d'une allée, en blocs. */
        public int length = 300;
        /** Ancien décalage latéral entre deux allées. */
        public int shift = 5;
        /** Largeur utilisée pour le déplacement latéral. */
        public int width = 5;
        /** Hauteur de la pioche. Avec une hauteur de 2 ou moins, passe au minage de face. */
        public int height = 3;
        public boolean left = true;
        /** 0 = tourner sans fin, sinon on s'arrête après ce nombre d'allées. */
        public int lanes = 0;
        /** Inclinaison de la visée, en degrés (positif = vers le bas). */
        public int pitch = 0;
        public int minDurability = 0;
        public boolean uiCards;
        /** Version de config : valeurs par défaut recalculées à la mise à jour. */
        public int v;
        /** Courir en minant. */
        public boolean sprint = true;
        /** Continuer au bord des trous des autres joueurs (pause seulement sur un très grand vide). */
        public boolean holes = true;
        /** Continuer de miner quand le chat ou un menu est ouvert, ou que la fenêtre
         * passe en arrière-plan (Alt+Tab). */
        public boolean background = true;
        /** Position et état de la dernière pause. */
        public boolean paused;
        public String pDir;
        public String pSide;
        public String pFace;
        public String pStep;
        public String pDim;
        public double pStartX, pStartY, pStartZ;
        public double pCenter;
        public double pX, pY, pZ;
        public int pLane;
        /** Mode spirale : carré défilé de l'extérieur vers le centre. */
        public boolean spiral;
        /** Mode spirale : côté du carré le plus extérieur. */
        public int spiralSize = 51;
        /** Vitesse mesurée en blocs par seconde (sert à estimer la durée de la spirale). */
        public double speed;
        /** Reprise du mode spirale. */
        public boolean pSpiral;
        public boolean pLeft;
        public int pL;
        /** Mode gauche-droit. */
        public boolean sweep;
        /** Durée du gauche-droit (minutes / secondes). */
        public int sweepMin = 5;
        public int sweepSec = 0;
        /** Amplitude du balayage vers chaque côté, en degrés. */
        public int sweepAmp = 20;
        /** Durée d'un balayage d'un côté à l'autre, en dixièmes de seconde. */
        public int sweepTenths = 6;
        /** Écart latéral toléré, en blocs, avant de corriger la dérive. */
        public int sweepDrift = 4;
        /** Version des réglages du gauche-droit. */
        public int sweepV = 3;
        /** Appuie aussi sur les touches gauche/droite pendant le balayage. */
        public boolean sweepStrafe = true;
        /** Mode dauphin. */
        public boolean dolphin;
        /** Dauphin : nombre maximal d'allers-retours avant arrêt. */
        public int dolphinTrips = 10;
    }

    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private static Config config;

    private AutoMine() {}

    private static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("zalsato_qol_automine.json");
    }

    /** Étapes du serpentin et de la spirale. */
    public enum MineStep { MINE, TURN_SIDE, SHIFT, TURN_BACK }

    private static final List<String> modeNames = List.of("Serpentin", "Spirale",
        "Gauche-droit", "Dauphin");

    /** Descriptions des modes, affichées dans le module pour le mode choisi. */
    private static final List<String> modeDescriptions = List.of(
        "Allées droites, aller-retour",
        "Carré, du bord vers le milieu",
        "Tout droit en balayant",
        "Descend et remonte au grappin");

    private static final List<String> modeHelp = List.of(
        "Lance-le face à la direction voulue : il creuse une allée, se décale "
            + "de la largeur de ta pioche, fait demi-tour et revient dans l'allée voisine.",
        "Place-toi au coin de la zone, face au premier côté : il creuse un carré "
            + "de 301 blocs, tourne à chaque coin, puis rentre d'un cran à chaque tour jusqu'au milieu.",
        "Face à la direction voulue, il court tout droit en tapant le bloc du milieu, "
            + "la souris balaie de gauche à droite, sans fin. Même touche pour arrêter.",
        "Lance-le en haut de la mine : il descend en minant avec le grappin, remonte dès qu'il voit "
            + "la bedrock, et s'arrête après le nombre d'allers-retours choisi.");

    private static final List<String> modeIds =
        List.of("mode_serpentin", "mode_spirale", "mode_gd", "mode_dauphin");

    private static int modeIndex() {
        return config().dolphin ? 3 : config().sweep ? 2 : config().spiral ? 1 : 0;
    }

    private static void setMode(int index) {
        if (index == modeIndex()) {
            return;
        }
        if (running || ZigZag.running || Dolphin.running) {
            sendChat(Component.literal("Auto-mine : arrête-le avant de changer de mode.")
                .withStyle(ChatFormatting.YELLOW));
            return;
        }
        config().spiral = index == 1;
        config().sweep = index == 2;
        config().dolphin = index == 3;
        saveConfig();
    }

    /** Case « Pour tous les modes » dépliée. */
    private static boolean allModes;

    /** Cases du module : lancement, choix du mode, réglages du mode choisi, puis
     * réglages communs à tous les modes. */
    private static List<Module.Setting> buildMenu() {
        boolean full = true;
        List<Module.Setting> settings = new ArrayList<>();

        settings.add(Module.actionSetting("Lancer / mettre en pause / reprendre", () ->
                toggleRun(Minecraft.getInstance())));

        // Choix du mode.
        settings.add(Module.cardSetting(modeNames, modeDescriptions, modeIds,
            AutoMine::modeIndex, AutoMine::setMode, () -> true));

        // Réglages propres au mode choisi.
        int mode = modeIndex();
        if (full) {
            settings.add(Module.labelSetting(modeNames.get(mode)));
            settings.add(Module.textSetting(() -> modeHelp.get(modeIndex())));
        }

        switch (mode) {
            case 0 -> {
                settings.add(Module.steppedSetting("Longueur des allées", 20, 1000, 10,
                    () -> config().length, value -> {
                    config().length = value;
                    saveConfig();
                }, value -> value + " blocs"));
                settings.add(sideOption());
                settings.add(Module.textSetting(AutoMine::describeState));
                settings.add(Module.actionSetting("Repartir de zéro", AutoMine::forgetPause));
            }
            case 1 -> {
                settings.add(sideOption());
                settings.add(Module.textSetting(AutoMine::describeState));
                settings.add(Module.actionSetting("Repartir de zéro", AutoMine::forgetPause));
            }
            case 2 -> {
                settings.add(Module.textSetting(() -> ZigZag.running
                    ? "En cours depuis " + ZigZag.formatTime(
                        (System.currentTimeMillis() - ZigZag.startTime) / 1000)
                        + "."
                    : "Sans fin : même touche pour arrêter."));
            }
            default -> {
                // Dauphin : nombre maximal d'allers-retours.
                settings.add(Module.rangeSetting("Allers-retours (max)", 1, 200,
                    () -> Math.max(1, config().dolphinTrips), value -> {
                    config().dolphinTrips = value;
                    saveConfig();
                }, ""));
            }
        }

        // Réglages communs à tous les modes, derrière la case « Pour tous les modes ».
        if (full) {
            settings.add(Module.toggleButton("Pour tous les modes",
                () -> allModes, () -> allModes = !allModes));
        } else {
            settings.add(Module.labelSetting("Pour tous les modes"));
        }
        if (!full || allModes) {
            settings.add(Module.textSetting(() -> "Touche : " + KeyBindings.describeBinding(toggleKey)
                + " (lancer / pause / reprendre). Touche pause seule : "
                + KeyBindings.describeBinding(pauseKey) + "."));

            // La largeur de pioche fixe aussi le décalage entre allées.
            settings.add(Module.rangeSetting("Largeur de ta pioche", 1, 15, () -> config().width, value -> {
                config().width = value;
                saveConfig();
            }, "blocs"));

            settings.add(Module.rangeSetting("Hauteur de ta pioche", 1, 15, () -> config().height, value -> {
                config().height = value;
                saveConfig();
            }, "blocs"));
            settings.add(Module.steppedSetting("Visée", -45, 45, 5, () -> config().pitch,
                value -> {
                    config().pitch = value;
                    saveConfig();
                },
                value -> value == 0 ? "tout droit"
                    : value > 0 ? value + "° bas" : -value + "° haut"));
            settings.add(Module.boolSettingWithHelp("Continuer chat / menu ouvert",
                "Continue de miner quand tu ouvres le chat, un menu ou que tu passes sur une autre fenêtre (Alt+Tab). Reste devant ton écran pour répondre à un modérateur.",
                () -> config().background, value -> {
                    config().background = value;
                    saveConfig();
                }));
            settings.add(Module.boolSetting("Courir en minant", () -> config().sprint, value -> {
                config().sprint = value;
                saveConfig();
            }));
            settings.add(Module.choiceSetting("Trous des autres joueurs",
                List.of("Continuer", "Pause au bord"),
                () -> config().holes ? 0 : 1, i -> {
                    config().holes = i == 0;
                    saveConfig();
                }));
            settings.add(Module.textSetting(() -> "Accroupi + touche : oublie la pause et repart de là où "
                + "tu es. Pause sur danger : dégâts, lave, grand vide, chute, téléportation, "
                + "changement de monde, bloqué, touche « reculer »."));
        }

        return settings;
    }

    /** Côté de l'allée suivante ; en spirale, côté vers lequel on tourne à chaque coin. */
    private static Module.Setting sideOption() {
        return Module.choiceSetting("Côté (allée suivante / virages)",
            List.of("À gauche", "À droite"), () -> config().left ? 0 : 1, i -> {
                config().left = i == 0;
                saveConfig();
            });
    }

    /** Message de chat préfixé de l'icône de l'auto-mine. */
    public static void sendChat(Component message) {
        ChatIcons.sendIconMessage("\ue003", message);
    }

    /** Charge {@code config/zalsato_qol_automine.json}, avec repli sur les valeurs par défaut. */
    private static Config config() {
        if (config == null) {
            try (Reader reader = Files.newBufferedReader(configPath(), StandardCharsets.UTF_8)) {
                config = gson.fromJson(reader, Config.class);
            } catch (Exception e) { ErrorReporter.report("AutoMine.cfg", e); }
            if (config == null) {
                config = new Config();
            }
            // Réglages du gauche-droit remis à jour quand leur version change.
            if (config.sweepV < 3) {
                config.sweepAmp = 20;
                config.sweepTenths = 6;
                config.sweepDrift = 4;
                config.sweepV = 3;
                saveConfig();
            }
            // Valeurs fixes, hors menu.
            config.lanes = 0;
            config.spiralSize = 301;
            config.sweepAmp = 20;
            config.sweepTenths = 6;
            config.sweepDrift = 4;
            config.sweepStrafe = true;
            if (config.v < 1) {
                config.shift = 5;
                config.v = 1;
            }
            // Version 2 : largeur et hauteur explicites, la largeur reprise de l'ancien décalage.
            if (config.v < 2) {
                config.width = config.shift;
                config.height = 3;
                config.v = 2;
                saveConfig();
            }
        }
        return config;
    }

    private static void saveConfig() {
        try {
            FileIo.writeString(configPath(), gson.toJson(config()));
        } catch (Exception e) {
            ErrorReporter.report("AutoMine.save", e);
        }
    }

    private static boolean running;

    /** Vrai si le serpentin ou la spirale tourne. */
    public static boolean isRunning() {
        return running;
    }

    /** Vrai si l'un des modes d'auto-mine tourne. */
    public static boolean isAnyRunning() {
        return running || ZigZag.running || Dolphin.running;
    }

    /** Direction dans laquelle regarde ce mineur. */
    public static Direction getFaceDirection() {
        return faceDir;
    }

    /** Largeur de pioche utilisée par le déplacement latéral. */
    public static int getWidth() {
        return Math.max(1, config().width);
    }

    public static int getHeight() {
        return Math.max(1, config().height);
    }

    /** Nombre de lancements depuis le démarrage. */
    public static int getRunCount() {
        return runCount;
    }
    private static MineStep phase;
    private static Direction moveDir;
    private static Direction sideDir;
    private static Direction faceDir;
    private static Vec3 startPos;
    private static double centerCoord;
    private static int laneIndex;
    private static KeyMapping toggleKey;
    /** Touche dédiée « pause seule ». */
    private static KeyMapping pauseKey;
    /** Raison du gel en cours (fenêtre inactive, menu ouvert), ou null. */
    private static String idleReason;

    /** Enregistre le module « Auto-mine », les touches et la boucle client. */
    public static void init() {
        // Touches libres par défaut, à assigner dans les touches du jeu.
        toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.zalsato_qol.auto_mine", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(),
            KeyBindings.hubKey.getCategory()));
        pauseKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.zalsato_qol.auto_mine_pause", InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), KeyBindings.hubKey.getCategory()));

        ModuleRegistry.register(new Module("automine", "Auto-mine",
            "Mine tout seul. Choisis un mode, puis lance-le avec ta touche.",
            Module.Category.MINAGE, () -> Items.DIAMOND_PICKAXE, false)
            .withIconId(IdleMine.textureFor("automine"))
            .withSettings(AutoMine::buildMenu));

        ClientTickEvents.END_CLIENT_TICK.register(AutoMine::onClientTick);
        ClientTickEvents.END_CLIENT_TICK.register(AutoMine::drawPreview);

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) ->
            dispatcher.register(ClientCommands.literal("automine")
                // Sans argument : lancer / mettre en pause / reprendre.
                .executes(context -> {
                    toggleRun(Minecraft.getInstance());
                    return 1;
                })
                .then(ClientCommands.literal("nouveau").executes(context -> {
                    // Oublie la pause et lance depuis la position actuelle.
                    forgetPause();
                    startRun(Minecraft.getInstance());
                    return 1;
                }))
                .then(ClientCommands.literal("apercu").executes(context -> {
                    showPreview();
                    return 1;
                }))
                .then(ClientCommands.literal("oublier").executes(context -> {
                    forgetPause();
                    return 1;
                }))));

        // Raccourci /gd pour le gauche-droit.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) ->
            dispatcher.register(ClientCommands.literal("gd").executes(context -> {
                ZigZag.toggleRun(Minecraft.getInstance());
                return 1;
            })));
    }

    /** Côté intérieur de la spirale : multiple de la largeur de pioche, au moins une largeur. */
    private static int spiralInnerSide(Config cfg) {
        int shift = Math.max(1, cfg.width);
        return Math.max(1, (cfg.spiralSize - shift) / shift) * shift;
    }

    /** Côté total du carré spiral incluant la voie extérieure de la largeur de
     * pioche (celui qu'on annonce). */
    private static int spiralSide(Config cfg) {
        return spiralInnerSide(cfg) + Math.max(1, cfg.width);
    }

    /** Longueur du côté {@code index} (0-based) de la spirale ; 0 ou moins = le
     * carré est fini. */
    private static int laneLength(int side, int shift, int index) {
        return index < 3 ? side : side - shift * ((index - 1) / 2);
    }

    /** Nombre de côtés au total (ceux que le mineur doit faire). */
    private static int countSides(int side, int shift) {
        int count = 0;
        while (laneLength(side, shift, count) > 0 && count < 10_000) {
            count++;
        }
        return count;
    }

    private static long spiralTotalLength(int side, int shift) {
        long total = 0;
        for (int index = 0; laneLength(side, shift, index) > 0 && index < 10_000; index++) {
            total += laneLength(side, shift, index);
        }
        return total;
    }

    /** Résumé de la spirale tirée (pour l'annonce). */
    private static String describeSpiral() {
        Config cfg = config();
        int inner = spiralInnerSide(cfg);
        int shift = Math.max(1, cfg.width);
        int side = spiralSide(cfg);
        int turns = (countSides(inner, shift) + 3) / 4;
        long length = spiralTotalLength(inner, shift);
        // La durée ne s'affiche que quand la vitesse a été mesurée.
        String duration = cfg.speed > 0.2 ? ", environ " + formatDuration(length / cfg.speed) : "";
        return "Spirale de " + side + " × " + side + " : " + turns + " tour"
            + (turns > 1 ? "s" : "") + ", environ "
            + String.format(Locale.FRANCE, "%,d", (long) side * side * Math.max(1, cfg.height))
                .replace('\u202F', ' ').replace('\u00A0', ' ')
            + " blocs" + duration + (cfg.speed > 0.2 ? "."
            : " (durée affichée après un premier essai).");
    }

    /** Durée lisible pour des secondes : « 38 min », « 6 h 15 ». */
    private static String formatDuration(double seconds) {
        long minutes = Math.round(seconds / 60.0);
        if (minutes < 60) {
            return Math.max(1, minutes) + " min";
        }
        return (minutes / 60) + " h " + String.format("%02d", minutes % 60);
    }

    /** Direction tournée (gauche ou droite) depuis une direction cardinale. */
    private static Direction turn(Direction dir, boolean left) {
        return left ? dir.getCounterClockWise() : dir.getClockWise();
    }

    /** Longueur de l'allée en cours. */
    private static double currentLaneLength() {
        return spiralRun ? laneLength(spiralInner, getWidth(), laneIndex - 1) : config().length;
    }

    /** Longueur de l'allée de la pause sauvegardée. */
    private static double plannedLength(Config cfg) {
        return cfg.pSpiral ? laneLength(cfg.pL, Math.max(1, cfg.width),
            cfg.pLane - 1) : cfg.length;
    }

    /** Fin de l'aperçu de la spirale au sol. */
    private static long previewUntil;

    /** Aperçu de la spirale au sol : repères aux coins du carré qui sera miné
     * et points verts le long des quatre côtés. */
    private static void drawPreview(Minecraft client) {
        LocalPlayer player = client.player;
        if (player == null || client.level == null
                || System.currentTimeMillis() > previewUntil || running) {
            return;
        }
        if (client.level.getGameTime() % 4 != 0) {
            return;
        }
        Config cfg = config();
        Direction face = player.getDirection();
        Direction side = turn(face, cfg.left);
        double outer = (Math.max(1, cfg.width) - 1) / 2.0 + 0.5;
        int inner = spiralInnerSide(cfg);
        Vec3 origin = Vec3.atBottomCenterOf(player.blockPosition());
        // Coins du carré extérieur.
        double[][] outline = {
            {-outer, -outer}, {inner + outer, -outer},
            {inner + outer, inner + outer}, {-outer, inner + outer}
        };
        for (double[] corner : outline) {
            double px = origin.x + face.getStepX() * corner[0] + side.getStepX() * corner[1];
            double pz = origin.z + face.getStepZ() * corner[0] + side.getStepZ() * corner[1];
            for (int level = 0; level < 4; level++) {
                client.level.addParticle(ParticleTypes.END_ROD, px, player.getY() + 0.2 + level * 0.6,
                    pz, 0, 0.01, 0);
            }
        }
        // Points tous les 5 blocs le long des quatre côtés.
        for (int i = 0; i < 4; i++) {
            double[] a = outline[i];
            double[] b = outline[(i + 1) % 4];
            double length = Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1]));
            for (double d = 5; d < length; d += 5) {
                double rx = a[0] + (b[0] - a[0]) * d / length;
                double ry = a[1] + (b[1] - a[1]) * d / length;
                client.level.addParticle(ParticleTypes.HAPPY_VILLAGER,
                    origin.x + face.getStepX() * rx + side.getStepX() * ry,
                    player.getY() + 0.3, origin.z + face.getStepZ() * rx + side.getStepZ() * ry,
                    0, 0, 0);
            }
        }
    }

    /** Montre la spirale au sol pendant 15 secondes (commande « apercu »). */
    private static void showPreview() {
        previewUntil = System.currentTimeMillis() + 15_000L;
        int side = spiralSide(config());
        sendChat(Component.literal("Aperçu : le carré de " + side + " × " + side
            + " est marqué au sol pendant 15 s (devant toi, vers "
            + (config().left ? "la gauche" : "la droite") + "). Tourne-toi pour changer de direction.")
            .withStyle(ChatFormatting.AQUA));
    }

    /** Oublie la pause : le prochain lancement repart de zéro là où tu es. */
    private static void forgetPause() {
        Minecraft client = Minecraft.getInstance();
        if (running) {
            stopRun(client, null, false);
        }
        config().paused = false;
        saveConfig();
        sendChat(Component.literal("Auto-mine : pause oubliée. Le prochain lancement repart de zéro là où tu es.")
            .withStyle(ChatFormatting.GREEN));
    }

    private static void toggleRun(Minecraft client) {
        // Le dauphin et le gauche-droit ont leurs propres lancement/arrêt.
        if (Dolphin.running || (config().dolphin && !running && !ZigZag.running)) {
            Dolphin.toggleRun(client);
            return;
        }
        if (ZigZag.running || (config().sweep && !running)) {
            ZigZag.toggleRun(client);
            return;
        }
        // Accroupi + touche : oublie la pause et repart de ta position.
        if (!running && config().paused && client.player != null && client.player.isShiftKeyDown()) {
            config().paused = false;
            saveConfig();
            startRun(client);
            return;
        }
        if (running) {
            stopRun(client, "⏸ Auto-mine en pause.", false);
        } else if (config().paused) {
            resumePause(client);
        } else {
            startRun(client);
        }
    }

    /** Touche « pause seule » : arrête ou met en pause le mode en cours, reprend
     * une pause en attente, sans jamais lancer une nouvelle passe. */
    private static void togglePause(Minecraft client) {
        if (Dolphin.running) {
            Dolphin.stopRun(client, "Auto-mine dauphin arrêté.", false);
        } else if (ZigZag.running) {
            ZigZag.stopRun(client, "Auto-mine gauche-droit arrêté.", false);
        } else if (running) {
            stopRun(client, "⏸ Auto-mine en pause.", false);
        } else if (config().paused) {
            resumePause(client);
        } else {
            sendChat(Component.literal("Auto-mine : rien à reprendre (pas de pause en cours).")
                .withStyle(ChatFormatting.YELLOW));
        }
    }

    /** Blocs restants dans l'allée de la pause sauvegardée. */
    private static double remainingBlocks(Config cfg) {
        if (!"MINE".equals(cfg.pStep)) {
            return plannedLength(cfg);
        }
        Direction dir = Direction.byName(cfg.pDir);
        if (dir == null) {
            return plannedLength(cfg);
        }
        return Math.max(0.0,
            plannedLength(cfg) - (projectOnto(new Vec3(cfg.pX, cfg.pY, cfg.pZ), dir)
                - projectOnto(new Vec3(cfg.pStartX, cfg.pStartY, cfg.pStartZ), dir)));
    }

    /** État affiché dans le module : passe en cours, pause en attente ou rien. */
    private static String describeState() {
        Config cfg = config();
        if (running) {
            return spiralRun ? "En cours : spirale, côté " + laneIndex + "/" + countSides(spiralInner, getWidth()) + "."
                : "En cours : allée " + laneIndex + ".";
        }
        if (!cfg.paused) {
            return "Pas de pause en attente : le prochain lancement part de là où tu es.";
        }
        return "En pause : "
            + (cfg.pSpiral ? "spirale, côté " + cfg.pLane : "allée " + cfg.pLane) + ", "
            + (int) Math.ceil(remainingBlocks(cfg)) + " blocs restants, à " + (int) Math.floor(cfg.pX) + " "
            + (int) Math.floor(cfg.pY) + " " + (int) Math.floor(cfg.pZ) + ".";
    }

    /** Sauvegarde l'état de la passe pour pouvoir la reprendre. */
    private static void savePause(LocalPlayer player) {
        Config cfg = config();
        cfg.paused = true;
        cfg.pDir = moveDir.getName();
        cfg.pSide = sideDir.getName();
        cfg.pFace = faceDir.getName();
        cfg.pStep = phase.name();
        cfg.pStartX = startPos.x;
        cfg.pStartY = startPos.y;
        cfg.pStartZ = startPos.z;
        cfg.pCenter = centerCoord;
        cfg.pLane = laneIndex;
        cfg.pSpiral = spiralRun;
        cfg.pLeft = leftTurn;
        cfg.pL = spiralInner;
        Vec3 pos = player != null ? player.position() : lastPos;
        cfg.pX = pos.x;
        cfg.pY = pos.y;
        cfg.pZ = pos.z;
        cfg.pDim = dimension == null ? "" : dimension.identifier().toString();
        saveConfig();
    }

    /** Reprend la pause sauvegardée si le joueur est revenu à l'endroit de la pause
     * (ou sur le tracé de l'allée) ; trop loin, repart de zéro. */
    private static void resumePause(Minecraft client) {
        LocalPlayer player = client.player;
        Config cfg = config();
        if (player == null || !ModuleRegistry.isEnabled("automine")) {
            return;
        }
        if (!AutoControl.holdingPickaxe(player)) {
            sendChat(Component.literal("Prends ta pioche en main pour reprendre l'auto-mine.")
                .withStyle(ChatFormatting.RED));
            return;
        }
        double dx = player.getX() - cfg.pX;
        double dz = player.getZ() - cfg.pZ;
        double dy = player.getY() - cfg.pY;
        boolean sameWorld = player.level().dimension().identifier().toString().equals(cfg.pDim);
        boolean onPath = false;
        Direction dir = Direction.byName(cfg.pDir);
        Direction side = Direction.byName(cfg.pSide);
        if (sameWorld && dir != null && side != null) {
            if ("MINE".equals(cfg.pStep)) {
                double lateral = projectOnto(player.position(), side) - cfg.pCenter;
                double advance = projectOnto(player.position(), dir)
                    - projectOnto(new Vec3(cfg.pStartX, cfg.pStartY, cfg.pStartZ), dir);
                onPath = Math.abs(lateral) <= 1.2 && Math.abs(dy) <= 1.5 && advance >= -2.0
                    && advance <= plannedLength(cfg) + 1.0;
            } else {
                onPath = dx * dx + dz * dz <= 9.0 && Math.abs(dy) <= 1.5;
            }
        }
        // Sur le tracé de l'allée en pause : compte comme l'endroit de la pause.
        if (onPath) {
            dx = 0.0;
            dz = 0.0;
            dy = 0.0;
        }
        if (player.level().dimension().identifier().toString().equals(cfg.pDim) && !(dx * dx + dz * dz > 64.0)
                && !(Math.abs(dy) > 8.0)) {
            if (!(dx * dx + dz * dz > 2.25) && !(Math.abs(dy) > 1.5)) {
                moveDir = Direction.byName(cfg.pDir);
                sideDir = Direction.byName(cfg.pSide);
                faceDir = Direction.byName(cfg.pFace);
                if (moveDir != null && sideDir != null && faceDir != null) {
                    phase = MineStep.valueOf(cfg.pStep);
                    phaseStart = System.currentTimeMillis();
                    startPos = new Vec3(cfg.pStartX, cfg.pStartY, cfg.pStartZ);
                    centerCoord = cfg.pCenter;
                    laneIndex = cfg.pLane;
                    spiralRun = cfg.pSpiral;
                    leftTurn = cfg.pLeft;
                    spiralInner = cfg.pL;
                    targetYaw = Float.NaN;
                    running = true;
                    cfg.paused = false;
                    saveConfig();
                    lastHealth = player.getHealth();
                    lastPos = player.position();
                    lastMovePos = player.position();
                    lastMoveTime = System.currentTimeMillis();
                    dimension = player.level().dimension();
                    sendChat(Component.literal("Auto-mine repris : " + (spiralRun ? "spirale, côté " : "allée ")
                        + laneIndex + (phase == MineStep.MINE
                            ? ", " + (int) Math.ceil(Math.max(0.0, currentLaneLength()
                                - (projectOnto(player.position(), moveDir) - projectOnto(startPos, moveDir))))
                                + " blocs restants."
                            : ".")).withStyle(ChatFormatting.GREEN));
                    return;
                }
                cfg.paused = false;
                saveConfig();
                startRun(client);
                return;
            }
            sendChat(Component.literal("Auto-mine : reviens à l'endroit de la pause pour reprendre ("
                + (int) Math.floor(cfg.pX) + " " + (int) Math.floor(cfg.pY) + " "
                + (int) Math.floor(cfg.pZ) + ", tu es à "
                + (int) Math.ceil(Math.sqrt(dx * dx + dz * dz)) + " blocs), ou ").withStyle(ChatFormatting.RED)
                .append(Component.literal("[Repartir de zéro ici]")
                    .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent.RunCommand("/automine nouveau"))
                        .withHoverEvent(new HoverEvent.ShowText(
                            Component.literal("Oublier la pause et lancer une nouvelle allée ici"))))));
            return;
        }
        cfg.paused = false;
        saveConfig();
        sendChat(Component.literal("Auto-mine : tu es loin de l'ancienne pause, nouvelle allée ici.")
            .withStyle(ChatFormatting.YELLOW));
        startRun(client);
    }

    /** Lance une nouvelle passe du mode choisi depuis la position du joueur. */
    private static void startRun(Minecraft client) {
        if (config().dolphin) {
            if (!Dolphin.running) {
                Dolphin.startRun(client);
            }
            return;
        }
        if (config().sweep) {
            if (!ZigZag.running) {
                ZigZag.startRun(client);
            }
            return;
        }
        LocalPlayer player = client.player;
        if (player == null || !ModuleRegistry.isEnabled("automine")) {
            return;
        }
        if (!AutoControl.holdingPickaxe(player)) {
            sendChat(Component.literal("Prends ta pioche en main pour lancer l'auto-mine.")
                .withStyle(ChatFormatting.RED));
            return;
        }
        moveDir = player.getDirection();
        runCount++;
        spiralRun = config().spiral;
        leftTurn = config().left;
        spiralInner = spiralInnerSide(config());
        previewUntil = 0L;
        sideDir = turn(moveDir, config().left);
        faceDir = moveDir;
        Vec3 origin = Vec3.atBottomCenterOf(player.blockPosition());
        startPos = spiralRun ? new Vec3(origin.x, player.getY(), origin.z) : player.position();
        centerCoord = projectOnto(origin, sideDir);
        targetYaw = Float.NaN;
        laneIndex = 1;
        phase = MineStep.MINE;
        phaseStart = System.currentTimeMillis();
        running = true;
        config().paused = false;
        saveConfig();
        lastHealth = player.getHealth();
        lastPos = player.position();
        lastMovePos = player.position();
        lastMoveTime = System.currentTimeMillis();
        dimension = player.level().dimension();
        if (spiralRun) {
            int side = spiralSide(config());
            int turns = (countSides(spiralInner, getWidth()) + 3) / 4;
            sendChat(Component.literal("Auto-mine : spirale de " + side + " × " + side + " vers "
                + (leftTurn ? "la gauche" : "la droite") + " (vers " + directionName(moveDir) + " puis "
                + directionName(sideDir) + ") : " + turns + " tour" + (turns > 1 ? "s" : "")
                + ". Même touche pour mettre en pause.").withStyle(ChatFormatting.GREEN));
        } else {
            sendChat(Component.literal("Auto-mine : allées de " + config().length + " blocs vers "
                + directionName(moveDir) + ", décalage de " + config().width + " vers " + directionName(sideDir)
                + ". Même touche pour mettre en pause.").withStyle(ChatFormatting.GREEN));
        }
    }

    /** Met la passe en pause et la sauvegarde ; {@code alert} = arrêt sur danger. */
    private static void stopRun(Minecraft client, String message, boolean alert) {
        if (!running) {
            return;
        }
        running = false;
        releaseKeys(client);
        savePause(client.player);
        if (message != null) {
            int remaining = phase == MineStep.MINE && client.player != null
                ? (int) Math.ceil(Math.max(0.0, currentLaneLength()
                    - (projectOnto(client.player.position(), moveDir) - projectOnto(startPos, moveDir))))
                : -1;
            String progress = remaining >= 0
                ? (spiralRun ? " Côté " : " Allée ") + laneIndex + " : " + remaining + " blocs restants." : "";
            if (!alert || !Notifications.show(Notifications.NotifyCategory.AUTOMINE, null,
                    Notifications.idleTexture("automine"), "Auto-mine arrêté", 16755260,
                    Notifications.formatMessage(message) + (remaining >= 0 ? " · " + remaining + " blocs restants" : ""),
                    false)) {
                sendChat(Component.literal(message + progress + " Même touche pour reprendre ici.")
                    .withStyle(alert ? ChatFormatting.RED : ChatFormatting.YELLOW));
            }
        }
    }

    /** Fin normale de la passe : pas de pause à reprendre. */
    private static void finishRun(Minecraft client, String message) {
        running = false;
        releaseKeys(client);
        config().paused = false;
        saveConfig();
        sendChat(Component.literal(message).withStyle(ChatFormatting.GREEN));
    }

    private static float lastHealth;
    private static Vec3 lastPos;
    private static Vec3 lastMovePos;
    private static long lastMoveTime;
    private static long phaseStart;
    private static boolean guiWasOpen;
    private static ResourceKey<Level> dimension;
    /** Mode spirale pour la passe en cours. */
    private static boolean spiralRun;
    private static boolean leftTurn;
    private static int spiralInner;
    private static int runCount;
    /** Mesure de vitesse : début de la fenêtre et avancée à ce moment. */
    private static double lastSpeedDist;
    private static long speedSampleTime;
    private static final Random random = new Random();

    /** Mineur « gauche-droit ». Les orientations sont en degrés Minecraft
     * (yaw direct, comme {@code player.getYRot()}). */
    public static final class ZigZag {
        public static boolean running;
        public static long startTime, endTime;
        private static Direction moveDir;
        private static double startYaw;
        // Coordonnée latérale de départ (voir projectSide).
        private static double startCoord;
        private static float lastHealth;
        private static Vec3 lastPos, lastMovePos;
        private static long lastMoveTime, turnEnd, lastTickTime;
        private static Level level;
        private static double aimOffset, angularSpeed, targetAmplitude, sweepAmplitude, noiseSeed;
        // État du balayage en cours.
        private static int sweepCount;
        private static long sweepStart, sweepDuration, strafeStart, strafeEnd;
        private static long pauseDelay, holdUntil;
        private static double prevSway, sway, swayBase, swayOffset, sweepRatio, prevDrift, drift;
        private static boolean sweepRight, strafeSide;
        // Mur proche et piétinement : « avancer » relâché un instant.
        private static long wallSince, releaseForwardUntil, stuckSince;
        private static double frontDistance = 8;
        private static float snapYaw, snapPitch;

        private ZigZag() {
        }

        /** Lit une durée : « 15 » (minutes), « 15:30 », « 15s », « 15m », « 1h30 ». -1 si illisible. */
        public static int parseDuration(String text) {
            String compact = text.trim().toLowerCase(Locale.ROOT).replace(" ", "");
            try {
                if (compact.matches("\\d+")) {
                    return Integer.parseInt(compact) * 60;
                }
                if (compact.matches("\\d+:\\d{1,2}")) {
                    String[] parts = compact.split(":");
                    return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
                }
                if (compact.matches("\\d+s")) {
                    return Integer.parseInt(compact.substring(0, compact.length() - 1));
                }
                if (compact.matches("\\d+(m|min)")) {
                    return Integer.parseInt(compact.replaceAll("\\D", "")) * 60;
                }
                if (compact.matches("\\d+h(\\d+(m|min)?)?")) {
                    String[] parts = compact.split("h");
                    return Integer.parseInt(parts[0]) * 3600
                        + (parts.length > 1 && !parts[1].isEmpty()
                            ? Integer.parseInt(parts[1].replaceAll("\\D", "")) * 60 : 0);
                }
            } catch (Exception e) { ErrorReporter.report("AutoMine.parse", e); }
            return -1;
        }

        /** Durée totale en secondes du gauche-droit, au moins 1 s. */
        public static int sweepTotalSeconds() {
            return Math.max(1, config().sweepMin * 60 + config().sweepSec);
        }

        /** Formate un temps écoulé : « 5:03 », ou « 6 h 15 min » dès une heure. */
        public static String formatTime(long totalSeconds) {
            long seconds = Math.max(0, totalSeconds);
            if (seconds >= 3600) {
                return (seconds / 3600) + " h " + String.format("%02d", (seconds % 3600) / 60) + " min";
            }
            return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
        }

        public static void toggleRun(Minecraft client) {
            if (running) {
                stopRun(client, "Auto-mine gauche-droit arrêté.", false);
            } else {
                startRun(client);
            }
        }

        public static void startRun(Minecraft client) {
            LocalPlayer player = client.player;
            if (player == null) {
                return;
            }
            if (!ModuleRegistry.isEnabled("automine")) {
                ModuleRegistry.setEnabled("automine", true);
            }
            if (AutoMine.running || Dolphin.running) {
                sendChat(Component.literal("Mets d'abord l'auto-mine en pause.")
                    .withStyle(ChatFormatting.RED));
                return;
            }
            if (!AutoControl.holdingPickaxe(player)) {
                sendChat(Component.literal("Prends ta pioche en main pour lancer l'auto-mine gauche-droit.")
                    .withStyle(ChatFormatting.RED));
                return;
            }
            // Direction fixée au lancement.
            moveDir = player.getDirection();
            startYaw = player.getYRot();
            startCoord = projectSide(player.position());
            swayOffset = 0;
            swayBase = 0;
            sweepRight = AutoMine.random.nextBoolean();
            strafeSide = AutoMine.random.nextBoolean();
            prevSway = 0;
            prevDrift = 0;
            drift = 0;
            strafeStart = strafeEnd = 0;
            wallSince = 0;
            frontDistance = 8;
            releaseForwardUntil = 0;
            stuckSince = 0;
            // Premier balayage après 150 ms.
            sweepStart = System.currentTimeMillis() + 150;
            pickNextSweep();
            snapYaw = player.getYRot();
            snapPitch = player.getXRot();
            startTime = System.currentTimeMillis();
            turnEnd = startTime + 250 + AutoMine.random.nextInt(120);
            aimOffset = 0;
            sweepCount = 0;
            pickAngularSpeed();
            targetAmplitude = sweepAmplitude;
            noiseSeed = AutoMine.random.nextDouble() * 100.0;
            // Sans fin : aucune heure d'arrêt.
            endTime = Long.MAX_VALUE;
            lastHealth = player.getHealth();
            lastPos = player.position();
            lastMovePos = player.position();
            lastMoveTime = startTime;
            lastTickTime = 0;
            level = player.level();
            running = true;
            sendChat(Component.literal(
                "Auto-mine gauche-droit : tout droit devant toi, sans fin. "
                    + "Même touche pour arrêter.").withStyle(ChatFormatting.GREEN));
        }

        public static void stopRun(Minecraft client, String message, boolean alert) {
            if (!running) {
                return;
            }
            running = false;
            releaseKeys(client);
            if (message != null) {
                if (!alert || !Notifications.show(Notifications.NotifyCategory.AUTOMINE, null,
                        Notifications.idleTexture("automine"), "Auto-mine arrêté",
                        16755260, Notifications.formatMessage(message), false)) {
                    sendChat(Component.literal(message).withStyle(
                        alert ? ChatFormatting.RED : ChatFormatting.YELLOW));
                }
            }
        }

        /** Coordonnée latérale par rapport à la direction de départ. */
        private static double projectSide(Vec3 pos) {
            double a = Math.toRadians(startYaw);
            return pos.x * -Math.cos(a) + pos.z * -Math.sin(a);
        }

        /** Tire le balayage suivant : côté alterné, durée, amplitude, courbe,
         * dérive de visée et éventuel strafe. */
        private static void pickNextSweep() {
            Config cfg = config();
            sweepRight = !sweepRight;
            // Durée autour du réglage, ±12 % environ.
            double durationSec = cfg.sweepTenths / 10.0;
            sweepDuration = (long) (1000.0 * net.minecraft.util.Mth.clamp(
                durationSec + AutoMine.random.nextGaussian() * durationSec * 0.12,
                durationSec * 0.7, durationSec * 1.4));
            swayBase = net.minecraft.util.Mth.clamp(
                swayBase * 0.8 + AutoMine.random.nextGaussian() * 2.8, -9, 9);
            double swayNorm = net.minecraft.util.Mth.clamp(
                1.0 + AutoMine.random.nextGaussian() * 0.18, 0.6, 1.45);
            double swayMag = cfg.sweepAmp * swayNorm;
            sway = swayBase + (sweepRight ? swayMag : -swayMag);
            sweepRatio = net.minecraft.util.Mth.clamp(
                0.75 + AutoMine.random.nextGaussian() * 0.07, 0.60, 0.90);
            pauseDelay = 30 + AutoMine.random.nextInt(50);
            // 45 % du temps, les deux touches de strafe pendant 50 ms en début de balayage.
            holdUntil = AutoMine.random.nextDouble() < 0.45 ? sweepStart + 50 : 0;
            prevDrift = drift;
            drift = net.minecraft.util.Mth.clamp(
                drift * 0.75 + AutoMine.random.nextGaussian() * 0.9, -2.0, 1.8);
            // Probabilité de strafe selon le côté et la distance du bloc visé.
            boolean toward = sweepRight == strafeSide;
            double strafeProbability = toward
                ? (frontDistance > 10 ? 0.55 : frontDistance < 7 ? 1.0 : 0.9)
                : (frontDistance > 10 ? 0.10 : frontDistance < 7 ? 0.45 : 0.25);
            if (AutoMine.random.nextDouble() < strafeProbability) {
                strafeStart = sweepStart + 40 + AutoMine.random.nextInt(110);
                double strafeDuration = 0.42 + AutoMine.random.nextGaussian() * 0.12;
                strafeEnd = strafeStart + (long) (1000.0
                    * net.minecraft.util.Mth.clamp(strafeDuration, 0.2, 0.65));
            }
        }

        /** Tire l'amplitude et la vitesse angulaire du balayage. */
        private static void pickAngularSpeed() {
            Config cfg = config();
            sweepAmplitude = cfg.sweepAmp * (0.8 + AutoMine.random.nextDouble() * 0.35);
            double durationSec = Math.max(0.3, cfg.sweepTenths / 10.0
                * (0.85 + AutoMine.random.nextDouble() * 0.3));
            angularSpeed = Math.PI / durationSec;
        }

        public static void onClientTick(Minecraft client) {
            if (!running) {
                return;
            }
            LocalPlayer player = client.player;
            if (player == null) {
                running = false;
                return;
            }
            long now = System.currentTimeMillis();
            if (now >= endTime) {
                // Arrêt normal, au bout du temps.
                stopRun(client, null, false);
                if (!Notifications.show(Notifications.NotifyCategory.AUTOMINE, null,
                        Notifications.idleTexture("automine"), "Auto-mine terminé",
                        5627238,
                        "Gauche-droite · " + formatTime(sweepTotalSeconds()), false)) {
                    sendChat(Component.literal("Auto-mine gauche-droit terminé : "
                        + formatTime(sweepTotalSeconds()) + " écoulées.")
                        .withStyle(ChatFormatting.GREEN));
                }
                return;
            }
            if (!ModuleRegistry.isEnabled("automine")) {
                stopRun(client, "Auto-mine gauche-droit arrêté (module désactivé).", false);
                return;
            }
            if (player.isDeadOrDying() || player.getHealth() < lastHealth - 0.01f) {
                stopRun(client, "⏸ Auto-mine gauche-droit arrêté : tu prends des dégâts !", true);
                return;
            }
            lastHealth = player.getHealth();
            // Téléportation ou changement de monde.
            if (player.level() != level || player.position().distanceToSqr(lastPos) > 64) {
                stopRun(client, "⏸ Auto-mine gauche-droit arrêté : téléportation ou changement de monde.", true);
                return;
            }
            lastPos = player.position();
            if (player.fallDistance > (config().holes ? 20 : 4)) {
                stopRun(client, "⏸ Auto-mine gauche-droit arrêté : chute.", true);
                return;
            }
            if (!AutoControl.holdingPickaxe(player)) {
                stopRun(client, "⏸ Auto-mine gauche-droit arrêté : plus de pioche en main.", true);
                return;
            }
            if (isHazardAhead(player, moveDir, config().holes ? 20 : 4)) {
                stopRun(client, "⏸ Auto-mine gauche-droit arrêté : "
                    + (config().holes ? "lave ou très grand vide devant toi."
                        : "lave ou trou devant toi."), true);
                return;
            }
            // Touche « reculer » : arrêt.
            if (client.options.keyDown.isDown()) {
                stopRun(client, "⏸ Auto-mine gauche-droit arrêté (tu as reculé).", false);
                return;
            }
            // Sans « Continuer chat / menu ouvert », une fenêtre inactive ou un menu
            // ouvert gèle le mineur.
            if (!config().background && (!client.isWindowActive() || client.gui.screen() != null)) {
                releaseKeys(client);
                lastMoveTime = now; // le gel n'est pas un blocage
                return;
            }

            double dt = lastTickTime == 0 ? 0.05
                : Math.min(0.2, (now - lastTickTime) / 1000.0);
            lastTickTime = now;

            // Début : la visée se tourne en douceur vers la direction de départ.
            if (now < turnEnd) {
                float progress = 1.0f - (float) (turnEnd - now) / (float) Math.max(1, turnEnd - startTime);
                float eased = progress < 0.5f ? 4 * progress * progress * progress
                    : 1 - (float) Math.pow(-2 * progress + 2, 3) / 2;
                player.setYRot(snapYaw + net.minecraft.util.Mth.wrapDegrees((float) startYaw - snapYaw) * eased);
                player.setXRot(snapPitch + (config().pitch + 0.6f - snapPitch) * eased);
                setKeyDown(client.options.keyAttack, true);
                return;
            }

            // Balayage : un nouveau démarre à la fin du précédent.
            if (now >= sweepStart + sweepDuration) {
                prevSway = sway;
                sweepStart = now;
                pickNextSweep();
            }
            float sweepProgress = net.minecraft.util.Mth.clamp(
                (float) (now - sweepStart - pauseDelay) / (float) Math.max(1.0, sweepDuration * sweepRatio), 0, 1);
            double ease = 0.85 * ((1 - Math.cos(Math.PI * sweepProgress)) / 2)
                + 0.15 * (sweepProgress < 0.5f ? 4 * sweepProgress * sweepProgress * sweepProgress
                    : 1 - Math.pow(-2 * sweepProgress + 2, 3) / 2);
            double sweepOffset = prevSway + (sway - prevSway) * ease;
            double driftOffset = prevDrift + (drift - prevDrift) * ease;
            // Correction de dérive : seulement au-delà de la bande morte, plafonnée à 6°.
            double lateral = projectSide(player.position()) - startCoord;
            double deadband = config().sweepDrift;
            double pull = Math.abs(lateral) > deadband
                ? Mth.clamp((Math.abs(lateral) - deadband) * 2.0, 0.0, 6.0) * -Math.signum(lateral) : 0.0;
            double noise = (now % 600_000L) / 1000.0 + noiseSeed;
            double jitter = 0.25 * Math.sin(noise * 7.3) + 0.15 * Math.sin(noise * 13.1 + 1.7);
            player.setYRot((float) (startYaw + pull + sweepOffset + jitter));
            player.setXRot((float) net.minecraft.util.Mth.clamp(
                config().pitch + 0.6 + driftOffset + 0.15 * Math.sin(noise * 2.3 + 0.4),
                config().pitch - 1.6, config().pitch + 2.6));

            // Distance horizontale du bloc visé, lissée.
            double frontNow = 99;
            if (client.hitResult instanceof BlockHitResult front
                    && client.hitResult.getType() == HitResult.Type.BLOCK) {
                frontNow = Math.hypot(front.getBlockPos().getX() + 0.5 - player.getX(),
                    front.getBlockPos().getZ() + 0.5 - player.getZ());
            }
            frontDistance += (Math.min(14.0, frontNow) - frontDistance) * 0.12;
            // Mur proche depuis 80-160 ms : « avancer » relâché 300-500 ms.
            if (frontNow < 5.5 || frontDistance < 6.0) {
                if (wallSince == 0) {
                    wallSince = now;
                }
                if (now - wallSince > 80 + AutoMine.random.nextInt(80)) {
                    releaseForwardUntil = Math.max(releaseForwardUntil,
                        now + 300 + AutoMine.random.nextInt(200));
                }
            } else {
                wallSince = 0;
            }
            // Piétinement : moins de 1,5 bloc/s malgré « avancer » → relâché un instant.
            double speed = Math.sqrt(player.getDeltaMovement().horizontalDistanceSqr()) * 20;
            if (speed < 1.5 && client.options.keyUp.isDown()) {
                if (stuckSince == 0) {
                    stuckSince = now;
                }
                if (now - stuckSince > 150) {
                    releaseForwardUntil = Math.max(releaseForwardUntil, now + 300);
                }
            } else {
                stuckSince = 0;
            }
            // Pas d'« avancer » pendant un strafe ni pendant un relâchement forcé.
            boolean inStrafe = now >= strafeStart && now < strafeEnd;
            boolean forwardReleased = now < releaseForwardUntil;
            setKeyDown(client.options.keyUp, !inStrafe && !forwardReleased);
            setKeyDown(client.options.keyAttack, true);
            setKeyDown(client.options.keySprint, config().sprint);
            // Strafe dans le sens du balayage.
            boolean keepHeld = now < holdUntil;
            boolean strafeRight = config().sweepStrafe && (sweepRight || keepHeld);
            boolean strafeLeft = config().sweepStrafe && (!sweepRight || keepHeld);
            // La correction de dérive passe avant.
            if (lateral > deadband + 1) {
                strafeLeft = true;
                strafeRight = false;
            } else if (lateral < -deadband - 1) {
                strafeRight = true;
                strafeLeft = false;
            }
            setKeyDown(client.options.keyRight, strafeRight);
            setKeyDown(client.options.keyLeft, strafeLeft);

            // Écran refermé : l'attaque est relâchée une fois.
            boolean guiOpen = client.gui.screen() != null;
            if (guiWasOpen && !guiOpen) {
                setKeyDown(client.options.keyAttack, false);
            }
            guiWasOpen = guiOpen;
            // Écran ouvert : on continue de casser le bloc visé.
            if (guiOpen && client.gameMode != null && client.hitResult instanceof BlockHitResult remine
                    && client.hitResult.getType() == HitResult.Type.BLOCK
                    && !player.level().getBlockState(remine.getBlockPos()).isAir()
                    && client.gameMode.continueDestroyBlock(remine.getBlockPos(), remine.getDirection())) {
                player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            }

            player.sendOverlayMessage(Component.literal(
                "Gauche-droit · depuis " + formatTime((now - startTime) / 1000))
                .withStyle(ChatFormatting.GOLD));

            if (player.position().distanceToSqr(lastMovePos) > 0.25) {
                lastMovePos = player.position();
                lastMoveTime = now;
            } else if (now - lastMoveTime > 10000) {
                stopRun(client, "⏸ Auto-mine gauche-droit arrêté : bloqué depuis 10 s.", true);
            }
        }
    }

    /** Dauphin : descend en minant avec le grappin, remonte dès qu'il voit la
     * bedrock, et s'arrête après le nombre d'allers-retours choisi. */
    public static final class Dolphin {
        public static boolean running;
        public static int tripCount;
        private static boolean descending;
        private static double startYaw;
        private static long phaseStart, rollStart, rollDuration, startDelayEnd;
        private static long jumpStart, jumpUntil, steepClimbUntil;
        private static long lastRiseTime, lastDropTime, lastMoveTime, lastTickTime;
        private static double prevYawOffset, yawOffset, pitch, pitchNoise;
        private static double topY, descendStartY, baseY;
        private static long bedrockSince, turnUntil, bedrockWait;
        private static boolean sideToggle, ascending;
        private static float lastHealth, startPitch;
        private static Vec3 lastPos, lastMovePos;
        private static Level level;
        private static int jumpsLeft;

        private Dolphin() {
        }

        public static void toggleRun(Minecraft client) {
            if (running) {
                stopRun(client, "Auto-mine dauphin arrêté.", false);
            } else {
                startRun(client);
            }
        }

        public static void startRun(Minecraft client) {
            LocalPlayer player = client.player;
            if (player == null) {
                return;
            }
            if (!ModuleRegistry.isEnabled("automine")) {
                ModuleRegistry.setEnabled("automine", true);
            }
            if (AutoMine.running || ZigZag.running) {
                sendChat(Component.literal("Arrête d'abord l'autre auto-mine.")
                    .withStyle(ChatFormatting.RED));
                return;
            }
            if (!AutoControl.holdingPickaxe(player)) {
                sendChat(Component.literal("Prends ta pioche en main pour lancer le dauphin.")
                    .withStyle(ChatFormatting.RED));
                return;
            }
            long now = System.currentTimeMillis();
            startYaw = player.getYRot();
            startPitch = player.getXRot();
            tripCount = 0;
            sideToggle = AutoMine.random.nextBoolean();
            prevYawOffset = yawOffset = 0;
            pitch = startPitch;
            pitchNoise = 0;
            baseY = player.getY();
            rollStart = now;
            rollDuration = 1;
            lastHealth = player.getHealth();
            lastPos = player.position();
            lastMovePos = player.position();
            lastMoveTime = now;
            level = player.level();
            lastTickTime = 0;
            startDelayEnd = now + 300 + AutoMine.random.nextInt(200);
            jumpStart = 0;
            running = true;
            beginDescent(now, player);
            sendChat(Component.literal("Auto-mine dauphin : " + Math.max(1, config().dolphinTrips)
                + " aller" + (config().dolphinTrips > 1 ? "s" : "") + "-retour"
                + (config().dolphinTrips > 1 ? "s" : "") + " au maximum. Même touche pour arrêter.")
                .withStyle(ChatFormatting.GREEN));
        }

        public static void stopRun(Minecraft client, String message, boolean alert) {
            if (!running) {
                return;
            }
            running = false;
            releaseKeys(client);
            // Le dauphin tient aussi le clic droit et le saut : on les relâche.
            client.options.keyUse.setDown(false);
            client.options.keyJump.setDown(false);
            if (message != null) {
                if (!alert || !Notifications.show(Notifications.NotifyCategory.AUTOMINE, null,
                        Notifications.idleTexture("automine"), "Auto-mine arrêté",
                        16755260, Notifications.formatMessage(message), false)) {
                    sendChat(Component.literal(message).withStyle(
                        alert ? ChatFormatting.RED : ChatFormatting.YELLOW));
                }
            }
        }

        private static void beginDescent(long now, LocalPlayer player) {
            descending = true;
            bedrockSince = 0;
            turnUntil = 0;
            ascending = false;
            phaseStart = now;
            descendStartY = player.getY();
            lastDropTime = now;
        }

        private static void beginAscent(long now, LocalPlayer player) {
            descending = false;
            ascending = true;
            phaseStart = now;
            steepClimbUntil = now + 900 + AutoMine.random.nextInt(400);
            topY = player.getY();
            lastRiseTime = now;
            jumpsLeft = AutoMine.random.nextInt(3);
            jumpUntil = jumpsLeft > 0 ? now + 120 + AutoMine.random.nextInt(80) : 0;
        }

        /** Inclinaison visée : 42 (vers le bas) en descente, −83 (vers le haut) au
         * début de la remontée, −45 ensuite. */
        private static double targetPitch() {
            return !descending && ascending ? -83 : descending ? 42 : -45;
        }

        /** Nouveau balancement de lacet : côté alterné, durée, amplitude et bruit
         * d'inclinaison re-tirés. */
        private static void pickNextRoll(long now) {
            sideToggle = !sideToggle;
            prevYawOffset = yawOffset;
            rollStart = now;
            rollDuration = (long) (1000.0 * net.minecraft.util.Mth.clamp(
                (descending ? 0.18 : 0.14) + AutoMine.random.nextGaussian() * 0.04, 0.1, 0.3));
            double mainAmplitude = (descending ? 28 : 33)
                * net.minecraft.util.Mth.clamp(1.0 + AutoMine.random.nextGaussian() * 0.22, 0.55, 1.5);
            double branch = net.minecraft.util.Mth.clamp(
                yawOffset * 0.15 + AutoMine.random.nextGaussian() * 4, -10, 10);
            yawOffset = branch + (sideToggle ? mainAmplitude : -mainAmplitude);
            pitchNoise = net.minecraft.util.Mth.clamp(AutoMine.random.nextGaussian() * 8, -15, 15);
        }

        /** Le bloc visé ou l'un des deux blocs sous les pieds est de la bedrock. */
        private static boolean isBedrockBelow(Minecraft client, LocalPlayer player) {
            Level level = player.level();
            if (client.hitResult instanceof BlockHitResult hit
                && client.hitResult.getType() == HitResult.Type.BLOCK
                && level.getBlockState(hit.getBlockPos()).is(Blocks.BEDROCK)) {
                return true;
            }
            BlockPos feet = player.blockPosition();
            return level.getBlockState(feet.below()).is(Blocks.BEDROCK)
                || level.getBlockState(feet.below(2)).is(Blocks.BEDROCK);
        }

        private static boolean isLavaNearby(LocalPlayer player) {
            Level level = player.level();
            BlockPos base = player.blockPosition();
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -3; dy <= 2; dy++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        if (level.getFluidState(base.offset(dx, dy, dz)).is(FluidTags.LAVA)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        public static void onClientTick(Minecraft client) {
            if (!running) {
                return;
            }
            LocalPlayer player = client.player;
            if (player == null) {
                running = false;
                return;
            }
            long now = System.currentTimeMillis();
            if (!ModuleRegistry.isEnabled("automine")) {
                stopRun(client, "Auto-mine dauphin arrêté (module désactivé).", false);
                return;
            }
            if (player.isDeadOrDying() || player.getHealth() < lastHealth - 0.01f) {
                stopRun(client, "⏸ Auto-mine dauphin arrêté : tu prends des dégâts !", true);
                return;
            }
            lastHealth = player.getHealth();
            if (player.level() != level || player.position().distanceToSqr(lastPos) > 64) {
                stopRun(client, "⏸ Auto-mine dauphin arrêté : téléportation ou changement de monde.", true);
                return;
            }
            lastPos = player.position();
            // Les chutes font partie du mode : seuls la pioche et la lave arrêtent le dauphin.
            if (!AutoControl.holdingPickaxe(player)) {
                stopRun(client, "⏸ Auto-mine dauphin arrêté : plus de pioche en main.", true);
                return;
            }
            if (isLavaNearby(player)) {
                stopRun(client, "⏸ Auto-mine dauphin arrêté : lave à côté de toi.", true);
                return;
            }
            if (client.options.keyDown.isDown()) {
                stopRun(client, "⏸ Auto-mine dauphin arrêté (tu as reculé).", false);
                return;
            }
            // Sans « Continuer chat / menu ouvert », une fenêtre inactive ou un menu
            // ouvert gèle le mineur.
            if (!config().background && (!client.isWindowActive() || client.gui.screen() != null)) {
                releaseKeys(client);
                setKeyDown(client.options.keyUse, false);
                setKeyDown(client.options.keyJump, false);
                lastMoveTime = now; // le gel n'est pas un blocage
                return;
            }

            double dt = lastTickTime == 0 ? 0.05 : net.minecraft.util.Mth.clamp((now - lastTickTime) / 1000.0, 0.01, 0.2);
            lastTickTime = now;

            if (descending) {
                if (player.getY() < descendStartY - 0.5) {
                    descendStartY = player.getY();
                    lastDropTime = now;
                }
                // Bedrock vue pendant 300-550 ms, ou plus de descente depuis 4 s → remontée.
                if (bedrockSince == 0 && isBedrockBelow(client, player)) {
                    bedrockSince = now;
                    bedrockWait = 300 + AutoMine.random.nextInt(250);
                }
                if ((bedrockSince > 0 && now - bedrockSince > bedrockWait) || now - lastDropTime > 4000) {
                    bedrockSince = 0;
                    beginAscent(now, player);
                }
            } else {
                if (player.getY() > topY + 0.3) {
                    topY = player.getY();
                    lastRiseTime = now;
                }
                if (ascending && (now > steepClimbUntil || player.getDeltaMovement().y * 20 > 12)) {
                    ascending = false;
                    turnUntil = now + 1400 + AutoMine.random.nextInt(400);
                }
                long sinceRise = now - lastRiseTime;
                // Remontée terminée (près du niveau de départ, ou plus de montée) :
                // un aller-retour de plus, puis replongée.
                if (!ascending && now - phaseStart > 2500
                        && (player.getY() > baseY - 8 && sinceRise > 700 + AutoMine.random.nextInt(250)
                            || sinceRise > 3000)) {
                    tripCount++;
                    if (tripCount >= Math.max(1, config().dolphinTrips)) {
                        stopRun(client, null, false);
                        if (!Notifications.show(Notifications.NotifyCategory.AUTOMINE, null,
                                Notifications.idleTexture("automine"), "Auto-mine terminé",
                                5627238,
                                "Dauphin · " + tripCount + " aller"
                                    + (tripCount > 1 ? "s" : "") + "-retour" + (tripCount > 1 ? "s" : ""),
                                false)) {
                            sendChat(Component.literal("Auto-mine dauphin terminé : "
                                + tripCount + " aller" + (tripCount > 1 ? "s" : "") + "-retour"
                                + (tripCount > 1 ? "s" : "") + ".")
                                .withStyle(ChatFormatting.GREEN));
                        }
                        return;
                    }
                    sendChat(Component.literal("Dauphin : aller-retour " + tripCount + "/"
                        + Math.max(1, config().dolphinTrips) + " terminé, on redescend.")
                        .withStyle(ChatFormatting.AQUA));
                    beginDescent(now, player);
                }
            }
            // Sécurité : 4 min dans la phase en cours sans résultat → arrêt.
            if (now - phaseStart > 240000) {
                stopRun(client, "⏸ Auto-mine dauphin arrêté : ni bedrock ni haut de la mine trouvé en 4 min.", true);
                return;
            }

            // Balancement de lacet et inclinaison lissée vers la cible.
            if (now >= rollStart + rollDuration) {
                pickNextRoll(now);
            }
            float ease = net.minecraft.util.Mth.clamp(
                (float) (now - rollStart) / (float) Math.max(1.0, rollDuration * 0.9), 0, 1);
            double blend = 0.85 * (1 - Math.cos(Math.PI * ease)) / 2
                + 0.15 * (ease < 0.5f ? 4 * ease * ease * ease : 1 - Math.pow(-2 * ease + 2, 3) / 2);
            double profile = prevYawOffset + (yawOffset - prevYawOffset) * blend;
            double target = targetPitch() + (ascending ? pitchNoise * 0.3 : pitchNoise);
            double timeConstant = now < turnUntil ? 0.6 : (now - phaseStart < 900 ? 0.2 : 0.1);
            double step = (target - pitch) * (1 - Math.exp(-dt / timeConstant));
            pitch += net.minecraft.util.Mth.clamp(step, -450 * dt, 450 * dt);
            player.setYRot((float) (startYaw + profile));
            player.setXRot((float) net.minecraft.util.Mth.clamp(pitch, -89, 70));

            setKeyDown(client.options.keyAttack, true);
            setKeyDown(client.options.keyUp, true);
            setKeyDown(client.options.keySprint, false);
            setKeyDown(client.options.keyJump, now < jumpUntil);
            if (jumpsLeft > 0 && now >= jumpUntil && jumpUntil > 0) {
                jumpsLeft--;
                jumpUntil = jumpsLeft > 0 ? now + 150 + AutoMine.random.nextInt(150) : 0;
            }

            // Clic droit (grappin) tenu tant qu'aucun écran n'est ouvert.
            boolean guiOpen = client.gui.screen() != null;
            setKeyDown(client.options.keyUse, !guiOpen);
            if (guiWasOpen && !guiOpen) {
                setKeyDown(client.options.keyAttack, false);
            }
            guiWasOpen = guiOpen;
            // Écran ouvert : on continue de casser le bloc visé.
            if (guiOpen && client.gameMode != null && client.hitResult instanceof BlockHitResult remine
                    && client.hitResult.getType() == HitResult.Type.BLOCK
                    && !player.level().getBlockState(remine.getBlockPos()).isAir()
                    && client.gameMode.continueDestroyBlock(remine.getBlockPos(), remine.getDirection())) {
                player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
            }
            player.sendOverlayMessage(Component.literal(
                "Dauphin · " + (descending ? "descente" : "montée")
                    + " · allers-retours faits : " + tripCount + "/" + Math.max(1, config().dolphinTrips))
                .withStyle(ChatFormatting.AQUA));

            if (player.position().distanceToSqr(lastMovePos) > 0.25) {
                lastMovePos = player.position();
                lastMoveTime = now;
            } else if (now - lastMoveTime > 8000) {
                stopRun(client, "⏸ Auto-mine dauphin arrêté : bloqué depuis 8 s.", true);
            }
        }
    }

    /** Relâche les cinq touches de déplacement et d'attaque utilisées. */
    private static void releaseKeys(Minecraft client) {
        client.options.keyUp.setDown(false);
        client.options.keyAttack.setDown(false);
        client.options.keyLeft.setDown(false);
        client.options.keyRight.setDown(false);
        client.options.keySprint.setDown(false);
    }

    /** Projection de la position sur une direction (comparée à {@link #startPos}). */
    private static double projectOnto(Vec3 pos, Direction dir) {
        return pos.x * dir.getStepX() + pos.z * dir.getStepZ();
    }

    private static String directionName(Direction dir) {
        return switch (dir) {
            case NORTH -> "le nord";
            case SOUTH -> "le sud";
            case EAST -> "l'est";
            case WEST -> "l'ouest";
            default -> dir.getName();
        };
    }

    private static void onClientTick(Minecraft client) {
        if (toggleKey != null) {
            while (toggleKey.consumeClick()) {
                toggleRun(client);
            }
        }
        if (pauseKey != null) {
            while (pauseKey.consumeClick()) {
                togglePause(client);
            }
        }
        // Les autres modes tournent indépendamment du serpentin / de la spirale.
        ZigZag.onClientTick(client);
        Dolphin.onClientTick(client);
        if (!running) {
            return;
        }
        LocalPlayer player = client.player;
        if (player == null) {
            stopRun(client, null, false);
            return;
        }
        if (!ModuleRegistry.isEnabled("automine")) {
            stopRun(client, "⏸ Auto-mine en pause (module désactivé).", false);
            return;
        }
        if (player.isDeadOrDying()) {
            stopRun(client, "⏸ Auto-mine en pause : tu es mort.", true);
            return;
        }
        if (player.getHealth() < lastHealth - 0.01f) {
            stopRun(client, "⏸ Auto-mine en pause : tu prends des dégâts !", true);
            return;
        }
        lastHealth = player.getHealth();
        if (player.fallDistance > (config().holes ? 20 : 4)) {
            stopRun(client, "⏸ Auto-mine en pause : chute" + (config().holes ? " de plus de 20 blocs." : "."), true);
            return;
        }
        if (player.level().dimension() != dimension) {
            stopRun(client, "⏸ Auto-mine en pause : changement de monde.", true);
            return;
        }
        if (player.position().distanceToSqr(lastPos) > 64) {
            stopRun(client, "⏸ Auto-mine en pause : téléportation.", true);
            return;
        }
        lastPos = player.position();

        if (!AutoControl.holdingPickaxe(player)) {
            stopRun(client, "⏸ Auto-mine en pause : plus de pioche en main.", true);
            return;
        }

        // Hauteur 1-2 : minage de face (visée sur le bloc devant).
        boolean forwardMining = config().height < 3;

        // Garde-fou : lave ou vide dans la direction regardée.
        if (isHazardAhead(player, faceDir, config().holes ? 20 : 4)) {
            stopRun(client, "⏸ Auto-mine en pause : "
                + (config().holes ? "lave ou très grand vide devant toi."
                    : "lave ou trou devant toi."), true);
            return;
        }

        if (client.options.keyDown.isDown()) {
            stopRun(client, "⏸ Auto-mine en pause (tu as reculé).", false);
            return;
        }

        // Sans « Continuer chat / menu ouvert », une fenêtre inactive ou un menu
        // ouvert gèle le mineur.
        idleReason = config().background ? null
            : !client.isWindowActive() ? "fenêtre inactive"
            : client.gui.screen() != null ? "menu ouvert" : null;
        if (idleReason != null) {
            releaseKeys(client);
            lastMoveTime = System.currentTimeMillis(); // le gel n'est pas un blocage
            return;
        }

        BlockPos forwardTarget = null;
        if (forwardMining && (phase == MineStep.MINE || phase == MineStep.SHIFT)) {
            forwardTarget = findBlockAhead(player, phase == MineStep.MINE ? moveDir : sideDir);
        }

        boolean aligned;
        if (forwardTarget != null) {
            Vec3 eye = player.getEyePosition();
            Vec3 center = Vec3.atCenterOf(forwardTarget);
            double horizontal = Math.sqrt((center.x - eye.x) * (center.x - eye.x)
                + (center.z - eye.z) * (center.z - eye.z));
            float yaw = (float) (Mth.atan2(center.z - eye.z, center.x - eye.x) * 57.2957763671875) - 90.0f;
            float pitch = (float) (-Mth.atan2(center.y - eye.y, horizontal) * 57.2957763671875);
            aimFast = true;
            aligned = aimAt(player, yaw, pitch);
        } else {
            float aimPitch = forwardMining && (phase == MineStep.MINE || phase == MineStep.SHIFT)
                && !Float.isNaN(targetYaw) ? targetPitch : forwardMining ? 0 : config().pitch;
            aimFast = forwardMining && (phase == MineStep.MINE || phase == MineStep.SHIFT);
            aligned = aimAt(player, faceDir.toYRot(), aimPitch);
        }
        boolean continuingBlock = forwardTarget != null
            && client.hitResult instanceof BlockHitResult target
            && client.hitResult.getType() == HitResult.Type.BLOCK
            && target.getBlockPos().equals(forwardTarget);
        boolean moving = false;

        switch (phase) {
            case MINE -> {
                double advance = projectOnto(player.position(), moveDir)
                    - projectOnto(startPos, moveDir);
                // Mesure de vitesse sur une fenêtre de 3 à 5 s, lissée à 10 %.
                long now = System.currentTimeMillis();
                if (speedSampleTime == 0 || now - speedSampleTime > 5000) {
                    speedSampleTime = now;
                    lastSpeedDist = advance;
                } else if (now - speedSampleTime >= 3000) {
                    double instant = (advance - lastSpeedDist) * 1000.0
                        / (now - speedSampleTime);
                    if (instant > 0.05 && instant < 12) {
                        config().speed = config().speed <= 0 ? instant
                            : config().speed * 0.9 + instant * 0.1;
                    }
                    speedSampleTime = now;
                    lastSpeedDist = advance;
                }
                // Spirale : au bout du côté, on tourne à angle droit vers le centre.
                if (spiralRun && advance >= currentLaneLength()) {
                    Vec3 cornerPos = startPos.add(moveDir.getStepX() * currentLaneLength(), 0,
                        moveDir.getStepZ() * currentLaneLength());
                    if (laneLength(spiralInner, getWidth(), laneIndex) <= 0) {
                        int side = spiralSide(config());
                        finishRun(client, "Auto-mine terminé : spirale de "
                            + side + " × " + side + ".");
                        return;
                    }
                    moveDir = sideDir;
                    sideDir = turn(moveDir, leftTurn);
                    faceDir = moveDir;
                    startPos = new Vec3(cornerPos.x, player.getY(), cornerPos.z);
                    centerCoord = projectOnto(cornerPos, sideDir);
                    phase = MineStep.TURN_BACK;
                    speedSampleTime = 0;
                    releaseKeys(client);
                } else if (!spiralRun && advance >= config().length) {
                    if (config().lanes > 0 && laneIndex >= config().lanes) {
                        finishRun(client, "Auto-mine terminé : " + laneIndex + " allée"
                            + (laneIndex > 1 ? "s" : "") + " de " + config().length + " blocs.");
                        return;
                    }
                    phase = MineStep.TURN_SIDE;
                    faceDir = sideDir;
                    releaseKeys(client);
                } else {
                    moving = true;
                    steerStrafe(client, player);
                    if (spiralRun) {
                        int lanes = countSides(spiralInner, getWidth());
                        player.sendOverlayMessage(Component.literal("Spirale · tour "
                            + ((laneIndex - 1) / 4 + 1) + "/" + ((lanes + 3) / 4)
                            + " · côté " + ((laneIndex - 1) % 4 + 1) + "/4 · "
                            + ((int) Math.max(0, advance)) + "/" + ((int) currentLaneLength())
                            + " blocs").withStyle(ChatFormatting.GOLD));
                    } else {
                        player.sendOverlayMessage(Component.literal("Auto-mine · allée " + laneIndex
                            + (config().lanes > 0 ? "/" + config().lanes : "") + " · "
                            + ((int) Math.max(0, advance)) + "/" + config().length + " blocs")
                            .withStyle(ChatFormatting.GOLD));
                    }
                }
            }
            case TURN_SIDE -> {
                if (aligned) {
                    phase = MineStep.SHIFT;
                }
            }
            case SHIFT -> {
                double lateral = projectOnto(player.position(), sideDir) - centerCoord;
                if (lateral >= config().width - 0.05) {
                    centerCoord += config().width;
                    // Demi-tour et on repart dans l'autre sens.
                    phase = MineStep.TURN_BACK;
                    moveDir = moveDir.getOpposite();
                    faceDir = moveDir;
                    releaseKeys(client);
                } else {
                    moving = true;
                    player.sendOverlayMessage(Component.literal("Auto-mine · passage à l'allée " + (laneIndex + 1))
                        .withStyle(ChatFormatting.GOLD));
                }
            }
            case TURN_BACK -> {
                if (aligned) {
                    phase = MineStep.MINE;
                    phaseStart = System.currentTimeMillis();
                    if (!spiralRun) {
                        startPos = player.position();
                    }
                    laneIndex++;
                    lastMovePos = player.position();
                    lastMoveTime = System.currentTimeMillis();
                }
            }
        }

        // Touches avancer et attaquer selon l'étape et la visée.
        if (forwardMining) {
            setKeyDown(client.options.keyUp, moving);
            setKeyDown(client.options.keyAttack, moving && (forwardTarget == null || aligned || continuingBlock));
        } else {
            setKeyDown(client.options.keyUp, moving && aligned);
            setKeyDown(client.options.keyAttack, moving);
        }
        // Sprint seulement en pleine allée, visée en place, loin du bout.
        boolean sprinting = phase == MineStep.MINE && (aligned || forwardMining)
            && System.currentTimeMillis() - phaseStart > 700
            && currentLaneLength() - (projectOnto(player.position(), moveDir)
            - projectOnto(startPos, moveDir)) > 2.5;
        setKeyDown(client.options.keySprint, moving && sprinting && config().sprint);
        if ((!moving || !sprinting || !config().sprint) && player.isSprinting()) {
            player.setSprinting(false);
        }
        if (!moving) {
            setKeyDown(client.options.keyLeft, false);
            setKeyDown(client.options.keyRight, false);
        }

        boolean guiOpen = client.gui.screen() != null;
        if (guiWasOpen && !guiOpen) {
            setKeyDown(client.options.keyAttack, false); // relâchée à la fermeture d'un écran
        }
        guiWasOpen = guiOpen;
        // Écran ouvert : on continue de casser le bloc visé.
        if (guiOpen && client.options.keyAttack.isDown() && client.gameMode != null
                && client.hitResult instanceof BlockHitResult remine
                && client.hitResult.getType() == HitResult.Type.BLOCK
                && !player.level().getBlockState(remine.getBlockPos()).isAir()
                && client.gameMode.continueDestroyBlock(remine.getBlockPos(), remine.getDirection())) {
            player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        }

        // Immobile trop longtemps en avançant : pause.
        if (moving) {
            if (player.position().distanceToSqr(lastMovePos) > 0.25) {
                lastMovePos = player.position();
                lastMoveTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastMoveTime > (forwardMining ? 20000 : 10000)) {
                stopRun(client, "⏸ Auto-mine en pause : bloqué depuis "
                    + (forwardMining ? 20 : 10) + " s.", true);
            }
        }
    }

    // État de la visée en cours.
    private static float startYaw = 0f;
    private static float startPitch = 0f;
    private static float targetYaw = Float.NaN;
    private static float targetPitch;
    private static float wobbleSeed;
    private static long aimStart;
    private static long aimDuration;
    private static boolean aimFast;

    /** Tourne la visée en douceur vers un angle, avec un léger tremblement ;
     * renvoie vrai une fois la rotation terminée. */
    private static boolean aimAt(LocalPlayer player, float targetYaw, float targetPitch) {
        long now = System.currentTimeMillis();
        if (Float.isNaN(AutoMine.targetYaw) || Math.abs(Mth.wrapDegrees(targetYaw - AutoMine.targetYaw)) > 0.5f
            || Math.abs(targetPitch - AutoMine.targetPitch) > 0.5f) {
            // Nouvelle cible : on repart de la visée actuelle.
            startYaw = player.getYRot();
            startPitch = player.getXRot();
            AutoMine.targetYaw = targetYaw;
            AutoMine.targetPitch = targetPitch;
            float amplitude = Math.max(Math.abs(Mth.wrapDegrees(targetYaw - startYaw)),
                Math.abs(targetPitch - startPitch));
            // Durée selon l'amplitude du geste, plus courte en visée rapide.
            aimDuration = amplitude < 3f ? 90 + random.nextInt(50)
                : aimFast ? (long) (80.0f + amplitude * 2.2f + random.nextInt(60))
                    : (long) (140.0f + amplitude * 3.2f + random.nextInt(120));
            aimStart = now;
            wobbleSeed = random.nextFloat() * 100.0f;
        }
        float progress = aimDuration <= 0 ? 1.0f : Math.min(1.0f, (float) (now - aimStart) / aimDuration);
        // Ease-in-out cubique : départ et arrivée amortis, pas de vitesse constante.
        float ease = progress < 0.5f ? 4 * progress * progress * progress
            : 1 - (float) Math.pow(-2 * progress + 2, 3) / 2;
        float yaw = startYaw + Mth.wrapDegrees(AutoMine.targetYaw - startYaw) * ease;
        float pitch = startPitch + (AutoMine.targetPitch - startPitch) * ease;
        // Léger tremblement, croissant avec la progression.
        float phase = (now % 600_000L) / 1000.0f + wobbleSeed;
        float amp = Math.min(progress, 1.0f) * 0.35f;
        yaw += amp * (float) (Math.sin(phase * 0.9) + 0.5 * Math.sin(phase * 2.3));
        pitch += amp * 0.6f * (float) Math.sin(phase * 1.3 + 1.0);
        player.setYRot(yaw);
        player.setXRot(net.minecraft.util.Mth.clamp(pitch, -90, 90));
        return progress >= 1.0f;
    }

    /** Correction latérale : touche gauche ou droite pour revenir sur l'axe de l'allée. */
    private static void steerStrafe(Minecraft client, LocalPlayer player) {
        double lateral = projectOnto(player.position(), sideDir) - centerCoord;
        boolean skew = Math.abs(lateral) > 0.2;
        // sideDir est la direction de croissance de la coordonnée : on appuie la
        // touche qui ramène vers l'axe, à l'opposé de la dérive.
        boolean steerLeft = lateral > 0 ? sideDir.getOpposite() == moveDir.getCounterClockWise()
            : sideDir == moveDir.getCounterClockWise();
        setKeyDown(client.options.keyLeft, skew && steerLeft);
        setKeyDown(client.options.keyRight, skew && !steerLeft);
    }

    /** Applique l'état d'une touche seulement s'il change. */
    private static void setKeyDown(KeyMapping key, boolean down) {
        if (key.isDown() != down) {
            key.setDown(down);
        }
    }

    /** Bloc à casser devant le joueur (tête puis pieds), ou {@code null} si la voie est libre. */
    private static BlockPos findBlockAhead(LocalPlayer player, Direction dir) {
        Level level = player.level();
        BlockPos base = player.blockPosition().relative(dir);
        for (BlockPos check : new BlockPos[]{base.above(), base}) {
            BlockState state = level.getBlockState(check);
            if (state.isAir() || !state.getFluidState().isEmpty()) {
                continue;
            }
            if (state.getDestroySpeed(level, check) < 0) {
                continue; // incassable
            }
            return check;
        }
        return null;
    }

    /**
     * Garde-fou dans la direction donnée : lave juste devant, ou vide devant
     * sans sol sur {@code voidDepth} blocs. Retourne {@code true} s'il faut mettre en pause.
     */
    private static boolean isHazardAhead(LocalPlayer player, Direction dir, int voidDepth) {
        Level level = player.level();
        BlockPos feet = player.blockPosition();

        // 1) Lave : distances 0..2 devant, d'un bloc sous les pieds à deux au-dessus.
        for (int step = 0; step <= 2; step++) {
            BlockPos ahead = feet.relative(dir, step);
            for (int dy = -1; dy <= 2; dy++) {
                if (level.getFluidState(ahead.above(dy)).is(FluidTags.LAVA)) {
                    return true;
                }
            }
        }

        // 2) Vide devant : uniquement si le joueur est au sol. Si rien ne porte
        // sur `voidDepth` blocs sous la case devant, c'est un gouffre.
        if (!player.onGround()) {
            return false;
        }
        BlockPos ahead = feet.relative(dir);
        if (!level.getBlockState(ahead).getCollisionShape(level, ahead).isEmpty()) {
            return false; // mur direct devant : pas un vide
        }
        for (int fall = 1; fall <= voidDepth; fall++) {
            BlockPos below = ahead.below(fall);
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                return false; // un sol existe devant = chemin marchable
            }
        }
        return true;
    }

}
