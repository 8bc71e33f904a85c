/*
 * Adapts activity-result and window-insets callbacks to static LiveContainerFragment handlers, so
 * one class can be registered for several contracts.
 */
package app.live.container;

import android.net.Uri;
import android.view.View;

import com.zb.live.sdk.LiveContainerFragment;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Activity-result and window-insets listener that forwards to [LiveContainerFragment].
 * Kind 0 handles a picked image; any other kind handles a permission result.
 */
public final class LiveContainerListener implements ActivityResultCallback, OnApplyWindowInsetsListener {
    public final int kind;
    public final LiveContainerFragment fragment;

    public LiveContainerListener(LiveContainerFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(Object obj) {
        // The result is cast by kind, so kind 0 must only be registered where the result is a Uri
        // and other kinds where it is a Boolean. A mismatch throws ClassCastException.
        switch (kind) {
            case 0:
                LiveContainerFragment.onPickImageResult(fragment, (Uri) obj);
                return;
            default:
                LiveContainerFragment.onMediaPermissionResult(fragment, (Boolean) obj);
                return;
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        // Insets handling ignores kind and returns whatever the fragment's keyboard handler
        // returns.
        return LiveContainerFragment.onApplyKeyboardInsets(fragment, v, insets);
    }
}
