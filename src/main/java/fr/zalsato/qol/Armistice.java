package fr.zalsato.qol;

import fr.zalsato.qol.core.QolConfig;

import java.time.LocalDate;
import java.time.LocalDateTime;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Commémoration de l'armistice du 11 novembre 1918 : annonce dans le chat,
 * minute de silence à 11 h suivie de l'hymne, hymne d'ambiance et bleuets
 * en pixels pour l'interface.
 */
public final class Armistice {

    /** Couleur par défaut des motifs. */
    public static final int DEFAULT_COLOR = 0x2A4FB8;
    public static final int WHITE = 0xF2F2F2;
    public static final int RED = 0xD33A3A;
    public static final int BLUE = 0x6F9BFF;

    private static final long MINUTE_MILLIS = 60_000L;

    /** Fin de la minute en cours (0 = hors silence). */
    private static long silenceEndMillis = 0;
    /** On a suspendu la musique et il faudra la relancer. */
    private static boolean musicPausedByEvent = false;
    /** Le titre de la minute de silence est affiché (pas de notification). */
    private static boolean showSilenceTitle = false;

    /** Durée de l'hymne (2 min 22 s). */
    private static final long ANTHEM_DURATION_MILLIS = 142_000L;
    private static final Identifier ANTHEM_SOUND_ID =
            Identifier.fromNamespaceAndPath("zalsato_qol", "armistice.marseillaise");
    /** Hymne en boucle joué comme ambiance. */
    private static SoundInstance ambientSound = null;
    /** Hymne joué à la fin de la minute de silence. */
    private static SoundInstance silenceSound = null;
    private static long lastAmbientRequestMillis = 0;
    /** Fin attendue de l'hymne en cours (relance de la musique à l'issue). */
    private static long anthemEndMillis = 0;

    // Bleuet en pixels (11x11) : b/B pétales, d/c cœur, g/G tige.
    private static final String[] BLEUET_PATTERN = {
            "....b.b....",
            "...bBbBb...",
            "..bBBdBBb..",
            ".bBBdcdBBb.",
            "..dBcccBd..",
            ".bBBdcdBBb.",
            "..bBBdBBb..",
            "...bBgBb...",
            "....bgb....",
            ".....g.....",
            "....Gg....."
    };

    // Motif 9x9 : R rouge, W blanc, B bleu au centre.
    private static final String[] POPPY_PATTERN = {
            "..RRRRR..",
            ".RWWWWWR.",
            "RWWBBBWWR",
            "RWBBBBBWR",
            "RWBBBBBWR",
            "RWBBBBBWR",
            "RWWBBBWWR",
            ".RWWWWWR.",
            "..RRRRR.."
    };

    private Armistice() {
    }

    /**
     * Test mode follows the auto-craft availability flag, so every check gated here (lead-up
     * period, test command) opens up whenever that flag is set.
     */
    private static boolean isTestMode() {
        return CraftModule.autoCraftAvailable;
    }

    /** Du 1er au 12 novembre (toujours vrai en mode essai). */
    public static boolean isLeadUpPeriod() {
        // In test mode the lead-up period is always true, whatever the date.
        if (isTestMode()) return true;
        LocalDate date = LocalDate.now();
        return date.getMonthValue() == 11 && date.getDayOfMonth() <= 12;
    }

    /** Du 10 au 12 novembre : la veille, le jour et le lendemain. */
    public static boolean isCommemorationWeek() {
        // Unlike isLeadUpPeriod, this has no test-mode override and depends only on the local
        // calendar date.
        LocalDate date = LocalDate.now();
        return date.getMonthValue() == 11
                && date.getDayOfMonth() >= 10 && date.getDayOfMonth() <= 12;
    }

    /** Le 11 novembre exactement. */
    public static boolean isArmisticeDay() {
        LocalDate date = LocalDate.now();
        return date.getMonthValue() == 11 && date.getDayOfMonth() == 11;
    }

    /**
     * Yields one key per calendar year, e.g. "armistice-2024"; comparing it to the stored value
     * limits the announcement to one per year.
     */
    public static String armisticeYearKey() {
        return "armistice-" + LocalDate.now().getYear();
    }

    /** Message du 11 novembre, affiché une fois par an. */
    public static void announceArmistice() {
        QolConfig config = ModuleRegistry.config;
        // Outside 11 November, or once this year's key is stored, nothing is sent.
        if (!isArmisticeDay() || armisticeYearKey().equals(config.armisticeAnnounced)) {
            return;
        }
        // The key is written and saved before the message goes out, so a restart on the same day
        // does not repeat the announcement.
        config.armisticeAnnounced = armisticeYearKey();
        config.save();
        // Before 11 h the message announces the coming silence; from 11 h on it tells the story of
        // the bleuet instead.
        boolean beforeEleven = LocalDateTime.now().getHour() < 11;
        ModuleRegistry.sendMessage(
                Component.literal("11 novembre : en m\u00e9moire de toutes celles et ceux "
                                + "de la Grande Guerre. ").withColor(BLUE)
                        .append(Component.literal(beforeEleven
                                        ? "Une minute de silence aura lieu \u00e0 11 h."
                                        : "Le bleuet de France est leur symbole depuis 1916.")
                                .withStyle(ChatFormatting.GRAY))
        );
    }

    // ---- Minute de silence et hymne --------------------------------

    /** Appelé à chaque tick client : déclenche la minute à 11 h le 11 novembre. */
    public static void tick(Minecraft minecraft) {
        long now = System.currentTimeMillis();
        // Timers are updated first, on every tick, even while a silence is running or no player
        // exists.
        updateTimers(minecraft, now);
        // While a silence is running, the trigger below is skipped entirely.
        if (silenceEndMillis > 0) {
            if (now >= silenceEndMillis) {
                endSilence(minecraft);
            } else if (showSilenceTitle && minecraft.player != null
                    && minecraft.player.tickCount % 40 == 0) {
                // The title is refreshed every 40 player ticks (about 2 s) so it stays visible
                // until the minute ends.
                displaySilenceTitle(minecraft, silenceEndMillis - now);
            }
            return;
        }
        if (minecraft.player == null || !isArmisticeDay()) return;
        LocalDateTime time = LocalDateTime.now();
        // The silence can only start during the 11:00 minute; a client started at 11:01 or later
        // misses it for that year.
        if (time.getHour() != 11 || time.getMinute() != 0) return;
        String year = String.valueOf(time.getYear());
        // silenceDone holds the year of the last silence, so it runs at most once a year, even
        // across restarts.
        if (year.equals(ModuleRegistry.config.silenceDone)) return;
        ModuleRegistry.config.silenceDone = year;
        ModuleRegistry.config.save();
        // The silence ends on the stroke of 11:01: joining at 11:00:20 gives 60 000 - 20 000 = 40
        // 000 ms.
        long silenceMillis = MINUTE_MILLIS - time.getSecond() * 1000L;
        silenceEndMillis = now + silenceMillis;
        // Le titre n'est affiché que si la notification ne l'a pas été.
        showSilenceTitle = !Notifications.showMinuteSilence(silenceMillis);
        if (showSilenceTitle) displaySilenceTitle(minecraft, silenceMillis);
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BELL_BLOCK, 0.6F, 0.35F));
        // Only playback that was actually playing is paused, and only then is it flagged for
        // resuming after the anthem.
        if (MusicDisplay.getState() == MusicDisplay.PlaybackState.PLAYING) {
            MusicDisplay.togglePlayback();
            musicPausedByEvent = true;
        }
    }

    private static void displaySilenceTitle(Minecraft minecraft, long remainingMillis) {
        // Title stay time is counted in ticks of 50 ms, capped at 60: 40 000 ms left gives min(60,
        // 801) = 60; 1 000 ms left gives 21.
        minecraft.gui.hud.setTimes(0, (int) Math.min(60, remainingMillis / 50 + 1), 20);
        minecraft.gui.hud.setSubtitle(Component.literal("Armistice du 11 novembre 1918")
                .withStyle(ChatFormatting.GRAY));
        minecraft.gui.hud.setTitle(Component.literal("Minute de silence").withColor(BLUE));
    }

    /** Commande d'essai : simule l'annonce et une minute de silence
     *  raccourcie à 15 s. */
    public static void startTestSilence(Minecraft minecraft) {
        // Outside test mode the command only prints a refusal message.
        if (!isTestMode()) {
            ModuleRegistry.sendMessage(
                    Component.literal("Commande r\u00e9serv\u00e9e aux essais.")
                            .withStyle(ChatFormatting.GRAY));
            return;
        }
        ModuleRegistry.sendMessage(
                Component.literal("11 novembre : en m\u00e9moire de toutes celles et ceux "
                                + "de la Grande Guerre. ").withColor(BLUE)
                        .append(Component.literal("Une minute de silence aura lieu \u00e0 11 h.")
                                .withStyle(ChatFormatting.GRAY))
        );
        // This shortened silence follows the same steps as tick, but does not write silenceDone,
        // so it never blocks the real silence.
        long silenceMillis = 15_000L;
        silenceEndMillis = System.currentTimeMillis() + silenceMillis;
        showSilenceTitle = !Notifications.showMinuteSilence(silenceMillis);
        if (showSilenceTitle) displaySilenceTitle(minecraft, silenceMillis);
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BELL_BLOCK, 0.6F, 0.35F));
        if (MusicDisplay.getState() == MusicDisplay.PlaybackState.PLAYING) {
            MusicDisplay.togglePlayback();
            musicPausedByEvent = true;
        }
    }

    private static void endSilence(Minecraft minecraft) {
        // Resetting to 0 first stops the next tick from calling endSilence again.
        silenceEndMillis = 0;
        showSilenceTitle = false;
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BELL_BLOCK, 0.4F, 0.35F));
        // The looping ambient anthem is stopped so that it does not overlap the anthem played once
        // at the end of the silence.
        stopAmbient(minecraft);
        silenceSound = createAnthem(false);
        // On coupe la musique vanilla en cours pour laisser jouer l'hymne.
        minecraft.getMusicManager().stopPlaying();
        minecraft.getSoundManager().play(silenceSound);
        // The end time is estimated from the fixed duration rather than read from the sound, so
        // music resumes 142 s later even if the anthem was cut short.
        anthemEndMillis = System.currentTimeMillis() + ANTHEM_DURATION_MILLIS;
    }

    private static SoundInstance createAnthem(boolean looping) {
        // Plays on the records channel with no attenuation and relative position (0, 0, 0), so the
        // volume does not depend on where the player stands.
        return new SimpleSoundInstance(ANTHEM_SOUND_ID, SoundSource.RECORDS,
                0.7F, 1.0F, RandomSource.create(), looping, 0,
                SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
    }

    /** Hymne en boucle comme son d'ambiance tant qu'il est demandé ;
     *  s'arrête sinon ou si le son d'annonce est désactivé. */
    public static void updateAmbient(boolean ambientOn) {
        Minecraft minecraft = Minecraft.getInstance();
        // Turning off the announcement sound in the config also stops an ambient anthem that is
        // already playing.
        if (!ambientOn || !ModuleRegistry.config.eventSound) {
            stopAmbient(minecraft);
            return;
        }
        // Each call counts as a keep-alive: updateTimers stops the ambient anthem when calls stop
        // for more than 300 ms.
        lastAmbientRequestMillis = System.currentTimeMillis();
        SoundManager soundManager = minecraft.getSoundManager();
        // Pendant l'hymne de fin de silence, l'ambiance ne démarre pas.
        if (silenceSound != null && soundManager.isActive(silenceSound)) return;
        // A new instance is started only when none is playing, so calling this every frame does
        // not stack copies.
        if (ambientSound == null || !soundManager.isActive(ambientSound)) {
            ambientSound = createAnthem(true);
            // L'hymne joue seul : musique de jeu suspendue.
            minecraft.getMusicManager().stopPlaying();
            soundManager.play(ambientSound);
        }
    }

    private static void stopAmbient(Minecraft minecraft) {
        if (ambientSound == null) return;
        minecraft.getSoundManager().stop(ambientSound);
        ambientSound = null;
    }

    private static void updateTimers(Minecraft minecraft, long now) {
        // L'ambiance s'arrête dès qu'elle n'est plus demandée depuis 300 ms.
        if (ambientSound != null && now - lastAmbientRequestMillis > 300L) {
            stopAmbient(minecraft);
        }
        // Once the anthem's estimated end has passed, music paused by the event resumes, but only
        // if it is still paused.
        if (anthemEndMillis > 0 && now >= anthemEndMillis) {
            anthemEndMillis = 0;
            silenceSound = null;
            if (musicPausedByEvent && MusicDisplay.getState()
                    == MusicDisplay.PlaybackState.PAUSED) {
                MusicDisplay.togglePlayback();
            }
            // The flag is cleared even when nothing was resumed, so a later manual pause is never
            // undone.
            musicPausedByEvent = false;
        }
    }

    /** Titre et texte explicatif de la commémoration. */
    public static final String TITLE = "11 novembre \u00b7 Pourquoi le bleuet ?";
    public static final String DESCRIPTION =
            "Le 11 novembre 1918 \u00e0 11 h, l'armistice met fin aux combats de la "
                    + "Premi\u00e8re Guerre mondiale. Le bleuet rappelle les \u00ab Bleuets \u00bb, "
                    + "les jeunes soldats de 1915 en uniforme bleu horizon, et cette fleur qui "
                    + "continuait de pousser dans les champs de bataille. D\u00e8s 1916, aux "
                    + "Invalides, des soldats bless\u00e9s fabriquaient des bleuets en tissu : "
                    + "c'est devenu le symbole de la m\u00e9moire en France.";

    // ---- Bleuet pixellisé ------------------------------------------

    private static int colorOf(char code) {
        // Any unknown code, including 'B' as used in the 9x9 pattern, falls through to 'B' or
        // DEFAULT_COLOR as listed; '.' never gets here.
        return switch (code) {
            case 'b' -> 0x8FB2FF;
            case 'B' -> 0x4A7BEA;
            case 'd' -> 0x2C4FA8;
            case 'c' -> 0x231A4E;
            case 'g' -> 0x4E9A44;
            case 'G' -> 0x2F6A2C;
            case 'R' -> RED;
            case 'W' -> WHITE;
            default -> DEFAULT_COLOR;
        };
    }

    private static void drawPattern(GuiGraphicsExtractor extractor, String[] pattern, int x, int y, int px,
                                    int swayX, int alpha) {
        for (int row = 0; row < pattern.length; row++) {
            String line = pattern[row];
            // Rows 0 to 7 sway fully, row 8 sways half the amount (sign kept, e.g. -1 gives 0),
            // and lower rows stay fixed, so the stem base stays put.
            int sway = row < 8 ? swayX : (row < 9 && swayX != 0 ? Integer.signum(swayX) * (Math.abs(swayX) / 2) : 0);
            for (int col = 0; col < line.length(); col++) {
                char code = line.charAt(col);
                if (code == '.') continue;
                extractor.fill(x + col * px + sway, y + row * px,
                        x + (col + 1) * px + sway, y + (row + 1) * px, Palette.withAlpha(colorOf(code), alpha));
            }
        }
    }

    /** Dessine un bleuet en pixels de taille px. */
    public static void drawBleuet(GuiGraphicsExtractor extractor, int x, int y, int px) {
        drawPattern(extractor, BLEUET_PATTERN, x, y, px, 0, 255);
    }

    /** Dessine le motif 9x9 à l'échelle 1. */
    public static void drawPoppy(GuiGraphicsExtractor extractor, int x, int y) {
        drawPattern(extractor, POPPY_PATTERN, x, y, 1, 0, 255);
    }

    /** Balancement doux des bleuets (sinus par bleuet). */
    private static int wobble(long now, int seed) {
        // Rounding a sine gives only -1, 0 or 1 pixel of sway; the seed shifts the phase so each
        // flower moves on its own.
        return (int) Math.round(Math.sin(now / 1400.0 + seed * 1.7));
    }

    /** Assombrit tout l'écran. */
    public static void dimScreen(GuiGraphicsExtractor extractor, int screenWidth, int screenHeight) {
        // ARGB with alpha 0x30, so the screen is only lightly darkened.
        extractor.fill(0, 0, screenWidth, screenHeight, 0x30060C1C);
    }

    /** Cadre avec bande tricolore au-dessus et bleuets balançants
     *  aux coins du bas. */
    public static void drawTricolorBanner(GuiGraphicsExtractor extractor, int screenWidth,
                                          int screenHeight, int left, int top, int width, int height) {
        long now = System.currentTimeMillis();
        extractor.outline(left, top, width, height, Palette.withAlpha(BLUE, 70));
        // The 3-pixel band sits just above the frame; if top is under 3 it overlaps the frame
        // instead of leaving the screen.
        int bar = top >= 3 ? top - 3 : top;
        // Integer division: any remainder of the width goes to the red third, so the band always
        // reaches left + width.
        int section = width / 3;
        extractor.fill(left, bar, left + section, bar + 3, 0xFF2A4FB8);
        extractor.fill(left + section, bar, left + 2 * section, bar + 3, 0xFFF2F2F2);
        extractor.fill(left + 2 * section, bar, left + width, bar + 3, 0xFFD33A3A);
        int bottom = top + height;
        drawPattern(extractor, BLEUET_PATTERN, left - 13, bottom - 34, 2, wobble(now, 1), 255);
        drawPattern(extractor, BLEUET_PATTERN, left - 22, bottom - 18, 1, wobble(now, 2), 255);
        drawPattern(extractor, BLEUET_PATTERN, left + 3, bottom - 22, 1, wobble(now, 3), 255);
        drawPattern(extractor, BLEUET_PATTERN, left + width - 9, bottom - 34, 2, wobble(now, 4), 255);
        drawPattern(extractor, BLEUET_PATTERN, left + width + 11, bottom - 18, 1, wobble(now, 5), 255);
        drawPattern(extractor, BLEUET_PATTERN, left + width - 16, bottom - 21, 1, wobble(now, 6), 255);
    }

    /** Cadre bleu et bleuet balançant dans le coin haut-droit. */
    public static void drawCornerBleuet(GuiGraphicsExtractor extractor, int screenWidth, int screenHeight) {
        extractor.outline(0, 0, screenWidth, screenHeight, Palette.withAlpha(BLUE, 60));
        // The screen width serves as the phase seed, and y = -5 lets the top of the flower pass
        // above the screen edge.
        drawPattern(extractor, BLEUET_PATTERN, screenWidth - 9, -5, 1,
                wobble(System.currentTimeMillis(), screenWidth), 255);
    }

    /** Bleuet à l'échelle 1, remonté d'un pixel. */
    public static void drawHudBleuet(GuiGraphicsExtractor extractor, int x, int y) {
        drawPattern(extractor, BLEUET_PATTERN, x, y - 1, 1, 0, 255);
    }

    /** Vrai du 10 au 12 novembre ou quand le thème armistice est actif. */
    public static boolean isCommemorationActive() {
        // True outside the 10 to 12 November window as well, if the armistice palette theme is
        // selected by hand.
        return isCommemorationWeek()
                || Palette.activeTheme() == Palette.ARMISTICE;
    }
}
