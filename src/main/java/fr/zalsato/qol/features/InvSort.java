/*
 * Sorts the player inventory, chests and shulker boxes on the client by sending the same pickup
 * clicks a player would make, and adds the buttons that start it. Pressing sort stores a
 * SortSession in the static activeSession. The end-of-tick handler then drives that session: it
 * replays queued clicks one per step, first merges partial identical stacks, then builds a sorted
 * target order and moves stacks into it one slot at a time. At most one session exists, and it
 * ends on completion, on a stop click, on a screen change or when the step budget runs out. A
 * separate deposit action shift-clicks inventory stacks into a chest that already holds the same
 * items.
 */
package fr.zalsato.qol.features;

import fr.zalsato.qol.Module;
import fr.zalsato.qol.ModuleRegistry;
import fr.zalsato.qol.ItemKeys;
import fr.zalsato.qol.SlotLock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Tri de l'inventaire : boutons + tri déterministe (passe de fusion d'abord,
 * puis placement). Un menu serveur est toujours refusé avant le premier clic.
 */
public final class InvSort {
    private InvSort() {}

    /**
     * Indexes match config.sortMode and the switch in sortedSnapshot: 0 type, 1 alphabetical, 2
     * quantity, 3 rarity; sortModeShortNames must keep the same length and order.
     */
    public static final String[] sortModeNames = {"Type", "Alphabétique", "Quantité", "Rareté"};
    private static final String[] sortModeShortNames = {"Type", "A → Z", "Quantité", "Rareté"};
    /**
     * Reloaded after every step, but onClientTick zeroes the cooldown before each call, so each
     * call there performs one step.
     */
    private static final int moveDelay = 2;
    /**
     * The single running sort, or null; read by the tick handler, the button callbacks and the
     * button label.
     */
    private static SortSession activeSession;

    // Paliers de rareté, du plus commun au plus rare.
    private static final String[] rarityNames = {
        "commun", "peu commun", "rare", "super rare", "epique", "elite", "legendaire",
        "ultime", "antique", "mythique", "ancestral", "primordial", "astral",
        "celeste", "divin", "spectral", "pulsar", "void"
    };

    /**
     * Registers the module, the tick handler and a screen-init hook; the hook runs on every opened
     * screen and adds the buttons only while the module is enabled.
     */
    public static void init() {
        ModuleRegistry.register(new Module("invsort", "Tri de l'inventaire",
            "Un bouton « Trier » dans ton inventaire et tes coffres. Clique sur le mode à côté pour choisir : type, A→Z, quantité ou rareté.",
            Module.Category.OUTILS, () -> Items.CHEST, false).withIconId(IdleMine.textureFor("mod_tri"))
            .withSettings(() -> List.of(
                Module.choiceSetting("Mode de tri", List.of(sortModeNames), () -> ModuleRegistry.config.sortMode, v -> ModuleRegistry.config.sortMode = v),
                Module.boolSetting("Trier aussi la barre rapide", () -> ModuleRegistry.config.sortHotbar, v -> ModuleRegistry.config.sortHotbar = v)))
            .withRequirements("Dans un coffre, « Ranger » dépose d'un clic tes objets que le coffre contient déjà (sans toucher à ta barre rapide).",
                "Les cases verrouillées ne bougent jamais. Rien ne se passe dans les menus du serveur (/minerais, boutiques, /ah…).",
                "Idée proposée par Lumo_."));

        ClientTickEvents.END_CLIENT_TICK.register(InvSort::onClientTick);
        ScreenEvents.AFTER_INIT.register((mc, screen, sw, sh) -> {
            if (!ModuleRegistry.isEnabled("invsort") || !(screen instanceof AbstractContainerScreen<?> acs)) return;
            // Only the player inventory, chests and shulker boxes get buttons; other container
            // screens are left untouched.
            if (!(screen instanceof InventoryScreen) && !(acs.getMenu() instanceof ChestMenu) && !(acs.getMenu() instanceof ShulkerBoxMenu)) return;
            Button sortBtn = Button.builder(Component.literal("⇅ Trier"), b -> startSort(mc, acs)).bounds(0, 0, 44, 14).build();
            Button modeBtn = Button.builder(Component.empty(), b -> {
                // Cycles 0→1→2→3→0 and saves at once; the button label follows on the next layout
                // run.
                ModuleRegistry.config.sortMode = (ModuleRegistry.config.sortMode + 1) % sortModeNames.length;
                ModuleRegistry.config.save();
            }).bounds(0, 0, 58, 14).build();
            // Pas de bouton « Ranger » dans l'inventaire du joueur.
            Button depositBtn = (acs instanceof InventoryScreen) ? null
                : Button.builder(Component.literal("⇩ Ranger"), b -> stashMatchingItems(mc, acs)).bounds(0, 0, 50, 14).build();
            Screens.getWidgets(screen).add(sortBtn);
            Screens.getWidgets(screen).add(modeBtn);
            if (depositBtn != null) Screens.getWidgets(screen).add(depositBtn);
            // Re-run after every screen tick so the buttons follow the panel and the labels follow
            // the mode and session; with leftPos 100 and imageWidth 176, x is 172, the mode button
            // spans 172–230, sort starts at 232 and ends at 276 (the panel's right edge), and
            // deposit spans 120–170.
            Runnable layout = () -> {
                int[] geom = getScreenBounds(acs);
                int x = geom[0] + geom[2] - 44 - 58 - 2;
                int y = geom[1] - 16;
                modeBtn.setX(x); modeBtn.setY(y);
                if (depositBtn != null) { depositBtn.setX(x - 52); depositBtn.setY(y); }
                sortBtn.setX(x + 60);
                sortBtn.setY(y);
                int mode = Math.floorMod(ModuleRegistry.config.sortMode, sortModeShortNames.length);
                modeBtn.setMessage(Component.literal(sortModeShortNames[mode]).withStyle(ChatFormatting.GRAY));
                // Shows Stop only on the screen that owns the running session.
                sortBtn.setMessage(isSorting() && activeSession.screen == acs
                    ? Component.literal("■ Stop").withStyle(ChatFormatting.RED)
                    : Component.literal("⇅ Trier"));
            };
            layout.run();
            ScreenEvents.afterTick(screen).register(s -> layout.run());
            // N'importe quel clic extérieur aux boutons arrête un tri en cours.
            ScreenMouseEvents.allowMouseClick(screen).register((s, ev) -> {
                // Returning true always lets the click through, so a press on the sort button
                // itself still reaches startSort and toggles the sort off there.
                if (isSorting() && !sortBtn.isMouseOver(ev.x(), ev.y()) && !modeBtn.isMouseOver(ev.x(), ev.y())
                    && (depositBtn == null || !depositBtn.isMouseOver(ev.x(), ev.y()))) stopSort(mc, "Tri arrêté.");
                return true;
            });
        });
    }

    public static boolean isSorting() { return activeSession != null; }

    /**
     * The sort button toggles: a second press stops the running session. The empty-cursor check is
     * needed because every planned click sequence assumes it starts with nothing held. Only the
     * session is created here; the first click is sent on the next client tick.
     */
    private static void startSort(Minecraft mc, AbstractContainerScreen<?> acs) {
        if (isSorting()) { stopSort(mc, "Tri arrêté."); return; }
        if (mc.player == null || mc.gameMode == null) return;
        if (!acs.getMenu().getCarried().isEmpty()) { showMessage(mc, "Pose d'abord l'objet que tu tiens avec la souris."); return; }
        List<Slot> slots = collectSortableSlots(mc, acs);
        if (slots == null) return;
        SortSession s = new SortSession();
        s.screen = acs;
        s.slots = slots;
        activeSession = s;
    }

    /**
     * Cases triables du menu, avec le refus des menus serveur intégré.
     * Null = menu interdit (message déjà affiché). L'inventaire du joueur exclut
     * les 9 cases de la barre rapide (container slots 0-8) tant que l'option est off.
     */
    private static List<Slot> collectSortableSlots(Minecraft mc, AbstractContainerScreen<?> acs) {
        List<Slot> slots = new ArrayList<>();
        // On the inventory screen only player container slots 9–35 are sorted, plus 0–8 when the
        // hotbar option is on; 36 and above are left out.
        boolean invOnly = acs instanceof InventoryScreen;
        for (Slot sl : acs.getMenu().slots) {
            boolean fromPlayer = sl.container instanceof Inventory;
            if (invOnly) {
                if (!fromPlayer) continue;
                int cs = sl.getContainerSlot();
                if (cs >= 36 || (cs < 9 && !ModuleRegistry.config.sortHotbar)) continue;
            } else if (fromPlayer) {
                continue;
            }
            // Locks are looked up by container slot, so they apply to player slots only.
            if (fromPlayer && SlotLock.isSlotLocked(sl.getContainerSlot())) continue;
            slots.add(sl);
        }
        // One stack whose accent-folded lore mentions clicking is enough to reject the whole menu,
        // before any click is sent.
        for (Slot sl : slots) {
            ItemStack st = sl.getItem();
            if (st.isEmpty()) continue;
            for (Component line : ItemKeys.loreLines(st)) {
                String norm = ItemKeys.foldAccents(line.getString());
                if (norm.contains("clic") || norm.contains("click")) {
                    showMessage(mc, "Ce menu appartient au serveur : le tri n'y est pas possible.");
                    return null;
                }
            }
        }
        return slots;
    }

    /**
     * Dépose d'un shift-clic dans le coffre ouvert chaque pile de l'inventaire
     * (hors barre rapide et cases verrouillées) que le coffre contient déjà
     * (même objet, mêmes composants).
     */
    private static void stashMatchingItems(Minecraft mc, AbstractContainerScreen<?> acs) {
        if (mc.player == null || mc.gameMode == null || isSorting()) return;
        if (!acs.getMenu().getCarried().isEmpty()) { showMessage(mc, "Pose d'abord l'objet que tu tiens avec la souris."); return; }
        // From a chest screen this returns the chest's own slots, so known holds copies of what
        // the chest contained when the button was pressed; a rejected server menu stops the
        // deposit here too.
        List<Slot> stash = collectSortableSlots(mc, acs);
        if (stash == null) return;
        List<ItemStack> known = new ArrayList<>();
        for (Slot sl : stash) if (!sl.getItem().isEmpty()) known.add(sl.getItem().copy());
        int moved = 0;
        for (Slot sl : acs.getMenu().slots) {
            if (!(sl.container instanceof Inventory)) continue;
            int cs = sl.getContainerSlot();
            // Uses player slots 9–35 whatever the hotbar option says.
            if (cs < 9 || cs >= 36 || SlotLock.isSlotLocked(cs)) continue; // inventaire joueur (hors barre), jamais les verrouillées
            ItemStack st = sl.getItem();
            if (st.isEmpty()) continue;
            boolean present = false;
            // Matches item and components but ignores count, so a chest holding 1 cobblestone
            // pulls every cobblestone stack.
            for (ItemStack k : known) if (ItemStack.isSameItemSameComponents(k, st)) { present = true; break; }
            if (!present) continue;
            // Button 0 with QUICK_MOVE is a shift-click; moved counts clicks sent, not items the
            // chest actually accepted.
            mc.gameMode.handleContainerInput(acs.getMenu().containerId, sl.index, 0, ContainerInput.QUICK_MOVE, mc.player);
            moved++;
        }
        showMessage(mc, moved == 0 ? "Rien à ranger : le coffre ne contient aucun de tes objets."
            : moved + " pile" + (moved > 1 ? "s" : "") + " rangée" + (moved > 1 ? "s" : "") + " dans le coffre.");
    }

    /**
     * Dropping the session also drops its queued clicks; the tick loop and the button label see
     * null on their next run.
     */
    private static void stopSort(Minecraft mc, String message) {
        activeSession = null;
        if (message != null) showMessage(mc, message);
    }

    private static void onClientTick(Minecraft mc) {
        if (activeSession == null) return;
        // Up to 2000 steps per tick; a merge costs one planning step plus three click steps, and
        // the loop ends early once the session is cleared.
        for (int i = 0; i < 2000 && activeSession != null; i++) {
            activeSession.cooldown = 0;
            tickSession(mc); // délai remis à zéro : plusieurs étapes par tick
        }
    }

    /**
     * One step, in priority order: validate the screen, replay one queued click, return a held
     * item, then plan the next merge or move.
     */
    private static void tickSession(Minecraft mc) {
        SortSession s = activeSession;
        if (s == null) return;
        // Closing or switching the screen ends the sort silently, without a message.
        if (mc.player == null || mc.gameMode == null || mc.gui.screen() != s.screen) {
            activeSession = null;
            return;
        }
        // Post-decrement: from 0 the test fails, the cooldown becomes -1 and is then reloaded.
        if (s.cooldown-- > 0) return;
        s.cooldown = moveDelay;
        AbstractContainerMenu menu = s.screen.getMenu();
        // Clicks are sent one per step and in queue order as left clicks; planning only runs once
        // the queue is empty, so each plan reads slot contents after the previous clicks.
        if (!s.pendingClicks.isEmpty()) {
            int[] cl = s.pendingClicks.remove(0);
            mc.gameMode.handleContainerInput(menu.containerId, cl[0], cl[1], ContainerInput.PICKUP, mc.player);
            return;
        }
        // Curseur non vide : reposer l'objet dans la première case triée vide.
        if (!menu.getCarried().isEmpty()) {
            for (Slot sl : s.slots) {
                if (sl.getItem().isEmpty()) {
                    s.pendingClicks.add(new int[]{sl.index, 0});
                    return;
                }
            }
            stopSort(mc, "Tri arrêté : plus de place pour reposer l'objet.");
            return;
        }
        // Counts planning steps only, not clicks, which also bounds repeated recomputations of the
        // target order.
        if (++s.planSteps > 600) { stopSort(mc, "Tri arrêté (trop long)."); return; }
        // The target order is taken only after all merges, so its counts are the final ones.
        if (s.phase == 0) {
            if (!tryMergeStacks(s)) {
                s.phase = 1;
                s.expectedStacks = sortedSnapshot(s.slots);
            }
            return;
        }
        if (!tryPlaceStack(s)) {
            stopSort(mc, "✔ Rangé (" + sortModeNames[Math.floorMod(ModuleRegistry.config.sortMode, sortModeNames.length)].toLowerCase(Locale.ROOT) + ").");
        }
    }

    /** Planifie la fusion de deux piles incomplètes identiques (la plus lointaine vers la première) ; false s'il n'y en a plus. */
    private static boolean tryMergeStacks(SortSession s) {
        // The earliest partial stack absorbs the latest matching partial one. The three clicks
        // pick up the source, drop onto the target (which takes as much as fits), then put any
        // remainder back into the now-empty source. Example with a maximum of 64: 40 and 50 give
        // 64 and 26, and the pair is not merged again. Each merge fills a target or empties a
        // source, so the merge phase ends.
        for (int i = 0; i < s.slots.size(); i++) {
            ItemStack target = s.slots.get(i).getItem();
            if (target.isEmpty() || target.getCount() >= target.getMaxStackSize()) continue;
            for (int j = s.slots.size() - 1; j > i; j--) {
                ItemStack src = s.slots.get(j).getItem();
                if (src.isEmpty() || src.getCount() >= src.getMaxStackSize()) continue;
                if (ItemStack.isSameItemSameComponents(target, src)) {
                    s.pendingClicks.add(new int[]{s.slots.get(j).index, 0});
                    s.pendingClicks.add(new int[]{s.slots.get(i).index, 0});
                    s.pendingClicks.add(new int[]{s.slots.get(j).index, 0});
                    return true;
                }
            }
        }
        return false;
    }

    /** Planifie l'échange qui amène la pile attendue dans la première case incorrecte ; false une fois tout en place. */
    private static boolean tryPlaceStack(SortSession s) {
        // Slots before i already match the target, so the first mismatch is fixed by pulling the
        // expected stack from a later slot only.
        for (int i = 0; i < s.slots.size(); i++) {
            ItemStack expected = i < s.expectedStacks.size() ? s.expectedStacks.get(i) : ItemStack.EMPTY;
            ItemStack actual = s.slots.get(i).getItem();
            if (stacksMatch(expected, actual)) continue;
            // Expected becomes EMPTY once i passes the end of expectedStacks, and that ends the
            // sort here.
            if (expected.isEmpty()) return false; // plus aucune pile attendue : tri terminé
            for (int j = i + 1; j < s.slots.size(); j++) {
                if (!stacksMatch(expected, s.slots.get(j).getItem())) continue;
                int from = s.slots.get(j).index;
                int to = s.slots.get(i).index;
                s.pendingClicks.add(new int[]{from, 0});
                s.pendingClicks.add(new int[]{to, 0});
                // Into an empty slot two clicks suffice; otherwise the second click swaps, and the
                // third drops the displaced stack into the slot just vacated.
                if (!actual.isEmpty()) s.pendingClicks.add(new int[]{from, 0});
                return true;
            }
            // Returning true makes this count as a step, so placing restarts against the new order
            // on the next step.
            s.expectedStacks = sortedSnapshot(s.slots); // pile attendue introuvable : recalculer l'ordre cible
            return true;
        }
        return false;
    }

    private static boolean stacksMatch(ItemStack a, ItemStack b) {
        // Two empty stacks match; an empty and a non-empty stack never do.
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getCount() == b.getCount() && ItemStack.isSameItemSameComponents(a, b);
    }

    /** Ordre cible : les piles du menu non vides, triées selon le mode choisi. */
    private static List<ItemStack> sortedSnapshot(List<Slot> slots) {
        List<ItemStack> stacks = new ArrayList<>();
        // Totals are summed per sortKey, so quantity mode ranks items by their total across all
        // stacks: dirt 64+64+10 = 138 comes before one stack of 64 stone.
        Map<String, Integer> totals = new HashMap<>();
        for (Slot sl : slots) {
            ItemStack st = sl.getItem();
            if (st.isEmpty()) continue;
            // Copies keep the target fixed while the clicks change the real slots.
            stacks.add(st.copy());
            totals.merge(sortKey(st), st.getCount(), Integer::sum);
        }
        Comparator<ItemStack> byName = Comparator.comparing(InvSort::nameSortKey);
        Comparator<ItemStack> byId = Comparator.comparing(InvSort::sortKey);
        Comparator<ItemStack> bigFirst = Comparator.comparingInt(st -> -st.getCount());
        Comparator<ItemStack> cmp = switch (Math.floorMod(ModuleRegistry.config.sortMode, sortModeNames.length)) {
            case 1 -> byName.thenComparing(byId);
            case 2 -> Comparator.comparingInt((ItemStack st) -> -totals.getOrDefault(sortKey(st), 0))
                .thenComparing(byName).thenComparing(byId);
            // Negated so rarer comes first; items with no rarity score -1 and go after every tier
            // found by name.
            case 3 -> Comparator.comparingDouble((ItemStack st) -> -rarityRank(st)).thenComparing(byName).thenComparing(byId);
            default -> Comparator.comparingInt(InvSort::categoryRank).thenComparing(byName).thenComparing(byId);
        };
        // Final tie-break puts bigger stacks first, so an item's partial stack lands after its
        // full ones.
        stacks.sort(cmp.thenComparing(bigFirst));
        return stacks;
    }

    // Clé alphabétique du nom affiché, sans les caractères U+A500 à U+A63F.
    private static String nameSortKey(ItemStack s) {
        return ItemKeys.foldAccents(ItemKeys.normalizeSpaces(s.getHoverName().getString()).replaceAll("[\\uA500-\\uA63F]", ""));
    }

    /**
     * Id plus displayed name, so renamed items of the same id stay distinct both in the totals and
     * in the last tie-break.
     */
    private static String sortKey(ItemStack s) {
        return ItemKeys.itemId(s) + "|" + s.getHoverName().getString();
    }

    /**
     * Checks run in order, so a shulker box (also a BlockItem) gets 2, not 4. Ranks: 0 damageable
     * tools and swords, 1 other damageable items, 2 shulker boxes, 3 fragments, ingots and raw
     * materials, 4 other blocks, 5 food, 6 everything else.
     */
    private static int categoryRank(ItemStack s) {
        String id = ItemKeys.itemId(s);
        if (s.isDamageableItem() && (id.endsWith("_pickaxe") || id.endsWith("_axe") || id.endsWith("_shovel") || id.endsWith("_hoe") || id.endsWith("_sword"))) return 0;
        if (s.isDamageableItem()) return 1;
        if (id.endsWith("shulker_box")) return 2;
        // Fragments, lingots et minerais bruts.
        String key = ItemKeys.itemKey(s);
        if (key.startsWith("FRAG|") || key.startsWith("INGOT|") || key.startsWith("GOLD|") || id.contains("ingot") || id.contains("scrap") || id.contains("raw_")) return 3;
        if (s.getItem() instanceof BlockItem) return 4;
        if (s.has(DataComponents.FOOD)) return 5;
        return 6;
    }

    // Rang de rareté : marqueur de palier d'abord, sinon nom de rareté trouvé dans le nom et le lore ; plus rare = rang plus haut.
    private static double rarityRank(ItemStack s) {
        String marker = ItemKeys.extractTierMarker(s.getHoverName().getString());
        if (!marker.isEmpty()) {
            Long chance = ItemKeys.lookupChance(marker);
            // A known marker scores ten times log10 of its value, e.g. 1000 gives 30.
            if (chance != null) return Math.log10(chance) * 10.0;
        }
        StringBuilder sb = new StringBuilder(ItemKeys.foldAccents(s.getHoverName().getString()));
        for (Component line : ItemKeys.loreLines(s)) sb.append(' ').append(ItemKeys.foldAccents(line.getString()));
        String text = sb.toString();
        int rank = -1;
        int longest = 0;
        for (int i = 0; i < rarityNames.length; i++) {
            // The longest name found wins, ties going to the later index: text with "super rare"
            // also contains "rare", but "super rare" is longer and gives rank 3.
            if (text.contains(rarityNames[i]) && rarityNames[i].length() >= longest) {
                rank = i;
                longest = rarityNames[i].length();
            }
        }
        return rank;
    }

    private static void showMessage(Minecraft mc, String text) {
        // Shown in the action bar, not in chat.
        mc.gui.hud.setOverlayMessage(Component.literal(text).withStyle(ChatFormatting.GOLD), false);
    }

    // Position et largeur de l'écran, lues par réflexion.
    private static Field leftPosField, topPosField, imageWidthField;

    private static int[] getScreenBounds(AbstractContainerScreen<?> screen) {
        try {
            // The fields are looked up once and cached; later calls only read them.
            if (leftPosField == null) {
                leftPosField = AbstractContainerScreen.class.getDeclaredField("leftPos");
                topPosField = AbstractContainerScreen.class.getDeclaredField("topPos");
                imageWidthField = AbstractContainerScreen.class.getDeclaredField("imageWidth");
                for (Field f : new Field[]{leftPosField, topPosField, imageWidthField}) f.setAccessible(true);
            }
            return new int[]{leftPosField.getInt(screen), topPosField.getInt(screen), imageWidthField.getInt(screen)};
        } catch (Exception e) {
            // If reflection fails, a centred 176×166 panel is assumed: a 480-wide screen gives a
            // left of 152.
            return new int[]{(screen.width - 176) / 2, (screen.height - 166) / 2, 176};
        }
    }

    /**
     * Mutable state of one sort, only touched from the client tick and the screen callbacks.
     */
    public static final class SortSession {
        public AbstractContainerScreen<?> screen;
        public List<Slot> slots;
        /**
         * 0 while merging, 1 while placing stacks into expectedStacks.
         */
        public int phase;
        public List<ItemStack> expectedStacks;
        /**
         * Each entry holds a menu slot index (Slot.index, not the container slot) and a mouse
         * button, sent as a PICKUP click.
         */
        public final List<int[]> pendingClicks = new ArrayList<>();
        public int cooldown;
        /**
         * Incremented once per planning step; past 600 the sort stops.
         */
        public int planSteps;

        private SortSession() {}
    }
}
