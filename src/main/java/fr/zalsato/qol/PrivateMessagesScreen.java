/*
 * Shows private and group conversations as floating windows laid out by ChatHud, with a single
 * EditBox that always follows the window of the current target. The mode (MESSAGE, ADD, RENAME,
 * SEARCH) decides what Enter does, plus the box's hint and maximum length. Drafts are stored per
 * recipient and swapped whenever the target or the mode changes. A click goes first to the group
 * members panel, then to a window's icons, its close and minimize buttons and its body, and
 * finally to the top buttons. A press on a window body can start a drag, which writes into
 * ChatConfig and is saved on release. refreshUi is the shared resync step: it loads the draft,
 * relabels the buttons, applies the mode's limits and moves the input box.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.chat.ChatConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import org.lwjgl.glfw.GLFW;

/**
 * Écran des messages privés : plusieurs fenêtres de conversation, chacune
 * repliable, fermable, déplaçable et redimensionnable. La molette remonte dans
 * l'historique, Tab passe à la conversation suivante, et Entrée envoie dans la
 * conversation active. Icônes des fenêtres :
 *   - « + » : ajouter un membre (crée un groupe depuis une conversation privée)
 *   - « ✎ » : renommer le groupe
 *   - « ☰ » : panneau des membres du groupe
 */
public class PrivateMessagesScreen extends Screen {
    /**
     * MESSAGE sends what is typed. ADD and RENAME reuse the box for a nickname or a group name,
     * and Enter returns to MESSAGE. SEARCH filters through the box's responder as you type, and
     * Enter does nothing.
     */
    public enum ScreenMode {
        MESSAGE,
        ADD,
        RENAME,
        SEARCH
    }

    /**
     * Set when a window body is pressed, read by mouseDragged and reset to NONE on release.
     * MOVE_DOCK is used for a minimized window and moves the shared anchor (mpRight/mpBottom), not
     * the window's own position.
     */
    public enum DragMode {
        NONE,
        MOVE,
        MOVE_DOCK,
        RESIZE
    }

    /**
     * Width of the members panel in pixels; the panel sits 4 px to the left of its group window,
     * or to the right when the left side would start below x = 0.
     */
    private static final int GROUP_PANEL_WIDTH = 182;
    /**
     * Top of the recent-conversations row; the "Récents :" label is drawn 3 px lower so it lines
     * up with the 14 px buttons.
     */
    private static final int RECENTS_Y = 52;
    /**
     * Height of one member row, also used as the height of every action hit box, so drawn rows and
     * clickable rows match.
     */
    private static final int ROW_HEIGHT = 11;
    private ScreenMode mode = ScreenMode.MESSAGE;
    /**
     * Compared with window names ignoring case; Escape and "leave" set it back to null, which
     * hides the panel.
     */
    private String selectedGroup; // groupe dont le panneau de membres est ouvert
    private String errorMessage;
    /**
     * Time in epoch milliseconds until which errorMessage is drawn; showError sets it 5 seconds
     * ahead.
     */
    private long errorUntil;
    // destinataire de la fenêtre active
    private String target;
    /**
     * A single box shared by every mode and window; positionInput moves it under the focused
     * window and hides it when no window is focused.
     */
    private EditBox input;
    /**
     * The labels of these three buttons are rewritten from ChatConfig by refreshUi after each
     * click.
     */
    private Button alphaButton;
    private Button scaleButton;
    private Button inChatButton;
    // déplacement/redimensionnement de la fenêtre active
    private DragMode dragMode = DragMode.NONE;
    /**
     * Values captured at mouse press; drags recompute from these start values and the total mouse
     * offset instead of adding per-event deltas.
     */
    private double dragStartX;
    private double dragStartY;
    /**
     * Anchor offsets measured from the right and bottom screen edges, used only by MOVE_DOCK.
     */
    private int dragStartRight;
    private int dragStartBottom;
    /**
     * Unscaled width and line count at press time, the base values for RESIZE.
     */
    private int dragStartBaseW;
    private int dragStartLines;
    private int dragStartWindowX;
    private int dragStartWindowY;
    private int dragStartWindowH;
    private String dragWindow;
    // barre des conversations récentes
    private int recentsX;
    /**
     * True only once at least one recent button has been added, so the label is not drawn over an
     * empty row.
     */
    private boolean showRecents;
    // destinataire dont le brouillon est chargé dans le champ de saisie
    private String draftTarget;

    /**
     * target may be null; init then falls back to the first open window.
     */
    public PrivateMessagesScreen(String target) {
        super(Component.literal("Messages privés"));
        this.target = target;
    }

    public String getTarget() {return target;}

    @Override
    public void init() {
        // sans destinataire, reprend la première fenêtre ouverte
        List<String> openConversations = ChatGroups.chatManager.getOpenWindows();
        // With no open window and no target, target stays null and the render shows the "no
        // conversation" message.
        if (target == null && !openConversations.isEmpty()) {
            target = openConversations.get(0);
        }
        if (target != null) {
            // Opening the target also unfolds it and clears its unread count, so it is the
            // visible, focusable window.
            ChatGroups.chatManager.openConversation(target);
            ChatGroups.chatManager.setMinimized(target, false);
            ChatGroups.chatManager.clearUnread(target);
        }
        addRecentButtons();
        ChatConfig config = ChatGroups.chatConfig;
        // The top control row spans cx − 178 to cx + 178: alpha −/label/+, then scale −/label/+,
        // then the in-chat toggle.
        int cx = this.width / 2;
        int y = 32;
        addRenderableWidget(Button.builder(
                Component.literal("−"),
                b -> {
                    // Opacity moves in steps of 20 within 0–255; for example 10 − 20 = −10 is
                    // clamped to 0.
                    config.mpAlpha = Math.clamp(config.mpAlpha - 20, 0, 255);
                    refreshUi();
                })
            .bounds(cx - 178, y, 16, 16)
            .build());
        // The middle label buttons only refresh their text when clicked.
        alphaButton = addRenderableWidget(Button.builder(
                Component.empty(),
                b -> refreshUi())
            .bounds(cx - 160, y, 100, 16)
            .build());
        addRenderableWidget(Button.builder(
                Component.literal("+"),
                b -> {
                    config.mpAlpha = Math.clamp(config.mpAlpha + 20, 0, 255);
                    refreshUi();
                })
            .bounds(cx - 58, y, 16, 16)
            .build());
        addRenderableWidget(Button.builder(
                Component.literal("−"),
                b -> {
                    config.mpScale = clampScale(config.mpScale, -0.1f);
                    refreshUi();
                })
            .bounds(cx - 36, y, 16, 16)
            .build());
        scaleButton = addRenderableWidget(Button.builder(
                Component.empty(),
                b -> refreshUi())
            .bounds(cx - 18, y, 90, 16)
            .build());
        addRenderableWidget(Button.builder(
                Component.literal("+"),
                b -> {
                    config.mpScale = clampScale(config.mpScale, +0.1f);
                    refreshUi();
                })
            .bounds(cx + 74, y, 16, 16)
            .build());
        inChatButton = addRenderableWidget(Button.builder(
                Component.empty(),
                b -> {
                    // Toggles whether private messages also appear in the normal chat (label "Dans
                    // le chat").
                    config.mpInChat = !config.mpInChat;
                    refreshUi();
                })
            .bounds(cx + 96, y, 82, 16)
            .build());
        // enregistre le brouillon en cours, puis force loadDraft() à recharger
        // celui du destinataire courant
        saveDraft();
        // On the first init, input is still null and saveDraft does nothing; if init runs again,
        // the old box's text is saved before a new box replaces it.
        draftTarget = null;
        // Position and width are overwritten by positionInput inside refreshUi at the end of init.
        input = new EditBox(this.font, 0, 0, 100, 12, Component.literal("Message"));
        // refreshUi right after this sets the per-mode limit, so in MESSAGE mode the effective
        // maximum is 220.
        input.setMaxLength(240);
        // recherche : filtre en temps réel ce qui se tape
        input.setResponder(query -> {
            if (mode == ScreenMode.SEARCH && target != null) {
                ChatHud.searchFilters.put(target.toLowerCase(Locale.ROOT), query);
                ChatHud.resetScroll(target);
            }
        });
        addRenderableWidget(input);
        setInitialFocus(input);
        refreshUi();
    }

    /** Barre des conversations récentes. */
    private void addRecentButtons() {
        // Up to 8 tags. When there are none, no buttons are added and showRecents stays false.
        List<String> recents = ChatGroups.chatManager.getRecentConversations(8);
        if (recents.isEmpty()) {
            return;
        }
        int y = RECENTS_Y;
        int totalWidth = 0;
        // Sum of label widths plus 12 px padding and a 2 px gap per button, used only to centre
        // the row.
        for (String tag : recents) {
            totalWidth += this.font.width("◈ " + ChatGroups.chatManager.getTitle(tag)) + 12 + 2;
        }
        // The row starts 30 px right of centre-aligned to leave room for the label, and never left
        // of x = 2; for example width 400 and totalWidth 200 give x = 200 − 100 + 30 = 130.
        int x = Math.max(2, this.width / 2 - totalWidth / 2 + 30);
        for (String tag : recents) {
            int w = this.font.width((GroupChatManager.isGroupTag(tag) ? "◈ " : "") + ChatGroups.chatManager.getTitle(tag)) + 12;
            addRenderableWidget(Button.builder(
                    Component.literal((GroupChatManager.isGroupTag(tag) ? "◈ " : "") + ChatGroups.chatManager.getTitle(tag)),
                    b -> {
                        ChatGroups.chatManager.openConversation(tag);
                        // A recent button opens a new screen aimed at that tag, so init runs again
                        // and rebuilds the bar and the draft.
                        minecraft.gui.setScreen(new PrivateMessagesScreen(tag));
                    })
                .bounds(x, y, w, 14)
                .build());
            x += w + 2;
        }
        // The label starts 30 px left of the centred position, for example 200 − 100 − 30 = 70
        // with the numbers above.
        recentsX = Math.max(2, this.width / 2 - totalWidth / 2 - 30);
        showRecents = true;
    }

    /** Ajoute delta à l'échelle, arrondie au dixième et bornée entre 0,5 et 2. */
    private static float clampScale(float scale, float delta) {
        // Example: 1.0 − 0.1 gives 0.9, while 0.5 − 0.1 gives 0.4, which is clamped back to 0.5.
        return Math.clamp(Math.round((scale + delta) * 10f) / 10f, 0.5f, 2f);
    }

    /** Sauvegarde ce qui est tapé dans le brouillon du destinataire courant. */
    private void saveDraft() {
        // Only in MESSAGE mode and only once a draft has been loaded (draftTarget set), so names
        // or search text typed in other modes never overwrite a draft.
        if (input != null && draftTarget != null && mode == ScreenMode.MESSAGE) {
            ChatGroups.chatManager.setDraft(draftTarget, input.getValue());
        }
    }

    /** Charge le brouillon du destinataire actuel s'il n'est pas déjà chargé. */
    private void loadDraft() {
        if (input == null || mode != ScreenMode.MESSAGE) {
            return;
        }
        // String.valueOf keeps the comparison from throwing when target is null.
        if (draftTarget != null && draftTarget.equalsIgnoreCase(String.valueOf(target))) {
            return; // déjà chargé pour ce destinataire
        }
        // Stores the previous recipient's text before the box is overwritten with the new
        // recipient's draft.
        saveDraft();
        input.setValue(target != null ? ChatGroups.chatManager.getDraft(target) : "");
        draftTarget = target;
    }

    @Override
    public void removed() {
        // Persists the current draft and drops every search filter, so windows are shown
        // unfiltered once this screen is gone.
        saveDraft();
        ChatHud.searchFilters.clear();
        super.removed();
    }

    /**
     * Called after almost every state change: loads the draft, relabels buttons, applies mode
     * limits and hint, moves the box and gives it focus.
     */
    private void refreshUi() {
        loadDraft();
        ChatConfig config = ChatGroups.chatConfig;
        if (alphaButton != null) {
            // Opacity shown as a percentage of 255, for example 235 → 92 %.
            alphaButton.setMessage(Component.literal(
                "Fond : " + Math.round(config.mpAlpha * 100f / 255f) + " %"));
        }
        if (scaleButton != null) {
            // Scale shown as a percentage, for example 1.3 → 130 %.
            scaleButton.setMessage(Component.literal(
                "Texte : " + Math.round(config.mpScale * 100f) + " %"));
        }
        if (inChatButton != null) {
            inChatButton.setMessage(Component.literal(
                "Dans le chat : " + (config.mpInChat ? "oui" : "non")));
        }
        if (input != null) {
            boolean group = GroupChatManager.isGroupTag(target);
            switch (mode) {
                case ADD -> {
                    // Limits per mode: nickname 16, group name 24, search 40, message 220.
                    input.setMaxLength(16);
                    input.setHint(Component.literal(group ? "Pseudo à ajouter au groupe…"
                        : "Pseudo à ajouter (crée un groupe)…").withStyle(ChatFormatting.GREEN));
                }
                case RENAME -> {
                    input.setMaxLength(24);
                    input.setHint(Component.literal("Nouveau nom du groupe…").withStyle(ChatFormatting.YELLOW));
                }
                case SEARCH -> {
                    input.setMaxLength(40);
                    input.setHint(Component.literal("Chercher dans la conversation…").withStyle(ChatFormatting.AQUA));
                }
                default -> {
                    input.setMaxLength(220);
                    input.setHint(Component.empty());
                }
            }
        }
        // Placed before the focus step because positionInput decides input.visible.
        positionInput();
        // redonne le focus au champ de saisie s'il est visible
        if (input != null && input.visible) {
            // Both the screen's focus and the box's own flag are set, so key presses go to the
            // box.
            setFocused(input);
            input.setFocused(true);
        }
    }

    private void showError(String message) {
        errorMessage = message;
        errorUntil = System.currentTimeMillis() + 5000L;
    }

    /**
     * Saving and then clearing draftTarget means a message typed before entering ADD/RENAME/SEARCH
     * is kept. On returning to MESSAGE, loadDraft replaces the nickname or query with the saved
     * draft. SEARCH starts empty, ADD starts empty, and RENAME is prefilled with the group's
     * current name, or is empty if the group is not found.
     */
    private void setMode(ScreenMode newMode) {
        saveDraft();
        draftTarget = null;
        // Leaving SEARCH removes every filter so the window shows its full history again.
        if (mode == ScreenMode.SEARCH && newMode != ScreenMode.SEARCH) {
            ChatHud.searchFilters.clear();
        }
        mode = newMode;
        if (newMode == ScreenMode.SEARCH) {
            input.setValue("");
        } else if (newMode != ScreenMode.MESSAGE) {
            input.setValue(newMode == ScreenMode.RENAME && ChatGroups.groupChat.findGroupByTag(target) != null
                ? ChatGroups.groupChat.findGroupByTag(target).name : "");
        }
        refreshUi();
    }

    /**
     * Lays out all windows for the current size and target and returns the one marked focused, or
     * null; it is recomputed on each call (every tick, every render).
     */
    private ChatHud.WindowLayout focusedWindow() {
        for (ChatHud.WindowLayout window : ChatHud.layoutWindows(this.width, this.height, target, true)) {
            if (window.focused()) {
                return window;
            }
        }
        return null;
    }

    /** Place le champ de saisie en bas de la conversation active, à sa largeur. */
    private void positionInput() {
        if (input == null) {
            return;
        }
        ChatHud.WindowLayout focused = focusedWindow();
        if (focused == null) {
            input.visible = false;
            return;
        }
        // Offsets scale with mpScale. At 1.0 the box sits at x + 3, y + h − 16 + 2, width w − 6.
        // At 0.5 it sits at x + 2, y + h − 8 + 1, width w − 3.
        float scale = ChatGroups.chatConfig.mpScale;
        input.visible = true;
        input.setX(focused.x() + Math.round(3 * scale));
        input.setY(focused.y() + focused.h() - Math.round(16 * scale) + Math.max(1, Math.round(2 * scale)));
        input.setWidth(focused.w() - Math.round(6 * scale));
    }

    /**
     * Shared by Tab, clicks and the panel. Switching to a different tag drops back to MESSAGE mode
     * and clears search filters, while reopening the same tag keeps the mode; this lets click
     * handlers call openConversation and then setMode.
     */
    private void openConversation(String tag) {
        if (ChatGroups.chatManager.isMinimized(tag)) {
            ChatGroups.chatManager.setMinimized(tag, false);
        }
        if (target == null || !target.equalsIgnoreCase(tag)) {
            if (mode == ScreenMode.SEARCH) {
                ChatHud.searchFilters.clear();
            }
            // mode is set directly; draftTarget is already null outside MESSAGE, so the
            // non-message text in the box is not saved as a draft.
            mode = ScreenMode.MESSAGE;
        }
        target = tag;
        ChatGroups.chatManager.clearUnread(tag);
        refreshUi();
    }

    /** Première fenêtre ouverte qui n'est pas repliée (null s'il n'y en a pas). */
    private String nextOpenConversation() {
        for (String tag : ChatGroups.chatManager.getOpenWindows()) {
            if (!ChatGroups.chatManager.isMinimized(tag)) {
                return tag;
            }
        }
        return null;
    }

    /** Envoie ce qui est tapé (MP privé, message de groupe, ajout, renommage). */
    private void submitInput() {
        // The text is stripped before any check, so a box holding only spaces counts as empty.
        String text = input.getValue().strip();
        // Without a target or a player, nothing happens and the text stays in the box.
        if (target == null || minecraft.player == null) {
            return;
        }
        GroupChatManager chat = ChatGroups.groupChat;
        boolean group = GroupChatManager.isGroupTag(target);
        if (mode == ScreenMode.ADD) {
            if (text.isEmpty()) {
                return;
            }
            if (group) {
                // The group calls return null on success and an error text otherwise.
                String error = chat.addMember(GroupChatManager.groupIdFromTag(target), text);
                if (error != null) {
                    showError(error);
                }
            } else {
                // un groupe s'ouvre avec la conversation en cours + le pseudo demandé
                String tag = chat.createGroup(target, text);
                if (tag.startsWith("!")) {
                    showError(tag.substring(1));
                } else {
                    ChatGroups.chatManager.openConversation(tag);
                    target = tag;
                }
            }
            // ADD always ends in MESSAGE mode with an empty box, even after an error; draftTarget
            // is still null, so refreshUi loads the draft of the possibly new target.
            input.setValue("");
            mode = ScreenMode.MESSAGE;
            refreshUi();
            return;
        }
        if (mode == ScreenMode.SEARCH) {
            // Enter in SEARCH leaves the query and the filter as they are.
            return; // la recherche filtre au fil de la frappe
        }
        if (mode == ScreenMode.RENAME) {
            // An empty name, or a private (non-group) target, just returns to MESSAGE mode.
            if (!text.isEmpty() && group) {
                String error = chat.renameGroup(GroupChatManager.groupIdFromTag(target), text);
                if (error != null) {
                    showError(error);
                }
            }
            input.setValue("");
            mode = ScreenMode.MESSAGE;
            refreshUi();
            return;
        }
        // An empty message is ignored and the box is left untouched.
        if (text.isEmpty()) {
            return;
        }
        if (group) {
            String error = chat.sendGroupChat(GroupChatManager.groupIdFromTag(target), text);
            if (error != null) {
                showError(error);
            }
        } else {
            // Private messages go out through the server's msg command; group messages go through
            // groupChat.sendGroupChat.
            minecraft.player.connection.sendCommand("msg " + target + " " + text);
        }
        // The stored draft is emptied too, so reopening the screen does not bring back the sent
        // text; the box is cleared even when the group send returned an error.
        input.setValue("");
        ChatGroups.chatManager.setDraft(target, "");
    }

    /**
     * Escape steps back one level per press: first out of ADD/RENAME/SEARCH, then the members
     * panel is closed, then the screen is closed.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        int code = event.key();
        if (code == GLFW.GLFW_KEY_ESCAPE) {
            if (mode != ScreenMode.MESSAGE) {
                setMode(ScreenMode.MESSAGE);
                return true;
            }
            if (selectedGroup != null) {
                selectedGroup = null;
                return true;
            }
            onClose();
            return true;
        }
        // Ctrl+F only works with a target and toggles between SEARCH and MESSAGE.
        if (code == GLFW.GLFW_KEY_F && (event.modifiers() & GLFW.GLFW_MOD_CONTROL) != 0 && target != null) {
            // Ctrl+F : recherche dans la conversation courante
            setMode(mode == ScreenMode.SEARCH ? ScreenMode.MESSAGE : ScreenMode.SEARCH);
            return true;
        }
        // Enter is always consumed, even when submitInput does nothing.
        if (code == GLFW.GLFW_KEY_ENTER || code == GLFW.GLFW_KEY_KP_ENTER) {
            submitInput();
            return true;
        }
        if (code == GLFW.GLFW_KEY_TAB) {
            // rotation entre les fenêtres ouvertes
            List<String> open = ChatGroups.chatManager.getOpenWindows();
            if (!open.isEmpty()) {
                int index = 0;
                for (int i = 0; i < open.size(); i++) {
                    if (open.get(i).equalsIgnoreCase(target)) {
                        index = i;
                    }
                }
                openConversation(open.get((index + 1) % open.size()));
            }
            return true;
        }
        // All other keys go to super, which passes them to the focused EditBox.
        return super.keyPressed(event);
    }

    /** Zone cliquable du panneau des membres : type d'action et pseudo visé. */
    public record GroupAction(int x, int y, int w, int h, String action, String arg) {
        /**
         * Half-open ranges: the left and top edges are inside, x + w and y + h are not.
         */
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x && mouseX < this.x + this.w
                && mouseY >= this.y && mouseY < this.y + this.h;
        }
    }

    /**
     * Returns {x, y, width, height}, or null when no panel is selected, the group is unknown, or
     * its window is not laid out unfolded. Height is 16 for the header, plus 11 per member or
     * pending row, plus 28 for add/leave when the group is active; 3 members, 1 pending and active
     * give 16 + 44 + 28 = 88.
     */
    private int[] groupPanelBounds() {
        if (selectedGroup == null) {
            return null;
        }
        ChatConfig.Group group = ChatGroups.groupChat.findGroupByTag(selectedGroup);
        if (group == null) {
            return null;
        }
        for (ChatHud.WindowLayout window : ChatHud.layoutWindows(this.width, this.height, target, true)) {
            if (!window.name().equalsIgnoreCase(selectedGroup) || window.minimized()) {
                continue;
            }
            int rows = group.members.size() + group.pending.size();
            int height = 16 + rows * ROW_HEIGHT + (group.active ? 28 : 0);
            int x = window.x() - GROUP_PANEL_WIDTH - 4;
            if (x < 0) {
                // When the left side would be negative, the panel moves right of the window but is
                // held so it ends at the screen edge.
                x = Math.min(this.width - GROUP_PANEL_WIDTH, window.x() + window.w() + 4);
            }
            // The panel's top follows the window but is clamped so its bottom stays on screen.
            int y = Math.clamp(window.y(), 0, Math.max(0, this.height - height));
            return new int[] {x, y, GROUP_PANEL_WIDTH, height};
        }
        return null;
    }

    /**
     * Uses the same bounds as drawing, so a click counts as in the panel exactly where the panel
     * is drawn.
     */
    private boolean isInGroupPanel(double mouseX, double mouseY) {
        int[] bounds = groupPanelBounds();
        return bounds != null
            && mouseX >= bounds[0] && mouseX < bounds[0] + bounds[2]
            && mouseY >= bounds[1] && mouseY < bounds[1] + bounds[3];
    }

    /**
     * Rebuilt on each call from groupPanelBounds, so render, hover hints and clicks all use the
     * same hit boxes. Inactive groups get no actions at all.
     */
    private List<GroupAction> groupPanelActions() {
        List<GroupAction> actions = new ArrayList<>();
        int[] bounds = groupPanelBounds();
        if (bounds == null) {
            return actions;
        }
        // Cannot be null here: a non-null bounds means groupPanelBounds already found this group.
        ChatConfig.Group group = ChatGroups.groupChat.findGroupByTag(selectedGroup);
        if (!group.active) {
            return actions; // ancien groupe en lecture seule : rien à faire
        }
        // With no player, self is empty and no member matches it.
        String self = minecraft.player != null ? minecraft.player.getPlainTextName() : "";
        // Rows start 16 px below the top, after the header, and advance by ROW_HEIGHT just like
        // renderGroupPanel.
        int y = bounds[1] + 16;
        for (String member : group.members) {
            if (!member.equalsIgnoreCase(self)) {
                if (GroupChatManager.canRemoveMember(group, self, member)) {
                    // remove sits in the rightmost 12 px, and mod/unmod 13 px to its left; the
                    // player's own row gets no buttons but still takes its row.
                    actions.add(new GroupAction(bounds[0] + bounds[2] - 12, y, 12, ROW_HEIGHT, "remove", member));
                }
                // Only an admin can promote or demote, and never another admin.
                if (GroupChatManager.isAdminOf(group, self) && !GroupChatManager.isAdmin(group, member)) {
                    actions.add(new GroupAction(bounds[0] + bounds[2] - 25, y, 12, ROW_HEIGHT,
                        GroupChatManager.isMod(group, member) ? "unmod" : "mod", member));
                }
            }
            y += ROW_HEIGHT;
        }
        for (String pending : group.pending) {
            if (GroupChatManager.canRemoveMember(group, self, pending)) {
                actions.add(new GroupAction(bounds[0] + bounds[2] - 12, y, 12, ROW_HEIGHT, "remove", pending));
            }
            y += ROW_HEIGHT;
        }
        y += 4;
        // The add entry appears only while members plus pending invites number fewer than 10, the
        // same cap shown as "/10" in the header.
        if (group.members.size() + group.pending.size() < 10) {
            actions.add(new GroupAction(bounds[0] + 3, y, bounds[2] - 6, ROW_HEIGHT, "add", null));
        }
        // leave is placed one row below add, whether or not add is shown.
        actions.add(new GroupAction(bounds[0] + 3, y + ROW_HEIGHT, bounds[2] - 6, ROW_HEIGHT, "leave", null));
        return actions;
    }

    /**
     * Draws background, a 13 px header, member and pending rows with the same y stepping as
     * groupPanelActions, then action glyphs and a hint bar under the panel.
     */
    private void renderGroupPanel(GuiGraphicsExtractor gfx, int mouseX, int mouseY) {
        int[] bounds = groupPanelBounds();
        if (bounds == null) {
            return;
        }
        ChatConfig.Group group = ChatGroups.groupChat.findGroupByTag(selectedGroup);
        gfx.fill(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3], 0xE0101018);
        gfx.fill(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + 13, 0xF0303A60);
        gfx.text(this.font,
            Component.literal("Membres (" + group.members.size() + "/10)").withStyle(ChatFormatting.AQUA),
            bounds[0] + 4, bounds[1] + 3, 0xFFFFFFFF, true);
        Set<String> online = GroupChatManager.getOnlinePlayerNames();
        String self = minecraft.player != null ? minecraft.player.getPlainTextName() : "";
        int y = bounds[1] + 16;
        for (String member : group.members) {
            // The local player is always shown online; others are checked against the set of
            // online player names.
            boolean isOnline = member.equalsIgnoreCase(self) || GroupChatManager.isOnline(online, member);
            MutableComponent row = Component.literal("● ").withStyle(isOnline ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY)
                .append(Component.literal(member).withStyle(isOnline ? ChatFormatting.WHITE : ChatFormatting.GRAY));
            if (GroupChatManager.isAdmin(group, member)) {
                row = row.copy().append(Component.literal(" admin").withStyle(ChatFormatting.GOLD));
            } else if (GroupChatManager.isMod(group, member)) {
                row = row.copy().append(Component.literal(" modo").withStyle(ChatFormatting.AQUA));
            }
            if (member.equalsIgnoreCase(self)) {
                row = row.copy().append(Component.literal(" (toi)").withStyle(ChatFormatting.DARK_GRAY));
            } else if (ChatGroups.chatConfig.noModUsers.containsKey(member.toLowerCase(Locale.ROOT))
                && !ChatGroups.groupChat.isModUser(member)) {
                row = row.copy().append(Component.literal(" sans le mod").withStyle(ChatFormatting.RED));
            }
            gfx.text(this.font, row, bounds[0] + 4, y + 1, 0xFFFFFFFF, true);
            y += ROW_HEIGHT;
        }
        for (String pending : group.pending) {
            MutableComponent row = Component.literal("◌ ").withStyle(ChatFormatting.YELLOW)
                .append(Component.literal(pending).withStyle(ChatFormatting.GRAY))
                .append(Component.literal(" invité…").withStyle(ChatFormatting.YELLOW));
            gfx.text(this.font, row, bounds[0] + 4, y + 1, 0xFFFFFFFF, true);
            y += ROW_HEIGHT;
        }
        // Glyphs are drawn on top of the rows at their hit boxes and brighten under the pointer.
        for (GroupAction action : groupPanelActions()) {
            boolean hovered = action.contains(mouseX, mouseY);
            switch (action.action()) {
                case "remove" -> gfx.text(this.font, Component.literal("✕")
                    .withStyle(hovered ? ChatFormatting.RED : ChatFormatting.DARK_RED), action.x() + 2, action.y() + 1, 0xFFFFFFFF, true);
                case "mod" -> gfx.text(this.font, Component.literal("▲")
                    .withStyle(hovered ? ChatFormatting.AQUA : ChatFormatting.DARK_AQUA), action.x() + 2, action.y() + 1, 0xFFFFFFFF, true);
                case "unmod" -> gfx.text(this.font, Component.literal("▼")
                    .withStyle(hovered ? ChatFormatting.YELLOW : ChatFormatting.GOLD), action.x() + 2, action.y() + 1, 0xFFFFFFFF, true);
                case "add" -> gfx.text(this.font, Component.literal("+ Ajouter un membre")
                    .withStyle(hovered ? ChatFormatting.GREEN : ChatFormatting.DARK_GREEN), action.x() + 1, action.y() + 1, 0xFFFFFFFF, true);
                case "leave" -> gfx.text(this.font, Component.literal("Quitter le groupe")
                    .withStyle(hovered ? ChatFormatting.RED : ChatFormatting.DARK_RED), action.x() + 1, action.y() + 1, 0xFFFFFFFF, true);
                default -> {}
            }
        }
        if (!group.active) {
            gfx.text(this.font, Component.literal("Tu ne fais plus partie du groupe").withStyle(ChatFormatting.GRAY),
                bounds[0] + 4, y + 2, 0xFFFFFFFF, true);
        }
        // rôle de la rangée survolée (et rappel des droits de base).
        String hint = null;
        // If several boxes contained the pointer, the last one would win. add and leave give no
        // hint, so they fall through to the general rights note.
        for (GroupAction action : groupPanelActions()) {
            if (!action.contains(mouseX, mouseY)) {
                continue;
            }
            hint = switch (action.action()) {
                case "remove" -> "Retirer " + action.arg() + " du groupe";
                case "mod" -> "Nommer " + action.arg() + " modérateur";
                case "unmod" -> "Retirer le rôle de modérateur à " + action.arg();
                default -> null;
            };
        }
        // The general note appears only for active groups and depends on whether the group has no
        // admin.
        if (hint == null && group.active) {
            hint = GroupChatManager.hasNoAdmin(group)
                ? "Ancien groupe : tout le monde a tous les droits"
                : "Admin : tout · Modo : retirer, renommer · Membre : ajouter";
        }
        if (hint != null) {
            // The hint bar sits just under the panel and is at least as wide as the panel, wider
            // if the text plus 8 px needs it.
            int width = this.font.width(hint) + 8;
            gfx.fill(bounds[0], bounds[1] + bounds[3] + 1,
                bounds[0] + Math.max(bounds[2], width), bounds[1] + bounds[3] + 13, 0xD0101018);
            gfx.text(this.font, Component.literal(hint).withStyle(ChatFormatting.GRAY),
                bounds[0] + 4, bounds[1] + bounds[3] + 3, 0xFFFFFFFF, true);
        }
    }

    @Override
    public void tick() {
        positionInput();
    }

    /**
     * Order matters: the input box first, then member panel actions, then the panel's empty area,
     * then windows, then the screen's buttons; a click that hits nothing closes the screen.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        // A click inside the visible box goes to super so the box can place its cursor.
        if (input.visible && input.isMouseOver(mouseX, mouseY)) {
            return super.mouseClicked(event, doubleClick);
        }
        // panneau des membres d'abord (il chevauche la fenêtre de conversation)
        for (GroupAction action : groupPanelActions()) {
            if (!action.contains(mouseX, mouseY)) {
                continue;
            }
            // Actions always belong to the open panel, so the group id comes from selectedGroup.
            String gid = GroupChatManager.groupIdFromTag(selectedGroup);
            switch (action.action()) {
                case "remove" -> {
                    String error = ChatGroups.groupChat.removeMember(gid, action.arg());
                    if (error != null) showError(error);
                }
                case "mod", "unmod" -> {
                    String error = ChatGroups.groupChat.setModerator(gid, action.arg(), action.action().equals("mod"));
                    if (error != null) showError(error);
                }
                case "add" -> {
                    // Switches to the group first so the ADD mode set next is not reset by a
                    // change of target.
                    openConversation(selectedGroup);
                    setMode(ScreenMode.ADD);
                }
                case "leave" -> {
                    ChatGroups.groupChat.leaveGroup(gid);
                    selectedGroup = null;
                }
                default -> {}
            }
            refreshUi();
            return true;
        }
        // Clicks on the panel's empty area are swallowed so the window underneath neither takes
        // focus nor starts a drag.
        if (isInGroupPanel(mouseX, mouseY)) {
            return true;
        }
        // The first laid-out window containing the point handles the click.
        for (ChatHud.WindowLayout window : ChatHud.layoutWindows(this.width, this.height, target, true)) {
            if (!window.contains(mouseX, mouseY)) {
                continue;
            }
            // Icon 0 is handled for any window, while 1 and 2 only count for group windows; other
            // values fall through to the close/minimize/body checks.
            int icon = window.icon(mouseX, mouseY);
            boolean group = GroupChatManager.isGroupTag(window.name());
            // openConversation comes before setMode because switching target resets the mode to
            // MESSAGE.
            if (icon == 0) {
                openConversation(window.name());
                setMode(ScreenMode.ADD);
                return true;
            }
            if (icon == 1 && group) {
                openConversation(window.name());
                ChatConfig.Group g = ChatGroups.groupChat.findGroupByTag(window.name());
                // A group that cannot be found does not block renaming; a known group requires
                // canManageGroup for the local player.
                if (g != null && !GroupChatManager.canManageGroup(g, GroupChatManager.getLocalPlayerName())) {
                    showError("Seuls l'admin et les modérateurs peuvent renommer le groupe.");
                    return true;
                }
                setMode(ScreenMode.RENAME);
                return true;
            }
            if (icon == 2 && group) {
                // Clicking ☰ again on the same group hides its panel.
                selectedGroup = window.name().equalsIgnoreCase(selectedGroup) ? null : window.name();
                openConversation(window.name());
                return true;
            }
            if (window.onClose(mouseX, mouseY)) {
                // Closing rebuilds the screen. If the closed window was the target, the first
                // unfolded open window becomes the new target, or null if there is none.
                ChatGroups.chatManager.closeConversation(window.name());
                minecraft.gui.setScreen(new PrivateMessagesScreen(
                    window.name().equalsIgnoreCase(target) ? nextOpenConversation() : target));
                return true;
            }
            if (window.onMinimize(mouseX, mouseY)) {
                // Folding the active window moves the target to the first unfolded open window;
                // unfolding a window makes it active.
                boolean minimize = !window.minimized();
                ChatGroups.chatManager.setMinimized(window.name(), minimize);
                if (minimize && window.name().equalsIgnoreCase(target)) {
                    target = nextOpenConversation();
                } else if (!minimize) {
                    openConversation(window.name());
                }
                refreshUi();
                return true;
            }
            // corps de la fenêtre : focus + on prépare un éventuel déplacement
            ChatConfig config = ChatGroups.chatConfig;
            dragStartX = mouseX;
            dragStartY = mouseY;
            dragWindow = window.name();
            dragStartRight = config.mpRight;
            dragStartBottom = config.mpBottom;
            dragStartBaseW = window.baseW();
            dragStartLines = window.lines();
            dragStartWindowX = window.x();
            dragStartWindowY = window.y();
            dragStartWindowH = window.h();
            // On a minimized window, only the header starts MOVE_DOCK, and it returns without
            // focusing. On an unfolded window the grip starts RESIZE and the header starts MOVE,
            // while any other body click only focuses it.
            if (window.minimized()) {
                // repliée, l'en-tête bouge la fenêtre réduite dans l'ancre
                if (window.onHeader(mouseX, mouseY) && !window.onMinimize(mouseX, mouseY)) {
                    dragMode = DragMode.MOVE_DOCK;
                    return true;
                }
            } else if (window.onGrip(mouseX, mouseY)) {
                dragMode = DragMode.RESIZE;
            } else if (window.onHeader(mouseX, mouseY)) {
                dragMode = DragMode.MOVE;
            }
            openConversation(window.name());
            return true;
        }
        // super handles the top buttons and the recent bar; refreshUi then updates the labels they
        // changed.
        if (super.mouseClicked(event, doubleClick)) {
            refreshUi();
            return true;
        }
        // A click outside every window and button closes the screen.
        onClose();
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (dragMode == DragMode.NONE) {
            // pas de déplacement en cours : comportement par défaut
            return super.mouseDragged(event, deltaX, deltaY);
        }
        ChatConfig config = ChatGroups.chatConfig;
        double dx = event.x() - dragStartX;
        double dy = event.y() - dragStartY;
        float scale = config.mpScale;
        if (dragMode == DragMode.MOVE_DOCK) {
            // fenêtre réduite : bouge l'icône dans l'ancre
            config.mpRight = Math.clamp((int) Math.round(dragStartRight - dx), 0, Math.max(0, this.width - 40));
            config.mpBottom = Math.clamp((int) Math.round(dragStartBottom - dy), 0, Math.max(0, this.height - 30));
        } else if (dragMode == DragMode.MOVE) {
            ChatConfig.WindowState state = ChatHud.windowState(dragWindow);
            // MOVE sets an absolute position, clamped only at the left and top edges.
            state.x = Math.max(0, (int) Math.round(dragStartWindowX + dx));
            state.y = Math.max(0, (int) Math.round(dragStartWindowY + dy));
        } else {
            ChatConfig.WindowState state = ChatHud.windowState(dragWindow);
            int lineHeight = font.lineHeight + 1;
            // The grip is at the top-left (⌜), so dragging left widens the window. Dividing by
            // scale converts screen pixels back to unscaled width: at scale 1, base 200 dragged 50
            // px left becomes 250, within 120–420.
            state.w = Math.clamp((int) Math.round(dragStartBaseW - dx / scale), 120, 420);
            // Lines use the same conversion: with a line height of 10 at scale 1, dragging up 30
            // px adds 3 lines, within 2–30.
            state.lines = Math.clamp((int) Math.round(dragStartLines - dy / (scale * lineHeight)), 2, 30);
            // S'agrandir vers le haut/la gauche : le coin en bas à droite reste
            // ancré là où il était au premier clic, tout le long du glissement.
            int newW = Math.round(state.w * scale);
            int newH = dragStartWindowH + Math.round((state.lines - dragStartLines) * lineHeight * scale);
            // Keeps the right edge fixed: start x 300 and base width 200 put the right edge at
            // 500, so a new width of 250 gives x = 250.
            state.x = Math.max(0, dragStartWindowX + Math.round(dragStartBaseW * scale) - newW);
            state.y = Math.max(0, dragStartWindowY + dragStartWindowH - newH);
        }
        // The box follows the window while it is being dragged.
        positionInput();
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragMode != DragMode.NONE) {
            dragMode = DragMode.NONE;
            // A drag's changes are written to disk once, on release, not on every move event.
            ChatGroups.chatConfig.save();
            refreshUi();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double xDelta, double yDelta) {
        // Only vertical wheel movement scrolls, by 2 per event (positive for wheel up), and only
        // the unfolded window under the pointer.
        if (yDelta != 0.0) {
            for (ChatHud.WindowLayout window : ChatHud.layoutWindows(this.width, this.height, target, true)) {
                if (window.contains(mouseX, mouseY) && !window.minimized()) {
                    ChatHud.scrollWindow(window.name(), yDelta > 0.0 ? 2 : -2);
                    return true;
                }
            }
        }
        return super.mouseScrolled(mouseX, mouseY, xDelta, yDelta);
    }

    // pas de fond : seules les fenêtres de conversation sont dessinées
    @Override
    public void extractBackground(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float delta) {
        // super draws the widgets first, so the members panel and hint texts appear on top of
        // them.
        super.extractRenderState(gfx, mouseX, mouseY, delta);
        renderGroupPanel(gfx, mouseX, mouseY);
        ChatHud.WindowLayout focused = focusedWindow();
        if (focused != null) {
            // Mode hint 10 px above the focused window; an active error goes 10 px above it, or 20
            // px when a hint is shown.
            String hint = switch (mode) {
                case ADD -> GroupChatManager.isGroupTag(target)
                    ? "Ajouter un membre (Entrée pour valider, Échap pour annuler)"
                    : "Ajouter quelqu'un crée un groupe avec " + target;
                case RENAME -> "Renommer le groupe (Entrée pour valider)";
                case SEARCH -> "Recherche dans la conversation (Ctrl+F ou Échap pour revenir)";
                default -> null;
            };
            if (hint != null) {
                gfx.text(this.font, Component.literal(hint).withStyle(ChatFormatting.YELLOW),
                    focused.x(), focused.y() - 10, 0xFFFFFFFF, true);
            }
            if (errorMessage != null && System.currentTimeMillis() < errorUntil) {
                gfx.text(this.font, Component.literal(errorMessage).withStyle(ChatFormatting.RED),
                    focused.x(), focused.y() - (hint != null ? 20 : 10), 0xFFFFFFFF, true);
            }
        }
        int cx = this.width / 2;
        if (target == null) {
            gfx.centeredText(this.font, Component.literal(
                "Aucune conversation ouverte. Tape /mchat mp <pseudo> pour en ouvrir une.")
                .withStyle(ChatFormatting.GRAY), cx, this.height / 2, 0xFFFFFFFF);
        }
        // contrôles généraux (en haut)
        gfx.centeredText(this.font, Component.literal(
            "Entrée : envoyer  ·  Tab : conversation suivante  ·  Ctrl+F : chercher  ·  Échap ou clic ailleurs : revenir au jeu")
            .withStyle(ChatFormatting.GRAY), cx, 8, 0xFFFFFFFF);
        gfx.centeredText(this.font, Component.literal(
            "Molette : remonter · En-tête : déplacer · ⌜ : taille · + : ajouter (groupe) · ✎ : renommer · ☰ : membres · – : réduire · … : brouillon")
            .withStyle(ChatFormatting.DARK_GRAY), cx, 19, 0xFFFFFFFF);
        if (showRecents) {
            gfx.text(this.font, Component.literal("Récents :").withStyle(ChatFormatting.GRAY),
                recentsX, RECENTS_Y + 3, 0xFFFFFFFF, true);
        }
    }

    @Override
    public void onClose() {
        // Saves the opacity, scale, in-chat setting and window positions changed on this screen.
        ChatGroups.chatConfig.save();
        super.onClose();
    }

    // le jeu ne se met pas en pause pendant que l'écran est ouvert
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
