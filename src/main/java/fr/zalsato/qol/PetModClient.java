/*
 * Client entry point for the pet-hiding feature. It registers an H key, an end-of-tick handler,
 * disconnect and shutdown hooks, and the /mpet client command with its choisir, liste, rayon and
 * oublier branches. All of them share the single static config, which PetTracker also reads
 * through PetModClient.config. Each change to it is persisted by calling save right after the
 * edit. While the "pet" module is enabled, each tick drains H presses into togglePet, asks
 * PetTracker to detect followers every tenth player tick, and resets tracking whenever the level
 * object changes.
 */
package fr.zalsato.qol;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import fr.zalsato.qol.pet.PetConfig;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.lwjgl.glfw.GLFW;

public class PetModClient implements ClientModInitializer {
	public static final String MOD_ID = "zalsato_pet";
	/**
	 * Loaded once when the class initializes. Every reader and writer in both classes works on
	 * this one shared instance.
	 */
	public static final PetConfig config = PetConfig.load();

	private static KeyMapping toggleKey;
	/**
	 * Compared by reference each tick. It starts null, so the first tick with a loaded level
	 * triggers a tracker reset, and so does the null level after leaving a world.
	 */
	private static Level lastLevel;

	@Override
	public void onInitializeClient() {
		KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "main"));
		toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
			"key.zalsato_pet.toggle", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, category));

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// With the module disabled the whole handler is skipped. H presses are not consumed,
			// followers are not tracked, and a level change is only noticed once the module is on
			// again.
			if (!ModuleRegistry.isEnabled("pet")) return;
			// Touche H : raccourci pour afficher/cacher le pet retenu.
			while (toggleKey.consumeClick()) {
				// Every queued press is consumed, but presses made while a screen is open are
				// dropped instead of toggling.
				if (client.gui.screen() == null) togglePet(client);
			}
			// Toutes les 10 ticks : retient automatiquement les créatures qui suivent le joueur.
			if (client.player != null && client.player.tickCount % 10 == 0) PetTracker.updateTracking(client);
			// Après un changement de monde : repartir d'un suivi vierge.
			if (client.level != lastLevel) {
				lastLevel = client.level;
				PetTracker.resetTracking();
			}
		});

		// Leaving a server clears the cached hidden UUIDs and follow positions, while the stored
		// parts in config are kept.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> PetTracker.resetTracking());
		// Writes the config a final time as the client stops.
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> config.save());

		registerCommands();
	}

	private static void togglePet(Minecraft client) {
		// Hides when nothing is stored yet or the pet is currently shown, and shows it otherwise.
		// For example, with no parts and hidden already true, H still hides, which triggers a
		// fresh scan in setPetHidden.
		boolean shouldHide = config.parts.isEmpty() || !config.hidden;
		setPetHidden(client, shouldHide);
	}

	/**
	 * Affiche ou cache le pet retenu. Quand le joueur veut cacher et qu'aucune
	 * partie n'est retenue, le client re-scanne les créatures autour immédiatement
	 * (/mpet choisir automatique).
	 */
	public static void setPetHidden(Minecraft client, boolean hide) {
		ModuleRegistry.setEnabled("pet", true); // Réactive automatiquement le module.
		if (!hide) {
			config.hidden = false;
			config.save();
			sendPrefixed(client, gray("Pet affiché."));
			return;
		}
		// Because of the short-circuit, selectTargets only runs when no part is stored. On success
		// it replaces the parts, sets hidden and saves by itself, and this branch then sets hidden
		// and saves again.
		if (!config.parts.isEmpty() || !PetTracker.selectTargets(client).isEmpty()) {
			config.hidden = true;
			config.save();
			// Solution de secours : si le pet capturé est faux, proposer de le corriger sans retaper une commande.
			sendPrefixed(client, Component.literal("✔ Pet caché : il reste actif, bonus gardé. ").withStyle(ChatFormatting.GREEN)
				.append(Component.literal("[Ce n'est pas le bon]").withStyle(style -> style.withColor(ChatFormatting.AQUA).withUnderlined(true)
				.withClickEvent(new ClickEvent.RunCommand("/mpet choisir"))
				.withHoverEvent(new HoverEvent.ShowText(Component.literal("Regarde ton pet (ou mets-toi juste à côté) puis clique ici"))))));
		} else {
			// Hidden is still set and saved when nothing was found. With parts still empty, the
			// next H press again takes this hide path and rescans.
			config.hidden = true;
			config.save();
			sendPrefixed(client, Component.literal("Aucun pet trouvé près de toi : sors-le avec /pet, mets-toi à côté puis réessaie.").withStyle(ChatFormatting.RED));
		}
	}

	public static void sendPrefixed(Minecraft client, Component message) {
		// Messages are dropped when no player exists, for example before joining a world.
		if (client.player != null) client.player.sendSystemMessage(withPrefix(message));
	}

	public static MutableComponent withPrefix(Component message) {
		return Component.literal("[Pet] ").withStyle(ChatFormatting.GOLD).append(message);
	}

	private static MutableComponent gray(String text) {
		return Component.literal(text).withStyle(ChatFormatting.GRAY);
	}

	private static void registerCommands() {
		// Registered through the Fabric client command callback, so /mpet is parsed and run on the
		// client side.
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
			dispatcher.register(ClientCommands.literal("mpet")
				.executes(ctx -> {
					ctx.getSource().sendFeedback(withPrefix(gray("Touche H : cacher / afficher · /mpet choisir : regarde ton pet (ou mets-toi juste à côté) · /mpet liste : créatures autour · /mpet rayon <blocs> · /mpet oublier")));
					// Shows a count of stored parts rather than names. A part is a pair of entity
					// type id and custom name.
					String retenu = config.parts.isEmpty() ? "aucun pet choisi" : config.parts.size() + " partie(s) retenue(s)";
					ctx.getSource().sendFeedback(withPrefix(gray("Actuellement : " + (config.hidden ? "caché" : "affiché") + " · " + retenu + " · rayon " + config.radius + " blocs.")));
					return 1;
				})
				.then(ClientCommands.literal("choisir")
					.executes(ctx -> {
						// Rescans and overwrites the stored parts. When nothing is found, the
						// previous parts stay untouched.
						List<Entity> found = PetTracker.selectTargets(ctx.getSource().getClient());
						if (found.isEmpty()) {
							ctx.getSource().sendFeedback(withPrefix(Component.literal("Aucune créature trouvée : regarde ton pet ou mets-toi à moins de 5 blocs de lui.").withStyle(ChatFormatting.RED)));
							return 1;
						}
						ctx.getSource().sendFeedback(withPrefix(Component.literal("✔ Pet retenu et caché :").withStyle(ChatFormatting.GREEN)));
						for (Entity entity : found) {
							String nom = PetTracker.customNameOf(entity);
							// Drops the vanilla namespace, so minecraft:wolf reads wolf, while ids
							// from other namespaces keep their prefix.
							ctx.getSource().sendFeedback(gray("  " + PetTracker.entityTypeId(entity).replace("minecraft:", "") + (nom.isEmpty() ? "" : " « " + nom + " »")));
						}
						ctx.getSource().sendFeedback(withPrefix(gray("Ce n'est pas le bon ? Rapproche-toi de ton pet (ou vise-le) et refais /mpet choisir.")));
						return 1;
					}))
				.then(ClientCommands.literal("liste")
					.executes(ctx -> {
						// Uses a fixed 8-block radius, independent of the configured hiding
						// radius.
						List<String> entries = PetTracker.listNearby(ctx.getSource().getClient(), 8.0);
						ctx.getSource().sendFeedback(withPrefix(gray(entries.isEmpty() ? "Aucune créature à moins de 8 blocs." : "Créatures à moins de 8 blocs :")));
						for (String entry : entries) ctx.getSource().sendFeedback(gray("  " + entry));
						return 1;
					}))
				.then(ClientCommands.literal("rayon")
					.then(ClientCommands.argument("blocs", IntegerArgumentType.integer(2, 64))
						.executes(ctx -> {
							config.radius = IntegerArgumentType.getInteger(ctx, "blocs");
							config.save();
							ctx.getSource().sendFeedback(withPrefix(gray("Les pets à moins de " + config.radius + " blocs de toi sont cachés.")));
							return 1;
						})))
				.then(ClientCommands.literal("oublier")
					.executes(ctx -> {
						// Clears the stored parts and hidden UUIDs but leaves the hidden flag as
						// it was.
						PetTracker.forgetPet();
						ctx.getSource().sendFeedback(withPrefix(gray("Pet oublié. Regarde-le et tape /mpet choisir pour en choisir un autre.")));
						return 1;
					})));
		});
	}
}
