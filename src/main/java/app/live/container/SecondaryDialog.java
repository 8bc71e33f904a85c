/*
 * A non-cancelable dialog whose back presses go to a BackPressCallback that wraps a host action.
 * That callback is enabled only between onStart and onStop.
 */
package app.live.container;

import android.content.Context;

import com.zb.live.sdk.R;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedDispatcher;

import app.action.KindedAction;

public final class SecondaryDialog extends ComponentDialog {
    public final BackPressCallback backCallback;
    public SecondaryDialog(Context context, LiveHostActions liveHostActions) {
        super(context, R.style.SecondaryDialog);
        BackPressCallback backPressCallback = new BackPressCallback(getOnBackPressedDispatcher(), new KindedAction(13, liveHostActions));
        // Starts disabled, so a back press before the dialog starts does not reach the host
        // action.
        backPressCallback.setEnabled(false);
        backCallback = backPressCallback;
        // Because the dialog is not cancelable, back cannot dismiss it directly, and back handling
        // is left to the callback.
        setCancelable(false);
        OnBackPressedDispatcher onBackPressedDispatcher = getOnBackPressedDispatcher();
        onBackPressedDispatcher.getClass();
        onBackPressedDispatcher.addCallback(backCallback);
    }

    @Override
    public final void onStart() {
        super.onStart();
        backCallback.setEnabled(true);
    }

    @Override
    public final void onStop() {
        // Disabled before super.onStop, so the callback is already off when the dialog stops.
        backCallback.setEnabled(false);
        super.onStop();
    }
}
