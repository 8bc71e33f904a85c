/*
 * Holds the suspended state of AppContainer.connect: timeoutMs, job, flags and the resumption
 * result. On resume it stores the result, sets the sign bit of flags and calls connect again with
 * null and zero arguments, passing itself as the continuation.
 */
package app.bridge;

import kotlinx.coroutines.Job;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConnectContinuation extends ContinuationImpl {
    public long timeoutMs;
    public Job job;
    public int flags;
    public final AppContainer owner;
    public Object result;

    public ConnectContinuation(AppContainer appContainer, ContinuationImpl continuation) {
        super(continuation);
        this.owner = appContainer;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.connect(null, null, 0L, this);
    }
}
