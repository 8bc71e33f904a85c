package app.live.container;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;

/**
 * Back handler: runs onBack first; if it does not consume the press, disables itself and
 * passes the press on to the dispatcher, then enables itself again.
 */
public final class BackPressCallback extends OnBackPressedCallback {
    public final OnBackPressedDispatcher dispatcher;
    public final Function0 onBack;

    public BackPressCallback(OnBackPressedDispatcher dispatcher, Function0 onBack) {
        super(true);
        Intrinsics.checkNotNullParameter(dispatcher, "dispatcher");
        this.dispatcher = dispatcher;
        this.onBack = onBack;
    }

    @Override
    public final void handleOnBackPressed() {
        // onBack returning true consumes the press, and nothing more happens.
        if (!((Boolean) onBack.invoke()).booleanValue()) {
            // Disabling first keeps the dispatcher from calling this callback again in a loop.
            // finally re-enables it even if a later handler throws.
            setEnabled(false);
            try {
                dispatcher.onBackPressed();
                return;
            } finally {
                setEnabled(true);
            }
        }
    }
}
