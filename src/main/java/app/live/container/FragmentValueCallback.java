package app.live.container;

import android.webkit.ValueCallback;

import com.zb.live.sdk.LiveContainerFragment;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * evaluateJavascript result callback. Kinds 0 and 1 hand the result to the fragment; any other
 * kind reports whether the result was "true" to a ready callback.
 */
public final class FragmentValueCallback implements ValueCallback<String> {
    public final int kind;
    public final Object target;

    public FragmentValueCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceiveValue(String result) {
        // The target type follows kind: a LiveContainerFragment for 0 and 1, a Function1
        // otherwise. A mismatched pair throws ClassCastException.
        switch (kind) {
            case 0:
                LiveContainerFragment.onBackJsResult((LiveContainerFragment) target, result);
                return;
            case 1:
                LiveContainerFragment.onStandaloneBackResult((LiveContainerFragment) target, result);
                return;
            default:
            {
                Function1 ready = (Function1) target;
                String value = result;
                Intrinsics.checkNotNullParameter(ready, "$ready");
                // evaluateJavascript delivers a JSON-encoded result. Only a boolean true arrives
                // as "true"; the string "true" arrives quoted and counts as false, and so does
                // null.
                ready.invoke(Intrinsics.areEqual(value, "true"));
                return;
            }
        }
    }
}
