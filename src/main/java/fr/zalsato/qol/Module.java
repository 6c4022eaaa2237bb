/*
 * Describes one module: identity, display texts, category, icon sources, settings, requirements,
 * help lines, warnings and a toggle callback. Whether it is on is not stored here; isActive asks
 * ModuleRegistry by id. The with and add methods change this same object and return it, so a
 * definition is written as one chain of calls. The nested Setting records describe menu controls
 * as labels plus getter and setter callbacks, and the static factories build them, passing null
 * for an absent help text or confirmation.
 */
package fr.zalsato.qol;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Définition d'un module. L'état actif est géré ailleurs. */
public final class Module {
    /**
     * Key under which ModuleRegistry tracks the enabled state.
     */
    public final String id;
    public final String name;
    public final String defaultDescription;
    /**
     * Mutable; when non-null it replaces defaultDescription in getDescription.
     */
    public String customDescription;
    public final Category category;
    /**
     * Fallback icon source, called again on each getIcon that finds no usable icon stack.
     */
    public final Supplier<Item> itemSupplier;
    public final boolean enabledByDefault;
    /**
     * A supplier rather than a list, so the settings can be built when asked for; the default
     * yields an empty list.
     */
    public Supplier<List<Setting>> settingsSupplier = List::of;
    public List<String> requirements = List.of();
    /**
     * Mutable list so addHelp and addServerHelp can append in call order.
     */
    public List<HelpEntry> helpEntries = new ArrayList<>();
    /**
     * Default does nothing, so callers can invoke it without a null check.
     */
    public Consumer<Boolean> toggleListener = enabled -> {
    };
    /** Avertissements du module. */
    public List<String> warnings = new ArrayList<>();

    /** Icône plus précise que l'item, utilisée si elle n'est pas vide. */
    public Supplier<ItemStack> iconStackSupplier;
    /** Icône désignée par son identifiant. */
    public Identifier iconId;

    public Module(String id, String name, String defaultDescription, Category category,
                  Supplier<Item> itemSupplier, boolean enabledByDefault) {
        this.id = id;
        this.name = name;
        this.defaultDescription = defaultDescription;
        this.category = category;
        this.itemSupplier = itemSupplier;
        this.enabledByDefault = enabledByDefault;
    }

    public Module withIconStack(Supplier<ItemStack> stack) {
        this.iconStackSupplier = stack;
        return this;
    }

    public Module withIconId(Identifier icon) {
        this.iconId = icon;
        return this;
    }

    /**
     * Null unless withAuthor is called.
     */
    public String author;

    public Module withAuthor(String author) {
        this.author = author;
        return this;
    }

    /** Stack à dessiner : l'icône précise si disponible, sinon l'item. */
    public ItemStack getIcon() {
        // A failing icon supplier is reported and the item icon is used instead.
        try {
            if (iconStackSupplier != null) {
                ItemStack stack = iconStackSupplier.get();
                // A null or empty stack also falls back to the item.
                if (stack != null && !stack.isEmpty()) return stack;
            }
        } catch (Exception e) {
            // Une icône en erreur retombe sur l'item.
            ErrorReporter.report("Module.iconToDraw", e);
        }
        // Builds a new one-item stack on each call.
        return new ItemStack(itemSupplier.get());
    }

    public Module withSettings(Supplier<List<Setting>> settings) {
        this.settingsSupplier = settings;
        return this;
    }

    public Module withRequirements(String... reqs) {
        // Replaces earlier requirements; List.of gives an unmodifiable list and throws on a null
        // element.
        this.requirements = List.of(reqs);
        return this;
    }

    public Module addHelp(String command, String description) {
        // Appends; duplicate commands are kept as separate entries.
        helpEntries.add(new HelpEntry(command, description, false));
        return this;
    }

    /** Aide d'une commande côté serveur. */
    public Module addServerHelp(String command, String description) {
        helpEntries.add(new HelpEntry(command, description, true));
        return this;
    }

    public Module withToggleListener(Consumer<Boolean> listener) {
        this.toggleListener = listener;
        return this;
    }

    public Module withWarnings(String... lines) {
        // Appends to earlier warnings rather than replacing them, unlike withRequirements.
        this.warnings.addAll(List.of(lines));
        return this;
    }

    public String getDescription() {
        // A custom description, when set, always takes the place of the default description.
        return customDescription != null ? customDescription : defaultDescription;
    }

    public boolean isActive() {
        // Read on each call, so it follows toggles made elsewhere.
        return ModuleRegistry.isEnabled(id);
    }

    /** Réglage affiché dans le menu d'un module. */
    public sealed interface Setting permits BoolSetting, SteppedSetting, ChoiceSetting,
            ActionSetting, TextSetting, LabelSetting, RangeSetting, CardSetting, ToggleSetting {
    }

    /**
     * Integer value between min and max, read and written through the callbacks, shown with unit.
     */
    public record RangeSetting(String label, int min, int max, IntSupplier get, IntConsumer set,
                               String unit) implements Setting {
    }

    /** Case à cocher, avec une aide facultative. */
    public record BoolSetting(String label, String help, BooleanSupplier get,
                              Consumer<Boolean> set) implements Setting {
    }

    /**
     * Like a range, but moving by step, with format turning the value into its displayed text.
     */
    public record SteppedSetting(String label, int min, int max, int step, IntSupplier get, IntConsumer set,
                                 IntFunction<String> format) implements Setting {
    }

    /**
     * get and set work on an index into options.
     */
    public record ChoiceSetting(String label, List<String> options, IntSupplier get, IntConsumer set) implements Setting {
    }

    /** Bouton d'action, avec un message de confirmation facultatif. */
    public record ActionSetting(String label, Runnable run, String confirm) implements Setting {
    }

    /**
     * Text comes from a supplier, so it can change between reads.
     */
    public record TextSetting(Supplier<String> text) implements Setting {
    }

    /**
     * names, descs and icons are read by the same option index; get and set choose that index.
     */
    public record CardSetting(List<String> names, List<String> descs, List<String> icons,
                              IntSupplier get, IntConsumer set,
                              BooleanSupplier cards) implements Setting {
    }

    /** Bouton qui ouvre/ferme un sous-ensemble de réglages. */
    public record ToggleSetting(String label, BooleanSupplier open, Runnable toggle) implements Setting {
    }

    /**
     * Fixed text, with no callbacks.
     */
    public record LabelSetting(String text) implements Setting {
    }


    /** Réglage entier borné [min..max], avec unité. */
    public static RangeSetting rangeSetting(String label, int min, int max, IntSupplier get, IntConsumer set,
                                            String unit) {
        return new RangeSetting(label, min, max, get, set, unit);
    }

    /** Cartes par option : nom, description et icône. */
    public static CardSetting cardSetting(List<String> names, List<String> descs, List<String> icons,
                                          IntSupplier get, IntConsumer set, BooleanSupplier cards) {
        return new CardSetting(names, descs, icons, get, set, cards);
    }

    /** Bouton qui ouvre/ferme un sous-ensemble de réglages. */
    public static ToggleSetting toggleButton(String label, BooleanSupplier open, Runnable toggle) {
        return new ToggleSetting(label, open, toggle);
    }

    public static BoolSetting boolSetting(String label, BooleanSupplier get, Consumer<Boolean> set) {
        // A null help means the checkbox has no explanation.
        return new BoolSetting(label, null, get, set);
    }

    /** Case à cocher avec une explication. */
    public static BoolSetting boolSettingWithHelp(String label, String help, BooleanSupplier get,
                                                  Consumer<Boolean> set) {
        return new BoolSetting(label, help, get, set);
    }

    public static SteppedSetting steppedSetting(String label, int min, int max, int step, IntSupplier get,
                                                IntConsumer set, IntFunction<String> format) {
        return new SteppedSetting(label, min, max, step, get, set, format);
    }

    public static ChoiceSetting choiceSetting(String label, List<String> options, IntSupplier get, IntConsumer set) {
        return new ChoiceSetting(label, options, get, set);
    }

    public static ActionSetting actionSetting(String label, Runnable run) {
        // A null confirm means the action runs without a confirmation message.
        return new ActionSetting(label, run, null);
    }

    public static ActionSetting confirmedActionSetting(String label, String confirm, Runnable run) {
        return new ActionSetting(label, run, confirm);
    }

    public static TextSetting textSetting(Supplier<String> text) {
        return new TextSetting(text);
    }

    public static LabelSetting labelSetting(String text) {
        return new LabelSetting(text);
    }

    public enum Category {
        MINAGE("Minage"),
        AFFICHAGE("Affichage"),
        CHAT("Chat"),
        ECONOMIE("Économie"),
        QUETES("Quêtes"),
        OUTILS("Outils");

        /**
         * Text shown for the category.
         */
        public final String label;

        Category(String label) {
            this.label = label;
        }
    }

    /**
     * server marks help for a server-side command, as added by addServerHelp.
     */
    public record HelpEntry(String usage, String help, boolean server) {
    }
}
