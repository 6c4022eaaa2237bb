/*
 * Supplies the content and read state of the hub's news page, and sends a one-time chat notice
 * after an update. Three static lists hold the text: the major release with structured entries,
 * the later releases also structured, and older releases kept as raw lines. buildChangelog joins
 * them into one list of Release records and turns each raw line into an entry with a title. The
 * state lives in two fields of ModuleRegistry.config, seenChangelog and announcedChangelog, which
 * are compared with the version from ModInfo and saved after each change. markChangelogSeen writes
 * the first field, and announceNewVersion reads both, so marking the page seen also stops the
 * notice.
 */
package fr.zalsato.qol;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * État de la page Nouveautés du hub : contenu des versions, nouveautés vues
 * et annonce dans le chat.
 */
public final class NewsState {



    /** Bilan de la grande refonte ; une version vide prend celle du mod. */
    private static final Release currentRelease = new Release("2.0.0", "04/11/2026",
            "La grande refonte : tous les modules revus, plus simples et plus beaux.",
            List.of(
                    new ChangeEntry("w_iepdalex", "BlokaMine Idle",
                            "Saison 3 : tout nouvel écran dessiné, 15 mineurs, 4 améliorations par mineur, Héritage et badge Vétéran."),
                    new ChangeEntry("mod_lumineux", "BlackInPack V.1",
                            "Nouveau pack intégré au mod : blocs communs dans l'ombre, minerais rares qui brillent de leur couleur et éclairent autour d'eux."),
                    new ChangeEntry("mod_particules", "Particules",
                            "Nouveau : plus de morceaux de bloc quand tu mines, pour mieux voir et gagner des FPS. Idée de Caillou42."),
                    new ChangeEntry("mod_macros", "Macros",
                            "Nouveau : une touche du clavier envoie une commande ou un message. Idée de Ombrelune."),
                    new ChangeEntry("logo", "Plusieurs appareils",
                            "Ajoute un appareil avec un code (12 h) : ta partie BlokaMine Idle et ta collection TCG te suivent."),
                    new ChangeEntry("mod_tcg", "Extension TCG",
                            "200 nouvelles cartes : pioches de Zalsato, effets, tableaux, variantes de créatures, lieux (bonus en duel) et série de Noël."),
                    new ChangeEntry("trophy", "Défi de la communauté",
                            "Objectif ajusté chaque semaine ; podium : 4, 3 et 2 packs dorés, 1 pour chaque participant."),
                    new ChangeEntry("mod_tcg", "Zalsato TCG",
                            "Série 11 Novembre (10 cartes), demandes d'achat au Marché, fusion qui garde ta carte, deck auto selon la règle de la semaine."),
                    new ChangeEntry("mod_tcg", "Zalsato TCG",
                            "Collection, vitrine, quêtes, profil et classements refaits ; pioche miracle mise en avant ; points de saison équitables."),
                    new ChangeEntry("mod_clics", "Clics inversés",
                            "Nouveau : une touche échange le clic gauche et le clic droit. Idée de Ferrotin."),
                    new ChangeEntry("heart", "Soutien",
                            "Un bouton « ❤ Soutenir » (Ko-fi) en haut du menu : le mod reste gratuit, sans avantage pour les donateurs."),
                    new ChangeEntry("armistice", "11 Novembre",
                            "Thème du Bleuet de France, la Marseillaise et une minute de silence à 11 h."),
                    new ChangeEntry("notify", "Notifications",
                            "En grand au centre de l'écran, sans fond, et plus de doublon dans le chat."),
                    new ChangeEntry("automine", "Auto-mine",
                            "4 modes au choix (Serpentin, Spirale, Gauche-droit, Dauphin), réglés chacun à part."),
                    new ChangeEntry("mod_ahprix", "Prix de l'AH",
                            "Prix de tous les joueurs du mod, avec la tendance et la courbe sur 7 jours."),
                    new ChangeEntry("chat", "Chat & MP",
                            "Ctrl+F dans les MP, Ne pas déranger, fenêtres qui se ferment seules, onglet Guilde relié au /gc du serveur."),
                    new ChangeEntry("logo", "Hub",
                            "Favoris, une icône par module et un menu rangé : Classements, Infos, Jeux, Outils."),
                    new ChangeEntry("pickaxe", "Objectif de pioche",
                            "Ta pioche en grand et une case par objectif ; version dorée au dernier."),
                    new ChangeEntry("star", "Minerai rare trouvé",
                            "Grand symbole de la rareté, sa chance et un son selon la rareté."),
                    new ChangeEntry("torro", "Torro's",
                            "L'ancien « Casser sans clic » : continue même avec un menu ouvert."),
                    new ChangeEntry("avancer", "Avancer seul",
                            "S'arrête seulement devant un vide, si tu recules ou avec la touche."),
                    new ChangeEntry("visee", "Visée bloquée",
                            "Se bloque pile en face du bloc visé et suit la rangée."),
                    new ChangeEntry("invplein", "Inventaire plein",
                            "Alerte en grand quand il ne reste qu'une case libre."),
                    new ChangeEntry("frag", "Calculateur",
                            "Toutes les recettes incluses, blocs d'or et de Netherite comptés, panneau avec ta progression."),
                    new ChangeEntry("mod_quetes", "Quêtes", "Nouveau panneau aux couleurs de la rareté de chaque quête."),
                    new ChangeEntry("mod_argent", "Argent", "Panneau refait et ton record de gains à l'heure."),
                    new ChangeEntry("mod_vente", "Confirmer /sellall",
                            "Prévient si des objets rares partent, et « Ne plus demander 10 min »."),
                    new ChangeEntry("music", "Musique", "Plus de programme externe : fini les alertes d'antivirus."),
                    new ChangeEntry("streamer", "Mode streamer",
                            "Tu choisis ce qui est caché ; les MP deviennent un simple compteur."),
                    new ChangeEntry("discord", "Statut Discord", "État clair et choix de ce qui est montré sur ton profil."),
                    new ChangeEntry("mod_shulker", "Aperçu des shulkers", "Grille plus nette et valeur du contenu à l'AH."),
                    new ChangeEntry("mod_tri", "Tri de l'inventaire", "Nouveau bouton « Ranger » dans les coffres."),
                    new ChangeEntry("mod_pet", "Pet caché", "Les décos du spawn ne disparaissent plus."),
                    new ChangeEntry("mod_vote", "Rappel de vote", "Toutes les 30 min, et le bon compte à rebours du site 2 (24 h)."),
                    new ChangeEntry("mod_daltonien", "Daltonien", "Plus simple : le nom du minerai seul, en couleur."),
                    new ChangeEntry("sessions", "Sessions", "Session en cours en tuiles, meilleure session en or, 50 gardées."),
                    new ChangeEntry("star", "Prestige", "L'onglet Progression devient Prestige, une barre par condition."),
                    new ChangeEntry("guilde", "Guilde", "Podium du top 3 et ta place toujours visible."),
                    new ChangeEntry("trophy", "Stats globales", "Tendances sur 7 jours, prévision du défi, Top du jour et guildes du jour."),
                    new ChangeEntry("mod_vote", "Onglet Vote", "Deux grandes cartes avec le compte à rebours et un gros bouton."),
                    new ChangeEntry("scroll", "Commandes", "Rangées par catégorie, avec filtres et favoris ★."),
                    new ChangeEntry("lock", "Raccourcis", "Change tes touches directement dans le hub."),
                    new ChangeEntry("museum", "Wiki", "Chapitres avec icônes, IP et liens à copier en un clic."),
                    new ChangeEntry("palette", "Packs de textures", "Aperçu des minerais du pack et badge « Actif »."),
                    new ChangeEntry("logo", "Réglages",
                            "Rangés en sections ; les mises à jour sont toujours vérifiées."),
                    new ChangeEntry("trophy", "BlokaMine Idle, TCG, Stats", "Réglés directement dans leur onglet."),
                    new ChangeEntry("star", "Retiré",
                            "Sprint & accroupi bloqués (déjà dans Minecraft) et l'onglet Classement (dans Stats globales).")));

    /** Versions publiées après la grande refonte, de la plus récente à la plus ancienne. */
    private static final List<Release> recentReleases = List.of(
            new Release("2.1.16", "16/11/2026", "Recharge auto, classement de l'argent pour tous.", List.of(
                    new ChangeEntry("mod_refill", "Recharge auto",
                            "Demandée par les joueurs : quand la pile que tu tiens se vide, le même objet de ton inventaire revient tout seul dans ta main (module à activer dans Outils)."),
                    new ChangeEntry("trophy", "Classement de l'argent",
                            "Quand tu ouvres le /baltop, ton mod aide à tenir à jour le classement de l'argent du site de la communauté (désactivable dans Stats globales)."),
                    new ChangeEntry("logo", "BlackInPack",
                            "Les blocs d'or, de diamant et les autres blocs de minerai (bruts compris) ont la même texture que le reste : seuls les minerais rares ressortent."))),
            new Release("2.1.5", "13/11/2026", "Rapport d'erreurs.", List.of(
                    new ChangeEntry("logo", "Réglages",
                            "Un souci avec le mod ? « Copier le rapport d'erreurs » (Réglages du hub) puis colle-le sur Discord ou dans « Avis & bugs » : Orfevre saura tout de suite ce qui s'est passé."),
                    new ChangeEntry("logo", "Fiabilité",
                            "Les erreurs du mod sont notées dans le journal du jeu au lieu de passer inaperçues : les bugs seront trouvés et corrigés plus vite."))),
            new Release("2.1.3", "13/11/2026", "Menu du mod plus solide.", List.of(
                    new ChangeEntry("logo", "Menu du mod",
                            "Le menu a été réorganisé en coulisses : rien ne change pour toi, mais les prochaines nouveautés (Noël, Saison 4) arriveront plus vite et avec moins de bugs."))),
            new Release("2.1.2", "10/11/2026", "Classement BlokaMine plus juste.", List.of(
                    new ChangeEntry("trophy", "BlokaMine Idle",
                            "Le classement repère les parties impossibles : ta partie est protégée par une empreinte, et un rang suspect est vérifié avant d'être affiché."))),
            new Release("2.0.9", "10/11/2026", "Sauvegardes plus sûres.", List.of(
                    new ChangeEntry("w_iepdalex", "BlokaMine Idle",
                            "Ta partie ne peut plus s'abîmer en cas de crash ou de coupure, et deux copies de secours sont gardées sur ton PC."),
                    new ChangeEntry("logo", "Réglages",
                            "Tous les fichiers de réglages du mod sont écrits de façon sûre."))),
            new Release("2.0.8", "10/11/2026", "Connexion au site plus sûre.", List.of(
                    new ChangeEntry("lock", "Connexion au site",
                            "Ton compte est prouvé par ton jeu lui-même : fini les blocages « déjà lié à un autre appareil » et les erreurs Mojang, et personne ne peut prendre ton compte."))),
            new Release("2.0.7", "08/11/2026", "BlackInPack V.2.", List.of(
                    new ChangeEntry("mod_lumineux", "BlackInPack V.2",
                            "Nouvelles couleurs : le Void en rouge sang et l'Astrallyth en orange cuivré, pour ne plus les confondre avec la Nébullyth et le Primordial."))),
            new Release("2.0.3", "05/11/2026", "Correctif.", List.of(
                    new ChangeEntry("lock", "Plusieurs appareils",
                            "Le code reçu (8 chiffres) peut enfin être tapé en entier dans les réglages."))),
            new Release("2.0.2", "04/11/2026", "Correctif.", List.of(
                    new ChangeEntry("lock", "Connexion au site",
                            "Plus de blocage « compte déjà lié à un autre appareil » après une nouvelle saison.")))
    );

    /** Notes des anciennes versions, de la plus récente à la plus ancienne. */
    public static final List<ReleaseNotes> releaseHistory = List.of(
            new ReleaseNotes("1.9.0", "26/10/2026", List.of(
                    "Nouveau : Stats globales (hub > Stats globales). Les chiffres de tous les joueurs du mod : blocs minés, heures de jeu, argent total, argent miné, points de guilde, BlokaMine Idle et Zalsato TCG.",
                    "Défi de la communauté : un objectif de blocs à atteindre tous ensemble chaque semaine (au moins 250 millions). S'il est atteint, chaque joueur qui a miné au moins 10 000 blocs gagne un pack doré Zalsato TCG (5 cartes Rare ou mieux, dont une Légendaire ou mieux). Barre du défi possible dans le HUD.",
                    "Joueur du jour, records de la communauté, heures de pointe, graphiques des 7 derniers jours, et ta carte : ta place, ta part du défi, tes records et tes 30 derniers jours.",
                    "Ton solde n'est jamais affiché : seul le total de tous les joueurs l'est, et tu peux refuser de le partager (réglage du module Stats globales).",
                    "BlokaMine Idle : 4 nouveaux défis (Sans familiers, Boss enragés, Roche maudite, Marathon), chacun avec un bonus pour toujours.",
                    "BlokaMine Idle : le chat noir apparaît dans tes familiers et se monte avec des gemmes (+1 % de critiques et +2 % de gemmes par niveau, 15 niveaux).",
                    "Boutique d'Halloween : Faux de la Faucheuse (coups ×3), Chaudron ensorcelé (gemmes ×3), Lanterne citrouille (filons ×3), Sac de gemmes, et le style exclusif « Faucheuse » ☠.",
                    "Nouveau jeu : Zalsato TCG (hub > Zalsato TCG). Collectionne plus de 1 600 cartes : blocs, objets, créatures de Minecraft, minerais, lingots et fragments de Zalsato… et une carte introuvable du créateur.",
                    "Chaque carte existe en 8 raretés (Commune, Rare, Épique, Légendaire, Mythique, Astral, Void, Primordial) et en variantes Full Art et Secrète dorée : plus de 38 000 exemplaires différents à collectionner.",
                    "Un pack de 5 cartes tirées au hasard toutes les 10 minutes de jeu sur Zalsato et tous les 50 000 blocs minés (10 packs en attente au plus). Pack doré toutes les 10 ouvertures, Légendaire garantie au plus tard au 40ᵉ pack.",
                    "Ouverture animée : déchire le haut du pack en glissant la souris le long des pointillés, puis les cartes se retournent en 3D, suspense et effets spéciaux (rayons, éclats, flash, onde arc-en-ciel) pour les grandes raretés, avec des sons faits pour le jeu.",
                    "Cartes illustrées : fond du monde (Overworld, Nether, End, Heavens), numéro, vraies infos du jeu (dureté, durabilité, vie…). Les créatures s'affichent en 3D.",
                    "Échanges entre joueurs : onglet Joueurs (joueurs en ligne, leur vitrine et leur collection), propose jusqu'à 3 cartes contre 3 des siennes. Tes cartes sont mises de côté jusqu'à sa réponse (48 h), puis reviennent si l'échange n'a pas lieu. Notification à l'écran quand on te propose un échange.",
                    "Vitrine : choisis 3 cartes que les autres joueurs voient sur ton profil.",
                    "Écran d'échange : ta collection et la sienne côte à côte, clique sur une carte pour l'ajouter. Recherche par nom, et un « ! » vert (filtre « Qui te manquent ») sur ses cartes que tu n'as pas. Notification à l'écran quand ton échange est accepté ou refusé.",
                    "Aperçu des shulkers : une grille montre les 27 cases au survol, comme si tu ouvrais la shulker (réglage : grille, liste ou les deux). À l'hôtel des ventes, le serveur n'envoie pas le contenu : clic droit « Voir le contenu ».",
                    "BlokaMine Idle : dans les défis, l'objectif (profondeur à atteindre) est toujours visible.",
                    "Album par collection avec filtres (possédées, manquantes, Full Art, dorées), recyclage des doublons en poussière, fabrication de la carte de ton choix, et notification à l'écran quand un pack arrive.",
                    "Pioche miracle : pioche une carte au hasard dans un pack que vient d'ouvrir un autre joueur (ses 5 cartes sont retournées et mélangées, tu choisis). 1 énergie par pioche, 1 énergie toutes les 4 h, 3 au plus.",
                    "Classements TCG : cartes découvertes, cartes complètes, variantes, valeur de la collection et Primordiales.",
                    "Annonce à l'écran quand un joueur tire une très grande carte.",
                    "Échanges : 20 par jour au plus, et l'historique a maintenant son propre onglet.",
                    "Arène : prépare un deck de 5 cartes et combats le deck d'un joueur tiré au hasard (même hors ligne, jamais le même avant 4 h, 15 duels par jour). 5 manches carte contre carte, chacune sur un terrain tiré au hasard (Mine profonde, Arène, Forteresse du Nether…), et les mondes s'affrontent (Overworld > Nether > End > Heavens > Overworld). Trophées, poussière à gagner, aucune carte perdue.",
                    "Bras de fer : une règle spéciale de duel qui change chaque semaine (Tous Communs, Monde à l'envers, Le plus faible gagne, Chaos…).",
                    "Quêtes du jour : 3 petites missions par jour qui rapportent de la poussière, et un pack bonus quand les 3 sont faites.",
                    "Saison du mois : des points pour tout ce que tu fais dans le jeu, un classement qui repart à zéro chaque mois avec son podium, et un dos de cartes unique pour le top 10.",
                    "Zalsato TCG réorganisé en 5 sections : Cartes, Arène, Marché, Joueurs et Progression.",
                    "Marché : vends tes cartes contre des jetons, à prix fixe (3 jours) ou aux enchères (24 h), et achète celles des autres joueurs. Prix moyen des 30 derniers jours, courbe des ventes, « bonne affaire » ou « cher » sur chaque annonce, cartes les plus échangées et les plus chères de la semaine.",
                    "Jetons : gagnés avec les quêtes du jour, les duels, le premier pack du jour, tes ventes et la fin de saison (top 10). Notification à l'écran quand ta carte est vendue ou que ton enchère est dépassée, même si tu étais hors ligne.",
                    "Profil : 22 succès à débloquer, 12 dos de cartes (Minerai, Nether, End, Heavens, Bestiaire, Primordial, Dorée, Marchand, Champion, Mineur de fond, Créateur doré…) et des titres visibles par les autres joueurs.",
                    "Fusion : 5 exemplaires identiques donnent 1 exemplaire de la rareté au-dessus (jusqu'à Void)."
            )),
            new ReleaseNotes("1.8.18", "26/10/2026", List.of(
                    "Nouveau : Guilde & top blocs, actif pour tous les joueurs du mod sur Zalsato. Tes blocs minés (zone de ta pioche comprise) et les points de guilde que tu rapportes sont comptés chaque jour et chaque semaine.",
                    "Hub > Guilde : tes points du jour et de la semaine, top des joueurs, top des guildes et classement des membres de ta guilde. Les achats avec tes points ne t'enlèvent rien.",
                    "Pour entrer dans le top des guildes : tape /guild puis ouvre le menu « Membres » une fois, le mod reconnaît alors ta guilde.",
                    "Hub > Classement : top des blocs minés du jour et de la semaine sur tout le serveur, avec ta place et ta meilleure journée.",
                    "Historique de tes 7 derniers jours, petit panneau dans le HUD (blocs et points du jour avec ta place, avec la bannière du serveur) et message quand tu montes dans le top 10. Panneau réglable : affiché ou non, taille, opacité.",
                    "BlokaMine Idle : barre « Prochain éclat » dans l'Atelier (pépites qu'il reste à gagner et temps estimé). Le premier éclat arrive avant 1 T : les textes l'expliquent maintenant, avec le détail dans l'aide (?).",
                    "Classements : l'état de l'envoi de ton rang est toujours affiché (dernier envoi, ou l'erreur exacte et comment la régler, par exemple après un changement d'instance).",
                    "Hub : le menu de gauche est rangé en groupes (Modules, Infos, Jeux & classements, Outils, Réglages) que tu peux replier avec la flèche."
            )),
            new ReleaseNotes("1.8.13", "26/10/2026", List.of(
                    "BlokaMine Idle ne se joue plus que sur le serveur Zalsato : en solo, en LAN ou sur un autre serveur, la partie est en pause (rien ne se gagne, rien ne s'achète, pas de gains hors ligne). Elle reprend dès que tu te connectes à Zalsato.",
                    "BlokaMine Idle : deux nouveaux onglets dans le classement, Prestiges (prestiges faits depuis le début, toutes ascensions comprises) et Ascensions, pour séparer chaque classement.",
                    "BlokaMine Idle : les anciennes versions du mod (1.8.2 et avant) ne comptent plus dans le classement. Mets le mod à jour pour y revenir.",
                    "Auto-mine : la reprise après une pause remarche, même si tu as un peu reculé ou glissé (il suffit d'être dans l'allée en cours).",
                    "Auto-mine : nouvelle touche « Auto-mine : pause / reprendre » à attribuer dans Options > Commandes. Elle ne fait que mettre en pause et reprendre, sans lancer de nouvelle allée par erreur."
            )),
            new ReleaseNotes("1.8.2", "25/10/2026", List.of(
                    "Nouveau module Auto-mine : creuse en serpentin (allée droite, décalage sur le côté de la largeur de ta pioche, demi-tour), caméra qui tourne en douceur comme une main sur la souris. Pause / reprise au bloc près. À lancer en restant devant ton écran.",
                    "Nouveau module Daltonien : le nom exact du minerai rare que tu vises s'écrit à l'écran (Légendaire, Mythique, Astral, Void…), sans te fier aux couleurs.",
                    "Nouveau mini-jeu BlokaMine Idle (hub > BlokaMine Idle) : embauche des mineurs, ouvre le Nether, l'End, le Heavens et le Néant, descends en profondeur et bats un boss toutes les 10 profondeurs. Tes vrais blocs minés font aussi avancer ta mine, et tes mineurs travaillent même jeu fermé.",
                    "BlokaMine Idle : compétences, filons brillants à cliquer, et cristaux qui apparaissent parfois dans ton tunnel quand tu mines (seulement sur ton écran, passe dessus pour les ramasser).",
                    "BlokaMine Idle : 3 quêtes par jour avec série, coffres, familiers, défis, boutique, musée de tes vrais minerais rares, styles de badge et plus de 130 succès (dont des secrets).",
                    "BlokaMine Idle : prestiges et arbre de l'Atelier, ascensions et Constellation, singularités. Classements (rang, profondeur, boss, succès, semaine) et badge devant les pseudos dans le chat et le Tab (option : seuls ton pseudo et ton rang sont partagés).",
                    "BlokaMine Idle : toutes les parties de la Mine idle repartent de zéro pour que tout le monde soit à égalité. Endurance sous le bouton « Miner » (pas d'auto-clic).",
                    "BlokaMine Idle · Halloween (29 octobre → 30 novembre) : le Roi Citrouille apparaît parfois à la place des boss, et une boutique de bonbons (potion, coffre, appât, style Spectre et chat noir exclusifs).",
                    "Thème Halloween : disponible jusqu'au 30 novembre.",
                    "Quêtes du mod : la commande devient /qol quetes (/quetes est celle du serveur).",
                    "Nouveau : tri de l'inventaire et des coffres (bouton « Trier » : par type, A → Z, quantité ou rareté), au clic du joueur. Idée de Granitor, merci à lui !",
                    "Mises à jour : le mod te prévient en jeu avec un lien vers le site du mod ; il ne télécharge et n'installe plus rien tout seul. Le code du mod est relu par le staff de Zalsato.",
                    "Hub : bulles d'aide sur plusieurs lignes, textes trop longs coupés proprement, et BlokaMine Idle juste après Nouveautés."
            )),
            new ReleaseNotes("1.5.12", "24/10/2026", List.of(
                    "Nouveau site du mod : site-du-mod.example (l'ancienne adresse renvoie dessus). Rien à faire de ton côté : les mises à jour continuent d'arriver en jeu."
            )),
            new ReleaseNotes("1.5.11", "24/10/2026", List.of(
                    "Pet caché : les PNJ et les décors du hub ne disparaissent plus quand tu t'en approches. Seul ce qui te suit vraiment (ton pet) est caché."
            )),
            new ReleaseNotes("1.5.8", "24/10/2026", List.of(
                    "Visée « Centré tout droit » : ne saute plus d'une rangée à l'autre quand tu voles (/fly).",
                    "Wiki du serveur : si le site du wiki refuse le mod, une copie de secours est utilisée, et la raison s'affiche en bas de la page."
            )),
            new ReleaseNotes("1.5.6", "23/10/2026", List.of(
                    "Thèmes animés pour chaque zone : Overworld (feuilles, papillons, lucioles), Nether (braises, lave, ghast), End (étoiles, particules, dragon) et Heavens (nuages, étincelles, plume), chacun avec son son à l'ouverture du hub. Option « Thème selon la zone » dans Réglages.",
                    "Profils du HUD par zone : le HUD change tout seul de profil en entrant dans l'Overworld, le Nether, l'End ou le Heavens.",
                    "Nouvel onglet Progression : ce qu'il te manque pour ton prochain prestige (argent, XP, pioche, lingots ou fragments) et pour le prochain palier de ta pioche.",
                    "Calculateur : temps restant estimé pour ton objectif, à ton rythme de minage. Il gère aussi l'End et le Heavens (Astrallyth, Nébullyth et les recettes vues dans /minerais).",
                    "Calculateur activé pour tout le monde : le plan s'affiche dans /craft, et un onglet Calculateur arrive dans le hub.",
                    "Nouveau module Cases verrouillées : clic molette sur une case de ton inventaire pour ne plus jamais jeter ta pioche (Q, /trash, déplacement).",
                    "Nouvel onglet « Où est mon objet ? » : cherche un objet dans ton inventaire, tes shulkers et ton ender chest.",
                    "Sessions : courbe des blocs par heure et de l'argent par heure, pour la session en cours et les sessions enregistrées.",
                    "Nouvel onglet Packs de textures : le pack V.2 de Texturo88, sa version avec un Ancestral bien distinct du Mythique, et une édition Halloween, installés et activés en un clic.",
                    "Pet caché : un bouton « Cacher mon pet » (ou touche H) suffit, le mod reconnaît ton pet tout seul. Plus besoin de /mpet.",
                    "Nouveau module Statut Discord : « Joue à Zalsato » sur ton profil Discord, avec ta zone."
            )),
            new ReleaseNotes("1.4.1", "22/10/2026", List.of(
                    "Thème Halloween : citrouilles, toiles d'araignée, chauves-souris, fantôme, brume et son spécial à l'ouverture du hub. Activé tout seul du 29 octobre au 2 novembre, ou au choix dans Réglages pendant le mois d'octobre (/qol halloween on|off).",
                    "Musique : la pochette de l'album s'affiche, et seule la pochette en cours est gardée sur ton PC.",
                    "Musique : taille et opacité du panneau réglables dans la page Musique et dans l'éditeur du HUD (touche J, qui marche maintenant même si le panneau de minage est coupé).",
                    "Vote : rappel de voter depuis le hub (/hub). En votant depuis un serveur de minage, le serveur ne donne pas les clés.",
                    "Calculateur : dans /craft, le plan s'affiche à côté de la table, même si le panneau du HUD est masqué.",
                    "Le message « … pour ouvrir le hub » affiche ta touche, et les noms des touches sont en français."
            )),
            new ReleaseNotes("1.3.0", "22/10/2026", List.of(
                    "Nouveau module Musique : ta musique (Spotify, Apple Music, Deezer, YouTube…) dans le jeu, avec la pochette, le titre et les boutons précédent / pause / suivant. Sans connexion à un compte. Windows seulement pour l'instant.",
                    "Nouvelle page Musique dans le hub, avec un mode d'emploi.",
                    "Le message « Zalsato QoL est passé en … » ne s'affiche plus qu'une fois par version, et plus à chaque changement de monde.",
                    "Le rappel de vote ne se relance plus à chaque changement de monde.",
                    "Site du mod : nouveau logo et couleurs de Zalsato."
            )),
            new ReleaseNotes("1.2.6", "22/10/2026", List.of(
                    "Visée « Centré tout droit » : la visée reste sur la rangée du milieu quelle que soit la distance du mur, et se recentre doucement sur la colonne. Fini le minage qui glisse en bas ou en haut en avançant seul."
            )),
            new ReleaseNotes("1.2.5", "22/10/2026", List.of(
                    "Visée bloquée : par défaut, la vue reste exactement où tu regardes en l'activant (mode « Vue actuelle »). Le mode « Centré tout droit » se choisit dans le module.",
                    "Visée « Centré tout droit » : la visée suit le bloc du milieu même quand tu mines plus vite que tu n'avances (elle ne glisse plus vers la rangée du bas).",
                    "/sellall : un message confirme que la commande est bien envoyée au serveur."
            )),
            new ReleaseNotes("1.2.4", "22/10/2026", List.of(
                    "Casser sans clic / avancer seul : plus de « Casse » au-dessus de la barre d'expérience. Seule une pause (menu ouvert, fenêtre inactive…) s'y affiche. Réactivable dans les réglages du module."
            )),
            new ReleaseNotes("1.2.3", "22/10/2026", List.of(
                    "Calculateur : les lingots de Netherite normaux de Minecraft (sans rareté) ne comptent plus. Les débris de Netherite, eux, comptent toujours."
            )),
            new ReleaseNotes("1.2.2", "22/10/2026", List.of(
                    "Calculateur : les débris de Netherite comptent de nouveau dans les objectifs de pioche (ils restaient bloqués en 1.2.1).",
                    "Nouveau module « Confirmation de /sellall » : une confirmation dans le chat, avec ce qui sera vendu, avant chaque /sellall.",
                    "Nouvel onglet « Avis & bugs » dans le hub, tout en bas : signaler un bug, proposer une idée ou donner son avis en deux clics.",
                    "L'onglet Nouveautés passe en premier dans la colonne Aide & outils."
            )),
            new ReleaseNotes("1.2.1", "22/10/2026", List.of(
                    "Calculateur : la Netherite normale de Minecraft n'est plus comptée (annulé en 1.2.2)."
            )),
            new ReleaseNotes("1.2.0", "22/10/2026", List.of(
                    "Nouvelle page Vote : les deux sites de vote en un clic avec ton pseudo déjà rempli, et le temps restant avant de revoter.",
                    "Rappel à l'écran, avec un son à part, dès que tu peux revoter (répétition réglable).",
                    "Bouton « Récupérer mes votes » (/vote-claim).",
                    "Donner son avis sans quitter le jeu : hub > Réglages > Donner mon avis, ou /qol avis.",
                    "Page Nouveautés : tout ce qui change à chaque version.",
                    "/qolcraft objets : liste ce que le calculateur compte dans ton inventaire (pour signaler un objet mal compté)."
            )),
            new ReleaseNotes("1.1.0", "22/10/2026", List.of(
                    "Mises à jour proposées en jeu : un clic sur « Installer », la nouvelle version s'installe quand tu fermes le jeu.",
                    "Site du mod : ancien-site.example (téléchargement, avis et bugs).",
                    "Badge ◈ devant les messages des joueurs qui ont le mod.",
                    "La zone (Overworld, Nether, End, Heavens) est reconnue tout de suite, même sans casser de bloc.",
                    "Le chat est activé d'office pour les nouveaux joueurs."
            )),
            new ReleaseNotes("1.0.2", "22/10/2026", List.of(
                    "Le message « Maj droite pour ouvrir le hub » ne s'affiche plus qu'une fois en arrivant sur le serveur, jusqu'à l'ouverture du hub.",
                    "Tes modules activés restent activés d'une version à l'autre."
            )),
            new ReleaseNotes("1.0.1", "21/10/2026", List.of(
                    "Hub plus lisible : boutons colorés nets, cartes des modules sans texte coupé.",
                    "Un module s'active directement avec l'interrupteur de sa carte.",
                    "Tous les modules sont désactivés au départ : tu choisis ceux que tu veux.",
                    "Confirmation avant d'effacer des données (prix de l'AH, session, historique).",
                    "Commandes du serveur en premier dans la page Commandes ; raccourcis en français.",
                    "Amis et groupes : seulement avec des joueurs qui ont le mod, rien n'est envoyé aux autres.",
                    "Calculateur : un bloc d'or compte pour 9 lingots d'or."
            )),
            new ReleaseNotes("1.0.0", "21/10/2026", List.of(
                    "Première version : HUD, Chat, Eco, Inventaire plein, Calculateur, Quêtes, Visée et Pet réunis en un seul mod, avec le hub.",
                    "Nouveaux modules : coordonnées, FPS, notifications, pense-bête, mode streamer, zoom, sprint et accroupi bloqués, aperçu des shulkers, prix de l'AH, historique des sessions, wiki du serveur."
            ))
    );

    /**
     * The private constructor blocks instances. Every field and method here is static, so the
     * class is only used through its name, and because it is final it cannot be subclassed to gain
     * a constructor either.
     */
    private NewsState() {
    }

    /**
     * Builds a fresh list on every call from the static data and caches nothing, so each call
     * returns the same content. The order comes from the three appends below: each element of
     * recentReleases in its stored order, then the major release, then one Release per element of
     * releaseHistory. With the data as written, that is nine later releases, the major one, then
     * twenty-one older ones. By version number, the whole list runs from newest to oldest.
     */
    public static List<Release> buildChangelog() {
        // recentReleases comes from List.of, which is unmodifiable, so the add calls below would
        // throw UnsupportedOperationException on it. Copying it into an ArrayList first gives a
        // growable list that starts with the same nine Release objects. The outer list handed back
        // to callers is therefore their own, although the Release records inside it are shared
        // with the static data.
        List<Release> out = new ArrayList<>(recentReleases);
        // A new Release is built here instead of adding currentRelease itself, so that its version
        // can be replaced when the stored one is empty. In that case the running mod's version
        // from ModInfo is used, and date, summary and changes pass through unchanged. With the
        // stored value "2.0.0" the isEmpty test fails and the record keeps "2.0.0". Its changes
        // list is the same unmodifiable list that currentRelease holds.
        out.add(new Release(currentRelease.version().isEmpty() ? ModInfo.getCurrentVersion() : currentRelease.version(), currentRelease.date(), currentRelease.summary(), currentRelease.changes()));
        // The notes are read in their stored order, so the converted releases follow the major
        // release in the same sequence as releaseHistory. Each element yields exactly one Release,
        // so the loop adds as many releases as releaseHistory has elements.
        for (ReleaseNotes n : releaseHistory) {
            // Each version gets its own list, so entries from one set of notes never mix with the
            // next. A version whose changes list was empty would still be added, just with no
            // entries.
            List<ChangeEntry> entries = new ArrayList<>();
            // Every raw line produces exactly one ChangeEntry, either split in two or kept whole,
            // so a converted release has as many entries as its notes have lines. For example, the
            // 1.5.8 notes hold two lines and give two entries, both with a title, because each
            // starts with a short prefix before the separator.
            for (String line : n.changes()) {
                // un court préfixe avant " : " sert de titre à la ligne
                int sep = line.indexOf(" : ");
                // The part before the first " : " becomes the title only if it is short. The index
                // must be above 0, so a line that starts with the separator keeps no empty title.
                // It must also be at most 32, so no title is longer than 32 characters. Example:
                // "Pet caché : les PNJ…" has the separator at 9, so the title is "Pet caché". In
                // "BlokaMine Idle ne se joue plus que sur le serveur Zalsato : …" the separator
                // comes well past 32, so the whole line stays as text. A line with no separator
                // gets -1 and also falls to the else branch.
                if (sep > 0 && sep <= 32) {
                    // The title is the text before the separator, and the body starts three
                    // characters later, just past " : ", so neither part keeps the separator or
                    // its spaces. Tracing "Calculateur : temps restant estimé…": indexOf returns
                    // 11, the title is "Calculateur" and the text starts at index 14 with "temps".
                    // Only the first separator is used, so any later " : " stays inside the text.
                    // Every converted entry gets the "scroll" icon whatever it describes.
                    entries.add(new ChangeEntry("scroll", line.substring(0, sep), line.substring(sep + 3)));
                } else {
                    // The title here is an empty string, never null, and the whole line, with any
                    // separator it contains, becomes the text. "Tous les modules sont désactivés
                    // au départ : tu choisis ceux que tu veux." has its separator at index 42,
                    // past the limit, so it stays in one piece even though a separator is present.
                    entries.add(new ChangeEntry("scroll", "", line));
                }
            }
            // Old notes have no summary, so an empty string is passed, not null. Version and date
            // come straight from the notes, and the entry list built above becomes the release's
            // changes.
            out.add(new Release(n.version(), n.date(), "", entries));
        }
        // With the data as written, the list now holds 31 releases: 9 later ones, 1 major one and
        // 21 older ones. Calling again rebuilds the whole list, including every split entry.
        return out;
    }

    // ===== Annonce des nouveautés dans le chat, une seule fois par version =====
    /** vrai si l'utilisateur n'a pas encore vu la page Nouveautés de cette version. */
    public static boolean hasUnseenChangelog() {
        // The test is plain string equality, not a version ordering. Any stored value other than
        // the current version counts as unseen, whether it is older, newer or null, because equals
        // on a non-null string returns false for null. For example, a stored "2.1.5" against a
        // current "2.1.16" gives true. So would a stored "2.1.16" against "2.1.5" after a
        // downgrade.
        return !ModInfo.getCurrentVersion().equals(ModuleRegistry.config.seenChangelog);
    }

    /** marque les nouveautés de cette version comme lues. */
    public static void markChangelogSeen() {
        // Returning early when nothing is unseen skips a needless config write. Calling this every
        // time the page opens therefore saves at most once per version.
        if (!hasUnseenChangelog()) return;
        // Storing the current version makes hasUnseenChangelog return false until the mod's
        // version changes. It also makes announceNewVersion stop at its unseen check for this
        // version, even if the notice was never sent.
        ModuleRegistry.config.seenChangelog = ModInfo.getCurrentVersion();
        // The config is saved at once, as it is after every change these methods make to these
        // fields, so the seen value is kept in the stored config and not only in memory.
        ModuleRegistry.config.save();
    }

    /** annonce une seule fois "le mod est passé en X.Y.Z" + lien vers la page Nouveautés. */
    public static void announceNewVersion() {
        // The stored value is read once into a local, only for the first-run test. The later
        // checks go back to the config through hasUnseenChangelog and read announcedChangelog
        // directly.
        String seen = ModuleRegistry.config.seenChangelog;
        // A null or empty value means no version was ever recorded, so the current one is stored
        // as seen and no notice is sent. The first notice then comes with the next version change.
        // announcedChangelog is not touched on this path.
        if (seen == null || seen.isEmpty()) {
            // première installation : rien à annoncer, on mémorise juste la version
            ModuleRegistry.config.seenChangelog = ModInfo.getCurrentVersion();
            // This save is what puts the next launch on the normal path: the stored value is no
            // longer empty, so a later version change is compared against it and can trigger the
            // notice.
            ModuleRegistry.config.save();
            // Nothing is sent on this path, and the announced field keeps whatever it held before.
            return;
        }
        // If the page for this version is already marked seen, there is nothing to announce,
        // whatever announcedChangelog holds. Opening the page before the notice fires therefore
        // cancels the notice for that version.
        if (!hasUnseenChangelog()) return;
        // announcedChangelog prevents repeats: once a notice for a version has gone out, later
        // calls return here even if the page was never opened. Trace with seen "2.1.5", announced
        // "2.1.5" and current "2.1.16": the version is unseen and not yet announced, so the
        // message is sent. The next call finds announced equal to "2.1.16" and returns.
        if (ModInfo.getCurrentVersion().equals(ModuleRegistry.config.announcedChangelog)) return;
        // The version is recorded and saved before the message is built and sent. Because of this
        // order, the once-per-version rule holds even if nothing after these two lines completes.
        ModuleRegistry.config.announcedChangelog = ModInfo.getCurrentVersion();
        ModuleRegistry.config.save();

        // The first part is green, with the current version inserted. The appended link part
        // inherits that green from its parent, but its own style sets aqua and underline on top.
        // Clicking the link runs "/qol nouveautes" as a command, and hovering shows a short hint
        // about opening the page.
        MutableComponent message = Component.literal("Zalsato QoL est passé en " + ModInfo.getCurrentVersion() + " ! ")
                .withStyle(ChatFormatting.GREEN)
                .append(Component.literal("[Voir les nouveautés]")
                        .withStyle(style -> style.withColor(ChatFormatting.AQUA)
                                .withUnderlined(true)
                                .withClickEvent(new ClickEvent.RunCommand("/qol nouveautes"))
                                .withHoverEvent(new HoverEvent.ShowText(Component.literal("Ouvrir la page Nouveautés du hub")))));
        // Delivery is left to ModuleRegistry.sendMessage. This method only decides whether the
        // notice is due, records that decision, and builds the message.
        ModuleRegistry.sendMessage(message);
    }

    /** Notes d'une ancienne version, en lignes brutes. */
    public record ReleaseNotes(String version, String date, List<String> changes) {
    }

    /** Une ligne d'une page Nouveautés : une icône, un titre court et une description. */
    public record ChangeEntry(String icon, String title, String text) {}

    /** Une version dans la page Nouveautés : un résumé et ses changements. */
    public record Release(String version, String date, String summary, List<ChangeEntry> changes) {}
}
