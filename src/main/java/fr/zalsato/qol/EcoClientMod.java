/*
 * Wires the money-tracking client side: two key mappings, a chat listener that feeds the session
 * tracker, a block-break hook, a per-tick loop, save hooks, the "Argent" HUD panel and the /eco
 * command tree. The listeners and the tick body do nothing while the "eco" module is disabled, but
 * the commands are registered regardless. The static config and session objects are shared by
 * every listener and command. Config is written at most about once a minute from the tick loop,
 * and also on disconnect and client shutdown.
 */
package fr.zalsato.qol;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.StringArgumentType;

import fr.zalsato.qol.core.QolConfig;
import fr.zalsato.qol.eco.EcoConfig;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPlayerBlockBreakEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

/**
 * QoL côté client : suivi d'argent et objectif (panneau Argent).
 */
public class EcoClientMod implements ClientModInitializer {
	public static final String MOD_ID = "zalsato_eco";

	public static final EcoConfig config = EcoConfig.load();
	/**
	 * Static fields initialise in textual order, so config must stay declared above this line or
	 * the tracker would receive null.
	 */
	public static final EcoTracker session = new EcoTracker(config);

	private static KeyMapping toggleKey;
	private static KeyMapping editKey;
	/**
	 * Set by the /eco edit command and cleared by the next tick, which is where the editor screen
	 * is actually opened.
	 */
	private static boolean editRequested;
	/**
	 * Starts at 0, so the first tick with the module enabled saves at once because the current
	 * time minus 0 exceeds 60 000.
	 */
	private static long lastSaveMillis;

	@Override
	public void onInitializeClient() {
		KeyMapping.Category category = KeyMapping.Category.register(
				Identifier.fromNamespaceAndPath(MOD_ID, "main"));
		// touches non liées par défaut
		toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.zalsato_eco.toggle", InputConstants.Type.KEYSYM, -1, category));
		editKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.zalsato_eco.edit", InputConstants.Type.KEYSYM, -1, category));

		// argent : on écoute le chat
		ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
			if (ModuleRegistry.isEnabled("eco")) {
				session.onChatMessage(message, overlay);
			}
		});

		ClientPlayerBlockBreakEvents.AFTER.register((level, player, pos, state) -> {
			if (ModuleRegistry.isEnabled("eco")) {
				BlockRestorer.schedule(level, pos, state, session::accumulateActiveTime);
			}
		});

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if (!ModuleRegistry.isEnabled("eco")) {
				return;
			}
			// The loop drains every press queued since the last tick, so two presses in one tick
			// toggle the panel twice and leave it unchanged.
			while (toggleKey.consumeClick()) {
				HudManager.toggleVisible("eco");
			}
			while (editKey.consumeClick()) {
				// Presses made while a screen is open are still consumed here and simply dropped.
				if (client.gui.screen() == null) {
					client.gui.setScreen(new HudEditorScreen(null));
				}
			}
			// Unlike the key path, this request opens the editor without checking whether a screen
			// is already shown.
			if (editRequested) {
				editRequested = false;
				client.gui.setScreen(new HudEditorScreen(null));
			}
			session.tick(client);
			EcoDisplay.sampleNet();

			long now = System.currentTimeMillis();
			// With the last save at time T, the next save happens on the first tick after T plus
			// 60 000 ms.
			if (now - lastSaveMillis > 60_000L) {
				config.save();
				lastSaveMillis = now;
			}
		});

		// Each server join starts a fresh session.
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> session.reset());
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> config.save());
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> config.save());

		// A negative stored x selects a layout with the fixed arguments 1, 0 and offset 4; any
		// other x is passed through with 0, 0.
		InfoPanel panel = new InfoPanel("eco", "Argent", "eco",
				config.x < 0
						? new QolConfig.PanelLayout(config.hudVisible, config.hudScale, config.backgroundAlpha, 1, 0, 4, config.y)
						: new QolConfig.PanelLayout(config.hudVisible, config.hudScale, config.backgroundAlpha, 0, 0, config.x, config.y),
				EcoDisplay::buildLines);
		HudManager.register(panel);
		panel.accentColorSupplier = EcoDisplay::currentNetColor;
		// The painter ignores the height argument and draws with the panel's shared alpha.
		panel.painter = (g, w, h) -> EcoDisplay.renderGraph(g, w, InfoPanel.alpha);

		registerCommands();
	}

	private static void registerCommands() {
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(
				ClientCommands.literal("eco")
						.executes(ctx -> {
							ctx.getSource().sendFeedback(ecoMessage(
									"/eco objectif <montant> \u00b7 /eco objectif off \u00b7 /eco reset \u00b7 /eco edit \u00b7 /eco debug"));
							return 1;
						})
						.then(ClientCommands.literal("objectif")
								.then(ClientCommands.argument("montant", StringArgumentType.greedyString())
										.executes(ctx -> {
											String input = StringArgumentType.getString(ctx, "montant").strip();
											// Only "off" in any case or the exact text "0" clears
											// the goal; "0k" parses to 0 and is rejected as
											// invalid by the check below.
											if (input.equalsIgnoreCase("off") || input.equals("0")) {
												config.goal = 0;
												config.save();
												ctx.getSource().sendFeedback(ecoMessage("Objectif supprim\u00e9."));
												return 1;
											}
											// Suffixed input such as "1.5b" gives 1 500 000 000,
											// and "50 000 000" falls back to the plain parser and
											// gives 50 000 000.
											double amount = AmountFormat.parseAmountWithSuffix(input);
											if (Double.isNaN(amount) || amount <= 0) {
												ctx.getSource().sendFeedback(ecoMessage(
														"Montant invalide. Exemples : 50M, 1.5B, 250k, 50000000")
														.withStyle(ChatFormatting.RED));
												// Returning 0 marks the command as failed after the
												// error message.
												return 0;
											}
											config.goal = amount;
											config.save();
											ctx.getSource().sendFeedback(ecoMessage("Objectif : " + AmountFormat.formatGrouped(amount)));
											return 1;
										})))
						.then(ClientCommands.literal("reset")
								.executes(ctx -> {
									session.reset();
									ctx.getSource().sendFeedback(ecoMessage("Session remise \u00e0 z\u00e9ro."));
									return 1;
								}))
						.then(ClientCommands.literal("edit")
								.executes(ctx -> {
									editRequested = true; // ouvert au prochain tick
									return 1;
								}))
						.then(ClientCommands.literal("debug")
								.executes(ctx -> {
									// diagnostic : solde lu et textes des barres en haut de l'écran
									List<String> texts = EcoTracker.readBossBarTexts(ctx.getSource().getClient());
									// A NaN balance means nothing has been read yet, and "aucun"
									// is printed.
									ctx.getSource().sendFeedback(ecoMessage("Solde lu : "
											+ (Double.isNaN(session.getBalance()) ? "aucun"
											: AmountFormat.formatGrouped(session.getBalance()) + " (" + session.getBalanceSource() + ")")));
									if (texts.isEmpty()) {
										ctx.getSource().sendFeedback(ecoMessage("Aucune barre en haut de l'\u00e9cran."));
									}
									for (String line : texts) {
										ctx.getSource().sendFeedback(ecoMessage("Barre : " + line));
									}
									return 1;
								}))));
	}

	private static MutableComponent ecoMessage(String text) {
		return Component.literal("[Eco] ").withStyle(ChatFormatting.GOLD)
				.append(Component.literal(text).withStyle(ChatFormatting.GRAY));
	}
}
