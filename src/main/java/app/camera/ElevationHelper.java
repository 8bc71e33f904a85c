package app.camera;

import android.view.View;
import android.view.ViewParent;

import java.util.WeakHashMap;

import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RoundedCornerTreatment;

import view.insets.ViewCompatState;

public abstract class ElevationHelper {

    /**
     * Only 1 selects CutCornerTreatment. Both 0 and any unknown value fall back to
     * RoundedCornerTreatment, so a bad value never throws.
     */
    public static CornerTreatment createCornerTreatment(int cornerFamily) {
        if (cornerFamily == 0) {
            return new RoundedCornerTreatment();
        } else if (cornerFamily == 1) {
            return new CutCornerTreatment();
        }

        return new RoundedCornerTreatment();
    }

    public static void updateElevation(View view, MaterialShapeDrawable drawable) {
        // Absent or disabled settings leave the stored elevation untouched, and no invalidation
        // happens.
        if (!drawable.isElevationOverlayEnabled()) {
            return;
        }

        float total = 0;
        ViewParent parent = view.getParent();
        // Sums the elevation of every View ancestor, but not the view's own. The walk stops at the
        // first parent that is not a View.
        while (parent instanceof View) {
            View parentView = (View) parent;
            // reads the view helper's static map; the value itself is unused
            WeakHashMap viewCompatMap = ViewCompatState.viewMap;
            total += parentView.getElevation();
            parent = parent.getParent();
        }

        // Invalidates only when the sum changed, so repeated calls on a still hierarchy do no
        // work.
        if (drawable.getParentAbsoluteElevation() != total) {
            drawable.setParentAbsoluteElevation(total);
        }
    }
}
