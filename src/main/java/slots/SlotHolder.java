package slots;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/** A job slot of a coroutine scope: the room chat's keep-alive job (CallLifecycleHandler kind 2 clears it). */
public final class SlotHolder {
    public Object slot;
    public Object scope;

    /** Cancels the scope once none of its jobs is left. */
    public void cancelIfIdle() {
        CoroutineScope owner = (CoroutineScope) scope;
        Job job = JobKt.getJob(owner.getCoroutineContext());
        if (!job.getChildren().iterator().hasNext()) {
            CoroutineScopeKt.cancel(owner, null);
        }
    }
}
