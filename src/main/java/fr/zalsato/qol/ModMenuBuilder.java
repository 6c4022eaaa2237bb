/*
 * Builds the mod's feature menu. registerFeatures first adds each feature config's save method as
 * a save hook. It then registers one Module per feature, chaining its icon, category, warning ids,
 * settings supplier, requirement text and command help. After that it sets short descriptions by
 * module id and finally calls registerPanels to create the HUD panels. Settings lists are passed
 * as suppliers, so each list is built when its supplier is called, not here. Each setting reads
 * and writes live fields through getter and setter lambdas. panelOptions reaches the HUD layout of
 * the panel whose id it is given, and setFeatureDescription only finds modules that are already
 * registered.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.chat.ChatConfig;
import fr.zalsato.qol.core.QolConfig;
import fr.zalsato.qol.craft.CraftConfig;
import fr.zalsato.qol.features.AhPrices;
import fr.zalsato.qol.features.IdleMine;
import fr.zalsato.qol.features.Tcg;
import fr.zalsato.qol.hud.HudConfig;
import fr.zalsato.qol.invfull.InvFullConfig;
import fr.zalsato.qol.pet.PetConfig;
import fr.zalsato.qol.quetes.QuetesConfig;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

/**
 * Holds only static members; all state it keeps is the single discordHelpShown flag.
 */
public final class ModMenuBuilder {

    /**
     * Read by the Discord settings supplier each time it builds its list and flipped by that
     * module's toggle button, so its value decides whether three help lines are appended. It
     * starts false, the Java default, and lives only in this static field; none of the config
     * objects hold it.
     */
    private static boolean discordHelpShown;

    /**
     * The private constructor means no instance of this class can be created; callers use the
     * static methods.
     */
    private ModMenuBuilder() {
    }

    /**
     * Turns a raw 0–255 alpha into a rounded percentage label. The float literal 100f forces float
     * division before rounding: 15 gives 1500/255 = 5.88, rounded to "6 %", where integer division
     * would give 5. Other values: 0 gives "0 %", 128 gives "50 %" and 255 gives "100 %".
     */
    private static String toPercent(int v) {
        return Math.round(v * 100f / 255) + " %";
    }

    /** Options communes à tout panneau : visibilité, taille et opacité du fond. */
    private static List<Module.Setting> panelOptions(String id) {
        // A mutable ArrayList is returned, and callers pass it as the second list to concat, so
        // these options always come after a module's own settings.
        List<Module.Setting> list = new ArrayList<>();
        list.add(Module.labelSetting("Panneau"));
        // Visibility is read and written through HudManager under the same id as the panel created
        // in registerPanels, so the id passed in must match a registered panel id, for example
        // "notifgrand" rather than the module id "notify".
        list.add(Module.boolSetting("Panneau en jeu",
                () -> HudManager.isVisible(id),
                v -> HudManager.setVisible(id, v)));
        // The layout keeps scale as a float factor, while the slider works in integer percent from
        // 50 to 250 in steps of 10. The getter multiplies by 100 and rounds, so 1.25 shows as 125.
        // The setter divides by 100f, so 130 stores 1.3. layoutOf(id) is called again on every
        // read and write, and its result is dereferenced directly, so it must return a layout for
        // this id.
        list.add(Module.steppedSetting("Taille", 50, 250, 10,
                () -> Math.round(HudManager.layoutOf(id).scale * 100),
                v -> HudManager.layoutOf(id).scale = v / 100f,
                v -> v + " %"));
        // Alpha is stored raw from 0 to 255. A step of 15 divides 255 exactly, giving 18
        // positions. The label goes through toPercent, so 135 reads "53 %".
        list.add(Module.steppedSetting("Opacité du fond", 0, 255, 15,
                () -> HudManager.layoutOf(id).alpha,
                v -> HudManager.layoutOf(id).alpha = v,
                ModMenuBuilder::toPercent));
        // A new list is built on every call, so two modules never share the same Setting
        // instances.
        return list;
    }

    /**
     * Returns a new list holding a's elements followed by b's, and leaves both inputs unchanged.
     * This is needed because the module-specific lists come from List.of, which cannot be added
     * to.
     */
    private static <T> List<T> concat(List<T> a, List<T> b) {
        // Copying a into a fresh ArrayList gives a list that can grow, so b can be appended to it.
        List<T> c = new ArrayList<>(a);
        c.addAll(b);
        return c;
    }

    /** Enregistre les sauvegardes de config, les fonctionnalités, leurs descriptions et les panneaux HUD. */
    public static void registerFeatures() {
        // Chaque module sauvegarde sa config via les hooks
        HubBase.SaveHooks.addSaveHook(DimensionHelper.config::save);
        // Each method reference binds its receiver when the reference is created. The config
        // object read from the field at this moment is therefore the one every later save writes,
        // and a null field here would throw at once.
        HubBase.SaveHooks.addSaveHook(EcoClientMod.config::save);
        HubBase.SaveHooks.addSaveHook(ChatGroups.chatConfig::save);
        HubBase.SaveHooks.addSaveHook(CraftModule.config::save);
        HubBase.SaveHooks.addSaveHook(QuestsClientMod.config::save);
        HubBase.SaveHooks.addSaveHook(ViseeMod.config::save);
        HubBase.SaveHooks.addSaveHook(PetModClient.config::save);
        HubBase.SaveHooks.addSaveHook(InvFullAlert.config::save);

        // Les fonctionnalités, avec leurs options et leurs aides
        HudConfig cfg = DimensionHelper.config;
        // Mining pickaxe feature. Its settings lambda captures the local cfg, so the toggles edit
        // the same HudConfig object that the save hook above writes. The section toggles come
        // first, then the session reset, then the panel options for the "hud" panel.
        ModuleRegistry.register(new Module("hud", "Ma pioche",
                "Affiche le niveau de ta pioche, ce qu'il te manque pour la faire évoluer, "
                        + "tes blocs minés, ta vitesse et les minerais rares que tu trouves.",
                Module.Category.MINAGE, () -> Items.NETHERITE_PICKAXE, true)
                .withIconStack(OreToolTracker::currentTool)
                .withWarnings("hud", "rarealert")
                .withSettings(() -> concat(List.of(
                                Module.labelSetting("Sections"),
                                Module.boolSetting("Pioche et objectifs", () -> cfg.showPickaxe, v -> cfg.showPickaxe = v),
                                Module.boolSetting("Total de blocs minés", () -> cfg.showBlocks, v -> cfg.showBlocks = v),
                                Module.boolSetting("Rares trouvés comparés à la moyenne", () -> cfg.showRares, v -> cfg.showRares = v),
                                Module.boolSetting("Notification de minerais rare", () -> cfg.rareAlert, v -> cfg.rareAlert = v),
                                Module.labelSetting("Session"),
                                Module.textSetting(() -> "Le temps de session se met en pause dès que tu ne mines "
                                        + "plus depuis 5 secondes. Les blocs/s sont calculés sur les 10 dernières secondes."),
                                Module.confirmedActionSetting("Remettre la session à zéro",
                                        "Remettre la session de minage à zéro ? "
                                                + "Elle sera d'abord enregistrée dans l'historique (si au moins 50 blocs).", () -> {
                                    // The session is stored in the history before any counter is
                                    // cleared. In the other order the saved record would hold the
                                    // zeroed values.
                                    SessionTracker.saveSession();
                                    // The block statistics and the rare counter are both reset
                                    // here, so the next session starts with both at zero together
                                    // rather than only one of them.
                                    DimensionHelper.miningStats.resetSession();
                                    DimensionHelper.rareCounter.resetSession();
                                })),
                        panelOptions("hud")))
                .withRequirements(
                        "Le panneau lit la description de ta pioche (niveau, objectifs d'évolution) et compte chaque bloc que tu casses.",
                        "#Rares",
                        "Pour chaque rareté du monde où tu es, le panneau montre combien tu en as trouvé et combien tu « devrais » en avoir d'après les chances du serveur. Tous les minerais du serveur (Overworld, Nether, End, Heavens, Halloween) sont reconnus tout seuls.")
                .addHelp("/hud pioche | blocs | rares", "Afficher ou masquer une section du panneau.")
                .addHelp("/hud rares liste", "Raretés suivies et leurs chances.")
                .addHelp("/hud rares reset <rareté|tout>", "Remettre à zéro le compteur d'une rareté.")
                .addHelp("/hud rares corriger <nombre> <rareté>", "Corriger le nombre de rares trouvés."));
        // Captured once, so every setting below edits this CraftConfig instance, which is the one
        // hooked for saving above.
        CraftConfig qcConfig = CraftModule.config;
        // The description argument is a plain field read, so it takes the value
        // CraftModule.hudDescription holds at the moment of registration.
        ModuleRegistry.register(new Module("craft", "Calculateur de pioche",
                CraftModule.hudDescription,
                Module.Category.MINAGE, () -> Items.CRAFTING_TABLE, true)
                .withWarnings("craft")
                .withSettings(() -> concat(List.of(
                                Module.labelSetting("Objectifs de ta pioche"),
                                Module.boolSetting("Plan à côté de la table dans /craft",
                                        () -> qcConfig.showInCraft, v -> qcConfig.showInCraft = v),
                                Module.textSetting(() -> {
                                    // A null result means the ender chest has not been read yet.
                                    // Any other value is used as epoch milliseconds by new Date,
                                    // and is then shown in the default time zone using the
                                    // day/month and hour:minute pattern.
                                    Long seen = StorageCounter.enderChestSeen(Minecraft.getInstance().player);
                                    // Because this runs inside a text supplier, the message is
                                    // recomputed each time the supplier is called, so it moves
                                    // from the "not read" text to a date once the chest has been
                                    // opened.
                                    return seen == null
                                            ? "Ender chest pas encore lu : ouvre-le une fois avec /ec."
                                            : "Ender chest lu le " + new SimpleDateFormat("dd/MM à HH:mm")
                                            .format(new Date(seen)) + ".";
                                })),
                        panelOptions("craft")))
                .withRequirements(
                        "Le calculateur lit les objectifs « Posséder N lingots » de ta pioche et "
                                + "calcule toute la chaîne : lingots à crafter, fragments et lingots d'or manquants, "
                                + "et le temps qu'il te reste à ton rythme.",
                        "Toutes les recettes du serveur (Nether, End, Heavens) sont déjà dans le mod : "
                                + "plus besoin de passer par /minerais.",
                        "Fais /craft : le plan s'affiche à côté de la table. Le panneau en jeu montre "
                                + "l'essentiel (progression, ce qu'il manque, le prochain craft).",
                        "Tes shulker box (dans l'inventaire) et ton ender chest comptent aussi : "
                                + "ouvre /ec une fois, il est mémorisé et relu à chaque ouverture.",
                        "Les blocs d'or comptent pour 9 lingots d'or chacun (inventaire, shulkers et ender chest).")
                .addServerHelp("/craft", "Ouvrir la table de craft."));
        // Auto-break feature. Its only setting is a text line whose key name is read from
        // KeyBindings when the supplier runs, so a rebound key is shown by its new name. Its
        // requirement text is split into paragraphs, with a "#Arrêts" entry before the stop
        // conditions.
        ModuleRegistry.register(new Module("autobreak", "Torro's",
                "Ta pioche mine toute seule, comme si tu gardais le clic gauche enfoncé. "
                        + "Il faut avoir une pioche en main.", Module.Category.MINAGE,
                () -> Items.IRON_PICKAXE, true)
                .withIconId(IdleMine.textureFor("torro"))
                .withAuthor("by ExampleMiner")
                .withWarnings("auto")
                .withSettings(() -> List.of(
                        Module.textSetting(() -> "Touche : " + KeyBindings.describeBinding(KeyBindings.autoBreakKey)
                                + " pour lancer ou arrêter le minage.")))
                .withRequirements(
                        "Ta pioche mine toute seule : tu continues à viser et à bouger comme tu veux.",
                        "Le minage continue même si tu ouvres le chat ou un menu, ou si tu passes "
                                + "sur une autre fenêtre (Alt+Tab). Tu restes responsable de ton personnage.",
                        "#Arrêts",
                        "Arrêt si tu n'as plus de pioche en main, en cas de téléportation ou de changement de monde.",
                        "Avec « Avancer seul » et « Visée bloquée » (mode centre), tu creuses tout droit."));
        // Auto-walk feature. The sprint toggle reads and writes walkSprint on the shared
        // ModuleRegistry.config object, not on a feature-specific config.
        ModuleRegistry.register(new Module("autowalk", "Avancer seul",
                "Ton personnage avance tout droit à ta place. Tu peux tourner à gauche ou à droite. "
                        + "Recule ou appuie sur la touche pour arrêter.", Module.Category.MINAGE,
                () -> Items.LEATHER_BOOTS, true)
                .withIconId(IdleMine.textureFor("avancer"))
                .withWarnings("auto")
                .withSettings(() -> List.of(
                        Module.boolSetting("Sprinter en avançant",
                                () -> ModuleRegistry.config.walkSprint, v -> ModuleRegistry.config.walkSprint = v),
                        Module.textSetting(() -> "Touche : " + KeyBindings.describeBinding(KeyBindings.autoWalkKey)
                                + " pour lancer ou arrêter.")))
                .withRequirements(
                        "Ton personnage avance tout droit à ta place. Gauche et droite restent libres pour te recentrer.",
                        "Il continue même si tu ouvres le chat ou un menu, ou si tu passes sur une "
                                + "autre fenêtre (Alt+Tab). Tu restes responsable de ton personnage.",
                        "#Arrêts",
                        "Recule ou appuie sur la touche pour arrêter. Arrêt automatique seulement devant un vide."));
        // Camera-lock feature. Its key is looked up by its registration name string, not by a
        // KeyBindings field, so that string must match the name the key was registered under.
        ModuleRegistry.register(new Module("visee", "Visée bloquée",
                "Regarde un bloc et appuie sur la touche : ta vue se met pile en face et reste bloquée dessus. "
                        + "Sur un mur, elle suit la même rangée quand tu avances en minant. Sans bloc regardé, "
                        + "la caméra se bloque là où tu regardes. Appuie de nouveau pour débloquer.",
                Module.Category.MINAGE, () -> Items.TARGET, true)
                .withIconId(IdleMine.textureFor("visee"))
                .withSettings(() -> List.of(Module.textSetting(() -> "Touche : "
                        + KeyBindings.describeBindingByName("key.zalsato_visee.toggle") + "."))));
        // Captured like the other configs, so the sound toggle writes the same object that the
        // InvFullAlert save hook writes.
        InvFullConfig invFullConfig = InvFullAlert.config;
        ModuleRegistry.register(new Module("invfull", "Inventaire plein",
                "Quand il ne reste plus qu'une case libre dans ton inventaire, "
                        + "un message s'affiche en grand à l'écran avec un son. Une seule alerte "
                        + "à chaque fois que ton inventaire se remplit.", Module.Category.MINAGE,
                () -> Items.CHEST, true)
                .withIconId(IdleMine.textureFor("invplein"))
                .withSettings(() -> List.of(
                        Module.boolSetting("Son d'alerte", () -> invFullConfig.alertSound, v -> invFullConfig.alertSound = v),
                        Module.actionSetting("Voir l'alerte", () -> {
                            // The open menu is closed first, so the test alert appears over the
                            // game with no screen in front of it.
                            Minecraft.getInstance().gui.setScreen(null);
                            InvFullAlert.showAlertNow();
                        }))));
        // Session history entry. It has no toggles; its one action replaces the current screen
        // with the QoL screen opened on the SESSIONS tab.
        ModuleRegistry.register(new Module("sessions", "Historique des sessions",
                "Chaque session de minage enregistrée : durée, blocs, blocs/h, argent, rares.",
                Module.Category.ECONOMIE, () -> Items.CLOCK, true)
                .withIconId(IdleMine.textureFor("sessions"))
                .withSettings(() -> List.of(Module.actionSetting("Voir l'historique",
                        () -> Minecraft.getInstance().gui.setScreen(QoLScreen.openTab(HubBase.Section.SESSIONS)))))
                .withRequirements("Une session est enregistrée quand tu te déconnectes ou que tu la remets à zéro "
                        + "(au moins 50 blocs). Les 50 dernières sessions sont gardées."));
        // The local chatConfig is the same object as ChatGroups.chatConfig, which is registered
        // for saving above.
        ChatConfig chatConfig = ChatGroups.chatConfig;
        // Chat and private message feature. The auto-close choice stores a delay, not an index.
        // The getter turns AUTO_CLOSE_DELAYS into a boxed list and finds the stored delay in it,
        // and indexOf gives -1 when the value is not present, which Math.max raises to 0 so the
        // first label is selected. The setter writes AUTO_CLOSE_DELAYS[i], so AUTO_CLOSE_LABELS
        // and AUTO_CLOSE_DELAYS must have the same length and order. The window scale works like
        // panelOptions: 1.5 shows as 150, and 80 stores 0.8.
        ModuleRegistry.register(new Module("chat", "Chat & MP",
                "Une fenêtre par MP, groupes jusqu'à 10, onglets, chat de guilde, alertes, "
                        + "amis, joueurs ignorés.", Module.Category.CHAT, () -> Items.WRITABLE_BOOK, true)
                .withIconId(IdleMine.textureFor("chat"))
                .withSettings(() -> List.of(
                        Module.labelSetting("Fenêtres de MP"),
                        Module.boolSetting("Afficher les fenêtres", () -> chatConfig.windowsVisible, v -> chatConfig.windowsVisible = v),
                        Module.boolSetting("Les MP s'affichent aussi dans le chat", () -> chatConfig.mpInChat, v -> chatConfig.mpInChat = v),
                        Module.boolSetting("Son à chaque MP", () -> chatConfig.mpSound, v -> chatConfig.mpSound = v),
                        Module.boolSettingWithHelp("Ne pas déranger",
                                "MP gardés en attente : pas de fenêtre ni de son, juste un compteur. "
                                        + "Touche R pour les lire.", () -> chatConfig.dnd, v -> chatConfig.dnd = v),
                        Module.boolSetting("Heure devant les messages", () -> chatConfig.showTime, v -> chatConfig.showTime = v),
                        Module.choiceSetting("Fermeture auto sans message", ChatManager.AUTO_CLOSE_LABELS,
                                () -> Math.max(0, Arrays.stream(ChatManager.AUTO_CLOSE_DELAYS).boxed().toList()
                                        .indexOf(chatConfig.mpAutoClose)),
                                i -> chatConfig.mpAutoClose = ChatManager.AUTO_CLOSE_DELAYS[i]),
                        Module.steppedSetting("Fenêtres ouvertes max", 1, 6, 1, () -> chatConfig.maxWindows,
                                v -> chatConfig.maxWindows = v, v -> v + ""),
                        Module.steppedSetting("Lignes par fenêtre", 2, 30, 1, () -> chatConfig.linesPerWindow,
                                v -> chatConfig.linesPerWindow = v, v -> v + ""),
                        Module.steppedSetting("Taille", 50, 200, 10,
                                () -> Math.round(chatConfig.mpScale * 100), v -> chatConfig.mpScale = v / 100f,
                                v -> v + " %"),
                        Module.steppedSetting("Opacité", 0, 255, 15, () -> chatConfig.mpAlpha,
                                v -> chatConfig.mpAlpha = v, ModMenuBuilder::toPercent),
                        Module.actionSetting("Placer les fenêtres", () -> Minecraft.getInstance().gui.setScreen(new HudEditorScreen(null))),
                        Module.labelSetting("Chat"),
                        Module.boolSetting("Anti-spam (messages répétés regroupés)",
                                () -> chatConfig.antiSpam, v -> chatConfig.antiSpam = v),
                        Module.boolSetting("Son quand on te mentionne", () -> chatConfig.mentionSound, v -> chatConfig.mentionSound = v),
                        Module.boolSetting("Mettre en avant les annonces de rares",
                                () -> chatConfig.highlightAnnouncements, v -> chatConfig.highlightAnnouncements = v),
                        Module.boolSetting("Son des mots surveillés",
                                () -> chatConfig.keywordSound, v -> chatConfig.keywordSound = v),
                        Module.boolSetting("Prévenir dans le chat quand un ami se connecte",
                                () -> chatConfig.friendNotify, v -> chatConfig.friendNotify = v),
                        Module.boolSetting("Badge ◈ devant les joueurs qui ont le mod",
                                () -> chatConfig.modBadge, v -> chatConfig.modBadge = v),
                        Module.boolSettingWithHelp("Me faire repérer par les joueurs du mod",
                                "Ajoute une marque invisible à la fin de tes messages : les autres joueurs "
                                        + "qui ont Zalsato QoL savent que tu l'as et peuvent t'ajouter. "
                                        + "Les autres ne voient rien.", () -> chatConfig.announcePresence,
                                v -> chatConfig.announcePresence = v)))
                .withRequirements(
                        "Chaque conversation privée a sa fenêtre (touche R pour répondre au dernier).",
                        "#Amis et groupes",
                        "Tu ne peux ajouter en ami ou dans un groupe (jusqu'à 10) que des joueurs qui ont "
                                + "Zalsato QoL. Un joueur sans le mod ne reçoit jamais rien : seul toi "
                                + "es prévenu.",
                        "Un joueur est repéré automatiquement dès qu'il écrit dans le chat ou t'envoie "
                                + "un MP avec le mod (marque invisible à la fin de ses messages).",
                        "Quand un ami se connecte, tu es prévenu dans le chat.",
                        "Les onglets (Tout, Mentions, Joueurs, Privé, Guilde, Annonces, Serveur) "
                                + "apparaissent au-dessus du chat.")
                .addHelp("/mchat mp <pseudo>", "Ouvrir une conversation.")
                .addHelp("/mchat chercher <texte>", "Chercher dans tes conversations (ou Ctrl+F dans une fenêtre de MP).")
                .addHelp("/mchat nepasderanger", "Activer / couper Ne pas déranger.")
                .addHelp("/mchat alerte ajouter <mot>", "Être prévenu quand un mot apparaît dans le chat.")
                .addHelp("/mchat ami <pseudo>", "Ajouter / retirer un ami.")
                .addHelp("/mchat ignorer <pseudo>", "Cacher les messages d'un joueur (de ton côté).")
                .addServerHelp("/msg <pseudo> <message>", "Message privé.")
                .addServerHelp("/guild", "Menu de la guilde (xp, quêtes, membres)."));
        // Money feature. The idle threshold runs from 10 to 300 seconds in steps of 10. The reset
        // method reference sits inside the settings supplier, so EcoClientMod.session is read each
        // time the list is built, not once here as the save hooks above are.
        ModuleRegistry.register(new Module("eco", "Argent",
                "Argent gagné en minant (bonus du pet compris), à l'hôtel des ventes et aux PNJ, "
                        + "argent/s, objectif.", Module.Category.ECONOMIE,
                () -> Items.GOLD_INGOT, true)
                .withIconId(IdleMine.textureFor("mod_argent"))
                .withWarnings("eco")
                .withSettings(() -> concat(List.of(
                                Module.steppedSetting("Pause non comptée après", 10, 300, 10,
                                        () -> EcoClientMod.config.idleSeconds, v -> EcoClientMod.config.idleSeconds = v,
                                        v -> v + " s"),
                                Module.confirmedActionSetting("Remettre la session à zéro",
                                        "Remettre à zéro l'argent gagné pendant cette session ?",
                                        EcoClientMod.session::reset)),
                        panelOptions("eco")))
                .withRequirements("Le solde est lu dans la barre d'action. L'objectif se règle avec /eco objectif <montant>.")
                .addHelp("/eco objectif <montant|off>", "Objectif d'argent à atteindre.")
                .addHelp("/eco reset", "Remettre la session à zéro."));
        // Auction price feature. Its tracked-item count is read from AhPrices.getData() each time
        // the text supplier runs, and the erase action only runs AhPrices::reset after the
        // confirmation text.
        ModuleRegistry.register(new Module("ahprice", "Prix de l'AH",
                "Note les prix vus à l'AH ; au survol d'un objet : prix moyen constaté à "
                        + "l'unité et plus bas prix.", Module.Category.ECONOMIE, () -> Items.EMERALD, true)
                .withIconId(IdleMine.textureFor("mod_ahprix"))
                .withSettings(() -> List.of(
                        Module.boolSetting("Afficher le prix au survol", () -> ModuleRegistry.config.ahTooltip,
                                v -> ModuleRegistry.config.ahTooltip = v),
                        Module.boolSettingWithHelp("Prix de tous les joueurs du mod",
                                "Les annonces que tu vois sont partagées (objet, prix, quantité ; le vendeur est "
                                        + "brouillé). En échange, le prix affiché vient de tous les joueurs du mod : médiane, "
                                        + "tendance et courbe sur 7 jours.", () -> ModuleRegistry.config.ahShare,
                                v -> ModuleRegistry.config.ahShare = v),
                        Module.textSetting(() -> AhPrices.getData().items.size() + " objet(s) suivis."),
                        Module.confirmedActionSetting("Effacer les prix notés",
                                "Effacer tous les prix de l'hôtel des ventes notés ? C'est définitif.",
                                AhPrices::reset)))
                .withRequirements(
                        "Ouvre l'hôtel des ventes et parcours les pages : chaque annonce est notée "
                                + "(prix ramené à l'unité, une annonce comptée une seule fois). Au survol "
                                + "de n'importe quel objet : prix médian de tous les joueurs du mod (dernières "
                                + "24 h), tendance sur 7 jours (▲ / ▼), petite courbe jour par jour et plus bas prix.",
                        "Les prix délirants (10 fois au-dessus ou en dessous des autres) sont écartés. "
                                + "Sans assez d'annonces partagées, ce sont tes propres prix vus qui s'affichent.")
                .addServerHelp("/ah", "Ouvrir l'hôtel des ventes."));
        // Has no withSettings call. The module carries only its description, requirement
        // paragraphs and server command help.
        ModuleRegistry.register(new Module("sellconfirm", "Confirmer /sellall",
                "Quand tu tapes /sellall, le mod te demande de confirmer dans le chat "
                        + "(avec ce qui sera vendu) avant d'envoyer la commande.",
                Module.Category.ECONOMIE, () -> Items.HOPPER, true)
                .withIconId(IdleMine.textureFor("mod_vente"))
                .withRequirements(
                        "Évite de tout vendre par erreur : /sellall est retenu et une question apparaît "
                                + "dans le chat avec le nombre d'objets et le prix estimé "
                                + "(d'après les « Prix de vente » de ton inventaire).",
                        "Clique sur [Confirmer la vente] dans les 30 secondes pour vendre, ou [Annuler].")
                .addServerHelp("/sellall", "Vendre tous les objets de l'inventaire (confirmation demandée par le mod)."));
        // Captured once, so the notification toggle edits the QuestsClientMod.config instance
        // hooked for saving.
        QuetesConfig quetesCfg = QuestsClientMod.config;
        // Quest feature. It has one notification toggle followed by the options of the "quetes"
        // HUD panel.
        ModuleRegistry.register(new Module("quetes", "Quêtes",
                "Objectifs de tes parchemins de quête à l'écran, avec progression ; repère "
                        + "lequel avance quand deux ont le même objectif.", Module.Category.QUETES,
                () -> Items.PAPER, true)
                .withIconId(IdleMine.textureFor("mod_quetes"))
                .withWarnings("quetes")
                .withSettings(() -> concat(List.of(
                                Module.boolSetting("Message et son quand un objectif est terminé",
                                        () -> quetesCfg.notifyDone, v -> quetesCfg.notifyDone = v)),
                        panelOptions("quetes")))
                .withRequirements(
                        "Seuls les parchemins de ton inventaire sont actifs (pas dans une shulker ni l'ender chest). "
                                + "Un parchemin pas encore ouvert est signalé : clic droit pour révéler l'objectif.")
                .addHelp("/qol quetes liste", "Tes objectifs dans le chat.")
                .addHelp("/qol quetes debug", "Texte du parchemin tenu en main (si un parchemin est mal lu).")
                .addServerHelp("/guild", "Acheter des parchemins avec l'xp de guilde."));
        // Coordinates feature. It has two shared-config flags followed by the options of the
        // "coords" panel, which registerPanels creates with the same id.
        ModuleRegistry.register(new Module("coords", "Coordonnées", "Position, direction et angles de vue.",
                Module.Category.AFFICHAGE, () -> Items.COMPASS, false)
                .withWarnings("coords")
                .withSettings(() -> concat(List.of(
                                Module.boolSetting("Direction", () -> ModuleRegistry.config.coordsDirection,
                                        v -> ModuleRegistry.config.coordsDirection = v),
                                Module.boolSetting("Angles de vue", () -> ModuleRegistry.config.coordsAngles,
                                        v -> ModuleRegistry.config.coordsAngles = v)),
                        panelOptions("coords"))));
        // FPS feature. Its settings are only the options of the "fps" panel.
        ModuleRegistry.register(new Module("fps", "FPS", "Nombre d'images par seconde.",
                Module.Category.AFFICHAGE, () -> Items.GLOWSTONE_DUST, false)
                .withIconId(IdleMine.textureFor("fps"))
                .withWarnings("fps")
                .withSettings(() -> panelOptions("fps")));
        // Notification feature. Its "Rare trouvé" toggle writes cfg.rareAlert, the same field as
        // the pickaxe feature's rare toggle, so both always show the same state. The vote reminder
        // toggle stores no flag of its own; it enables or disables the "vote" module itself. The
        // panel options target "notifgrand", the id the notification panel is registered under.
        ModuleRegistry.register(new Module("notify", "Notifications",
                "Une grande alerte à l'écran quand il se passe quelque chose d'important. "
                        + "Toutes les alertes se règlent ici.", Module.Category.AFFICHAGE, () -> Items.BELL, true)
                .withIconId(IdleMine.textureFor("notify"))
                .withWarnings("notifgrand")
                .withSettings(() -> concat(List.of(
                                Module.boolSetting("Son des notifications",
                                        () -> ModuleRegistry.config.notifySound, v -> ModuleRegistry.config.notifySound = v),
                                Module.labelSetting("Minage"),
                                Module.boolSetting("Objectif de pioche atteint", () -> ModuleRegistry.config.notifyPickaxe,
                                        v -> ModuleRegistry.config.notifyPickaxe = v),
                                Module.boolSetting("Rare trouvé (au centre de l'écran)", () -> cfg.rareAlert,
                                        v -> cfg.rareAlert = v),
                                Module.boolSetting("Auto-mine, Torro's, Avancer seul : arrêt ou fin", () -> ModuleRegistry.config.notifyAutomine,
                                        v -> ModuleRegistry.config.notifyAutomine = v),
                                Module.labelSetting("Jeu"),
                                Module.boolSetting("Quête terminée", () -> ModuleRegistry.config.notifyQuest,
                                        v -> ModuleRegistry.config.notifyQuest = v),
                                Module.boolSetting("Nouveau pack Zalsato TCG", Tcg::isNotify, Tcg::setNotify),
                                Module.boolSetting("Rappel de vote", () -> ModuleRegistry.isEnabled("vote"),
                                        v -> ModuleRegistry.setEnabled("vote", v)),
                                Module.actionSetting("Tester", () -> Notifications.notifyInfo("Ceci est une notification de test.")),
                                Module.actionSetting("Tester l'alerte de rare", () -> DimensionHelper.rareCounter.testAlert(Minecraft.getInstance()))),
                        panelOptions("notifgrand"))));
        // Notes feature. Its action passes the screen that is currently open to NoteScreen as its
        // parent; the notes are stored in ModuleRegistry.config.notes, which the "notes" panel
        // reads.
        ModuleRegistry.register(new Module("notes", "Pense-bête",
                "Un petit panneau de notes à placer où tu veux sur l'écran.",
                Module.Category.AFFICHAGE, () -> Items.MAP, false)
                .withWarnings("notes")
                .withSettings(() -> concat(List.of(
                                Module.actionSetting("Modifier les notes",
                                        () -> Minecraft.getInstance().gui.setScreen(new NoteScreen(Minecraft.getInstance().gui.screen())))),
                        panelOptions("notes"))));
        // Streamer mode. The first toggle ignores the value it is given and calls
        // toggleStreamerMode, so it gives the requested state only when it is called with the
        // opposite of Filters.isActive(). The remaining toggles are plain flags on the shared
        // config.
        ModuleRegistry.register(new Module("streamer", "Mode streamer",
                "Une touche cache d'un coup tes infos personnelles pour filmer ou streamer. "
                        + "Les MP restent signalés (« 1 MP reçu »), sans nom ni message.",
                Module.Category.AFFICHAGE, () -> Items.ENDER_EYE, true)
                .withIconId(IdleMine.textureFor("streamer"))
                .withSettings(() -> List.of(
                        Module.boolSetting("Mode streamer actif maintenant",
                                Filters::isActive, v -> Filters.toggleStreamerMode()),
                        Module.textSetting(() -> "Touche : " + KeyBindings.describeBinding(KeyBindings.streamerKey) + "."),
                        Module.labelSetting("À cacher"),
                        Module.boolSetting("Argent", () -> ModuleRegistry.config.streamMoney, v -> ModuleRegistry.config.streamMoney = v),
                        Module.boolSetting("Coordonnées (panneau)", () -> ModuleRegistry.config.streamCoords, v -> ModuleRegistry.config.streamCoords = v),
                        Module.boolSettingWithHelp("Coordonnées dans le chat",
                                "Les coordonnées écrites dans les messages du serveur deviennent « ••• ».",
                                () -> ModuleRegistry.config.streamChatCoords, v -> ModuleRegistry.config.streamChatCoords = v),
                        Module.boolSetting("MP (juste « 1 MP reçu »)", () -> ModuleRegistry.config.streamMp, v -> ModuleRegistry.config.streamMp = v),
                        Module.boolSetting("Guilde et points", () -> ModuleRegistry.config.streamGuild, v -> ModuleRegistry.config.streamGuild = v),
                        Module.boolSetting("BlokaMine Idle", () -> ModuleRegistry.config.streamIdle, v -> ModuleRegistry.config.streamIdle = v))));
        // Vote reminder feature. Its enabled state is the one the notification feature's vote
        // toggle changes through ModuleRegistry.setEnabled("vote", …).
        ModuleRegistry.register(new Module("vote", "Rappel de vote",
                "Te prévient à l'écran, avec un son à part, dès que tu peux revoter sur un "
                        + "des deux sites de Zalsato. Voter : hub > Vote.", Module.Category.OUTILS,
                () -> Items.EXPERIENCE_BOTTLE, true)
                .withIconId(IdleMine.textureFor("mod_vote"))
                .withSettings(() -> List.of(
                        Module.boolSetting("Son du rappel", () -> ModuleRegistry.config.voteSound, v -> ModuleRegistry.config.voteSound = v),
                        Module.actionSetting("Ouvrir la page Vote", () -> Minecraft.getInstance().gui.setScreen(QoLScreen.openTab(HubBase.Section.VOTE)))))
                .withRequirements(
                        "Les deux sites de vote de Zalsato, avec ton pseudo déjà rempli : Site 1 (serveur-prive.net, toutes les 1h30) et Site 2 (minecraftservers.org, toutes les 5h30).",
                        "Le compte à rebours démarre quand tu cliques sur « Voter ». Quand tu peux revoter : "
                                + "bandeau à l'écran, son à trois notes et lien cliquable dans le chat. "
                                + "Le rappel revient toutes les 30 min tant que tu n'as pas voté.")
                .addHelp("/qol vote", "Ouvrir la page Vote du hub.")
                .addHelp("/qol vote <1|2>", "Voter sur le site 1 ou 2."));
        // Locked-slot feature. Its text line counts lockedSlots each time it is built: an empty
        // set gives "Aucune case verrouillée.", and three entries give "3 case(s)
        // verrouillée(s).".
        ModuleRegistry.register(new Module("slotlock", "Cases verrouillées",
                "Clic molette sur une case de ton inventaire : l'objet ne peut plus être "
                        + "jeté, déplacé ni vendu par erreur.", Module.Category.OUTILS,
                () -> Items.TRIPWIRE_HOOK, false)
                .withIconId(IdleMine.textureFor("mod_verrou"))
                .withSettings(() -> List.of(
                        Module.textSetting(() -> ModuleRegistry.config.lockedSlots.isEmpty()
                                ? "Aucune case verrouillée."
                                : ModuleRegistry.config.lockedSlots.size() + " case(s) verrouillée(s)."),
                        Module.actionSetting("Tout déverrouiller", () -> {
                            // The locked slots are cleared on the shared config object.
                            ModuleRegistry.config.lockedSlots.clear();
                            // The config is saved right away, so the cleared set is written
                            // without waiting for some other save.
                            ModuleRegistry.config.save();
                        })))
                .withRequirements(
                        "Ouvre ton inventaire (E) et fais un clic molette sur une case : un cadenas "
                                + "apparaît. Refais-le pour l'enlever.",
                        "Le cadenas reste sur la case, pas sur l'objet."));
        // Discord status feature. Its settings supplier uses a block body, because the list length
        // depends on discordHelpShown.
        ModuleRegistry.register(new Module("discord", "Statut Discord",
                "Ton profil Discord affiche « Joue à Zalsato », ta zone et ton temps de jeu, "
                        + "avec un bouton « Jouer sur Zalsato ». Il faut l'appli Discord ouverte sur ton ordinateur.",
                Module.Category.AFFICHAGE, () -> Items.NAME_TAG, false)
                .withIconId(IdleMine.textureFor("discord"))
                .withSettings(() -> {
                    // The List.of result is copied into an ArrayList, because the help lines may
                    // need to be appended below.
                    List<Module.Setting> settings = new ArrayList<>(List.of(
                            Module.textSetting(() -> switch (DiscordPresence.getState()) {
                                // CONNECTED with an empty last message counts as success. Any
                                // non-empty message means Discord answered but refused the status,
                                // and that message is shown after the cross.
                                case CONNECTED -> DiscordPresence.getLastMessage().isEmpty()
                                        ? "✔ Connecté à Discord"
                                        : "✘ Discord a refusé le statut : " + DiscordPresence.getLastMessage();
                                case WAITING -> "✔ Prêt : le statut s'affiche quand tu es sur Zalsato";
                                case NO_DISCORD -> "✘ Discord introuvable : ouvre l'appli Discord (pas la version navigateur)";
                                case NOT_CONFIGURED -> "Bientôt disponible";
                                // Any state not named above, including the startup states, shows
                                // the neutral starting text.
                                default -> "Démarrage…";
                            }),
                            Module.labelSetting("À montrer"),
                            Module.boolSetting("Ma zone (Overworld, Nether…)", () -> ModuleRegistry.config.discordZone, v -> ModuleRegistry.config.discordZone = v),
                            Module.boolSetting("Mon temps de jeu", () -> ModuleRegistry.config.discordTime, v -> ModuleRegistry.config.discordTime = v),
                            Module.boolSettingWithHelp("Ce que je fais", "En train de miner, auto-mine en cours, dans les menus.",
                                    () -> ModuleRegistry.config.discordActivity, v -> ModuleRegistry.config.discordActivity = v),
                            Module.boolSetting("Ma guilde", () -> ModuleRegistry.config.discordGuild, v -> ModuleRegistry.config.discordGuild = v),
                            Module.toggleButton("Ça ne s'affiche pas ?", () -> discordHelpShown,
                                    () -> discordHelpShown = !discordHelpShown)));
                    // When the flag is set, three help lines are appended after the toggle button.
                    // Pressing the button flips the flag, so the next time this supplier runs the
                    // lines appear or disappear.
                    if (discordHelpShown) {
                        settings.add(Module.textSetting(() -> "Dans Discord : Paramètres > Confidentialité "
                                + "de l'activité > active « Partager mon activité »."));
                        settings.add(Module.textSetting(() -> "Avec CurseForge : son activité passe devant. "
                                + "Ferme CurseForge une fois en jeu (le jeu continue) ou coupe son activité Discord."));
                        settings.add(Module.textSetting(() -> "Journal : config/zalsato_qol_discord.log."));
                    }
                    // The list returned holds the status line, the label, four toggles, the
                    // button, and the help lines only when the flag is set.
                    return settings;
                }));
        // Music feature. Its first text line follows MusicDisplay.getState(), then come an action
        // and a key summary, and the "music" panel options come last.
        ModuleRegistry.register(new Module("music", "Musique",
                "Titre, artiste, pochette et boutons de ta musique dans le jeu. "
                        + "Marche avec Spotify, Deezer, YouTube… sans te connecter.",
                Module.Category.AFFICHAGE, () -> Items.JUKEBOX, false)
                .withIconId(IdleMine.textureFor("music"))
                .withWarnings("music")
                .withSettings(() -> concat(List.of(
                        Module.textSetting(() -> switch (MusicDisplay.getState()) {
                            case UNSUPPORTED -> "Pour l'instant, la musique ne marche que sur Windows.";
                            // Playing and paused share one message built from the current title
                            // and the app name.
                            case PLAYING, PAUSED -> "En cours : " + MusicDisplay.title()
                                    + " (" + MusicDisplay.app() + ").";
                            case NOTHING -> "Aucune musique détectée : lance-la dans Spotify, Apple Music, Deezer ou ton navigateur.";
                            case ERROR -> "Lecteur indisponible : " + MusicDisplay.error() + ".";
                            // States that are not listed, such as startup, fall back to the
                            // neutral text.
                            default -> "Démarrage…";
                        }),
                        Module.actionSetting("Ouvrir la page Musique", () -> Minecraft.getInstance().gui.setScreen(QoLScreen.openTab(HubBase.Section.MUSIC))),
                        Module.textSetting(() -> KeyBindings.musicToggleKey.isUnbound()
                                && KeyBindings.musicNextKey.isUnbound() && KeyBindings.musicPrevKey.isUnbound()
                                ? "Touches : à choisir dans Raccourcis."
                                : "Touches : lecture/pause " + KeyBindings.keyLabel(KeyBindings.musicToggleKey)
                                + " · suivant " + KeyBindings.keyLabel(KeyBindings.musicNextKey)
                                + " · précédent " + KeyBindings.keyLabel(KeyBindings.musicPrevKey) + ".")),
                        panelOptions("music")))
                .withRequirements(
                        "Lance ta musique dans ton appli : le panneau montre la pochette et le titre. "
                                + "Pour changer de morceau, ouvre le chat (T) et clique sur ⏮ ⏯ ⏭, "
                                + "ou choisis des touches.",
                        "Windows seulement pour l'instant."));
        // Shulker preview feature. It has no settings, only requirement text explaining where the
        // preview works.
        ModuleRegistry.register(new Module("shulker", "Aperçu des shulkers",
                "Passe ta souris sur une shulker : ses 27 cases s'affichent comme si tu "
                        + "l'ouvrais, avec sa valeur à l'AH.", Module.Category.OUTILS, () -> Items.SHULKER_BOX, true)
                .withIconId(IdleMine.textureFor("mod_shulker"))
                .withRequirements(
                        "Marche dans ton inventaire et les coffres. À l'hôtel des ventes, le serveur "
                                + "n'envoie pas tout le contenu : fais clic droit « Voir le contenu ».",
                        "La valeur à l'AH vient des prix vus par les joueurs du mod (module Prix de l'AH)."));
        // Zoom feature. Magnification runs from 2 to 10 in steps of 1 and is shown with an "x"
        // prefix, so 4 reads "x4".
        ModuleRegistry.register(new Module("zoom", "Zoom", "Touche maintenue pour zoomer, molette pour régler le grossissement.",
                Module.Category.OUTILS, () -> Items.SPYGLASS, true)
                .withIconId(IdleMine.textureFor("mod_zoom"))
                .withSettings(() -> List.of(
                        Module.steppedSetting("Grossissement", 2, 10, 1, () -> ModuleRegistry.config.zoomLevel,
                                v -> ModuleRegistry.config.zoomLevel = v, v -> "x" + v),
                        Module.boolSetting("Zoom progressif", () -> ModuleRegistry.config.zoomSmooth, v -> ModuleRegistry.config.zoomSmooth = v),
                        Module.textSetting(() -> "Touche : " + KeyBindings.describeBinding(KeyBindings.zoomKey) + "."))));
        // Captured once, so every pet setting edits the PetModClient.config object hooked for
        // saving.
        PetConfig petCfg = PetModClient.config;
        // Pet hiding feature. The main toggle shows as on only if the hidden flag is set and at
        // least one pet part is recognised, so with an empty parts list it shows off even when the
        // flag is true.
        ModuleRegistry.register(new Module("pet", "Pet caché",
                "Cache ton pet de ton écran : il reste actif avec son bonus et ne gêne "
                        + "plus tes clics.", Module.Category.OUTILS, () -> Items.BONE, true)
                .withIconId(IdleMine.textureFor("mod_pet"))
                .withSettings(() -> List.of(
                        Module.boolSetting("Cacher mon pet", () -> petCfg.hidden && !petCfg.parts.isEmpty(), v -> {
                            Minecraft mc = Minecraft.getInstance();
                            // The menu is closed only when hiding, not when showing again.
                            // setPetHidden then runs with the chosen state in both cases.
                            if (v) mc.gui.setScreen(null);
                            PetModClient.setPetHidden(mc, v);
                        }),
                        Module.actionSetting("Ce n'est pas le bon pet : rechoisir (regarde-le)", () -> {
                            Minecraft mc = Minecraft.getInstance();
                            // The menu is closed before the selection, so it is made from the
                            // player's view in the world, not with a screen open.
                            mc.gui.setScreen(null);
                            // Only the number of targets selected is kept; it decides which chat
                            // message is sent.
                            int count = PetTracker.selectTargets(mc).size();
                            // The pet module is switched on whether or not a target was found.
                            ModuleRegistry.setEnabled("pet", true);
                            // A count above zero sends the green confirmation; zero sends the red
                            // hint to look at the pet or stand next to it.
                            ModuleRegistry.sendMessage(count > 0
                                    ? Component.literal("✔ Pet retenu et caché.").withStyle(ChatFormatting.GREEN)
                                    : Component.literal("Aucune créature trouvée : regarde ton pet ou mets-toi à côté.")
                                    .withStyle(ChatFormatting.RED));
                        }),
                        Module.boolSetting("Cacher aussi ce qui est posé sur moi", () -> petCfg.hideRiders, v -> petCfg.hideRiders = v),
                        Module.boolSetting("Cacher aussi ce qui porte mon pseudo", () -> petCfg.byName, v -> petCfg.byName = v),
                        Module.steppedSetting("Cacher dans un rayon de", 2, 32, 1, () -> petCfg.radius,
                                v -> petCfg.radius = v, v -> v + " blocs"),
                        Module.textSetting(() -> "Touche : " + KeyBindings.describeBindingByName("key.zalsato_pet.toggle") + "."),
                        Module.textSetting(() -> petCfg.parts.isEmpty()
                                ? "Aucun pet reconnu pour l'instant."
                                : "Pet reconnu (" + petCfg.parts.size() + " partie(s)).")))
                .withRequirements("Sors ton pet, mets-toi à côté et clique « Cacher mon pet » (ou touche H).",
                        "Mauvaise créature cachée ? Regarde ton pet et clique « Ce n'est pas le bon pet ».",
                        "Il n'est caché que de ton côté : pour le serveur il est toujours là, avec son bonus.")
                .addHelp("/mpet choisir", "Retenir et cacher le pet que tu regardes.")
                .addHelp("/mpet liste", "Créatures autour de toi.")
                .addServerHelp("/pet", "Activer / gérer ton pet."));
        // The craft module is looked up after all registrations and given an extra server help
        // entry. That entry comes after the /craft help added at registration, and the null check
        // skips it when no "craft" module is found.
        Module craftModule = ModuleRegistry.find("craft");
        if (craftModule != null) {
            craftModule.addServerHelp("/ec", "Ouvrir ton ender chest (le mod le mémorise).");
        }

        // Phrase courte de chaque fonctionnalité
        setFeatureDescription("hud", "Objectifs de ta pioche, blocs minés et rares trouvés.");
        // Each id is looked up in ModuleRegistry, and an id with no module is skipped without
        // error. These calls therefore have to come after the registrations above to have any
        // effect.
        setFeatureDescription("craft", "Ce qu'il te manque pour les objectifs de ta pioche.");
        setFeatureDescription("autobreak", "Mine à ta place, sans tenir le clic.");
        setFeatureDescription("autowalk", "Avance tout seul. Recule pour arrêter.");
        setFeatureDescription("visee", "Vise un bloc et bloque ta caméra dessus.");
        setFeatureDescription("discord", "« Joue à Zalsato » sur ton profil Discord.");
        setFeatureDescription("invfull", "Te prévient quand il ne reste qu'une case libre.");
        setFeatureDescription("sessions", "L'historique de tes sessions de minage.");
        setFeatureDescription("chat", "Fenêtres de MP, groupes, amis, onglets et alertes.");
        setFeatureDescription("eco", "Argent gagné en minant, à l'AH et aux PNJ.");
        setFeatureDescription("ahprice", "Prix moyen de l'AH au survol d'un objet.");
        setFeatureDescription("quetes", "Les objectifs de tes parchemins de quête à l'écran.");
        setFeatureDescription("coords", "Position, direction et angles de vue.");
        setFeatureDescription("fps", "Nombre d'images par seconde.");
        setFeatureDescription("notify", "Grandes alertes pour les événements importants.");
        setFeatureDescription("notes", "Un panneau de notes à placer sur l'écran.");
        setFeatureDescription("streamer", "Cache tes infos personnelles d'une touche.");
        setFeatureDescription("shulker", "Le contenu et la valeur d'une shulker au survol.");
        // Like every id here, "orenames" and "invsort" get a description only if a module with
        // that id is registered when this runs.
        setFeatureDescription("orenames", "Le nom du minerai rare que tu vises, sans te fier aux couleurs.");
        setFeatureDescription("invsort", "Boutons « Trier » et « Ranger » dans ton inventaire et tes coffres.");
        setFeatureDescription("slotlock", "Clic molette sur une case : l'objet ne peut plus être jeté ni vendu.");
        setFeatureDescription("zoom", "Zoom en maintenant une touche, molette pour régler.");
        setFeatureDescription("sellconfirm", "Demande une confirmation avant chaque /sellall.");
        setFeatureDescription("music", "Ta musique à l'écran : pochette, titre, pause et suivant.");
        setFeatureDescription("vote", "Rappel à l'écran et son quand tu peux revoter.");
        setFeatureDescription("pet", "Cache ton pet de ton écran : il reste actif.");

        // Les panneaux HUD
        registerPanels();
    }

    /** Donne à une fonctionnalité sa phrase d'explication (affichée dans le menu). */
    private static void setFeatureDescription(String id, String text) {
        // find returns null for an unknown id; the check below turns that case into doing nothing.
        Module module = ModuleRegistry.find(id);
        if (module != null) {
            // customDescription is set directly on the module, so a later call with the same id
            // replaces the text.
            module.customDescription = text;
        }
    }

    /** Crée les panneaux HUD. */
    private static void registerPanels() {
        // The first argument of each InfoPanel is the id that panelOptions uses with
        // HudManager.isVisible and layoutOf. The music panel takes its default layout and its
        // lines from MusicHud.
        HudManager.register(new InfoPanel("music", "Musique", "music",
                MusicHud.defaultLayout(), MusicHud::buildLines));
        // The auto-control panel takes both its layout and its status lines from AutoControl. It
        // has no panelOptions list in the modules above.
        HudManager.register(new InfoPanel("auto", "Casser / avancer / touches bloquées", "auto",
                AutoControl.panelLayout(), AutoControl::buildStatusLines));
        // The coordinates panel gets a fixed starting layout, and HudInfo supplies its lines.
        HudManager.register(new InfoPanel("coords", "Coordonnées", "coords",
                new QolConfig.PanelLayout(true, 1f, 120, 0, 1, 4, 30), HudInfo::coordinateLines));
        // The FPS panel is built the same way, with a different fixed layout and
        // HudInfo::fpsLines.
        HudManager.register(new InfoPanel("fps", "FPS", "fps",
                new QolConfig.PanelLayout(true, 1f, 100, 1, 1, 4, 4), HudInfo::fpsLines));
        // The notification panel is held in a variable instead of being registered at once,
        // because several fields must be set on it first. Its id "notifgrand" is the one the
        // notification module's panel options use.
        InfoPanel notifPanel = new InfoPanel("notifgrand", "Notifications", "notify",
                new QolConfig.PanelLayout(true, 1f, 0, 2, 0, 0, 100), Notifications::hudLines);
        // These fields are set after construction: the notification panel gets no background, and
        // its position, fade and drawing come from the Notifications methods.
        notifPanel.noBackground = true;
        notifPanel.yOffsetSupplier = Notifications::slideOffset;
        notifPanel.alphaSupplier = Notifications::alpha;
        notifPanel.painter = Notifications::render;
        // The panel is registered only after every field has been set, so HudManager receives it
        // already complete.
        HudManager.register(notifPanel);
        HudManager.register(new InfoPanel("notes", "Pense-bête", "notes",
                new QolConfig.PanelLayout(true, 1f, 120, 1, 2, 4, 0), on -> {
            List<InfoPanel.Line> lines = new ArrayList<>();
            // A gold title line always comes first, so the panel has one line even when there are
            // no notes.
            lines.add(InfoPanel.Line.of(Component.literal("📝 Pense-bête").withStyle(ChatFormatting.GOLD)));
            // The notes are read on every call, so edits made in NoteScreen show up the next time
            // the lines are built.
            for (String text : ModuleRegistry.config.notes) {
                // A blank note becomes a single space, so it keeps an empty row without a bullet.
                // For example, the notes "pioche" and "" give the title, then "• pioche", then "
                // ".
                lines.add(InfoPanel.Line.of(Component
                        .literal(text.isBlank() ? " " : "• " + text).withStyle(ChatFormatting.WHITE)));
            }
            // The list returned holds the title plus one line per note, in the order the notes are
            // stored.
            return lines;
        }));
    }
}
