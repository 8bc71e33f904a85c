package app.camera;

import android.view.View;
import android.view.ViewParent;

import java.util.WeakHashMap;

import elevation.ElevationInfo;
import elevation.ElevationState;
import elevation.NoOpStrategy;
import elevation.ShadowStrategy;
import overlay.Settings;

public abstract class ElevationHelper {

    /**
     * Only 1 selects ShadowStrategy. Both 0 and any unknown value fall back to NoOpStrategy, so a
     * bad value never throws.
     */
    public static Strategy createStrategy(int backport) {
        if (backport == 0) {
            return new NoOpStrategy();
        } else if (backport == 1) {
            return new ShadowStrategy();
        }

        return new NoOpStrategy();
    }

    public static void updateElevation(View view, ElevationState state) {
        ElevationInfo info = state.info;
        Settings settings = info.settings;
        // Absent or disabled settings leave the stored elevation untouched, and no invalidation
        // happens.
        if (settings == null || !settings.enabled) {
            return;
        }

        float total = 0;
        ViewParent parent = view.getParent();
        // Sums the elevation of every View ancestor, but not the view's own. The walk stops at the
        // first parent that is not a View.
        while (parent instanceof View) {
            View parentView = (View) parent;
            // reads the view helper's static map; the value itself is unused
            WeakHashMap viewCompatMap = view.insets.T_2.a;
            total += parentView.getElevation();
            parent = parent.getParent();
        }

        // Invalidates only when the sum changed, so repeated calls on a still hierarchy do no
        // work.
        if (info.elevation != total) {
            info.elevation = total;
            state.invalidateElevation();
        }
    }
}
