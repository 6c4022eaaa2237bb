package fr.zalsato.qol;

import fr.zalsato.qol.chat.ChatConfig;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * Fenêtres MP affichées en surimpression, ancrées en bas à droite.
 *
 * <p>Les fenêtres réduites s'empilent au-dessus de la marge basse ; les autres suivent au-dessus,
 * sauf si une position a été mémorisée. Largeur et nombre de lignes réglables par fenêtre.</p>
 */
public class ChatHud implements HudElement {

    /** Largeurs min/max d'une fenêtre et hauteur de l'en-tête (px, avant mise à l'échelle). */
    public static final int minWidth = 120, maxWidth = 420, headerHeight = 12;
    /** Hauteur supplémentaire de la fenêtre ayant le focus. */
    public static final int selectedExtra = 16;
    /** Taille de la poignée de redimensionnement (coin). */
    public static final int gripSize = 8;
    /**
     * Horizontal padding of the title and vertical spacing between stacked open windows, in
     * unscaled pixels.
     */
    private static final int titleInset = 3, gap = 4;
    /** Défilement (lignes depuis le bas) par fenêtre, clé = nom en minuscules. */
    private static final Map<String, Integer> scrollOffsets = new HashMap<>();
    /** Filtre de recherche actif par fenêtre (clé = nom en minuscules), vide = pas de filtre. */
    public static final Map<String, String> searchFilters = new HashMap<>();
    private static final DateTimeFormatter timeFmt = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /** Palette de couleurs stable par prénom pour les messages reçus (sans gris, réservé aux émotes). */
    private static final ChatFormatting[] nameColors = {
            ChatFormatting.GOLD, ChatFormatting.GREEN, ChatFormatting.YELLOW, ChatFormatting.LIGHT_PURPLE,
            ChatFormatting.RED, ChatFormatting.BLUE, ChatFormatting.DARK_AQUA, ChatFormatting.DARK_GREEN
    };

    /** Largeur de base configurée (sert aux MP et aux nouvelles fenêtres). */
    public static int defaultWidth() { return Math.clamp(ChatGroups.chatConfig.mpWidth, minWidth, maxWidth); }

    /** Hauteur d'un bloc de lignes (pixels) pour une fenêtre donnée. */
    private static int lineBlockHeight(Font font, int lines) { return lines * (font.lineHeight + 1) + 6; }

    /** État persistant d'une fenêtre (créé à la demande). */
    public static ChatConfig.WindowState windowState(String name) {
        // Keys are lower-cased with Locale.ROOT so that "Bob" and "bob" share one state and a
        // locale-specific lowering cannot split keys; this call creates and stores an entry, so
        // read-only paths use findWindowState instead.
        return ChatGroups.chatConfig.windows.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new ChatConfig.WindowState());
    }

    /**
     * Read-only lookup: returns null for a window that was never resized or moved, without adding
     * it to the config.
     */
    private static ChatConfig.WindowState findWindowState(String name) {
        return ChatGroups.chatConfig.windows.get(name.toLowerCase(Locale.ROOT));
    }

    /** Largeur effective d'une fenêtre (par onglet, bornée). */
    public static int windowWidth(String name) {
        ChatConfig.WindowState ws = findWindowState(name);
        // A stored width of 0 or less means "not set" and falls back to the configured default;
        // any stored value is still clamped to 120..420.
        return ws != null && ws.w > 0 ? Math.clamp(ws.w, minWidth, maxWidth) : defaultWidth();
    }

    /** Nombre de lignes visibles d'une fenêtre (par onglet, bornée). */
    public static int windowLines(String name) {
        ChatConfig.WindowState ws = findWindowState(name);
        // A stored line count of 0 or less falls back to the global linesPerWindow; the result is
        // always clamped to 2..30.
        int lines = ws != null && ws.lines > 0 ? ws.lines : ChatGroups.chatConfig.linesPerWindow;
        return Math.clamp(lines, 2, 30);
    }

    /**
     * All coordinates are in screen pixels after scaling; baseW is the unscaled width used inside
     * the scaled pose, and lines is 0 for minimized windows.
     */
    public record WindowLayout(String name, int x, int y, int w, int h, int headerH,
                               int closeX, int minX, int grip,
                               boolean focused, boolean minimized, int baseW, int lines) {
        public boolean contains(double mx, double my) {
            // Edges are inclusive on both sides, so a point exactly on the right or bottom border
            // counts as inside.
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
        public boolean onHeader(double mx, double my) {
            return contains(mx, my) && my <= y + headerH;
        }
        public boolean onClose(double mx, double my) {
            return onHeader(mx, my) && mx >= closeX;
        }
        public boolean onMinimize(double mx, double my) {
            // The minimize button spans from minX up to closeX, so it never overlaps the close
            // button.
            return onHeader(mx, my) && mx >= minX && mx < closeX;
        }
        /** Index (0..2) de l'icône de rangée cliquée à (mx,my), ou -1 si aucune. */
        public int icon(double mx, double my) {
            // Row icons exist only on open windows, matching renderWindow, which draws them only
            // when not minimized.
            if (!onHeader(mx, my) || minimized) return -1;
            // Each icon slot is as wide as the minimize button; with scale 1 that is 23 - 12 = 11
            // px.
            int slot = closeX - minX;
            for (int i = 0; i < 3; i++) {
                // Slot i ends where slot i - 1 begins, walking left from the minimize button; with
                // minX = 300 and slot = 11, icon 0 covers 289..299 and icon 1 covers 278..288.
                int c = minX - i * slot;
                if (mx >= c - slot && mx < c) return i;
            }
            return -1;
        }
        /** Vrai si (mx,my) est dans la poignée de redimensionnement (coin haut-gauche). */
        public boolean onGrip(double mx, double my) {
            // The grip is a square of `grip` scaled pixels anchored at the top-left corner, and it
            // overlaps the header.
            return mx >= x && mx <= x + grip && my >= y && my <= y + grip;
        }
    }

    /**
     * Calcule la disposition des fenêtres. Réduites : empilées de bas en haut au-dessus de la
     * marge basse. Ouvertes : à la position mémorisée si présente, sinon empilées au-dessus des précédentes.
     */
    public static List<WindowLayout> layoutWindows(int screenW, int screenH, String currentName, boolean focusedOnScreen) {
        Minecraft mc = Minecraft.getInstance();
        ChatConfig cfg = ChatGroups.chatConfig;
        float k = cfg.mpScale;
        List<WindowLayout> out = new ArrayList<>();
        List<String> open = ChatGroups.chatManager.getOpenWindows();
        // The header height is scaled once here so that every layout and hit test uses the same
        // rounded value.
        int headerH = Math.round(headerHeight * k);

        // The rail is the bottom edge that minimized windows stack upon; it is clamped so a large
        // mpBottom never pushes it above y = 20 or below the screen.
        int railY = Math.clamp(screenH - cfg.mpBottom, 20, screenH);
        // Fenêtres réduites : pile à droite juste au-dessus de la marge basse.
        for (String name : open) {
            // First pass: minimized windows only, so they always sit lowest, directly above the
            // margin.
            if (!ChatGroups.chatManager.isMinimized(name)) continue;
            int baseW = defaultWidth();
            int w = Math.round(baseW * k);
            int h = headerH;
            // This keeps the window on screen: x is at least 0, and at most screenW - w when the
            // window fits.
            int x = Math.clamp(screenW - cfg.mpRight - w, 0, Math.max(0, screenW - w));
            int y = railY - h;
            out.add(new WindowLayout(name, x, y, w, h, headerH,
                    x + w - Math.round(12 * k), x + w - Math.round(23 * k), Math.round(gripSize * k), false, true, baseW, 0));
            // The next minimized window stacks 2 px above this one.
            railY = y - 2;
        }
        // Fenêtres ouvertes : depuis l'ancre par défaut ou la position mémorisée.
        int cursorY = railY < screenH - cfg.mpBottom ? railY - gap : railY;
        for (String name : open) {
            if (ChatGroups.chatManager.isMinimized(name)) continue;
            // Only the target window of an open private-message screen counts as focused; the
            // comparison ignores case, like the state keys.
            boolean focused = focusedOnScreen && name.equalsIgnoreCase(currentName);
            int baseW = windowWidth(name);
            int lines = windowLines(name);
            int w = Math.round(baseW * k);
            int scrollBarH = focused ? selectedExtra : 0;
            // The whole height is computed unscaled and then multiplied by k; the focused window
            // gains selectedExtra px for its scroll bar area.
            int h = Math.round((headerHeight + lineBlockHeight(mc.font, lines) + scrollBarH) * k);
            ChatConfig.WindowState ws = findWindowState(name);
            int x, y;
            // A negative stored x or y means "no saved position", so the window is stacked above
            // the previous auto-placed one.
            if (ws == null || ws.x < 0 || ws.y < 0) {
                x = Math.clamp(screenW - cfg.mpRight - w, 0, Math.max(0, screenW - w));
                y = cursorY - h;
                cursorY = y - gap;
            } else {
                // Saved positions are clamped to the current screen, so they stay visible after a
                // resize but do not advance cursorY.
                x = Math.clamp(ws.x, 0, Math.max(0, screenW - w));
                y = Math.clamp(ws.y, 0, Math.max(0, screenH - h));
            }
            out.add(new WindowLayout(name, x, y, w, h, headerH,
                    x + w - Math.round(12 * k), x + w - Math.round(23 * k), Math.round(gripSize * k), focused, false, baseW, lines));
        }
        return out;
    }

    /** Décale le défilement d'une fenêtre de `delta` lignes (0 = derniers messages visibles). */
    public static void scrollWindow(String name, int delta) {
        String k = name.toLowerCase(Locale.ROOT);
        // The offset counts lines from the bottom and never goes below 0; the upper bound is
        // applied at render time once the line count is known.
        scrollOffsets.put(k, Math.max(0, scrollOffsets.getOrDefault(k, 0) + delta));
    }

    /** Ramène une fenêtre tout en bas (dernier message visible). */
    public static void resetScroll(String name) {
        // Removing the key has the same effect as an offset of 0.
        scrollOffsets.remove(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker tickCounter) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // While the private-message screen is open, the windows stay drawn even if they are hidden
        // or DND is on, so the user can interact with them.
        boolean pmScreenOpen = mc.gui.screen() instanceof PrivateMessagesScreen;
        String currentName = mc.gui.screen() instanceof PrivateMessagesScreen cs ? cs.getTarget() : null;

        if (!ModuleRegistry.isEnabled("chat")) return;

        // Mode streamer : pas de fenêtres MP, seulement un compteur de MP reçus.
        if (Filters.isRestricted("chat")) {
            int total = 0;
            for (String name : ChatGroups.chatManager.getOpenWindows()) total += ChatGroups.chatManager.getUnread(name);
            // Bandeau compact en haut à gauche : ✉ N MP reçus.
            if (total > 0 && !mc.gui.hud.isHidden()) {
                // The French plural "s" is added only when the count is above 1.
                Component banner = Component.literal("✉ " + total + " MP reçu" + (total > 1 ? "s" : ""))
                        .withStyle(ChatFormatting.LIGHT_PURPLE);
                int bw = 4 + mc.font.width(banner) + 8;
                g.fill(4, 4, bw, 4 + mc.font.lineHeight + 6, 0xC0200F35);
                g.text(mc.font, banner, 8, 7, 0xFFFFFFFF, true);
            }
            return;
        }

        // Outside the private-message screen, nothing is drawn when the windows are toggled off or the HUD is
        // hidden (F1).
        if (!pmScreenOpen && (!ChatGroups.chatConfig.windowsVisible || mc.gui.hud.isHidden())) return;

        // Mode Ne Pas Déranger : pas de fenêtres MP à l'écran, juste un petit indicateur.
        if (!pmScreenOpen && ChatGroups.chatConfig.dnd) {
            int total = 0;
            for (String name : ChatGroups.chatManager.getOpenWindows()) total += ChatGroups.chatManager.getUnread(name);
            Component dnd = Component.literal("☾ Ne pas déranger" + (total > 0 ? " · " + total + " MP en attente" : ""))
                    .withStyle(total > 0 ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY);
            int tw = mc.font.width(dnd);
            // The indicator is right-aligned with the same right and bottom margins as the
            // windows.
            int x = g.guiWidth() - tw - 12 - ChatGroups.chatConfig.mpRight;
            int y = g.guiHeight() - ChatGroups.chatConfig.mpBottom - 14;
            g.fill(x, y, x + tw + 8, y + mc.font.lineHeight + 4, 0xA0200F35);
            g.text(mc.font, dnd, x + 4, y + 2, -1, true);
            return;
        }

        List<WindowLayout> layouts = layoutWindows(g.guiWidth(), g.guiHeight(), currentName, pmScreenOpen);
        for (WindowLayout layout : layouts) renderWindow(g, mc.font, layout, pmScreenOpen);
        renderNewMessageBanner(g, mc.font);
    }

    private static void renderWindow(GuiGraphicsExtractor g, Font font, WindowLayout lay, boolean pmScreenOpen) {
        ChatConfig cfg = ChatGroups.chatConfig;
        ChatManager manager = ChatGroups.chatManager;
        float k = cfg.mpScale;
        int baseW = lay.baseW();
        int unread = manager.getUnread(lay.name());

        // Every draw below uses unscaled coordinates inside this translated and scaled pose, and
        // every return path must pop it.
        g.pose().pushMatrix();
        g.pose().translate(lay.x(), lay.y());
        g.pose().scale(k, k);
        // This converts the scaled height back to pose units so that the body fill reaches the
        // real bottom of the window.
        int innerH = Math.round(lay.h() / k);

        // En-tête : semi-transparent (jamais sous 120/255).
        int headerAlpha = Math.clamp(cfg.mpAlpha, 0, 255);
        // Header colour priority: focused first, then unread, then idle.
        int headerRgb = lay.focused() ? 0x503A8A : (unread > 0 ? 0xA0306A : 0x352A55);
        // The header alpha is raised to at least 120 so it stays readable even when mpAlpha is
        // near 0.
        g.fill(0, 0, baseW, headerHeight, (Math.max(headerAlpha, 120) << 24) | headerRgb);
        int contentX = titleInset;
        // Poignée de redimensionnement : équerre dans le coin haut-gauche.
        if (pmScreenOpen && !lay.minimized()) {
            int c = 6;
            g.fill(1, 1, 1 + c, 3, 0xC0FFFFFF);   // barre horizontale
            g.fill(1, 1, 3, 1 + c, 0xC0FFFFFF);   // barre verticale
            // The title shifts right to clear the 6-px grip mark.
            contentX = 9;
        }
        // Groupe ? icône ◈ + couleur cyan, sinon ✉ en lilas.
        boolean isGroup = GroupChatManager.isGroupTag(lay.name());
        ChatConfig.Group meta = isGroup ? ChatGroups.groupChat.findGroupByTag(lay.name()) : null;
        Component title = Component.literal(isGroup ? "◈ " : "✉ ").withStyle(isGroup ? ChatFormatting.AQUA : ChatFormatting.LIGHT_PURPLE)
                .append(Component.literal(manager.getTitle(lay.name())).withStyle(meta != null && !meta.active ? ChatFormatting.GRAY : ChatFormatting.WHITE));
        // copy() is used because the title is typed as Component; appending needs a
        // MutableComponent.
        if (meta != null) title = title.copy()
                .append(Component.literal(" (" + meta.members.size() + ")").withStyle(ChatFormatting.DARK_AQUA));
        if (unread > 0) title = title.copy().append(Component.literal("  ● " + unread).withStyle(ChatFormatting.YELLOW));
        // Brouillon en attente : « … » quand la fenêtre n'a pas le focus.
        if (!lay.focused() && !manager.getDraft(lay.name()).isBlank())
            title = title.copy().append(Component.literal(" …").withStyle(ChatFormatting.GRAY));
        g.text(font, title, contentX, 2, 0xFFFFFFFF, true);

        // These x offsets must stay in step with the closeX and minX values in layoutWindows and
        // with the slot width used by WindowLayout.icon.
        g.text(font, Component.literal("×").withStyle(ChatFormatting.GRAY), baseW - 9, 2, -1, true);
        g.text(font, Component.literal(lay.minimized() ? "□" : "\u2013").withStyle(ChatFormatting.GRAY), baseW - 20, 2, -1, true);
        // Icônes de rangée (écran MP ouvert uniquement) : [+] ajouter  [✎] modifier  [☰] infos (groupe).
        if (pmScreenOpen && !lay.minimized()) {
            g.text(font, Component.literal("+").withStyle(ChatFormatting.GREEN), baseW - 31, 2, -1, true);
            if (isGroup) {
                g.text(font, Component.literal("✎").withStyle(ChatFormatting.YELLOW), baseW - 42, 2, -1, true);
                g.text(font, Component.literal("☰").withStyle(ChatFormatting.AQUA), baseW - 53, 2, -1, true);
            }
        }

        // Minimized windows are header-only, and the pose must be popped before returning early.
        if (lay.minimized()) { g.pose().popMatrix(); return; }

        // Corps : semi-transparent, hauteur réelle de la fenêtre.
        g.fill(0, headerHeight, baseW, innerH, headerAlpha << 24);

        String key = lay.name().toLowerCase(Locale.ROOT);
        List<ChatConfig.Line> raw = manager.getHistory(lay.name());
        String query = searchFilters.get(key);
        // The query and the line text go through the same normalize call, so matching follows
        // whatever folding ChatParser applies; a blank result means no filter.
        String q = query == null ? "" : ChatParser.normalize(query);
        if (!q.isEmpty()) {
            List<ChatConfig.Line> filtered = new ArrayList<>();
            // Lines with null text are dropped while a filter is active.
            for (ChatConfig.Line l : raw) if (l.text != null && ChatParser.normalize(l.text).contains(q)) filtered.add(l);
            raw = filtered;
        }
        List<LineEntry> entries = buildLines(font, raw, manager.getTitle(lay.name()), baseW);
        int lines = lay.lines();
        // The offset is clamped to the number of hidden lines; with 50 entries and 10 visible
        // lines it ranges over 0..40. It is written back so that further scrolling starts from the
        // clamped value.
        int scroll = Math.clamp(scrollOffsets.getOrDefault(key, 0), 0, Math.max(0, entries.size() - lines));
        scrollOffsets.put(key, scroll);
        int maxStart = Math.max(0, entries.size() - lines);
        // start counts from the newest end: scroll 0 shows entries 40..49 of 50, and scroll 40
        // shows entries 0..9.
        int start = Math.max(0, maxStart - scroll);
        int end = Math.min(entries.size(), start + lines);
        int y = headerHeight + 3;
        if (entries.isEmpty()) {
            // État vide : mentionne le filtre actif s'il y en a un.
            g.text(font, Component.literal(q.isEmpty() ? "Aucun message" : "Aucun message avec « " + query.strip() + " »").withStyle(ChatFormatting.DARK_GRAY), 3, y, -1, true);
        }
        for (int i = start; i < end; i++) {
            LineEntry e = entries.get(i);
            if (e.prefix() != null) g.text(font, e.prefix(), 3, y, -1, true);
            g.text(font, e.text(), 3 + e.indent(), y, e.fromMe() ? 0xFFB0E0FF : 0xFFFFFFFF, true);
            y += font.lineHeight + 1;
        }
        // Débordement : ▲ dans l'en-tête s'il reste des lignes plus anciennes, ▼ + nombre de lignes récentes masquées.
        if (start > 0) {
            // The ▲ marker is placed just left of the row icons that are visible: past the ☰ icon
            // for groups, past the + icon in the private-message screen, otherwise past the minimize button.
            int ix = pmScreenOpen ? (isGroup ? baseW - 64 : baseW - 42) : baseW - 31;   // cohérent avec les icônes
            g.text(font, Component.literal("▲").withStyle(ChatFormatting.GRAY), ix, 2, -1, true);
        }
        if (scroll > 0) {
            Component below = Component.literal("▼ " + scroll).withStyle(ChatFormatting.YELLOW);
            // ▼ sits on the last visible line row, and the number shown is how many newer wrapped
            // lines are scrolled out of view.
            g.text(font, below, baseW - font.width(below) - 3, headerHeight + lineBlockHeight(font, lay.lines()) - font.lineHeight - 1, -1, true);
        }

        g.pose().popMatrix();
    }

    // ===== Découpage des lignes + séparateurs de date =====

    private static List<LineEntry> buildLines(Font font, List<ChatConfig.Line> lines, String prefName, int winW) {
        List<LineEntry> out = new ArrayList<>();
        boolean showTime = ChatGroups.chatConfig.showTime;
        LocalDate lastDate = null;
        for (ChatConfig.Line ln : lines) {
            // A sender of "*" marks an emote line: it gets a bullet instead of a name and is drawn
            // in grey italic.
            boolean emote = "*".equals(ln.from);
            // Séparateur de date quand le jour change (respecte showTime).
            LocalDateTime dt = LocalDateTime.ofInstant(Instant.ofEpochMilli(ln.time), ZoneId.systemDefault());
            // A date separator is emitted only when times are shown, the line has a real timestamp
            // (time > 0), and the local day differs from the previous line.
            if (showTime && ln.time > 0 && !dt.toLocalDate().equals(lastDate)) {
                lastDate = dt.toLocalDate();
                // Today and yesterday are computed against the system clock on every call, so
                // labels roll over at midnight without rebuilding history.
                String label = lastDate.equals(LocalDate.now()) ? "Aujourd'hui"
                        : lastDate.equals(LocalDate.now().minusDays(1)) ? "Hier" : dateFmt.format(lastDate);
                out.add(new LineEntry(null, 0, Component.literal("── " + label + " ──").withStyle(ChatFormatting.DARK_GRAY).getVisualOrderText(), false));
            }
            MutableComponent label;
            if (emote) label = Component.literal("• ").withStyle(ChatFormatting.DARK_GRAY);
            else if (ln.fromMe) label = Component.literal("Toi : ").withStyle(ChatFormatting.AQUA);
            else {
                // A line with no sender falls back to the window title and is coloured gold
                // instead of taking a hashed colour.
                String who = ln.from != null ? ln.from : prefName;
                label = Component.literal(who + " : ").withStyle(ln.from != null ? colorFor(who) : ChatFormatting.GOLD);
            }
            // Horodatage.
            if (showTime && ln.time > 0) label = Component.literal(timeFmt.format(dt) + " ").withStyle(ChatFormatting.DARK_GRAY).append(label);
            int indent = font.width(label);
            // Wrapped text is indented past the label on every row; the width never drops below 20
            // px, so a very long label cannot produce a zero or negative wrap width.
            int wrapWidth = Math.max(20, winW - 6 - indent);
            List<FormattedCharSequence> wrapped = font.split(emote
                    ? Component.literal(ln.text).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)
                    : Component.literal(ln.text), wrapWidth);
            for (int i = 0; i < wrapped.size(); i++) {
                // Only the first wrapped row carries the label; the continuation rows keep the
                // same indent so they line up under the text.
                out.add(new LineEntry(i == 0 ? label : null, indent, wrapped.get(i), ln.fromMe));
            }
        }
        return out;
    }

    /** Couleur stable pour un prénom (hash → palette), cohérente entre sessions. */
    private static ChatFormatting colorFor(String name) {
        // floorMod keeps the index non-negative for negative hash codes, and String.hashCode is
        // defined by Java, so a name gets the same colour in every session.
        int i = Math.floorMod(name.toLowerCase(Locale.ROOT).hashCode(), nameColors.length);
        return nameColors[i];
    }

    public record LineEntry(Component prefix, int indent, FormattedCharSequence text, boolean fromMe) {}

    private static void renderNewMessageBanner(GuiGraphicsExtractor g, Font font) {
        String name = ChatGroups.chatManager.activePopup();
        if (name == null) return;
        Component banner = Component.literal("✉ Nouveau message de ").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.literal(name).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD));
        int cx = g.guiWidth() / 2;
        // The banner is centred horizontally and sits in the upper quarter of the screen.
        int y = g.guiHeight() / 4 - 24;
        int tw = font.width(banner);
        g.fill(cx - tw / 2 - 8, y - 5, cx + tw / 2 + 8, y + font.lineHeight + 4, 0xC0200F35);
        g.centeredText(font, banner, cx, y, -1);
    }
}
