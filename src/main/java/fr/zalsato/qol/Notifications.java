package fr.zalsato.qol;

import fr.zalsato.qol.features.IdleMine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Notifications en grand au centre de l'écran, sans fond (panneau HUD « notifgrand »). {@link #show} dit si la
 * notification est affichée : sinon l'appelant écrit dans le chat.
 */
public final class Notifications {
    private Notifications() {
    }

    /** Catégorie d'une notification ; chacune se coupe dans les réglages du module « notify ». */
    public enum NotifyCategory { QUETE, AUTOMINE, PIOCHE, AUTRE }

    private record Banner(Supplier<ItemStack> item, Identifier texture, String title, int color, String message,
                          long start, long duration) {}

    private static final long DURATION_MS = 4000L;
    /** Exemple montré dans l'éditeur du HUD quand rien n'est en cours. */
    private static final Banner PREVIEW = new Banner(() -> new ItemStack(Items.BELL), null, "Notification", 0xFFCC33,
            "Exemple de message", 0, 0);
    private static Banner current;

    /**
     * Affiche une notification. silent : l'appelant joue déjà son propre son. Renvoie false (rien d'affiché)
     * si le module « notify », la catégorie ou le panneau est coupé.
     */
    public static boolean show(NotifyCategory category, Supplier<ItemStack> icon, Identifier texture, String title,
                               int color, String message, boolean silent) {
        return show(category, icon, texture, title, color, message, silent, DURATION_MS);
    }

    private static boolean show(NotifyCategory category, Supplier<ItemStack> icon, Identifier texture, String title,
                                int color, String message, boolean silent, long duration) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !ModuleRegistry.isEnabled("notify") || !categoryOn(category)
                || !HudManager.isVisible("notifgrand")) return false;
        current = new Banner(icon, texture, title, color & 0xFFFFFF, message == null ? "" : message,
                System.currentTimeMillis(), duration);
        if (!silent && ModuleRegistry.config.notifySound)
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING, 1.4f));
        return true;
    }

    private static boolean categoryOn(NotifyCategory category) {
        var c = ModuleRegistry.config;
        return switch (category) {
            case QUETE -> c.notifyQuest;
            case AUTOMINE -> c.notifyAutomine;
            case PIOCHE -> c.notifyPickaxe;
            case AUTRE -> true;
        };
    }

    /** Icône des textures idle du mod. */
    public static Identifier idleTexture(String name) {
        return IdleMine.textureFor(name);
    }

    /** Première lettre en majuscule, sans point final. */
    public static String formatMessage(String text) {
        String clean = text == null ? "" : text.strip().replaceAll("\\.$", "");
        return clean.isEmpty() ? clean : Character.toUpperCase(clean.charAt(0)) + clean.substring(1);
    }

    /** Minute de silence du 11 novembre, affichée pendant millis. */
    public static boolean showMinuteSilence(long millis) {
        return show(NotifyCategory.AUTRE, null, null, "Minute de silence", Armistice.BLUE,
                "Armistice du 11 novembre 1918", true, millis);
    }

    /** Une ligne d'objectif de pioche vient d'être cochée ; repli dans le chat. */
    public static void notifyProgress(String line, int done, int total) {
        String text = formatMessage(line) + " (" + done + "/" + total + ")";
        if (!show(NotifyCategory.PIOCHE, () -> new ItemStack(Items.DIAMOND_PICKAXE), null, "Objectif de pioche atteint",
                0x55DD66, text, false) && ModuleRegistry.config.notifyPickaxe)
            ModuleRegistry.sendGrayMessage("✔ Objectif de pioche : " + text);
    }

    /** Notification d'information (bouton « Tester ») ; repli dans le chat. */
    public static void notifyInfo(String message) {
        if (!show(NotifyCategory.AUTRE, () -> new ItemStack(Items.BELL), null, "Notification", Palette.accentColor(),
                message, false)) ModuleRegistry.sendGrayMessage(message);
    }

    /** Notification en cours, ou null une fois expirée. */
    private static Banner active() {
        Banner b = current;
        if (b != null && System.currentTimeMillis() - b.start() > b.duration()) current = b = null;
        return b;
    }

    /** Lignes du panneau « notifgrand » ; en aperçu, un exemple s'il n'y a rien en cours. */
    public static List<InfoPanel.Line> hudLines(boolean preview) {
        Banner b = active();
        if (b == null && preview) b = PREVIEW;
        List<InfoPanel.Line> lines = new ArrayList<>();
        if (b == null) return lines;
        // Place pour l'icône de part et d'autre du titre (agrandi x2, centré).
        int titleW = Minecraft.getInstance().font.width(b.title()) * 2;
        lines.add(InfoPanel.Line.space(titleW + 2 * 22, 0));
        lines.add(InfoPanel.Line.bigCentered(Component.literal(b.title()).withColor(b.color())));
        if (!b.message().isEmpty()) lines.add(InfoPanel.Line.centered(Component.literal(b.message()).withColor(0xE0E0E0)));
        return lines;
    }

    /** Décalage vertical d'entrée : glisse de -14 px à sa place pendant 250 ms. */
    public static int slideOffset() {
        Banner b = active();
        if (b == null) return 0;
        long age = System.currentTimeMillis() - b.start();
        if (age >= 250) return 0;
        float t = 1f - age / 250f;
        return Math.round(-14f * t * t);
    }

    /** Opacité : fondu d'entrée (200 ms) et de sortie (500 ms), jamais sous 8. */
    public static int alpha() {
        Banner b = active();
        if (b == null) return 255;
        long now = System.currentTimeMillis();
        float in = Math.min(1f, (now - b.start()) / 200f);
        float out = Math.min(1f, (b.start() + b.duration() - now) / 500f);
        return Math.max(8, Math.round(255f * Math.min(in, out)));
    }

    /** Dessine l'icône à gauche du titre (repère du panneau, w = largeur du panneau). */
    public static void render(GuiGraphicsExtractor graphics, int w, int h) {
        // Le panneau n'est dessiné sans notification en cours que dans l'aperçu de l'éditeur.
        Banner b = active();
        if (b == null) {
            if (!(Minecraft.getInstance().gui.screen() instanceof HudEditorScreen)) return;
            b = PREVIEW;
        }
        int titleW = Minecraft.getInstance().font.width(b.title()) * 2;
        int x = (w - titleW) / 2 - 20, y = InfoPanel.PADDING + 1;
        if (b.texture() != null) {
            int a = Math.clamp(InfoPanel.alpha, 8, 255);
            graphics.blit(RenderPipelines.GUI_TEXTURED, b.texture(), x, y, 0f, 0f, 16, 16, 16, 16, (a << 24) | 0xFFFFFF);
        } else if (b.item() != null) {
            graphics.item(b.item().get(), x, y);
        }
    }
}
