package fr.zalsato.qol;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Combat PvE : gestion client des mobs. Les mobs vivent cote client uniquement ; quitter le serveur
 * les fait tous disparaitre.
 */
public final class ClientCombat {
    private ClientCombat() {}

    public static final float REACH = 3.5f; // portee de frappe
    public static final float HITBOX_MARGIN = 0.2f; // marge clic / rendu en plus de la hitbox de contact

    public static final java.util.Random random = new java.util.Random();
    public static final List<Mob> mobs = new ArrayList<>();

    /** Instance runtime d'un mob — etat uniquement, le comportement vient de {@link RpgMobs.MobType}. */
    public static final class Mob {
        public final RpgMobs.MobType type;
        public double x, y, z, prevX, prevY, prevZ;
        public float yaw, prevYaw, health, maxHealth;
        public int ageTicks;
        public int attackCooldown;
        public int attackTicks = -1;   // -1 = inactif, sinon frame d'attaque (0 au declenchement)
        public int hurtTicks;
        public int deathTicks = -1;    // -1 = vivant, sinon temps depuis la mort
        public int hitCount;           // nombre de coups recus du joueur
        public float damageDealt;      // degats totaux infliges au joueur
        public float lagHealth = -1f;  // PV encore "affiches" de la part lente (-1 = pas encore initialise)
        public long spawnTime = System.currentTimeMillis();
        public long lastHitTime;       // dernier coup RECU (cale le rendu de la part lente, cf. renderOverlay)
        public boolean walking;
        public boolean summoned;       // invoque par le joueur : pose sans verifier le sol, ne despawn pas au loin
        public boolean hitLanded;      // le coup de cette attaque a-t-il deja ete porte

        public Mob(RpgMobs.MobType type) {
            this.type = type;
        }
    }

    private static int attackCooldown;        // anti spam de clic cote client
    private static int spawnTimer;            // ticks depuis le dernier spawn aleatoire
    private static int idleTicks;             // ticks passes hors surface
    private static int hurtFlashTicks;        // duree du flash de degats (mob qui frappe)
    private static int calmTicks;             // ticks depuis le dernier coup recu
    private static long lastAttackTime;       // dernier coup porte a un mob (filtre des packets d'interaction)
    /** Nombre de coups portes aux mobs. */
    public static int attackCount;
    /** Interactions observees autour d'un coup porte a un mob : nom de packet -> nombre. */
    public static final java.util.Map<String, Integer> interactionCounts = new java.util.concurrent.ConcurrentHashMap<>();
    public static boolean showHitboxes; // contour de la hitbox de tous les mobs vivants
    public static final List<FloatingText> floatingTexts = new ArrayList<>();
    private static final java.util.Map<String, BbModel> modelCache = new java.util.HashMap<>();

    public record FloatingText(double x, double y, double z, String text, int color, long born) {}

    /** Branche les evenements de la simulation. */
    public static void init() {
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.register(ClientCombat::onClientTick);
        net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.COLLECT_SUBMITS.register(ClientCombat::renderMobs);
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT
                .register((handler, client) -> Minecraft.getInstance().execute(() -> despawnAll("deconnexion")));
        // les interceptions de clic passent par ces points d'accroche (voir Hooks)
        fr.zalsato.qol.Hooks.startAttackOverride = ClientCombat::onAttackEntity;
        fr.zalsato.qol.Hooks.holdAttackOverride = ClientCombat::onAttackBlock;
        fr.zalsato.qol.Hooks.packetSentListener = ClientCombat::onPacketSent;
    }

    /** Accesseurs pour les compteurs du HUD. */
    public static int getMobCount() {
        return mobs.size();
    }

    public static int getHurtFlashTicks() {
        return hurtFlashTicks;
    }

    /** Dimension du joueur pour la logique de combat : "NETHER", "END", sinon "OVERWORLD". */
    public static String getCurrentDimension(Minecraft client) {
        String dim = DimensionHelper.miningStats.detectWorld(client);
        return "NETHER".equals(dim) || "END".equals(dim) ? dim : "OVERWORLD";
    }

    /** Altitude a partir de laquelle les mobs apparaissent, selon la dimension. */
    public static int getMinSpawnHeight(Minecraft client) {
        Rpg.Balance b = Rpg.getBalance();
        return switch (getCurrentDimension(client)) {
            case "NETHER" -> b.levelCapB;
            case "END" -> b.levelCapC;
            default -> b.levelCapA;
        };
    }

    /** Vrai si le joueur est au sol, sans voler, au-dessus de l'altitude minimale de la dimension. */
    public static boolean isPlayerOnSurface(Minecraft client) {
        LocalPlayer player = client.player;
        return player != null && !player.getAbilities().flying
                && player.onGround() && player.getY() >= getMinSpawnHeight(client);
    }

    /** Dimension utilisable en combat — l'End demande le bonus A ou l'auto-craft disponible. */
    public static boolean canSpawnIn(String dim) {
        return !"END".equals(dim) || Rpg.getBalance().bonusA > 0 || fr.zalsato.qol.CraftModule.autoCraftAvailable;
    }

    /** Tire un type de mob ponderé par son poids, dans la dimension donnee. */
    public static RpgMobs.MobType pickMobType(String world) {
        int total = 0;
        for (RpgMobs.MobType m : RpgMobs.monsters) if (m.world().equals(world)) total += m.weight();
        // With no weighted monster in this dimension the result is null, and trySpawnMob then does
        // nothing.
        if (total <= 0) return null;
        int r = random.nextInt(total);
        for (RpgMobs.MobType m : RpgMobs.monsters) {
            if (!m.world().equals(world)) continue;
            r -= m.weight();
            // Walks the cumulative weights. For example, with weights 3 and 1 and total 4, r
            // values 0 to 2 pick the first type and 3 picks the second.
            if (r < 0) return m;
        }
        return null;
    }

    /**
     * Fait apparaitre un mob du type donne autour du joueur, dans une direction aleatoire, entre
     * min et max blocs, sur un sol receptif (bloc solide dessous et deux blocs d'air dessus).
     * summon = invocation du joueur : pas de verification du sol, ne despawn pas au loin.
     */
    public static Mob trySpawnMob(Minecraft client, RpgMobs.MobType type, double minDist, double maxDist, boolean summon) {
        LocalPlayer player = client.player;
        if (player == null || client.level == null || type == null) return null;
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist = minDist + random.nextDouble() * (maxDist - minDist);
            double sx = player.getX() + Math.cos(angle) * dist;
            double sz = player.getZ() + Math.sin(angle) * dist;
            double sy = player.getY(); // a la hauteur du joueur
            BlockPos ground = BlockPos.containing(sx, sy - 0.5, sz);
            // Non-summoned spawns need a non-air block under the feet and two air blocks above. A
            // failed attempt tries another random point, for at most 8 tries before giving up with
            // null.
            if (!summon && (client.level.getBlockState(ground).isAir()
                    || !client.level.getBlockState(ground.above()).isAir()
                    || !client.level.getBlockState(ground.above(2)).isAir())) continue; // invocation : posee ou elle veut
            Mob m = new Mob(type);
            m.prevX = m.x = sx; m.prevY = m.y = sy; m.prevZ = m.z = sz;
            // HP are scaled by equipCostA percent and rounded, with a minimum of 1. For example,
            // 20 hp at 150 gives 30.
            m.health = m.maxHealth = Math.max(1, Math.round(type.hp() * Rpg.getBalance().equipCostA / 100f));
            m.attackCooldown = 30; // petit repit avant la premiere attaque
            m.summoned = summon;
            // Initial yaw uses the same atan2(-dx, -dz) convention as the tick, so a new mob faces
            // the player from its first frame.
            m.yaw = m.prevYaw = (float) Math.atan2(-(player.getX() - sx), -(player.getZ() - sz));
            mobs.add(m);
            playMobSound(m, type.ambient(), 0.9f); // grognement d'apparition
            for (int i = 0; i < 8; i++) { // petite bouffee d'apparition (poof)
                client.level.addParticle(net.minecraft.core.particles.ParticleTypes.POOF,
                        sx, sy + 0.2, sz, random.nextGaussian() * 0.05, 0.05, random.nextGaussian() * 0.05);
            }
            if (!summon) Rpg.logEvent("spawn", type.id()); // telemetrie des spawns aleatoires
            return m;
        }
        return null;
    }

    /** Fait disparaitre tous les mobs et rend la reserve associee aux mobs aleatoires encore vivants. */
    public static void despawnAll(String reason) {
        int count = 0;
        // Only random mobs still alive return their slot to the reserve; summoned mobs and corpses
        // in their death fade never took one. The count is taken before clear() empties the list.
        for (Mob m : mobs) if (!m.summoned && m.deathTicks < 0) count++; // les vivants aleatoires rendent leur place en reserve
        mobs.clear();
        if (count > 0) {
            Rpg.PlayerData d = Rpg.getData();
            // Refunds are capped at capacityCap, so despawning several mobs when the reserve is
            // almost full may return fewer slots than mobs.
            d.inventoryCount = Math.min(Rpg.getBalance().capacityCap, d.inventoryCount + count);
            Rpg.logEvent("despawn", reason + " " + count);
            Rpg.markChanged();
        }
    }

    /**
     * Tick de simulation : deplacement des mobs, attaque du joueur, et apparition aleatoire quand
     * le joueur est en surface, sous le nombre max de mobs, avec une reserve non vide.
     */
    private static void onClientTick(Minecraft client) {
        if (attackCooldown > 0) attackCooldown--;
        if (hurtFlashTicks > 0) hurtFlashTicks--;
        floatingTexts.removeIf(t -> System.currentTimeMillis() - t.born > 900);
        if (client.player == null || client.level == null) return;

        // sans partie lancee, pas de combat (et tout mob restant part en reserve)
        if (!Rpg.playing()) {
            if (!mobs.isEmpty()) despawnAll("arret");
            return;
        }
        calmTicks++; // compte tant que playing() : sert au soin naturel
        Rpg.Balance bal = Rpg.getBalance();
        // Runs only while a game is active; any tick where playing() is false returns early above,
        // so calm time does not accumulate then.
        String world = getCurrentDimension(client);
        boolean onSurface = isPlayerOnSurface(client);
        idleTicks = onSurface ? 0 : idleTicks + 1;
        int alive = 0;
        for (Mob m : mobs) if (m.deathTicks < 0) alive++;

        // apparition aleatoire : surface, dimension autorisee, sous le nombre max de mobs, reserve non vide, delai ecoule
        if (onSurface && canSpawnIn(world) && alive < bal.tierAUnlock
                && Rpg.getData().inventoryCount > 0 && ++spawnTimer >= bal.tierBUnlock * 20) {
            spawnTimer = 0;
            if (trySpawnMob(client, pickMobType(world), 8, 16, false) != null) {
                // A reserve slot is used only when a spawn actually succeeds; failed placement
                // keeps it.
                Rpg.getData().inventoryCount--;
                Rpg.markChanged();
            }
        }

        // hors surface trop longtemps : tout part en reserve
        if (!mobs.isEmpty() && idleTicks > 200) despawnAll("couche");

        LocalPlayer player = client.player;
        Iterator<Mob> it = mobs.iterator();
        while (it.hasNext()) {
            Mob m = it.next();
            // Previous positions are saved before any movement, so rendering can interpolate
            // between the two ticks with the partial tick.
            m.prevX = m.x; m.prevY = m.y; m.prevZ = m.z; m.prevYaw = m.yaw;
            m.ageTicks++;
            if (m.hurtTicks > 0) m.hurtTicks--;
            // part lente de la barre de PV (cf. renderOverlay) : apres 300 ms sans coup recu,
            // elle descend progressivement vers les PV reels.
            if (m.lagHealth < 0) m.lagHealth = m.maxHealth;
            if (m.lagHealth > m.health && System.currentTimeMillis() - m.lastHitTime > 300) {
                // The slow part moves toward the real health by 12% of the gap each tick, at least
                // 0.15 and never below health. For example, from 10 to 4 it first drops by 0.72,
                // to 9.28.
                m.lagHealth = Math.max(m.health, m.lagHealth - Math.max(0.15f, (m.lagHealth - m.health) * 0.12f));
            }

            if (m.deathTicks >= 0) {
                // Corpses stay for 19 ticks after death (counter 0 to 18) so the death animation
                // and fade can play, then they are dropped without any reserve refund.
                if (++m.deathTicks > 18) it.remove();
                continue;
            }

            if (m.attackCooldown > 0) m.attackCooldown--;
            double dx = player.getX() - m.x;
            double dz = player.getZ() - m.z;
            double dist = Math.sqrt(dx * dx + dz * dz);
            m.yaw = (float) Math.atan2(-dx, -dz); // face au joueur

            // approche : stop a la distance de frappe, jamais en plein coup
            m.walking = dist > m.type.strike() - 0.6 && m.attackTicks < 0;
            if (m.walking) {
                m.x += dx / dist * m.type.speed();
                m.z += dz / dist * m.type.speed();
            }
            // anti-superposition (soft) entre mobs
            for (Mob o : mobs) {
                if (o != m && o.deathTicks < 0) {
                    double sx = m.x - o.x, sz = m.z - o.z;
                    double ds = Math.sqrt(sx * sx + sz * sz);
                    double minSep = (m.type.width() + o.type.width()) / 2.0;
                    if (ds > 0.001 && ds < minSep) {
                        // Each mob in a pair moves half the overlap, so both together end at the
                        // minimum separation. Positions below 0.001 apart are skipped to avoid
                        // dividing by zero.
                        m.x += sx / ds * (minSep - ds) * 0.5;
                        m.z += sz / ds * (minSep - ds) * 0.5;
                    }
                }
            }

            // attaque : lance des qu'a portee et hors cooldown
            if (m.attackTicks < 0 && m.attackCooldown == 0 && dist < m.type.strike()
                    && Math.abs(player.getY() - m.y) < 2.5) {
                m.attackTicks = 0;
                m.hitLanded = false;
                m.attackCooldown = m.type.attackTicks();
                playMobSound(m, m.type.attack(), 1.0f); // grognement de charge
            }
            if (m.attackTicks >= 0) {
                m.attackTicks++;
                if (!m.hitLanded && m.attackTicks >= m.type.hitAt()) {
                    m.hitLanded = true;
                    // le coup ne porte que si le joueur est encore a portee a la frame de frappe
                    if (dist < m.type.strike() + 0.5 && Math.abs(player.getY() - m.y) < 2.5) {
                        mobHitPlayer(m);
                        // mobHitPlayer can lead to onPlayerDefeated, and its despawnAll clears the
                        // list this iterator walks. Calling next() after that would throw
                        // ConcurrentModificationException, so the loop stops here.
                        if (mobs.isEmpty()) break; // defaite : tous les mobs ont ete retires
                    }
                }
                // The attack animation lasts about 20 ticks whatever hitAt is; hitLanded makes
                // sure at most one hit lands per attack.
                if (m.attackTicks > 20) m.attackTicks = -1;
            }

            // despawn si trop loin
            if (!m.summoned && dist > 48) {
                it.remove();
                // A random mob far away gives back its reserve slot, within the capacity cap.
                Rpg.getData().inventoryCount = Math.min(bal.capacityCap, Rpg.getData().inventoryCount + 1);
            }
        }

        // soin naturel : +1 PV periodiquement apres un delai sans coup recu ; -1 = PV pleins
        Rpg.PlayerData pd = Rpg.getData();
        // Healing needs tierDUnlock seconds without taking a hit, then adds 1 HP every tierCUnlock
        // seconds of game time. Math.max(1, ...) guards against a modulo by zero when tierCUnlock
        // is 0. A healthCurrent of -1 means full health and is skipped.
        if (pd.healthCurrent >= 0 && calmTicks > bal.tierDUnlock * 20
                && client.level.getGameTime() % Math.max(1, bal.tierCUnlock * 20) == 0) {
            pd.healthCurrent++;
            // Reaching max health stores -1, the "full" sentinel, rather than the number itself.
            if (pd.healthCurrent >= Rpg.getMaxHealth()) pd.healthCurrent = -1;
        }
    }

    private static void mobHitPlayer(Mob m) {
        Rpg.PlayerData pd = Rpg.getData();
        // Scaled damage is rounded to at least 1 before defense, then rounded to at least 1 again
        // after. For example, damage 5 at equipCostB 100 with 30% defense gives round(5 * 0.7) =
        // 4, and every landed hit costs at least 1 HP.
        int dmg = Math.max(1, Math.round(Math.max(1, Math.round(m.type.damage() * Rpg.getBalance().equipCostB / 100f))
                * (1f - Rpg.getDefenseValue() / 100f))); // reduits par la defense
        // The new health is computed from getCurrentHealth() and not from pd.healthCurrent, which
        // can hold the -1 "full" sentinel.
        int newHealth = Rpg.getCurrentHealth() - dmg;
        m.damageDealt += dmg;
        hurtFlashTicks = 8; calmTicks = 0; // flash de degats + remet le delai de soin a zero
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) {
            client.level.playLocalSound(client.player.getX(), client.player.getY(), client.player.getZ(),
                    SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 0.7f, 1.1f, false);
        }
        if (newHealth <= 0) {
            onPlayerDefeated(m);
        } else {
            pd.healthCurrent = newHealth;
        }
        Rpg.markChanged();
    }

    /** Defaite : ressources reduites de e%, xp perdue de f% de la progression du niveau, 1 item aleatoire perdu. */
    private static void onPlayerDefeated(Mob killer) {
        Rpg.PlayerData pd = Rpg.getData();
        Rpg.Balance bal = Rpg.getBalance();
        int resourcesLost = 0;
        for (java.util.Map.Entry<String, Integer> en : pd.counters.entrySet()) {
            // Integer division rounds down, so counters too small to lose a whole unit are
            // untouched. For example, 3 items at 20% loses 0.
            int lost = en.getValue() * bal.tierEUnlock / 100; // defaite = e% des ressources
            if (lost > 0) { en.setValue(en.getValue() - lost); resourcesLost += lost; }
        }
        // Only progress within the current level is taken into account, so a defeat never drops
        // the player to a lower level. For example, 200 xp into the level at tierFUnlock 25 loses
        // 50.
        long xpStored = Rpg.xpIntoLevel(pd.xp);           // on ne retire qu'une part de la progression dans le niveau
        long xpLost = xpStored * bal.tierFUnlock / 100;
        pd.xp -= xpLost;
        List<String> lootable = new ArrayList<>();
        for (String id : RpgMobs.lootItems) if (pd.counters.getOrDefault(id, 0) > 0) lootable.add(id);
        String lostItem = lootable.isEmpty() ? null : lootable.get(random.nextInt(lootable.size()));
        if (lostItem != null) pd.counters.merge(lostItem, -1, Integer::sum);
        // Removes entries that reached zero, including the one just decremented by the lost item.
        pd.counters.values().removeIf(v -> v <= 0);
        pd.creaturesKilled++;
        pd.healthCurrent = -1; // -1 = PV pleins
        Rpg.logEvent("defeat", killer.type.id() + " res=" + resourcesLost + " xp=" + xpLost
                + " objet=" + (lostItem == null ? "-" : lostItem));
        // Must come after the losses are applied; it also refunds reserve slots for live random
        // mobs.
        despawnAll("defaite"); // rend aussi les places de reserve des mobs aleatoires vivants
        Rpg.sendChatMessage(Rpg.translate("rpg.combat.defeat", Rpg.translate("rpg.mob." + killer.type.id()))
                + " " + Rpg.translate("rpg.combat.defeat_loss", bal.tierEUnlock, xpLost)
                + (lostItem != null ? Rpg.translate("rpg.combat.defeat_item", Rpg.translate("rpg.item." + lostItem)) : ""), 0xFF6A5C);
        fr.zalsato.qol.RpgHud.showDefeat();
        Rpg.markChanged();
    }

    /** Degats de base de l'arme selon le minerai mine. */
    public static int getWeaponBaseDamage() {
        Rpg.Balance bal = Rpg.getBalance();
        return switch (Rpg.getMiningBlock()) {
            case "iron" -> bal.bonusC;
            case "diamond" -> bal.bonusD;
            case "lapis" -> bal.bonusE;
            case "christmas" -> bal.bonusF;
            default -> bal.bonusB;
        };
    }

    /** Degats d'un coup : arme du minerai actuel + bonus d'attaque. */
    public static int damage() {
        return getWeaponBaseDamage() + Rpg.getAttackDamage();
    }

    /** Mob sous le viseur a la portee d'arme, ou null — utilise par l'attaque et le rendu. */
    public static Mob findTargetMob(Minecraft client) {
        LocalPlayer player = client.player;
        if (player == null || mobs.isEmpty()) return null;
        float pt = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        Vec3 eye = player.getEyePosition(pt);
        Vec3 look = player.getViewVector(pt);
        double reach = REACH; // portee de frappe du joueur, raccourcie si un bloc est vise plus pres
        // Shortening the reach to the targeted block keeps mobs behind a wall from being hit.
        if (client.hitResult != null && client.hitResult.getType() == HitResult.Type.BLOCK) {
            reach = Math.min(reach, eye.distanceTo(client.hitResult.getLocation()));
        }
        Vec3 end = eye.add(look.scale(reach));
        Mob target = null;
        double bestDist = Double.MAX_VALUE;
        for (Mob m : mobs) {
            if (m.deathTicks >= 0) continue;
            double mx = m.prevX + (m.x - m.prevX) * pt;
            double my = m.prevY + (m.y - m.prevY) * pt;
            double mz = m.prevZ + (m.z - m.prevZ) * pt;
            float w = m.type.width();
            net.minecraft.world.phys.AABB hit = new net.minecraft.world.phys.AABB(
                    mx - w / 2, my, mz - w / 2, mx + w / 2, my + m.type.height(), mz + w / 2)
                    .inflate(HITBOX_MARGIN);
            java.util.Optional<Vec3> clip = hit.clip(eye, end);
            // When hitboxes overlap, the mob whose entry point is closest to the eye wins.
            if (clip.isPresent() && eye.distanceTo(clip.get()) < bestDist) {
                bestDist = eye.distanceTo(clip.get());
                target = m;
            }
        }
        return target;
    }

    /** Attaque d'entite (clic gauche) : mob sous le viseur -> on frappe et on annule le clic. */
    private static boolean onAttackEntity() {
        if (!Rpg.playing()) return false; // session inactive : clic normal
        Minecraft client = Minecraft.getInstance();
        Mob target = findTargetMob(client);
        if (target == null) return false; // rien a portee : clic normal
        lastAttackTime = System.currentTimeMillis(); // signal du coup (mesure, cf. onPacketSent)
        client.player.swing(InteractionHand.MAIN_HAND, false); // feedback visuel du coup
        // Returning true even during cooldown cancels the vanilla click, so spam never reaches a
        // real entity or block.
        if (attackCooldown > 0) return true; // spam de clic bloque, mais le clic reste annule
        attackCooldown = 10; // 10 ticks entre deux coups
        attackCount++;

        target.hitCount++;
        float dmg = damage();
        // coup critique : degats x1.5
        double chance = Rpg.getBalance().critChance; // en %
        boolean crit = random.nextDouble() * 100 < chance;
        if (crit) dmg *= 1.5f;
        // la part lente n'est initialisée qu'au PREMIER coup : les coups suivants la laissent en RETRAIT.
        if (target.lagHealth < 0) target.lagHealth = target.health;
        target.health -= dmg;
        target.hurtTicks = 8;
        target.lastHitTime = System.currentTimeMillis();
        double hx = target.x - client.player.getX(), hz = target.z - client.player.getZ();
        // A minimum of 0.01 avoids dividing by zero when the player is standing exactly on the
        // mob.
        double hl = Math.max(0.01, Math.sqrt(hx * hx + hz * hz));
        target.x += hx / hl * 0.35; target.z += hz / hl * 0.35; // rebond
        floatingTexts.add(new FloatingText(target.x, target.y + target.type.height() + 0.2,
                target.z, (crit ? "✦" : "") + formatDamage(dmg), crit ? 0xFFFFD84A : 0xFFFF6A5C, System.currentTimeMillis()));
        client.level.playLocalSound(target.x, target.y, target.z,
                crit ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_STRONG,
                SoundSource.PLAYERS, 0.8f, 1.0f, false);
        playMobSound(target, target.type.hurt(), 1.0f); // grognement de douleur
        for (int i = 0; i < 4; i++) { // petites particules de crit
            client.level.addParticle(net.minecraft.core.particles.ParticleTypes.CRIT,
                    target.x, target.y + target.type.height() * 0.6, target.z,
                    random.nextGaussian() * 0.2, 0.2, random.nextGaussian() * 0.2);
        }

        if (target.health <= 0) killMob(client, target);
        return true;
    }

    private static void killMob(Minecraft client, Mob m) {
        m.deathTicks = 0;
        m.health = 0;
        playMobSound(m, m.type.death(), 1.0f); // grognement de mort
        for (int i = 0; i < 14; i++) { // giclee d'effet de mort propre au mob
            client.level.addParticle(m.type.deathFx(),
                    m.x + random.nextGaussian() * 0.3, m.y + random.nextDouble() * m.type.height(), m.z + random.nextGaussian() * 0.3,
                    random.nextGaussian() * 0.04, 0.05, random.nextGaussian() * 0.04);
        }

        Rpg.PlayerData pd = Rpg.getData();
        pd.chestsOpened++;
        StringBuilder drops = new StringBuilder();
        // getChanceValue is a percentage added to 1. For example, 20 gives x1.2, applied on top of
        // equipCostD.
        double dropMultiplier = 1.0 + Rpg.getChanceValue() / 100.0; // multiplicateur global des droprates
        for (RpgMobs.LootEntry e : m.type.loot()) {
            // pourcentages de la table multiplies par d% (etalonnage droprates)
            double dropChance = Math.min(100, e.chance() * Rpg.getBalance().equipCostD / 100.0 * dropMultiplier);
            if (random.nextDouble() * 100 < dropChance) {
                Rpg.addCounter(e.item(), 1);
                // un drop rare (pourcentage initial sous 15%) est signale comme tel
                fr.zalsato.qol.RpgHud.pushMessage("loot:" + e.item(), "+1 " + Rpg.translate("rpg.item." + e.item()),
                        RpgMobs.colorForItem(e.item()), e.chance() < 15);
                drops.append(drops.length() == 0 ? "" : ",").append(e.item());
            }
        }
        Rpg.addXp(1, Math.max(1, Math.round(m.type.xp() * Rpg.getBalance().equipCostC / 100.0f)));
        // telemetrie : duree/coups/degats du combat
        long fightMs = System.currentTimeMillis() - m.spawnTime;
        Rpg.logEvent("kill", m.type.id() + " coups=" + m.hitCount + " degats=" + Math.round(m.damageDealt)
                + " s=" + (fightMs / 1000) + " butin=" + (drops.length() == 0 ? "-" : drops));
        Rpg.markChanged();
    }

    /** Miner un bloc alors qu'un mob occupe le viseur est interdit (on frappe, on ne mine pas). */
    private static boolean onAttackBlock() {
        if (!Rpg.playing()) return false;
        Minecraft client = Minecraft.getInstance();
        if (findTargetMob(client) == null) return false;
        // Stops a block that was already being mined so that hitting a mob does not keep breaking
        // it.
        if (client.gameMode != null && client.gameMode.isDestroying()) client.gameMode.stopDestroyBlock();
        return true;
    }

    /** Son d'un mob, joue a sa position avec un pitch propre au type. Best-effort. */
    private static void playMobSound(Mob m, SoundEvent sound, float volume) {
        try {
            Minecraft client = Minecraft.getInstance();
            if (client.level != null) client.level.playLocalSound(m.x, m.y + 1.0, m.z, sound, SoundSource.HOSTILE,
                    volume, m.type.pitch() + random.nextFloat() * 0.15f, false);
        } catch (Exception e) {
            ErrorReporter.report("RpgCombat.sound", e);
        }
    }

    /** Appele depuis le hook des packets sortants : compte les interactions envoyees juste apres un coup. */
    private static void onPacketSent(Object packet) {
        // Only counts packets within 400 ms after a hit on a mob; lastAttackTime is set even when
        // the cooldown blocks the hit.
        if (System.currentTimeMillis() - lastAttackTime > 400) return; // pas de coup recent
        String name = packet.getClass().getSimpleName();
        if (name.contains("Interact") || name.contains("Swing") || name.contains("PlayerAction")
                || name.contains("UseItem") || name.contains("Attack")) {
            interactionCounts.merge(name, 1, Integer::sum);
        }
    }

    public static String formatDamage(float dmg) {
        // Whole values are shown without decimals, for example 6; others get one decimal with the
        // French comma, for example 7,5.
        return dmg == Math.floor(dmg) ? String.valueOf((int) dmg) : String.format(java.util.Locale.FRANCE, "%.1f", dmg);
    }

    private static BbModel getModel(String id) {
        // A failed load caches nothing, since computeIfAbsent does not store null, so the load is
        // tried again at each render.
        return modelCache.computeIfAbsent(id, key -> {
            try { return BbModel.load(key); } catch (Exception e) { ErrorReporter.report("RpgCombat.model", e); return null; }
        });
    }

    /** Rendu des mobs et textes flottants dans le monde (coordonnees relatives a la camera). */
    private static void renderMobs(net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext ctx) {
        if (mobs.isEmpty() && floatingTexts.isEmpty()) return;
        Minecraft client = Minecraft.getInstance();
        net.minecraft.client.renderer.state.level.CameraRenderState camState = ctx.levelState().cameraRenderState;
        if (camState == null || camState.pos == null) return;
        float pt = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        Vec3 cam = camState.pos;
        PoseStack ps = ctx.poseStack();
        Mob target = findTargetMob(client);

        for (Mob m : mobs) {
            BbModel model = getModel(m.type.id());
            if (model == null) continue;
            double ix = m.prevX + (m.x - m.prevX) * pt;
            double iy = m.prevY + (m.y - m.prevY) * pt;
            double iz = m.prevZ + (m.z - m.prevZ) * pt;
            float iyaw = lerpYaw(m.prevYaw, m.yaw, pt);

            float animTime = (m.ageTicks + pt) / 20.0f;
            String state = m.deathTicks >= 0 ? "death" : (m.walking ? "walk" : "idle");
            float stateTime = m.deathTicks >= 0 ? (m.deathTicks + pt) / 20.0f : animTime;
            BbModel.AnimationState anims = new BbModel.AnimationState(state, stateTime,
                    m.attackTicks >= 0 && m.deathTicks < 0 ? "attack" : null, (Math.max(0, m.attackTicks) + pt) / 20.0f);

            // Fades by 12 alpha per death tick, down to a floor of 40, so corpses never fully
            // disappear before removal.
            int fade = m.deathTicks >= 0 ? Math.max(40, 255 - m.deathTicks * 12) : 255;
            int tint = fade << 24 | (m.hurtTicks > 0 ? 0xFF7A7A : 0xFFFFFF);
            // Corpses use the translucent type so the fading alpha shows; living mobs use cutout.
            RenderType renderType = m.deathTicks >= 0
                    ? RenderTypes.entityTranslucent(model.getTexture())
                    : RenderTypes.entityCutout(model.getTexture());

            ps.pushPose();
            ps.translate(ix - cam.x, iy - cam.y, iz - cam.z);
            ps.mulPose(new org.joml.Quaternionf().rotationY(iyaw));
            // mob de taille differente : echelle autour de l'origine (les pieds, au sol)
            float mscale = m.type.scale();
            if (mscale != 1.0f) ps.scale(mscale, mscale, mscale);
            ctx.submitNodeCollector().submitCustomGeometry(ps, renderType, (pose, consumer) -> {
                // The collector hands over the pose later, so a new stack is rebuilt from it
                // instead of reusing ps.
                PoseStack es = new PoseStack();
                es.last().pose().set(pose.pose());
                es.last().normal().set(pose.normal());
                model.render(es, consumer, anims, tint, 0xF000F0);
            });
            ps.popPose();

            // contour de la hitbox de clic des mobs vivants : la cible sous le viseur en blanc, les autres
            // (si showHitboxes) en jaune translucide. Les marges doivent rester identiques a findTargetMob.
            if (m.deathTicks >= 0) continue;
            ps.pushPose();
            ps.translate(ix - cam.x, iy - cam.y, iz - cam.z);
            float w = m.type.width();
            float h = m.type.height();
            if (m == target || showHitboxes) {
                ctx.submitNodeCollector().submitShapeOutline(ps,
                        net.minecraft.world.phys.shapes.Shapes.box(
                                -w / 2 - HITBOX_MARGIN, 0, -w / 2 - HITBOX_MARGIN,
                                w / 2 + HITBOX_MARGIN, h + HITBOX_MARGIN, w / 2 + HITBOX_MARGIN),
                        RenderTypes.lines(), m == target ? 0xFFFFFFFF : 0x80FFD84A, 2.0f, false);
            }
            ps.popPose();
        }

        long now = System.currentTimeMillis();
        for (FloatingText t : floatingTexts) {
            float progress = (now - t.born) / 900f;
            ps.pushPose();
            ps.translate(t.x - cam.x, t.y + progress * 0.8 - cam.y, t.z - cam.z);
            ctx.submitNodeCollector().submitNameTag(ps, Vec3.ZERO, 0,
                    Component.literal(t.text).withColor(t.color & 0xFFFFFF), true, 0xF000F0, camState);
            ps.popPose();
        }
    }

    private static float lerpYaw(float a, float b, float t) {
        // IEEEremainder brings the gap into [-pi, pi], so the interpolation takes the short way
        // around the wrap.
        return a + (float) java.lang.Math.IEEEremainder(b - a, Math.PI * 2) * t;
    }

    /**
     * Etiquettes des mobs en GUI (appele depuis le HUD 2D) : on projette le point au-dessus de chaque mob
     * vivant avec la matrice view-rotation-projection de la camera, puis on le convertit en pixels
     * d'ecran pour y dessiner nom et barre de PV.
     * <p>
     * Une etiquette reste affichee tant que le mob est vise, ou s'estompe 2,5 a 3 s apres le dernier
     * coup recu.
     */
    public static void renderOverlay(GuiGraphicsExtractor g, Minecraft client) {
        if (mobs.isEmpty() || client.player == null || !Rpg.playing()) return;
        Matrix4f vp = client.gameRenderer.mainCamera().getViewRotationProjectionMatrix(new Matrix4f());
        Vec3 cam = client.gameRenderer.mainCamera().position();
        float pt = client.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        Mob target = findTargetMob(client);
        long now = System.currentTimeMillis();
        Font font = client.font;
        for (Mob m : mobs) {
            if (m.deathTicks >= 0) continue; // etiquette vivants uniquement (cadavre en fondu : pas de PV)
            long sinceHit = now - m.lastHitTime; // temps ecoule depuis le dernier coup RECU
            if (sinceHit > 3000 && m != target) continue; // pas de barre si aucun coup depuis 3 s (ni visee)
            // Fades to 0 between 2.5 and 3 s after the last hit; the target stays fully opaque.
            float alpha = m == target ? 1f : Math.clamp((3000 - sinceHit) / 500f, 0f, 1f);
            double ix = m.prevX + (m.x - m.prevX) * pt;
            double iy = m.prevY + (m.y - m.prevY) * pt + m.type.height() + 0.3;
            double iz = m.prevZ + (m.z - m.prevZ) * pt;
            org.joml.Vector4f clip = new org.joml.Vector4f(
                    (float) (ix - cam.x), (float) (iy - cam.y), (float) (iz - cam.z), 1f);
            vp.transform(clip);
            // A w at or below 0.05 means the point is behind or too close to the camera plane,
            // where the division would flip or blow up.
            if (clip.w <= 0.05f) continue; // derriere la camera
            float sx = (clip.x / clip.w + 1f) / 2f * g.guiWidth();
            float sy = (1f - clip.y / clip.w) / 2f * g.guiHeight();
            // echelle selon la distance a la camera (~7 blocs = echelle 1), pour rester lisible de loin
            double dist = Math.sqrt((ix - cam.x) * (ix - cam.x) + (iy - cam.y) * (iy - cam.y) + (iz - cam.z) * (iz - cam.z));
            // At 14 blocks 7/14 = 0.5, clamped to 0.55; closer than 7 blocks it stays at 1.
            float scale = (float) Math.clamp(7.0 / Math.max(0.1, dist), 0.55, 1.0);
            int a255 = Math.round(alpha * 255);
            g.pose().pushMatrix();
            g.pose().translate(sx, sy);
            g.pose().scale(scale, scale);
            drawNameplate(g, font, m, a255);
            g.pose().popMatrix();
        }
    }

    /** Multiplie l'alpha d'une couleur ARGB (0..255) par une opacite globale. */
    private static int withAlpha(int argb, int a255) {
        // For example, alpha 0xD8 (216) at a255 = 128 gives 108.
        return (((argb >>> 24) * a255 / 255) << 24) | (argb & 0xFFFFFF);
    }

    /**
     * Dessine l'etiquette d'un mob centree sur (0,0) : cartouche du nom colore, puis barre de PV
     * avec la part lente en retrait et des bords en damier.
     */
    private static void drawNameplate(GuiGraphicsExtractor g, Font font, Mob m, int a) {
        final int accent = 0xFF000000 | m.type.color();
        String name = Rpg.translate("rpg.mob." + m.type.id());
        int nameW = font.width(name) + 10;
        int left = -nameW / 2;
        int labelTop = -22; // haut de l'etiquette : nom, puis barre juste dessous
        g.fill(left, labelTop, left + nameW, labelTop + 11, withAlpha(0xD8140C20, a));
        g.fill(left, labelTop, left + nameW, labelTop + 1, withAlpha(0xFFF2CF5B, a));
        g.fill(left, labelTop + 10, left + nameW, labelTop + 11, withAlpha(0xFF5A3C1E, a));
        g.text(font, name, left + 5, labelTop + 2, withAlpha(accent, a), false);
        // barre de PV : fond, puis part lente (PV "affiches") derriere les PV reels
        int barW = 70, barLeft = -barW / 2;
        int top = labelTop + 14;
        g.fill(barLeft, top, barLeft + barW, top + 6, withAlpha(0xE60A0610, a));
        int innerW = barW - 2, ix = barLeft + 1, iy = top + 1;
        g.fill(ix, iy, ix + innerW, iy + 4, withAlpha(0xFF2A1A22, a));
        float truth = Math.clamp(m.health / m.maxHealth, 0f, 1f);
        // Math.max leaves the slow part hidden when lagHealth is behind health, for example after
        // an initial -1.
        float shown = Math.clamp(Math.max(m.health, m.lagHealth) / m.maxHealth, 0f, 1f); // part "lag" seulement si en retrait
        int fillTruth = Math.round(innerW * truth);
        int fillShown = Math.round(innerW * shown);
        if (fillShown > fillTruth) g.fill(ix + fillTruth, iy, ix + fillShown, iy + 4, withAlpha(0xFFFFB0A0, a));
        if (fillTruth > 0) {
            g.fill(ix, iy, ix + fillTruth, iy + 4, withAlpha(0xFFE23B3B, a));
            g.fill(ix, iy, ix + fillTruth, iy + 1, withAlpha(0xFFFF6A6A, a));
            g.fill(ix, iy + 3, ix + fillTruth, iy + 4, withAlpha(0xFF9E1B25, a));
        }
        for (int row = 0; row < 6; row++) {                           // bords en damier aux extremites
            int leg = withAlpha(row % 2 == 0 ? 0xFFE23B3B : 0xFFFFFFFF, a);
            int leg2 = withAlpha(row % 2 == 0 ? 0xFFFFFFFF : 0xFFE23B3B, a);
            int t = top + row;
            g.fill(barLeft - 3, t, barLeft - 2, t + 1, leg);
            g.fill(barLeft - 2, t, barLeft - 1, t + 1, leg2);
            g.fill(barLeft + barW + 1, t, barLeft + barW + 2, t + 1, leg);
            g.fill(barLeft + barW + 2, t, barLeft + barW + 3, t + 1, leg2);
        }
    }
}
