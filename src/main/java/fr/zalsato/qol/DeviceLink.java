/*
 * Links this client to an online account and keeps the BlokaMine Idle save in step with the site.
 * syncSave receives the save and the module's enabled flag. On the first call after enabling, it
 * pulls the cloud save, importing it on the game thread when it comes from another device with a
 * revision at least as new, and then pushes with claim set. After that it pushes every five
 * minutes until a 409 reply sets the conflict flag. The pairing methods run their HTTP calls on
 * daemon threads through runAsync and report through volatile static fields, turning any exception
 * into statusMessage.
 */
package fr.zalsato.qol;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zalsato.qol.features.IdleMine;
import fr.zalsato.qol.features.Tcg;

import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Appariement d'appareils et sauvegarde en ligne de la partie BlokaMine Idle.
 */
public final class DeviceLink {
    /**
     * Last message from sync or pairing; written from worker threads, hence volatile.
     */
    public static volatile String statusMessage = "";
    public static volatile String deviceCode = "";
    public static volatile long deviceCodeExpiry;
    public static volatile int deviceCount;

    /**
     * False means the next syncSave pulls before pushing; claimDevice resets it once a new token
     * is stored.
     */
    private static volatile boolean syncStarted;
    /**
     * Set on a 409 reply; blocks periodic pushes until sync is disabled and re-enabled, which
     * clears it.
     */
    private static volatile boolean syncConflict;
    private static volatile long nextSyncTime;
    private static volatile long lastDeviceListTime;
    /**
     * Only syncSave touches it, to detect the switch from disabled to enabled.
     */
    private static boolean wasSyncEnabled;

    private DeviceLink() {
    }

    /** Reconcilie la partie avec le site si la synchro est activée, puis la sauvegarde toutes les 5 min. */
    public static void syncSave(IdleMine.Save s, boolean enabled) {
        if (!enabled) {
            wasSyncEnabled = false;
            return;
        }
        if (!wasSyncEnabled) {
            wasSyncEnabled = true; // (ré)activée : reconcilie tout de suite
            syncStarted = false;
            syncConflict = false;
        }
        // Without a token nothing is sent and syncStarted stays unchanged, so reconciliation still
        // runs first once a token exists.
        if (s.token == null) {
            return;
        }
        long now = System.currentTimeMillis();
        try {
            // syncStarted is set before the request, so a failing pull is not retried; its
            // exception becomes statusMessage, nextSyncTime keeps its old value, and a later call
            // pushes once that time has passed.
            if (!syncStarted) {
                syncStarted = true;
                pullCloudSave(s);
                // Example: a pull at time T makes the first periodic push happen on the first call
                // after T + 300000 ms.
                nextSyncTime = now + 5 * 60_000L;
            } else if (!syncConflict && now > nextSyncTime) {
                nextSyncTime = now + 5 * 60_000L;
                pushCloudSave(s, false);
            }
        } catch (Exception e) {
            statusMessage = "Sauvegarde en ligne : " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    private static void pullCloudSave(IdleMine.Save s) throws Exception {
        HttpResponse<String> res = IdleOnline.request("GET", "/idle/save", null, s.token);
        if (res.statusCode() != 200) {
            return;
        }
        JsonObject got = JsonParser.parseString(res.body()).getAsJsonObject();
        // Imports only when the site has a save, it was not written by this device (mine false),
        // and its revision is not older than the local cloudRev; otherwise the local game is kept
        // and pushed below.
        if (got.get("has").getAsBoolean() && !got.get("mine").getAsBoolean()
                && got.get("rev").getAsLong() >= s.cloudRev) {
            String data = got.get("data").getAsString();
            long cloudRev = got.get("rev").getAsLong();
            // The import runs on the game thread while this thread waits up to 10 s for its
            // result.
            boolean imported = runOnMainThread(() -> IdleMine.importCloudSave(data, cloudRev));
            if (imported) {
                statusMessage = "Partie récupérée depuis ton autre appareil.";
                Minecraft.getInstance().execute(() -> ModuleRegistry.sendMessage(
                        Component.literal("⛏ BlokaMine Idle : partie récupérée depuis ton autre appareil.")
                                .withStyle(ChatFormatting.GREEN)));
            }
        }
        // The push happens whether or not an import took place, and it reads mainSave() rather
        // than s, so after an import the revision and data sent come from the save now in memory.
        pushCloudSave(IdleMine.mainSave(), true); // après un import, la partie en mémoire n'est plus s
    }

    private static void pushCloudSave(IdleMine.Save s, boolean claim) throws Exception {
        // The site receives cloudRev + 1, and cloudRev advances only on a 200. For example,
        // cloudRev 7 sends rev 8 and stores 8 on success.
        long rev = s.cloudRev + 1;
        // The game JSON is built on the game thread, with this caller blocking up to 10 s.
        String json = runOnMainThread(IdleMine::cloudJson);
        JsonObject body = new JsonObject();
        body.addProperty("data", json);
        body.addProperty("rev", rev);
        body.addProperty("claim", claim);
        HttpResponse<String> wrote = IdleOnline.request("POST", "/idle/save", body.toString(), s.token);
        if (wrote.statusCode() == 200) {
            s.cloudRev = rev;
            IdleMine.saveGame();
            statusMessage = "Partie sauvegardée en ligne.";
        } else if (wrote.statusCode() == 409) {
            syncConflict = true;
            HttpResponse<String> taken = IdleOnline.request("GET", "/idle/save", null, s.token);
            if (taken.statusCode() == 200) {
                JsonObject got = JsonParser.parseString(taken.body()).getAsJsonObject();
                if (got.get("has").getAsBoolean()) {
                    long cloudRev = got.get("rev").getAsLong();
                    String data = got.get("data").getAsString();
                    runOnMainThread(() -> IdleMine.importCloudSave(data, cloudRev));
                }
            }
            statusMessage = "Ta partie est ouverte sur un autre appareil : reconnecte-toi à Zalsato ici pour la reprendre.";
            Minecraft.getInstance().execute(() -> ModuleRegistry.sendMessage(
                    Component.literal("⛏ BlokaMine Idle : " + statusMessage).withStyle(ChatFormatting.YELLOW)));
        }
    }

    /**
     * Queues the supplier on the client's executor and blocks the caller; a timeout, an
     * interruption or an exception in the supplier reaches the caller as an exception.
     */
    private static <T> T runOnMainThread(Supplier<T> supplier) throws Exception {
        return Minecraft.getInstance().submit(supplier::get).get(10, TimeUnit.SECONDS);
    }

    // ---------- Appariement d'appareils ----------

    public static void requestDeviceCode() {
        // Asks the site for a pairing code using the current token; the expiry is stored as an
        // absolute time, now plus the site's relative expiresMs.
        runAsync(() -> {
            HttpResponse<String> res = IdleOnline.request("POST", "/device/code", "{}", IdleOnline.getToken());
            if (res.statusCode() != 200) {
                throw new IllegalStateException("site indisponible (" + res.statusCode() + ")");
            }
            JsonObject got = JsonParser.parseString(res.body()).getAsJsonObject();
            deviceCode = got.get("code").getAsString();
            deviceCodeExpiry = System.currentTimeMillis() + got.get("expiresMs").getAsLong();
            statusMessage = "Code à entrer sur ton autre appareil : " + deviceCode + " (valable 12 h).";
        });
    }

    /**
     * Redeems a code typed on this device. It posts the code with no token, together with the
     * player's name and profile UUID without dashes, and on success stores the returned token in
     * the main save.
     */
    public static void claimDevice(long code) {
        runAsync(() -> {
            Minecraft mc = Minecraft.getInstance();
            JsonObject body = new JsonObject();
            body.addProperty("code", String.valueOf(code));
            body.addProperty("name", mc.getUser().getName());
            body.addProperty("uuid", mc.getUser().getProfileId().toString().replace("-", ""));
            HttpResponse<String> res = IdleOnline.request("POST", "/device/claim", body.toString(), null);
            JsonObject got = JsonParser.parseString(res.body()).getAsJsonObject();
            if (res.statusCode() != 200) {
                throw new IllegalStateException(got.has("error") ? got.get("error").getAsString() : "refusé (" + res.statusCode() + ")");
            }
            IdleMine.mainSave().token = got.get("token").getAsString();
            IdleMine.saveGame();
            syncStarted = false; // reconciliation immediate avec la partie du compte
            statusMessage = "Appareil ajouté : ta partie et ta collection arrivent.";
            mc.execute(() -> ModuleRegistry.sendMessage(
                    Component.literal("✔ Appareil ajouté à ton compte : BlokaMine Idle et Zalsato TCG suivent.")
                            .withStyle(ChatFormatting.GREEN)));
            Tcg.refreshMe(true);
        });
    }

    public static void revokeDevices() {
        runAsync(() -> {
            HttpResponse<String> res = IdleOnline.request("POST", "/device/revoke", "{}", IdleOnline.getToken());
            if (res.statusCode() != 200) {
                throw new IllegalStateException("site indisponible (" + res.statusCode() + ")");
            }
            // After a successful revoke the count is set locally to 1, not read back from the
            // site.
            deviceCount = 1;
            deviceCode = "";
            statusMessage = "Seul cet appareil reste lié à ton compte.";
        });
    }

    public static void refreshDevices() {
        // At most one list request per 30 s. The timer starts when the request is launched, so a
        // failed request also waits out the delay.
        if (System.currentTimeMillis() - lastDeviceListTime < 30_000L) {
            return;
        }
        lastDeviceListTime = System.currentTimeMillis();
        runAsync(() -> {
            HttpResponse<String> res = IdleOnline.request("GET", "/device/list", null, IdleOnline.getToken());
            if (res.statusCode() != 200) {
                return;
            }
            JsonObject got = JsonParser.parseString(res.body()).getAsJsonObject();
            deviceCount = got.get("devices").getAsInt();
            deviceCode = got.get("code").getAsString();
            deviceCodeExpiry = System.currentTimeMillis() + got.get("expiresMs").getAsLong();
        });
    }

    /**
     * Each task gets its own daemon thread, so it never keeps the JVM alive; an exception ends the
     * task and its message, or its class name when the message is null, becomes statusMessage.
     */
    private static void runAsync(Task task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                statusMessage = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
        }, "ZalsatoQoL-appareils");
        t.setDaemon(true);
        t.start();
    }

    /**
     * A Runnable that may throw checked exceptions, which runAsync turns into statusMessage.
     */
    public interface Task {
        void run() throws Exception;
    }
}
