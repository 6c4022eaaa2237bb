package fr.zalsato.qol;
import fr.zalsato.qol.features.IdleExtra;
import fr.zalsato.qol.features.IdleMine;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Onglet du module « BlokaMine Idle » : classement en ligne, état du partage de rang et fiches
 * d'explication du jeu.
 */
public abstract class IdleMinePanel extends StatsPanel {
    /**
     * Draws the leaderboard tab from y0 down and returns the next free y, so the caller can stack
     * more content below. The top fetch runs on every frame with force=false; the "Actualiser"
     * button passes true.
     */
    public int drawLeaderboard(GuiGraphicsExtractor g, int mx, int my, int y0) {
        ColorUtil t = currentTheme();
        IdleMine.Save s = IdleMine.currentSave();
        // Started before the entry list is read so loading can begin on the first frame; until it
        // finishes, the list is empty and the loading text shows.
        OnlineRank.fetchTop(false);
        int y = y0;
        // Tant qu'on ne partage PAS son rang, on n'apparaît pas dans le classement : invitation claire
        // en tête de l'onglet, pour qu'on sache qu'il suffit de partager pour y entrer (et pour que les
        // autres joueurs du mod voient notre badge).
        if (!Boolean.TRUE.equals(s.share)) {
            drawPanel(g, contentX, y, contentWidth, 40, t.panelColor);
            drawClampedText(g, "Tu n'apparais pas dans le classement. Partage ton rang pour y entrer et pour que "
                    + "les autres joueurs du mod voient ton badge.", contentX + 8, y + 6, contentWidth - 130, t.mutedColor, 3);
            // The button sits 116 px from the right edge (110 px wide plus 6 px margin), and the
            // text is clamped to width minus 130 so it never runs under the button.
            int bx = contentX + contentWidth - 116;
            drawButton(g, bx, y + 11, 110, 18, "Partager mon rang", isInside(mx, my, bx, y + 11, 110, 18), true,
                    () -> OnlineRank.setShared(true), clickAreas);
            // The 40 px banner plus a 6 px gap.
            y += 46;
        }
        List<OnlineRank.TopEntry> entries = OnlineRank.getTopEntries();
        String me = minecraft.getUser() == null ? "" : minecraft.getUser().getName();
        int season = OnlineRank.getServerSeason();
        drawComponent(g, Component.literal("Top 10" + (season > 0 ? " · saison " + season : "")).withStyle(ChatFormatting.BOLD), contentX, y + 3, t.textColor);
        // The refresh button is 80 px wide and pinned to the right edge; the reset button is
        // placed 126 px to its left.
        int bx = contentX + contentWidth - 80;
        // Vider le classement en ligne (nouvelle saison).
        Runnable afterSave = OnlineRank.afterSave;
        if (afterSave != null) {
            drawButton(g, bx - 126, y, 120, 14, "Reset classement", isInside(mx, my, bx - 126, y, 120, 14), false,
                    () -> setConfirm("Vider tout le classement en ligne et lancer une nouvelle saison ? "
                            + "Seules les versions publiques récentes (" + OnlineRank.bulletin + ") et les suivantes "
                            + "compteront. Toutes les parties repartiront de zéro (la tienne aussi), en gardant "
                            + "l'Héritage (Anciens, familiers, reliques, succès, musée, styles). Le classement "
                            + "actuel est photographié pour le badge Vétéran.", afterSave), clickAreas);
        }
        drawButton(g, bx, y, 80, 14, OnlineRank.isTopLoading() ? "…" : "Actualiser", isInside(mx, my, bx, y, 80, 14), false,
                () -> OnlineRank.fetchTop(true), clickAreas);
        y += 18;
        // Réinitialisation de sa propre partie (côté testeur).
        Runnable onRankChanged = OnlineRank.onRankChanged;
        if (onRankChanged != null) {
            drawButton(g, contentX, y, 150, 14, "Remettre ma partie à zéro", isInside(mx, my, contentX, y, 150, 14), false,
                    () -> setConfirm("Testeur : effacer toute ta partie (pépites, succès, familiers, musée…) et "
                            + "repartir de zéro ? Le classement en ligne n'est pas touché.", onRankChanged), clickAreas);
            y += 18;
        }
        // Sélecteur de classement (une ligne, qui passe en plusieurs lignes si la place manque).
        int cx = contentX;
        for (int i = 0; i < OnlineRank.rankLabels.length; i++) {
            String lb = OnlineRank.rankLabels[i];
            int w = font.width(lb) + 12;
            // Wrap only once something is already on the row: a label wider than the whole content
            // width still gets drawn alone on its own row instead of wrapping forever. The row
            // step of 17 leaves 3 px between 14 px buttons.
            if (cx > contentX && cx + w > contentX + contentWidth) { cx = contentX; y += 17; }
            boolean on = i == OnlineRank.getRankIndex();
            // Copy of the loop index so each button's lambda captures its own value; the lambda
            // cannot capture the changing i.
            int rankIndex = i;
            drawButton(g, cx, y, w, 14, lb, isInside(mx, my, cx, y, w, 14), on, () -> OnlineRank.setRankIndex(rankIndex), clickAreas);
            cx += w + 3;
        }
        // Moves from the selector row to the list start: the 14 px button height plus a 6 px gap.
        y += 20;
        if (entries.isEmpty()) {
            String msg = OnlineRank.getStatusMessage();
            // Loading takes precedence over any status message; an empty message means the list
            // really has no entries.
            y += drawWrappedText(g, OnlineRank.isTopLoading() ? "Chargement…" : (msg.isEmpty() ? "Personne dans le classement pour l'instant." : msg), contentX, y, contentWidth, t.mutedColor, 0) + 6;
            // An empty list returns early, so it skips both the place line and the explanation.
            return drawShareStatus(g, y);
        }
        // The selected index picks the key that drives both the value column and the explanation
        // below, so rankLabels and rankKeys must stay index-aligned and the same length.
        String key = OnlineRank.rankKeys[OnlineRank.getRankIndex()];
        int rank = 1;
        for (OnlineRank.TopEntry e : entries) {
            // Own row is matched on the account name, case-insensitively. With no user the name is
            // empty, so no row is highlighted unless an entry has an empty name.
            boolean isMe = e.name().equalsIgnoreCase(me);
            drawPanel(g, contentX, y, contentWidth, 18, isMe ? ColorUtil.mix(t.panelColor, ColorUtil.accent(), 0.25F) : t.panelColor);
            // Gold, silver and bronze colours for the first three places; every other place uses
            // the theme's muted colour.
            int rankCol = rank == 1 ? 0xFFFFD75A : rank == 2 ? 0xFFD8D8E0 : rank == 3 ? 0xFFE0A060 : t.mutedColor;
            drawText(g, "#" + rank, contentX + 6, y + 5, rankCol);
            if (rank <= 3) IdleMine.drawIcon(g, "trophy", contentX + 26, y + 3, 11.0F);
            drawText(g, e.name(), contentX + 42, y + 5, isMe ? 0xFFFFFFFF : t.textColor);
            // Ascensions / prestiges : un badge « symbole + prestiges » à côté du nom (couleur du skin choisi).
            String rbadge = IdleMine.rankBadges(e.asc(), e.pres());
            if (!rbadge.isEmpty()) {
                // A missing skin falls back to "or", so the symbol lookup and idColor always get a
                // non-null skin name.
                String skin = e.skin() == null ? "or" : e.skin();
                // The badge is placed after the measured player name plus an 8 px gap, so long
                // names push it right.
                drawText(g, IdleMine.findCosmetic(skin).symbol() + rbadge, contentX + 42 + font.width(e.name()) + 8, y + 5,
                        idColor(skin, e.asc()));
            }
            String val;
            switch (key) {
                // French plural only from 2 upward: 0 and 1 stay singular, so "1 ascension" but "2
                // ascensions".
                case "asc" -> val = e.asc() + " ascension" + (e.asc() > 1 ? "s" : "");
                case "pres" -> val = e.ptotal() + " prestige" + (e.ptotal() > 1 ? "s" : "");
                case "depth" -> val = "profondeur " + e.depth();
                case "boss" -> val = e.bosses() + " boss";
                case "ach" -> val = e.ach() + " succès";
                case "week" -> val = IdleMine.formatNumber(e.week()) + " pépites";
                case "season" -> val = IdleMine.formatNumber(e.sxp()) + " XP";
                default -> val = IdleMine.formatNumber(e.total()) + " pépites";
            }
            // Right-aligned: the x position is the content width minus an 8 px margin minus the
            // text width.
            drawText(g, val, contentX + contentWidth - 8 - font.width(val), y + 5, t.mutedColor);
            y += 20;
            rank++;
        }
        int my_ = OnlineRank.getMyPlace();
        // The place line is shown only while sharing and only beyond 10th, because the top 10 list
        // already shows ranks 1 to 10.
        if (Boolean.TRUE.equals(s.share) && my_ > 10) { drawText(g, "Ta place : #" + my_, contentX, y + 3, t.textColor); y += 14; }
        y += 4;
        String exp;
        // Must cover the same keys as the value switch above; any unknown key falls to the
        // total-nuggets text in both.
        switch (key) {
            case "asc": exp = "Classement par nombre d'ascensions (à égalité : prestiges, puis pépites)."; break;
            case "pres": exp = "Classement par prestiges faits depuis le début, toutes ascensions comprises (à égalité : pépites)."; break;
            case "depth": exp = "Classement par profondeur record."; break;
            case "boss": exp = "Classement par boss vaincus."; break;
            case "ach": exp = "Classement par nombre de succès."; break;
            case "week": exp = "Pépites gagnées cette semaine (lundi → dimanche)."; break;
            case "season": exp = "XP du passe de saison ce mois-ci (" + IdleExtra.seasonName() + "). Repart à zéro chaque mois."; break;
            default: exp = "Classement par ascensions, puis prestiges, puis pépites gagnées depuis le début.";
        }
        y += drawWrappedText(g, exp, contentX, y, contentWidth, t.mutedColor, 0) + 6;
        return drawShareStatus(g, y);
    }

    /**
     * Draws the sharing status at y and returns the next free y. Test builds always show the
     * test-version notice, whatever the share setting.
     */
    public int drawShareStatus(GuiGraphicsExtractor g, int y) {
        ColorUtil t = currentTheme();
        // Version de test : on n'apparaît jamais dans les classements.
        if (ModInfo.isTestBuild()) return y + drawWrappedText(g, "Version de test : tu n'apparais pas dans les classements.", contentX, y, contentWidth, 0xFFFFB050, 0) + 6;
        // When not sharing, nothing is drawn and y comes back unchanged.
        if (!Boolean.TRUE.equals(IdleMine.currentSave().share)) return y;
        String err = OnlineRank.getPushMessage();
        long lastPush = OnlineRank.getLastPushAt();
        // A push error takes precedence over the last-success time.
        if (err != null) return y + drawWrappedText(g, "⚠ " + err, contentX, y, contentWidth, 0xFFFF7060, 0) + 6;
        String msg = lastPush > 0 ? "✔ Ton rang est partagé (dernier envoi il y a "
                + Math.max(1, (System.currentTimeMillis() - lastPush) / 60000) + " min)."
                : (IdleMine.isOnZalsatoServer() ? "Ton rang sera envoyé dans quelques instants." : "Ton rang est envoyé quand tu joues sur Zalsato.");
        return y + drawWrappedText(g, msg, contentX, y, contentWidth, lastPush > 0 ? 0xFF7CD67C : t.mutedColor, 0) + 6;
    }

    /**
     * Draws the help cards from y and returns the y after the last one. Each tip is {icon key,
     * title, text}; some texts are built on each call from season and current values.
     */
    public int drawInfoCards(GuiGraphicsExtractor g, int y) {
        ColorUtil t = currentTheme();
        String[][] tips = {
                {"ic_mine", "Les bases", "Clique sur le bloc (ou sur le boss) dans la scène à droite pour gagner des pépites. Chaque vrai bloc que tu casses sur Zalsato compte aussi comme un demi-coup de pioche. Améliore ta pioche pour gagner plus par coup : elle change d'aspect aux niveaux 10, 20, 30, 45 et 60. ×1, ×10, ×25, ×100 et MAX achètent plusieurs niveaux d'un coup (pioche et mineurs)."},
                {"w_mineur", "Les mineurs", "Ils produisent tout seuls, même hub fermé, et les 4 qui produisent le plus tapent le bloc dans la scène. " + (IdleMine.isSeasonThree() ? "15 mineurs : les 6 derniers se débloquent aux profondeurs 75, 100, 125, 150, 200 et 230. Chacun a 4 améliorations sur sa ligne : ×2 à 10, ×2 à 50, Chef d'équipe à 100 (+10 % pour TOUS les mineurs) et Talent à 150 (un bonus qui grandit tous les 10 mineurs). Tous les 100 mineurs d'un même type : +5 % pour toute l'équipe. À 25, 50, 100, 150… exemplaires, sa production double (palier)." : "À 25, 50, 100, 150… exemplaires d'un même mineur, sa production double (palier). Chaque mineur a ses améliorations sur sa ligne.")},
                {"ic_aventure", "Les zones", "Overworld, Nether, End, Heavens et le Néant : chaque zone multiplie toute ta production. Tu changes de zone tout seul en descendant : Nether à la profondeur 15, End à 30, Heavens à 45, Néant à 60 (à débloquer dans la Constellation). Au prestige, tu repars dans l'Overworld (ou plus loin avec la Clé de l'Atelier)."},
                {"depth", "Profondeur et boss", "Tes pépites te font descendre. Chaque niveau donne +2 % de production. Toutes les 10 profondeurs, un boss bloque le passage : clique sur lui (ou sur « Combattre ») et tu as " + IdleMine.bossTimeLimit() + " s pour le battre en cliquant (tes mineurs frappent aussi). Vaincu : gemmes, et parfois un coffre. Raté : améliore-toi et retente."},
                {"s_dyna", "Compétences", "La colonne au milieu : Frénésie, Ruée, Dynamite, Marée d'or et Rappel, débloquées par ta profondeur record. Chacune a sa recharge en temps réel (plus courte avec l'Horloger de l'Atelier). Un même bonus ne se cumule jamais avec lui-même : il repart seulement au maximum de sa durée."},
                {"filon", "Filons et cristaux", "Un filon brillant apparaît parfois dans la scène : clique dessus pour un bonus. Plus fréquents avec l'Œil de lynx (Atelier) et la Chauve-souris (familier). En minant pour de vrai, un cristal lumineux apparaît parfois dans ton tunnel (seulement sur ton écran) : passe dessus pour le ramasser. Option dans le module."},
                {"scroll", "Quêtes et coffres", "3 quêtes par jour, récompensées par un coffre et des gemmes. Finis les 3 tous les jours pour une série (+5 % de production par jour, 10 jours max)."},
                {"p_chat", "Familiers", "Achetés et montés avec des gemmes. Ils ne sont jamais remis à zéro."},
                {"pickaxe", "Endurance (anti auto-clic)", "La barre verte sous la scène. Chaque clic use un point d'endurance, qui remonte de " + Math.round(2.0) + " par seconde. Vide, tes coups rapportent " + Math.round(25.0) + " % le temps de souffler. Au-delà de 12 clics par seconde, les clics en trop ne comptent pas. Des clics réguliers comme une machine bloquent la pioche 1 minute."},
                {"shard", "Prestige et Atelier", "Dès la profondeur 15, le bouton « Prestige » apparaît sous la scène : tu repars de zéro contre des éclats, à dépenser dans l'arbre de l'Atelier. Plus tu descends dans la partie, plus tu gagnes d'éclats. " + (IdleMine.isSeasonThree() ? "Chaque prestige demande 1,5 profondeur de plus (remis à 15 à l'ascension)." : "Chaque prestige demande 2 profondeurs de plus (remis à 15 à l'ascension).") + " Un prestige donne aussi des âmes (1 par 10 profondeurs)."},
                {"skull", "Défis", "Après 3 prestiges : rejoue une partie avec une contrainte jusqu'à une profondeur. Première victoire : un bonus permanent. Chaque défi se rejoue sans fin (+25 profondeurs par niveau) : +2 % de production par niveau, des âmes, une relique tous les 3 niveaux. Pendant un défi, les reliques ne comptent pas et les Anciens comptent à moitié."},
                {"star", "Ascension et Constellation", (IdleMine.isSeasonThree() ? "Après 10 prestiges (+2 à chaque ascension, 100 au plus)" : "Après 14 prestiges (+2 à chaque ascension, 40 au plus)") + " : tout repart de zéro, éclats et atelier compris, contre des étoiles. +10 % de production par ascension. Prochaine : " + IdleMine.prestigeRequirement() + " prestiges."},
                {"frag", "Singularité", (IdleMine.isSeasonThree() ? "Après 2 ascensions (+1 à chaque singularité, sans plafond) : remise à zéro encore plus grande contre des fragments du Néant. +50 % de production pour chacune des 5 premières, puis +20 %." : "Après 4 ascensions (+1 à chaque singularité, 10 au plus) : remise à zéro encore plus grande contre des fragments du Néant (+50 % de production chacune).") + " Prochaine : " + IdleMine.ascensionRequirement() + " ascensions."},
                {"w_gardien", "Âmes et Anciens", "Les âmes viennent des prestiges, des boss légendaires (toutes les 100 profondeurs), des expéditions et du boss de guilde. Elles montent les 12 Anciens, sans niveau maximum. Les Anciens ne sont jamais remis à zéro : le jeu n'a pas de fin."},
                {"chest_l", "Reliques et forge", "Les boss donnent parfois une relique (toujours pour un boss légendaire). 5 emplacements, 6 raretés, jusqu'à 3 effets. Recycle celles en trop en poussière de forge pour améliorer ou relancer un effet."},
                {"w_b2", "Expéditions", "Envoie un familier (ou le chat noir) explorer pendant 1 h, 4 h ou 12 h, même jeu fermé : gemmes, âmes, reliques et coffres. Plus le familier a de niveaux, plus il ramène."},
                {"potion", "Laboratoire", "Des recherches en temps réel payées en gemmes, gardées pour toujours. Chaque niveau dure plus longtemps (3 jours au plus)."},
                {"trophy", "Passe de saison", "Chaque mois : une règle spéciale et 30 paliers de récompenses. L'XP vient de tout ce que tu fais (boss, prestiges, expéditions, recherches…). Classement « Saison » du mois."},
                {"guild_banner", "Boss de guilde", "Chaque semaine, ta guilde affronte un boss : les dégâts sont les blocs minés pour de vrai par ses membres qui ont le mod. Chaque palier battu donne des récompenses la semaine suivante (âmes, gemmes, reliques, jetons TCG) à ceux qui ont miné au moins 2 000 blocs."},
                {"museum", "Musée", "Chaque minerai rare que tu mines pour de vrai entre au musée : +3 % de production par minerai découvert, +1 % à 10, 100 et 1 000."},
                {"trophy", "Succès et styles", "Chaque succès donne +1 % de production pour toujours. Certains sont secrets. Les styles changent la couleur et le symbole de ton badge."},
                {"u_veilleur", "Jeu fermé", "Tes mineurs continuent à " + Math.round(100.0 * IdleMine.offlineRate()) + " % de leur vitesse, " + (int) IdleMine.offlineMaxHours() + " h maximum (plus avec l'Atelier et la Taupe). Tu récupères tout à ta prochaine connexion."},
                {"ic_succes", "Nouvelle saison", "D'une saison à l'autre, tu gardes tes Anciens, tes familiers, tes reliques, tes succès, ton musée et tes styles (Héritage). Les joueurs de la saison passée reçoivent le badge Vétéran (bronze, argent ou or)."},
                {"logo", "Panneau du HUD", "Affiche ta mine à l'écran : ⚙ Réglages en haut de cet onglet (taille, opacités) ou Modifier le HUD pour le déplacer."},
                {"w_gardien", "Rang en ligne", "Option : partage ton rang pour que les autres joueurs du mod voient ton badge devant ton pseudo (chat et Tab) et pour entrer dans les classements. Seuls ton pseudo, ton identifiant Minecraft public (UUID) et ton rang sont envoyés. Désactiver efface tes données en ligne."},
                {"pickaxe", "Juste pour le fun", "BlokaMine Idle ne change rien en jeu : pas d'objets, pas d'argent, rien sur ton compte Zalsato."},
        };
        for (String[] tip : tips) {
            IdleMine.drawIcon(g, tip[0], contentX, y, 14.0F);
            drawComponent(g, Component.literal(tip[1]).withStyle(ChatFormatting.BOLD), contentX + 20, y + 3, t.textColor);
            // The title row takes 15 px; the wrapped body follows, then an 8 px gap before the
            // next card.
            y += 15;
            y += drawWrappedText(g, tip[2], contentX + 20, y, contentWidth - 20, t.mutedColor, 0) + 8;
        }
        return y;
    }

}
