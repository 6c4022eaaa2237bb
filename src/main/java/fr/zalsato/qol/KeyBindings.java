/*
 * Registers the mod's key mappings under one category and turns key bindings into French labels
 * and status sentences. registerAll must run once before any mapping field is read, because every
 * field stays null until then, and it sets the category before the first createKey call uses it.
 * Every label helper ends in translateKeyName, which maps English key names through the FR table.
 * The by-name variants search the game's full mapping list, so they also work for vanilla keys.
 */
package fr.zalsato.qol;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

public final class KeyBindings {

    public static KeyMapping hubKey;
    public static KeyMapping autoBreakKey;
    public static KeyMapping autoWalkKey;
    public static KeyMapping zoomKey;
    public static KeyMapping streamerKey;
    public static KeyMapping profileKey;
    public static KeyMapping reservedKey;
    public static KeyMapping reservedKey2;
    // Contrôles lecteur musique.
    public static KeyMapping musicToggleKey;
    public static KeyMapping musicNextKey;
    public static KeyMapping musicPrevKey;
    // Échanger les clics gauche/droit.
    public static KeyMapping swapClicksKey;
    public static KeyMapping.Category category;

    private KeyBindings() {
    }

    /**
     * GLFW_KEY_UNKNOWN leaves a mapping unbound by default. The six mappings created with it do
     * nothing until the player assigns a key in the controls screen.
     */
    public static void registerAll() {
        category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("zalsato_qol", "main"));
        hubKey = createKey("key.zalsato_qol.hub", GLFW.GLFW_KEY_RIGHT_SHIFT, category);
        autoBreakKey = createKey("key.zalsato_qol.auto_break", GLFW.GLFW_KEY_G, category);
        autoWalkKey = createKey("key.zalsato_qol.auto_walk", GLFW.GLFW_KEY_Y, category);
        zoomKey = createKey("key.zalsato_qol.zoom", GLFW.GLFW_KEY_C, category);
        streamerKey = createKey("key.zalsato_qol.streamer", GLFW.GLFW_KEY_UNKNOWN, category);
        profileKey = createKey("key.zalsato_qol.profile", GLFW.GLFW_KEY_UNKNOWN, category);
        musicToggleKey = createKey("key.zalsato_qol.music_toggle", GLFW.GLFW_KEY_UNKNOWN, category);
        musicNextKey = createKey("key.zalsato_qol.music_next", GLFW.GLFW_KEY_UNKNOWN, category);
        musicPrevKey = createKey("key.zalsato_qol.music_prev", GLFW.GLFW_KEY_UNKNOWN, category);
        swapClicksKey = createKey("key.zalsato_qol.swap_clicks", GLFW.GLFW_KEY_UNKNOWN, category);
    }

    /**
     * Builds a keyboard (KEYSYM) mapping from the id, default key and category, registers it
     * through Fabric, and returns the registered mapping for the caller to store.
     */
    private static KeyMapping createKey(final String id, final int keyCode, final KeyMapping.Category category) {
        return KeyMappingHelper.registerKeyMapping(new KeyMapping(id, InputConstants.Type.KEYSYM, keyCode, category));
    }

    /**
     * Libellé du raccourci courant, en français ; « aucune » si la touche n'est pas assignée.
     */
    public static String keyLabel(final KeyMapping mapping) {
        // A null mapping gives an em dash, an unbound one gives «aucune», and otherwise the bound
        // key's display text is translated, so right shift reads «Maj droite».
        return mapping == null ? "—" : (mapping.isUnbound() ? "aucune" : translateKeyName(mapping.getTranslatedKeyMessage().getString()));
    }

    // Noms de touche anglais → français.
    private static final Map<String, String> FR = Map.ofEntries(
            Map.entry("right shift", "Maj droite"), Map.entry("left shift", "Maj gauche"),
            Map.entry("right control", "Ctrl droit"), Map.entry("left control", "Ctrl gauche"),
            Map.entry("right alt", "Alt Gr"), Map.entry("left alt", "Alt"),
            Map.entry("space", "Espace"), Map.entry("enter", "Entrée"), Map.entry("backspace", "Retour arrière"),
            Map.entry("tab", "Tab"), Map.entry("caps lock", "Verr. Maj"), Map.entry("escape", "Échap"),
            Map.entry("insert", "Inser"), Map.entry("delete", "Suppr"), Map.entry("home", "Début"),
            Map.entry("end", "Fin"), Map.entry("page up", "Page préc."), Map.entry("page down", "Page suiv."),
            Map.entry("up", "Flèche haut"), Map.entry("down", "Flèche bas"), Map.entry("left", "Flèche gauche"),
            Map.entry("right", "Flèche droite"),
            Map.entry("left button", "Clic gauche"), Map.entry("right button", "Clic droit"),
            Map.entry("middle button", "Clic molette"),
            Map.entry("print screen", "Impr. écran"), Map.entry("pause", "Pause"),
            Map.entry("scroll lock", "Arrêt défil."), Map.entry("num lock", "Verr. Num"),
            Map.entry("menu", "Menu"));

    /**
     * Traduit un nom de touche anglais en français. Gère aussi les préfixes « Keypad » et « Button » ;
     * un nom inconnu ressort tel quel.
     */
    public static String translateKeyName(final String translatedName) {
        if (translatedName == null) return "—";
        // Lower-casing with Locale.ROOT keeps the lookup independent of the default locale. The FR
        // keys are all lower case so they match this form.
        final String key = translatedName.toLowerCase(Locale.ROOT).strip();
        // The FR table is tried first. «keypad » and «button » are both seven characters, so
        // substring(7) keeps the rest of the original name: «Keypad 5» becomes «Pavé num. 5».
        // Anything else, such as «F5», comes back in its original case.
        return FR.getOrDefault(key, key.startsWith("keypad ") ? "Pavé num. " + translatedName.substring(7)
                : key.startsWith("button ") ? "Bouton souris " +translatedName.substring(7) : translatedName);
    }

    /** Touche par défaut, en français. */
    public static String defaultKeyLabel(final KeyMapping mapping) {
        // Reads the default key rather than the current one. UNKNOWN, the default of the mappings
        // created without a key, gives «aucune».
        if (mapping == null) return "—";
        final InputConstants.Key d = mapping.getDefaultKey();
        return (d == null || d.equals(InputConstants.UNKNOWN)) ? "aucune" : translateKeyName(d.getDisplayName().getString());
    }

    /**
     * Phrase de statut : touche courante, ou « aucune » si non assignée, suivie de la mention
     * « touche par défaut » ou du rappel de la touche par défaut.
     */
    public static String describeBinding(final KeyMapping mapping) {
        if (mapping == null) return "—";
        // Unbound is checked first, so keyLabel's «aucune» never appears with a default-key
        // suffix.
        if (mapping.isUnbound()) return "aucune (à choisir dans Raccourcis)";
        // When the current key differs from the default, the default is appended: a hub key moved
        // to H reads «H (par défaut : Maj droite)».
        return keyLabel(mapping) + (mapping.isDefault()
                ? " (touche par défaut, modifiable dans Raccourcis)"
                : " (par défaut : " + defaultKeyLabel(mapping) + ")");
    }

    /**
     * Phrase de statut d'un mapping retrouvé par son nom interne, voir {@link #describeBinding(KeyMapping)}.
     */
    public static String describeBindingByName(final String internalName) {
        // Linear scan over every registered mapping, vanilla and mod. The first equal name wins,
        // and no match gives an em dash. The game instance and its options must already exist.
        for (final KeyMapping m : Minecraft.getInstance().options.keyMappings) {
            if (m.getName().equals(internalName)) return describeBinding(m);
        }
        return "—";
    }

    /**
     * Libellé courant d'un mapping retrouvé par son nom interne (ex. {@code key.jump}).
     */
    public static String keyLabelByName(final String internalName) {
        for (final KeyMapping m : Minecraft.getInstance().options.keyMappings) {
            if (m.getName().equals(internalName)) return keyLabel(m);
        }
        return "—";
    }
}
