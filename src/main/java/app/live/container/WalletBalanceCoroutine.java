/*
 * Delivers a wallet-balance result to a WalletBalanceCallback from inside a coroutine. The stored
 * value is a Kotlin Result in its unboxed form: either a Result.Failure holding an exception, or
 * the balance itself. Success reports code 0 with "ok" and the balance. Failure reports -1 with
 * the exception message, or a fixed fallback text when that message is null.
 */
package app.live.container;

import kotlin.Result;

import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

import com.zb.live.sdk.WalletBalance;
import com.zb.live.sdk.WalletBalanceCallback;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class WalletBalanceCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final WalletBalanceCallback callback;
    public final Object value;
    public WalletBalanceCoroutine(WalletBalanceCallback walletBalanceCallback, Object value, Continuation continuation) {
        super(2, continuation);
        callback = walletBalanceCallback;
        this.value = value;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Builds a fresh copy bound to the continuation and runs it once; create ignores the scope
        // argument.
        return ((WalletBalanceCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new WalletBalanceCoroutine(callback, value, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        Object obj2 = value;
        // A failed Result is reported as a failure with its message and no balance.
        if (obj2 instanceof Result.Failure) {
            Throwable error = ((Result.Failure) obj2).exception;
            callback.onResult(-1, error.getMessage() == null ? "wallet balance unavailable" : error.getMessage(), null);
            return Unit.INSTANCE;
        }
        // Any value that is not a failure is cast to WalletBalance; a null value passes the cast
        // and is reported as success with a null balance.
        callback.onResult(0, "ok", (WalletBalance) obj2);
        return Unit.INSTANCE;
    }
}
