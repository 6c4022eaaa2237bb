package fr.zalsato.qol;

import java.util.ArrayDeque;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * <p>Actions différées sur des blocs : après {@code RESTORE_DELAY_TICKS} ticks, l'action est exécutée
 * si le bloc n'a plus l'état enregistré et que le monde est toujours le même.</p>
 */
public final class BlockRestorer {
    private BlockRestorer() {
    }

    /** Une action planifiée pour le bloc {@code pos}. */
    public record ScheduledAction(ClientLevel level, BlockPos pos, BlockState state, long tick, Runnable run) {
    }

    /** File FIFO des actions planifiées. */
    private static final ArrayDeque<ScheduledAction> pending = new ArrayDeque<>();
    /** Nombre de ticks client écoulés. */
    private static long tickCounter;

    /** Délai avant exécution, en ticks. */
    private static final int RESTORE_DELAY_TICKS = 30;

    /**
     * Planifie une action pour le bloc {@code pos}. Au-delà de 4000 entrées, la plus ancienne est retirée.
     */
    public static void schedule(ClientLevel level, BlockPos pos, BlockState state, Runnable action) {
        // The check runs before adding, so the queue can hold up to 4001 entries.
        if (pending.size() > 4000) pending.poll();
        // The position is made immutable because callers may pass mutable positions that they
        // reuse.
        pending.add(new ScheduledAction(level, pos.immutable(), state, tickCounter, action));
    }

    /** Branche le traitement de la file sur "ClientTickEvents.END_CLIENT_TICK". */
    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(BlockRestorer::onClientTick);
    }

    private static void onClientTick(Minecraft client) {
        tickCounter++;
        // Traite les entrées dont le délai est écoulé, dans l'ordre FIFO.
        while (!pending.isEmpty() && tickCounter - pending.peek().tick() >= RESTORE_DELAY_TICKS) {
            ScheduledAction entry = pending.poll();
            // Ignorée si le monde a changé ou si le bloc a toujours l'état enregistré.
            if (client.level != entry.level()) continue;
            if (entry.level().getBlockState(entry.pos()).equals(entry.state())) continue;
            try {
                entry.run().run();
            } catch (Exception exception) {
                System.err.println("[ZalsatoQoL] Bloc miné : " + exception);
            }
        }
    }
}
