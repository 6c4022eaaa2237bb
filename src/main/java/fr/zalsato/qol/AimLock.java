package fr.zalsato.qol;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** Visée bloquée : fige la vue du joueur face au bloc visé, ou sur sa vue actuelle. Changement de monde, téléportation
 * ou réapparition la débloquent.
 */
public final class AimLock {

    /**
     * Master switch for the lock; every other static field is meaningful only while this is true,
     * and unlock clears it first.
     */
    private static boolean locked;

    /** Angles forcés de la vue bloquée. */
    private static float lockYaw, lockPitch;

    /** Case visée sur une face latérale : sert à recentrer la vue sur les blocs de sa rangée. */
    @Nullable private static BlockPos lockedBlock;

    /** Direction horizontale de la vue bloquée, retenue pour tout le blocage. */
    private static Direction lockDirection = Direction.NORTH;

    /**
     * Identity of the player the lock was taken on; a different LocalPlayer instance after respawn
     * or reconnect makes tick release the lock.
     */
    private static LocalPlayer lockedPlayer;
    private static ResourceKey<Level> lockDimension;
    /**
     * Feet position of the previous tick, refreshed each tick, so the teleport check compares
     * consecutive ticks rather than drift since locking.
     */
    private static Vec3 lockPosition;

    /** Cases examinées devant la rangée visée, au-delà de la case de départ. */
    private static final int REACH_STEPS = 6;

    /** Écart latéral ignoré avant de tourner la vue vers la cible. */
    private static final double SIDE_OFFSET = 0.4;

    /** Debug : /visee debug lance ou arrête l'enregistrement. Une ligne toutes les 5 ticks. */
    @Nullable private static StringBuilder debugLog;

    private AimLock() {
    }

    public static boolean isLocked() {
        return locked;
    }

    /** Vrai si la vue est bloquée et que l'entité est le joueur local. */
    public static boolean isLockedBy(@Nullable Object entity) {
        return locked && entity == Minecraft.getInstance().player;
    }

    /** Bloque la vue sur la case visée, ou la débloque si elle l'était déjà. */
    public static void toggleLock(Minecraft client) {
        if (locked) {
            unlock(client, "Visée débloquée.");
        } else {
            lockOnTarget(client);
        }
    }

    /** Bloque la vue : pile en face du bloc visé, ou sur la vue actuelle si aucun bloc n'est visé. */
    public static void lockOnTarget(Minecraft client) {
        LocalPlayer player = client.player;
        if (player == null) return;

        float yaw;
        float pitch;
        Direction direction;
        lockedBlock = null;

        String target;
        if (client.hitResult instanceof BlockHitResult hit && client.hitResult.getType() == HitResult.Type.BLOCK) {
            direction = hit.getDirection();
            // Centre de la face visée.
            Vec3 aim = Vec3.atCenterOf(hit.getBlockPos())
                    .add(direction.getStepX() * 0.5, direction.getStepY() * 0.5, direction.getStepZ() * 0.5);
            Vec3 eyes = player.getEyePosition();

            // Face latérale : on regarde droit dedans. Sol ou plafond : on garde le cardinal du joueur, retourné si le
            // point visé est derrière lui.
            Direction facing;
            if (direction.getAxis().isHorizontal()) {
                facing = direction.getOpposite();
                lockedBlock = hit.getBlockPos();
            } else {
                facing = Direction.fromYRot(player.getYRot());
                Vec3 toward = aim.subtract(eyes);
                // Floor or ceiling hit: a negative dot product means the aimed point lies behind
                // the player's cardinal; the -0.01 margin keeps a point straight below from
                // flipping the direction on rounding noise.
                if (toward.x * facing.getStepX() + toward.z * facing.getStepZ() < -0.01) {
                    facing = facing.getOpposite();
                }
            }

            lockDirection = facing;
            float[] angles = computeLookAngles(eyes, aim, facing);
            yaw = angles[0];
            pitch = angles[1];

            target = "sur le bloc, vers " + (facing == Direction.EAST || facing == Direction.WEST ? "l'" : "le ")
                    + AimLock.directionName(facing);
        } else {
            // Rien de visé : on garde les angles actuels.
            yaw = player.getYRot();
            pitch = player.getXRot();
            lockDirection = Direction.fromYRot(yaw);
            target = "sur ta vue actuelle";
        }

        // Ramène le yaw près de l'angle courant pour éviter un tour complet.
        yaw = player.getYRot() + Mth.wrapDegrees(yaw - player.getYRot());

        locked = true;
        lockYaw = yaw;
        lockPitch = pitch;
        lockedPlayer = player;
        lockDimension = player.level().dimension();
        lockPosition = player.position();
        applyRotation(player);

        // Confirmation : dit sur quoi la vue est bloquée et rappelle comment la débloquer.
        ViseeMod.sendMessage(client, Component.literal("Visée bloquée").withStyle(ChatFormatting.GREEN)
                .append(Component.literal(" · " + target).withStyle(ChatFormatting.GRAY))
                .append(Component.literal(" · " + ViseeMod.getToggleKeyName() + " pour débloquer").withStyle(ChatFormatting.DARK_GRAY)));
    }

    /** Angles qui mènent des yeux vers le point visé, mesurés par rapport à la direction donnée. */
    private static float[] computeLookAngles(Vec3 eyes, Vec3 aim, Direction facing) {
        // Forward and sideways are the horizontal offsets projected onto the locked cardinal and
        // its clockwise neighbour, so the same maths serves all four directions.
        double forward = (aim.x - eyes.x) * facing.getStepX() + (aim.z - eyes.z) * facing.getStepZ();
        Direction right = facing.getClockWise();
        double sideways = (aim.x - eyes.x) * right.getStepX() + (aim.z - eyes.z) * right.getStepZ();

        // Cible presque à l'aplomb : regard vertical. Sinon un petit écart latéral est ignoré.
        float yaw = facing.toYRot();
        float pitch;
        // Under 0.05 blocks ahead, atan2 would swing wildly, so the view goes straight up or down;
        // at equal height it looks up (-90).
        if (forward < 0.05) {
            pitch = aim.y >= eyes.y ? -90f : 90f;
        } else {
            // Only the part of the sideways offset beyond 0.4 turns the yaw; e.g. sideways 0.7
            // gives grazing 0.3, sideways -0.3 gives 0.
            double grazing = Math.abs(sideways) <= SIDE_OFFSET ? 0.0 : sideways - Math.signum(sideways) * SIDE_OFFSET;
            yaw += (float) Math.toDegrees(Math.atan2(grazing, forward));
            pitch = (float) -Math.toDegrees(Math.atan2(aim.y - eyes.y, Math.hypot(forward, grazing)));
        }
        // Pitch is clamped to the game's -90..90 range; yaw is left unwrapped here and wrapped by
        // the callers.
        return new float[]{yaw, Mth.clamp(pitch, -90f, 90f)};
    }

    /** Débloque la vue si elle l'était. */
    public static void unlock(Minecraft client, @Nullable String reason) {
        if (!locked) return;

        // Direction, angles, dimension and position are left stale; lockOnTarget overwrites all of
        // them before locked becomes true again.
        locked = false;
        lockedBlock = null;
        lockedPlayer = null;

        if (reason != null) {
            ViseeMod.sendMessage(client, Component.literal(reason).withStyle(ChatFormatting.YELLOW));
        }
    }

    /** Tient le joueur sur la vue bloquée et défait le blocage quand le contexte change. */
    public static void tick(Minecraft client) {
        if (!locked) return;

        LocalPlayer player = client.player;
        if (player == null || player != lockedPlayer || player.isDeadOrDying()) {
            // A null player means the client left the world, so no chat message is sent; death,
            // respawn or a new player instance report a respawn.
            unlock(client, player == null ? null : "Visée débloquée (réapparition).");
            return;
        }
        if (player.level().dimension() != lockDimension) {
            unlock(client, "Visée débloquée (changement de monde).");
            return;
        }
        // Un grand saut de position signale une téléportation.
        Vec3 pos = player.position();
        // 64 is the squared distance, so a move of more than 8 blocks in one tick counts as a
        // teleport.
        if (lockPosition != null && pos.distanceToSqr(lockPosition) > 64.0) {
            unlock(client, "Visée débloquée (téléportation).");
            return;
        }
        lockPosition = pos;

        // Recentrage progressif sur la rangée du bloc visé.
        if (lockedBlock != null) {
            nudgeTowardBlock(player);
        }
        // On remet l'angle figé à chaque tick.
        applyRotation(player);

        // Logs at most once every 5 ticks to keep the file small over a recording of several
        // seconds.
        if (debugLog != null && player.tickCount % 5 == 0) {
            String frame = "rien";
            if (client.hitResult instanceof BlockHitResult target && client.hitResult.getType() == HitResult.Type.BLOCK) {
                frame = target.getBlockPos().toShortString() + " face " + target.getDirection().getName();
            }
            debugLog.append(String.format(Locale.ROOT,
                    "%d pieds=%.2f,%.2f,%.2f yeux=%.2f yaw=%.1f pitch=%.2f vise=%s cible=%s%n",
                    player.tickCount, pos.x, pos.y, pos.z, player.getEyeY(), lockYaw, lockPitch, frame,
                    lockedBlock == null ? "-" : lockedBlock.toShortString()));
        }
    }

    /** Tourne la vue à mi-chemin vers le premier bloc plein de la rangée qui soit assez loin devant les yeux. */
    private static void nudgeTowardBlock(LocalPlayer player) {
        Vec3 eyes = player.getEyePosition();
        // The row follows the player along the lock axis while keeping the locked block's other
        // coordinates, so walking forward keeps scanning the same row.
        BlockPos spine = lockDirection.getAxis() == Direction.Axis.X
                ? new BlockPos(player.getBlockX(), lockedBlock.getY(), lockedBlock.getZ())
                : new BlockPos(lockedBlock.getX(), lockedBlock.getY(), player.getBlockZ());
        for (int i = 0; i <= AimLock.REACH_STEPS; i++) {
            BlockPos biased = spine.relative(lockDirection, i);
            // Air is skipped; the first non-air block within 0 to REACH_STEPS cells ahead becomes
            // the target.
            if (player.level().getBlockState(biased).isAir()) continue;
            // Aims at the near face's centre, half a block back toward the player along the lock
            // direction.
            Vec3 aim = Vec3.atCenterOf(biased).subtract(lockDirection.getStepX() * 0.5, 0, lockDirection.getStepZ() * 0.5);
            Vec3 toward = aim.subtract(eyes);
            double forward = toward.x * lockDirection.getStepX() + toward.z * lockDirection.getStepZ();
            // Faces closer than 0.3 blocks ahead of the eyes are skipped so the pitch does not
            // snap vertical when the player reaches a block.
            if (forward < 0.3) continue;

            float[] angles = computeLookAngles(eyes, aim, lockDirection);
            // Moves halfway each tick: a 20 degree gap shrinks to 10, then 5, giving a smooth
            // catch-up rather than a jump.
            lockPitch += (angles[1] - lockPitch) * 0.5F;
            lockYaw += Mth.wrapDegrees(angles[0] - lockYaw) * 0.5F;
            return;
        }
    }

    private static void applyRotation(LocalPlayer player) {
        player.setYRot(lockYaw);
        player.setXRot(lockPitch);
        // Aligne aussi les angles précédents et la tête.
        player.yRotO = lockYaw;
        player.xRotO = lockPitch;
        player.setYHeadRot(lockYaw);
    }

    /** /visee debug : allume l'enregistrement, ou l'éteint et écrit config/zalsato_visee_debug.txt. */
    public static String toggleDebugRecording() {
        if (debugLog == null) {
            debugLog = new StringBuilder("Diagnostic de la visée\n");
            return "Enregistrement lancé : bloque la visée, mine et avance 20 secondes, puis retape /visee debug.";
        }
        try {
            Path file = FabricLoader.getInstance().getConfigDir().resolve("zalsato_visee_debug.txt");
            Files.writeString(file, debugLog.toString(), StandardCharsets.UTF_8);
            return "Enregistrement écrit dans config/zalsato_visee_debug.txt.";
        } catch (Exception e) {
            return "Écriture impossible : " + e;
        } finally {
            // The buffer is dropped whether or not the write succeeded, so the next command always
            // starts a fresh recording.
            debugLog = null;
        }
    }

    /** Nom français d'un cardinal ; les autres directions gardent leur nom. */
    public static String directionName(Direction direction) {
        return switch (direction) {
            case NORTH -> "nord";
            case SOUTH -> "sud";
            case EAST -> "est";
            case WEST -> "ouest";
            default -> direction.getName();
        };
    }
}
