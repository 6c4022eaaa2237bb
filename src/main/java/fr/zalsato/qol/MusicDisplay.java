package fr.zalsato.qol;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Music being played on the computer, read through {@link SystemMediaControl} (Windows only).
 * Its calls block for seconds, so a daemon thread polls it and runs the commands; the game thread
 * only reads the volatile fields below and uploads the cover in {@link #tick}.
 */
public final class MusicDisplay {
    public enum PlaybackState { STARTING, PLAYING, PAUSED, NOTHING, UNSUPPORTED, ERROR }

    /** Cover of the current track, registered as a texture by {@link #tick}. */
    public static final Identifier MUSIC_ART = Identifier.fromNamespaceAndPath("zalsato_qol", "music_art");

    /**
     * Case-insensitive match on "win" in os.name.
     */
    private static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    /**
     * Off Windows the state stays UNSUPPORTED and tick never starts the poller.
     */
    private static volatile PlaybackState state = WINDOWS ? PlaybackState.STARTING : PlaybackState.UNSUPPORTED;
    private static volatile String title = "", artist = "", album = "", app = "", error = "", notice = "";
    private static volatile boolean hasArt;
    /** PNG bytes read by the poller for the game thread; an empty array means "no cover". */
    private static final AtomicReference<byte[]> pendingArt = new AtomicReference<>();
    private static final LinkedBlockingQueue<Runnable> commands = new LinkedBlockingQueue<>();
    private static Thread thread;
    /** Poller thread only: the track whose cover was last read. */
    private static String artKey;

    private MusicDisplay() {}

    public static PlaybackState getState() { return state; }
    public static String title() { return title; }
    public static String artist() { return artist; }
    public static String album() { return album; }
    public static String app() { return app; }
    public static String error() { return error; }
    /** Why the cover is missing ("" when there is nothing to say). */
    public static String getNotice() { return notice; }
    public static boolean hasArt() { return hasArt; }

    public static void togglePlayback() { command(SystemMediaControl::togglePlayPause); }
    public static void nextTrack() { command(SystemMediaControl::skipNext); }
    public static void previousTrack() { command(SystemMediaControl::skipPrevious); }

    // Off Windows, or before the poller has the media manager, a command does nothing.
    private static void command(Runnable r) {
        // After an error, commands are refused until a later poll sets a new state.
        if (state != PlaybackState.UNSUPPORTED && state != PlaybackState.STARTING && state != PlaybackState.ERROR) commands.offer(r);
    }

    /** Game thread: starts the poller once the module is on and uploads a cover it has read. */
    public static void tick(Minecraft mc) {
        if (!WINDOWS) return;
        if (ModuleRegistry.isEnabled("music")) ensureThread();
        // getAndSet consumes each cover once. null means nothing new; an empty array means remove
        // the cover.
        byte[] png = pendingArt.getAndSet(null);
        if (png == null) return;
        // Cleared first, so a cover that fails to load never leaves the previous one shown.
        hasArt = false;
        if (png.length == 0) return;
        try {
            NativeImage image = NativeImage.read(png);
            // Always the same identifier, so renderers keep drawing MUSIC_ART whatever the track.
            mc.getTextureManager().register(MUSIC_ART, new DynamicTexture(() -> "zalsato_qol_music_art", image));
            hasArt = true;
        } catch (Exception e) {
            notice = "image illisible (" + e.getMessage() + ")";
        }
    }

    /**
     * Interrupting ends run(). With thread reset to null, a later tick with the module on starts a
     * new poller.
     */
    public static synchronized void shutdown() {
        if (thread != null) thread.interrupt();
        thread = null;
    }

    private static synchronized void ensureThread() {
        // Synchronized with shutdown so at most one poller is started.
        if (thread != null) return;
        thread = new Thread(MusicDisplay::run, "ZalsatoQoL-music");
        thread.setDaemon(true);
        thread.start();
    }

    private static void run() {
        boolean ready = false;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // ready stays false until init succeeds, so a failed init is retried on the
                    // next pass.
                    if (!ready) {
                        SystemMediaControl.init();
                        ready = true;
                    }
                    if (ModuleRegistry.isEnabled("music")) poll();
                    // Waits up to 1 s for a command; after one, the state is read again at once.
                    Runnable c = commands.poll(1, TimeUnit.SECONDS);
                    if (c != null) c.run();
                } catch (InterruptedException e) {
                    throw e;
                } catch (Throwable t) {
                    error = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
                    state = PlaybackState.ERROR;
                    // Commands queued before the failure are dropped. The sleep is interruptible,
                    // so shutdown still ends the thread.
                    commands.clear();
                    Thread.sleep(5000);
                }
            }
        } catch (InterruptedException ignored) {
        }
    }

    private static void poll() {
        SystemMediaControl.MediaInfo info = SystemMediaControl.getCurrentMediaInfo();
        if (info == null) {
            state = PlaybackState.NOTHING;
            title = artist = album = app = "";
            // The empty cover is sent only if one was set, not every second while nothing plays.
            if (artKey != null) pendingArt.set(new byte[0]);
            artKey = null;
            return;
        }
        title = info.title();
        artist = info.artist();
        album = info.album();
        app = info.app();
        state = info.playing() ? PlaybackState.PLAYING : PlaybackState.PAUSED;
        String key = info.title() + '\n' + info.artist() + '\n' + info.album() + '\n' + info.app();
        // Same title, artist, album and app: the cover is not read again, but the thumbnail
        // reference must still be released.
        if (key.equals(artKey)) {
            SystemMediaControl.release(info.thumbnail());
            return;
        }
        // Set before reading, so a failed read is not retried on every poll for the same track.
        artKey = key;
        if (info.thumbnail() == null) {
            notice = "le lecteur n'en fournit pas";
            pendingArt.set(new byte[0]);
            return;
        }
        try {
            // readThumbnailBytes releases the thumbnail reference itself.
            byte[] bytes = SystemMediaControl.readThumbnailBytes(info.thumbnail());
            notice = bytes == null ? "le lecteur ne l'a pas envoy\u00E9e \u00E0 temps" : "";
            pendingArt.set(bytes == null ? new byte[0] : toPng(bytes));
        } catch (Exception e) {
            notice = "image illisible (" + e.getMessage() + ")";
            pendingArt.set(new byte[0]);
        }
    }

    /** Covers are often JPEG, while the game reads PNG only. */
    private static byte[] toPng(byte[] bytes) throws IOException {
        // Starts with the PNG signature: passed through unchanged.
        if (bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N') return bytes;
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        // ImageIO.read returns null when no reader handles the format.
        if (img == null) throw new IOException("format inconnu");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
