/*
 * Runs the client side of the chat module. At startup it registers a reply key, a HUD element,
 * Fabric message hooks, tab drawing and clicks on the chat screen, a per-tick handler and the
 * /mchat command tree. Each incoming system message passes first through allowIncoming, which
 * decides whether it is shown, routes whispers to groupChat, guild handling or chatManager, and
 * plays sounds. It then passes through decorate, which adds the highlight and badges and caches
 * its output so tabsOf can classify that line from its text as received. Commands park a screen in
 * pendingScreen, and onTick opens it on the next tick. The three managers share the one
 * chatConfig, which is saved when the client stops and by several commands.
 */
package fr.zalsato.qol;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import fr.zalsato.qol.chat.ChatConfig;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Module Chat & MP : fenêtres de MP, groupes, guilde, amis, alertes et joueurs ignorés.
 */
public class ChatGroups implements ClientModInitializer {
    /**
     * Namespace of the key-mapping category and of the HUD element identifier registered in
     * onInitializeClient.
     */
    public static final String MOD_ID = "zalsato_chat";

    /** Dans cet ordre : les deux gestionnaires partagent cette config, qui ne change plus ensuite. */
    public static final ChatConfig chatConfig = ChatConfig.load();
    public static final GroupChatManager groupChat = new GroupChatManager(chatConfig);
    public static final ChatManager chatManager = new ChatManager(chatConfig);
    /**
     * Private: only this class feeds it chat lines and guild-screen scans, and uses it for
     * whispers that start with SHORT_TAG and for /mchat guilde.
     */
    private static final GuildTracker guild = new GuildTracker(chatConfig);

    /**
     * Set in onInitializeClient; onTick reads it, and onTick is itself registered there, so it is
     * never null when read.
     */
    private static KeyMapping replyKey;
    /** Écran demandé par une commande, ouvert au tick suivant (l'écran du chat se ferme d'abord). */
    private static Screen pendingScreen;
    /** Onglets au-dessus du chat ouvert, dans l'ordre de ChatParser.MessageCategory. */
    private static final String[] TAB_NAMES = {"Tout", "Mentions", "Joueurs", "Privé", "Guilde", "Annonces", "Serveur"};
    /** Onglet choisi : le chat ne montre que ses lignes (Tout : toutes). */
    public static ChatParser.MessageCategory tab = ChatParser.MessageCategory.TOUT;
    /** Dernier message passé par decorate, et son texte reçu (sans les badges). */
    private static Component decorated;
    /**
     * Holds the text after stripMarkers, before any badge or highlight is added, so tabsOf
     * classifies the line as it arrived.
     */
    private static String decoratedText;

    @Override
    public void onInitializeClient() {
        // All key mappings of the module are grouped under the category MOD_ID:main.
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "main"));
        // R comme l'annonce l'aide du module ; key.zalsato_qol.rpg_here a la même touche par défaut.
        replyKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.zalsato_chat.reply", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, category));
        // Added last, so ChatHud is drawn after the HUD elements registered before it.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath(MOD_ID, "windows"), new ChatHud());

        // Action-bar (overlay) messages are let through untouched; game messages carry no profile,
        // so the sender is parsed from the text.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> overlay || allowIncoming(message.getString(), null));
        // For player chat, the sender's profile name is passed when present, and allowIncoming
        // prefers it to parsing the text.
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signed, sender, params, time) ->
                allowIncoming(message.getString(), sender != null ? sender.name() : null));
        // Only game messages are decorated; player chat and overlays come out unchanged.
        ClientReceiveMessageEvents.MODIFY_GAME.register((message, overlay) -> overlay ? message : decorate(message));
        // Outgoing chat and commands are rewritten by Presence; on the receiving side stripMarkers
        // removes Presence's markers before any parsing.
        ClientSendMessageEvents.MODIFY_CHAT.register(Presence::tagOutgoing);
        ClientSendMessageEvents.MODIFY_COMMAND.register(Presence::tagWhisper);

        // Per-screen events belong to one screen instance, so the listeners are attached again
        // each time a ChatScreen is initialised.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!(screen instanceof ChatScreen)) return;
            ScreenEvents.afterExtract(screen).register((s, g, mx, my, delta) -> {
                // The same chatTabs method draws when given graphics and only hit-tests when given
                // null.
                if (ModuleRegistry.isEnabled("chat")) chatTabs(s, g, mx, my);
            });
            ScreenMouseEvents.allowMouseClick(screen).register((s, e) -> {
                // Only the left button (0) is tested; with the module off, hit stays -1 and the
                // click goes through.
                int hit = ModuleRegistry.isEnabled("chat") && e.button() == 0 ? chatTabs(s, null, e.x(), e.y()) : -1;
                // The tab index equals the position in TAB_NAMES, which must follow
                // MessageCategory's declaration order: clicking "Privé" (index 3) selects
                // values()[3].
                if (hit >= 0) tab = ChatParser.MessageCategory.values()[hit];
                // Returning false consumes the click, so the chat screen does not also act on a
                // tab click; misses return true.
                return hit < 0;
            });
        });
        ClientTickEvents.END_CLIENT_TICK.register(ChatGroups::onTick);
        // Friend tracking starts again from scratch on each server join.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> FriendTracker.reset());
        // Saved once on shutdown, which also persists config changes made elsewhere without their
        // own save.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> chatConfig.save());
        registerCommands();
    }

    private static void onTick(Minecraft client) {
        // The command queue is ticked even when the chat module is off.
        CommandQueue.tick(client);
        if (pendingScreen != null) {
            // Opened here, not inside the command, then cleared so it opens only once.
            client.gui.setScreen(pendingScreen);
            pendingScreen = null;
        }
        boolean on = ModuleRegistry.isEnabled("chat");
        // Presses are drained every tick, even when they are ignored, so none pile up and fire
        // later when the module or the screen state changes.
        while (replyKey.consumeClick()) {
            // Opens the window of the last conversation that received a message, which may be null
            // if none has arrived yet.
            if (on && client.gui.screen() == null) client.gui.setScreen(new PrivateMessagesScreen(chatManager.lastConversation()));
        }
        // Everything below runs only while the chat module is enabled.
        if (!on) return;
        groupChat.tick();
        FriendTracker.tick(client);
        guild.scanGuildScreen(client);
        chatManager.tick(client);
    }

    /** Texte sans les marqueurs invisibles de présence. */
    private static String stripMarkers(String raw) {
        // Read once into a local; a null or empty extra marker is skipped, and only the base
        // marker is removed.
        String extra = Presence.extraMarker;
        String text = raw.replace(Presence.baseMarker, "");
        return extra != null && !extra.isEmpty() ? text.replace(extra, "") : text;
    }

    private static boolean isSelf(String name) {
        Minecraft mc = Minecraft.getInstance();
        // False when not in a world; names compare case-insensitively.
        return mc.player != null && name.equalsIgnoreCase(mc.player.getPlainTextName());
    }

    private static boolean isIgnored(String name) {
        // Case-insensitive lookup in the saved ignore list.
        return FriendTracker.containsIgnoreCase(chatConfig.ignored, name);
    }

    /**
     * Message reçu : présence, guilde, MP vers les fenêtres (paquets de groupe compris),
     * joueurs ignorés, sons de mention et de mots surveillés. false = message caché.
     */
    private static boolean allowIncoming(String raw, String profileName) {
        // With the module off, every message is shown and no marker, guild or sound handling takes
        // place.
        if (!ModuleRegistry.isEnabled("chat")) return true;
        Minecraft mc = Minecraft.getInstance();
        // Presence reads its marker from the raw text before it is stripped for parsing.
        Presence.handleIncomingMarker(raw);
        String text = stripMarkers(raw);
        guild.onChatMessage(text);
        ChatParser.MessageCategory category = ChatParser.classify(text);
        if (category == ChatParser.MessageCategory.PRIVE) {
            ChatParser.Whisper w = ChatParser.parseWhisper(text);
            // Only other players' whispers are hidden when ignored; our own outgoing echo is
            // always processed.
            if (!w.fromMe() && isIgnored(w.otherPlayer())) return false;
            // Group packets carried by whispers are consumed by groupChat and never shown.
            if (groupChat.onChatMessage(mc, w)) return false;
            // Message de guilde reçu par MP (« [G] ») : affiché comme tel, sans fenêtre de MP ; notre écho est caché.
            if (w.text().startsWith(GuildTracker.SHORT_TAG) && (w.fromMe() || guild.isMember(w.otherPlayer()))) {
                // Only the other member's line is posted again, as a guild message with SHORT_TAG
                // cut off; our own echo is only hidden.
                if (!w.fromMe()) mc.gui.hud.getChat().addClientSystemMessage(GuildTracker.buildGuildMessage(
                        w.otherPlayer(), w.text().substring(GuildTracker.SHORT_TAG.length()), false));
                return false;
            }
            chatManager.handleWhisper(mc, w);
            // The whisper is always recorded in its window; the chat line itself shows only if
            // mpInChat is set and streamer mode does not restrict "chat".
            return chatConfig.mpInChat && !Filters.isRestricted("chat");
        }
        // Not a whisper: the profile name wins over the sender parsed from the text, which may be
        // null for server lines.
        String sender = profileName != null ? profileName : ChatParser.extractSender(text);
        if (sender != null && isIgnored(sender)) return false;
        // Parsed as mc.player == null || (sender != null && isSelf(sender)): outside a world, or
        // for our own lines, the message is shown with no sound.
        if (mc.player == null || sender != null && isSelf(sender)) return true;
        String body = ChatParser.extractMessage(text);
        // The mention test uses only the extracted body and only player or guild categories.
        boolean mention = chatConfig.mentionSound && mentions(body, category);
        if (mention) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0f));
        } else if (chatConfig.keywordSound) {
            String nrm = ChatParser.normalize(text);
            for (String word : chatConfig.keywords) {
                if (ChatParser.containsWord(nrm, word)) {
                    mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING, 1.5f));
                    break;
                }
            }
        }
        return true;
    }

    /** Annonce de rare mise en avant, badge ◈ devant les joueurs qui ont le mod. */
    private static Component decorate(Component message) {
        // With the module off, the message is returned unchanged and nothing is cached.
        if (!ModuleRegistry.isEnabled("chat")) return message;
        String text = stripMarkers(message.getString());
        String nrm = ChatParser.normalize(text);
        Component out = message;
        // Highlighted only when it is a mining announcement and the normalized text contains at
        // least one configured rare word as a word; the original gets a bold copy with a gold "✦ "
        // in front.
        if (chatConfig.highlightAnnouncements && ChatParser.isMiningAnnouncement(nrm)
                && chatConfig.rareWords.stream().anyMatch(w -> ChatParser.containsWord(nrm, w))) {
            out = Component.literal("✦ ").withStyle(ChatFormatting.GOLD).append(message.copy().withStyle(ChatFormatting.BOLD));
        }
        ChatParser.Whisper w = ChatParser.parseWhisper(text);
        // For a whisper, the badge goes to the other player, or to nobody when we sent it;
        // otherwise the sender is parsed from the line.
        String sender = w != null ? (w.fromMe() ? null : w.otherPlayer()) : ChatParser.extractSender(text);
        // The personal badge is added only for other players that groupChat reports as mod users.
        if (chatConfig.modBadge && sender != null && !isSelf(sender) && groupChat.isModUser(sender)) {
            out = Presence.withPersonalBadge(out, sender);
        }
        // The rank badge is put in front last, so it comes before any personal badge or highlight;
        // safeLookup gives null for a null sender.
        Component badge = IdleOnline.safeLookup(sender);
        if (badge != null) out = Component.empty().append(badge).append(out);
        // Cached for tabsOf, which compares by reference to recognise this exact component when it
        // reaches the chat.
        decorated = out;
        decoratedText = text;
        return out;
    }

    /** Ligne de joueur ou de guilde qui contient notre pseudo : son de mention, onglet Mentions. */
    private static boolean mentions(String body, ChatParser.MessageCategory category) {
        Minecraft mc = Minecraft.getInstance();
        // Requires a player in the world, a non-null body and a player or guild category; the name
        // must appear as a whole word in the normalized body.
        return mc.player != null && body != null
                && (category == ChatParser.MessageCategory.JOUEURS || category == ChatParser.MessageCategory.GUILDE)
                && ChatParser.containsWord(ChatParser.normalize(body), mc.player.getPlainTextName());
    }

    /** Onglets d'une ligne ajoutée au chat : sa catégorie (du texte reçu, avant les badges), et Mentions. */
    public static Set<ChatParser.MessageCategory> tabsOf(Component line) {
        // When the line is the very component decorate returned, the cached text before decoration
        // is used, so a "✦ " or badge prefix cannot change the category.
        String text = stripMarkers(line == decorated ? decoratedText : line.getString());
        ChatParser.MessageCategory category = ChatParser.classify(text);
        String sender = ChatParser.extractSender(text);
        // Our own lines never get Mentions; a mention adds MENTIONS next to the line's own
        // category.
        return (sender == null || !isSelf(sender)) && mentions(ChatParser.extractMessage(text), category)
                ? EnumSet.of(category, ChatParser.MessageCategory.MENTIONS) : EnumSet.of(category);
    }

    /** Dessine les onglets du chat (g non null) et rend celui sous (mx, my), ou -1 ; à tabX/tabY s'ils sont placés, sinon au-dessus du chat. */
    private static int chatTabs(Screen screen, GuiGraphicsExtractor g, double mx, double my) {
        Minecraft mc = Minecraft.getInstance();
        // A negative tabX or tabY means unset: x then defaults to 2, and y sits above the chat,
        // e.g. screen height 240 and chat height 90 give y = 240 - 54 - 90 = 96.
        int x = chatConfig.tabX >= 0 ? chatConfig.tabX : 2, hit = -1;
        int y = chatConfig.tabY >= 0 ? chatConfig.tabY : screen.height - 54 - mc.gui.hud.getChat().getHeight();
        for (int i = 0; i < TAB_NAMES.length; i++) {
            // Each tab is its label width plus 8: the label is drawn 4 px in from each side.
            int w = mc.font.width(TAB_NAMES[i]) + 8;
            // Tabs are 12 px tall and spaced by w + 2, so at most one tab can match the point.
            if (mx >= x && mx < x + w && my >= y && my < y + 12) hit = i;
            if (g != null) {
                UiHelper.drawTab(g, x, y, w, 12, i == tab.ordinal());
                // The selected tab has white text, the others grey.
                g.text(mc.font, TAB_NAMES[i], x + 4, y + 2, i == tab.ordinal() ? 0xFFFFFFFF : 0xFFA0A0A0, false);
            }
            x += w + 2;
        }
        return hit;
    }

    private static int reply(CommandContext<FabricClientCommandSource> ctx, String text) {
        ctx.getSource().sendFeedback(GuildTracker.buildChatMessage(text));
        // Brigadier treats 1 as success, so usage and error replies still count as executed.
        return 1;
    }

    /** Pseudo de l'argument, ou null (avec un message) s'il est invalide. */
    private static String playerArg(CommandContext<FabricClientCommandSource> ctx) {
        // The greedy argument takes the rest of the line, so the name is stripped and then checked
        // by GroupChatManager.isValidName.
        String name = StringArgumentType.getString(ctx, "pseudo").strip();
        if (GroupChatManager.isValidName(name)) return name;
        reply(ctx, "Pseudo invalide : " + name);
        return null;
    }

    private static void registerCommands() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(
                ClientCommands.literal("mchat")
                        .executes(ctx -> reply(ctx, "/mchat mp <pseudo> · /mchat chercher <texte> · /mchat nepasderanger · "
                                + "/mchat alerte ajouter <mot> · /mchat ami <pseudo> · /mchat ignorer <pseudo> · /mchat guilde <message>"))
                        .then(ClientCommands.literal("mp")
                                .executes(ctx -> reply(ctx, "Usage : /mchat mp <pseudo>"))
                                .then(ClientCommands.argument("pseudo", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            String name = playerArg(ctx);
                                            // Parked for onTick instead of opened here; see
                                            // pendingScreen.
                                            if (name != null) pendingScreen = new PrivateMessagesScreen(name);
                                            // 0 tells Brigadier the command did nothing when the
                                            // name was invalid.
                                            return name != null ? 1 : 0;
                                        })))
                        .then(ClientCommands.literal("chercher")
                                .executes(ctx -> reply(ctx, "Usage : /mchat chercher <texte>"))
                                .then(ClientCommands.argument("texte", StringArgumentType.greedyString())
                                        .executes(ctx -> search(ctx, StringArgumentType.getString(ctx, "texte")))))
                        .then(ClientCommands.literal("nepasderanger")
                                .executes(ctx -> {
                                    // The toggle is saved at once, so it survives a crash before
                                    // shutdown.
                                    chatConfig.dnd = !chatConfig.dnd;
                                    chatConfig.save();
                                    return reply(ctx, "Ne pas déranger " + (chatConfig.dnd ? "activé." : "coupé."));
                                }))
                        .then(ClientCommands.literal("alerte")
                                .executes(ctx -> reply(ctx, "Usage : /mchat alerte ajouter <mot>"))
                                .then(ClientCommands.literal("ajouter")
                                        .executes(ctx -> reply(ctx, "Usage : /mchat alerte ajouter <mot>"))
                                        .then(ClientCommands.argument("mot", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    String word = StringArgumentType.getString(ctx, "mot").strip();
                                                    // A word already present in any letter case is
                                                    // rejected.
                                                    if (FriendTracker.containsIgnoreCase(chatConfig.keywords, word)) {
                                                        return reply(ctx, "« " + word + " » est déjà surveillé.");
                                                    }
                                                    // Stored as typed (stripped) and saved immediately.
                                                    chatConfig.keywords.add(word);
                                                    chatConfig.save();
                                                    return reply(ctx, "Alerte ajoutée : « " + word + " ».");
                                                }))))
                        .then(ClientCommands.literal("ami")
                                .executes(ctx -> reply(ctx, "Usage : /mchat ami <pseudo>"))
                                .then(ClientCommands.argument("pseudo", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            String name = playerArg(ctx);
                                            // The friend toggle and its feedback text come from
                                            // FriendTracker.
                                            return name == null ? 0 : reply(ctx, FriendTracker.toggleFriendWithMessage(name));
                                        })))
                        .then(ClientCommands.literal("ignorer")
                                .executes(ctx -> reply(ctx, "Usage : /mchat ignorer <pseudo>"))
                                .then(ClientCommands.argument("pseudo", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            String name = playerArg(ctx);
                                            if (name == null) return 0;
                                            // Acts as a toggle: an ignored name is removed in
                                            // every letter case, otherwise it is added as typed.
                                            if (isIgnored(name)) {
                                                chatConfig.ignored.removeIf(n -> n.equalsIgnoreCase(name));
                                                chatConfig.save();
                                                return reply(ctx, name + " n'est plus ignoré.");
                                            }
                                            chatConfig.ignored.add(name);
                                            chatConfig.save();
                                            return reply(ctx, name + " est ignoré : ses messages sont cachés (de ton côté).");
                                        })))
                        .then(ClientCommands.literal("guilde")
                                .executes(ctx -> reply(ctx, "Usage : /mchat guilde <message>"))
                                .then(ClientCommands.argument("message", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            String error = guild.sendGuildMessage(Minecraft.getInstance(),
                                                    StringArgumentType.getString(ctx, "message"));
                                            // A null error means the message was sent and no
                                            // feedback is printed.
                                            return error == null ? 1 : reply(ctx, error);
                                        })))));
    }

    /** Cherche un texte dans l'historique des conversations ; affiche les 10 derniers résultats. */
    private static int search(CommandContext<FabricClientCommandSource> ctx, String query) {
        // The query and each stored line are normalized the same way, so the match ignores
        // whatever normalize removes; a query empty after that gets the usage text.
        String q = ChatParser.normalize(query);
        if (q.isEmpty()) return reply(ctx, "Usage : /mchat chercher <texte>");
        List<Component> hits = new ArrayList<>();
        // Lines within a conversation are in stored order, and conversations follow the history
        // map's order, so "last 10" means the last ten collected in that order.
        for (Map.Entry<String, List<ChatConfig.Line>> e : chatConfig.history.entrySet()) {
            String title = chatManager.getTitle(e.getKey());
            for (ChatConfig.Line l : e.getValue()) {
                if (l.text == null || !ChatParser.normalize(l.text).contains(q)) continue;
                // Speaker label: "Toi" for our lines, "•" for system lines (sender "*"), the
                // stored sender, or else the conversation title.
                String who = l.fromMe ? "Toi" : "*".equals(l.from) ? "•" : l.from != null ? l.from : title;
                hits.add(Component.literal(title + " · ").withStyle(ChatFormatting.LIGHT_PURPLE)
                        .append(Component.literal(who + " : ").withStyle(ChatFormatting.GOLD))
                        .append(Component.literal(l.text).withStyle(ChatFormatting.WHITE)));
            }
        }
        // The header gives the full hit count even when only ten lines follow.
        reply(ctx, hits.isEmpty() ? "Aucun message avec « " + query.strip() + " »."
                : hits.size() + " message(s) avec « " + query.strip() + " »" + (hits.size() > 10 ? " (10 derniers) :" : " :"));
        // Only the tail is printed: 14 hits print indices 4 to 13.
        for (Component hit : hits.subList(Math.max(0, hits.size() - 10), hits.size())) ctx.getSource().sendFeedback(hit);
        return 1;
    }
}
