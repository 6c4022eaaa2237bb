package fr.zalsato.qol;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * <p>Points d'accroche remplaçables à l'exécution ; valeurs par défaut inactives.</p>
 */
public final class Hooks {
    private Hooks() {
    }

    /** Renvoie false par défaut. */
    public static volatile BooleanSupplier startAttackOverride = () -> false;
    /** Renvoie false par défaut. */
    public static volatile BooleanSupplier holdAttackOverride = () -> false;
    /** Aucun écouteur par défaut. */
    public static volatile Consumer<Object> packetSentListener = null;
}
