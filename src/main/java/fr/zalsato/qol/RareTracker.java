package fr.zalsato.qol;

import fr.zalsato.qol.hud.HudConfig;
import fr.zalsato.qol.hud.RareRule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/**
 * Compte les minerais rares au fil des scans d'inventaire, et tient la liste d'alertes.
 */
public class RareTracker {
    // Durée d'affichage d'une alerte, et délai après un bloc miné pendant lequel une hausse compte.
    private static final long ALERT_DURATION_MS = 3000;

    private final HudConfig config;
    private final MiningStats sessionTracker;
    private final java.util.Map<String, RareRule> rulesCache = new java.util.HashMap<>();

    private java.util.Map<String, Integer> lastCounts;

    /** Nb de trouvailles de la session (clé = nom de la règle). */
    private final java.util.Map<String, Long> sessionFinds = new java.util.HashMap<>();
    private static final long ALERT_EXTRA_MS = 3000;

    private final List<RareAlert> alerts = new ArrayList<>();
    private static final int MAX_ALERTS = 8;

    private long lastScanMs;
    private final java.util.Set<String> unknownKeys = new java.util.HashSet<>();

    public RareTracker(HudConfig config, MiningStats sessionTracker) {
        this.config = config;
        this.sessionTracker = sessionTracker;
    }

    /** Remet à zéro les compteurs de la session. */
    public void resetSession() {
        sessionFinds.clear();
        lastCounts = null;
    }

    /**
     * Runs once per scan. A container scan, if any, comes first so that symbols it learns and the
     * caches it clears take effect before this inventory pass.
     */
    public void scanInventory(Minecraft client) {
        LocalPlayer player = client.player;
        if (player == null) {
            // With no player the baseline is dropped. Otherwise, on rejoining, the whole inventory
            // would be compared against a stale count and read as new finds.
            lastCounts = null;
            return;
        }
        scanContainer(client); // profite d'un conteneur ouvert pour apprendre des symboles

        Map<String, Integer> counts = new HashMap<>();
        Map<String, RareRule> matchedRules = new HashMap<>();
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.isEmpty()) continue;
            String text = itemText(stack);
            // Digits are replaced by "#" in the cache key, so stacks that differ only in numbers
            // share one lookup. A null result from computeIfAbsent is not stored, so unmatched
            // items are matched again on every scan.
            RareRule rule = rulesCache.computeIfAbsent(normalizeKey(text), k -> matchRule(text));
            if (rule == null) continue;
            // Counts are summed per rule name across all stacks. Two stacks of 3 and 2 of the same
            // rare give 5.
            counts.merge(rule.name, stack.getCount(), Integer::sum);
            matchedRules.put(rule.name, rule);
            // This runs for every matched stack on every scan. The config is only saved when the
            // parsed N actually changes.
            updateOneIn(rule, text);
        }

        // Une hausse du compte juste après qu'on a miné un bloc = on vient de trouver un rare.
        // L'alerte ne se lance pas si un inventaire est ouvert : c'est juste un déplacement de stack.
        boolean justMined = lastCounts != null
                && client.gui.screen() == null
                && sessionTracker.getMillisSinceLastBlock() <= ALERT_DURATION_MS;
        // Si un compte a baissé, c'est qu'on a RETIRÉ des items : ce n'est pas un rare trouvé.
        // On ignore donc ce tour.
        boolean removedSomething = false;
        // A single lower count cancels every alert for this scan. This keeps a drop combined with
        // a pickup from being read as a find.
        if (justMined) {
            for (Map.Entry<String, Integer> entry : lastCounts.entrySet()) {
                if (counts.getOrDefault(entry.getKey(), 0) < entry.getValue()) {
                    removedSomething = true;
                    break;
                }
            }
        }
        // The alert amount is the rise since the last scan. A count going from 2 to 5 reports x3.
        // A rule absent before counts as 0.
        if (justMined && !removedSomething) {
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                int before = lastCounts.getOrDefault(entry.getKey(), 0);
                if (entry.getValue() > before) {
                    onRareFound(client, matchedRules.get(entry.getKey()), entry.getValue() - before);
                }
            }
        }

        // Écran ouvert : pas de nouvelle base, sinon un simple déplacement de stack compterait.
        boolean screenOpen = client.gui.screen() != null;
        // With a screen open the baseline becomes null. The first scan after closing then only
        // sets a new baseline and cannot alert.
        lastCounts = screenOpen ? null : counts;
    }

    /** Met à jour le `1 bloc sur N` de la règle d'après le texte de l'objet. */
    private void updateOneIn(RareRule rule, String cleanText) {
        // The text is normalized before matching, so the pattern only has to handle the normalized
        // spelling.
        java.util.regex.Matcher matcher = ONE_IN_PATTERN.matcher(RareRule.normalizeText(cleanText));
        if (!matcher.find()) return;
        // Separators inside the number are stripped, so "12 500" or "12.500" becomes 12500.
        String digits = matcher.group(1).replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return;
        try {
            // A number too long for a long throws here and keeps the old value.
            long value = Long.parseLong(digits);
            // Zero is never stored, because oneIn > 0 is what marks a known chance elsewhere.
            if (value > 0 && value != rule.oneIn) {
                rule.oneIn = value;
                config.save();
            }
        } catch (NumberFormatException ignored) {
            // valeur absurde : on garde ce qu'on a
        }
    }

    private void onRareFound(Minecraft client, RareRule rule, int amount) {
        // Le monde du rare trouvé devient celui de la session.
        sessionTracker.setWorld(rule.world);
        // There are two counters: a lifetime total kept in the config and a session count held
        // only in memory.
        config.rareFinds.merge(rule.name, 1L, Long::sum);
        sessionFinds.merge(rule.name, 1L, Long::sum);
        if (config.rareAlert) {
            String chance = rule.oneIn > 0
                    ? "  (1/" + HudSections.formatCount(rule.oneIn) + ")" : "";
            Component text = Component.literal("★ " + rule.name
                            + (amount > 1 ? " x" + amount : "") + " ★" + chance)
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
            // The session count is read after the merge above, so it is at least 1.
            alerts.add(new RareAlert(text, rule.name, rule.oneIn,
                    sessionFinds.getOrDefault(rule.name, 1L), amount,
                    System.currentTimeMillis() + ALERT_DURATION_MS));
            while (alerts.size() > MAX_ALERTS) alerts.remove(0);
            // The sound depends only on oneIn. It is played only when alerts are enabled.
            playAlertSound(client, rule.oneIn);
        }
    }

    private RareRule matchRule(String cleanText) {
        String clean = RareRule.normalizeText(cleanText);

        // Lingots de netherite ou d'or : jamais un rare.
        if (clean.contains("lingot de netherite") || clean.contains("netherite ingot")
                || clean.contains("gold ingot") || clean.contains("lingot d'or")) {
            return null;
        }

        // An exclude word matches as a whole word after both sides are normalized.
        for (String excluded : config.rareExcludeWords) {
            if (RareRule.containsTerm(clean, RareRule.normalizeText(excluded))) return null;
        }

        // Deux passes : d'abord la correspondance stricte, puis la plus large.
        for (RareRule rule : config.rareRules) {
            if (rule.matchesAlias(clean)) return rule;
        }
        for (RareRule rule : config.rareRules) {
            if (rule.matchesKeywords(clean)) return rule;
        }

        // Pas reconnu : on ne consigne que ce qui ressemble à un matériau, une seule fois par clé.
        if (RareRule.containsTerm(clean, "lingot") || RareRule.containsTerm(clean, "minerai")
                || RareRule.containsTerm(clean, "fragment") || RareRule.containsTerm(clean, "debris")) {
            // add returns false for a key already seen, so each unknown material is written to the
            // file once until the caches are cleared.
            if (unknownKeys.add(normalizeKey(cleanText))) logUnknown(cleanText);
        }
        return null;
    }

    /**
     * Quand un conteneur est ouvert (au plus toutes les 500 ms) : pour chaque objet portant
     * « 1 bloc sur N », si une seule règle lui correspond, on lui apprend les symboles du titre.
     */
    private void scanContainer(Minecraft client) {
        if (!(client.gui.screen() instanceof AbstractContainerScreen<?> screen)) return;
        long now = System.currentTimeMillis();
        // Throttled to one pass every 500 ms, since this is called on every inventory scan.
        if (now - lastScanMs < 500) return;
        lastScanMs = now;

        boolean learned = false;
        for (Slot slot : screen.getMenu().slots) {
            // Only the container's own slots are read. The player's slots are skipped.
            if (slot.container instanceof Inventory) continue;
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) continue;
            String text = itemText(stack);
            String clean = RareRule.normalizeText(text);
            java.util.regex.Matcher matcher = ONE_IN_PATTERN.matcher(clean);
            if (!matcher.find()) continue;
            long oneIn;
            try {
                // A number too large for a long skips this item.
                oneIn = Long.parseLong(matcher.group(1).replaceAll("[^0-9]", ""));
            } catch (NumberFormatException e) {
                continue;
            }
            // Candidats : même nombre de blocs, même monde (debris = Nether), moins les règles
            // que le texte écarte.
            List<RareRule> sameOneIn = new ArrayList<>();
            for (RareRule rule : config.rareRules) {
                if (rule.oneIn != oneIn) continue;
                // Debris only pairs with Nether rules, and anything else only with non-Nether
                // rules.
                boolean debrisHere = RareRule.containsTerm(clean, "debris");
                if (debrisHere && !"NETHER".equals(rule.world)) continue;
                if (!debrisHere && "NETHER".equals(rule.world)) continue;
                sameOneIn.add(rule);
            }
            sameOneIn.removeIf(r -> r.rejects(clean));
            // Learning happens only when exactly one rule remains. Zero or several candidates
            // leave everything unchanged.
            if (sameOneIn.size() != 1) continue; // introuvable, ou encore ambigu : on n'invente rien
            RareRule rule = sameOneIn.get(0);
            // On apprend à la règle les symboles du titre qu'elle ne connaissait pas encore.
            String title = text.split("\n", 2)[0];
            StringBuilder learnedHere = new StringBuilder();
            // Each distinct symbol is offered once. addKeyword returning true marks it as new for
            // this rule.
            for (int cp : title.codePoints().filter(RareRule::isLetterLike).distinct().toArray()) {
                String sym = new String(Character.toChars(cp));
                if (rule.addKeyword(sym)) {
                    learnedHere.append(sym);
                    learned = true;
                }
            }
            if (!learnedHere.isEmpty() && client.player != null) {
                client.player.sendSystemMessage(Component.literal(
                        "[Zalsato HUD] Symbole appris pour « " + rule.name + " » ("
                                + worldName(rule.world) + ")").withStyle(ChatFormatting.GREEN));
            }
        }
        // New symbols can change match results, so the cached matches and known unknowns are
        // discarded.
        if (learned) {
            config.save();
            rulesCache.clear();
            unknownKeys.clear();
        }
    }

    private static String worldName(String world) {
        return switch (world) {
            case "NETHER" -> "Nether";
            case "END" -> "End";
            case "HEAVENS" -> "Heavens";
            default -> "Overworld";
        };
    }

    public int unknownCount() {
        return unknownKeys.size();
    }

    private static void logUnknown(String text) {
        try {
            // Entries are appended to the file in the config directory, which is created if
            // absent. Failures are reported, not thrown.
            Path file = FabricLoader.getInstance().getConfigDir().resolve("zalsato_hud_inconnus.txt");
            Files.writeString(file, describeItem(text, null) + "\n",
                    java.nio.charset.StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE,
                    java.nio.file.StandardOpenOption.APPEND);
        } catch (Exception e) {
            ErrorReporter.report("RareTracker.logUnknown", e);
        }
    }

    /** Décortique un objet pour le fichier zalsato_hud_inconnus.txt : le texte, et les
     *  caractères non ASCII de chaque ligne par leur code unicode. */
    public static String describeItem(String cleanText, RareRule matchedRule) {
        StringBuilder out = new StringBuilder();
        out.append("=== Objet ===\n");
        for (String line : cleanText.split("\n")) {
            out.append(line);
            StringBuilder symbols = new StringBuilder();
            line.codePoints()
                    .filter(cp -> cp > 126)
                    .distinct()
                    .forEach(cp -> symbols.append(String.format(" U+%04X", cp)));
            if (!symbols.isEmpty()) {
                out.append("   [").append(symbols.toString().strip()).append(']');
            }
            out.append('\n');
        }
        out.append("Normalisé : ").append(RareRule.normalizeText(cleanText).replace("\n", " / ")).append('\n');
        out.append("Règle : ").append(matchedRule == null ? "aucune" : matchedRule.name + " (" + matchedRule.world + ")").append('\n');
        return out.toString();
    }

    /** Ouvre l'écran d'enregistrement pour l'objet en main. */
    public void recordHeldItem(Minecraft client) {
        LocalPlayer player = client.player;
        if (player == null) return;
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            player.sendSystemMessage(Component
                    .literal("Prends le minerai en main puis réappuie.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        String text = itemText(held);
        String clean = RareRule.normalizeText(text);
        boolean excluded = false;
        for (String bad : config.rareExcludeWords) {
            if (RareRule.containsTerm(clean, RareRule.normalizeText(bad))) {
                excluded = true;
                break;
            }
        }
        if (excluded) {
            player.sendSystemMessage(Component
                    .literal("Cet objet ne peut pas être enregistré comme minerai.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        RareRule matched = matchRule(text);
        // Only strict matches count here, unlike matchRule, which also accepts loose ones.
        boolean looksLikeOre = false;
        for (RareRule candidate : config.rareRules) {
            if (candidate.matchesAlias(clean)) {
                looksLikeOre = true;
                break;
            }
        }
        sessionTracker.updateWorld(client);
        // The screen gets a copy of the held stack.
        client.gui.setScreen(new OreRarityScreen(held.copy(), sessionTracker.getWorld(), matched, looksLikeOre));
    }

    /** La clé qui identifie le minerai : la première ligne (le nom), normalisée et débarrassée
     *  des chiffres. */
    private static String firstLineKey(String cleanText) {
        // Only the first line is used, normalized, with its numbers turned into "#".
        return normalizeKey(RareRule.normalizeText(cleanText.split("\n", 2)[0]));
    }

    /** Repart de zéro après un enregistrement : sauvegarde et vide les caches, sinon une clé
     *  déjà vue ne serait pas réévaluée. */
    private void reset() {
        config.save();
        rulesCache.clear();
        unknownKeys.clear();
        // The baseline is dropped too, so changed rules cannot turn the next scan into a find.
        lastCounts = null;
    }

    /**
     * Retire un objet des minerais enregistrés : l'inverse de l'enregistrement. Sa clé est
     * retirée de toutes les règles.
     */
    public void unregisterItem(Minecraft client, ItemStack stack) {
        String key = firstLineKey(itemText(stack));
        // The key is removed from every rule, so no rule keeps the item.
        for (RareRule rule : config.rareRules) rule.removeAlias(key);
        reset();

        if (client.player == null) return;
        // On signale s'il reste reconnu automatiquement par une règle.
        RareRule stillKnown = matchRule(itemText(stack));
        MutableComponent message = Component.literal("Enregistrement retiré : ")
                .withStyle(ChatFormatting.YELLOW)
                .append(stack.getHoverName().copy());
        if (stillKnown != null) {
            message.append(Component.literal(" (toujours reconnu automatiquement : "
                    + stillKnown.name + ")").withStyle(ChatFormatting.GRAY));
        }
        client.player.sendSystemMessage(message);
    }

    /**
     * Enregistre cet objet comme étant `rule`.
     */
    public void assignRule(Minecraft client, ItemStack stack, RareRule rule) {
        String text = itemText(stack);
        RareRule previous = matchRule(text);
        // This check must run before the keys are moved, while the old rule still matches.
        boolean rerouted = previous != null && previous != rule;

        // On l'a détaché de l'ancienne ; on l'accroche à la nouvelle. Une fois.
        String key = firstLineKey(text);
        boolean removed = false;
        // "|=" does not short-circuit, so every rule is visited and the key ends up on the target
        // rule only.
        for (RareRule existing : config.rareRules) removed |= existing.removeAlias(key);
        // The key is removed before it is added, so re-assigning an item to its current rule
        // leaves one copy.
        rule.addAlias(key);
        reset();

        // Si on RE-classe au lieu de découvrir, on le dit : sinon le chat affirmerait
        // « Nouveau minerai » pour quelque chose qu'il connaissait déjà.
        if (client.player != null) {
            boolean isMove = rerouted || removed;
            client.player.sendSystemMessage(Component
                    .literal(isMove ? "Minerai modifié : " : "Nouveau minerai enregistré : ")
                    .withStyle(ChatFormatting.GREEN)
                    .append(stack.getHoverName().copy())
                    .append(Component.literal(" → " + rule.name + " ("
                            + worldName(rule.world) + ")").withStyle(ChatFormatting.GOLD)));
        }
    }

    /** Nom joli d'un code de monde (NETHER → Nether), pour les phrases affichées au joueur. */
    public static String worldLabel(String world) {
        return worldName(world);
    }

    private static String normalizeKey(String cleanText) {
        // Les nombres varient d'un objet à l'autre : on les remplace par « # » pour une clé stable.
        return cleanText.replaceAll("[0-9][0-9 .,\u00a0\u202f]*", "#");
    }

    private static String itemText(ItemStack stack) {
        StringBuilder sb = new StringBuilder(stack.getHoverName().getString());
        ItemLore lore = stack.get(net.minecraft.core.component.DataComponents.LORE);
        if (lore != null) {
            // Each lore line goes on its own line after the name, so line 0 is always the name.
            for (Component line : lore.lines()) sb.append('\n').append(line.getString());
        }
        return sb.toString();
    }

    /** Dessine les alertes encore actives, empilées à partir du quart supérieur de l'écran. */
    public void renderAlerts(GuiGraphicsExtractor context, net.minecraft.client.DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        // Expired alerts are pruned here as well as in buildLines. Whichever runs first drops
        // them.
        alerts.removeIf(alert -> now > alert.untilMs());
        if (alerts.isEmpty() || client.player == null || client.gui.hud.isHidden()) return;

        int screenWidth = context.guiWidth();
        int screenHeight = context.guiHeight();
        int centerX = screenWidth / 2;
        int y = screenHeight / 4;
        // Each alert takes its text height plus 9 px. The box drawn below spans from 5 px above to
        // 4 px below the text.
        int step = client.font.lineHeight + 9;
        for (RareAlert alert : alerts) {
            int w = client.font.width(alert.text());
            context.fill(centerX - w / 2 - 8, y - 5, centerX + w / 2 + 8, y + client.font.lineHeight + 4, 0xB0000000);
            context.centeredText(client.font, alert.text(), centerX, y, 0xFFFFFFFF);
            y += step;
        }
    }

    /** Déclenche une alerte factice pour régler son son et sa position. */
    public void testAlert(Minecraft client) {
        // The test alert lasts 2 s longer than a real one.
        alerts.add(new RareAlert(Component.literal("Test"), "Peu commun", 4000L, 1L, 1,
                System.currentTimeMillis() + 2000L + ALERT_DURATION_MS));
        while (alerts.size() > MAX_ALERTS) alerts.remove(0);
        playAlertSound(client, 4000L);
    }

    /**
     * Lignes du panneau pour les alertes actives ; en aperçu, une fausse alerte s'il n'y en a aucune.
     */
    public List<InfoPanel.Line> buildLines(boolean previewMode) {
        // On retire d'abord les alertes expirées.
        long now = System.currentTimeMillis();
        alerts.removeIf(alert -> now > alert.untilMs());

        List<InfoPanel.Line> out = new ArrayList<>();

        // En direct : toute trouvaille (jusqu'à MAX_ALERTS), empilée, la plus récente en bas.
        for (RareAlert alert : alerts) {
            addLines(out, alert.rarity(), alert.oneIn(), alert.session(), alert.amount());
        }
        // Aperçu seulement (rare non trouvé) : une fausse pour que toute la maquette soit visible.
        if (out.isEmpty() && previewMode) {
            addLines(out, "Légendaire", 2000L, 3L, 1);
        }

        return out;
    }

    /**
     * Son selon la rareté : plus le rare est rare, plus le son est marqué.
     */
    private static void playAlertSound(Minecraft client, long oneIn) {
        net.minecraft.client.sounds.SoundManager sounds = client.getSoundManager();
        // The thresholds are checked from the largest down. oneIn = 0, meaning unknown, gets the
        // lightest sound.
        if (oneIn >= 1_000_000) {
            sounds.play(SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.15f));
            sounds.play(SimpleSoundInstance.forUI(SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.0f));
        } else if (oneIn >= 100_000) {
            sounds.play(SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f));
        } else if (oneIn >= 10_000) {
            sounds.play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.0f));
        } else {
            sounds.play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING, 1.4f));
        }
    }

    /**
     * Décalage d'entrée : pendant les 250 premières ms de la DERNIÈRE alerte, le panneau glisse
     * depuis -14 px jusqu'à sa place.
     */
    public int slideOffset() {
        if (alerts.isEmpty()) return 0;
        // The start time is recovered as untilMs minus the duration.
        long age = System.currentTimeMillis() - (alerts.get(alerts.size() - 1).untilMs() - ALERT_DURATION_MS);
        if (age >= 250) return 0;
        float t = age / 250f;
        // This is an ease-out curve. At 125 ms, t = 0.5 and the offset is -14 × 0.25 = -3.5, which
        // rounds to -3.
        return Math.round(-14f * (1f - t) * (1f - t));
    }

    /**
     * Opacité du panneau : fondu d'entrée (200 ms) puis de sortie (500 ms), jamais sous 8.
     */
    public int alphaValue() {
        if (alerts.isEmpty()) return 255;
        // Fondu d'entrée sur la plus récente (la dernière), fondu de sortie sur la plus ancienne (la première).
        long remaining = alerts.get(0).untilMs() - System.currentTimeMillis();
        float lastAge = System.currentTimeMillis()
                - (alerts.get(alerts.size() - 1).untilMs() - ALERT_DURATION_MS);
        float in = Math.min(1f, lastAge / 200f);
        float out = Math.min(1f, remaining / 500f);
        // A fade in and a fade out can overlap, and the smaller one wins. 250 ms before expiry
        // gives 255 × 0.5 ≈ 128. The floor of 8 keeps the panel from becoming fully transparent.
        return Math.max(8, Math.round(255f * Math.min(in, out)));
    }

    private static final java.util.Map<String, String> RARITY_ICONS =
            java.util.Map.of(
                    "commun", "\ua58a",
                    "peu commun", "\ua58b",
                    "rare", "\ua58c",
                    "super rare", "\ua58d",
                    "epique", "\ua58e",
                    "elite", "\ua58f",
                    "halloween", "\ua5db");

    private static void addLines(List<InfoPanel.Line> out, String rarity,
                                 long oneIn, long session, int amount) {
        // Rule glyphs take priority. The local table is only a fallback, keyed by the normalized
        // rarity name.
        String icon = RareRule.GLYPHS.get(rarity);
        if (icon == null) icon = RARITY_ICONS.get(RareRule.normalizeText(rarity));
        // The accent colour comes from the icon. Without one it falls back to orange 0xFFAA00.
        int accent = icon != null ? HudSections.pickaxeColor(icon) : 0xFFAA00;

        // Titre : l'icône de rareté (ou son nom) encadrée de losanges.
        net.minecraft.network.chat.MutableComponent sep = net.minecraft.network.chat.Component.literal("◆").withColor(0xFFCC33);
        out.add(InfoPanel.Line.bigCentered(net.minecraft.network.chat.Component.empty()
                .append(sep).append(" ")
                .append(icon != null ? net.minecraft.network.chat.Component.literal(icon).withColor(0xFFFFFF)
                        : net.minecraft.network.chat.Component.literal(rarity).withColor(accent))
                .append(" ").append(sep)));

        // Détails : chance, quantité, rang de la trouvaille dans la session.
        StringBuilder detail = new StringBuilder();
        if (oneIn > 0) detail.append("1/").append(HudSections.formatCount(oneIn));
        if (amount > 1) detail.append(detail.isEmpty() ? "" : " · ").append("x").append(amount);
        // This is the French ordinal suffix: 1 gives "1er", and 2 or more gives "2e", "3e".
        if (session > 0) {
            detail.append(detail.isEmpty() ? "" : " · ")
                    .append(session).append(session == 1 ? "er" : "e");
        }
        if (!detail.isEmpty()) {
            out.add(InfoPanel.Line.pill(
                    net.minecraft.network.chat.Component.literal(detail.toString()).withColor(0xC8C8CD), accent));
        }
    }

    /** Trouvailles de la session d'un rare (0 si pas encore trouvé). */
    public long sessionCount(String ruleName) {
        return sessionFinds.getOrDefault(ruleName, 0L);
    }

    /** Fixe le total des trouvailles d'un rare : 0 le retire (remise à zéro), X le pose. */
    public void setFindCount(RareRule rule, long total) {
        // A zero or negative total removes the entry, so findCount reports 0.
        if (total <= 0) config.rareFinds.remove(rule.name);
        else config.rareFinds.put(rule.name, total);
        // On efface aussi le compteur de session.
        sessionFinds.remove(rule.name);
        config.save();
    }

    public long findCount(String ruleName) {
        return config.rareFinds.getOrDefault(ruleName, 0L);
    }

    /** Une alerte de rare, affichée jusqu'à `untilMs`. */
    public record RareAlert(Component text, String rarity, long oneIn,
                            long session, int amount, long untilMs) {
    }

    /** « 1 bloc sur N », N pouvant contenir des espaces ou des points. */
    private static final java.util.regex.Pattern ONE_IN_PATTERN =
            java.util.regex.Pattern.compile("1 bloc sur ([0-9][0-9 \u00A0\u202F.]*[0-9]|[0-9])");

}
