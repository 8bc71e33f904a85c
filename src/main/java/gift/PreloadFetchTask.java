/*
 * Fetches one preload source as a coroutine and then posts itself to the gift handler as a
 * Runnable. The label field is the coroutine's resume point: 0 before the fetch, 1 once it has
 * started.
 */
package gift;

import android.util.Log;

import datastore.FileStore;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine body of one preload, on loadScope: fetches the source into fileStore. Whether it
 * worked or not, run() then frees its load slot on the main thread and drains the queue again.
 */
public final class PreloadFetchTask extends SuspendLambda implements Function2<Object, Object, Object>, Runnable {
    public final GiftManager manager;
    public final String source;
    public final PlayPriority priority;
    public int label;

    public PreloadFetchTask(GiftManager manager, String source, PlayPriority priority, Continuation completion) {
        super(2, completion);
        this.manager = manager;
        this.source = source;
        this.priority = priority;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new PreloadFetchTask(this.manager, this.source, this.priority, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((PreloadFetchTask) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            // A failed fetch arrives as a failure result on resume; throwOnFailure turns it into
            // an exception that is only logged.
            ResultKt.throwOnFailure(result);
            // On first entry label is 0 and the fetch starts; if the fetch suspends, the resumed
            // call finds label 1 and goes straight to posting.
            if (this.label == 0) {
                this.label = 1;
                if (FileStore.fetch(this.manager.fileStore, this.source, this) == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return IntrinsicsKt.getCOROUTINE_SUSPENDED();
                }
            }
        } catch (Exception e) {
            Log.w("GiftManager", "gift preload failed priority=" + this.priority + " source=" + this.source, e);
        }
        // Posting instead of calling run() directly keeps the loadingSources and activeCount
        // changes on the handler's thread.
        this.manager.handler.post(this);
        return Unit.INSTANCE;
    }

    @Override
    public final void run() {
        this.manager.loadingSources.remove(this.source);
        this.manager.activeCount--;
        this.manager.drainLoadQueue();
    }
}
