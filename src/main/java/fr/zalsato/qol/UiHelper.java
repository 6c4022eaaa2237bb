/*
 * Maps short sprite keys to art texture names and native pixel sizes, then draws them, picks a
 * smaller pre-scaled variant by on-screen size, and falls back to IdleMine icons when a key is not
 * registered. The nine-slice methods stretch a frame texture into any box, and the panels,
 * buttons, pills, tabs and progress bars call them with fixed texture sizes, borders and scales.
 * Cartoon text resolves a font resource from the requested size and the current GUI scale, snaps
 * it to the physical pixel grid and stamps it nine times to draw an outline. All state lives in
 * static maps filled once by the static initializer.
 */
package fr.zalsato.qol;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import fr.zalsato.qol.features.IdleMine;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/**
 * Boîte à outils visuelle : sprites « art » sous {@code textures/art/}, cadres 9-tranches et texte à la
 * police cartoon avec contour.
 */
public final class UiHelper {
    /**
     * Outline color that drawCartoonText passes to drawCartoonTextOutlined; its top byte is read
     * as the alpha.
     */
    public static final int DEFAULT_OUTLINE = -14018032;
    /**
     * relicSprite clamps its slot index to 0..4 to index this array, and the static block
     * registers tiers 0..5 for each name.
     */
    public static final String[] RELIC_SLOTS = {"pioche", "casque", "lanterne", "amulette", "anneau"};
    /** Clé de sprite → { nom de texture, taille native en pixels }. */
    private static final Map<String, Object[]> SPRITES = new HashMap<>();
    /**
     * Six names, one for each pickaxe tier 0..5 that pickaxeSprite can return.
     */
    public static final String[] PICKAXE_NAMES;
    /**
     * Only these sizes become part of font ids; nearestFontSize always returns one of them.
     */
    private static final int[] FONT_SIZES;
    /**
     * Filled lazily by font(), keyed by size * 16 + scale.
     */
    private static final Map<Integer, FontDescription> FONT_CACHE;

    static {
        // Worker sprites use the same string as key and texture name, at a native size of 96.
        for (String s : IdleMine.WORKER_KEYS) {
            SPRITES.put("w_" + s, new Object[]{"w_" + s, 96});
        }
        for (String s : new String[]{"p_golem", "p_chat", "p_chauve", "p_taupe", "p_luciole", "p_dragon", "p_chatnoir",
                "p_phenix"}) {
            SPRITES.put(s, new Object[]{s, 128});
        }
        // Unlike the other groups, the key w_b0..w_b6 differs from the texture name b0..b6.
        for (int i = 0; i <= 6; i++) {
            SPRITES.put("w_b" + i, new Object[]{"b" + i, 256});
        }
        SPRITES.put("logo", new Object[]{"logo", 256});
        for (String s : new String[]{"pepite", "gemme", "eclat", "etoile", "fragment_du_neant", "ame", "bonbon",
                "poussiere_de_forge", "flocon", "mine", "progression", "aventure", "evenements", "collection",
                "boutique", "quetes", "atelier", "constellation", "singularite", "anciens", "laboratoire", "familiers",
                "expeditions", "reliques", "defis", "boss_de_guilde", "marchand", "passe_de_saison", "halloween",
                "musee", "succes", "style", "stats", "classement", "aide", "frenesie", "ruee", "dynamite", "maree_d_or",
                "rappel", "coffre_commun", "coffre_rare", "coffre_legendaire", "filon", "critique", "profondeur",
                "production", "temps", "cadenas"}) {
            SPRITES.put("ic_" + s, new Object[]{"ic_" + s, 96});
        }
        // alias : clé utilisée ailleurs → icône existante
        for (String[] alias : new String[][]{{"nugget", "pepite"}, {"coin", "pepite"}, {"gem", "gemme"},
                {"shard", "eclat"}, {"star", "etoile"}, {"frag", "fragment_du_neant"}, {"souls", "ame"}, {"ame", "ame"},
                {"candy", "bonbon"}, {"flake", "flocon"}, {"pickaxe", "mine"}, {"scroll", "quetes"},
                {"potion", "laboratoire"}, {"guild_banner", "boss_de_guilde"}, {"skull", "defis"}, {"trophy", "succes"},
                {"museum", "musee"}, {"palette", "style"}, {"lock", "cadenas"}, {"depth", "profondeur"},
                {"filon", "filon"}, {"chest_c", "coffre_commun"}, {"chest_r", "coffre_rare"},
                {"chest_l", "coffre_legendaire"}, {"s_dyna", "dynamite"}, {"s_rappel", "rappel"},
                {"u_crit", "critique"}, {"u_depart", "pepite"}, {"u_contrat", "quetes"}, {"u_cle", "aventure"},
                {"u_gemmes", "gemme"}, {"u_veilleur", "temps"}, {"u_synergie", "production"}, {"c_auto", "production"},
                {"c_eclats", "eclat"}, {"c_memoire", "atelier"}, {"c_neant", "singularite"}, {"boss", "defis"}}) {
            // Each alias points to an existing ic_ texture. A later put on a key replaces the
            // earlier entry, so "ame" and "filon", already registered by the icon loop, are simply
            // overwritten with the same value.
            SPRITES.put(alias[0], new Object[]{"ic_" + alias[1], 96});
        }
        // u_pioche reuses the tier 4 pickaxe texture, so its native size must match the pioche_
        // entries at 128.
        SPRITES.put("u_pioche", new Object[]{"pioche_4", 128});
        SPRITES.put("u_fideles", new Object[]{"w_mineur", 96});
        for (String s : new String[]{"forgeron", "contremaitre", "voyante", "chrono", "marchand", "archeologue",
                "bourreau", "foreur", "alchimiste", "fortune", "sentinelle", "patriarche"}) {
            SPRITES.put("anc_" + s, new Object[]{"anc_" + s, 96});
        }
        // Registers exactly the six keys pioche_0..pioche_5 that pickaxeSprite can produce.
        for (int i = 0; i < 6; i++) {
            SPRITES.put("pioche_" + i, new Object[]{"pioche_" + i, 128});
        }
        // Five slots times six tiers gives 30 relic keys at 64 px. Since 64 is not greater than
        // 64, they can switch to the _s variant but never to _m.
        for (String s : RELIC_SLOTS) {
            for (int i = 0; i <= 5; i++) {
                SPRITES.put("r_" + s + "_" + i, new Object[]{"r_" + s + "_" + i, 64});
            }
        }
        PICKAXE_NAMES = new String[]{"Pioche en bois", "Pioche en pierre", "Pioche en fer", "Pioche en or", "Pioche en diamant",
                "Pioche du N\u00e9ant"};
        FONT_SIZES = new int[]{6, 8, 9, 10, 12, 13};
        FONT_CACHE = new HashMap<>();
    }

    /**
     * Static helpers only, so no instances.
     */
    private UiHelper() {}

    /** Sprite de pioche selon le niveau. */
    public static String pickaxeSprite(int level) {
        // Level thresholds at 10, 20, 30, 45 and 60. For example level 25 gives pioche_2, level 60
        // and above gives pioche_5, and negative levels give pioche_0.
        return "pioche_" + (level < 10 ? 0 : level < 20 ? 1 : level < 30 ? 2 : level < 45 ? 3 : level < 60 ? 4 : 5);
    }

    public static String relicSprite(int slot, int tier) {
        // Out-of-range input is clamped rather than rejected, so slot 9 with tier -2 becomes
        // r_anneau_0, which is always a registered key.
        return "r_" + RELIC_SLOTS[Math.clamp(slot, 0, 4)] + "_" + Math.clamp(tier, 0, 5);
    }

    /** Texture « art » par chemin relatif sous {@code textures/art/}. */
    public static Identifier artTexture(String name) {
        return IdleMine.textureFor("art/" + name);
    }

    /**
     * Dessine le sprite connu {@code name} dans la case (x, y, size×size), en choisissant la variante réduite
     * ({@code _s} / {@code _m}) d'après la taille réelle à l'écran. Renvoie {@code false} si le sprite est inconnu.
     */
    public static boolean drawArtSprite(GuiGraphicsExtractor extractor, String name, float x, float y, float size, int color) {
        // An unknown key returns false without drawing, which lets drawArtIcon fall back to
        // IdleMine.drawIcon.
        Object[] sprite = SPRITES.get(name);
        if (sprite == null) {
            return false;
        }
        int nativeSize = (Integer) sprite[1];
        // Converts the GUI size into physical pixels. For example size 16 at GUI scale 2 gives 32,
        // which is at most 40, so a 96 px sprite uses its _s 32 px variant. Size 32 gives 64, so
        // the same sprite uses _m.
        float screenSize = size * scale();
        String suffix = "";
        int texSize = nativeSize;
        if (screenSize <= 40.0F && nativeSize > 32) {
            suffix = "_s";
            texSize = 32;
        } else if (screenSize <= 80.0F && nativeSize > 64) {
            suffix = "_m";
            texSize = 64;
        }
        // drawTexture stretches the chosen texSize square into the size×size box, whichever
        // variant was picked.
        drawTexture(extractor, sprite[0] + suffix, x, y, size, size, texSize, texSize, color);
        return true;
    }

    /**
     * Returns at least 1, or 2 if reading the window scale throws, so callers can safely multiply
     * by it.
     */
    private static float scale() {
        try {
            return Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
        } catch (Exception e) {
            return 2.0F;
        }
    }

    public static void drawTexture(GuiGraphicsExtractor extractor, String name, float x, float y, float w, float h, int texW,
            int texH) {
        drawTexture(extractor, name, x, y, w, h, texW, texH, -1);
    }

    /** Dessine une texture entière étirée dans la case (x, y, w×h). */
    public static void drawTexture(GuiGraphicsExtractor extractor, String name, float x, float y, float w, float h, int texW,
            int texH, int color) {
        // Push and pop keep the translate and scale local to this blit.
        extractor.pose().pushMatrix();
        extractor.pose().translate(x, y);
        // Maps texture pixels onto the box. For example texW 32 into w 16 gives a 0.5 scale.
        extractor.pose().scale(w / texW, h / texH);
        // Blits the whole texture at native size in local coordinates, and the pose scale does the
        // resizing.
        extractor.blit(RenderPipelines.GUI_TEXTURED, artTexture(name), 0, 0, 0.0F, 0.0F, texW, texH, texW, texH, color);
        extractor.pose().popMatrix();
    }

    /** Sprite s'il existe, sinon rendu de repli. */
    public static void drawArtIcon(GuiGraphicsExtractor extractor, String name, float x, float y, float size) {
        if (!drawArtSprite(extractor, name, x, y, size, -1)) {
            IdleMine.drawIcon(extractor, name, x, y, size);
        }
    }

    /**
     * The color only tints a registered sprite; the fallback icon is drawn without it.
     */
    public static void drawArtIcon(GuiGraphicsExtractor extractor, String name, float x, float y, float size, int color) {
        if (!drawArtSprite(extractor, name, x, y, size, color)) {
            IdleMine.drawIcon(extractor, name, x, y, size);
        }
    }

    public static void drawNineSlice(GuiGraphicsExtractor extractor, String name, int x, int y, int w, int h, int texW, int texH,
            int border, float scale) {
        drawNineSlice(extractor, name, x, y, w, h, texW, texH, border, scale, -1);
    }

    /** Cadre 9-tranches : coins fixes, bords et centre étirés, le tout à l'échelle {@code scale}. */
    public static void drawNineSlice(GuiGraphicsExtractor extractor, String name, int x, int y, int w, int h, int texW, int texH,
            int border, float scale, int color) {
        // A box with zero or negative width or height draws nothing and leaves the pose untouched.
        if (w > 0 && h > 0) {
            Identifier identifier = artTexture(name);
            extractor.pose().pushMatrix();
            extractor.pose().translate(x, y);
            extractor.pose().scale(scale, scale);
            // Works in the scaled local space, so sizes are divided by scale. For example w 60 at
            // 0.33 gives round(181.8) = 182, with a floor of 2.
            int scaledW = Math.max(2, Math.round(w / scale));
            int scaledH = Math.max(2, Math.round(h / scale));
            // Corners are capped at half the box so opposite corners never overlap. For example
            // border 18 with scaledH 20 gives cornerH 10, and the full 18×18 texel corner is
            // squeezed into that.
            int cornerW = Math.min(border, scaledW / 2);
            int cornerH = Math.min(border, scaledH / 2);
            // Texel size of the middle strip between the texture's borders, which is stretched
            // across the edges and the center.
            int innerTexW = texW - 2 * border;
            int innerTexH = texH - 2 * border;
            int innerW = scaledW - 2 * cornerW;
            int innerH = scaledH - 2 * cornerH;
            RenderPipeline pipeline = RenderPipelines.GUI_TEXTURED;
            // Four corners, each sampling a border×border texel region from its texture corner.
            extractor.blit(pipeline, identifier, 0, 0, 0.0F, 0.0F, cornerW, cornerH, border, border, texW, texH, color);
            extractor.blit(pipeline, identifier, scaledW - cornerW, 0, texW - border, 0.0F, cornerW, cornerH, border, border, texW, texH, color);
            extractor.blit(pipeline, identifier, 0, scaledH - cornerH, 0.0F, texH - border, cornerW, cornerH, border, border, texW, texH, color);
            extractor.blit(pipeline, identifier, scaledW - cornerW, scaledH - cornerH, texW - border, texH - border, cornerW, cornerH, border, border, texW, texH,
                    color);
            // Edges are drawn only when the corners leave a gap between them; innerW is 0 when the
            // corners fill the width.
            if (innerW > 0) {
                extractor.blit(pipeline, identifier, cornerW, 0, border, 0.0F, innerW, cornerH, innerTexW, border, texW, texH, color);
                extractor.blit(pipeline, identifier, cornerW, scaledH - cornerH, border, texH - border, innerW, cornerH, innerTexW, border, texW, texH, color);
            }
            if (innerH > 0) {
                extractor.blit(pipeline, identifier, 0, cornerH, 0.0F, border, cornerW, innerH, border, innerTexH, texW, texH, color);
                extractor.blit(pipeline, identifier, scaledW - cornerW, cornerH, texW - border, border, cornerW, innerH, border, innerTexH, texW, texH, color);
            }
            if (innerW > 0 && innerH > 0) {
                // The center stretches the whole inner texel region across the remaining box.
                extractor.blit(pipeline, identifier, cornerW, cornerH, border, border, innerW, innerH, innerTexW, innerTexH, texW, texH, color);
            }
            extractor.pose().popMatrix();
        }
    }

    public static void drawWoodPanel(GuiGraphicsExtractor extractor, int x, int y, int w, int h) {
        // Scale 0.33 draws the texture at about a third of its texel size, so an 18-texel border
        // takes about 6 GUI pixels.
        drawNineSlice(extractor, "ui_bois", x, y, w, h, 96, 96, 18, 0.33F);
    }

    public static void drawDarkWoodPanel(GuiGraphicsExtractor extractor, int x, int y, int w, int h) {
        drawNineSlice(extractor, "ui_bois_sombre", x, y, w, h, 64, 64, 14, 0.33F);
    }

    public static void drawParchment(GuiGraphicsExtractor extractor, int x, int y, int w, int h, int color) {
        drawNineSlice(extractor, "ui_parchemin", x, y, w, h, 96, 64, 14, 0.33F, color);
    }

    public static void drawGoldFrame(GuiGraphicsExtractor extractor, int x, int y, int w, int h) {
        drawNineSlice(extractor, "ui_cadre_or", x, y, w, h, 96, 64, 18, 0.33F);
    }

    public static void drawSlot(GuiGraphicsExtractor extractor, int x, int y, int w, int h) {
        drawNineSlice(extractor, "ui_case", x, y, w, h, 48, 48, 12, 0.33F);
    }

    /** Bouton : style 0 bleu, 1 vert, autre gris ; éclairci au survol. */
    public static void drawButton(GuiGraphicsExtractor extractor, int x, int y, int w, int h, int style, boolean hovered) {
        // The blue texture is 96×64 with border 18, and the others are 96×48 with border 16. The
        // tint depends on hover and on whether style is 2.
        drawNineSlice(extractor, style == 0 ? "ui_btn_bleu" : style == 1 ? "ui_btn_vert" : "ui_btn_gris", x, y, w, h, 96,
                style == 0 ? 64 : 48, style == 0 ? 18 : 16, 0.33F, hovered ? -1 : style == 2 ? -1513240 : -1381654);
        if (hovered) {
            // Fill inset by 2 px on each side, drawn over the frame after it.
            extractor.fill(x + 2, y + 2, x + w - 2, y + h - 2, 587202559);
        }
    }

    public static void drawPill(GuiGraphicsExtractor extractor, int x, int y, int w, int h, boolean selected) {
        drawNineSlice(extractor, selected ? "ui_pilule_on" : "ui_pilule", x, y, w, h, 64, 40, 14, 0.33F);
    }

    public static void drawTab(GuiGraphicsExtractor extractor, int x, int y, int w, int h, boolean active) {
        drawNineSlice(extractor, active ? "ui_onglet_on" : "ui_onglet_off", x, y, w, h, 64, 48, 12, 0.33F);
    }

    /** Barre de progression ; style 1 = barre de boss, sinon barre de PV. */
    public static void drawProgressBar(GuiGraphicsExtractor extractor, int x, int y, int w, int h, double progress, int style) {
        // A scale of h / 32 maps the 32-texel texture height exactly onto h; the track spans the
        // whole width.
        drawNineSlice(extractor, "ui_barre", x, y, w, h, 96, 32, 14, h / 32.0F);
        // Progress is clamped to 0..1 before scaling. For example w 100 with progress 0.37 gives
        // 37 filled pixels.
        int filled = (int) Math.round(w * Math.clamp(progress, 0.0, 1.0));
        // Fills under 4 px are skipped.
        if (filled >= 4) {
            String fill = style == 1 ? "ui_barre_boss" : "ui_barre_pv";
            // The fill frame is laid out at full width and cut by the scissor at x + filled, so
            // its shape is not squeezed as progress changes.
            extractor.enableScissor(x, y, x + filled, y + h);
            drawNineSlice(extractor, fill, x, y, w, h, 96, 32, 14, h / 32.0F);
            extractor.disableScissor();
        }
    }

    /** Échelle GUI entière utilisée pour choisir la police et caler le texte sur les pixels. */
    private static int fontScale() {
        // Rounds the GUI scale and clamps it to 1..8, which keeps it below 16 for the cache key in
        // font().
        return Math.clamp(Math.round(scale()), 1, 8);
    }

    /** Taille de police disponible la plus proche de {@code 10 × size}. */
    private static int nearestFontSize(float size) {
        // Target is 10 × size. For example size 2 gives 20, so 13 is chosen. Size 0.85 gives 8.5,
        // where 8 and 9 tie, and the strict < keeps the earlier 8.
        float target = 10.0F * size;
        int best = FONT_SIZES[0];
        for (int candidate : FONT_SIZES) {
            if (Math.abs(candidate - target) < Math.abs(best - target)) {
                best = candidate;
            }
        }
        return best;
    }

    private static FontDescription font(int size, int scale) {
        // Scale is at most 8, so size * 16 + scale is unique per pair. For example size 10 at
        // scale 2 gives key 162 and path cartoon_10_2.
        return FONT_CACHE.computeIfAbsent(size * 16 + scale,
                key -> new FontDescription.Resource(Identifier.fromNamespaceAndPath("zalsato_qol",
                "cartoon_" + size + "_" + scale)));
    }

    public static Component cartoonComponent(String text) {
        return cartoonComponent(text, 1.0F);
    }

    public static Component cartoonComponent(String text, float size) {
        // The font is resolved on every call from the current GUI scale, so the same text can map
        // to a different font after the scale changes.
        return Component.literal(text).withStyle(Style.EMPTY.withFont(font(nearestFontSize(size), fontScale())));
    }

    public static int cartoonWidth(Font font, String text) {
        return font.width(cartoonComponent(text));
    }

    public static int cartoonWidth(Font font, String text, float size) {
        // Measures with the same component the drawing uses, so widths match the rendered text.
        return font.width(cartoonComponent(text, size));
    }

    public static void drawCartoonText(GuiGraphicsExtractor extractor, Font font, String text, float x, float y, int color, float size) {
        drawCartoonTextOutlined(extractor, font, text, x, y, color, size, DEFAULT_OUTLINE);
    }

    /** Texte cartoon avec contour sur les 8 voisins ; rien n'est dessiné si le texte est presque transparent. */
    public static void drawCartoonTextOutlined(GuiGraphicsExtractor extractor, Font font, String text, float x, float y, int color, float size,
            int outline) {
        // Reads the alpha from the top byte. Text with alpha at or below 8 returns before any pose
        // change.
        int alpha = color >>> 24 & 0xff;
        if (alpha <= 8) {
            return;
        }
        Component component = cartoonComponent(text, size);
        int step = fontScale();
        // Snaps the position to whole physical pixels. For example x 10.3 at step 3 gives
        // round(30.9) / 3 = 10.333.
        float px = (float) Math.round(x * step) / step;
        float py = (float) Math.round(y * step) / step;
        // Outline offset is at least one physical pixel. For example step 3 gives round(1.35) = 1,
        // so 1/3 GUI px, and step 5 gives 2/5.
        float offset = (float) Math.max(1, Math.round(step * 0.45F)) / step;
        // The outline alpha is capped at the text alpha so fading text fades its outline too, and
        // the outline RGB is kept.
        int outlineColor = Math.min(alpha, outline >>> 24 & 0xff) << 24 | outline & 0xffffff;
        boolean hasOutline = (outline >>> 24 & 0xff) > 8;
        extractor.pose().pushMatrix();
        extractor.pose().translate(px, py);
        if (hasOutline) {
            // Draws eight copies at the neighbouring offsets and skips the center, then draws the
            // main text last so it sits on top.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx != 0 || dy != 0) {
                        extractor.pose().pushMatrix();
                        extractor.pose().translate(dx * offset, dy * offset);
                        extractor.text(font, component, 0, 0, outlineColor, false);
                        extractor.pose().popMatrix();
                    }
                }
            }
        }
        extractor.text(font, component, 0, 0, color, false);
        extractor.pose().popMatrix();
    }

    public static void drawCartoonTextCentered(GuiGraphicsExtractor extractor, Font font, String text, float x, float y, int color, float size) {
        // Shifts x left by half the width measured at the same size.
        drawCartoonText(extractor, font, text, x - cartoonWidth(font, text, size) / 2.0F, y, color, size);
    }

    /** Raccourcit {@code text} avec « … » pour tenir dans {@code maxWidth}. */
    public static String truncateWithEllipsis(Font font, String text, int maxWidth, float size) {
        // Text that already fits is returned unchanged, without an ellipsis.
        if (cartoonWidth(font, text, size) <= maxWidth) {
            return text;
        }
        String truncated;
        // Removes one char at a time until text plus the ellipsis fits. It stops at one char, so
        // very narrow widths can still return a string wider than maxWidth.
        for (truncated = text; truncated.length() > 1 && cartoonWidth(font, truncated + "\u2026", size) > maxWidth; truncated = truncated.substring(0, truncated.length() - 1)) {}
        return truncated + "\u2026";
    }
}
