package fr.zalsato.qol;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;

/**
 * File des commandes automatiques : une seule commande envoyée à la fois,
 * espacées de quelques ticks.
 */
public final class CommandQueue {

    /**
     * At 20 ticks per second, 8 ticks is 400 ms.
     */
    private static final int cooldownTicks = 8;   // ~400 ms entre deux commandes auto

    private static final ArrayDeque<String> commands = new ArrayDeque<>();
    private static int cooldown;

    private CommandQueue() {}

    public static void enqueue(String command) { commands.add(command); }

    /** Nombre de commandes en attente. */
    public static int pendingCount() { return commands.size(); }

    /** Envoie au plus une commande par cooldown ; vide la file hors partie. À appeler chaque tick client. */
    public static void tick(Minecraft client) {
        // The cooldown counts down even when the queue is empty, so the first command after an
        // idle period is sent at once.
        if (cooldown > 0) cooldown--;
        // Leaving the world drops every pending command, so none is sent to the next server.
        if (client.player == null) { commands.clear(); return; }
        if (cooldown != 0 || commands.isEmpty()) return;
        // poll() cannot return null here, because the queue was checked as non-empty just above.
        client.player.connection.sendCommand(commands.poll());
        cooldown = cooldownTicks;
    }
}
