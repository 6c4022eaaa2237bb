package fr.zalsato.qol;

/**
 * Shared layout constant and pending-work check for the mod's overlay panels.
 */
public final class ScreenGuard {
    private ScreenGuard() {}

    /** Pixel gap kept between a managed panel and the window beside it. */
    public static final int PANEL_GAP = 6;

    /** True while objectives still have needs, or the current plan's goals
     *  are not empty. */
    public static boolean hasPendingWork() {
        // A null plan means no crafting plan, so only objective needs count as pending work.
        CraftPlanner.CraftPlan plan = CraftModule.getCurrentPlan();
        return !ObjectiveTracker.getNeeds().isEmpty()
                || (plan != null && !plan.hasNoGoals());
    }
}
