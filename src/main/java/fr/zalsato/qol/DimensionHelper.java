/*
 * Sets up the client side of the mining HUD. It registers four key mappings and hooks block-break,
 * tick and connection events to the shared MiningStats, OreToolTracker and RareTracker instances.
 * It then registers two panels with HudManager and adds a client-side /hud command tree. The
 * static config is loaded once, when the class initialises, and every tracker shares it. It is
 * saved after each command change, on disconnect and when the client stops. Session counters
 * restart on every join, and also on the reset key, after SessionTracker.saveSession has run.
 */
package fr.zalsato.qol;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import fr.zalsato.qol.core.QolConfig;
import fr.zalsato.qol.features.GuildStats;
import fr.zalsato.qol.hud.HudConfig;
import fr.zalsato.qol.hud.RareRule;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPlayerBlockBreakEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

public class DimensionHelper implements ClientModInitializer {
    public static final String MOD_NAMESPACE = "zalsato_hud";

    /**
     * These static fields initialise in declaration order, so config is loaded before MiningStats
     * and RareTracker receive it, and miningStats exists before it is passed to RareTracker.
     */
    public static final HudConfig config = HudConfig.load();
    public static final MiningStats miningStats = new MiningStats(config);
    public static final OreToolTracker toolTracker = new OreToolTracker();
    public static final RareTracker rareCounter = new RareTracker(config, miningStats);

    /**
     * Assigned in onInitializeClient before the tick listener that reads them is registered.
     */
    private static KeyMapping toggleKey, resetKey, editKey, copyKey;

    @Override
    public void onInitializeClient() {
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_NAMESPACE, "main"));
        // Touches par défaut : K (afficher), J (régler), N (copier l'objet)
        toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key." + MOD_NAMESPACE + ".toggle", InputConstants.Type.KEYSYM, 75, category));
        // A key code of -1 leaves the reset action unbound until the player assigns a key.
        resetKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key." + MOD_NAMESPACE + ".reset_session", InputConstants.Type.KEYSYM, -1, category));
        editKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key." + MOD_NAMESPACE + ".edit", InputConstants.Type.KEYSYM, 74, category));
        copyKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key." + MOD_NAMESPACE + ".copy_item", InputConstants.Type.KEYSYM, 78, category));

        // Compteurs : seulement si le module hud ou les stats de guilde sont actifs.
        ClientPlayerBlockBreakEvents.AFTER.register((level, player, pos, state) -> {
            // Breaks are fed to MiningStats when either consumer is on, so guild stats keep
            // counting with the hud module disabled.
            if (ModuleRegistry.isEnabled("hud") || GuildStats.isActive())
                miningStats.onBlockBroken(level, player, pos, state);
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The edit key is drained before the module check, so the editor still opens with the
            // hud module off. It opens only when no other screen is showing, and it has no parent
            // screen.
            while (editKey.consumeClick()) {
                if (client.gui.screen() == null) client.gui.setScreen(new HudEditorScreen(null));
            }
            // With the hud module off the listener returns here, so the toggle, copy and reset
            // keys are not drained and the HUD trackers are not refreshed.
            if (!ModuleRegistry.isEnabled("hud")) {
                // Hors module hud, seules les stats de guilde ont besoin de la boucle.
                if (GuildStats.isActive()) miningStats.tick(client);
                return;
            }

            // World detection runs once every 40 player ticks, which is about every two seconds at
            // 20 ticks per second.
            if (client.player != null && client.player.tickCount % 40 == 0) miningStats.updateWorld(client);
            while (toggleKey.consumeClick()) HudManager.toggleVisible("hud");
            while (copyKey.consumeClick()) {
                // The held item is recorded only while no screen is open, so pressing N inside a
                // menu does nothing.
                if (client.gui.screen() == null) rareCounter.recordHeldItem(client);
            }
            while (resetKey.consumeClick()) {
                // The session is saved before both trackers zero their session counters.
                SessionTracker.saveSession();
                miningStats.resetSession();
                rareCounter.resetSession();
            }
            // The trackers tick after the keys are handled, so a reset made this tick is already
            // in effect when stats are updated.
            miningStats.tick(client);
            toolTracker.refresh(client);
            rareCounter.scanInventory(client);
        });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Each server join starts a new session; MiningStats keeps its lifetime and per-world
            // totals in config, which resetSession does not touch.
            miningStats.resetSession();
            rareCounter.resetSession();
        });
        // Sauvegarde à la déconnexion et à l'arrêt du client.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> config.save());
        // Together with the disconnect hook, this persists config even when the client closes
        // without leaving a server.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> config.save());

        // The main panel takes its visibility, scale, background alpha and position from the
        // loaded config, and HudSections::buildHudLines supplies its text.
        HudManager.register(new InfoPanel("hud", "Minage : pioche, blocs, rares", "hud",
                new QolConfig.PanelLayout(config.hudVisible, config.hudScale, config.backgroundAlpha, 0, 0, config.x, config.y),
                HudSections::buildHudLines));

        // The alert panel has a fixed layout and draws its lines from rareCounter.
        InfoPanel rareAlertPanel = new InfoPanel("rarealert", "Alerte rare trouvé", "hud", new QolConfig.PanelLayout(true, 1f, 176, 2, 0, 0, 60), rareCounter::buildLines);
        rareAlertPanel.noBackground = true;
        // Its vertical offset and alpha come from rareCounter through suppliers rather than fixed
        // layout values.
        rareAlertPanel.yOffsetSupplier = rareCounter::slideOffset;
        rareAlertPanel.alphaSupplier = rareCounter::alphaValue;
        HudManager.register(rareAlertPanel);

        registerCommands();
    }

    /**
     * Match is by normalized name, so the lookup follows whatever RareRule.normalizeText folds;
     * returns the first matching rule or null.
     */
    private static RareRule findRareRule(String query) {
        // The query is stripped first because the greedy argument can carry surrounding spaces.
        // The scan follows config order, so when two rules normalise to the same text the earlier
        // one wins.
        String key = RareRule.normalizeText(query.strip());
        for (RareRule rule : config.rareRules)
            if (RareRule.normalizeText(rule.name).equals(key)) return rule;
        return null;
    }

    private static CompletableFuture<Suggestions> buildRareSuggestions(SuggestionsBuilder builder, boolean includeAll) {
        // Matching compares normalised prefixes but suggests each rule's raw name. An empty
        // remainder is a prefix of every name, so Tab with nothing typed lists all rules.
        String remaining = RareRule.normalizeText(builder.getRemaining());
        // The catch-all "tout" is offered only for reset, because corriger has no all-rules form.
        if (includeAll && "tout".startsWith(remaining)) builder.suggest("tout");

        for (RareRule rule : config.rareRules) {
            if (RareRule.normalizeText(rule.name).startsWith(remaining)) builder.suggest(rule.name);
        }
        return builder.buildFuture();
    }

    private static MutableComponent hudMessage(String text) {
        // Returns a MutableComponent so callers can restyle the whole message, as the error
        // replies do with red.
        return Component.literal("[HUD] ").withStyle(ChatFormatting.GOLD).append(Component.literal(text).withStyle(ChatFormatting.GRAY));
    }

    private static void registerCommands() {
        // Bare /hud prints help. Each toggle flips one config flag and saves at once. Handlers
        // return 1 on success and 0 when the rarity is unknown.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) ->
                dispatcher.register(ClientCommands.literal("hud")
                        .executes(ctx -> {
                            ctx.getSource().sendFeedback(hudMessage(
                                    "/hud pioche · /hud blocs · /hud rares (afficher / masquer) · /hud rares liste · " +
                                    "/hud rares reset <rareté|tout> · /hud rares corriger <nombre> <rareté> · touche J : régler"));
                            return 1;
                        })
                        .then(ClientCommands.literal("pioche").executes(ctx -> {
                            config.showPickaxe = !config.showPickaxe;
                            config.save();
                            ctx.getSource().sendFeedback(hudMessage("Objectifs de pioche : " + (config.showPickaxe ? "affichés" : "masqués")));
                            return 1;
                        }))
                        .then(ClientCommands.literal("blocs").executes(ctx -> {
                            config.showBlocks = !config.showBlocks;
                            config.save();
                            ctx.getSource().sendFeedback(hudMessage("Total de blocs : " + (config.showBlocks ? "affiché" : "masqué")));
                            return 1;
                        }))
                        .then(ClientCommands.literal("rares")
                                .executes(ctx -> {
                                    config.showRares = !config.showRares;
                                    config.save();
                                    ctx.getSource().sendFeedback(hudMessage("Blocs rares : " + (config.showRares ? "affichés" : "masqués")));
                                    return 1;
                                })
                                .then(ClientCommands.literal("liste").executes(ctx -> {
                                    // Only rules with a non-zero count are printed, so the command
                                    // replies with nothing when every count is zero.
                                    for (RareRule rule : config.rareRules) {
                                        long n = rareCounter.findCount(rule.name);
                                        if (n > 0) ctx.getSource().sendFeedback(hudMessage(rule.name + " (" + rule.world.toLowerCase(Locale.ROOT) + ") : " + n));
                                    }
                                    return 1;
                                }))
                                .then(ClientCommands.literal("reset")
                                        .then(ClientCommands.argument("rarete", StringArgumentType.greedyString())
                                                .suggests((ctx, builder) -> buildRareSuggestions(builder, true))
                                                .executes(ctx -> {
                                                    String query = StringArgumentType.getString(ctx, "rarete");
                                                    // "tout" is checked before any rule lookup, so a
                                                    // rule whose normalised name is "tout" cannot be
                                                    // reset on its own; it is only reset together with
                                                    // the rest.
                                                    if (RareRule.normalizeText(query.strip()).equals("tout")) {
                                                        for (RareRule rule : config.rareRules) rareCounter.setFindCount(rule, 0);
                                                        ctx.getSource().sendFeedback(hudMessage("Tous les compteurs de rares sont remis à 0."));
                                                        return 1;
                                                    }
                                                    RareRule rule = findRareRule(query);
                                                    if (rule == null) {
                                                        ctx.getSource().sendFeedback(hudMessage("Rareté inconnue : " + query + " (Tab pour voir la liste)").withStyle(ChatFormatting.RED));
                                                        return 0;
                                                    }
                                                    rareCounter.setFindCount(rule, 0);
                                                    ctx.getSource().sendFeedback(hudMessage(rule.name + " remis à 0."));
                                                    return 1;
                                                })
                                        )
                                )
                                .then(ClientCommands.literal("corriger")
                                        .then(ClientCommands.argument("nombre", IntegerArgumentType.integer(0))
                                                .then(ClientCommands.argument("rarete", StringArgumentType.greedyString())
                                                        .suggests((ctx, builder) -> buildRareSuggestions(builder, false))
                                                        .executes(ctx -> {
                                                            int n = IntegerArgumentType.getInteger(ctx, "nombre");
                                                            String query = StringArgumentType.getString(ctx, "rarete");
                                                            RareRule rule = findRareRule(query);
                                                            if (rule == null) {
                                                                ctx.getSource().sendFeedback(hudMessage("Rareté inconnue : " + query + " (Tab pour voir la liste)").withStyle(ChatFormatting.RED));
                                                                return 0;
                                                            }
                                                            // Replaces the count outright instead of adding to
                                                            // it; for example, "/hud rares corriger 3 X" leaves
                                                            // X at 3.
                                                            rareCounter.setFindCount(rule, n);
                                                            ctx.getSource().sendFeedback(hudMessage(rule.name + " : " + n + " trouvaille(s)."));
                                                            return 1;
                                                        })
                                                )
                                        )
                                )
                        )
                )
        );
    }
}
