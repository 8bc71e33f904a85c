/*
 * Holds the suspended state of AppContainer.syncNetworkState: session, mutex, timeout, startTime,
 * chatSdk and flags. On resume it stores the result, sets the sign bit of flags and calls
 * syncNetworkState again with null and zero arguments, passing itself as the continuation.
 */
package app.bridge;

import kotlinx.coroutines.sync.Mutex;
import app.chat.ChatSdk;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class NetworkStateContinuation extends ContinuationImpl {

    public SessionInfo session;

    public Mutex mutex;

    public long timeout;

    public long startTime;

    public ChatSdk chatSdk;

    public Object result;

    public int flags;

    public NetworkStateContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.flags |= Integer.MIN_VALUE;
        return AppContainer.syncNetworkState(null, null, 0L, this);
    }
}
