/*
 * Counts the blocks the player mines, per session and in lifetime and per-world totals stored in
 * config. On a break, the broken block is counted through a deferred BlockRestorer callback, and
 * nearby solid blocks are saved as a pending scan. tick must run regularly. It counts scanned
 * neighbours that turn to air, drops stale scans, prunes the dedupe and rate data, and autosaves.
 * recordBlock keeps the session and config counters in step. The world label comes from a config
 * mapping, then the dimension path, then the biome, and last a vote among surrounding blocks.
 */
package fr.zalsato.qol;

import fr.zalsato.qol.hud.HudConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public class MiningStats {
    /**
     * A gap longer than 5 s between blocks is left out of mining time, so pauses do not dilute the
     * hourly rate.
     */
    private static final long MAX_GAP_MS = 5000;
    private static final long RATE_WINDOW_MS = 10000;
    /**
     * A radius of 3 covers a 7×7×7 cube, giving up to 342 neighbours per break.
     */
    private static final int SCAN_RADIUS = 3;
    private static final long PENDING_EXPIRY_MS = 1500;
    private static final long RECENT_MS = 3000;
    private static final long AUTOSAVE_INTERVAL_MS = 60000;

    private final HudConfig config;
    // Appelé à chaque bloc compté, après le décompte principal.
    public static Runnable onBlockCounted;

    /**
     * A lastBlockMillis of 0 means no block has been counted yet this session.
     */
    private long sessionBlocks, sessionStartMillis, miningMillis, lastBlockMillis, lastSaveMillis;
    private boolean dirty;
    private final ArrayDeque<Long> recentTimes = new ArrayDeque<>();
    /**
     * Maps a packed BlockPos to the time it was counted, so one position is counted once until its
     * entry is pruned after RECENT_MS.
     */
    private final Map<Long, Long> seenPositions = new HashMap<>();
    private final List<PendingScan> pendingScans = new ArrayList<>();
    private ClientLevel level;
    private String currentWorld;

    public MiningStats(HudConfig config) {
        this.config = config;
        // Falls back to "OVERWORLD" when no world was saved.
        currentWorld = config.lastWorld != null && !config.lastWorld.isBlank() ? config.lastWorld : "OVERWORLD";
        resetSession();
    }

    /**
     * Only session state is cleared. Config totals, the dirty flag, the last save time, the
     * current level and the world label all remain.
     */
    public void resetSession() {
        sessionBlocks = 0;
        miningMillis = 0;
        lastBlockMillis = 0;
        sessionStartMillis = System.currentTimeMillis();
        recentTimes.clear();
        pendingScans.clear();
        seenPositions.clear();
    }

    public void onBlockBroken(ClientLevel level, LocalPlayer player, BlockPos pos, BlockState state) {
        long now = System.currentTimeMillis();
        String dimWorld = worldFromDimension(level);
        // The dimension wins. The broken block's type is used only when the dimension is unknown,
        // and when both are unknown the previous label stays.
        if (dimWorld == null) dimWorld = worldFromBlock(state);
        if (dimWorld != null) setWorld(dimWorld);
        // Pending scans are dropped on a level change, because positions packed in another level
        // do not match blocks in this one.
        if (level != this.level) {
            pendingScans.clear();
            this.level = level;
        }

        // The broken block itself is counted only when BlockRestorer runs this callback. now is
        // captured at break time, so the gap is measured from the break.
        BlockRestorer.schedule(level, pos, state, () -> recordBlock(pos.asLong(), now));

        List<Long> neighbours = new ArrayList<>();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Unloaded, air and fluid cells are skipped, so only solid blocks that exist at break time
        // can be counted later.
        for (int dx = -SCAN_RADIUS; dx <= SCAN_RADIUS; dx++) {
            for (int dy = -SCAN_RADIUS; dy <= SCAN_RADIUS; dy++) {
                for (int dz = -SCAN_RADIUS; dz <= SCAN_RADIUS; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    mutable.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    if (!level.isLoaded(mutable)) continue;
                    BlockState neighbour = level.getBlockState(mutable);
                    if (!neighbour.isAir() && neighbour.getFluidState().isEmpty()) neighbours.add(mutable.asLong());
                }
            }
        }
        // pos.immutable() keeps the scan anchor fixed even if the caller reuses a mutable
        // position.
        pendingScans.add(new PendingScan(pos.immutable(), neighbours, now + PENDING_EXPIRY_MS));
    }

    public void tick(Minecraft client) {
        long now = System.currentTimeMillis();
        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        // Scans are processed only in the level that produced them; otherwise they are all
        // discarded.
        if (level != null && player != null && level == this.level) {
            Iterator<PendingScan> iterator = pendingScans.iterator();
            BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
            while (iterator.hasNext()) {
                PendingScan scan = iterator.next();
                // A scan is dropped once it is 1.5 s old or the player is more than 24 blocks from
                // its anchor; 24 squared is 576.
                if (now > scan.expiresAt || player.blockPosition().distSqr(scan.pos) > 576) {
                    iterator.remove();
                    continue;
                }
                for (int i = 0; i < scan.positions.length; i++) {
                    long positionKey = scan.positions[i];
                    // Long.MIN_VALUE marks an entry already counted, so each scan counts a
                    // neighbour once.
                    if (positionKey == Long.MIN_VALUE) continue;
                    mutable.set(BlockPos.getX(positionKey), BlockPos.getY(positionKey), BlockPos.getZ(positionKey));
                    if (level.isLoaded(mutable) && level.getBlockState(mutable).isAir()) {
                        // recordBlock also deduplicates through seenPositions, so a block that
                        // sits in two overlapping scans counts once.
                        recordBlock(positionKey, now);
                        scan.positions[i] = Long.MIN_VALUE;
                    }
                }
            }
        } else {
            pendingScans.clear();
        }

        // Pruning runs even without a level, so stale dedupe entries and rate samples do not
        // accumulate.
        seenPositions.values().removeIf(value -> now - value > RECENT_MS);
        while (!recentTimes.isEmpty() && now - recentTimes.peekFirst() > RATE_WINDOW_MS) recentTimes.pollFirst();
        // lastSaveMillis starts at 0, so the first counted block is saved on the next tick; after
        // that, saves come at most once every 60 s.
        if (dirty && now - lastSaveMillis > AUTOSAVE_INTERVAL_MS) {
            config.save();
            lastSaveMillis = now;
            dirty = false;
        }
    }

    private void recordBlock(long positionKey, long now) {
        // Example: blocks at t=0, 2000 and 9000 ms add 2000 ms of mining time. The 7000 ms gap
        // exceeds MAX_GAP_MS and is not added, but lastBlockMillis still moves forward.
        if (seenPositions.containsKey(positionKey)) return;
        seenPositions.put(positionKey, now);
        if (lastBlockMillis != 0) {
            long gap = now - lastBlockMillis;
            if (gap <= MAX_GAP_MS) miningMillis += gap;
        }
        lastBlockMillis = now;
        sessionBlocks++;
        config.totalBlocks++;
        config.worldBlocks.merge(currentWorld, 1L, Long::sum);
        recentTimes.addLast(now);
        dirty = true;
        // The hook is read once into a local so the null check and the call see the same value.
        Runnable hook = onBlockCounted;
        if (hook != null) hook.run();
    }

    private static String worldFromBlock(BlockState state) {
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        // Checks run End, then Nether, then Overworld. "soul_s" matches both soul_sand and
        // soul_soil. Exact names mean "polished_andesite" returns null.
        if (path.equals("end_stone") || path.startsWith("purpur")) return "END";
        if (path.contains("netherrack") || path.contains("basalt") || path.contains("blackstone") || path.contains("soul_s") || path.contains("nylium")) return "NETHER";
        if (path.equals("stone") || path.contains("deepslate") || path.equals("cobblestone") || path.equals("andesite") || path.equals("diorite") || path.equals("granite") || path.equals("tuff") || path.equals("calcite")) return "OVERWORLD";
        return null;
    }

    private String worldFromDimension(ClientLevel level) {
        String dimensionId = level.dimension().identifier().toString();
        // The config mapping is keyed by the full dimension id, such as "minecraft:the_nether",
        // and overrides every built-in rule.
        String custom = config.dimensionWorlds.get(dimensionId);
        if (custom != null && !custom.isBlank()) return custom;

        String path = level.dimension().identifier().getPath();
        // "heaven" is tested first, so a path containing both words maps to HEAVENS.
        if (path.contains("heaven")) return "HEAVENS";
        if (path.contains("nether")) return "NETHER";
        if (path.equals("the_end") || path.endsWith("_end") || path.equals("end")) return "END";
        return null;
    }

    /**
     * Tries, in order, the dimension, the biome under the player, and a block vote; returns null
     * when none is conclusive or no player is loaded.
     */
    public String detectWorld(Minecraft client) {
        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        if (level == null || player == null) return null;

        String dimWorld = worldFromDimension(level);
        if (dimWorld != null) return dimWorld;

        BlockPos center = player.blockPosition();
        try {
            String biomePath = level.getBiome(center).unwrapKey()
                    .map(key -> key.identifier().getPath()).orElse("");
            if (biomePath.contains("heaven")) return "HEAVENS";
            if (biomePath.contains("nether") || biomePath.contains("crimson") || biomePath.contains("warped") || biomePath.contains("soul_sand") || biomePath.contains("basalt")) return "NETHER";
            if (biomePath.equals("the_end") || biomePath.startsWith("end_") || biomePath.equals("small_end_islands")) return "END";
        } catch (Exception exception) {
            // A failed biome lookup is reported and detection moves on to the block vote.
            ErrorReporter.report("MiningStats.detectWorld", exception);
        }

        Map<String, Integer> counts = new HashMap<>();
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // This scan includes the centre cell, so all 343 cells of the cube vote.
        for (int dx = -SCAN_RADIUS; dx <= SCAN_RADIUS; dx++) {
            for (int dy = -SCAN_RADIUS; dy <= SCAN_RADIUS; dy++) {
                for (int dz = -SCAN_RADIUS; dz <= SCAN_RADIUS; dz++) {
                    mutable.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    String world = worldFromBlock(level.getBlockState(mutable));
                    if (world != null) counts.merge(world, 1, Integer::sum);
                }
            }
        }
        String bestWorld = null;
        int bestCount = 0;
        Iterator<Map.Entry<String, Integer>> entries = counts.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, Integer> entry = entries.next();
            if (entry.getValue() > bestCount) {
                bestWorld = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        // At least 8 recognised blocks are needed. On a tie the strict comparison keeps whichever
        // world the HashMap yielded first.
        return bestCount >= 8 ? bestWorld : null;
    }

    public void updateWorld(Minecraft client) {
        String detected = detectWorld(client);
        if (detected != null) setWorld(detected);
    }

    public void setWorld(String name) {
        // The same name is a no-op. lastWorld is only set here and persists at the next config
        // save.
        if (name == null || name.equals(currentWorld)) return;
        currentWorld = name;
        config.lastWorld = name;
    }

    public static String dimensionKey(ClientLevel level) {
        // Returns an empty key when there is no level instead of failing.
        return level == null ? "" : level.dimension().identifier().toString();
    }

    public String getWorld() { return currentWorld; }
    public long getWorldBlocks(String name) { return config.worldBlocks.getOrDefault(name, 0L); }
    /**
     * Long.MAX_VALUE makes "no block yet" compare as longer ago than any real gap.
     */
    public long getMillisSinceLastBlock() { return lastBlockMillis == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - lastBlockMillis; }
    public long getTotalBlocks() { return config.totalBlocks; }
    public long getSessionBlocks() { return sessionBlocks; }
    public long getSessionMillis() { return System.currentTimeMillis() - sessionStartMillis; }
    public long getMiningMillis() { return miningMillis; }

    public double getBlocksPerHour() {
        // Returns -1 until 30 s of mining time has built up. Example: 120 blocks over 60000 ms
        // gives 120 × 3600000 / 60000 = 7200 per hour.
        if (miningMillis < 30000) return -1;
        return sessionBlocks * 3_600_000.0 / miningMillis;
    }

    public double getBlocksPerSecond() {
        long now = System.currentTimeMillis();
        // The window shrinks to the session age early on. Example: 15 samples, 5 s into a session,
        // give 15 × 1000 / 5000 = 3 per second; under 1 s the method returns 0.
        long window = Math.min(RATE_WINDOW_MS, now - sessionStartMillis);
        if (window < 1000) return 0;
        int count = 0;
        for (Long value : recentTimes) if (now - value <= RATE_WINDOW_MS) count++;
        return count * 1000.0 / window;
    }

    /**
     * Holds the scan anchor, the packed neighbour positions and the deadline after which tick
     * drops the scan.
     */
    public static final class PendingScan {
        public final BlockPos pos;
        public final long[] positions;
        public final long expiresAt;

        public PendingScan(BlockPos pos, List<Long> positions, long expiresAt) {
            this.pos = pos;
            // Copied into a primitive array so tick can overwrite counted entries in place with
            // the marker value.
            this.positions = positions.stream().mapToLong(Long::longValue).toArray();
            this.expiresAt = expiresAt;
        }
    }
}
