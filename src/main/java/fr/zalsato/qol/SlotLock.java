package fr.zalsato.qol;

import java.lang.reflect.Field;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

/**
 * Cases verrouillees dans l'inventaire : le clic molette sur une case la
 * verrouille (ou la deverrouille). Les cases verrouillees, surlignees d'un
 * cadenas dans tout inventaire, refusent les actions de slot, les echanges
 * par touche et l'usage de la case active, avec un message de refus.
 * Cases stockees par index d'inventaire joueur : les index sont les memes
 * partout, inventaire ou conteneur.
 */
public final class SlotLock {

    /** Dernier message de refus : affiche a la premiere tentative, puis au plus toutes les 0,8 s. */
    private static long lastWarnMillis;
    private static Field hoveredSlotField;
    private static Field leftPosField;
    private static Field topPosField;

    private SlotLock() {}

    /** Case d'inventaire joueur verrouillee (et module actif) ? */
    public static boolean isSlotLocked(int index) {
        // Locked slots are ignored while the module is off, even if they are still saved in the
        // config.
        return ModuleRegistry.isEnabled("slotlock") && ModuleRegistry.config.lockedSlots.contains(index);
    }

    /** Index dans l'inventaire joueur d'un slot, ou -1 si le slot n'en fait pas partie. */
    public static int playerSlotIndex(Slot slot) {
        // Only slots backed by the player Inventory have an index; container slots give -1 and are
        // never locked.
        if (slot == null || !(slot.container instanceof Inventory)) return -1;
        return slot.getContainerSlot();
    }

    /**
     * Autorise ou refuse une action sur un slot. Retourne false + message de
     * refus si la case visee, ou la case echangee par touche, est verrouillee.
     */
    public static boolean allowSlotAction(Slot slot, int button, ContainerInput action) {
        if (!ModuleRegistry.isEnabled("slotlock")) return true;
        int index = playerSlotIndex(slot);
        if (index >= 0 && isSlotLocked(index)) {
            showLockedMessage();
            return false;
        }
        // Touche 1..9 ou F : echange direct de la case active, meme regle.
        if (action == ContainerInput.SWAP) {
            // In a SWAP the button is the target hotbar index 0..8, or 40 for the offhand key F,
            // and it is checked against the same lock set.
            if ((button >= 0 && button <= 8 && isSlotLocked(button))
                    || (button == 40 && isSlotLocked(40))) {
                showLockedMessage();
                return false;
            }
        }
        return true;
    }

    /**
     * Garde de la case active. Retourne false + message de refus si la case
     * active est verrouillee.
     */
    public static boolean allowSelectedSlot() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return true;
        // Blocks using the held item when the active hotbar slot is locked.
        if (!isSlotLocked(mc.player.getInventory().getSelectedSlot())) return true;
        showLockedMessage();
        return false;
    }

    private static void showLockedMessage() {
        long now = System.currentTimeMillis();
        // Repeated refusals within 800 ms do not show the message again; the first one always
        // does, since lastWarnMillis starts at 0.
        if (now - lastWarnMillis < 800L) return;
        lastWarnMillis = now;
        Minecraft.getInstance().gui.hud.setOverlayMessage(
                Component.literal("🔒 Case verrouillée · clic molette dessus pour la déverrouiller")
                        .withStyle(ChatFormatting.GOLD), false);
    }

    /** Clic molette sur une case : verrouille/deverrouille + message. */
    public static void registerSlotLock() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!(screen instanceof AbstractContainerScreen<?> containerScreen)) return;
            ScreenMouseEvents.allowMouseClick(screen).register((s, click) -> {
                // Only the middle button (2) is taken over; other clicks pass through.
                if (click.button() != 2 || !ModuleRegistry.isEnabled("slotlock")) return true;
                int index = playerSlotIndex(getHoveredSlot(containerScreen));
                // A click on an empty spot or a container slot goes on to vanilla handling.
                if (index < 0) return true;
                boolean nowLocked = !ModuleRegistry.config.lockedSlots.contains(index);
                if (nowLocked) ModuleRegistry.config.lockedSlots.add(index);
                else ModuleRegistry.config.lockedSlots.remove(index);
                // Saved on every toggle so the locks survive a restart.
                ModuleRegistry.config.save();
                client.gui.hud.setOverlayMessage(Component.literal(
                        nowLocked ? "🔒 Case verrouillée" : "🔓 Case déverrouillée")
                        .withStyle(ChatFormatting.GOLD), false);
                // Returning false consumes the middle click, so vanilla does not also act on it
                // (for example a creative pick).
                return false;
            });
            // Cadenas dans le coin haut droit des cases verrouillees.
            ScreenEvents.afterExtract(screen).register((s, g, mx, my, td) -> {
                if (!ModuleRegistry.isEnabled("slotlock") || ModuleRegistry.config.lockedSlots.isEmpty()) return;
                int[] origin = getScreenOrigin(containerScreen);
                for (Slot slot : containerScreen.getMenu().slots) {
                    int index = playerSlotIndex(slot);
                    if (index >= 0 && ModuleRegistry.config.lockedSlots.contains(index)) {
                        // Slot x/y are relative to the frame, so the screen origin is added.
                        drawLockIcon(g, origin[0] + slot.x, origin[1] + slot.y);
                    }
                }
            });
        });
    }

    /** Voile sur la case et petit cadenas dans son coin haut droit. */
    private static void drawLockIcon(GuiGraphicsExtractor g, int x, int y) {
        g.fill(x, y, x + 16, y + 16, 0x30FF3030); // voile rouge discret
        int ox = x + 10, oy = y; // coin haut droit
        int c = 0xFFE0C060, d = 0xFF3A2A10;
        g.fill(ox + 1, oy, ox + 4, oy + 1, c);
        g.fill(ox, oy + 1, ox + 1, oy + 3, c);
        g.fill(ox + 4, oy + 1, ox + 5, oy + 3, c);
        g.fill(ox - 1, oy + 3, ox + 6, oy + 7, 0xFFD9A93C); // corps
        g.fill(ox + 2, oy + 4, ox + 3, oy + 6, d); // trou de serrure
    }

    // --- acces au slot sous le curseur et a l'origine du cadre (champs prives) ---

    private static Slot getHoveredSlot(AbstractContainerScreen<?> screen) {
        try {
            // The reflected fields are looked up once and cached; a failed lookup is retried on
            // the next call.
            if (hoveredSlotField == null) {
                hoveredSlotField = AbstractContainerScreen.class.getDeclaredField("hoveredSlot");
                hoveredSlotField.setAccessible(true);
            }
            return (Slot) hoveredSlotField.get(screen);
        } catch (Exception ignored) {
            // Any reflection failure behaves like no hovered slot, so the click passes through.
            return null;
        }
    }

    /** {left, top} du cadre de l'ecran ; secours au centrage standard 176x166 si le champ manque. */
    private static int[] getScreenOrigin(AbstractContainerScreen<?> screen) {
        try {
            if (leftPosField == null) {
                leftPosField = AbstractContainerScreen.class.getDeclaredField("leftPos");
                topPosField = AbstractContainerScreen.class.getDeclaredField("topPos");
                leftPosField.setAccessible(true);
                topPosField.setAccessible(true);
            }
            return new int[]{leftPosField.getInt(screen), topPosField.getInt(screen)};
        } catch (Exception ignored) {
            // Fallback: centre a 176x166 frame; on screens of another size the padlocks may be
            // misplaced.
            return new int[]{(screen.width - 176) / 2, (screen.height - 166) / 2};
        }
    }
}
