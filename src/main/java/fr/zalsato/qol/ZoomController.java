/*
 * Holds the zoom on/off state and eases the configured zoom level toward its target, advancing one
 * step on each getSmoothedZoom call.
 */
package fr.zalsato.qol;

public final class ZoomController {

    private static boolean zoomEnabled;
    private static float smoothedZoom = 1f;

    private ZoomController() {}

    public static void setZoomEnabled(boolean enabled) {
        // Zoom stays off while the zoom module is disabled.
        zoomEnabled = enabled && ModuleRegistry.isEnabled("zoom");
    }

    public static boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public static void adjustZoomLevel(double scrollDelta) {
        // Moves one level per scroll regardless of magnitude, treats a delta of 0 as zooming out,
        // and keeps the level within 2 to 10.
        ModuleRegistry.config.zoomLevel = Math.clamp(
                ModuleRegistry.config.zoomLevel + (scrollDelta > 0 ? 1 : -1),
                2, 10
        );
    }

    public static float getSmoothedZoom() {
        float targetZoom = zoomEnabled ? ModuleRegistry.config.zoomLevel : 1f;
        if (ModuleRegistry.config.zoomSmooth) {
            // Closes 35% of the gap per call, so going from 1 toward 4 gives 2.05, then about
            // 2.73.
            smoothedZoom += (targetZoom - smoothedZoom) * 0.35f;
        } else {
            smoothedZoom = targetZoom;
        }
        // Snaps to the target once within 0.01 so the value settles exactly.
        if (Math.abs(smoothedZoom - targetZoom) < 0.01f) {
            smoothedZoom = targetZoom;
        }
        return smoothedZoom;
    }
}
