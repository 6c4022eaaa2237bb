package fr.zalsato.qol;

import fr.zalsato.qol.core.QolConfig;

import java.util.Arrays;

import net.minecraft.client.Minecraft;

/**
 * Hub colour themes and the colour helpers shared by every screen. The theme key is stored in
 * {@code config.theme}; event themes (Halloween, Armistice) and zone themes are picked by
 * {@link #detect()}.
 */
public enum Palette {
    //       key          name           primary     secondary   panel       border      title       text        muted       shadow
    ZALSATO  ("zalsato",   "Zalsato",     0xFF14101C, 0xFFFFC23D, 0xC0201A2A, 0xFF3A3048, 0xFFFFFFFF, 0xFFF2EAD8, 0xFF9A92A6, false),
    OVERWORLD("overworld", "Overworld",   0xFF0E2410, 0xFF7BC74D, 0xC0142A16, 0xFF3E7A2A, 0xFFFFFFFF, 0xFFE4F2DC, 0xFF8FAE86, true),
    NETHER   ("nether",    "Nether",      0xFF300404, 0xFFFF6A1A, 0xC82A0E0C, 0xFF7A2A14, 0xFFFFE6C0, 0xFFF4E0D8, 0xFFB08A80, true),
    END      ("end",       "End",         0xFF140028, 0xFFC77DFF, 0xC81C1430, 0xFF4A2E6A, 0xFFF4EEFF, 0xFFE6DCF8, 0xFF9E8EB8, true),
    HEAVENS  ("heavens",   "Heavens",     0xFF3A5A8A, 0xFFF2CF5B, 0xC0243A5C, 0xFF5A7AA8, 0xFFFFFFFF, 0xFFF4F6FF, 0xFFA8B8D0, true),
    HALLOWEEN("halloween", "Halloween",   0xFF1A0F1F, 0xFFFF7A1A, 0xD01E1424, 0xFF6A2A10, 0xFFFFB060, 0xFFEDEAF2, 0xFF9A8AA0, true),
    ARMISTICE("armistice", "11 Novembre", 0xFF101A3A, 0xFF6F9BFF, 0xC8142040, 0xFF2A4FB8, 0xFFF2F2F2, 0xFFE6ECF8, 0xFF98A6C4, true),
    IDLE     ("idle",      "BlokaMine",   0xFF2A1A10, 0xFFFFE27A, 0xE03A2414, 0xFF2A1A10, 0xFFFFE27A, 0xFFFFE8D0, 0xFFC8B49A, true);

    /** Theme forced while painting (IDLE for the idle tab); null means the detected theme. */
    public static Palette current;
    private static Palette detected;

    /** Accent choices; 0 means the theme's own secondaryColor. {@code config.accent} stores the colour. */
    public static final int[] accentColors = {0, 0xFFFFC23D, 0xFF4FA3FF, 0xFF60D060, 0xFFE04040, 0xFFB040FF, 0xFFFF4FD8, 0xFF40D0A0};
    public static final String[] accentNames = {"Couleur du thème", "Or", "Bleu", "Vert", "Rouge", "Violet", "Rose", "Turquoise"};

    public final String themeKey, displayName;
    public final int primary, secondaryColor, panelColor, panelHoverColor, popupColor, headerColor,
            borderColor, titleColor, textColor, mutedTextColor;
    public final boolean textShadow;

    Palette(String themeKey, String displayName, int primary, int secondaryColor, int panelColor, int borderColor,
            int titleColor, int textColor, int mutedTextColor, boolean textShadow) {
        this.themeKey = themeKey;
        this.displayName = displayName;
        this.primary = primary;
        this.secondaryColor = secondaryColor;
        this.panelColor = panelColor;
        this.panelHoverColor = mix(panelColor, secondaryColor, 0.15f);
        this.popupColor = panelColor | 0xFF000000;
        this.headerColor = mix(panelColor, secondaryColor, 0.25f);
        this.borderColor = borderColor;
        this.titleColor = titleColor;
        this.textColor = textColor;
        this.mutedTextColor = mutedTextColor;
        this.textShadow = textShadow;
    }

    public boolean isEventTheme() { return this == HALLOWEEN || this == ARMISTICE; }

    /** Zone themes, with their own backdrop, frame and sound. */
    public boolean isAnimated() { return this == OVERWORLD || this == NETHER || this == END || this == HEAVENS; }

    public boolean hasDecorations() { return isEventTheme() || isAnimated(); }

    /** True while the theme's effects run: zone themes always, event themes during their season. */
    public boolean isEventActive() {
        return switch (this) {
            case HALLOWEEN -> HalloweenTheme.isHalloweenSeason();
            case ARMISTICE -> Armistice.isLeadUpPeriod();
            default -> isAnimated();
        };
    }

    private String eventId() {
        return this == HALLOWEEN ? HalloweenTheme.halloweenEventId() : this == ARMISTICE ? Armistice.armisticeYearKey() : null;
    }

    public static Palette activeTheme() { return current != null ? current : fallback(); }

    /** The detected theme, detected on first use. */
    public static Palette fallback() { return detected != null ? detected : detect(); }

    /** Unknown or missing keys give ZALSATO. */
    public static Palette byId(String key) {
        for (Palette p : values()) if (p.themeKey.equalsIgnoreCase(key)) return p;
        return ZALSATO;
    }

    /**
     * The configured theme (an event theme chosen by hand ends with its season, then the theme
     * from before it comes back), replaced by a running event's theme unless opted out, else by
     * the zone's theme when zone themes are on.
     */
    public static Palette detect() {
        QolConfig c = ModuleRegistry.config;
        Palette p = byId(c.theme);
        if (p.isEventTheme() && !p.isEventActive()) p = byId(c.themeBeforeEvent);
        if (!p.isEventTheme()) {
            Palette zone = byId(ZoneTracker.getCurrentZone());
            if (c.eventThemes && Armistice.isCommemorationWeek() && !isEventOptedOut(ARMISTICE.eventId())) p = ARMISTICE;
            else if (c.eventThemes && HalloweenTheme.isLateHalloweenSeason() && !isEventOptedOut(HALLOWEEN.eventId())) p = HALLOWEEN;
            else if (c.zoneThemes && zone.isAnimated()) p = zone;
        }
        return detected = p;
    }

    /** Shows and saves the theme. Leaving an event theme opts out of that event. */
    public static void apply(Palette p) {
        QolConfig c = ModuleRegistry.config;
        Palette shown = fallback();
        if (shown != p && shown.isEventTheme() && !isEventOptedOut(shown.eventId()))
            c.eventOptOut = c.eventOptOut == null || c.eventOptOut.isEmpty() ? shown.eventId() : c.eventOptOut + "," + shown.eventId();
        if (p.isEventTheme() && !byId(c.theme).isEventTheme()) c.themeBeforeEvent = c.theme;
        c.theme = p.themeKey;
        c.save();
        detected = p;
    }

    public static boolean isEventOptedOut(String eventId) {
        String out = ModuleRegistry.config.eventOptOut;
        return eventId != null && out != null && Arrays.asList(out.split(",")).contains(eventId);
    }

    /** The chosen accent, or the theme's secondaryColor when none (or an old index) is stored. */
    public static int accentColor() {
        int accent = ModuleRegistry.config.accent;
        return (accent >>> 24) != 0 ? accent : activeTheme().secondaryColor;
    }

    /** Replaces the alpha byte (clamped to 0..255). */
    public static int withAlpha(int color, int alpha) {
        return Math.clamp(alpha, 0, 255) << 24 | color & 0xFFFFFF;
    }

    /** Per-channel blend of two ARGB colours, alpha included: t = 0 gives a, 1 gives b. */
    public static int mix(int a, int b, float t) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int x = a >>> shift & 0xFF, y = b >>> shift & 0xFF;
            out |= Math.clamp(Math.round(x + (y - x) * t), 0, 255) << shift;
        }
        return out;
    }

    /** Near-black on light backgrounds, white on dark ones. */
    public static int textOn(int background) {
        int r = background >> 16 & 0xFF, g = background >> 8 & 0xFF, b = background & 0xFF;
        return r * 299 + g * 587 + b * 114 > 150_000 ? 0xFF141414 : 0xFFFFFFFF;
    }

    /** A third of the way to white, alpha kept. */
    public static int brighten(int color) {
        return mix(color, color | 0xFFFFFF, 0.33f);
    }

    public static int guiScale() {
        return Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
    }
}
