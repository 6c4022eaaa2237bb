/*
 * Fabric client entry point. onInitializeClient starts each feature in a fixed order, then
 * registers key mappings, optional modules found by reflection, one-time config defaults, HUD
 * layers, connection and lifecycle hooks, and the /qol command tree. Afterwards the game drives
 * the class through onClientTick at the end of every client tick and onJoinGame on each join. The
 * tick handler reads the KeyBindings fields directly, so registerAll has to run during
 * initialization. Two static fields carry a development command from a screen event to the tick
 * handler, and they are used only when the zalsato_qol.dev system property is set.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.features.AhPrices;
import fr.zalsato.qol.features.AutoMine;
import fr.zalsato.qol.features.GuildStats;
import fr.zalsato.qol.features.IdleMine;
import fr.zalsato.qol.features.ServerStats;
import fr.zalsato.qol.features.Tcg;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class ZalsatoQoL implements ClientModInitializer {

    // Mode dev : la propriété système `zalsato_qol.dev` donne une commande, posée en attente
    // à l'affichage de l'écran d'accueil puis jouée par le tick.
    private static boolean titleScreenSeen = false;
    /**
     * Written only by the AFTER_INIT listener and cleared by onClientTick before the screen is
     * built, so the command runs once.
     */
    private static String pendingCommand = null;

    @Override
    public void onInitializeClient() {
        new DimensionHelper().onInitializeClient();
        new EcoClientMod().onInitializeClient();
        Filters.init(); // le masque du mode streamer passe avant le badge du chat
        new ChatGroups().onInitializeClient();
        new CraftModule().onInitializeClient();
        new QuestsClientMod().onInitializeClient();
        new ViseeMod().onInitializeClient();
        new PetModClient().onInitializeClient();
        new InvFullAlert().onInitializeClient();

        // Must run before the tick handler registered below, which reads hubKey and the other
        // mapping fields without a null check.
        KeyBindings.registerAll();

        ModMenuBuilder.registerFeatures();

        WidgetDraw.init();
        IdleMine.init();
        AutoMine.init();
        GuildStats.init();
        Tcg.init();
        Rpg.init();
        ServerStats.init();
        Rarities.init();
        BlockRestorer.init();
        OreGlow.init();
        NoBreakParticles.init();
        MacroManager.init();
        SwapClicks.init();
        AutoRefill.init();
        Broadcast.init();
        PackManager.registerBuiltinPack();

        // Modules optionnels chargés par réflexion : une classe absente du jar est ignorée en silence.
        try {
            // getMethod looks up a public no-argument init, and invoke(null) calls it as a static
            // method. A missing method, or an exception thrown inside init (wrapped in
            // InvocationTargetException), lands in the second catch, is printed to stderr, and
            // startup continues.
            Class.forName("fr.zalsato.qol.features.IdleAdmin").getMethod("init").invoke(null);
        } catch (ClassNotFoundException ignored) {
        } catch (Exception e) {
            System.err.println("[ZalsatoQoL] Admin idle indisponible : " + e);
        }

        try {
            // Each optional class has its own try, so a failure in one does not stop the others
            // from loading.
            Class.forName("fr.zalsato.qol.core.Testeur").getMethod("init").invoke(null);
        } catch (ClassNotFoundException ignored) {
        } catch (Exception e) {
            System.err.println("[ZalsatoQoL] Version testeur indisponible : " + e);
        }
        try {
            Class.forName("fr.zalsato.qol.core.Special").getMethod("init").invoke(null);
        } catch (ClassNotFoundException ignored) {
        } catch (Exception e) {
            System.err.println("[ZalsatoQoL] Version personnelle indisponible : " + e);
        }

        try {
            Class.forName("fr.zalsato.qol.features.InvSort").getMethod("init").invoke(null);
        } catch (ClassNotFoundException ignored) {
        } catch (Exception e) {
            System.err.println("[ZalsatoQoL] Tri indisponible : " + e);
        }

        // Runs after every init above, including the reflective ones, and before the one-time
        // defaults below read the config.
        ModuleRegistry.syncDefaults();

        // Module Inactivité activé par défaut, une seule fois.
        if (!ModuleRegistry.config.idleDefaultOn) {
            ModuleRegistry.config.idleDefaultOn = true;
            ModuleRegistry.config.modules.put("idle", true);
            ModuleRegistry.config.save();
        }

        // Module craft activé par défaut une seule fois, avec son panneau masqué.
        if (!ModuleRegistry.config.craftDefaultOn) {
            ModuleRegistry.config.craftDefaultOn = true;
            // If craft was already enabled, neither its state nor its panel visibility is touched.
            // The flag is still set and saved, so this block never runs again.
            if (!ModuleRegistry.isEnabled("craft")) {
                ModuleRegistry.config.modules.put("craft", true);
                HudManager.setVisible("craft", false);
            }
            ModuleRegistry.config.save();
        }

        ItemTooltips.registerCallbacks();
        ShulkerTooltips.init();

        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("zalsato_qol", "hud"), new HudManager());
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("zalsato_qol", "music_art"), new MusicHud());
        MusicHud.registerListeners();
        SlotLock.registerSlotLock();

        ClientTickEvents.END_CLIENT_TICK.register(ZalsatoQoL::onClientTick);
        // A false return from SellConfirm.interceptCommand stops the outgoing command before it is
        // sent.
        ClientSendMessageEvents.ALLOW_COMMAND.register(SellConfirm::interceptCommand);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> onJoinGame(client));
        // Leaving a server saves the session, AhPrices data and config. Stopping the game saves
        // only AhPrices and the config, and also shuts down the music display and Discord
        // presence.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            SessionTracker.saveSession();
            AhPrices.save();
            ModuleRegistry.config.save();
        });
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            AhPrices.save();
            ModuleRegistry.config.save();
            MusicDisplay.shutdown();
            DiscordPresence.shutdown();
        });
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> ModInfo.checkForUpdate());

        // Without the property no listener is registered, pendingCommand stays null, and
        // onClientTick never runs the dev paths. The listener only queues the command.
        // titleScreenSeen makes only the first title or accessibility onboarding screen count, so
        // going back to the menu later does not queue it again.
        String devCmd = System.getProperty("zalsato_qol.dev");
        if (devCmd != null) {
            ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
                if ((screen instanceof TitleScreen || screen instanceof AccessibilityOnboardingScreen)
                        && !titleScreenSeen) {
                    titleScreenSeen = true;
                    pendingCommand = devCmd;
                }
            });
        }

        // Every branch returns 1 as Brigadier's success count. Screen changes and sell actions are
        // queued with mc.execute, so they run as a later task on the client thread instead of
        // during command dispatch.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) -> dispatcher.register(ClientCommands.literal("qol")
                .executes(ctx -> {
                    var mc = ctx.getSource().getClient();
                    mc.execute(() -> mc.gui.setScreen(new QoLScreen(null)));
                    return 1;
                })
                .then(ClientCommands.literal("avis")
                        .executes(ctx -> {
                            var mc = ctx.getSource().getClient();
                            mc.execute(() -> mc.gui.setScreen(new FeedbackScreen(null)));
                            return 1;
                        })
                )
                .then(ClientCommands.literal("sellall")
                        .then(ClientCommands.literal("confirmer")
                                .executes(ctx -> {
                                    var mc = ctx.getSource().getClient();
                                    mc.execute(() -> SellConfirm.runPendingSell(mc));
                                    return 1;
                                })
                        )
                        .then(ClientCommands.literal("annuler")
                                .executes(ctx -> {
                                    SellConfirm.cancelSell();
                                    return 1;
                                })
                        )
                        .then(ClientCommands.literal("pause")
                                .executes(ctx -> {
                                    var mc = ctx.getSource().getClient();
                                    mc.execute(() -> SellConfirm.pauseConfirmation(mc));
                                    return 1;
                                })
                        )
                )
                .then(ClientCommands.literal("halloween")
                        .then(ClientCommands.literal("on")
                                .executes(ctx -> {
                                    HalloweenTheme.setHalloweenTheme(true);
                                    return 1;
                                })
                        )
                        .then(ClientCommands.literal("off")
                                .executes(ctx -> {
                                    HalloweenTheme.setHalloweenTheme(false);
                                    return 1;
                                })
                        )
                )
                .then(ClientCommands.literal("armistice")
                        .then(ClientCommands.literal("test")
                                .executes(ctx -> {
                                    var mc = ctx.getSource().getClient();
                                    mc.execute(() -> Armistice.startTestSilence(mc));
                                    return 1;
                                })
                        )
                )
                .then(ClientCommands.literal("nouveautes")
                        .executes(ctx -> {
                            var mc = ctx.getSource().getClient();
                            mc.execute(() -> mc.gui.setScreen(QoLScreen.openTab(HubBase.Section.NEWS)));
                            return 1;
                        })
                )
                // /qol vote ouvre la page Vote ; /qol vote <n> ouvre le site n ;
                // /qol vote <n> fait lance le compte à rebours du site n.
                .then(ClientCommands.literal("vote")
                        .executes(ctx -> {
                            var mc = ctx.getSource().getClient();
                            mc.execute(() -> mc.gui.setScreen(QoLScreen.openTab(HubBase.Section.VOTE)));
                            return 1;
                        })
                        .then(ClientCommands.argument("site", com.mojang.brigadier.arguments.IntegerArgumentType.integer(1, VoteReminder.VOTE_SITES.size()))
                                .executes(ctx -> {
                                    // getSite receives the 1-based number the player typed.
                                    VoteReminder.VoteSite site = VoteReminder.getSite(
                                            com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "site"));
                                    var mc = ctx.getSource().getClient();
                                    mc.execute(() -> VoteReminder.openVoteSite(site));
                                    return 1;
                                })
                                .then(ClientCommands.literal("fait")
                                        .executes(ctx -> {
                                            VoteReminder.VoteSite site = VoteReminder.getSite(
                                                    com.mojang.brigadier.arguments.IntegerArgumentType.getInteger(ctx, "site"));
                                            // The vote is recorded first, and only then is the
                                            // remaining cooldown read and formatted for the
                                            // message.
                                            VoteReminder.recordVote(site);
                                            ModuleRegistry.sendGrayMessage("Compte à rebours du " + site.label() + " lancé : prochain rappel dans "
                                                    + VoteReminder.formatDuration(VoteReminder.remainingCooldownMs(site)) + ".");
                                            return 1;
                                        })
                                )
                        )
                )
                // Mise à jour : /qol maj lance la recherche, résultat dans le hub (Réglages).
                .then(ClientCommands.literal("maj")
                        .executes(ctx -> {
                            ModInfo.checkForUpdate();
                            ModuleRegistry.sendGrayMessage("Recherche d'une mise à jour… (résultat dans le hub > Réglages)");
                            return 1;
                        })
                        .then(ClientCommands.literal("site")
                                .executes(ctx -> {
                                    ModInfo.openDownloadPage();
                                    return 1;
                                })
                        )
                        .then(ClientCommands.literal("ignorer")
                                .executes(ctx -> {
                                    ModInfo.ignoreUpdate();
                                    return 1;
                                })
                        )
                )
        ));
    }

    /**
     * Counts only ticks with a player present, because it is incremented after the early return in
     * onClientTick.
     */
    private static int tickCounter = 0;
    // Écrans du cycle de test (mode dev).
    private static java.util.List<java.util.function.Supplier<Screen>> devTestScreens = null;
    /**
     * Advances only on ticks where some screen is open.
     */
    private static int devTestTicks = 0;

    /**
     * Mode dev : liste de tous les écrans à ouvrir un par un.
     */
    private static void buildDevTestScreens() {
        // The order is one entry per palette, then one per hub section, one per module page, and
        // finally the HUD editor and note screen. Palette entries come first, so every later entry
        // shows the last palette's theme.
        java.util.List<java.util.function.Supplier<Screen>> list = new java.util.ArrayList<>();
        // Chaque palette : applique le thème puis ouvre le hub.
        for (Palette p : Palette.values()) {
            list.add(() -> { ModuleRegistry.config.theme = p.themeKey; return QoLScreen.openTab(HubBase.Section.MODULES); });
        }
        // Chaque onglet du hub.
        for (HubBase.Section p : HubBase.Section.values()) {
            list.add(() -> QoLScreen.openTab(p));
        }
        // Chaque page de module.
        for (Module m : ModuleRegistry.allModules()) {
            list.add(() -> QoLScreen.openModules(m.id));
        }
        list.add(() -> new HudEditorScreen(null));
        list.add(() -> new NoteScreen(null));
        devTestScreens = list;
    }

    /**
     * Écran à ouvrir pour la commande de dev.
     */
    private static Screen screenForCommand(String cmd) {
        // «cycle» also fills the test list before opening the modules tab. For «theme:dark»,
        // substring(6) drops the six-character prefix, sets «dark» on the config without saving
        // it, and opens a fresh hub. Any other text falls back to the modules tab.
        return switch (cmd) {
            case "hud" -> new HudEditorScreen(null);
            case "keys" -> QoLScreen.openTab(HubBase.Section.KEYS);
            case "wiki" -> QoLScreen.openTab(HubBase.Section.WIKI);
            case "cycle" -> { buildDevTestScreens(); yield QoLScreen.openTab(HubBase.Section.MODULES); }
            case "commands" -> QoLScreen.openTab(HubBase.Section.COMMANDS);
            case "settings" -> QoLScreen.openTab(HubBase.Section.SETTINGS);
            // « theme:<clé> » : applique le thème puis ouvre le hub.
            default -> {
                if (cmd.startsWith("theme:")) {
                    ModuleRegistry.config.theme = cmd.substring(6);
                    yield new QoLScreen(null);
                }
                yield QoLScreen.openTab(HubBase.Section.MODULES);
            }
        };
    }

    private static void onClientTick(Minecraft client) {
        // Commande de dev en attente : jouée dès qu'aucun overlay n'est affiché.
        if (pendingCommand != null && client.gui.overlay() == null) {
            // Waits while an overlay is shown. The field is cleared before screenForCommand runs,
            // so a failure while building the screen is not retried every tick.
            String cmd = pendingCommand;
            pendingCommand = null;
            client.gui.setScreen(screenForCommand(cmd));
        }
        // Cycle de test : un nouvel écran toutes les 40 ticks.
        if (devTestScreens != null && client.gui.screen() != null && ++devTestTicks % 40 == 0) {
            int n = devTestTicks / 40;
            if (n < devTestScreens.size()) {
                System.out.println("[ZalsatoQoL dev] test " + n + "/" + devTestScreens.size());
                client.gui.setScreen(devTestScreens.get(n).get());
            } else if (n == devTestScreens.size()) {
                System.out.println("[ZalsatoQoL dev] FIN DES TESTS SANS ERREUR");
            }
        }
        // consumeClick returns true once per queued press, so each loop drains all presses for
        // this tick. Presses made while a screen is open are dropped. If two presses arrive
        // together, the first opens the hub and the second sees a screen already open.
        while (KeyBindings.hubKey.consumeClick()) {
            if (client.gui.screen() == null) client.gui.setScreen(new QoLScreen(null));
        }
        while (KeyBindings.autoBreakKey.consumeClick()) {
            if (client.gui.screen() == null) AutoControl.toggleAutoBreak(client);
        }
        while (KeyBindings.autoWalkKey.consumeClick()) {
            if (client.gui.screen() == null) AutoControl.toggleAutoWalk(client);
        }
        // Mode streamer.
        while (KeyBindings.streamerKey.consumeClick()) {
            // Presses are drained even when the streamer module is off, so they do not pile up and
            // fire later once it is enabled.
            if (ModuleRegistry.isEnabled("streamer")) Filters.toggleStreamerMode();
        }
        // Profil d'affichage du HUD : passe au suivant.
        while (KeyBindings.profileKey.consumeClick()) {
            // Runs whether or not a screen is open, then reports the newly active profile.
            HudManager.cycleProfile();
            ModuleRegistry.sendGrayMessage("Profil du HUD : " + ModuleRegistry.config.activeProfile);
        }
        SwapClicks.pollSwapKey(client);
        // Zoom tant que la touche est tenue, hors écran.
        ZoomController.setZoomEnabled(
                KeyBindings.zoomKey.isDown() && client.gui.screen() == null);
        VoteReminder.onClientTick(client);
        Armistice.tick(client);
        MusicDisplay.tick(client);
        DiscordPresence.onClientTick(client);

        // Contrôles lecteur musique (uniquement si module Musique actif).
        while (KeyBindings.musicToggleKey.consumeClick()) {
            // The same drain-and-drop rule as the streamer key applies: with the music module off,
            // presses are discarded.
            if (ModuleRegistry.isEnabled("music")) MusicDisplay.togglePlayback();
        }
        while (KeyBindings.musicNextKey.consumeClick()) {
            if (ModuleRegistry.isEnabled("music")) MusicDisplay.nextTrack();
        }
        while (KeyBindings.musicPrevKey.consumeClick()) {
            if (ModuleRegistry.isEnabled("music")) MusicDisplay.previousTrack();
        }

        // Everything above also runs on menus. The rest needs a player in the world.
        if (client.player == null) return;

        AutoControl.tick(client);
        AhPrices.onClientTick(client);
        // Toutes les 10 ticks (1×/0,5 s).
        if (++tickCounter % 10 == 0) SessionTracker.trackChecklist(client);
        if (client.player != null && ModuleRegistry.isEnabled("sessions")) {
            // Unlike the checklist, a sample is recorded on every in-world tick while the sessions
            // module is enabled.
            SessionTracker.recordSample();
        }
        ZoneTracker.tick(client);
    }

    private static void onJoinGame(Minecraft client) {
        // The loaded-mod check runs immediately. All announcements and chat messages are queued
        // together as one task on the client thread, and the list is not changed after it is
        // captured.
        List<String> old = new ArrayList<>();
        for (String m : new String[]{"zalsato_hud", "zalsato_inv_full", "zalsato_eco", "zalsato_chat", "zalsato_qolcraft",
                "zalsato_quetes", "zalsato_visee", "zalsato_pet"})
            if (FabricLoader.getInstance().isModLoaded(m)) old.add(m);

        client.execute(() -> {
            ModInfo.announceUpdate(client);
            VoteReminder.suppressReminders();
            NewsState.announceNewVersion();
            HalloweenTheme.announceHalloweenTheme();
            Armistice.announceArmistice();
            if (ModuleRegistry.config.joinHint) {
                var info = client.getCurrentServer();
                // getCurrentServer is null when no multiplayer server is set, and «solo» is shown
                // instead of an address.
                HudManager.showTitle(info != null ? info.ip : "solo");
            }
            if (!old.isEmpty())
                ModuleRegistry.sendMessage(Component.literal(
                        "\u26A0 Retire les anciens mods du dossier mods, Zalsato QoL les remplace : " +
                        String.join(", ", old)).withStyle(ChatFormatting.RED));
            if (!ModuleRegistry.config.welcomed) {
                // The flag is set and saved before the message, so the welcome appears once per
                // config. Its text includes the hub key's current label, for example «Maj droite»
                // for the default right shift when the key name arrives in English.
                ModuleRegistry.config.welcomed = true;
                ModuleRegistry.config.save();
                ModuleRegistry.sendMessage(Component.literal(
                        "Bienvenue ! Appuie sur " + KeyBindings.keyLabel(KeyBindings.hubKey) +
                        " (ou /qol) pour ouvrir le hub et choisir tes modules : seul le chat est activé au départ.")
                        .withStyle(ChatFormatting.GREEN));
            }
        });
    }
}
