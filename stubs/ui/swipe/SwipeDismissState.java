// Stand-in for the state of Material's SwipeDismissBehavior that its drag callback (the
// SwipeDismissDragCallback copy) reads and that Material keeps package-private or private: the
// swipe direction, the drag helper, the alpha fade distances and the disallow-intercept flag,
// with Material's defaults. The rest is the served behavior.
package ui.swipe;

import androidx.customview.widget.ViewDragHelper;

import com.google.android.material.behavior.SwipeDismissBehavior;

public class SwipeDismissState extends SwipeDismissBehavior {
    public int swipeDirection = SWIPE_DIRECTION_ANY;
    public ViewDragHelper viewDragHelper;
    public boolean requestingDisallowInterceptTouchEvent;
    public float alphaStartSwipeDistance = 0.0f;
    public float alphaEndSwipeDistance = 0.5f;
}
