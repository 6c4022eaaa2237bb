package fr.zalsato.qol;

import java.io.FileNotFoundException;
import java.nio.file.NoSuchFileException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.SharedConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Journal des erreurs interceptées : chaque erreur est dédoublonnée, tracée au plus une fois
 * par période avec son compte, et les plus récentes sont gardées pour un rapport.
 *
 * <p>Les erreurs de fichiers absents ne sont pas consignées.
 */
public final class ErrorReporter {
    private static final Logger LOGGER = LoggerFactory.getLogger("Zalsato QoL");
    /** Une même erreur n'est tracée qu'une fois toutes les 10 minutes, avec son compte. */
    private static final long THROTTLE_MS = 10 * 60_000L;
    private static final int MAX_ENTRIES = 30;

    private static final Map<String, long[]> throttleState = new ConcurrentHashMap<>();
    private static final Deque<String> recentErrors = new ArrayDeque<>();
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    private ErrorReporter() {
    }

    /** Trace une erreur interceptée, dédoublonnée. Ne lève jamais. */
    public static void report(String context, Throwable error) {
        try {
            // Les fichiers de configuration ou d'état absents ne sont pas consignés.
            if (error instanceof NoSuchFileException
                    || error instanceof FileNotFoundException) {
                return;
            }
            // Errors are grouped by context and exception class, not by message.
            String key = context + "|" + (error == null ? "" : error.getClass().getName());
            long now = System.currentTimeMillis();
            // state[0] is the time of the last log for this key, and state[1] is the number of
            // calls since. Starting at 0 means the first occurrence is always logged. Entries are
            // kept for each distinct key and never removed.
            long[] state = throttleState.computeIfAbsent(key, k -> new long[]{0, 0});
            long suppressed;
            synchronized (state) {
                state[1]++;
                // Calls inside the window only raise the count. After 5 silenced calls, the next
                // logged one ends with "(+5 fois)", because the current call is subtracted.
                if (now - state[0] < THROTTLE_MS) return;
                suppressed = state[1] - 1;
                state[0] = now;
                state[1] = 0;
            }
            String summary = error == null ? "?"
                    : error.getClass().getSimpleName()
                    + (error.getMessage() != null ? ": " + error.getMessage() : "");
            // Summaries are cut at 300 characters so long messages don't bloat the log and the
            // report.
            if (summary.length() > 300) summary = summary.substring(0, 300) + "…";
            String line = context + " : " + summary
                    + (suppressed > 0 ? " (+" + suppressed + " fois)" : "");
            LOGGER.warn("[Zalsato QoL] " + line, error);
            synchronized (recentErrors) {
                recentErrors.addFirst(LocalTime.now().format(TIME_FORMAT) + " " + line);
                while (recentErrors.size() > MAX_ENTRIES) recentErrors.removeLast();
            }
        } catch (Throwable ignored) {
            // Ultime rempart : le signalement d'erreurs ne doit pas créer d'erreur.
        }
    }

    /** Nombre d'erreurs gardées en mémoire. */
    public static int count() {
        synchronized (recentErrors) {
            return recentErrors.size();
        }
    }

    /** Rapport : environnement puis la liste des erreurs, la plus récente en tête. */
    public static String buildReport() {
        List<String> entries;
        synchronized (recentErrors) {
            // Entries are copied under the lock so the report is built without holding it.
            entries = new ArrayList<>(recentErrors);
        }
        StringBuilder sb = new StringBuilder("Rapport d'erreurs Zalsato QoL ").append(ModInfo.getCurrentVersion());
        try {
            // Wrapped in a try so a failed version lookup still produces a report.
            sb.append(" · Minecraft ").append(SharedConstants.getCurrentVersion().name());
        } catch (Throwable ignored) {
        }
        sb.append(" · ").append(LocalDateTime.now().withNano(0)).append('\n');
        if (entries.isEmpty()) sb.append("Aucune erreur depuis le lancement du jeu.\n");
        for (String entry : entries) sb.append("- ").append(entry).append('\n');
        return sb.toString();
    }
}
