/*
 * ViewDragHelper callback that lets a view be dragged sideways from where it was captured. On
 * release it either slides the view back or sends it one width off to the side, and tells the
 * listener about a dismissal. The capture records the pointer and the starting left edge that
 * every later step measures from. swipeDirection on the shared SwipeDismissState limits which side
 * the view may move to and which fling dismisses, and right-to-left layout swaps the sides. Alpha
 * fades with distance between two fractions of the width.
 */
package ui.swipe;

import settle.SettleRunnable;

import android.view.View;
import android.view.ViewParent;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.util.WeakHashMap;

import androidx.customview.widget.ViewDragHelper.Callback;

import view.insets.ViewCompatState;

public final class SwipeDismissDragCallback extends Callback {

    public final SwipeDismissState behavior;
    /**
     * -1 means no pointer owns the view; it is reset on release so any pointer can capture again.
     */
    public int activePointerId;
    /**
     * Left edge at capture; clamping, the fade distance and the dismiss target are all measured
     * from it.
     */
    public int startLeft;

    public SwipeDismissDragCallback(SwipeDismissState behavior) {
        this.behavior = behavior;
        this.activePointerId = -1;
    }

    @Override
    public boolean tryCaptureView(View view, int pointerId) {
        // While one pointer holds the view, a different pointer cannot capture it.
        return (this.activePointerId == -1 || this.activePointerId == pointerId) && behavior.canSwipeDismissView(view);
    }

    @Override
    public void onViewCaptured(View capturedChild, int pointerId) {
        this.activePointerId = pointerId;
        this.startLeft = capturedChild.getLeft();

        ViewParent parent = capturedChild.getParent();
        if (parent != null) {
            // Stops ancestors from intercepting the rest of this drag. The behavior's flag is
            // raised only while that request runs.
            behavior.requestingDisallowInterceptTouchEvent = true;
            parent.requestDisallowInterceptTouchEvent(true);
            behavior.requestingDisallowInterceptTouchEvent = false;
        }
    }

    @Override
    public void onViewDragStateChanged(int state) {
        // no-op
    }

    @Override
    public void onViewReleased(View child, float xVel, float yVel) {
        this.activePointerId = -1;
        int childWidth = child.getWidth();
        int targetLeft;
        boolean shouldDismiss = false;

        // A nonzero velocity decides by direction alone. With zero velocity the view must have
        // moved at least half its width: at width 200 the threshold is 100, so 120 dismisses and
        // 80 snaps back.
        if (xVel != 0.0f) {
            WeakHashMap viewMap = ViewCompatState.viewMap;
            // Layout direction 1 is right-to-left.
            boolean isRtl = child.getLayoutDirection() == 1;
            int direction = behavior.swipeDirection;

            // Direction 2 dismisses any fling. 0 dismisses flings toward the end side (right in
            // LTR, left in RTL), and 1 flings toward the start side. Any other value never
            // dismisses on a fling.
            if (direction == 2) {
                shouldDismiss = true;
            } else if (direction == 0) {
                if (isRtl) {
                    shouldDismiss = xVel < 0.0f;
                } else {
                    shouldDismiss = xVel > 0.0f;
                }
            } else if (direction == 1) {
                if (isRtl) {
                    shouldDismiss = xVel > 0.0f;
                } else {
                    shouldDismiss = xVel < 0.0f;
                }
            }
        } else {
            int distance = child.getLeft() - this.startLeft;
            int threshold = Math.round(child.getWidth() * 0.5f);
            shouldDismiss = Math.abs(distance) >= threshold;
        }

        if (shouldDismiss) {
            // A leftward fling, or a view already left of its start, goes off to the left;
            // otherwise it goes right. With startLeft 0 and width 200 the target is -200 or 200.
            if (xVel < 0.0f || child.getLeft() < this.startLeft) {
                targetLeft = this.startLeft - childWidth;
            } else {
                targetLeft = this.startLeft + childWidth;
            }
        } else {
            targetLeft = this.startLeft;
        }

        // True means the settle animation must keep running, so the runnable is posted on the next
        // animation frame. A view already resting at its target is dismissed at once.
        if (behavior.viewDragHelper.settleCapturedViewAt(targetLeft, child.getTop())) {
            SettleRunnable runnable = new SettleRunnable(behavior, child, shouldDismiss);
            WeakHashMap viewMap = ViewCompatState.viewMap;
            child.postOnAnimation(runnable);
        } else if (shouldDismiss && behavior.getListener() != null) {
            behavior.getListener().onDismiss(child);
        }
    }

    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
        WeakHashMap weakHashMap = ViewCompatState.viewMap;
        boolean isRtl = child.getLayoutDirection() == 1;
        int minBound;
        int maxBound;
        int direction = behavior.swipeDirection;

        // Travel is limited to one width toward the permitted side. Direction 0 in LTR with
        // startLeft 0 and width 200 allows [0, 200]; direction 2 or any unknown value allows
        // [-200, 200].
        if (direction == 0) {
            if (isRtl) {
                minBound = this.startLeft - child.getWidth();
                maxBound = this.startLeft;
            } else {
                minBound = this.startLeft;
                maxBound = this.startLeft + child.getWidth();
            }
        } else if (direction == 1) {
            if (isRtl) {
                minBound = this.startLeft;
                maxBound = this.startLeft + child.getWidth();
            } else {
                minBound = this.startLeft - child.getWidth();
                maxBound = this.startLeft;
            }
        } else {
            minBound = this.startLeft - child.getWidth();
            maxBound = this.startLeft + child.getWidth();
        }

        // Clamps the proposed left into the bounds: -50 against [0, 200] becomes 0.
        return Math.min(Math.max(minBound, left), maxBound);
    }

    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {
        // Returning the current top locks vertical movement.
        return child.getTop();
    }

    @Override
    public int getViewHorizontalDragRange(View child) {
        return child.getWidth();
    }

    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
        // Fade start and end are fractions of the width. If they were 0.1 and 0.6, a 200-wide view
        // would stay opaque up to 20 px and be fully transparent from 120 px.
        float transitionStart = changedView.getWidth() * behavior.alphaStartSwipeDistance;
        float transitionEnd = changedView.getWidth() * behavior.alphaEndSwipeDistance;
        float distance = Math.abs(left - this.startLeft);

        if (distance <= transitionStart) {
            changedView.setAlpha(1.0f);
        } else if (distance >= transitionEnd) {
            changedView.setAlpha(0.0f);
        } else {
            // Fades linearly between the two distances. With 20 and 120, a distance of 70 gives
            // fraction 0.5 and alpha 0.5. If the two distances are equal, the earlier branches
            // catch every case, so this division is never by zero.
            float fraction = (distance - transitionStart) / (transitionEnd - transitionStart);
            float alpha = Math.min(Math.max(0.0f, 1.0f - fraction), 1.0f);
            changedView.setAlpha(alpha);
        }
    }
}
