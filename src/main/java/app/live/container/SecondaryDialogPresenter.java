/*
 * Moves the container's web surface into a full-screen dialog for a secondary page. It first
 * checks that the fragment is attached, its views are ready and the gesture layout is still inside
 * the expected container; if any check fails, the surface goes back to the fragment. Otherwise it
 * makes the dialog window transparent and edge-to-edge, shows the dialog, records where the
 * surface came from, and asks the snapshot cover to wait for a frame before SecondaryPagePresenter
 * moves the surface. Any exception is logged and the surface is restored.
 */
package app.live.container;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;

import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.LiveTheme;
import com.zb.live.web.LiveGestureFrameLayout;

import logging.AppLog;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.SoftwareKeyboardControllerCompat;
import androidx.core.view.WindowCompat;

public final class SecondaryDialogPresenter extends Lambda<Object> implements Function0<Object> {
    public final LiveContainerFragment fragment;
    public final LiveGestureFrameLayout gestureLayout;
    public final ViewGroup container;
    public final SecondaryDialog dialog;
    public final WindowSnapshotCover controller;
    public final FrameLayout placeholder;
    public final String pageName;
    public SecondaryDialogPresenter(LiveContainerFragment liveContainerFragment, LiveGestureFrameLayout liveGestureFrameLayout, ViewGroup viewGroup, SecondaryDialog secondaryDialog, WindowSnapshotCover windowSnapshotCover, FrameLayout frameLayout, String pageName) {
        super(0);
        fragment = liveContainerFragment;
        gestureLayout = liveGestureFrameLayout;
        container = viewGroup;
        dialog = secondaryDialog;
        controller = windowSnapshotCover;
        placeholder = frameLayout;
        this.pageName = pageName;
    }

    @Override
    public final Object invoke() {
        final SecondaryDialog secondaryDialog = dialog;
        final LiveContainerFragment containerFragment = fragment;
        // Both early exits restore with false and skip the dialog, so this presenter does not move
        // a surface whose fragment is gone.
        if (!containerFragment.isAdded() || !containerFragment.viewsReady) {
            containerFragment.restoreSurfaceToFragment(false);
        } else if (gestureLayout.getParent() != container) {
            containerFragment.restoreSurfaceToFragment(false);
        } else {
            try {
                // The dialog is stored on the fragment before any window setup, so it is recorded
                // even if a later step throws.
                containerFragment.secondaryDialog = secondaryDialog;
                Window window = secondaryDialog.getWindow();
                if (window != null) {
                    // The window stops fitting system windows, so its content extends under the
                    // system bars. It has no dim, no window animation and no keyboard resizing,
                    // and it has a transparent background and transparent bars.
                    WindowCompat.setDecorFitsSystemWindows(window, false);
                    window.clearFlags(FLAG_DIM_BEHIND);
                    window.setWindowAnimations(0);
                    window.setSoftInputMode(SOFT_INPUT_ADJUST_NOTHING);
                    window.setBackgroundDrawable(new ColorDrawable(0));
                    window.setLayout(MATCH_PARENT, MATCH_PARENT);
                    window.setStatusBarColor(0);
                    window.setNavigationBarColor(0);
                    final View decorView = window.getDecorView();
                    final SoftwareKeyboardControllerCompat delegate = new SoftwareKeyboardControllerCompat(decorView);
                    // Insets controller implementation chosen by platform level.
                    WindowInsetsControllerCompat insetsController;
                    // The newest level is tested first, and each branch covers the levels from its
                    // bound up to the next one; for example, 31 picks the branch from 30.
                    final int sdkInt = Build.VERSION.SDK_INT;
                    if (sdkInt >= 35) {
                        insetsController = new WindowInsetsControllerCompat(window, decorView);
                    } else if (sdkInt >= 30) {
                        insetsController = new WindowInsetsControllerCompat(window, decorView);
                    } else if (sdkInt >= 26) {
                        insetsController = new WindowInsetsControllerCompat(window, decorView);
                    } else {
                        insetsController = new WindowInsetsControllerCompat(window, decorView);
                    }
                    LiveTheme containerTheme = containerFragment.containerTheme;
                    if (containerTheme == null) {
                        // containerTheme is late-initialized, so reading it before it is set
                        // throws.
                        Intrinsics.throwUninitializedPropertyAccessException("containerTheme");
                        throw null;
                    }
                    // Light-background bar appearance, meaning dark icons, is requested only for
                    // the LIGHT theme; every other theme gets the opposite.
                    final boolean isLight = containerTheme == LiveTheme.LIGHT;
                    insetsController.setAppearanceLightStatusBars(isLight);
                    insetsController.setAppearanceLightNavigationBars(isLight);
                    // Bars that have been hidden show briefly when the user swipes from an edge.
                    insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
                secondaryDialog.show();
                // Parent, index and layout params are saved only after show succeeds, recording
                // the exact slot the surface occupied in its original container.
                containerFragment.originalSurfaceParent = container;
                containerFragment.originalSurfaceIndex = container.indexOfChild(gestureLayout);
                containerFragment.originalSurfaceLayoutParams = gestureLayout.getLayoutParams();
                containerFragment.secondaryPresented = true;
                final WindowSnapshotCover windowSnapshotCover = controller;
                // Uses the cover's current generation at this moment. The ready callback of kind 1
                // goes through windowFrameHook, and SecondaryPagePresenter does the actual move.
                windowSnapshotCover.awaitFrame(
                        windowSnapshotCover.generation,
                        new ReadyCallback(windowSnapshotCover, 1),
                        new SecondaryPagePresenter(container, gestureLayout, placeholder, containerFragment, pageName)
                );
            } catch (Throwable t) {
                // Any Throwable, including one from show, is caught here; it is logged, and the
                // surface is restored with false.
                AppLog.error("LiveContainerFragment", "secondary full-screen presentation failed", t);
                containerFragment.restoreSurfaceToFragment(false);
            }
        }
        return Unit.INSTANCE;
    }
}
