package ui.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

// Listener to intercept and handle outside touch events when the event is outside the dialog.
public final class OutsideTouchListener implements View.OnTouchListener {
    /**
     * Outside-touch positions are compared against the dialog content offset by the rect's left
     * and top; right and bottom of the rect are unused.
     */
    public final Dialog dialog;
    public final int left, top, touchSlop;

    public OutsideTouchListener(Dialog dialog, Rect rect) {
        this.dialog = dialog;
        this.left = rect.left;
        this.top = rect.top;
        // Read once at construction; used to place the synthetic pre-P event just past the window
        // slop.
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The content bounds are relative to v, so the stored rect offset shifts them into the
        // event's coordinate space.
        View dialogContent = v.findViewById(android.R.id.content);

        // Calculate the total area of the dialog content
        int totalLeft = left + dialogContent.getLeft();
        int totalRight = totalLeft + dialogContent.getWidth();
        int totalTop = top + dialogContent.getTop();
        int totalBottom = totalTop + dialogContent.getHeight();

        RectF contentBounds = new RectF(totalLeft, totalTop, totalRight, totalBottom);

        // If the event is inside the dialog content area, do not handle the touch
        if (contentBounds.contains(event.getX(), event.getY()))
            return false;

        // If the event is outside the dialog, pass it to the dialog's onTouchEvent
        MotionEvent outEvent = MotionEvent.obtain(event);
        // On P and later only a release is turned into ACTION_OUTSIDE. Other actions pass on
        // unchanged.
        if (event.getAction() == MotionEvent.ACTION_UP)
            outEvent.setAction(MotionEvent.ACTION_OUTSIDE);

        // Before P every outside event, whatever its action, becomes a DOWN at (-(slop+1),
        // -(slop+1)). For example, a slop of 16 gives (-17, -17), one pixel past the slop on each
        // axis.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            outEvent.setAction(MotionEvent.ACTION_DOWN);
            int offset = touchSlop + 1;
            outEvent.setLocation(-offset, -offset);
        }
        v.performClick();
        return dialog.onTouchEvent(outEvent);
    }
}
