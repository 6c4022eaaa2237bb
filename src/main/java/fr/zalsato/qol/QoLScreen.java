/*
 * Draws and drives the main hub screen: a centred panel with a header row of buttons, a sidebar
 * shared by every page, and a content area whose renderer is chosen by the static currentSection.
 * The static openers set that shared section state before building a screen. init then sizes the
 * panel from it and rebuilds the search box. Each frame clears the click-area lists and the
 * drawing code adds areas back, so mouseClicked always works against the last frame's layout.
 * Closing peels off one open TCG sub-state per call before returning to the parent screen, and in
 * menu-tab mode the panel slides in and out horizontally.
 */
package fr.zalsato.qol;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

/** The main Zalsato QoL screen. */
public class QoLScreen extends RpgScreen {

    /**
     * Screen restored by onClose once nothing else is left to close; every static opener passes
     * null.
     */
    public final Screen parentScreen;
    /**
     * Static, so it outlives any single screen: while it stays true, later inits skip the theme
     * sound and the delayed witch sound.
     */
    public static boolean initialized;
    /**
     * Set from outside this class; it enables the horizontal slide-in and slide-out and the side
     * close tab, and is cleared when the slide-out ends.
     */
    public boolean openedFromMenuTab;
    /**
     * Millisecond timestamps from System.currentTimeMillis, where 0 means unset: the start of the
     * slide-out, the start of the slide-in, and the time of the delayed witch sound.
     */
    public long closeStartAt, slideInStartAt, scheduledActionAt;
    /**
     * Horizontal shift of the panel for the current frame; mouseClicked ignores every click while
     * it is non-zero.
     */
    public int slideOffset;

    // ==================== Programmatic openers ====================

    public static QoLScreen openGuild() {
        // Only shared static state is set here; the constructor does not read it, init does.
        currentSection = HubBase.Section.GUILD;
        return new QoLScreen(null);
    }

    public static QoLScreen openModules(String moduleId) {
        currentSection = HubBase.Section.MODULES;
        // A null category makes the header subtitle show Favoris, and detailOpen makes compact
        // layouts open straight onto the chosen module's details.
        selectedCategory = null;
        selectedCardKey = moduleId;
        detailOpen = true;
        return new QoLScreen(null);
    }

    public static QoLScreen openIdle() {
        currentSection = HubBase.Section.IDLE;
        // Opening the idle page selects the travelling merchant tab.
        idleTab = TAB_MERCHANT;
        return new QoLScreen(null);
    }

    public static QoLScreen openTab(HubBase.Section tab) {
        currentSection = tab;
        return new QoLScreen(null);
    }

    /**
     * Only the parent is stored; all sizing waits for init, which runs once the screen's width,
     * height and font are known.
     */
    public QoLScreen(Screen parentScreen) {
        super(Component.literal("Zalsato QoL"));
        this.parentScreen = parentScreen;
    }

    // ==================== Layout initialization ====================

    public void init() {
        // Reset on every init, so the 160 ms upward slide replays each time; the next check keeps
        // slideInStartAt at its first value so a re-init does not restart the horizontal slide.
        startTime = System.currentTimeMillis();
        // The join hint asks the player to open the hub: once it is open, the hint has done its job.
        HudManager.hideTitle();
        // When opened from the menu tab the panel slides in from the right, starting now
        if (openedFromMenuTab && slideInStartAt == 0L) slideInStartAt = startTime;
        // Sound playback is tied to the first init since class load rather than to each opening.
        if (!initialized) {
            initialized = true;
            Palette themeAtOpen = Palette.detect();
            if (themeAtOpen.hasDecorations()) {
                ThemeRenderer.playThemeSound(themeAtOpen);
                if (themeAtOpen == Palette.HALLOWEEN) {
                    // The witch sound is not played here: extractRenderState plays it on the first
                    // frame at or after this time, 380 ms after opening.
                    scheduledActionAt = startTime + 380L;
                }
            }
        }
        HudManager.activeLayouts();
        boolean idleLayout = currentSection == HubBase.Section.IDLE;
        // The idle screen uses a larger panel
        panelWidth = idleLayout ? Math.min(width - 10, 820) : Math.min(width - 16, 660);
        panelHeight = idleLayout ? Math.min(height - 10, 470) : Math.min(height - 16, 400);
        // Integer division centres the panel; an odd leftover pixel goes to the right or bottom.
        panelX = (width - panelWidth) / 2;
        panelY = (height - panelHeight) / 2;
        // Below 520 px the panel can no longer host the sidebar and preview side by side:
        // the module list becomes a full-screen overlay instead.
        compact = panelWidth < 520;

        // The widest section or category label sets the sidebar width: a widest label of 80 px
        // gives clamp(116, 104, 140) = 116.
        int maxLabelWidth = 0;
        for (HubBase.Section section : HubBase.Section.values()) {
            maxLabelWidth = Math.max(maxLabelWidth, font.width(section.label));
        }
        for (Module.Category category : Module.Category.values()) {
            maxLabelWidth = Math.max(maxLabelWidth, font.width(category.label));
        }
        sidebarWidth = idleLayout
                ? 26
                : compact ? 92 : Math.clamp(maxLabelWidth + 36, 104, 140);
        // Preview panel: only on the module page outside compact mode
        boolean hasPreview = currentSection == HubBase.Section.MODULES && !compact;
        // Example: panelWidth 660 gives min(190, 165) = 165.
        preferredDetailWidth = hasPreview ? Math.min(190, panelWidth / 4) : 0;
        contentX = panelX + sidebarWidth + 8;
        // Example with panelWidth 660, sidebar 116 and detail 165: 660 − 116 − 16 − 173 = 355 px
        // of content width.
        contentWidth = panelWidth - sidebarWidth - 16 - (preferredDetailWidth > 0 ? preferredDetailWidth + 8 : 0);

        // A new EditBox is made on every init, so the typed query is carried over from the old
        // one.
        String previousQuery = searchBox != null ? searchBox.getValue() : "";
        searchBox = new EditBox(font, contentX, panelY + headerHeight + 6, contentWidth, 16, Component.literal("Rechercher"));
        searchBox.setHint(Component.literal(
                currentSection == HubBase.Section.WIKI ? "Rechercher dans le wiki…"
                        : currentSection == HubBase.Section.FIND ? "Nom de l'objet (ex. : astrallyth, clé, pioche…)"
                        : currentSection == HubBase.Section.TCG
                                ? (currentTcgTab == 2 && !tcgTradeOpen ? "Pseudo d'un joueur…" : "Rechercher une carte…")
                        : currentSection == HubBase.Section.COMMANDS ? "Rechercher une commande…"
                        : "Rechercher un module…"
        ).withStyle(ChatFormatting.DARK_GRAY));
        searchBox.setValue(previousQuery);
        // Any text change jumps the list back to the top, so a shorter filtered list is never
        // shown scrolled past its end.
        searchBox.setResponder(query -> listScroll = 0);
        searchBox.setMaxLength(40);
        // The search bar is only shown on the pages that use it.
        if (currentSection == HubBase.Section.MODULES
                || currentSection == HubBase.Section.WIKI
                || currentSection == HubBase.Section.COMMANDS
                || currentSection == HubBase.Section.FIND
                || (currentSection == HubBase.Section.TCG && (isBannerTab(currentTcgTab) || tcgTradeOpen))) {
            // The box is always created, so searchBox is non-null later, but only these pages add
            // it as a widget that draws and takes input.
            addRenderableWidget(searchBox);
        }
        if (currentSection == HubBase.Section.WIKI) {
            Wiki.load(false);
        }

        // Defaults the selected card to the first registered module; with no modules it stays
        // null.
        if (selectedCardKey == null && !ModuleRegistry.allModules().isEmpty()) {
            selectedCardKey = ModuleRegistry.allModules().get(0).id;
        }
    }

    // ==================== Main rendering ====================

    public void extractBackground(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
        // Semi-transparent overlay instead of blurring the game world
        extractor.fill(0, 0, width, height, 0x88000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float partialTick) {
        // The lists are filled again while this frame draws, so an element that is not drawn this
        // frame cannot be clicked.
        clickAreas.clear();
        rowClickAreas.clear();
        favoriteClickAreas.clear();

        Palette theme = currentTheme();

        // Small opening animation: the panel slides up slightly
        float openProgress = ModuleRegistry.config.animations
                ? Math.min(1f, (System.currentTimeMillis() - startTime) / 160f)
                : 1f;
        // The open animation moves the panel from 10 px down to 0 over 160 ms. It is skipped in
        // menu-tab mode, where the horizontal slide is used instead.
        int slideY = openedFromMenuTab ? 0 : Math.round((1f - openProgress) * 10f);

        // Slide-out of the whole GUI to the right when closing
        long currentTimeMillis = System.currentTimeMillis();
        slideOffset = 0;
        // Menu-tab mode has two phases. When closeStartAt is set, the panel slides out over 220 ms with
        // a cubic ease-in, then onClose runs. Otherwise the panel slides in from
        // the right over 280 ms.
        if (openedFromMenuTab && closeStartAt > 0) {
            // Example: 110 ms into closing, progress 0.5 and eased 0.125; with width 900 and
            // panelX 120 the offset is round(0.125 × 800) = 100 px.
            float progress = Math.min(1f, (currentTimeMillis - closeStartAt) / 220f);
            float eased = progress * progress * progress;
            // At full progress the panel's left edge sits at width + 20, so the panel is
            // completely off the right of the screen.
            slideOffset = Math.round(eased * (width - panelX + 20));
            if (progress >= 1f) {
                // Both flags are cleared before onClose, because onClose may return early and
                // leave the screen open; it then stays in place instead of sliding again.
                closeStartAt = 0;
                openedFromMenuTab = false;
                onClose();
                // The frame that finishes the slide-out draws nothing.
                return;
            }
        } else if (openedFromMenuTab && slideInStartAt > 0 && ModuleRegistry.config.animations) {
            // Slide-in: the panel comes in from the right with an ease-out
            float progress = Math.min(1f, (currentTimeMillis - slideInStartAt) / 280f);
            // Example: halfway through, eased is 1 − 0.5³ = 0.875, so the panel is 12.5% of the
            // distance from its resting place. Unlike the slide-out, this slide is skipped when
            // animations are off.
            float eased = 1f - (1f - progress) * (1f - progress) * (1f - progress); // ease-out
            slideOffset = Math.round((1f - eased) * (width - panelX + 20));
        }

        boolean themed = theme.hasDecorations();
        if (themed) ThemeRenderer.renderBackground(theme, extractor, width, height);
        // Called every frame, with false for any other theme.
        Armistice.updateAmbient(theme == Palette.ARMISTICE);
        // Fires at most once, since the timestamp is reset to 0 before the sound plays.
        if (scheduledActionAt > 0 && System.currentTimeMillis() >= scheduledActionAt) {
            scheduledActionAt = 0;
            HalloweenTheme.playWitchSound();
        }

        // Everything up to popMatrix moves with the slide offsets; inherited widgets, theme panel
        // decorations, the confirm dialog and toasts are drawn after it without slideOffset.
        extractor.pose().pushMatrix();
        extractor.pose().translate(slideOffset, slideY);
        if (openedFromMenuTab) {
            // The close tab is 21×26 px, centred vertically and hanging off the panel's left edge.
            int closeRowY = panelY + panelHeight / 2 - 13;
            // Hover counts only when the panel is at rest, because the mouse coordinates are not
            // shifted by the translation.
            boolean closeHover = slideOffset == 0
                    && mouseX >= panelX - 21 && mouseX < panelX && mouseY >= closeRowY && mouseY < closeRowY + 26;
            WidgetDraw.drawCloseTab(extractor, panelX, closeRowY, closeHover, false);
            if (closeHover) {
                WidgetDraw.drawTooltipLeft(extractor, panelX - 21 - 4, closeRowY + 13, "Fermer");
            }
            // Clicking the tab starts the slide-out; the render code calls onClose when it ends.
            clickAreas.add(new HubBase.ClickArea(panelX - 21, closeRowY, 21, 26, () -> closeStartAt = System.currentTimeMillis()));
        }
        drawPanel(extractor, panelX, panelY, panelWidth, panelHeight, theme.panelColor);
        extractor.outline(panelX, panelY, panelWidth, panelHeight, theme.borderColor);
        extractor.fill(panelX + 1, panelY + 1, panelX + panelWidth - 1, panelY + headerHeight, theme.headerColor);
        extractor.fill(panelX + 1, panelY + headerHeight, panelX + panelWidth - 1, panelY + headerHeight + 1, theme.borderColor);

        drawItem(extractor, Items.NETHERITE_PICKAXE, panelX + 6, panelY + 6);
        drawComponent(extractor, Component.literal("Zalsato QoL").withStyle(ChatFormatting.BOLD), panelX + 26, panelY + 6, theme.titleColor);
        if (themed) ThemeRenderer.renderOverlay(theme, extractor, panelX + 26 + font.width(Component.literal("Zalsato QoL").withStyle(ChatFormatting.BOLD)) + 5, panelY + 5);
        // Marks streamer mode with a red square and label just right of the title.
        if (Filters.isActive()) {
            int sx = panelX + 26 + font.width(Component.literal("Zalsato QoL").withStyle(ChatFormatting.BOLD)) + 6;
            int sy = panelY + 7;
            extractor.fill(sx, sy, sx + 5, sy + 5, 0xFFE03C3C);
            drawText(extractor, "Streamer", sx + 8, sy - 1, 0xFFE07A7A);
        }
        // A hidden RPG page sends the user back to the module list
        if (currentSection == HubBase.Section.RPG && isHidden()) {
            currentSection = HubBase.Section.MODULES;
        }

        // The subtitle is the section label; on the module page it adds the category label, or
        // Favoris when no category is selected.
        drawText(extractor, currentSection.label + (currentSection == HubBase.Section.MODULES ? " · " + (selectedCategory != null ? selectedCategory.label : "Favoris") : ""), panelX + 26, panelY + 16, theme.mutedTextColor);
        int closeX = panelX + panelWidth - 6;
        // Header buttons are laid out from right to left: each step takes the next button's width
        // plus a 4 px gap off the x cursor.
        closeX -= 56;
        drawButton(extractor, closeX, panelY + 5, 52, 18, "Fermer", isInside(mouseX, mouseY, closeX, panelY + 5, 52, 18), false, this::onClose, clickAreas);
        // Donation button: pink, with a gentle pulse.
        String supportLabel = compact ? "\u2764" : "\u2764 Soutenir";
        // Compact layouts show only the heart in a fixed 22 px button.
        int supportWidth = compact ? 22 : font.width(supportLabel) + 14;
        int cursorX = closeX - (supportWidth + 4);
        boolean supportHovered = isInside(mouseX, mouseY, cursorX, panelY + 5, supportWidth, 18);
        // Pulse from the positive half of a sine wave
        float heartbeat = (float) Math.max(0.0, Math.sin(System.currentTimeMillis() / 260.0));
        // With the mix factor capped at 0.5, the pulse reaches at most halfway to the hover pink.
        int supportColor = supportHovered ? 0xFFFF7AB8 : Palette.mix(0xFFE8508F, 0xFFFF7AB8, heartbeat * 0.5f);
        drawPanel(extractor, cursorX, panelY + 5, supportWidth, 18, supportColor);
        extractor.outline(cursorX, panelY + 5, supportWidth, 18, 0xFFFFB0D8);
        extractor.text(font, supportLabel, cursorX + (supportWidth - font.width(supportLabel)) / 2, panelY + 10, 0xFFFFFFFF, true);
        // The link opens only through the confirmation screen, which gets this screen as its
        // parent.
        clickAreas.add(new HubBase.ClickArea(cursorX, panelY + 5, supportWidth, 18, () ->
                ConfirmLinkScreen.confirmLinkNow(this, "https://ko-fi.com/example")));
        if (supportHovered) {
            showTooltip(extractor, Component.literal("Soutenir le projet sur Ko-fi")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)
                    .append(Component.literal("\nLe mod reste gratuit pour tout le monde. Un don ne donne aucun avantage en jeu : c'est juste un merci qui m'aide à continuer.").withStyle(
                            ChatFormatting.GRAY)), mouseX, mouseY);
        }
        cursorX -= 92;
        drawButton(extractor, cursorX, panelY + 5, 88, 18, "Modifier le HUD", isInside(mouseX, mouseY, cursorX, panelY + 5, 88, 18), true, () ->
                minecraft.gui.setScreen(new HudEditorScreen(this)), clickAreas);
        // Profile switcher
        cursorX -= 92;
        String profileLabel = "Profil : " + ModuleRegistry.config.activeProfile;
        // The label is rebuilt each frame, so it shows the new profile right after a cycle.
        drawButton(extractor, cursorX, panelY + 5, 88, 18, profileLabel, isInside(mouseX, mouseY, cursorX, panelY + 5, 88, 18), false, HudManager::cycleProfile, clickAreas);

        // Module settings tabs: the settings button slots into the header for the module shown
        String tabKey = sectionKey(currentSection);
        // Pages that are not tied to a module give a null key and get neither a settings button
        // nor a toggle.
        Module tabModule = tabKey == null ? null : ModuleRegistry.find(tabKey);
        if (tabModule != null) {
            cursorX -= 74;
            boolean settingsOpen = tabKey.equals(sidePanelKey);
            drawButton(extractor, cursorX, panelY + 5, 70, 18, "⚙ Réglages", isInside(mouseX, mouseY, cursorX, panelY + 5, 70, 18), settingsOpen, () -> {
                // The same button opens and closes the side panel, and always resets its scroll.
                sidePanelKey = tabKey.equals(sidePanelKey) ? null : tabKey;
                detailScroll = 0;
            }, clickAreas);
            cursorX -= 28;
            drawToggle(extractor, cursorX + 2, panelY + 9, tabModule.isActive(), "tab:" + tabKey);
            clickAreas.add(new HubBase.ClickArea(cursorX, panelY + 5, 24, 18, () -> {
                ModuleRegistry.setEnabled(tabKey, !tabModule.isActive());
                // isActive is read again after setEnabled, so the sound is chosen from the state
                // after the change.
                playToggleSound(tabModule.isActive());
            }));
        }

        // Sidebar (shared by every page) and content of the current page
        renderSidebar(extractor, mouseX, mouseY);
        // The number of click areas from the header and sidebar, handed to drawDetailPanel.
        int buttonsBaseline = clickAreas.size();
        Module disabled = tabModule != null && !tabModule.isActive() ? tabModule : null;
        boolean settingsOpenFlag = tabModule != null && tabKey.equals(sidePanelKey);
        // While a module's settings panel is open, the TCG, idle, stats and RPG renderers get a
        // far off-screen mouse, so none of their elements show hover under the panel.
        int mx = settingsOpenFlag ? -10000 : mouseX;
        int my = settingsOpenFlag ? -10000 : mouseY;
        // A disabled module replaces its whole page with the notice.
        if (disabled != null) {
            drawDisabledNotice(extractor, mouseX, mouseY, disabled);
        } else
        switch (currentSection) {
            case MODULES -> {
                if (compact && detailOpen) {
                    // Compact width: the list temporarily takes the whole content area
                    drawDetailContent(extractor, mouseX, mouseY, contentX - 4, panelY + headerHeight + 1, contentWidth + 8, panelHeight - headerHeight - 2, true);
                } else {
                    renderCardList(extractor, mouseX, mouseY);
                    // The detail column is flush with the panel's right edge, one pixel inside the
                    // border, below the header.
                    if (!compact) drawDetailContent(extractor, mouseX, mouseY, panelX + panelWidth - preferredDetailWidth - 1, panelY + headerHeight + 1, preferredDetailWidth, panelHeight - headerHeight - 2, false);
                }
            }
            case WIKI -> renderWiki(extractor, mouseX, mouseY);
            case FIND -> renderInventorySearch(extractor, mouseX, mouseY);
            case COMMANDS -> renderCommands(extractor, mouseX, mouseY);
            case TCG -> renderContent(extractor, mx, my);
            case MUSIC -> renderMusic(extractor, mouseX, mouseY);
            case PACKS -> renderTexturePacks(extractor, mouseX, mouseY);
            case IDLE -> renderIdleScreen(extractor, mx, my);
            case GUILD -> renderGuildTab(extractor, mouseX, mouseY);
            case STATS -> renderServerStats(extractor, mx, my);
            case PROGRESS -> renderPrestige(extractor, mouseX, mouseY);
            case RPG -> renderPanel(extractor, mx, my);
            case VOTE -> renderVote(extractor, mouseX, mouseY);
            case NEWS -> renderChangelog(extractor, mouseX, mouseY);
            case FEEDBACK -> renderFeedback(extractor, mouseX, mouseY);
            case SESSIONS -> renderSessions(extractor, mouseX, mouseY);
            case TOPBLOCKS -> renderTopBlocks(extractor, mouseX, mouseY);
            case KEYS -> renderKeybinds(extractor, mouseX, mouseY);
            case SETTINGS -> renderSettings(extractor, mouseX, mouseY);
        }
        // Drawn after the page so the settings panel covers it.
        if (settingsOpenFlag) drawDetailPanel(extractor, mouseX, mouseY, tabModule, buttonsBaseline);
        extractor.pose().popMatrix();
        // Inherited widgets such as the search box are drawn after popMatrix, so they do not
        // follow the slide offsets.
        super.extractRenderState(extractor, mouseX, mouseY, partialTick);
        if (themed) ThemeRenderer.renderPanel(theme, extractor, font, width, height, panelX, panelY + slideY, panelWidth, panelHeight);
        // The dialog and toasts are drawn last so they stay on top of everything else.
        if (confirmMessage != null) drawConfirmDialog(extractor, mouseX, mouseY);
        TcgRenderer.renderToastOverlay(extractor, minecraft, true);
    }

    // ==================== Input handling ====================

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Capturing a key for a binding: Escape cancels, Delete or Backspace unbinds
        if (keyBinding != null) {
            // GLFW key codes: 256 is Escape, 261 Delete, 259 Backspace.
            int key = event.key();
            if (key == 256) {
                keyBinding = null;
            } else {
                keyBinding.setKey(key != 261 && key != 259 ? InputConstants.getKey(event) : InputConstants.UNKNOWN);
                // The mapping lookup is rebuilt and options saved so the new key works and
                // persists; any key press while capturing is consumed.
                KeyMapping.resetMapping();
                minecraft.options.save();
                keyBinding = null;
            }
            return true;
        }
        // Escape closes only the side panel; during a numeric edit it is left for the edit code
        // below, which cancels the edit.
        if (sidePanelKey != null && event.key() == 256 && pendingNumberEdit == null) {
            sidePanelKey = null;
            return true;
        }
        // The hub key closes the hub unless the player is typing in the search box, editing a
        // number or using a market mode.
        if (pendingNumberEdit == null && (searchBox == null || !searchBox.isFocused()) && tcgMarketMode == 0 && KeyBindings.hubKey.matches(event)) {
            onClose();
            return true;
        }
        // Numeric setting being typed: Enter or Tab commits, Escape cancels
        if (pendingNumberEdit != null) {
            int key = event.key();
            // 257 is Enter, 335 keypad Enter and 258 Tab; every other key is consumed too, so the
            // page gets no keys during the edit.
            if (key != 257 && key != 335 && key != 258) {
                if (key == 256) {
                    pendingNumberEdit = null;
                    numberInput = "";
                } else if (key == 259 && !numberInput.isEmpty()) {
                    numberInput = numberInput.substring(0, numberInput.length() - 1);
                }
            } else {
                commitNumberEdit();
            }
            return true;
        }
        // In market modes 1, 2 and 4, Backspace removes the last price digit; other keys go on to
        // the inherited handler.
        if (currentSection == HubBase.Section.TCG && (tcgMarketMode == 1 || tcgMarketMode == 2 || tcgMarketMode == 4) && event.key() == 259) {
            if (!tcgMarketPrice.isEmpty()) {
                tcgMarketPrice = tcgMarketPrice.substring(0, tcgMarketPrice.length() - 1);
            }
            tcgPricePicked = true;
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Only digits are accepted in numeric inputs
        if (pendingNumberEdit != null) {
            int codepoint = event.codepoint();
            // Only ASCII '0' to '9' are kept, up to max(5, digits of the maximum): a maximum of
            // 100000 allows 6 digits, a maximum of 20 allows 5.
            if (codepoint >= 48 && codepoint <= 57 && numberInput.length() < Math.max(5, String.valueOf(pendingNumberEdit.max()).length())) {
                numberInput = numberInput + (char) codepoint;
            }
            return true;
        }
        if (currentSection == HubBase.Section.TCG && (tcgMarketMode == 1 || tcgMarketMode == 2 || tcgMarketMode == 4)) {
            int codepoint = event.codepoint();
            if (codepoint >= 48 && codepoint <= 57 && tcgMarketPrice.length() < 9) {
                // A lone "0" is replaced, so typing 7 after "0" gives "7"; nine digits is at most
                // 999,999,999, which fits in an int.
                tcgMarketPrice = (tcgMarketPrice.equals("0") ? "" : tcgMarketPrice) + (char) codepoint;
                tcgPricePicked = true;
            }
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks during the slide-in are also ignored, since slideOffset is non-zero then too.
        if (slideOffset != 0 || closeStartAt > 0) return true; // ignore clicks during the close slide
        // Set for every left press, even ones consumed below; mouseReleased clears it.
        if (event.button() == 0) leftDown = true;
        // While a confirmation is shown, only left clicks on click areas are handled, and nothing
        // reaches widgets or rows.
        if (confirmMessage != null) {
            if (event.button() != 0) return true;
            // Walking from the last area to the first makes the area drawn most recently, on top,
            // win.
            for (int i = clickAreas.size() - 1; i >= 0; i--) {
                if (clickAreas.get(i).contains(event.x(), event.y())) {
                    clickAreas.get(i).run().run();
                    saveAll();
                    break;
                }
            }
            return true;
        }
        // A click anywhere first commits a pending numeric edit, then is handled as usual.
        if (pendingNumberEdit != null) commitNumberEdit();
        // Widgets such as the search box get the click before any click area.
        if (super.mouseClicked(event, doubleClick)) return true;
        // The right button only toggles favourites; any other non-left button is ignored.
        if (event.button() == 1) {
            for (int i = favoriteClickAreas.size() - 1; i >= 0; i--) {
                if (favoriteClickAreas.get(i).contains(event.x(), event.y())) {
                    favoriteClickAreas.get(i).run().run();
                    saveAll();
                    return true;
                }
            }
            return false;
        }
        if (event.button() != 0) return false;
        double mouseX = event.x(), mouseY = event.y();
        // Row areas are checked before general click areas, so a row wins where they overlap.
        for (int i = rowClickAreas.size() - 1; i >= 0; i--) {
            if (rowClickAreas.get(i).contains(mouseX, mouseY)) {
                rowClickAreas.get(i).run().run();
                saveAll();
                return true;
            }
        }
        for (int i = clickAreas.size() - 1; i >= 0; i--) {
            if (clickAreas.get(i).contains(mouseX, mouseY)) {
                clickAreas.get(i).run().run();
                saveAll();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // While a slider is held, only the horizontal position matters.
        if (sliderDrag != null) {
            dragSliderTo(event.x());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0) leftDown = false;
        if (sliderDrag != null) {
            sliderDrag = null;
            // Settings are saved once on release instead of on every drag step.
            saveAll();
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // One notch up (scrollY = 1) gives −24 px; the result is clamped at each use to 0 through
        // the matching maximum.
        int delta = (int) Math.round(-scrollY * 24);
        // Full-screen TCG table: each hand has its own scroll.
        if (currentSection == HubBase.Section.TCG && tcgTradeOpen && tcgTradeRequest != null) {
            // The table is split at tradeDividerX: the left side scrolls hand 0, the right side hand
            // 1.
            int side = mouseX < tradeDividerX ? 0 : 1;
            tcgScroll[side] = Math.clamp(tcgScroll[side] + delta, 0, tcgMaxScroll[side]);
            return true;
        }
        // Over the detail column with the current page's settings panel open, the settings panel
        // scrolls.
        if (sidePanelKey != null && sidePanelKey.equals(sectionKey(currentSection)) && mouseX >= detailX && mouseX < detailX + detailWidth) {
            detailScroll = Math.clamp(detailScroll + delta, 0, maxDetailScroll);
        } else if (currentSection == HubBase.Section.MODULES
                && (compact ? detailOpen : mouseX >= detailX && mouseX < detailX + detailWidth)) {
            detailScroll = Math.clamp(detailScroll + delta, 0, maxDetailScroll);
        } else {
            listScroll = Math.clamp(listScroll + delta, 0, maxListScroll);
        }
        // Scrolls are always consumed, even when the clamp leaves the value unchanged.
        return true;
    }

    @Override
    public void onClose() {
        // Each call undoes one layer: the side panel is always cleared, then at most one of the
        // dialog or TCG states below; the window closes only when none is left.
        sidePanelKey = null;
        if (confirmMessage != null) {
            confirmMessage = null;
            confirmAction = null;
            return;
        }
        if (currentSection == HubBase.Section.TCG && tcgSelectedCard != null) {
            tcgSelectedCard = null;
            return;
        }
        if (currentSection == HubBase.Section.TCG && tcgMarketMode != 0) {
            tcgMarketMode = 0;
            return;
        }
        if (currentSection == HubBase.Section.TCG && tcgPulls != null) {
            tcgPulls = null;
            return;
        }
        // Escape leaves the table before closing the window; a second press closes it.
        if (currentSection == HubBase.Section.TCG && tcgDuel != null) {
            clearDuel();
            return;
        }
        if (currentSection == HubBase.Section.TCG && tcgMiracleResult != null) {
            // The match is cleared only when tcgHoverIndex is 0 or more; otherwise the press is
            // consumed and the screen stays open.
            if (tcgHoverIndex >= 0) tcgMiracleResult = null;
            return;
        }
        if (currentSection == HubBase.Section.TCG && tcgTradeOpen) {
            closeTrade();
            return;
        }
        // The hub key, the close buttons and the end of the slide-out all come through here, so
        // each real close saves.
        saveAll();
        minecraft.gui.setScreen(parentScreen);
    }

    /**
     * Returning false leaves the game running behind the hub.
     */
    public boolean isPauseScreen() {
        return false;
    }
}
