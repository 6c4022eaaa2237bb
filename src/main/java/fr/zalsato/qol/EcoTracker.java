package fr.zalsato.qol;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/**
 * Observes game messages to rebuild the income breakdown (AH sales/purchases,
 * shop sales/purchases, mining ActionBar gains), reads the player's balance
 * from shop messages and boss bars, and reconciles the balance delta against
 * the known transactions to surface level-up gains and unexplained changes.
 *
 * <p>Active play time excludes gaps longer than {@code idleSeconds}.
 */
public class EcoTracker {

    /**
     * Captures the amount after "pour", allowing up to three currency symbols and digit groups
     * split by dots, commas or regular, no-break or narrow no-break spaces.
     */
    private static final Pattern purchasePricePattern = Pattern.compile(
            "pour\\s*[^0-9\\s]{0,3}\\s*([0-9][0-9.,\\u00a0\\u202f ]*[0-9]|[0-9])");
    /**
     * Same amount shape as the price, taken after "solde" with an optional colon.
     */
    private static final Pattern balancePattern = Pattern.compile(
            "solde\\s*:?\\s*[^0-9\\s]{0,3}\\s*([0-9][0-9.,\\u00a0\\u202f ]*[0-9]|[0-9])");
    /**
     * Anchored at the start: only an ActionBar that begins with "+" counts as a mining gain.
     */
    private static final Pattern miningGainPattern = Pattern.compile(
            "^\\+\\s*([0-9][0-9.,]*)");
    /**
     * The first number in a boss bar name, at least one digit and never ending in a separator.
     */
    private static final Pattern numberPattern = Pattern.compile(
            "[0-9][0-9.,]*[0-9]|[0-9]");
    /**
     * Matched against lowercased, accent-free text, hence "gagne" and "depense" without accents.
     */
    private static final Pattern earnedPattern = Pattern.compile(
            "argent gagne\\s*:?\\s*([0-9][0-9.,]*)");
    private static final Pattern spentPattern = Pattern.compile(
            "argent depense\\s*:?\\s*([0-9][0-9.,]*)");

    private final fr.zalsato.qol.eco.EcoConfig config;
    private long sessionStart;

    // Session totals by category.
    private double miningTotal;

    private double ahSales;
    private double ahPurchases;
    private double shopPurchases;
    private double shopSales;

    // Recent income entries (timestamp, amount) for the short-term rate.
    private final ArrayDeque<double[]> recentIncome = new ArrayDeque<>();
    /**
     * Width of the recent-rate window, in ms.
     */
    private static final long windowMillis = 10_000;

    // Last ActionBar gain value, so only its increase is counted.
    private double lastBarValue;

    // Last balance read.
    private double balance = Double.NaN;
    /**
     * Label of where the last balance came from: "message" or "barre".
     */
    private String balanceSource = "";

    // First balance read this session and the tracked net at that moment.
    private double firstBalance = Double.NaN;
    /**
     * Tracked net at the moment of the first balance read; later known deltas are measured from
     * it.
     */
    private double firstNet;

    // Time of the last balance change and of the last transaction; the
    // reconciliation waits until both have settled.
    private long balanceChangedAt;
    /**
     * Reconciliation runs only after both this and the balance change are over 3 s old.
     */
    private long lastTradeAt;

    // Reconciliation between known transactions and the balance delta.
    // Level-up gains and unexplained changes are kept apart from the
    // tracked net.
    private double lastNet;
    private double levelGains;
    private double unexplainedChange;
    private int levelUps;
    private int pendingLevelUps;
    /**
     * A repeated message for the same level is counted once.
     */
    private int level = -1; // Last level seen in a level-up message, -1 when unknown.
    // Level-up notice in the ActionBar.
    private static final Pattern levelUpPattern = Pattern.compile("evolue au niveau\\s*(\\d+)");

    // Time of the last container scan, for rate-limiting.
    private long lastScanTime;
    /**
     * Reflection fields are cached statically and shared by every tracker.
     */
    private static java.lang.reflect.Field bossMapField;
    private static java.lang.reflect.Field overlayMessageField;
    private static java.lang.reflect.Field overlayTimeField;
    /**
     * Set before the lookup, so a failed lookup is never retried and the ActionBar read just
     * returns null.
     */
    private static boolean fieldsResolved;

    public EcoTracker(fr.zalsato.qol.eco.EcoConfig config) {
        this.config = config;
        // The constructor resets too, so every counter starts from the same state as a manual
        // reset.
        reset();
    }

    public void reset() {
        sessionStart = System.currentTimeMillis();
        // Only the session counters are cleared; the all-time totals in the config keep
        // accumulating.
        shopSales = shopPurchases = ahSales = ahPurchases = miningTotal = 0.0;
        activeMillis = 0;
        lastTickMillis = 0;
        recentIncome.clear();
        // Seeds the last bar value from the current ActionBar, not 0:
        // otherwise a gain already displayed at reset time would be counted
        // in full.
        double seed = readOverlayGain(net.minecraft.client.Minecraft.getInstance());
        lastBarValue = Double.isNaN(seed) ? 0.0 : seed;
        firstBalance = Double.NaN;
        // The reconciliation restarts with the next balance read, which becomes the new anchor.
        unexplainedChange = levelGains = lastNet = 0.0;
        levelUps = 0;
        pendingLevelUps = 0;
        level = -1;
    }

    public void onChatMessage(Component message, boolean actionBar) {
        // Matching below assumes normalized text: lowercase and without accents.
        String text = AmountFormat.normalizeText(message.getString());
        if (actionBar) {
            handleActionBar(text);
            return;
        }
        if (text.startsWith("[hotel des ventes]")) {
            // A listing moves no money until it sells, so counting it would overstate purchases.
            if (text.contains("mis en vente")) return; // listing = pending, counted at sale
            double price = parsePrice(text);
            if (Double.isNaN(price)) return;
            if (text.contains("vous avez achete")) {
                ahPurchases += price;
                config.totalAhPurchases += price;
                // Each trade pushes back reconciliation, so a balance update that lags the message
                // is not taken as unexplained.
                touchTradeTime();
            } else if (text.contains("a achete vos") || text.contains("a achete votre")) {
                ahSales += price;
                config.totalAhSales += price;
                recordTransaction(price);
                touchTradeTime();
            }
        } else if (text.startsWith("[commerce]")) {
            double price = parsePrice(text);
            if (!Double.isNaN(price)) {
                if (text.contains("vous avez achete")) {
                    shopPurchases += price;
                    config.totalShopPurchases += price;
                    touchTradeTime();
                } else if (text.contains("vous avez vendu")) {
                    shopSales += price;
                    config.totalShopSales += price;
                    recordTransaction(price);
                    touchTradeTime();
                }
            }
            // A shop message may also carry the new balance; it is read even when no price was
            // found.
            java.util.regex.Matcher matcher = balancePattern.matcher(text);
            if (matcher.find()) {
                recordBalance(AmountFormat.parseAmount(matcher.group(1)), "message");
            }
        }
    }

    private void handleActionBar(String text) {
        // "evolue au niveau N" → marks a level-up pending so the next
        // positive unexplained balance delta counts as a level gain.
        java.util.regex.Matcher lm = levelUpPattern.matcher(text);
        if (lm.find()) {
            int lvl = Integer.parseInt(lm.group(1));
            // The same level-up notice stays on the ActionBar for many ticks, so only a change of
            // level counts.
            if (lvl != level) {
                level = lvl;
                levelUps++;
                pendingLevelUps++;
            }
            // A level-up notice is not also parsed as a mining gain.
            return;
        }
        // Mining gain: cumulative +X value but only count the increment relative to the last
        // value to prevent double-counting across the bar.
        double bar = parseMiningGain(text);
        if (Double.isNaN(bar) || bar <= 0) return;
        // A value lower than the last one means the bar's total restarted, so the whole new value
        // is the gain, e.g. 120 then 30 adds 30.
        double delta = (bar >= lastBarValue) ? bar - lastBarValue : bar;
        // Stored even when delta is 0, so the same bar shown every tick adds nothing after the
        // first.
        lastBarValue = bar;
        if (delta > 0) {
            miningTotal += delta;
            config.totalMining += delta;
            recordTransaction(delta);
            touchTradeTime();
        }
    }

    /**
     * Parses a "+X" mining gain out of the ActionBar text; NaN for XP
     * messages or when no gain is found.
     */
    private static double parseMiningGain(String text) {
        // Checked first, so a "+N xp" line is never read as coins.
        if (text.contains("xp")) return Double.NaN; // XP message, not a coin gain
        java.util.regex.Matcher matcher = miningGainPattern.matcher(text);
        return matcher.find() ? AmountFormat.parseAmount(matcher.group(1)) : Double.NaN;
    }

    /**
     * Reads the ActionBar text via reflection, since the HUD exposes no
     * getter for `overlayMessageString`. Returns null when the fields are
     * missing, the message has expired or reading fails.
     */
    private static String readOverlayMessage(Minecraft mc) {
        try {
            if (mc == null || mc.gui == null || mc.gui.hud == null) return null;
            Hud gui = mc.gui.hud;
            // The lookup runs once; the names are matched together with the expected field types.
            if (!fieldsResolved) {
                fieldsResolved = true;
                for (java.lang.reflect.Field f : gui.getClass().getDeclaredFields()) {
                    if (f.getName().equals("overlayMessageString")
                            && Component.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        overlayMessageField = f;
                    } else if (f.getName().equals("overlayMessageTime") && f.getType() == int.class) {
                        f.setAccessible(true);
                        overlayTimeField = f;
                    }
                }
            }
            if (overlayMessageField == null) return null;
            // A timer of 0 or less means the message has expired, so a stale gain is not read
            // again.
            if (overlayTimeField != null && overlayTimeField.getInt(gui) <= 0) return null;
            Object value = overlayMessageField.get(gui);
            return (value instanceof Component component) ? AmountFormat.normalizeText(component.getString()) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Gain carried by the current ActionBar, NaN if no gain is displayed. */
    private static double readOverlayGain(Minecraft mc) {
        String text = readOverlayMessage(mc);
        return text == null ? Double.NaN : parseMiningGain(text);
    }

    private static double parsePrice(String text) {
        java.util.regex.Matcher matcher = purchasePricePattern.matcher(text);
        return matcher.find() ? AmountFormat.parseAmount(matcher.group(1)) : Double.NaN;
    }

    /** Registers an income entry for the short-term rate window. */
    private void recordTransaction(double delta) {
        recentIncome.addLast(new double[]{System.currentTimeMillis(), delta});
    }

    /** Recent income per second over the last 10 s. */
    public double getRecentRatePerSecond() {
        long now = System.currentTimeMillis();
        // Entries older than 10 s are dropped first; the deque stays in time order because entries
        // are added with the current time.
        while (!recentIncome.isEmpty() && (now - (long) recentIncome.peekFirst()[0]) > windowMillis) {
            recentIncome.pollFirst();
        }
        // Early in a session the divisor is the session age, so the first seconds are not diluted
        // over a full 10 s.
        long elapsed = Math.min(windowMillis, now - sessionStart);
        // Under 1 s the rate would be inflated by the tiny divisor, so it reads as 0.
        if (elapsed < 1000) return 0.0;
        double sum = 0.0;
        for (double[] t : recentIncome) sum += t[1];
        return sum * 1000.0 / elapsed;
    }

    private void touchTradeTime() {
        lastTradeAt = System.currentTimeMillis();
    }

    /** Time actively spent playing this session (idle pauses excluded). */
    private long activeMillis;
    private long lastTickMillis;

    /** Banks the wall-clock time since the previous call as active play
     * time — unless the gap exceeds the idle cutoff (AFK). */
    public void accumulateActiveTime() {
        long now = System.currentTimeMillis();
        if (lastTickMillis != 0) {
            long dt = now - lastTickMillis;
            // A gap above the idle cutoff is dropped entirely, not capped, so AFK time never adds
            // to active play.
            if (dt <= config.idleSeconds * 1000L) {
                activeMillis += dt;
            }
        }
        // Updated even after an idle gap, so counting resumes from now.
        lastTickMillis = now;
    }

    /** Active (non-AFK) play time this session, in ms. */
    public long getActiveMillis() {
        return activeMillis;
    }

    public void tick(Minecraft mc) {
        // Nothing is read outside a world; the ActionBar, boss bars and screen are only polled
        // with a player present.
        if (mc.player == null) return;
        long now = System.currentTimeMillis();
        // Mining gains from the ActionBar, polled each tick.
        String overlay = readOverlayMessage(mc);
        // Polling the HUD catches gains the ActionBar callback may not send; the bar-value delta
        // keeps them from being counted twice.
        if (overlay != null) handleActionBar(overlay);
        double bossBal = readBossBarAmount(mc);
        if (!Double.isNaN(bossBal)) recordBalance(bossBal, "barre");
        // Rate-limited scan of the open container for the AH stats.
        scanContainer(mc, now);
        // Balance-delta reconciliation. A delta the tracked transactions
        // don't explain goes to levelGains when positive after a level-up,
        // and to unexplainedChange otherwise, so getNetGain() stays the
        // known transaction net.
        if (!Double.isNaN(firstBalance) && !Double.isNaN(balance)
                && now - balanceChangedAt > 3_000 && now - lastTradeAt > 3_000) {
            // Known money movement since the anchor; the remaining balance change is what the
            // trades don't explain.
            double knownDelta = getNetGain() - firstNet;
            // currentNet is cumulative, so only its change since the last booking (delta) is
            // added, never the whole value again.
            double currentNet = balance - firstBalance - knownDelta;
            double delta = currentNet - lastNet;
            // Changes under 1 are left pending so rounding noise does not pile up.
            if (Math.abs(delta) >= 1) {
                if (pendingLevelUps > 0 && delta > 0) {
                    levelGains += delta;
                    // All pending level-ups are cleared by one gain, since several notices may
                    // share a single balance change.
                    pendingLevelUps = 0;
                } else {
                    unexplainedChange += delta;
                }
                lastNet = currentNet;
            }
        }
    }

    /** Stores the latest balance reading; the first one of the session
     * anchors the reconciliation. */
    private void recordBalance(double value, String source) {
        // A negative or unparsed reading is ignored so it never becomes the anchor.
        if (Double.isNaN(value) || value < 0) return;
        // Only a real change resets the settle timer; repeated readings every tick do not delay
        // reconciliation.
        if (value != balance) {
            balanceChangedAt = System.currentTimeMillis();
        }
        balance = value;
        balanceSource = source;
        if (Double.isNaN(firstBalance)) {
            firstBalance = value;
            // Gains tracked before the first balance read are already in the balance, so they are
            // excluded from later deltas.
            firstNet = getNetGain();
        }
    }

    /**
     * Returns the first number found in a boss bar name, NaN otherwise.
     */
    private static double readBossBarAmount(Minecraft mc) {
        // The first boss bar with any number wins; its value is taken as the balance.
        for (String name : readBossBarTexts(mc)) {
            java.util.regex.Matcher matcher = numberPattern.matcher(name);
            if (matcher.find()) {
                return AmountFormat.parseAmount(matcher.group());
            }
        }
        return Double.NaN;
    }

    /**
     * Names of the displayed boss bars. BossHealthOverlay doesn't expose its
     * event map, so the map field is found by type via reflection.
     */
    public static List<String> readBossBarTexts(Minecraft mc) {
        List<String> names = new ArrayList<>();
        try {
            BossHealthOverlay bossBars = mc.gui.hud.getBossOverlay();
            if (bossMapField == null) {
                for (java.lang.reflect.Field field : BossHealthOverlay.class.getDeclaredFields()) {
                    // The first Map-typed field of the overlay is assumed to hold the boss events.
                    if (Map.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        bossMapField = field;
                        break;
                    }
                }
            }
            if (bossMapField == null) return names;
            for (Object value : ((Map<?, ?>) bossMapField.get(bossBars)).values()) {
                if (value instanceof BossEvent bossEvent) {
                    names.add(bossEvent.getName().getString());
                }
            }
        } catch (Exception e) {
            // Errors are reported and an empty list is returned, so a failed read only means no
            // balance this tick.
            fr.zalsato.qol.ErrorReporter.report("EcoTracker.bossBarTexts", e);
        }
        return names;
    }

    /**
     * Rate-limited scan of the open container's item lore for the all-time
     * AH earned/spent totals; saves the config when they change.
     */
    private void scanContainer(Minecraft mc, long now) {
        if (!(mc.gui.screen() instanceof AbstractContainerScreen<?> screen)) return;
        // Lore is scanned at most every 500 ms, since parsing every slot each tick is wasted work.
        if (now - lastScanTime < 500) return; // rate-limit: max 2 scans/s
        lastScanTime = now;
        for (Slot slot : screen.getMenu().slots) {
            // The player's own inventory slots are skipped; only the container's items are
            // searched.
            if (slot.container instanceof Inventory) continue;
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) continue;
            ItemLore lore = stack.get(DataComponents.LORE);
            if (lore == null) continue;
            StringBuilder text = new StringBuilder();
            for (Component line : lore.lines()) {
                text.append(AmountFormat.normalizeText(line.getString())).append('\n');
            }
            String loreText = text.toString();
            java.util.regex.Matcher eMatcher = earnedPattern.matcher(loreText);
            java.util.regex.Matcher sMatcher = spentPattern.matcher(loreText);
            if (!eMatcher.find() || !sMatcher.find()) continue;
            double earned = AmountFormat.parseAmount(eMatcher.group(1));
            double spent = AmountFormat.parseAmount(sMatcher.group(1));
            if (Double.isNaN(earned) || Double.isNaN(spent)) continue;
            // The config is saved only on a real change, so an open stats screen does not rewrite
            // the file twice per second.
            if (earned != config.ahStatsEarned || spent != config.ahStatsSpent) {
                config.ahStatsEarned = earned;
                config.ahStatsSpent = spent;
                config.save();
            }
        }
    }

    public double getMiningTotal() { return miningTotal; }

    public double getAhSales() { return ahSales; }

    public double getAhPurchases() { return ahPurchases; }

    public double getShopPurchases() { return shopPurchases; }

    public double getShopSales() { return shopSales; }

    /** Balance change not explained by tracked transactions or level-ups. */
    public double getUnexplainedChange() { return unexplainedChange; }

    /** Cumulative gain detected at level-up. */
    public double getLevelGains() { return levelGains; }

    public int getLevelUps() { return levelUps; }

    /** Last known direct balance value, NaN if none has been seen yet. */
    public double getBalance() { return balance; }

    public String getBalanceSource() { return balanceSource; }

    /** Strict session net: tracked earnings - tracked purchases. */
    public double getNetGain() {
        // Only parsed trades and mining; level gains and unexplained changes stay out so
        // reconciliation can compare against this.
        return miningTotal + ahSales + shopSales - ahPurchases - shopPurchases;
    }

    /** Net including level-up gains and unexplained balance changes — main bottom line. */
    public double getTotalNet() {
        // Sums every source; unexplainedChange may be positive or negative.
        return getNetGain() + levelGains + unexplainedChange;
    }

    public long getSessionMillis() {
        return System.currentTimeMillis() - sessionStart;
    }

    /** Net rate per hour; NaN during the first 10 s of the session. */
    public double getNetPerHour() {
        long elapsed = getSessionMillis();
        // Session wall time, idle included, e.g. 500 net after 30 min gives 1 000/h.
        return elapsed < 10_000 ? Double.NaN : getTotalNet() * 3_600_000.0 / elapsed;
    }

    /** Hourly mining-only rate over the ACTIVE playtime. NaN until 10 s
     * of it are measured. */
    public double getMiningPerHour() {
        // Divides by active time, not session time, so AFK pauses don't lower the mining rate.
        return activeMillis < 10_000 ? Double.NaN : miningTotal * 3_600_000.0 / activeMillis;
    }
}
