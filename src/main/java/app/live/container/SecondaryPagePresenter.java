/*
 * Final step of the secondary presentation. It moves the gesture layout out of its original
 * container into the dialog's host frame, then updates the fragment: it clears the in-flight flag,
 * asks for insets again, syncs visibility, recovers the surface, sends the entered-secondary
 * lifecycle event, logs the page and completes preparation.
 */
package app.live.container;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.web.LiveGestureFrameLayout;

import logging.AppLog;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SecondaryPagePresenter extends Lambda<Object> implements Function0<Object> {
    public final ViewGroup container;
    public final LiveGestureFrameLayout gestureLayout;
    public final FrameLayout secondaryHost;
    public final LiveContainerFragment fragment;
    public final String pageName;
    public SecondaryPagePresenter(ViewGroup viewGroup, LiveGestureFrameLayout liveGestureFrameLayout, FrameLayout frameLayout, LiveContainerFragment liveContainerFragment, String pageName) {
        super(0);
        container = viewGroup;
        gestureLayout = liveGestureFrameLayout;
        secondaryHost = frameLayout;
        fragment = liveContainerFragment;
        this.pageName = pageName;
    }

    @Override
    public final Object invoke() {
        // The layout is removed first because a view can have only one parent, and addView throws
        // if it still has one.
        container.removeView(gestureLayout);
        // Index 0 places the surface beneath any other children already in the host, filling it in
        // both directions.
        secondaryHost.addView(gestureLayout, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        fragment.secondaryTransitionInFlight = false;
        // Insets are requested again because the layout now sits in the dialog's window.
        gestureLayout.requestApplyInsets();
        fragment.syncHostVisibility();
        fragment.recoverSurfaceAfterWindowMove();
        fragment.notifySecondaryLifecycle(app.live.container.SecondaryPresentationCallbacks.didEnterSecondary);
        AppLog.info("LiveContainerFragment", "secondary full-screen presented page=".concat(pageName));
        fragment.completeSecondaryPreparation(true);
        // If the entry page was painted before the move finished, the rendered notice is sent now
        // using the recorded page and room-visible flag.
        if (fragment.secondaryEntryPainted) {
            fragment.onSecondaryPageRendered(fragment.screenCapturePage, fragment.screenCaptureRoomVisible);
        }
        return Unit.INSTANCE;
    }
}
