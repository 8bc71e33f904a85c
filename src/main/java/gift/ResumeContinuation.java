/*
 * Continuation for the suspending FileStore.fetch. On resumption it records the result and calls
 * fetch again with itself as the continuation.
 */
package gift;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import datastore.FileStore;

public final class ResumeContinuation extends ContinuationImpl {
    public final FileStore cacheRef;
    public ResumeContinuation(FileStore cache, Continuation completion) {
        super(completion);
        this.cacheRef = cache;
    }

    public FileStore owner;
    public String source;
    public int stage;
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        int resumedBit = Integer.MIN_VALUE;
        // Setting the sign bit of label marks this call as a resumption rather than a first call.
        this.label |= resumedBit;
        FileStore receiver = this.cacheRef;
        return FileStore.fetch(receiver, null, this);
    }
}
