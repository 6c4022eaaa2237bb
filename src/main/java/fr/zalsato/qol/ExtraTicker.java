/*
 * Runs a client-side travelling merchant for the idle mining game. Visit windows and per-visit
 * offer lists come from Random generators seeded by the cycle index, so every client computes the
 * same schedule and stock without talking to a server. Purchases read and write the IdleMine save,
 * which holds the per-visit purchase counters. A fake player entity is spawned next to the player
 * by /marchand and kept alive by the static fields merchant, despawnAt and shopOpened. init must
 * register the command and the entity callbacks first, and tick(client, now) drives announcements,
 * animation and despawning on each call.
 */
package fr.zalsato.qol;

import com.mojang.authlib.GameProfile;

import fr.zalsato.qol.features.IdleExtra;
import fr.zalsato.qol.features.IdleMine;

import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.ClientAsset;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ExtraTicker {

    /**
     * Only static members and state are used, so the class is never instantiated.
     */
    private ExtraTicker() {}

    /**
     * Shown in the entity's name tag, in chat messages and in the hover text of the announcement
     * link.
     */
    public static final String MERCHANT_NAME = "BlackFantasy le Marchand";

    // ============================================================
    //  Le Marchand Ambulant : passe 30 minutes par cycle de 4 h,
    //  à un moment déterministe. Invocable par /marchand.
    // ============================================================

    public static final long CYCLE_MS = 4 * 3600_000L;
    /**
     * windowStart adds an offset below 12,000,000 ms (200 minutes), and a visit lasts 30 minutes.
     * A regular window therefore ends by minute 230 of its 240-minute cycle and never crosses into
     * the next cycle, which is why visitIndexAt only checks the current cycle.
     */
    public static final long VISIT_MS = 30 * 60_000L;

    /**
     * The code matches id as a string in offersFor, offerById and applyOffer. cur selects the
     * currency in price, currencyBalance and spendCurrency. base is the price before scaling, and
     * stock caps purchases per slot within one visit. desc and icon are not read in this class.
     */
    public record Offer(String id, String name, String desc, String icon,
                        String cur, int base, int stock) {}

    /**
     * Order matters: offerById falls back to the first entry for an unknown id. The mystere, style
     * and bonbons entries are kept out of the random pool and added by their own rules in
     * offersFor.
     */
    public static final java.util.List<Offer> OFFERS = java.util.List.of(
            new Offer("coffre_l", "Coffre légendaire", "Un coffre légendaire, à ouvrir dans les Quêtes.", "chest_l", "gems", 60, 3),
            new Offer("coffres_r", "Lot de 3 coffres rares", "Trois coffres rares d'un coup.", "chest_r", "gems", 45, 2),
            new Offer("relique_e", "Relique épique garantie", "Une relique tirée au sort, au moins Épique.", "chest_l", "dust", 300, 1),
            new Offer("relique_l", "Relique légendaire garantie", "Une relique tirée au sort, au moins Légendaire.", "chest_l", "dust", 1200, 1),
            new Offer("potion_prod", "Potion de production ×2", "Production doublée pendant 15 minutes.", "potion", "gems", 40, 2),
            new Offer("potion_gem", "Potion de gemmes ×2", "Deux fois plus de gemmes pendant 15 minutes.", "potion", "souls", 150, 2),
            new Offer("potion_clic", "Potion de pioche ×3", "Coups de pioche ×3 pendant 10 minutes.", "potion", "souls", 100, 2),
            new Offer("pepites", "Sac de pépites", "2 heures de production d'un coup.", "nugget", "gems", 25, 3),
            new Offer("bourse", "Bourse de 40 gemmes", "Échange ta poussière de forge contre des gemmes.", "gem", "dust", 250, 2),
            new Offer("poussiere", "200 poussière de forge", "Échange tes âmes contre de la poussière de forge.", "u_pioche", "souls", 120, 2),
            new Offer("style", "Style « Marchand ambulant »", "Badge ⚖ exclusif : seulement chez le marchand, et pas à chaque passage.", "palette", "gems", 250, 1),
            new Offer("mystere", "Sac mystère", "Une surprise : coffres, relique, poussière, pépites ou gemmes.", "chest_c", "gems", 80, 2),
            new Offer("bonbons", "Coffre rare contre bonbons", "Pendant Halloween : tes bonbons contre un coffre rare.", "candy", "candy", 25, 3));

    // Passage de test : fin et index du créneau forcé, et mode test.
    public static long testEnd;
    /**
     * When testEnd lies in the future, visitIndexAt reports testVisit whatever the clock says, and
     * windowStart places that index's window so that it ends at testEnd.
     */
    public static long testVisit;
    /**
     * Only read by buy, which refuses purchases during the test visit unless IdleMine is itself in
     * test mode.
     */
    public static boolean testMode;

    /**
     * Début de la fenêtre d'une visite (déterministe par cycle : mêmes
     * horaires pour TOUS les joueurs, et estimables à l'avance).
     */
    public static long windowStart(long cycle) {
        // This override applies whenever testEnd is positive, even after it has passed. It keeps
        // windowStart(testVisit) + VISIT_MS equal to testEnd.
        if (cycle == testVisit && testEnd > 0) {
            return testEnd - VISIT_MS;
        }
        // Each cycle gets its own seeded Random, so every client, and every call, gets the same
        // offset. nextDouble is in [0, 1), so the offset stays below 12,000,000 ms. Example: an
        // offset of 0.5 starts the visit 6,000,000 ms (100 minutes) after the cycle boundary.
        return cycle * CYCLE_MS
                + (long) (new Random(cycle * 7919L + 13).nextDouble() * 1.2E07);
    }

    /** Index de la visite en cours, ou -1 si le marchand n'est pas là. */
    public static long visitIndexAt(long now) {
        // The test visit takes precedence over the regular schedule for as long as testEnd is
        // ahead of now.
        if (testEnd > now) {
            return testVisit;
        }
        // floorDiv rounds toward negative infinity. For example, now = 20,000,000 gives cycle 1,
        // whose boundary is 14,400,000.
        long cycle = Math.floorDiv(now, CYCLE_MS);
        long start = windowStart(cycle);
        // The window is half-open, [start, start + 30 min). Cycle 0 is a valid index, so callers
        // test for >= 0 rather than > 0.
        return now >= start && now < start + VISIT_MS ? cycle : -1;
    }

    /**
     * Uses the wall clock, so the result can change between two calls made close together.
     */
    public static boolean isHere() {
        return visitIndexAt(System.currentTimeMillis()) >= 0;
    }

    /**
     * Returns 0 when no visit is running. During a live test visit it returns testEnd rather than
     * a recomputed window end.
     */
    public static long visitEndAt(long now) {
        long idx = visitIndexAt(now);
        if (idx < 0) return 0;
        return idx == testVisit && testEnd > now ? testEnd : windowStart(idx) + VISIT_MS;
    }

    /**
     * The next cycle's window cannot start before its boundary, which is already after now. The
     * loop therefore normally returns by its second pass. The third pass and the now + CYCLE_MS
     * fallback only matter when a test override moves a window earlier.
     */
    public static long nextVisitStart(long now) {
        long cycle = Math.floorDiv(now, CYCLE_MS);
        for (int i = 0; i < 3; i++) {
            long s = windowStart(cycle + i);
            if (s > now) return s;
        }
        return now + CYCLE_MS;
    }

    /** Offres du passage {@code cycle} (fixes pour toute la visite). */
    public static java.util.List<Offer> offersFor(long cycle) {
        // A negative cycle yields an empty list, so buy rejects every slot index outside a visit.
        java.util.List<Offer> out = new java.util.ArrayList<>();
        if (cycle < 0) return out;
        // The seed depends only on the cycle, so the list and its order stay fixed for the whole
        // visit. merchBought indexes purchases by slot and relies on that.
        Random r = new Random(cycle * 104729L + 3);
        java.util.List<Offer> pool = new java.util.ArrayList<>();
        for (Offer o : OFFERS) {
            // The pool holds the 10 offers left after removing the three special ones.
            if (!o.id().equals("mystere") && !o.id().equals("bonbons") && !o.id().equals("style")) {
                pool.add(o);
            }
        }
        // The mystery sack always sits in slot 0.
        out.add(offerById("mystere"));
        // Drawing with remove means no offer appears twice. The pool holds 10 entries, so slots 1
        // to 4 are always filled.
        for (int i = 0; i < 4 && !pool.isEmpty(); i++) {
            out.add(pool.remove(r.nextInt(pool.size())));
        }
        // This roll comes from the same seeded Random after the four draws, so whether style
        // appears is fixed per cycle, about one visit in four.
        if (r.nextInt(4) == 0) {
            out.add(offerById("style")); // parfois seulement
        }
        // The Halloween check is not tied to the seed. With it, the list holds at most 7 offers,
        // which fits the 8 counters buy allocates.
        if (IdleMine.isHalloween()) {
            out.add(offerById("bonbons"));
        }
        return out;
    }

    /**
     * Linear search. An unknown id returns the first offer instead of null, so callers never
     * receive null.
     */
    public static Offer offerById(String id) {
        for (Offer o : OFFERS) {
            if (o.id().equals(id)) return o;
        }
        return OFFERS.get(0);
    }

    /**
     * buy passes the count from boughtCount(slot), so the price charged is the one for the next
     * unit in that slot of the current visit.
     */
    public static int price(Offer o, int bought) {
        // A fresh save gives a scale of 1. For example, 3 ascensions, 1 singularity and 10
        // prestiges give 1 + 1.5 + 2 + 0.5 = 5.0.
        IdleMine.Save save = IdleMine.currentSave();
        // le marchand grimpe avec ta progression
        double progressScale = 1.0 + 0.5 * save.ascensionsTotal + 2.0 * save.singularities + 0.05 * save.prestigesTotal;
        // Gem offers scale by progressScale, candy offers never scale, and other currencies scale
        // by its square root (4.5 gives about 2.12).
        double scale = o.cur().equals("gems") ? progressScale
                : o.cur().equals("candy") ? 1 : Math.sqrt(progressScale);
        // Each purchase in the same visit multiplies by 1.5: base 60 with progressScale 4.5 costs
        // 270, then 405, then 608 after rounding; the result is never below 1.
        return (int) Math.max(1, Math.round(o.base() * scale * Math.pow(1.5, bought)));
    }

    /**
     * Counters only count when the save's recorded visit is the current one. A new visit therefore
     * starts every slot at 0 without clearing the array. A slot past the array's end also reads 0.
     */
    public static int boughtCount(int slot) {
        IdleMine.Save save = IdleMine.currentSave();
        long cycle = visitIndexAt(System.currentTimeMillis());
        return cycle >= 0 && save.merchVisit == cycle
                && save.merchBought != null && slot < save.merchBought.length
                ? save.merchBought[slot] : 0;
    }

    /**
     * Once the cosmetic is owned, style counts as sold out whatever its stock. Every other offer
     * is sold out when its slot's purchases reach stock.
     */
    public static boolean isSoldOut(int slot, Offer o) {
        if (o.id().equals("style") && IdleMine.currentSave().cosmetics.contains("marchand")) {
            return true; // style déjà possédé
        }
        return boughtCount(slot) >= o.stock();
    }

    /**
     * An unknown currency has balance 0, so its offers can never be afforded, since price is at
     * least 1.
     */
    public static double currencyBalance(String cur) {
        IdleMine.Save save = IdleMine.currentSave();
        return switch (cur) {
            case "gems" -> save.gemBank;
            case "souls" -> save.souls;
            case "dust" -> save.forgeDust;
            case "candy" -> save.candies;
            default -> 0;
        };
    }

    /**
     * The plural applies only above 1, so 0 and 1 stay singular. The dust label never changes.
     */
    public static String currencyLabel(String cur, double amount) {
        boolean plural = amount > 1.0;
        return switch (cur) {
            case "gems" -> "gemme" + (plural ? "s" : "");
            case "souls" -> "âme" + (plural ? "s" : "");
            case "dust" -> "poussière";
            case "candy" -> "bonbon" + (plural ? "s" : "");
            default -> cur;
        };
    }

    /**
     * Maps a currency to a key, with the same strings that OFFERS uses as icons for gems, dust and
     * candy.
     */
    public static String currencyKey(String cur) {
        return switch (cur) {
            case "gems" -> "gem";
            case "souls" -> "w_gardien";
            case "dust" -> "u_pioche";
            case "candy" -> "candy";
            default -> "";
        };
    }

    /**
     * Deducts without checking the balance, which buy does beforehand. The spend is logged as a
     * negative amount under "marchand." plus the currency, even when the currency is unknown and
     * nothing is deducted.
     */
    private static void spendCurrency(String cur, int amount) {
        IdleMine.Save save = IdleMine.currentSave();
        switch (cur) {
            case "gems" -> save.gemBank -= amount;
            case "souls" -> save.souls -= amount;
            case "dust" -> save.forgeDust -= amount;
            case "candy" -> save.candies -= amount;
            default -> {}
        }
        IdleMine.recordSource("marchand." + cur, -amount);
    }

    /** Marchand présent, pendant une visite, à moins de 10 blocs du joueur. */
    public static boolean isNearby() {
        // 100 is 10 blocks squared, compared with the squared distance to avoid a square root.
        Minecraft mc = Minecraft.getInstance();
        return merchant != null && mc.player != null && isHere()
                && merchant.distanceToSqr(mc.player) < 100;
    }

    /** Achat d'une offre du marchand. Retourne le message de résultat. */
    public static String buy(int slot) {
        long now = System.currentTimeMillis();
        long cycle = visitIndexAt(now);
        // The list is built before the checks. A negative cycle gives an empty list, and the slot
        // test below then rejects it.
        java.util.List<Offer> offers = offersFor(cycle);
        // Returning null means nothing was charged or granted. Callers tell failure apart from
        // success by the null.
        if (cycle < 0 || slot < 0 || slot >= offers.size() || !isNearby()
                || !IdleMine.isOnHomeServer()) {
            return null; // marchand parti entre-temps : rien ne se passe
        }
        // A test visit only allows purchases inside the test game. Elsewhere the player is told
        // why, and nothing happens.
        if (testMode && cycle == testVisit && testEnd > now && !IdleMine.isTestMode()) {
            ModuleRegistry.sendMessage(Component.literal(
                    "⚖ Passage de test : les achats ne marchent que dans la partie de test.")
                    .withStyle(ChatFormatting.YELLOW));
            return null;
        }
        Offer o = offers.get(slot);
        if (isSoldOut(slot, o)) {
            return null;
        }
        // The price is taken from the purchases made so far in this slot during this visit, so
        // each extra unit costs 1.5 times more.
        int price = price(o, boughtCount(slot));
        // The balance is a double compared against the int price. Currencies are never allowed to
        // go negative through this path.
        if (currencyBalance(o.cur()) < price) {
            return null;
        }
        IdleMine.Save save = IdleMine.currentSave();
        // The first purchase of a new visit replaces the counters. Eight entries cover the at most
        // 7 offers offersFor can produce.
        if (save.merchVisit != cycle || save.merchBought == null
                || save.merchBought.length < 8) {
            save.merchVisit = cycle;
            save.merchBought = new int[8];
        }
        // Currency is taken before the counters and the reward. If applyOffer failed, the purchase
        // would still be recorded and paid for.
        spendCurrency(o.cur(), price);
        save.merchBought[slot]++;
        save.merchBuys++;
        String outcome = applyOffer(o);
        IdleMine.playSound(SoundEvents.VILLAGER_YES, 1.0f, 0.7f);
        IdleMine.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f, 0.5f);
        IdleMine.setMessage("⚖ Marchand : " + outcome);
        if (merchant != null) {
            for (int i = 0; i < 6; i++) {
                spawnParticles(merchant.level(), ParticleTypes.HAPPY_VILLAGER,
                        merchant.position().add(0, 1.6, 0), 0.6, 0.05);
            }
            // Max only ever extends the stay, keeping at least 45 s after the purchase without
            // cutting a longer remaining time.
            despawnAt = Math.max(despawnAt, now + 45_000L); // il prend son temps
        }
        // Saves once, after the currency, counters and reward have all changed.
        IdleMine.saveGame();
        return outcome;
    }

    private static String applyOffer(Offer o) {
        IdleMine.Save save = IdleMine.currentSave();
        switch (o.id()) {
            case "coffre_l" -> {
                IdleMine.addChest(2);
                return "un coffre légendaire !";
            }
            case "coffres_r" -> {
                for (int i = 0; i < 3; i++) {
                    IdleMine.addChest(1);
                }
                return "3 coffres rares !";
            }
            // Both relic offers share this branch: relique_l passes 3 for both arguments and
            // relique_e passes 2. A null relic is shown as "?".
            case "relique_e", "relique_l" -> {
                IdleExtra.Relic r = IdleExtra.addRelic(o.id().equals("relique_l") ? 3 : 2,
                        o.id().equals("relique_l") ? 3 : 2);
                return "relique « " + (r != null ? r.name : "?") + " » !";
            }
            case "potion_prod" -> {
                // Boost durations are in seconds: 900 is 15 minutes and 600 below is 10, matching
                // the returned text.
                IdleMine.addBoost(IdleMine.BoostKind.PROD, 2.0, 900, "Potion du marchand", "potion");
                return "production ×2 pendant 15 min !";
            }
            case "potion_gem" -> {
                IdleMine.addBoost(IdleMine.BoostKind.GEM, 2.0, 900, "Potion de gemmes du marchand", "potion");
                return "gemmes ×2 pendant 15 min !";
            }
            case "potion_clic" -> {
                IdleMine.addBoost(IdleMine.BoostKind.CLICK, 3.0, 600, "Potion de pioche du marchand", "potion");
                return "coups de pioche ×3 pendant 10 min !";
            }
            case "pepites" -> {
                // 7200 seconds of the total rate is two hours of production, with a floor of 1000.
                // For example, 5 per second gives 36,000.
                double gain = Math.max(1000, IdleMine.totalRate() * 7200);
                IdleMine.addCoins(gain);
                return "+" + IdleMine.formatNumber(gain) + " pépites !";
            }
            case "bourse" -> {
                IdleMine.addGemsFrom(40, "marchand");
                return "+40 gemmes !";
            }
            case "poussiere" -> {
                // Dust is added straight to the save and logged, while gems go through
                // addGemsFrom.
                save.forgeDust += 200;
                IdleMine.recordSource("dust.marchand", 200);
                return "+200 poussière de forge !";
            }
            case "style" -> {
                // The check prevents a duplicate entry. isSoldOut already blocks rebuying once the
                // cosmetic is owned.
                if (!save.cosmetics.contains("marchand")) {
                    save.cosmetics.add("marchand");
                }
                return "style de badge « Marchand ambulant » !";
            }
            case "bonbons" -> {
                IdleMine.addChest(1);
                return "un coffre rare !";
            }
            // Handles mystere and any id that has no case of its own.
            default -> {
                // sac mystère
                int roll = random.nextInt(100);
                if (roll < 25) {
                    IdleMine.addChest(2);
                    IdleMine.addChest(2);
                    return "sac mystère : 2 coffres légendaires !";
                } else if (roll < 45) {
                    IdleExtra.Relic r = IdleExtra.addRelic(2, 2);
                    return "sac mystère : relique « " + (r != null ? r.name : "?") + " » !";
                } else if (roll < 65) {
                    save.forgeDust += 400;
                    IdleMine.recordSource("dust.marchand", 400);
                    return "sac mystère : +400 poussière de forge !";
                } else if (roll < 85) {
                    double gain = Math.max(1000, IdleMine.totalRate() * 3600 * 4);
                    IdleMine.addCoins(gain);
                    return "sac mystère : +" + IdleMine.formatNumber(gain) + " pépites (4 h) !";
                } else {
                    IdleMine.addGemsFrom(60, "marchand");
                    return "sac mystère : +60 gemmes !";
                }
            }
        }
    }

    // ------------------------------------------------------------
    //  Entité du marchand : un faux joueur côté client.
    // ------------------------------------------------------------
    public static final class MerchantPlayer extends RemotePlayer {
        /**
         * Each spawn gets a new random UUID under the same profile name.
         */
        public MerchantPlayer(ClientLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "BlackFantasy"));
        }

        // Skin fixe du marchand.
        @Override
        public PlayerSkin getSkin() {
            // Every merchant returns the single shared skin built below.
            return skin;
        }

        // Affiché comme un joueur en survie.
        @Override
        public net.minecraft.world.level.GameType gameMode() {
            return net.minecraft.world.level.GameType.SURVIVAL;
        }

        // Pas bousculé par les joueurs.
        @Override
        public boolean isPushable() {
            // Players walking into it do not move it.
            return false;
        }

        // Nom affiché au-dessus de la tête, en or.
        @Override
        public net.minecraft.network.chat.Component getDisplayName() {
            return net.minecraft.network.chat.Component
                    .literal(MERCHANT_NAME)
                    .withStyle(net.minecraft.ChatFormatting.GOLD);
        }

        // Nom toujours affiché.
        @Override
        public boolean shouldShowName() {
            return true;
        }
    }

    /* Le skin custom du marchand (assets/zalsato_qol/textures/entity/marchand.png). */
    private static final Identifier skinId =
            Identifier.fromNamespaceAndPath("zalsato_qol", "entity/marchand");

    /**
     * Built once at class load from the mod's texture. The two nulls leave the other texture slots
     * empty, and the model is the wide one.
     */
    private static final PlayerSkin skin = new PlayerSkin(
            new ClientAsset.ResourceTexture(skinId,
                    Identifier.fromNamespaceAndPath("zalsato_qol", "textures/entity/marchand.png")),
            null, null, PlayerModelType.WIDE, true);

    // ------------------------------------------------------------
    //  État du marchand.
    // ------------------------------------------------------------
    public static MerchantPlayer merchant;
    /**
     * Wall-clock time in ms after which tick removes the merchant. summon sets it, and openShop,
     * buy and tick only move it with max or min.
     */
    private static long despawnAt;
    private static long spawnedAt;
    /**
     * Starts at Long.MIN_VALUE so that the first visit seen is always announced. After that it
     * holds the last announced visit index.
     */
    private static long announcedVisit = Long.MIN_VALUE;
    /**
     * Set when the shop opens. tick clears it the first time the screen is gone and shortens the
     * stay then.
     */
    private static boolean shopOpened;
    /**
     * Unseeded and shared by particles, spawn angle, idle animation and the mystery sack, kept
     * apart from the seeded schedule.
     */
    private static final Random random = new Random();
    /**
     * Counts down from -2,000,000, so each summoned merchant gets a fresh negative id.
     */
    private static int nextEntityId = -2_000_000;

    public static boolean isPresent() {
        return merchant != null;
    }

    /** Enregistre /marchand et le clic droit sur le marchand. */
    public static void init() {
        // The command only queues summon on the client thread through execute, so the entity is
        // added from the game's own thread.
        net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback.EVENT
                .register((dispatcher, ctx) -> dispatcher.register(
                        net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal("marchand")
                                .executes(c -> {
                                    net.minecraft.client.Minecraft.getInstance()
                                            .execute(ExtraTicker::summon);
                                    return 1;
                                })));
        net.fabricmc.fabric.api.event.player.UseEntityCallback.EVENT.register(
                (player, level, hand, entity, hit) -> {
                    // FAIL stops further processing of the right-click on the merchant. Other
                    // entities get PASS and behave normally.
                    if (entity == merchant && entity != null) {
                        if (level.isClientSide()) {
                            net.minecraft.client.Minecraft.getInstance()
                                    .execute(ExtraTicker::openShop);
                        }
                        return net.minecraft.world.InteractionResult.FAIL;
                    }
                    return net.minecraft.world.InteractionResult.PASS;
                });
        // Le marchand ne peut pas être frappé.
        net.fabricmc.fabric.api.event.player.AttackEntityCallback.EVENT.register(
                (player, level, hand, entity, hit) ->
                        entity == merchant && entity != null
                                ? net.minecraft.world.InteractionResult.FAIL
                                : net.minecraft.world.InteractionResult.PASS);
        // On disconnect the level is going away, so only the reference is dropped and no removal
        // is attempted.
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT
                .register((handler, mc) -> forgetMerchant());
    }

    /** Clic droit sur le marchand : ouvre la boutique. */
    public static void openShop() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (merchant == null) {
            return;
        }
        // Opens the idle screen. tick treats any QoLScreen as "still at the shop".
        mc.gui.setScreen(fr.zalsato.qol.QoLScreen.openIdle());
        shopOpened = true;
        IdleMine.playSound(SoundEvents.VILLAGER_TRADE, 1.0f, 0.6f);
        // The stay lasts at least one minute after opening and is never shortened here.
        despawnAt = Math.max(despawnAt, System.currentTimeMillis() + 60_000);
    }

    /** /marchand : fait venir le marchand pour 90 s. */
    public static void summon() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return;
        long now = System.currentTimeMillis();
        // Outside the home server, or with the idle module off, nothing is spawned.
        if (!ModuleRegistry.isEnabled("idle") || !IdleMine.isOnHomeServer()) {
            ModuleRegistry.sendMessage(Component.literal(
                    "Le marchand ne vient que sur Zalsato, BlokaMine Idle activé.")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // The wait is reported in seconds, from the start of the next visit window.
        if (!isHere()) {
            ModuleRegistry.sendMessage(Component.literal(
                    "⚖ Le marchand ambulant n'est pas là. Prochain passage dans "
                            + IdleMine.formatDuration((nextVisitStart(now) - now) / 1000)
                            + ".").withStyle(ChatFormatting.YELLOW));
            return;
        }
        if (merchant != null) {
            // Déjà tout près : un simple rappel suffit.
            if (merchant.level() == mc.level && merchant.distanceToSqr(p) < 36) {
                ModuleRegistry.sendMessage(Component.literal(
                        "⚖ " + MERCHANT_NAME + " est déjà à côté de toi : clic droit sur lui.")
                        .withStyle(ChatFormatting.GOLD));
                return;
            }
            despawn(false);
        }
        // Un pas de côté face à toi, au sol (scan vertical simple).
        ClientLevel level = mc.level;
        // The angle turns 50 to 69 degrees off the player's facing. Minecraft's facing vector is
        // (-sin, cos), so the spot is 2.3 blocks from the player in that direction.
        double rad = Math.toRadians(p.getYRot() + 50 + random.nextInt(20));
        Vec3 spot = p.position().add(-Math.sin(rad) * 2.3, 0, Math.cos(rad) * 2.3);
        BlockPos base = BlockPos.containing(spot);
        double y = p.getY();
        // Checks from one block above down to three below. The first cell with solid collision
        // underneath and two free cells for feet and head sets y. If none is found, the player's
        // own height is kept.
        for (int dy = 1; dy >= -3; dy--) {
            BlockPos c = base.above(dy);
            if (!level.getBlockState(c.below()).getCollisionShape(level, c.below()).isEmpty()
                    && level.getBlockState(c).getCollisionShape(level, c).isEmpty()
                    && level.getBlockState(c.above()).getCollisionShape(level, c.above()).isEmpty()) {
                y = c.getY();
                break;
            }
        }
        MerchantPlayer m = new MerchantPlayer(level);
        // The id is set before addEntity, so the level registers the entity under that id and
        // despawn can remove it by id.
        m.setId(nextEntityId--);
        m.setPos(spot.x, y, spot.z);
        m.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                new ItemStack(Items.EMERALD));
        // The merchant faces the player at once instead of turning gradually on the first frame.
        faceTowards(m, p, true);
        level.addEntity(m);
        merchant = m;
        spawnedAt = now;
        // Lifetime is 90 s. shopOpened is reset, so a close left over from an earlier merchant
        // cannot shorten it.
        despawnAt = now + 90_000;
        shopOpened = false;
        for (int i = 0; i < 24; i++) {
            spawnParticles(level, ParticleTypes.POOF, m.position().add(0, 1.0, 0), 0.9, 0.08);
        }
        for (int i = 0; i < 10; i++) {
            spawnParticles(level, ParticleTypes.HAPPY_VILLAGER, m.position().add(0, 1.2, 0), 1.0, 0.05);
        }
        IdleMine.playSound(SoundEvents.WANDERING_TRADER_REAPPEARED, 1.0f, 0.8f);
        ModuleRegistry.sendMessage(Component.literal(
                        "⚖ " + MERCHANT_NAME + " est arrivé ! Clic droit sur lui pour ouvrir sa boutique.")
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * atan2(dz, dx) minus 90 degrees converts the direction into Minecraft's yaw. Pitch is clamped
     * to ±40. Gradual mode moves the head 25 % of the remaining turn and the body 10 % toward the
     * head, and wrapDegrees picks the short way: a head at 170 aiming at -170 turns +5, not -85.
     * The previous-tick fields are set equal to the current ones so rendering does not interpolate
     * from an older angle.
     */
    private static void faceTowards(MerchantPlayer m, LocalPlayer p, boolean instant) {
        double dx = p.getX() - m.getX();
        double dz = p.getZ() - m.getZ();
        double dy = p.getEyeY() - m.getEyeY();
        float yaw = (float) (net.minecraft.util.Mth.atan2(dz, dx) * (180 / Math.PI)) - 90f;
        float pitch = (float) -(net.minecraft.util.Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * (180 / Math.PI));
        float headTarget = instant ? yaw : m.getYHeadRot()
                + net.minecraft.util.Mth.wrapDegrees(yaw - m.getYHeadRot()) * 0.25f;
        m.setYHeadRot(headTarget);
        m.yHeadRotO = headTarget;
        m.setYRot(headTarget);
        m.yRotO = headTarget;
        m.yBodyRot = instant ? headTarget
                : m.yBodyRot + net.minecraft.util.Mth.wrapDegrees(headTarget - m.yBodyRot) * 0.1f;
        m.yBodyRotO = m.yBodyRot;
        m.setXRot(net.minecraft.util.Mth.clamp(pitch, -40f, 40f));
        m.xRotO = m.getXRot();
    }

    /**
     * The field is cleared before removal, so a removal that throws still leaves no merchant. The
     * exception is reported instead of propagating into the tick.
     */
    public static void despawn(boolean withEffects) {
        MerchantPlayer m = merchant;
        merchant = null;
        if (m == null) {
            return;
        }
        try {
            if (withEffects && m.level() instanceof ClientLevel level) {
                for (int i = 0; i < 24; i++) {
                    spawnParticles(level, ParticleTypes.POOF, m.position().add(0, 1.0, 0), 0.9, 0.08);
                }
                IdleMine.playSound(SoundEvents.WANDERING_TRADER_DISAPPEARED, 1.0f, 0.8f);
            }
            if (m.level() instanceof ClientLevel level) {
                level.removeEntity(m.getId(), net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
            }
        } catch (Exception e) {
            ErrorReporter.report("IdleMerchant.despawn", e);
        }
    }

    /** Oublie le marchand sans toucher au monde (à la déconnexion). */
    public static void forgetMerchant() {
        merchant = null;
    }

    /** Retire le marchand sans effets. */
    public static void despawnIfPresent() {
        if (merchant != null) {
            despawn(false);
        }
    }

    /**
     * Position is spread evenly around the point. Vertical speed is only upward, while horizontal
     * speed can go either way.
     */
    private static void spawnParticles(Level level, net.minecraft.core.particles.ParticleOptions type,
                                       Vec3 at, double spread, double speed) {
        level.addParticle(type,
                at.x + (random.nextDouble() - 0.5) * spread,
                at.y + (random.nextDouble() - 0.5) * spread,
                at.z + (random.nextDouble() - 0.5) * spread,
                (random.nextDouble() - 0.5) * speed,
                random.nextDouble() * speed,
                (random.nextDouble() - 0.5) * speed);
    }

    /**
     * Tick de l'idle : annonce de la visite du marchand et animation/cycle de vie du marchand spawné.
     */
    public static void tick(Minecraft client, long now) {
        // --- Le Marchand Ambulant ---
        long visit = visitIndexAt(now);
        // Each visit index is announced once. With no player the announcement waits for a later
        // tick, since announcedVisit stays unchanged.
        if (visit >= 0 && announcedVisit != visit && client.player != null) {
            announcedVisit = visit;
            ModuleRegistry.sendMessage(Component.literal(
                            "⚖ Marchand ambulant disponible ! Il reste "
                                    + IdleMine.formatDuration((visitEndAt(now) - now) / 1000) + ". ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("[Invoquer]")
                            .withStyle(s -> s.withColor(ChatFormatting.GREEN).withBold(true)
                                    .withClickEvent(new net.minecraft.network.chat.ClickEvent
                                            .RunCommand("/marchand"))
                                    .withHoverEvent(new net.minecraft.network.chat.HoverEvent
                                            .ShowText(Component.literal(
                                            "Faire venir " + MERCHANT_NAME + " à côté de toi"))))));
            IdleMine.playSound(SoundEvents.WANDERING_TRADER_AMBIENT, 1.0f, 0.7f);
            IdleMine.setMessage("⚖ Marchand ambulant disponible !");
        }
        if (merchant == null) {
            return;
        }
        LocalPlayer p = client.player;
        // A level change or an entity removed elsewhere just drops the reference, because the
        // entity is already gone from the current level.
        if (p == null || client.level == null
                || merchant.level() != client.level || merchant.isRemoved()) {
            merchant = null;
            return;
        }
        boolean atShop = client.gui.screen() instanceof fr.zalsato.qol.QoLScreen;
        if (atShop) {
            // While the screen is open, the end time is pushed to at least 20 s ahead on every
            // tick.
            despawnAt = Math.max(despawnAt, now + 20_000); // s'il reste dans la boutique, il reste
        } else if (shopOpened) {
            // la boutique s'est refermée : il repart bientôt
            shopOpened = false;
            // Min caps the remaining stay at 20 s, even if a purchase or opening had granted more.
            despawnAt = Math.min(despawnAt, now + 20_000);
        }
        // When the visit window ends, the merchant leaves with effects and a farewell, whatever
        // despawnAt says.
        if (visit < 0) {
            despawn(true);
            ModuleRegistry.sendMessage(Component.literal(
                            "⚖ " + MERCHANT_NAME + " reprend la route. À la prochaine !")
                    .withStyle(ChatFormatting.GOLD));
            return;
        }
        // 24 * 24 = 576, the squared distance beyond which a player who walked away loses the
        // merchant.
        if (now > despawnAt || merchant.distanceToSqr(p) > 24 * 24) {
            despawn(true);
            return;
        }
        // Il te regarde, s'ennuie un peu.
        faceTowards(merchant, p, false);
        // Odds are per call: about one swing in 160 ticks and one particle puff in 40.
        if (random.nextInt(160) == 0) {
            merchant.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        }
        if (random.nextInt(40) == 0) {
            spawnParticles(merchant.level(), ParticleTypes.HAPPY_VILLAGER,
                    merchant.position().add(0, 2.1, 0), 0.5, 0.02);
        }
    }
}
