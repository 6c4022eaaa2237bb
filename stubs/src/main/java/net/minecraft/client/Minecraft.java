// Stand-in for Minecraft's client class (not the real game code): one client whose public fields the host sets, a task queue for the client thread.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.nio.file.Path;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
	private static Minecraft instance;
	// host: where the stand-in prints what the player is shown (chat, titles, sounds, links, commands sent); the host may replace it.
	public static Consumer<String> out = line -> System.out.println(line);

	public LocalPlayer player;
	public ClientLevel level;
	public MultiPlayerGameMode gameMode;
	public HitResult hitResult;
	// the game folder: the config folder's parent, as with Fabric Loader (options.txt, resourcepacks/)
	private final Path gameDirectory = FabricLoader.getInstance().getConfigDir().getParent();
	public Options options = new Options(gameDirectory);
	public Font font = new Font();
	public Gui gui = new Gui(this);
	public KeyboardHandler keyboardHandler = new KeyboardHandler(this);
	public MouseHandler mouseHandler = new MouseHandler(this);
	public GameRenderer gameRenderer = new GameRenderer();

	private final Thread thread = Thread.currentThread();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final Window window = new Window();
	private final TextureManager textureManager = new TextureManager();
	private final SoundManager soundManager = new SoundManager();
	private final MusicManager musicManager = new MusicManager();
	private final LanguageManager languageManager = new LanguageManager();
	private final PackRepository resourcePackRepository = new PackRepository(gameDirectory.resolve("resourcepacks"));
	private ResourceManager resourceManager = new ResourceManager(Minecraft.class.getClassLoader());
	private User user = new User("Joueur", UUID.nameUUIDFromBytes("Joueur".getBytes()));
	private ServerData currentServer;
	private boolean singleplayer;
	private boolean windowActive = true;
	private int fps = 60;

	private Minecraft() {}

	public static synchronized Minecraft getInstance() {
		if (instance == null) instance = new Minecraft();
		return instance;
	}

	/** Runs the task now on the client thread, else queues it for the next tick. */
	public void execute(Runnable task) {
		if (Thread.currentThread() == thread) task.run();
		else tasks.add(task);
	}

	public <V> CompletableFuture<V> submit(Supplier<V> supplier) {
		CompletableFuture<V> future = new CompletableFuture<>();
		execute(() -> {
			try {
				future.complete(supplier.get());
			} catch (Throwable t) {
				future.completeExceptionally(t);
			}
		});
		return future;
	}

	// host: runs the queued tasks (called at the start of each tick).
	public void runTasks() {
		for (Runnable task; (task = tasks.poll()) != null; ) {
			try {
				task.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	// host: one client tick: queued tasks, HUD and screen, attack, use (entity, then item), drop and chat keys, then END_CLIENT_TICK.
	public void tick() {
		runTasks();
		gui.tick();
		if (player != null) player.tick();
		if (player != null && gameMode != null) {
			while (options.keyAttack.consumeClick()) startAttack();
			continueAttack(gui.screen() == null && options.keyAttack.isDown());
			while (options.keyUse.consumeClick()) startUseItem();
			while (options.keyDrop.consumeClick()) if (player.drop(false)) player.swing(InteractionHand.MAIN_HAND);
			while (options.keyChat.consumeClick()) gui.setScreen(new ChatScreen("", false));
		}
		for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) listener.onEndTick(this);
	}

	/** Left click: hits what the crosshair points at; true if something was hit. */
	boolean startAttack() {
		if (player == null || hitResult == null || hitResult.getType() == HitResult.Type.MISS) return false;
		if (hitResult instanceof BlockHitResult block && gameMode != null && level != null
				&& !level.getBlockState(block.getBlockPos()).isAir()) {
			gameMode.continueDestroyBlock(block.getBlockPos(), block.getDirection());
		}
		player.swing(InteractionHand.MAIN_HAND);
		return hitResult instanceof EntityHitResult || hitResult instanceof BlockHitResult;
	}

	/** Right click: an entity under the crosshair is used first; if nothing takes it, the held item is used. */
	private void startUseItem() {
		if (!(hitResult instanceof EntityHitResult hit) || gameMode.interactAt(player, hit.getEntity(), hit, InteractionHand.MAIN_HAND) == InteractionResult.PASS) {
			gameMode.useItem(player, InteractionHand.MAIN_HAND);
		}
	}

	/** Left button held: keeps breaking the block under the crosshair, else stops. */
	void continueAttack(boolean held) {
		if (gameMode == null) return;
		if (held && player != null && level != null && hitResult instanceof BlockHitResult block
				&& hitResult.getType() == HitResult.Type.BLOCK && !level.getBlockState(block.getBlockPos()).isAir()) {
			if (gameMode.continueDestroyBlock(block.getBlockPos(), block.getDirection())) {
				level.addBreakingBlockEffect(block.getBlockPos(), block.getDirection());
				player.swing(InteractionHand.MAIN_HAND);
			}
		} else {
			gameMode.stopDestroyBlock();
		}
	}

	public ClientPacketListener getConnection() {
		return player == null ? null : player.connection;
	}

	public ServerData getCurrentServer() { return currentServer; }
	public boolean hasSingleplayerServer() { return singleplayer; }
	public boolean isWindowActive() { return windowActive; }
	public int getFps() { return fps; }
	public Window getWindow() { return window; }
	public User getUser() { return user; }
	public DeltaTracker getDeltaTracker() { return DeltaTracker.ONE; }
	public TextureManager getTextureManager() { return textureManager; }
	public ResourceManager getResourceManager() { return resourceManager; }
	public SoundManager getSoundManager() { return soundManager; }
	public MusicManager getMusicManager() { return musicManager; }
	public LanguageManager getLanguageManager() { return languageManager; }
	public PackRepository getResourcePackRepository() { return resourcePackRepository; }

	/** Opens the selected packs again; prints their order, lowest priority first, as [packs]. */
	public CompletableFuture<Void> reloadResourcePacks() {
		out.accept("[packs] " + resourcePackRepository.openAllSelected().stream().map(PackResources::packId).collect(Collectors.joining(", ")));
		return CompletableFuture.completedFuture(null);
	}

	// host: setters for the state above.
	public void setCurrentServer(ServerData server) { this.currentServer = server; }
	public void setSingleplayer(boolean singleplayer) { this.singleplayer = singleplayer; }
	public void setWindowActive(boolean active) { this.windowActive = active; }
	public void setFps(int fps) { this.fps = fps; }
	public void setUser(User user) { this.user = user; }
	public void setResourceManager(ResourceManager manager) { this.resourceManager = manager; }
}
