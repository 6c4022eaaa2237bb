// Stand-in client's console (not the real game code): starts the mod in the stand-in client, then plays console lines:
// the player's part (keys, clicks, typing, chat, commands) and the server's part (messages, menus, blocks, tab list, API answers).
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.BossEvent;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.animal.feline.CatVariant;
import net.minecraft.world.entity.animal.wolf.WolfVariant;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

public final class Console {
	private final Minecraft mc = Minecraft.getInstance();
	private final FabricClientCommandSource source = new FabricClientCommandSource() {
		@Override
		public Minecraft getClient() { return mc; }

		@Override
		public void sendFeedback(Component message) { mc.gui.hud.getChat().addMessage(message); }
	};
	private CommandDispatcher<FabricClientCommandSource> commands;
	private Map<String, Integer> glfwKeys;
	private SubmitNodeCollector lastFrame;
	private int containerId;
	private String lastError;

	private static final UUID BOSS_BAR = new UUID(0L, 1L);

	private Console() {}

	/** Called by Main through the game class loader. */
	public static void run(Reader lines) throws IOException {
		new Console().start(new BufferedReader(lines));
	}

	private void start(BufferedReader lines) throws IOException {
		String api = System.getProperty("zalsato_qol.api"), wiki = System.getProperty("zalsato_qol.wiki");
		String feedback = System.getProperty("zalsato_qol.feedback");
		String discord = System.getProperty("zalsato_qol.discord");
		boolean withDiscord = discord != null && !discord.equals("false");
		try {
			System.setProperty("zalsato_qol.api", StandInBackend.start());
			// the server wiki's site is served by the same stand-in (path /wiki/site), never the outside address
			if (wiki == null) System.setProperty("zalsato_qol.wiki", System.getProperty("zalsato_qol.api") + "/wiki/site");
			// and so is the feedback form's POST (path /feedback)
			if (feedback == null) System.setProperty("zalsato_qol.feedback", System.getProperty("zalsato_qol.api") + "/feedback");
			if (withDiscord) StandInDiscord.start();
			loadLanguage("fr_fr");
			ClientPacketListener.clientCommands = this::runClientCommand;
			startMods();
			// the options (options.txt) once the mods' key mappings are there, then the first load of the selected packs
			mc.options.load(mc.getResourcePackRepository());
			mc.reloadResourcePacks();
			for (ClientLifecycleEvents.ClientStarted l : ClientLifecycleEvents.CLIENT_STARTED.listeners()) safely(() -> l.onClientStarted(mc));
			safely(() -> mc.gui.setScreen(new TitleScreen()));
			for (String line; (line = lines.readLine()) != null; ) {
				line = line.strip();
				if (line.isEmpty() || line.startsWith("#")) continue;
				say("> " + line);
				if (line.equals("quit")) break;
				String text = line;
				boolean[] tick = {true};
				safely(() -> tick[0] = play(text));
				if (tick[0]) step();
			}
			for (ClientLifecycleEvents.ClientStopping l : ClientLifecycleEvents.CLIENT_STOPPING.listeners()) safely(() -> l.onClientStopping(mc));
			if (mc.player != null) safely(this::disconnect);
		} finally {
			StandInBackend.stop();
			if (withDiscord) StandInDiscord.stop();
			if (wiki == null) System.clearProperty("zalsato_qol.wiki");
			if (feedback == null) System.clearProperty("zalsato_qol.feedback");
			if (api == null) System.clearProperty("zalsato_qol.api");
			else System.setProperty("zalsato_qol.api", api);
		}
	}

	/** Runs one console line; false when no tick should follow it. */
	private boolean play(String line) throws Exception {
		if (line.startsWith("/")) {
			command(line.substring(1));
			return true;
		}
		int space = line.indexOf(' ');
		String word = space < 0 ? line : line.substring(0, space);
		String rest = space < 0 ? "" : line.substring(space + 1).strip();
		String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
		switch (word) {
			case "connect" -> connect(rest.isEmpty() ? "localhost" : rest);
			case "disconnect" -> disconnect();
			case "chat" -> chat(rest);
			case "server" -> { if (inGame()) gameMessage(styled(rest), false); }
			case "actionbar" -> { if (inGame()) gameMessage(styled(rest), true); }
			case "title" -> { if (inGame()) mc.gui.hud.setTitle(styled(rest)); }
			case "key" -> key(rest);
			case "click" -> click(args);
			case "drag" -> drag(args);
			case "scroll" -> scroll(args);
			case "type" -> rest.codePoints().forEach(c -> mc.keyboardHandler.charTyped(0L, new CharacterEvent(c, 0)));
			case "item" -> { if (inGame()) mc.player.getInventory().setItem(Integer.parseInt(args[0]), stack(rest.split("\\s+", 2)[1])); }
			case "menu" -> menu(rest);
			case "slot" -> slot(rest);
			case "break" -> breakBlock(args);
			case "look" -> { if (inGame()) look(pos(args)); }
			case "place" -> { if (inGame()) mc.level.setBlock(pos(args), state(args[3]), 3); }
			case "tp" -> { if (inGame()) moveTo(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2])); }
			case "dimension" -> { if (inGame()) dimension(rest); }
			case "entity" -> { if (inGame()) entity(rest.split("\\s+", 5)); }
			case "bossbar" -> { if (inGame()) bossBar(rest); }
			case "world" -> {
				printWorld();
				return false;
			}
			case "hold" -> hold(rest);
			case "light" -> say("[lumière] " + rest + " " + Blocks.byId(Identifier.parse(rest)).defaultBlockState().getLightEmission());
			case "fov" -> {
				say("[fov] " + mc.gameRenderer.fov());
				return false;
			}
			case "particles" -> {
				if (inGame()) say("[particules] " + mc.level.blockEffects.size());
				if (inGame()) mc.level.blockEffects.clear();
				return false;
			}
			case "tab" -> tab(args);
			case "api" -> {
				String[] parts = rest.split("\\s+", 3);
				StandInBackend.queue(parts[0], Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "");
				say("[api] en file : " + parts[0] + " -> " + parts[1]);
			}
			case "tick" -> {
				for (int i = args.length > 0 ? Integer.parseInt(args[0]) : 1; i > 0; i--) step();
				return false;
			}
			case "wait" -> {
				Thread.sleep(Math.min(Long.parseLong(args[0]), 60_000L));
				return true;
			}
			case "screen" -> {
				printScreen();
				return false;
			}
			case "hud" -> {
				printHud();
				return false;
			}
			case "files" -> {
				files();
				return false;
			}
			default -> {
				say("[console] ligne inconnue : " + line);
				return false;
			}
		}
		return true;
	}

	// ---- start ----

	/** The language files assets/<namespace>/lang/<code>.json found in class path folders. */
	private void loadLanguage(String code) throws IOException {
		Map<String, String> texts = new HashMap<>();
		for (URL url : Collections.list(Console.class.getClassLoader().getResources("assets"))) {
			if (!url.getProtocol().equals("file")) continue;
			try (Stream<Path> namespaces = Files.list(Path.of(url.toURI()))) {
				for (Path file : namespaces.map(ns -> ns.resolve("lang/" + code + ".json")).filter(Files::isRegularFile).toList()) {
					for (Map.Entry<String, JsonElement> e : JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet()) {
						texts.put(e.getKey(), e.getValue().getAsString());
					}
				}
			} catch (java.net.URISyntaxException e) {
				throw new IOException(e);
			}
		}
		net.minecraft.client.resources.language.I18n.setLanguage(texts);
		mc.getLanguageManager().setSelected(code);
	}

	/** Calls the "client" entrypoints named by each fabric.mod.json, as the mod loader does. */
	private void startMods() throws IOException {
		ClassLoader loader = Console.class.getClassLoader();
		for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
			JsonObject json;
			try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
				json = JsonParser.parseReader(reader).getAsJsonObject();
			}
			JsonObject entrypoints = json.getAsJsonObject("entrypoints");
			if (entrypoints == null || !entrypoints.has("client")) continue;
			for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
				String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
				safely(() -> ((ClientModInitializer) Class.forName(name, true, loader).getDeclaredConstructor().newInstance()).onInitializeClient());
			}
		}
	}

	// ---- the client's frame ----

	/** One client tick, then one frame (world, HUD, screen) drawn into nothing, as the game draws between ticks. */
	private void step() {
		safely(mc::tick);
		safely(() -> {
			if (mc.level != null) lastFrame = mc.gameRenderer.renderLevel();
		});
		safely(() -> {
			if (mc.level != null && !mc.gui.hud.isHidden()) HudElementRegistry.extractAll(frame(), mc.getDeltaTracker());
		});
		safely(() -> mc.gui.extractScreen(frame(), (int) mc.mouseHandler.xpos(), (int) mc.mouseHandler.ypos()));
	}

	private GuiGraphicsExtractor frame() {
		return new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
	}

	private void printScreen() {
		Screen screen = mc.gui.screen();
		if (screen == null) {
			say("[écran] aucun");
			return;
		}
		GuiGraphicsExtractor g = frame();
		mc.gui.extractScreen(g, (int) mc.mouseHandler.xpos(), (int) mc.mouseHandler.ypos());
		say("[écran] " + screen.getClass().getSimpleName() + " « " + screen.getTitle().getString() + " »");
		print(g);
	}

	/** The last world frame: the dimension, the entities drawn, then what the mod submitted (models, outlines, name tags). */
	private void printWorld() {
		if (!inGame()) return;
		say("[monde] " + mc.level.dimension().identifier());
		for (Entity e : mc.gameRenderer.renderedEntities) say("  entité " + e.getType() + (e.getCustomName() == null ? "" : " « " + e.getCustomName().getString() + " »") + " " + e.position());
		if (lastFrame != null) for (String line : lastFrame.submitted) say("  " + line);
	}

	private void printHud() {
		if (mc.level == null || mc.gui.hud.isHidden()) {
			say(mc.level == null ? "[HUD] aucun (pas en jeu)" : "[HUD] masqué");
			return;
		}
		GuiGraphicsExtractor g = frame();
		HudElementRegistry.extractAll(g, mc.getDeltaTracker());
		say("[HUD]");
		print(g);
	}

	/** The texts, items and tooltips drawn inside the window, top to bottom then left to right, with their position. */
	private void print(GuiGraphicsExtractor g) {
		List<GuiGraphicsExtractor.Drawn> shown = new ArrayList<>();
		for (GuiGraphicsExtractor.Drawn d : g.elements()) {
			boolean inside = d.x() < g.guiWidth() && d.y() < g.guiHeight() && d.x() + d.width() > 0 && d.y() + d.height() > 0;
			if (inside && !d.text().isEmpty() && !List.of("fill", "gradient", "outline", "texture").contains(d.kind())) shown.add(d);
		}
		shown.sort(Comparator.comparingInt(GuiGraphicsExtractor.Drawn::y).thenComparingInt(GuiGraphicsExtractor.Drawn::x));
		for (GuiGraphicsExtractor.Drawn d : shown) say("  " + d.x() + "," + d.y() + " " + (d.kind().equals("text") ? "" : "[" + d.kind() + "] ") + d.text());
	}

	// ---- connection ----

	private boolean inGame() {
		if (mc.player == null) say("[console] pas connecté (connect HOST d'abord)");
		return mc.player != null;
	}

	/** Joins HOST: world, player, connection and game mode, then JOIN, then the client commands (sent by the server after the join). */
	private void connect(String host) {
		if (mc.player != null) disconnect();
		mc.setCurrentServer(new ServerData(host, host));
		mc.setSingleplayer(false);
		ClientLevel level = new ClientLevel(ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld")), worldRegistries());
		ClientPacketListener connection = new ClientPacketListener();
		GameProfile profile = new GameProfile(mc.getUser().getProfileId(), mc.getUser().getName());
		LocalPlayer player = new LocalPlayer(level, profile, connection);
		player.setPos(0.5, 65.0, 0.5);
		level.addEntity(player);
		connection.players.put(profile.name(), new PlayerInfo(profile));
		mc.level = level;
		mc.player = player;
		mc.gameMode = new MultiPlayerGameMode();
		mc.hitResult = BlockHitResult.miss(player.getEyePosition(), Direction.UP, player.blockPosition());
		mc.gui.setScreen(null);
		say("[console] connecté à " + host);
		for (ClientPlayConnectionEvents.Join l : ClientPlayConnectionEvents.JOIN.listeners()) safely(() -> l.onPlayReady(connection, new PacketSender() {}, mc));
		commands = new CommandDispatcher<>();
		for (ClientCommandRegistrationCallback l : ClientCommandRegistrationCallback.EVENT.listeners()) safely(() -> l.register(commands, new CommandBuildContext()));
	}

	/** The world data the server sends at join that the mod looks up. */
	private static RegistryAccess worldRegistries() {
		RegistryAccess access = new RegistryAccess();
		Registry<VillagerProfession> professions = access.add(new Registry<>(Registries.VILLAGER_PROFESSION));
		for (String id : "none armorer butcher cartographer cleric farmer fisherman fletcher leatherworker librarian mason nitwit shepherd toolsmith weaponsmith".split(" ")) {
			Registry.register(professions, Identifier.withDefaultNamespace(id), new VillagerProfession(Component.translatable("entity.minecraft.villager." + id)));
		}
		Registry<WolfVariant> wolves = access.add(new Registry<>(Registries.WOLF_VARIANT));
		for (String id : "pale spotted snowy black ashen rusty woods chestnut striped".split(" ")) {
			Registry.register(wolves, Identifier.withDefaultNamespace(id), new WolfVariant(Identifier.withDefaultNamespace(id)));
		}
		Registry<CatVariant> cats = access.add(new Registry<>(Registries.CAT_VARIANT));
		for (String id : "tabby black red siamese british_shorthair calico persian ragdoll white jellie all_black".split(" ")) {
			Registry.register(cats, Identifier.withDefaultNamespace(id), new CatVariant(Identifier.withDefaultNamespace(id)));
		}
		return access;
	}

	private void disconnect() {
		if (!inGame()) return;
		ClientPacketListener connection = mc.getConnection();
		for (ClientPlayConnectionEvents.Disconnect l : ClientPlayConnectionEvents.DISCONNECT.listeners()) safely(() -> l.onPlayDisconnect(connection, mc));
		mc.player = null;
		mc.level = null;
		mc.gameMode = null;
		mc.hitResult = null;
		mc.setCurrentServer(null);
		commands = null;
		say("[console] déconnecté");
		mc.gui.setScreen(new TitleScreen());
	}

	/** A command typed in the chat: sendCommand runs a client one, else it goes to the server. */
	private void command(String command) {
		if (inGame()) mc.player.connection.sendCommand(command);
	}

	/** Client commands are those whose first word the client dispatcher knows; an error shows in red in the chat. */
	private boolean runClientCommand(String command) {
		if (commands == null || commands.getRoot().getChild(command.split(" ", 2)[0]) == null) return false;
		try {
			commands.execute(command, source);
		} catch (CommandSyntaxException e) {
			source.sendFeedback(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
			String usage = usage(command);
			if (usage != null) source.sendFeedback(Component.literal(usage).withStyle(ChatFormatting.GRAY));
		}
		return true;
	}

	/** For a command typed up to a node that needs more, what may follow, as the chat input shows it (e.g. "/eco objectif <montant>"). */
	private String usage(String command) {
		CommandNode<FabricClientCommandSource> node = commands.getRoot();
		for (String word : command.strip().split("\\s+")) {
			node = node.getChild(word);
			if (!(node instanceof LiteralCommandNode)) return null;
		}
		if (node.getCommand() != null || node.getChildren().isEmpty()) return null;
		List<String> next = new ArrayList<>();
		for (CommandNode<FabricClientCommandSource> child : node.getChildren()) next.add(child instanceof LiteralCommandNode ? child.getName() : "<" + child.getName() + ">");
		return "/" + command.strip() + " " + (next.size() == 1 ? next.get(0) : "(" + String.join("|", next) + ")");
	}

	/** The player says TEXT; the server sends it back to every player, the sender too, as a player chat line. */
	private void chat(String text) {
		if (!inGame()) return;
		if (text.startsWith("/")) {
			command(text.substring(1));
			return;
		}
		List<String> sent = mc.player.connection.sent;
		int before = sent.size();
		mc.player.connection.sendChat(text);
		if (sent.size() == before) return;
		GameProfile sender = mc.player.getGameProfile();
		Component line = Component.literal("<" + sender.name() + "> " + sent.get(sent.size() - 1));
		PlayerChatMessage signed = new PlayerChatMessage();
		ChatType.Bound params = new ChatType.Bound();
		Instant now = Instant.now();
		for (ClientReceiveMessageEvents.AllowChat l : ClientReceiveMessageEvents.ALLOW_CHAT.listeners()) {
			if (!l.allowReceiveChatMessage(line, signed, sender, params, now)) return;
		}
		for (ClientReceiveMessageEvents.Chat l : ClientReceiveMessageEvents.CHAT.listeners()) safely(() -> l.onReceiveChatMessage(line, signed, sender, params, now));
		mc.gui.hud.getChat().addMessage(line);
	}

	/** A game message from the server: ALLOW_GAME may hide it, MODIFY_GAME may change it, GAME hears it, then the chat or the action bar shows it. */
	private void gameMessage(Component message, boolean overlay) {
		for (ClientReceiveMessageEvents.AllowGame l : ClientReceiveMessageEvents.ALLOW_GAME.listeners()) {
			if (!l.allowReceiveGameMessage(message, overlay)) return;
		}
		for (ClientReceiveMessageEvents.ModifyGame l : ClientReceiveMessageEvents.MODIFY_GAME.listeners()) message = l.modifyReceivedGameMessage(message, overlay);
		Component shown = message;
		for (ClientReceiveMessageEvents.Game l : ClientReceiveMessageEvents.GAME.listeners()) safely(() -> l.onReceiveGameMessage(shown, overlay));
		if (overlay) mc.gui.hud.setOverlayMessage(shown, false);
		else mc.gui.hud.getChat().addMessage(shown);
	}

	private void tab(String[] names) {
		if (!inGame()) return;
		Map<String, PlayerInfo> players = mc.player.connection.players;
		players.clear();
		GameProfile self = mc.player.getGameProfile();
		players.put(self.name(), new PlayerInfo(self));
		for (String name : names) players.putIfAbsent(name, new PlayerInfo(new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name)));
		List<String> shown = new ArrayList<>();
		for (PlayerInfo info : players.values()) shown.add(mc.gui.hud.getTabList().getNameForDisplay(info).getString());
		say("[tab] " + String.join(", ", shown));
	}

	// ---- input ----

	/** A key mapping by name (its bound key is pressed and released, through KeyboardHandler), or a GLFW key name such as ESCAPE or J. */
	private void key(String name) throws IOException {
		KeyMapping mapping = KeyMapping.byName(name);
		if (mapping != null) {
			InputConstants.Key key = mapping.boundKey();
			if (key.equals(InputConstants.UNKNOWN)) {
				KeyMapping.press(name);
				KeyMapping.release(name);
			} else if (key.getType() == InputConstants.Type.MOUSE) {
				mc.mouseHandler.press(key.getValue(), 1, 0);
				mc.mouseHandler.press(key.getValue(), 0, 0);
			} else {
				keyPress(key.getValue());
			}
			return;
		}
		if (glfwKeys == null) glfwKeys = glfwKeys();
		Integer code = glfwKeys.get(name.toUpperCase(java.util.Locale.ROOT));
		if (code == null) say("[console] touche inconnue : " + name);
		else keyPress(code);
	}

	/** hold NAME: a key mapping's key (or a GLFW key) goes down and stays down until `key NAME`. */
	private void hold(String name) throws IOException {
		KeyMapping mapping = KeyMapping.byName(name);
		if (glfwKeys == null) glfwKeys = glfwKeys();
		Integer code = mapping != null ? Integer.valueOf(mapping.boundKey().getValue()) : glfwKeys.get(name.toUpperCase(java.util.Locale.ROOT));
		if (code == null) say("[console] touche inconnue : " + name);
		else mc.keyboardHandler.keyPress(0L, 1, new KeyEvent(code, 0, 0));
	}

	private void keyPress(int code) {
		KeyEvent event = new KeyEvent(code, 0, 0);
		mc.keyboardHandler.keyPress(0L, 1, event);
		mc.keyboardHandler.keyPress(0L, 0, event);
	}

	/** GLFW's key codes by name (GLFW_KEY_ESCAPE -> ESCAPE), read from the class file so that no native library loads. */
	private static Map<String, Integer> glfwKeys() throws IOException {
		Map<String, Integer> keys = new HashMap<>();
		try (InputStream in = Console.class.getClassLoader().getResourceAsStream("org/lwjgl/glfw/GLFW.class")) {
			if (in == null) return keys;
			ClassNode node = new ClassNode();
			new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
			for (FieldNode f : node.fields) if (f.name.startsWith("GLFW_KEY_") && f.value instanceof Integer v) keys.put(f.name.substring(9), v);
		}
		return keys;
	}

	/** click X Y [left|right|middle|N] [shift]: the cursor moves there, then the button is pressed and released. */
	private void click(String[] args) {
		int button = 0, modifiers = 0;
		for (int i = 2; i < args.length; i++) {
			switch (args[i]) {
				case "shift" -> modifiers |= 1;
				case "left" -> button = 0;
				case "right" -> button = 1;
				case "middle" -> button = 2;
				default -> button = Integer.parseInt(args[i]);
			}
		}
		mc.mouseHandler.setPos(Double.parseDouble(args[0]), Double.parseDouble(args[1]));
		mc.mouseHandler.press(button, 1, modifiers);
		mc.mouseHandler.press(button, 0, modifiers);
	}

	/** drag X1 Y1 X2 Y2: the left button goes down at X1,Y1, a frame is drawn, the cursor moves to X2,Y2 (the screen sees a drag), the button goes up. */
	private void drag(String[] args) {
		mc.mouseHandler.setPos(Double.parseDouble(args[0]), Double.parseDouble(args[1]));
		mc.mouseHandler.press(0, 1, 0);
		step();
		mc.mouseHandler.drag(Double.parseDouble(args[2]), Double.parseDouble(args[3]));
		mc.mouseHandler.press(0, 0, 0);
	}

	/** scroll X Y AMOUNT: the open screen scrolls (positive is up); with no screen, the hotbar selection moves. */
	private void scroll(String[] args) {
		mc.mouseHandler.setPos(Double.parseDouble(args[0]), Double.parseDouble(args[1]));
		mc.mouseHandler.scroll(0.0, Double.parseDouble(args[2]));
	}

	// ---- items, menus, blocks ----

	/** "ID COUNT [NAME] [| LORE | LORE...]": NAME and lore lines may carry colour codes. */
	private static ItemStack stack(String spec) {
		String[] parts = spec.split("\\|", -1);
		String[] head = parts[0].strip().split("\\s+", 3);
		ItemStack stack = new ItemStack(Items.byId(Identifier.parse(head[0])), Integer.parseInt(head[1]));
		if (head.length > 2 && !head[2].isBlank()) stack.set(DataComponents.CUSTOM_NAME, styled(head[2].strip()));
		List<Component> lore = new ArrayList<>();
		for (int i = 1; i < parts.length; i++) lore.add(styled(parts[i].strip()));
		if (!lore.isEmpty()) stack.set(DataComponents.LORE, new ItemLore(lore));
		return stack.isEmpty() ? ItemStack.EMPTY : stack;
	}

	/** menu ROWS TITLE (a chest-like server menu), menu craft [TITLE] (a crafting table), menu inventory (the player's own). */
	private void menu(String rest) {
		if (!inGame()) return;
		String[] args = rest.split("\\s+", 2);
		String title = args.length > 1 ? args[1] : "";
		Inventory inventory = mc.player.getInventory();
		switch (args[0]) {
			case "inventory" -> mc.gui.setScreen(new InventoryScreen(mc.player));
			case "craft" -> {
				CraftingMenu menu = new CraftingMenu(++containerId, inventory);
				mc.player.containerMenu = menu;
				mc.gui.setScreen(new MenuScreen(menu, inventory, styled(title.isEmpty() ? "Artisanat" : title), 166));
			}
			default -> {
				int rows = Integer.parseInt(args[0]);
				ChestMenu menu = new ChestMenu(++containerId, inventory, new SimpleContainer(rows * 9), rows);
				mc.player.containerMenu = menu;
				mc.gui.setScreen(new MenuScreen(menu, inventory, styled(title), 114 + rows * 18));
			}
		}
	}

	/** slot N ID COUNT [NAME] [| LORE...]: the server fills slot N of the open menu. */
	private void slot(String rest) {
		if (!inGame()) return;
		String[] args = rest.split("\\s+", 2);
		AbstractContainerMenu menu = mc.player.containerMenu;
		if (menu == mc.player.inventoryMenu && !(mc.gui.screen() instanceof InventoryScreen)) say("[console] aucun menu ouvert (menu ROWS TITLE d'abord)");
		else menu.getSlot(Integer.parseInt(args[0])).set(stack(args[1]));
	}

	private static BlockPos pos(String[] args) {
		return new BlockPos(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
	}

	/** The player turns to the block's centre; the crosshair is on an entity standing in that block, else on the block's top face. */
	private void look(BlockPos pos) {
		Vec3 at = Vec3.atCenterOf(pos), d = at.subtract(mc.player.getEyePosition());
		mc.player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
		mc.player.setXRot((float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.horizontalDistanceSqr()))));
		mc.hitResult = new BlockHitResult(at, Direction.UP, pos, false);
		for (Entity e : mc.level.entitiesForRendering()) if (e != mc.player && e.blockPosition().equals(pos)) mc.hitResult = new EntityHitResult(e);
	}

	/** "ID" or "ID[name=value,...]": the block's default state with these property values. */
	private static BlockState state(String spec) {
		String[] parts = spec.split("[\\[\\],=]");
		BlockState state = Blocks.byId(Identifier.parse(parts[0])).defaultBlockState();
		for (int i = 1; i + 1 < parts.length; i += 2) {
			String name = parts[i];
			state = with(state, state.getProperties().stream().filter(p -> p.getName().equals(name)).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("propriété inconnue : " + name)), parts[i + 1]);
		}
		return state;
	}

	private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
		return state.setValue(property, property.getValue(value).orElseThrow(() -> new IllegalArgumentException("valeur inconnue : " + property.getName() + "=" + value)));
	}

	/** tp: the player is there (as after a teleport), on the ground when the block under the feet has a collision shape. */
	private void moveTo(double x, double y, double z) {
		LocalPlayer p = mc.player;
		p.setPos(x, y, z);
		p.xo = x;
		p.yo = y;
		p.zo = z;
		BlockPos below = BlockPos.containing(x, y - 0.01, z);
		p.setOnGround(!mc.level.getBlockState(below).getCollisionShape(mc.level, below).isEmpty());
		say("[tp] " + p.position() + (p.onGround() ? " au sol" : " en l'air"));
	}

	/** dimension ID: the player goes into a new world of that dimension, as through a portal, at the same place. */
	private void dimension(String id) {
		ClientLevel level = new ClientLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(id)), mc.level.registryAccess());
		mc.player.setLevel(level);
		level.addEntity(mc.player);
		mc.level = level;
		mc.hitResult = BlockHitResult.miss(mc.player.getEyePosition(), Direction.UP, mc.player.blockPosition());
		moveTo(mc.player.getX(), mc.player.getY(), mc.player.getZ());
	}

	/** entity TYPE X Y Z [NAME]: an entity of that type (a pig if unknown) stands there, with its name if given. */
	private void entity(String[] args) {
		Entity e = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(args[0])).create(mc.level, EntitySpawnReason.LOAD);
		e.setPos(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
		if (args.length > 4) e.setCustomName(styled(args[4]));
		mc.level.addEntity(e);
	}

	/** bossbar TEXT: one boss bar with this name; empty text removes it. */
	private void bossBar(String text) {
		Map<UUID, BossEvent> bars = mc.gui.hud.getBossOverlay().events;
		bars.clear();
		if (!text.isEmpty()) bars.put(BOSS_BAR, new BossEvent(BOSS_BAR, styled(text)));
	}

	/** break X Y Z BLOCK_STATE: the block is there, the player mines it, and the server says it broke (AFTER fires). */
	private void breakBlock(String[] args) {
		if (!inGame()) return;
		BlockPos pos = pos(args);
		mc.level.setBlock(pos, state(args[3]), 3);
		look(pos);
		mc.gameMode.continueDestroyBlock(pos, Direction.UP);
		if (mc.gameMode.destroyBlock(pos)) say("[bloc cassé] " + pos.toShortString() + " " + args[3]);
	}

	private void files() throws IOException {
		Path dir = FabricLoader.getInstance().getConfigDir();
		List<Path> found;
		try (Stream<Path> walk = Files.walk(dir)) {
			found = walk.filter(Files::isRegularFile).sorted().toList();
		}
		if (found.isEmpty()) say("[fichiers] aucun");
		for (Path file : found) say("[fichier] " + dir.relativize(file).toString().replace('\\', '/') + " (" + Files.size(file) + " octets)");
	}

	// ---- text ----

	/** Text with &/§ colour and format codes (and &#RRGGBB) as styled parts; text without codes stays one literal. */
	static Component styled(String text) {
		MutableComponent root = Component.empty();
		Style style = Style.EMPTY;
		StringBuilder run = new StringBuilder();
		boolean coded = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c == '&' || c == '§') && i + 1 < text.length()) {
				if (text.charAt(i + 1) == '#' && i + 8 <= text.length() && text.substring(i + 2, i + 8).matches("[0-9a-fA-F]{6}")) {
					flush(root, run, style);
					style = Style.EMPTY.withColor(Integer.parseInt(text.substring(i + 2, i + 8), 16));
					i += 7;
					coded = true;
					continue;
				}
				ChatFormatting format = formatting(Character.toLowerCase(text.charAt(i + 1)));
				if (format != null) {
					flush(root, run, style);
					style = format == ChatFormatting.RESET ? Style.EMPTY : format.getColor() != null ? Style.EMPTY.withColor(format) : style.applyFormat(format);
					i++;
					coded = true;
					continue;
				}
			}
			run.append(c);
		}
		if (!coded) return Component.literal(text);
		flush(root, run, style);
		return root;
	}

	private static void flush(MutableComponent root, StringBuilder run, Style style) {
		if (run.isEmpty()) return;
		root.append(Component.literal(run.toString()).setStyle(style));
		run.setLength(0);
	}

	private static ChatFormatting formatting(char code) {
		for (ChatFormatting f : ChatFormatting.values()) if (f.getChar() == code) return f;
		return null;
	}

	// ---- output ----

	private static void say(String line) {
		Minecraft.out.accept(line);
	}

	private interface Step {
		void run() throws Exception;
	}

	/** Runs a step of the host or of the mod; an error is printed (once while it repeats) and the client goes on. */
	private void safely(Step step) {
		try {
			step.run();
		} catch (Throwable t) {
			Throwable e = t instanceof InvocationTargetException i && i.getCause() != null ? i.getCause() : t;
			StackTraceElement at = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
			String text = "[erreur] " + e + (at == null ? "" : " (" + at + ")");
			if (text.equals(lastError)) return;
			lastError = text;
			say(text);
			e.printStackTrace();
		}
	}

	/** A server menu's screen (chest rows or crafting table); closing it gives the player back the inventory menu. */
	static final class MenuScreen extends AbstractContainerScreen<AbstractContainerMenu> {
		MenuScreen(AbstractContainerMenu menu, Inventory inventory, Component title, int imageHeight) {
			super(menu, inventory, title);
			this.imageHeight = imageHeight;
		}

		@Override
		public void onClose() {
			if (minecraft.player != null) minecraft.player.containerMenu = minecraft.player.inventoryMenu;
			super.onClose();
		}
	}
}
