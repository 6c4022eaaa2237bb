package fr.zalsato.qol;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * Client state of the Quests module: objective extraction from the scrolls
 * of the inventory, DUPLICATE handling, ACTIVE objective tracking and
 * completion notification.
 */
public final class QuestTracker {

    /** Objective line of a scroll: "text … (count / goal)" at the end of the line. */
    private static final Pattern PAREN_COUNT_PATTERN =
        Pattern.compile("\\(\\s*([\\d\\s\u00A0\u202F.,]+?)\\s*/\\s*([\\d\\s\u00A0\u202F.,]+?)\\s*\\)\\s*$");

    /** "• · ▪ ▸ ► - *" line prefix, trimmed so the objective reads on its own.*/
    private static final Pattern BULLET_PREFIX_PATTERN =
        Pattern.compile("^[\\s\u2022\u00B7\u25AA\u25B8\u25BA\\-*]+");

    /**
     * Static-only holder; never instantiated.
     */
    private QuestTracker() {}

    /** Status of an objective within its group (same objective on several scrolls). */
    public enum QuestStatus {
        /** Finished, or the only unfinished one of its group. */
        SEUL,
        /** Last one of its group seen progressing.*/
        ACTIF,
        /** Another one of its group was seen progressing last.*/
        EN_ATTENTE,
        /** Several unfinished ones in the group and none seen progressing.*/
        DOUBLON
    }

    /**
     * One objective (or one unreadable scroll).
     *
     * @param target          {@code -1} if the objective cannot be read (hidden/unknown scroll)
     * @param needsActivation true while the objective is still to be revealed
     */
    public record QuestInfo(int slot, Component text, String group,
                            int done, int target, boolean needsActivation) {
        public boolean finished() {
            // Unreadable entries (target -1) are never finished, whatever done holds.
            return target > 0 && done >= target;
        }

        /** Objective id: slot, group key and goal; unlike {@code group},
         * it differs between duplicates.*/
        public String id() {
            // Including the slot means the same scroll moved to another slot counts as a new
            // objective, with no stored counter or notification state.
            return slot + "|" + group + "|" + target;
        }
    }

    /** Objective as displayed, with its group status. */
    public record QuestEntry(QuestInfo quest, QuestStatus status, int duplicates) {}

    private static List<QuestEntry> quests = List.of();
    private static int scrollCount = 0;

    /** Last objective counters seen, by objective id. Used to detect
     * progress between two refreshes → "only the progressing one counts".*/
    private static final Map<String, Integer> doneByQuestId = new HashMap<>();
    /** Objective id that last progressed, by objective group.*/
    private static final Map<String, String> lastProgressedId = new HashMap<>();
    /** Ids of finished objectives already seen (notified at most once).*/
    private static final Set<String> notifiedQuestIds = new HashSet<>();
    /** First sync after (re)connection: no sound/message for objectives
     * ALREADY finished on the scrolls.*/
    private static boolean firstSync = true;

    /** Objectives from the latest refresh, sorted. */
    public static List<QuestEntry> getQuests() {
        return quests;
    }

    /** Number of stacks recognised as scrolls at the latest refresh.*/
    public static int getScrollCount() {
        return scrollCount;
    }

    /** Wipes the state, for example when disconnecting from a server.*/
    public static void reset() {
        // The map clears keep a previous server's ids from matching new scrolls.
        quests = List.of();
        scrollCount = 0;
        doneByQuestId.clear();
        lastProgressedId.clear();
        notifiedQuestIds.clear();
        firstSync = true;
    }

    /** Rescans the inventory and updates the state & tracking. */
    public static void refresh(Minecraft client) {
        LocalPlayer player = client.player;
        if (player == null) {
            return;
        }
        List<QuestInfo> all = new ArrayList<>();
        int scrolls = 0;
        Inventory inventory = player.getInventory();
        // Only the 36 main-inventory slots are scanned, so armour slots are ignored.
        for (int slot = 0; slot < 36 && slot < inventory.getContainerSize(); slot++) {
            if (scanStack(slot, inventory.getItem(slot), all)) scrolls++;
        }
        // Offhand (slot 40) too.
        if (scanStack(40, player.getOffhandItem(), all)) scrolls++;
        scrollCount = scrolls;

        // Active objective tracking: an objective whose counter rose since
        // the previous refresh becomes the active one of its group.
        Set<String> presentIds = new HashSet<>();
        for (QuestInfo quest : all) {
            presentIds.add(quest.id());
            // put returns the previous counter, so a rise needs one earlier scan. A newly seen
            // objective never counts as progressing.
            Integer before = doneByQuestId.put(quest.id(), quest.done());
            if (before != null && quest.done() > before) {
                // The latest riser wins. When several in a group rise in one scan, the last in
                // inventory order is kept.
                lastProgressedId.put(quest.group(), quest.id());
            }
        }
        // Forget those that disappeared.
        doneByQuestId.keySet().retainAll(presentIds);

        // Status: by group, the scroll holding the ACTIVE objective is
        // highlighted; other duplicates are "waiting". "Duplicate" only
        // when nothing progressed yet and several unfinished ones share the group.
        Map<String, List<QuestInfo>> groups = new LinkedHashMap<>();
        for (QuestInfo quest : all) {
            // LinkedHashMap keeps groups in inventory order before the stable sort below.
            groups.computeIfAbsent(quest.group(), __ -> new ArrayList<>()).add(quest);
        }
        List<QuestEntry> result = new ArrayList<>();
        for (List<QuestInfo> group : groups.values()) {
            // Holds the unfinished objectives; finished duplicates never compete for the active
            // slot.
            List<QuestInfo> unfinished = group.stream().filter(q -> !q.finished()).toList();
            String activeId = lastProgressedId.get(group.get(0).group());
            boolean hasActive = activeId != null
                && unfinished.stream().anyMatch(q -> q.id().equals(activeId));
            for (QuestInfo quest : group) {
                QuestStatus status;
                // Finished ones and groups with at most one unfinished member are never marked as
                // duplicates.
                if (quest.finished() || unfinished.size() <= 1) {
                    status = QuestStatus.SEUL;
                } else if (hasActive) {
                    status = quest.id().equals(activeId) ? QuestStatus.ACTIF : QuestStatus.EN_ATTENTE;
                } else {
                    status = QuestStatus.DOUBLON;
                }
                result.add(new QuestEntry(quest, status, unfinished.size()));
            }
        }
        // List.sort is stable, so equal ranks keep their inventory order.
        result.sort(Comparator.comparingInt(QuestTracker::sortRank));
        quests = result;

        // Completion notification (once per objective, reset when the
        // objective is unfinished or gone).
        for (QuestInfo quest : all) {
            if (!quest.finished()) {
                // A counter dropping back below its goal re-arms the notification.
                notifiedQuestIds.remove(quest.id());
                continue;
            }
            // add() returning false means this id was already notified. On the first sync ids are
            // still recorded, so objectives already done make no sound later.
            if (notifiedQuestIds.add(quest.id()) && !firstSync && QuestsClientMod.config.notifyDone) {
                player.playSound(SoundEvents.PLAYER_LEVELUP, 0.6f, 1.4f);
                // Banner notification; chat message when it is not shown.
                if (!Notifications.show(Notifications.NotifyCategory.QUETE,
                        () -> new ItemStack(Items.WRITABLE_BOOK),
                        null, "Quête terminée", 0x55DD66,
                        quest.text().getString(), true)) {
                    QuestsClientMod.sendChatMessage(client, Component.literal("✔ Objectif terminé : ")
                        .withStyle(ChatFormatting.GREEN).append(quest.text().copy()));
                }
            }
        }
        // Ids no longer present are forgotten, so a scroll brought back finished notifies again.
        notifiedQuestIds.retainAll(presentIds);
        // Cleared only after a full pass with a player, since the early return leaves it set.
        firstSync = false;
    }

    /** Display order: single/active first, then duplicates, waiting ones,
     * and objectives still to reveal last.*/
    private static int sortRank(QuestEntry entry) {
        // Scrolls still to reveal always sort last, whatever their status.
        if (entry.quest().needsActivation()) return 3;
        return switch (entry.status()) {
            case ACTIF, SEUL -> 0;
            case DOUBLON -> 1;
            case EN_ATTENTE -> 2;
        };
    }

    /**
     * @return true if this stack is a quest scroll (with readable lore or not).
     */
    private static boolean scanStack(int slot, ItemStack stack, List<QuestInfo> out) {
        if (stack == null || stack.isEmpty()) return false;
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore == null) return false;
        // Pickaxes are skipped.
        if (BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().endsWith("pickaxe")) return false;
        return parseScroll(slot, stack.getHoverName(), lore.lines(), out);
    }

    /**
     * Extracts the objective(s) from a scroll's lore.
     *
     * @param stackName actual name of the stack (scroll detection).
     * @param lore     lore lines, in order.
     * @param out      target list (several objectives possible).
     */
    public static boolean parseScroll(int slot, Component stackName, List<Component> lore, List<QuestInfo> out) {
        // The name check matches "Parchemin" in any case or accent form, and only matters when no
        // objective line is found.
        boolean questLike = normalizeKey(stackName.getString()).contains("parchemin");
        boolean found = false;
        for (Component lineComp : lore) {
            String line = lineComp.getString();
            // Spaces and accents are normalised first, so "Révéler" and "reveler" both match.
            if (normalizeKey(normalizeSpaces(line)).contains("reveler")) {
                // Objective still to be revealed: one placeholder entry for
                // the scroll, unless an objective was already read.
                if (!found) {
                    out.add(new QuestInfo(slot, stackName.copy(),
                        "non-revele|" + slot, -1, -1, true));
                }
                found = true;
                // A scroll still to reveal yields at most one entry. Objectives read before this
                // line are kept, and no placeholder is added.
                break; // the rest of the lore is not read
            }
            // Example: "• Miner des blocs (1 200 / 4 000)" gives counts "1 200" and "4 000".
            Matcher matcher = PAREN_COUNT_PATTERN.matcher(line);
            if (!matcher.find()) continue;
            int done = parseCount(matcher.group(1));
            int target = parseCount(matcher.group(2));
            // Lines whose goal is unreadable or zero are skipped rather than recorded.
            if (target <= 0) continue;

            // Text slice KEEPING the styles (colors), no prefix bullet, no
            // trailing spaces → reusable as is by the chat and the panel.

            // Backtrack over the spaces separating the counter from the text.
            int end = matcher.start();
            while (end > 0 && Character.isWhitespace(line.charAt(end - 1))) end--;
            // Leading bullets ("•", "▪", "-"…) removed.
            Matcher bullet = BULLET_PREFIX_PATTERN.matcher(line);
            // "start" and "end" index the flattened string, which sliceComponent walks with the
            // same character offsets.
            int start = bullet.find() ? bullet.end() : 0;
            if (start >= end) continue; // no text before the counter
            Component text = sliceComponent(lineComp, start, end);

            // "MINE 4 000 blocs" and "MINE 6 000 blocs" = same objective:
            // the numbers vary between two scrolls, the actual text doesn't.
            String group = normalizeKey(normalizeSpaces(line.substring(start, end)))
                .replaceAll("[\\d\u00A0\u202F.,]+", "#")
                .replaceAll("\\s+", " ")
                .strip();

            // The same slot can add several entries, one per counter line.
            out.add(new QuestInfo(slot, text, group, done, target, false));
            found = true;
        }

        // Named like a scroll but no objective read: listed as unrecognised.
        if (questLike && !found) {
            // target -1 keeps the entry unfinished. Its group is unique per slot, so it never
            // forms a duplicate group.
            out.add(new QuestInfo(slot,
                stackName.copy().append(Component.literal(" · objectif non reconnu (/qol quetes debug)")
                    .withStyle(ChatFormatting.RED)),
                "inconnu|" + slot, -1, -1, false));
            found = true;
        }
        return found;
    }

    /**
     * Keeps the styles (colors) of the {@code [from, to[} slice of a lore
     * line, since {@link Component#visit} walks the leaves in order and lets
     * us extract a fragment while preserving the styling of each piece.
     */
    private static Component sliceComponent(Component source, int from, int to) {
        MutableComponent out = Component.empty();
        // A one-element array, so the lambda can update the running offset.
        int[] cursor = {0};
        source.visit((style, text) -> {
            int start = cursor[0];
            int end = start + text.length();
            cursor[0] = end;
            int left = Math.max(start, from);
            int right = Math.min(end, to);
            // Leaves outside [from, to) add nothing; partial overlaps are cut at the bounds.
            if (left < right) {
                out.append(Component.literal(text.substring(left - start, right - start)).withStyle(style));
            }
            return Optional.empty(); // go until the end to advance the cursor correctly
        }, Style.EMPTY);
        return out;
    }

    /**
     * Counter: digits only ("40 000", "40'000", "40,000", or "6606666666666")
     * up to the first 9 digits.
     *
     * @return -1 if no number found.
     */
    private static int parseCount(String text) {
        // All non-digits are dropped, so separators of any kind disappear: "40'000" becomes 40000.
        String digits = text.replaceAll("\\D", "");
        if (digits.isEmpty()) return -1;
        try {
            // Nine digits always fit an int. "6606666666666" is cut to 660666666.
            return Integer.parseInt(digits.length() > 9 ? digits.substring(0, 9) : digits);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Non-breaking spaces to regular spaces, whitespace collapsed and trimmed.*/
    public static String normalizeSpaces(String text) {
        return text.replace('\u00A0', ' ').replace('\u202F', ' ')
            .replaceAll("\\s+", " ").strip();
    }

    /** Matching key: without accents ("réduites" = "reduites"), lower case, trimmed. */
    public static String normalizeKey(String text) {
    // NFD splits accents into combining marks, which \p{M} then removes. Locale.ROOT keeps
    // lower-casing independent of the system language.
    return Normalizer.normalize(text, Normalizer.Form.NFD) 
        .replaceAll("\\p{M}", "") 
        .toLowerCase(Locale.ROOT) 
        .strip(); 
}

    /** "200000" to "200 000".*/
    public static String formatThousands(int n) {
        String digits = Integer.toString(n);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A space goes before every group of three counted from the right: 1234567 becomes "1
            // 234 567".
            if (i > 0 && (digits.length() - i) % 3 == 0) out.append(' ');
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

}
