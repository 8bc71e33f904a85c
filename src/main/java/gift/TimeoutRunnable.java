/*
 * Carries the state of one frame wait into a posted timeout and passes it unchanged to
 * WindowSnapshotCover.onTimeout when it fires.
 */
package gift;

import app.live.container.WindowSnapshotCover;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/** The one-second timeout of WindowSnapshotCover.awaitFrame. */
public final class TimeoutRunnable implements Runnable {
    public final int generation;
    public final WindowSnapshotCover owner;
    public final Function0 action;
    /**
     * completed and timeout are shared Ref holders, so the timeout sees changes the waiting code
     * makes after it was posted.
     */
    public final Ref.BooleanRef completed;
    public final Ref.ObjectRef timeout;

    public TimeoutRunnable(int generation, WindowSnapshotCover owner, Function0 action, Ref.BooleanRef completed, Ref.ObjectRef timeout) {
        this.generation = generation;
        this.owner = owner;
        this.action = action;
        this.completed = completed;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        WindowSnapshotCover.onTimeout(generation, owner, action, completed, timeout);
    }
}
