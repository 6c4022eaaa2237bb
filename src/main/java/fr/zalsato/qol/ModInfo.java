package fr.zalsato.qol;

import com.google.gson.JsonParser;

import java.net.http.HttpResponse;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Util;

/** Version du mod (fabric.mod.json), type de build et recherche de mise à jour auprès de l'API du mod. */
public final class ModInfo {
    private ModInfo() {
    }

    public enum UpdateState { DISABLED, IDLE, CHECKING, UP_TO_DATE, AVAILABLE, ERROR }

    /** Site où l'on télécharge le mod. */
    private static final String SITE = "https://mod-site.example";

    private static String version;
    private static volatile UpdateState state = UpdateState.IDLE;
    private static volatile String latest = "";
    private static volatile String error = "";

    /** Version installée, lue dans les métadonnées Fabric du mod ("" si introuvable). */
    public static String getCurrentVersion() {
        // Read once and cached. "" is also cached when the mod container is not found.
        if (version == null) version = FabricLoader.getInstance().getModContainer("zalsato_qol")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("");
        return version;
    }

    /** Build testeur : la classe optionnelle {@code core.Testeur} est présente dans le jar. */
    public static boolean isTestBuild() {
        return classPresent("fr.zalsato.qol.core.Testeur");
    }

    private static boolean classPresent(String name) {
        try {
            // initialize=false tests presence without running the class's static initializers.
            Class.forName(name, false, ModInfo.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static UpdateState getUpdateState() {
        // La version perso (classe optionnelle core.Special) ne cherche pas de mise à jour.
        if (!ModuleRegistry.config.updateCheck || classPresent("fr.zalsato.qol.core.Special")) return UpdateState.DISABLED;
        return state;
    }

    public static String getLatestVersion() {
        return latest;
    }

    public static String error() {
        return error;
    }

    /** Demande en arrière-plan la dernière version à l'API du mod (GET /version → {"version": "x.y.z"}). */
    public static void checkForUpdate() {
        // A check already in progress is not started again.
        if (getUpdateState() == UpdateState.DISABLED || state == UpdateState.CHECKING) return;
        state = UpdateState.CHECKING;
        // The request runs off the game thread. Results go through the volatile fields, which the
        // game thread reads. As a daemon, the thread does not keep the JVM alive.
        Thread thread = new Thread(() -> {
            try {
                HttpResponse<String> response = IdleOnline.request("GET", "/version", null, null);
                if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());
                // A missing "version" key or a non-object body throws. The catch below turns that
                // into ERROR.
                latest = JsonParser.parseString(response.body()).getAsJsonObject().get("version").getAsString().strip();
                error = "";
                // Only a strictly newer server version gives AVAILABLE.
                state = compareVersions(latest, getCurrentVersion()) > 0 ? UpdateState.AVAILABLE : UpdateState.UP_TO_DATE;
            } catch (Exception e) {
                // Some exceptions have no message, so the class name is shown instead.
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                state = UpdateState.ERROR;
            }
        }, "ZalsatoQoL-maj");
        thread.setDaemon(true);
        thread.start();
    }

    /** Compare deux versions pointées partie par partie (chiffres de tête de chaque partie). */
    static int compareVersions(String a, String b) {
        // Missing parts count as 0 and only leading digits count. Examples: "1.10" vs "1.9"
        // compares 10 > 9, so positive. "1.2" equals "1.2.0". "2-beta" reads as 2.
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Long.compare(number(i < pa.length ? pa[i] : ""), number(i < pb.length ? pb[i] : ""));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long number(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) end++;
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    /** À la connexion : prévient d'une nouvelle version, sauf si le joueur l'a ignorée. */
    public static void announceUpdate(Minecraft mc) {
        // A skipped version silences only that exact version string. A newer one is announced
        // again.
        if (getUpdateState() != UpdateState.AVAILABLE || latest.equals(ModuleRegistry.config.skippedVersion)) return;
        MutableComponent message = Component.literal("Zalsato QoL " + latest + " est disponible (tu as la " + getCurrentVersion() + "). ")
                .withStyle(ChatFormatting.YELLOW)
                .append(link("[Site du mod]", "/qol maj site", "Ouvrir le site du mod"))
                .append(Component.literal(" "))
                .append(link("[Ignorer]", "/qol maj ignorer", "Ne plus prévenir pour la " + latest));
        ModuleRegistry.sendMessage(message);
    }

    private static Component link(String text, String command, String hover) {
        return Component.literal(text).withStyle(style -> style.withColor(ChatFormatting.AQUA).withUnderlined(true)
                .withClickEvent(new ClickEvent.RunCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(hover))));
    }

    /** Ne plus annoncer la dernière version connue. */
    public static void ignoreUpdate() {
        // Before any successful check there is no version to skip.
        if (latest.isEmpty()) return;
        ModuleRegistry.config.skippedVersion = latest;
        ModuleRegistry.config.save();
        ModuleRegistry.sendGrayMessage("Version " + latest + " ignorée : plus de rappel à la connexion.");
    }

    public static void openDownloadPage() {
        Util.getPlatform().openUri(SITE);
    }
}
