/*
 * Provides six preallocated one-argument lambdas, each fixed to one kind, to be applied to
 * LiveContainerCallback listeners. invoke casts the argument, calls the matching will/did enter or
 * exit method, and returns Unit.
 */
package app.live.container;

import com.zb.live.sdk.LiveContainerCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Shared one-argument callbacks that notify a [LiveContainerCallback] about entering or
 * leaving a secondary page; kind 3 only unboxes a Boolean.
 */
public final class SecondaryPresentationCallbacks extends Lambda implements Function1 {
    /**
     * Primary and Alt differ only in kind (0 and 1) and behave the same, both calling
     * willExitSecondary.
     */
    public static final SecondaryPresentationCallbacks willExitSecondaryPrimary;
    public static final SecondaryPresentationCallbacks willExitSecondaryAlt;
    public static final SecondaryPresentationCallbacks didExitSecondary;
    public static final SecondaryPresentationCallbacks booleanNoop;
    public static final SecondaryPresentationCallbacks willEnterSecondary;
    public static final SecondaryPresentationCallbacks didEnterSecondary;
    /**
     * kind chooses which LiveContainerCallback method invoke calls.
     */
    public final int kind;

    static {
        // The first argument is the Lambda arity, 1 for every instance; the second is the kind
        // that invoke switches on.
        willExitSecondaryPrimary = new SecondaryPresentationCallbacks(1, 0);
        willExitSecondaryAlt = new SecondaryPresentationCallbacks(1, 1);
        didExitSecondary = new SecondaryPresentationCallbacks(1, 2);
        booleanNoop = new SecondaryPresentationCallbacks(1, 3);
        willEnterSecondary = new SecondaryPresentationCallbacks(1, 4);
        didEnterSecondary = new SecondaryPresentationCallbacks(1, 5);
    }

    public SecondaryPresentationCallbacks(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object arg0) {
        switch (kind) {
            case 0:
            case 1:
                LiveContainerCallback callback = (LiveContainerCallback) arg0;
                // A null listener throws from checkNotNullParameter before any callback method
                // runs.
                Intrinsics.checkNotNullParameter(callback, "it");
                callback.willExitSecondary();
                return Unit.INSTANCE;
            case 2:
                LiveContainerCallback wrap = (LiveContainerCallback) arg0;
                Intrinsics.checkNotNullParameter(wrap, "it");
                wrap.didExitSecondary();
                return Unit.INSTANCE;
            // Unboxing throws NullPointerException on null and ClassCastException on a
            // non-Boolean; otherwise nothing happens.
            case 3:
                ((Boolean) arg0).booleanValue();
                return Unit.INSTANCE;
            case 4:
                wrap = (LiveContainerCallback) arg0;
                Intrinsics.checkNotNullParameter(wrap, "it");
                wrap.willEnterSecondary();
                return Unit.INSTANCE;
            // Every kind above 4 lands here and calls didEnterSecondary.
            default:
                wrap = (LiveContainerCallback) arg0;
                Intrinsics.checkNotNullParameter(wrap, "it");
                wrap.didEnterSecondary();
                return Unit.INSTANCE;
        }
    }
}
