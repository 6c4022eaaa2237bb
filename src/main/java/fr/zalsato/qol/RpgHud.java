/*
 * Draws the role-playing game's client HUD: a panel handed to HudManager whose painter draws a
 * header with the level, a health bar, three XP progress bars and the reserve count, then harvest
 * notifications beneath it. A separate screen-wide pass, render, draws the combat overlay, the
 * timed mining prompt, a red damage vignette and a centered animated banner. Notifications sit in
 * a deque shared between pushMessage and renderMessages under a lock; there are at most three, and
 * each expires after four seconds. Banner state lives in volatile static fields that showLevelUp
 * or showDefeat set and that render reads, then clears once 3.5 s have passed.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.core.QolConfig;
import fr.zalsato.qol.features.IdleMine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

// Interface du jeu de rôle Sauvons Noël : panneau HUD (niveau, vie, barres XP, réserve),
// notifications de récolte, bannières centrales (annonce, défaite) et overlay du filon.
public final class RpgHud {

    /**
     * Plain RGB values with no alpha byte; every use ORs an alpha into the top byte, through
     * applyOpacity or by shifting.
     */
    public static final int COLOR_GOLD = 0xF2CF5B;
    public static final int COLOR_HP = 0xE23B3B;
    public static final int COLOR_CHAR = 0x3FB86A;
    public static final int COLOR_MINE = 0x8FD3FF;
    public static final int COLOR_LIGHT = 0xF4EEFF;
    public static final int COLOR_MUTED = 0xB7A3D6;

    /**
     * May be written and read from different threads, so every access locks on the deque itself.
     */
    private static final ArrayDeque<HudMessage> messages = new ArrayDeque<>();
    /**
     * Messages fade out over the last 500 ms of this lifetime and are pruned after it.
     */
    private static final long MESSAGE_LIFETIME_MS = 4000;
    /**
     * Together these fields hold one banner; render reads the title first and treats null as no
     * banner.
     */
    private static volatile String bannerTitle;
    private static volatile String bannerSubtitle;
    private static volatile long bannerStartMs;
    private static volatile boolean bannerIsDefeat;

    private RpgHud() {
    }

    public static void register() {
        // The panel only supplies content through buildPanelEntries; the actual drawing comes from
        // the painter set just below.
        InfoPanel panel = new InfoPanel("rpg", "Sauvons Noël", "rpg",
                new QolConfig.PanelLayout(true, 1f, 200, 0, 1, 4, 60), RpgHud::buildPanelEntries);
        panel.painter = RpgHud::renderHud;
        // The accent stripe is drawn in the HP color.
        panel.accentColorSupplier = () -> COLOR_HP;
        HudManager.register(panel);
    }

    /**
     * buildPanelEntries reserves a blank area 8 px narrower and 7 px shorter than these, 168 x 67,
     * which renderHud paints into.
     */
    public static final int PANEL_WIDTH = 176;
    public static final int PANEL_HEIGHT = 74;

    private static List<InfoPanel.Line> buildPanelEntries(boolean configPreview) {
        // Returns the blank area only while Rpg is visible and either idle mining is running or
        // the config preview is asked for; otherwise the list is empty.
        if (Rpg.visible() && (configPreview || Rpg.isIdleMining())) {
            return List.of(InfoPanel.Line.space(PANEL_WIDTH - 8, PANEL_HEIGHT - 7));
        }
        return List.of();
    }

    private static int applyOpacity(int color) {
        // Clamps the panel alpha to 0..255 and replaces the color's top byte with it; for example
        // alpha 300 on 0xF2CF5B gives 0xFFF2CF5B.
        return Math.clamp(InfoPanel.alpha, 0, 255) << 24 | (color & 0x00FFFFFF);
    }

    /** Opacité pour les aplats qui ne doivent pas disparaître sous le seuil texte (fonds larges). */
    private static int applyScaledOpacity(int color, int cap) {
        // The cap scales with the panel's alpha up to 1.6x at 256; e.g. cap 200 at panel alpha 160
        // gives alpha 200, and at 256 gives 320, clamped to 255, so backgrounds stay visible when
        // text opacity is low.
        return Math.clamp(Math.round(cap * Math.min(1.6f, InfoPanel.panelAlpha / 160f)), 0, 255) << 24 | (color & 0x00FFFFFF);
    }

    /**
     * Draws a background, then a filled part proportional to the clamped ratio; for example width
     * 100 and ratio 0.456 fill 46 px, and a ratio of 0 or less draws only the background.
     */
    private static void drawBar(GuiGraphicsExtractor extractor, int x, int y, int width, int height, float ratio, int color, int background) {
        extractor.fill(x, y, x + width, y + height, applyScaledOpacity(background, 200));
        int filled = Math.round(width * Math.clamp(ratio, 0f, 1f));
        if (filled > 0) {
            extractor.fill(x, y, x + filled, y + height, applyOpacity(color));
        }
        // Bars at least 4 px tall get a 1 px lighter line along the top of the filled part.
        if (filled > 0 && height >= 4) {
            // The & binds tighter than |, so this is color | 0x404040, which sets bit 6 in each
            // channel; COLOR_HP 0xE23B3B becomes 0xE27B7B.
            extractor.fill(x, y, x + filled, y + 1, applyOpacity(color | 0x404040 & 0x00FFFFFF));
        }
    }

    private static void drawRightAligned(GuiGraphicsExtractor extractor, Font font, String text, int right, int y, int color, boolean shadow) {
        // Subtracts the text width so the text ends exactly at right.
        extractor.text(font, text, right - font.width(text), y, applyOpacity(color), shadow);
    }

    /**
     * Lays out fixed rows inside the given area: header band 0..12, health at y 16, the three XP
     * rows at 29, 40 and 51, the reserve at 62, and the notifications under the area.
     */
    private static void renderHud(GuiGraphicsExtractor extractor, int width, int height) {
        Font font = Minecraft.getInstance().font;
        int x = 2;
        // Fond du bandeau titre
        extractor.fill(x, 0, width, 12, applyScaledOpacity(0x241736, 235));

        int edge = x + 3;
        IdleMine.drawIcon(extractor, "mod_rpg", edge, 2, 8f);
        extractor.text(font, "Sauvons Noël", edge + 11, 2, applyOpacity(COLOR_GOLD), true);
        drawRightAligned(extractor, font, Rpg.translate("rpg.hud.lvl", Rpg.level()), width - 4, 2, COLOR_LIGHT, true);

        int hp = Rpg.getCurrentHealth();
        // The floor of 1 keeps the health ratio below from dividing by zero.
        int hpMax = Math.max(1, Rpg.getMaxHealth());
        // For example, a width of 168 gives bar 157, so the health bar spans 142 px minus the
        // width of its label.
        int bar = width - edge - 6;
        extractor.text(font, "\u2764", edge + 1, 16, applyOpacity(COLOR_HP), true);
        String hpLabel = hp + "/" + hpMax;
        drawBar(extractor, edge + 11, 17, bar - 11 - font.width(hpLabel) - 4, 6, (float) hp / hpMax, COLOR_HP, 0x3A1C24);
        drawRightAligned(extractor, font, hpLabel, width - 4, 16, COLOR_LIGHT, true);

        Rpg.PlayerData data = Rpg.getData();
        String[] labels = {
                Rpg.translate("rpg.hud.char"),
                Rpg.translate("rpg.hud.mine", Rpg.getMineLevel()),
                Rpg.translate("rpg.hud.fight", Rpg.getFightLevel())
        };
        // The labels, xps and colors arrays are read in parallel, so their order must stay the
        // same.
        long[] xps = {data.xp, data.mineXp, data.fightXp};
        int[] colors = {COLOR_CHAR, COLOR_GOLD, COLOR_HP};
        for (int i = 0; i < 3; i++) {
            int sy = 29 + i * 11;
            float progress = Rpg.levelProgress(xps[i]);
            extractor.text(font, labels[i], edge + 1, sy, applyOpacity(colors[i]), false);
            // Each XP bar starts 70 px in and leaves 32 px on the right for the percentage; a
            // width of 168 gives a 64 px bar.
            drawBar(extractor, x + 70, sy + 2, width - 72 - 32, 3, progress, colors[i], 0x2A2236);
            // A progress of 0.456 shows "46 %".
            drawRightAligned(extractor, font, Math.round(progress * 100) + " %", width - 4, sy, COLOR_MUTED, false);
        }

        extractor.text(font, Rpg.translate("rpg.hud.reserve"), edge + 1, 62, applyOpacity(COLOR_MINE), false);
        drawRightAligned(extractor, font, Rpg.getCurrentCapacity() + "/" + Rpg.getBalance().capacityCap, width - 4, 62, COLOR_MINE, false);

        // Notifications start at the bottom of the panel area, so they stack below its content.
        renderMessages(extractor, font, height);
    }

    // —— Notifications de récolte ——

    public record HudMessage(String icon, String text, int color, boolean rare, long at) {
    }

    public static void pushMessage(String icon, String text, int color, boolean rare) {
        // Messages are dropped entirely when notes are off, not queued for later.
        if (!Rpg.isNotesEnabled()) {
            return;
        }
        synchronized (messages) {
            // The timestamp taken here drives both the expiry and the fade in renderMessages.
            messages.addLast(new HudMessage(icon, text, color, rare, System.currentTimeMillis()));
            // Trims from the oldest end so only the newest three remain.
            while (messages.size() > 3) {
                messages.removeFirst();
            }
        }
    }

    private static void renderMessages(GuiGraphicsExtractor extractor, Font font, int top) {
        long now = System.currentTimeMillis();
        List<HudMessage> active;
        synchronized (messages) {
            // Expired messages are pruned and the rest copied under the lock, then drawn from the
            // copy without holding it.
            messages.removeIf(m -> now - m.at() > MESSAGE_LIFETIME_MS);
            active = new ArrayList<>(messages);
        }
        int y = top + 3;
        for (var message : active) {
            long age = now - message.at();
            // Fades in over 180 ms and out over the last 500 ms, using the smaller factor; at age
            // 90 ms alpha is 128 and the box sits 10 px left of its rest position.
            float in = Math.min(1f, age / 180f);
            float out = age > MESSAGE_LIFETIME_MS - 500 ? (MESSAGE_LIFETIME_MS - age) / 500f : 1f;
            int alpha = Math.clamp(Math.round(255 * Math.min(in, out)), 4, 255);
            int slide = Math.round(-20 * (1f - in));
            int w = font.width(message.text()) + 20;
            // The background uses 80% of the message alpha, so it fades along with the text.
            extractor.fill(slide, y, slide + w, y + 14, Math.round(alpha * 0.8f) << 24 | 0x140C20);
            // Rare messages get 1 px top and bottom lines in their own color.
            if (message.rare()) {
                extractor.fill(slide, y, slide + w, y + 1, alpha << 24 | (message.color() & 0x00FFFFFF));
                extractor.fill(slide, y + 13, slide + w, y + 14, alpha << 24 | (message.color() & 0x00FFFFFF));
            }
            // An icon with the prefix "loot:" maps to "rpg_loot_" plus the rest, for example
            // "loot:x" to "rpg_loot_x"; any other value maps to "rpg_res_" plus the value.
            IdleMine.drawIcon(extractor, message.icon().startsWith("loot:") ? "rpg_loot_" + message.icon().substring(5) : "rpg_res_" + message.icon(), slide + 3, y + 2, 10f);
            extractor.text(font, message.text(), slide + 16, y + 3, alpha << 24 | (message.color() & 0x00FFFFFF), true);
            // Rows are 16 px apart for 14 px boxes, leaving a 2 px gap.
            y += 16;
        }
    }

    // —— Défaite : bannière façon "élimination" ——

    public static void showDefeat() {
        // Unlike showLevelUp, this ignores the banner setting and plays its sound directly on the
        // calling thread; a failing sound is reported, not thrown.
        bannerTitle = Rpg.translate("rpg.combat.defeat_title");
        bannerSubtitle = Rpg.translate("rpg.combat.defeat_sub");
        bannerStartMs = System.currentTimeMillis();
        bannerIsDefeat = true;
        try {
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_DEATH, 0.9f, 0.8f));
        } catch (Exception e) {
            ErrorReporter.report("RpgHud.defeat", e);
        }
    }

    // —— Bannière centrale animée ——

    public static void showLevelUp(String title, String subtitle) {
        // Nothing is shown or played when banners are disabled.
        if (!Rpg.isBannerEnabled()) {
            return;
        }
        bannerTitle = title;
        bannerSubtitle = subtitle;
        bannerStartMs = System.currentTimeMillis();
        bannerIsDefeat = false;
        // The sound is queued onto the client thread through Minecraft.execute, and its failure is
        // reported there.
        Minecraft.getInstance().execute(() -> {
            try {
                Minecraft.getInstance().getSoundManager()
                        .play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.2f, 0.7f));
            } catch (Exception e) {
                ErrorReporter.report("RpgHud.announce", e);
            }
        });
    }

    // —— Rendu HUD : overlays de combat, filon, flash de dégâts, bannière ——

    public static void render(GuiGraphicsExtractor extractor, Minecraft minecraft) {
        // Draw order sets stacking: combat overlay, mining prompt, vignette, then the banner last
        // so it sits on top.
        ClientCombat.renderOverlay(extractor, minecraft);
        renderHereOverlay(extractor, minecraft);
        // Flash de dégâts : vignette rouge le temps du hit-flash.
        int hurt = ClientCombat.getHurtFlashTicks();
        if (hurt > 0 && Rpg.playing()) {
            // Edge alpha is k and falls off linearly over 18 px inward; for example hurt 10 gives
            // k 120 at the edge and 60 on strip 9.
            int k = hurt * 12;
            int gw = extractor.guiWidth();
            int gh = extractor.guiHeight();
            for (int t = 0; t < 18; t++) {
                int alpha = Math.max(0, k - t * k / 18);
                int edgeColor = alpha << 24 | 0xC01010;
                // Each strip is drawn on the top, bottom, left and right edges, so the corners
                // receive two overlapping fills.
                extractor.fill(0, t, gw, t + 1, edgeColor);
                extractor.fill(0, gh - t - 1, gw, gh - t, edgeColor);
                extractor.fill(t, 0, t + 1, gh, edgeColor);
                extractor.fill(gw - t - 1, 0, gw - t, gh, edgeColor);
            }
        }
        // The volatile title is read once into a local so a concurrent change cannot make it null
        // partway through.
        String title = bannerTitle;
        if (title == null) {
            return;
        }
        long elapsed = System.currentTimeMillis() - bannerStartMs;
        // After 3.5 s the banner clears itself, so later frames return here early.
        if (elapsed > 3500) {
            bannerTitle = null;
            return;
        }
        // Ramps in over 200 ms, holds until 3000 ms, then fades out until 3500 ms; elapsed 3250
        // gives t 0.5 and alpha 128.
        float t = elapsed < 200 ? elapsed / 200f : (elapsed > 3000 ? (3500 - elapsed) / 500f : 1f);
        int alpha = Math.clamp(Math.round(255 * t), 4, 255);
        Font font = minecraft.font;
        String sub = bannerSubtitle == null ? "" : bannerSubtitle;

        // The defeat variant uses renderBanner, with no zoom, ribbon flaps or sparkles.
        if (bannerIsDefeat) {
            // Variante défaite : fond sombre, accent rouge
            renderBanner(extractor, font, title, sub, alpha);
            return;
        }

        // The title is drawn at 2x, so its width counts double; a 60 px title and a 100 px
        // subtitle give textW 164 and w 184.
        int textW = Math.max(font.width(title) * 2 + 44, font.width(sub) + 44);
        int w = textW + 20;
        int h = 40;
        int x = (extractor.guiWidth() - w) / 2;
        int y = extractor.guiHeight() / 4 - h / 2;
        // Zoom bounce à l'apparition (0.85→1.0 sur les 150 premiers ms)
        float scale = elapsed < 150 ? 0.85f + 0.15f * elapsed / 150f : 1f;
        // Scales about the banner's center by translating there, scaling, then translating back;
        // the popMatrix at the end of the method closes this.
        extractor.pose().pushMatrix();
        extractor.pose().translate(x + w / 2f, y + h / 2f);
        extractor.pose().scale(scale, scale);
        extractor.pose().translate(-(x + w / 2f), -(y + h / 2f));
        // Silhouette pixel-art en ciseau (bannière "déchirée" côtés)
        int flapColor = 0x9A1C24 | (alpha << 24);
        for (int i = 0; i < 26; i++) {
            // cut is 0 on the first row and 6 on the middle row, so each flap is notched inward at
            // its center: row 0 starts at x - 12, row 13 at x - 6.
            int cut = 6 - Math.abs(i - 13) * 6 / 13;
            extractor.fill(x - 12 + cut, y + 8 + i, x + 4, y + 9 + i, flapColor);
            extractor.fill(x + w - 4, y + 8 + i, x + w + 12 - cut, y + 9 + i, flapColor);
        }
        extractor.fill(x, y, x + w, y + h, 0xC8262E | (alpha << 24));
        extractor.fill(x, y + 3, x + w, y + 4, 0xE8484F | (alpha << 24));
        extractor.fill(x, y, x + w, y + 2, COLOR_GOLD | (alpha << 24));
        extractor.fill(x, y + h - 2, x + w, y + h, COLOR_GOLD | (alpha << 24));
        // Icône du mod
        IdleMine.drawIcon(extractor, "mod_rpg", x + 8, y + 8, 24f);
        // Centers text in the area to the right of the 20 px icon column.
        int cx = x + 20 + (w - 20) / 2;
        // Titre à 2x avec ombre dure (boldité pixel-art)
        extractor.pose().pushMatrix();
        extractor.pose().translate(cx, y + 6);
        extractor.pose().scale(2f, 2f);
        // At 2x scale, an offset of half the unscaled width centers the title on cx.
        extractor.text(font, title, -font.width(title) / 2, 0, COLOR_GOLD | (alpha << 24), true);
        extractor.pose().popMatrix();
        extractor.text(font, sub, cx - font.width(sub) / 2, y + 26, 0xFFFFFF | (alpha << 24), true);
        // Étincelles blanches tombantes (positions pseudo-aléatoires fixes)
        for (int i = 0; i < 10; i++) {
            // Fixed seeds keep each spark's column and phase stable between frames; each spark
            // falls through the banner once per second and dims as it falls.
            long seed = i * 7919L;
            int gx = x - 10 + (int) (seed * 31 % (w + 20));
            float fall = ((elapsed / 1000f) + (seed % 100) / 100f) % 1f;
            int gy = y - 10 + Math.round(fall * (h + 24));
            int ga = Math.round(alpha * (1f - fall) * 0.9f);
            // These two fills make a small plus-shaped spark, 1 px wide and 3 px tall crossed by 3
            // px wide and 1 px tall.
            extractor.fill(gx, gy - 1, gx + 1, gy + 2, (ga << 24) | 0xFFFFFF);
            extractor.fill(gx - 1, gy, gx + 2, gy + 1, (ga << 24) | 0xFFFFFF);
        }
        extractor.pose().popMatrix();
    }

    private static void renderBanner(GuiGraphicsExtractor extractor, Font font, String title, String sub, int alpha) {
        // Sized to fit the doubled title or the subtitle, whichever is wider, plus 24 px; the
        // background uses 88% of the fade alpha.
        int w = Math.max(font.width(title) * 2, font.width(sub)) + 24;
        int h = 44;
        int x = (extractor.guiWidth() - w) / 2;
        int y = extractor.guiHeight() / 4 - h / 2;
        extractor.fill(x, y, x + w, y + h, Math.round(alpha * 0.88f) << 24 | 0x140C20);
        int accent = 0xFF4A3A;
        extractor.fill(x, y, x + w, y + 2, alpha << 24 | accent);
        extractor.fill(x, y + h - 2, x + w, y + h, alpha << 24 | accent);
        extractor.pose().pushMatrix();
        extractor.pose().translate(x + w / 2f, y + 7);
        extractor.pose().scale(2f, 2f);
        extractor.text(font, title, -font.width(title) / 2, 0, alpha << 24 | accent, true);
        extractor.pose().popMatrix();
        extractor.text(font, sub, x + (w - font.width(sub)) / 2, y + 28, alpha << 24 | COLOR_LIGHT, true);
    }

    private static void renderHereOverlay(GuiGraphicsExtractor extractor, Minecraft minecraft) {
        // Shown while a mining window is running or has been missed, and only while playing; the
        // active form shows a timer and countdown bar, the missed form shows the paused title and
        // help text.
        boolean active = RpgMiner.isActive();
        boolean missed = RpgMiner.isMissed();
        if ((!active && !missed) || !Rpg.playing()) {
            return;
        }
        Font font = minecraft.font;
        String key = RpgMiner.hereKeyName();
        String title = active ? Rpg.translate("rpg.here.title") : Rpg.translate("rpg.here.paused");
        // Phrase avec la touche entre chips clavier
        String before = Rpg.translate("rpg.here.press");
        String after = active ? Rpg.translate("rpg.here.go_on") : Rpg.translate("rpg.here.resume");
        int chipW = font.width(key) + 8;
        // Must match the drawing below: text, 3 px gap, key chip, 3 px gap, text.
        int lineW = font.width(before) + 3 + chipW + 3 + font.width(after);
        String tip = Rpg.translate("rpg.here.foot");
        // Takes the widest of the sentence, the help text and the title plus 40, then adds 14 px
        // of padding.
        int w = Math.max(Math.max(lineW, font.width(tip)), font.width(title) + 40) + 14;
        int h = 50;
        // Se pose SOUS le widget boss s'il y en a un (sinon en haut)
        int bossCount = EcoTracker.readBossBarTexts(minecraft).size();
        int x = (extractor.guiWidth() - w) / 2;
        // Each boss bar takes 19 px below an 8 px margin; two bars put the box at y 46.
        int y = bossCount > 0 ? 8 + bossCount * 19 : 6;
        int accent = active ? COLOR_GOLD : 0xFF6A5C;
        // Clignote quand il reste peu de temps
        if (active && RpgMiner.secondsLeft() <= 10 && System.currentTimeMillis() / 400 % 2 == 0) {
            accent = 0xFFFFFF;
        }
        // Colors here carry a fixed alpha, so the panel opacity setting does not affect this box.
        extractor.fill(x, y, x + w, y + h, 0xE6140C20);
        extractor.fill(x, y, x + w, y + 2, 0xFF000000 | accent);
        extractor.text(font, "\u2744", x + 6, y + 6, 0xFFFFFFFF, true);
        extractor.text(font, title, x + 16, y + 6, 0xFF000000 | (active ? COLOR_GOLD : 0xFF6A5C), true);
        if (active) {
            String timer = RpgMiner.secondsLeft() + " s";
            extractor.text(font, timer, x + w - 6 - font.width(timer), y + 6, 0xFF000000 | COLOR_LIGHT, true);
        }
        // Ligne : texte, touche en pastille, texte
        int ly = y + 20;
        extractor.text(font, before, x + 6, ly, 0xFF000000 | COLOR_MUTED, true);
        // The chip starts where the first text ends plus 3 px, matching lineW.
        int chipX = x + 6 + font.width(before) + 3;
        extractor.fill(chipX, ly - 2, chipX + chipW, ly + 10, 0xFF3A3550);
        extractor.fill(chipX, ly + 10, chipX + chipW, ly + 11, 0xFF1A1626);
        extractor.text(font, key, chipX + 4, ly, 0xFFFFFFFF, true);
        extractor.text(font, after, chipX + chipW + 3, ly, 0xFF000000 | COLOR_MUTED, true);
        // Barre de temps si active ; sinon le texte d'aide
        if (active) {
            extractor.fill(x + 6, y + 38, x + w - 6, y + 42, 0xFF2A2236);
            // The fill is proportional to the remaining time; w 200 with a fraction of 0.25 fills
            // 47 of 188 px.
            extractor.fill(x + 6, y + 38, x + 6 + Math.round((w - 12) * RpgMiner.timeLeftFraction()), y + 42, 0xFF000000 | COLOR_GOLD);
        } else {
            extractor.text(font, tip, x + 6, y + 35, 0xFF7E6A9C, false);
        }
    }
}
