/*
 * Runs as a coroutine body that marks a pending restore for a one-to-one call and then answers the
 * bridge. invoke builds a fresh instance bound to the given continuation and runs it at once.
 */
package app.bridge;

import com.zb.live.sdk.onevone.OnevoneCallActivity;

import callback.ResultCallback;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class OnevoneReadyCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final ResultCallback callback;

    public OnevoneReadyCoroutine(ResultCallback callback, Continuation completion) {
        super(2, completion);
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((OnevoneReadyCoroutine) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new OnevoneReadyCoroutine(callback, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // 仅在通话进行中（callInProgress）才置位恢复标记
        if (OnevoneCallActivity.callInProgress) {
            OnevoneCallActivity.pendingRestore = true;
        }

        // The callback is always completed with code 0 and "ok" and no data, whether or not a call
        // was in progress.
        var code = 0;
        callback.complete(code, "ok", null);
        return Unit.INSTANCE;
    }

}
