package fr.zalsato.qol;

import fr.zalsato.qol.core.QolConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * <p>Catalogue en runtime de tous les modules du mod et de leur état d'activation.</p>
 *
 * <p>Valeurs par défaut :
 * - les modules de {@link #defaultEnabled} sont activés ;
 * - avec {@code -Dminerite_qol.allon=true}, les modules activables par défaut le sont aussi.</p>
 *
 * <p>La persistance se fait dans {@link QolConfig#modules}.</p> */
public final class ModuleRegistry {
    public static final String MOD_ID = "zalsato_qol";
    /**
     * The config is loaded when the class is initialised, so every module state read goes through
     * this single instance.
     */
    public static final QolConfig config = QolConfig.load();
    /** Modules enregistrés, dans l'ordre d'enregistrement. */
    private static final Map<String, Module> modules = new LinkedHashMap<>();
    /** {@code -Dminerite_qol.allon=true}. */
    private static final boolean allModulesEnabled = Boolean.getBoolean("zalsato_qol.allon");
    /** Modules à activer par défaut si aucune préférence n'est enregistrée. */
    private static final Set<String> defaultEnabled = Set.of(
            "chat", "vote", "sellconfirm", "idle", "guilde", "tcg"
    );
    /** Désactive tous les modules tant qu'il vaut true. */
    public static volatile boolean disabledGlobally = false;

    private ModuleRegistry() {
    }

    public static Module register(Module m) {
        modules.put(m.id, m);
        return m;
    }

    /**
     * All registered modules in registration order.
     *
     * @return defensive copy of module registry.
     */
    public static List<Module> allModules() {
        return new ArrayList<>(modules.values());
    }

    /** Module enregistré sous cet identifiant, ou null. */
    public static Module find(String id) {
        return modules.get(id);
    }

    /**
     * Returns whether the module is currently enabled.
     *
     * <p>FR : une préférence explicite a priorité sur les valeurs par défaut. EN : explicit preference
     * wins over defaults.</p>
     *
     * @param id module identifier.
     * @return true when feature is active.
     */
    public static boolean isEnabled(String id) {
        if (disabledGlobally) return false;
        Boolean explicit = config.modules.get(id);
        if (explicit != null) return explicit;
        Module m = modules.get(id);
        // An id that was never registered and has no stored preference counts as enabled. Prestige
        // relies on this, for example, for "eco".
        if (m == null) return true; // module inconnu : actif
        // The allon property only affects modules flagged enabledByDefault, while defaultEnabled
        // applies in every case.
        return (allModulesEnabled && m.enabledByDefault) || defaultEnabled.contains(id);
    }

    /** <p>Persists the current state of modules not yet present in the configuration.</p> */
    public static void syncDefaults() {
        boolean changed = false;
        for (Module m : modules.values()) {
            if (!config.modules.containsKey(m.id)) {
                // The computed value is stored, so current defaults are frozen as explicit
                // preferences and later default changes will not apply to these modules.
                config.modules.put(m.id, isEnabled(m.id));
                changed = true;
            }
        }
        if (changed) config.save();
    }

    /**
     * Change l'état d'activation d'un module.
     *
     * <p>EN: persists first then notifies module lifecycle callback.</p>
     *
     */
    public static void setEnabled(String id, boolean on) {
        // Comparing against the effective state also covers the global disable: while
        // disabledGlobally is set, setting a module to false does nothing.
        if (isEnabled(id) == on) return;
        config.modules.put(id, on);
        config.save();
        Module m = modules.get(id);
        // The listener is called only for registered modules, after the new state has been saved.
        if (m != null) m.toggleListener.accept(on);
    }

    public static boolean isFavorite(String id) {
        return config.favorites.contains(id);
    }

    /** Ajoute ou retire un module des favoris, puis enregistre. */
    public static void toggleFavorite(String id) {
        // remove returns false when the id was absent, and in that case it is added instead.
        if (!config.favorites.remove(id)) config.favorites.add(id);
        config.save();
    }

    /** Préfixe un message avec l'étiquette du mod. */
    public static MutableComponent prefixed(Component message) {
        return Component.literal("[Zalsato QoL] ").withStyle(ChatFormatting.GOLD)
                .append(message);
    }

    /** Affiche un message préfixé dans le chat du joueur local, s'il existe. */
    public static void sendMessage(Component message) {
        Minecraft instance = Minecraft.getInstance();
        if (instance.player != null) {
            instance.player.sendSystemMessage(prefixed(message));
        }
    }

    /** Affiche un message gris préfixé. */
    public static void sendGrayMessage(String text) {
        sendMessage(Component.literal(text).withStyle(ChatFormatting.GRAY));
    }
}
