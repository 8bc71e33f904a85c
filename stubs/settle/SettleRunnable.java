// Stand-in for Material's package-private SwipeDismissBehavior.SettleRunnable: runs on each
// animation frame while the behavior's drag helper settles the view, then tells the behavior's
// listener that a dismissed view is gone.
package settle;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import ui.swipe.SwipeDismissState;

public final class SettleRunnable implements Runnable {
    public final SwipeDismissState behavior;
    public final View view;
    public final boolean dismiss;

    public SettleRunnable(SwipeDismissState behavior, View view, boolean dismiss) {
        this.behavior = behavior;
        this.view = view;
        this.dismiss = dismiss;
    }

    @Override
    public void run() {
        if (behavior.viewDragHelper != null && behavior.viewDragHelper.continueSettling(true)) {
            view.postOnAnimation(this);
            return;
        }
        SwipeDismissBehavior.OnDismissListener listener = behavior.getListener();
        if (dismiss && listener != null) {
            listener.onDismiss(view);
        }
    }
}
