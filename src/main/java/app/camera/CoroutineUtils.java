/*
 * Two thin wrappers over Kotlin coroutine intrinsics: one swaps a continuation for its intercepted
 * form, and the other hands a suspending block, its receiver and a completion to the intrinsics.
 */
package app.camera;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public abstract class CoroutineUtils {

    /**
     * Other continuation types are returned unchanged. The ContinuationImpl caches the wrapped
     * result, so the context lookup runs only once.
     */
    public static Continuation intercepted(Continuation continuation) {
        // Throws at once on a null continuation.
        Intrinsics.checkNotNullParameter(continuation, "<this>");
        // The guarded cast leaves null for any other type, which skips the interception.
        ContinuationImpl continuationImpl = continuation instanceof ContinuationImpl ? (ContinuationImpl) continuation : null;
        if (continuationImpl != null) {
            continuation = continuationImpl.intercepted();
        }
        return continuation;
    }

    public static Object startCoroutineUninterceptedOrReturn(Function2 block, Object receiver, Continuation completion) {
        Intrinsics.checkNotNullParameter(block, "<this>");
        // The intrinsic's result is passed straight back to the caller, unchanged.
        return IntrinsicsKt.wrapWithContinuationImpl(block, receiver, completion);
    }
}
