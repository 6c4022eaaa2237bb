package fr.zalsato.qol;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.ShulkerBoxBlock;

/**
 * Apercu des shulkers : au survol d'un shulker, son contenu s'affiche dans
 * l'info-bulle sous forme de grille 9x3, via TooltipComponent /
 * ClientTooltipComponent. Actif seulement avec le module "shulker" ; toute
 * erreur est absorbee et l'info-bulle vanilla reste intacte.
 */
public final class ShulkerTooltips {

    private ShulkerTooltips() {}

    /** Enregistre la traduction de TooltipComponent vers le rendu grille. */
    public static void init() {
        ClientTooltipComponentCallback.EVENT.register(data -> {
            // Any other tooltip data returns null and is left to the other handlers.
            if (data instanceof ShulkerContents grid) return new ShulkerTooltip(grid);
            return null;
        });
    }

    /**
     * Construit le TooltipComponent du shulker, ou null si rien a montrer.
     * Toute exception est absorbee.
     */
    public static TooltipComponent buildShulkerTooltip(ItemStack stack) {
        try {
            if (!ModuleRegistry.isEnabled("shulker")) return null;
            if (!(stack.getItem() instanceof BlockItem block)) return null;
            if (!(block.getBlock() instanceof ShulkerBoxBlock shulkerBlock)) return null;
            ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
            if (contents == null) return null;
            List<ItemStack> slots = new ArrayList<>();
            // At most 27 stacks are read, which matches the 9x3 grid.
            contents.allItemsCopyStream().limit(27).forEach(slots::add);
            boolean anyItem = slots.stream().anyMatch(item -> !item.isEmpty());
            // An empty shulker returns null, so it keeps the plain vanilla tooltip.
            if (!anyItem) return null;
            while (slots.size() < 27) slots.add(ItemStack.EMPTY);
            DyeColor dye = shulkerBlock.getColor();
            // An uncoloured shulker falls back to a fixed purple; the mask drops the alpha byte so
            // mix only gets RGB.
            int color = dye == null ? 0x8E6A9E : dye.getTextureDiffuseColor() & 0xFFFFFF;
            return new ShulkerContents(slots, color);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Donnees passees au rendu de l'info-bulle. */
    public record ShulkerContents(List<ItemStack> slots, int color) implements TooltipComponent { }

    /** Grille 9 colonnes x 3 lignes rendue dans la place reservee de l'info-bulle. */
    public record ShulkerTooltip(ShulkerContents grid) implements ClientTooltipComponent {

        private static final int PAD = 5;
        private static final int CELL = 18; // format exact des slots d'inventaire
        private static final int GAP = 2;
        /**
         * 5*2 + 9*18 + 8*2 = 188 pixels wide.
         */
        private static final int W = PAD * 2 + 9 * CELL + 8 * GAP;
        /**
         * 5*2 + 3*18 + 2*2 = 68 pixels high; getHeight adds 2 for spacing below the grid.
         */
        private static final int H = PAD * 2 + 3 * CELL + 2 * GAP;

        @Override
        public int getHeight(Font font) { return H + 2; }

        @Override
        public int getWidth(Font font) { return W; }

        @Override
        public void extractImage(Font font, int x, int y, int w, int h, GuiGraphicsExtractor g) {
            int base = grid.color();
            // Each shade blends the shulker colour toward a dark or light target, and OR-ing
            // 0xFF000000 makes it opaque.
            int bg = 0xFF000000 | mix(base, 0x1A1A22, 0.65f);
            int slotBg = 0xFF000000 | mix(base, 0x0E0E14, 0.80f);
            int border = 0xFF000000 | mix(base, 0xFFFFFF, 0.25f);
            g.fill(x, y, x + W, y + H, bg);
            g.outline(x, y, W, H, border);
            for (int i = 0; i < 27; i++) {
                int cellX = x + PAD + (i % 9) * (CELL + GAP);
                int cellY = y + PAD + (i / 9) * (CELL + GAP);
                g.fill(cellX, cellY, cellX + CELL, cellY + CELL, slotBg);
                ItemStack stack = grid.slots().get(i);
                if (!stack.isEmpty()) {
                    // The 16-pixel item is drawn offset by 1 so it sits centred in the 18-pixel
                    // cell.
                    g.item(stack, cellX + 1, cellY + 1);
                    g.itemDecorations(font, stack, cellX + 1, cellY + 1);
                }
            }
        }

        /** Melange lineaire : amount = 0 garde la couleur de base, 1 donne la cible. */
        private static int mix(int from, int to, float amount) {
            int r = (from >> 16) & 0xFF, gg = (from >> 8) & 0xFF, b = from & 0xFF;
            int tr = (to >> 16) & 0xFF, tg = (to >> 8) & 0xFF, tb = to & 0xFF;
            int nr = Math.round(r + (tr - r) * amount);
            int ng = Math.round(gg + (tg - gg) * amount);
            int nb = Math.round(b + (tb - b) * amount);
            // Inputs are masked to their RGB bytes and the result has no alpha byte, so callers
            // add the alpha.
            return (nr << 16) | (ng << 8) | nb;
        }
    }
}
