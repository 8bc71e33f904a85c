/*
 * Two-argument function that takes a window and a done callback and sets up a snapshot of the
 * window's decor view, guarded by a timeout. A captured flag and a timeout holder are shared by a
 * TaskRunner, a DeferredAction and the capture calls, so all of them work on the same state.
 */
package app.live.container;

import kotlin.jvm.internal.Ref;

import android.os.Handler;
import android.view.View;
import android.view.Window;

import app.chat.DeferredAction;
import app.dispatch.TaskRunner;
import snapshot.SnapshotController;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class WindowReadyWaiter extends Lambda<Object> implements Function2<Object, Object, Object> {
    public static final WindowReadyWaiter INSTANCE = new WindowReadyWaiter(2);
    public WindowReadyWaiter(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Window window = (Window) obj;
        final Function1 done = (Function1) obj2;
        Intrinsics.checkNotNullParameter(window, "window");
        Intrinsics.checkNotNullParameter(done, "done");
        // Both arguments are checked for null before any state is created.
        final SnapshotController snapshotController = new SnapshotController(18);
        View decorView = window.getDecorView();
        Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
        final Ref.BooleanRef captured = new Ref.BooleanRef();
        final Ref.ObjectRef timeoutRef = new Ref.ObjectRef();
        // The TaskRunner is stored in timeoutRef before it is posted, so other holders of
        // timeoutRef can reach the pending timeout runnable; it is scheduled to run after 500 ms.
        final TaskRunner taskRunner = new TaskRunner(captured, snapshotController, timeoutRef, done, 9);
        timeoutRef.element = taskRunner;
        ((Handler) snapshotController.handler).postDelayed(taskRunner, 500L);
        DeferredAction action = new DeferredAction(captured, snapshotController, timeoutRef, 6);
        // A decor view with zero width or height has not been sized yet, so capture is deferred
        // with no capture step. Otherwise capture goes through captureWhenReady with a
        // WindowSnapshotCapture.
        if (decorView.getWidth() <= 0 || decorView.getHeight() <= 0) {
            SnapshotController.captureLater(captured, snapshotController, timeoutRef, done, null);
            // The same DeferredAction, built from the shared state, is returned on both paths.
            return action;
        }
        SnapshotController.captureWhenReady(captured, snapshotController, timeoutRef, done, new WindowSnapshotCapture(snapshotController, decorView, window, captured, timeoutRef, done));
        return action;
    }
}
