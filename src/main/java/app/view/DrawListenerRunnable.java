/*
 * Posted as a Runnable, it takes the listener off a tree observer and only afterwards invokes the
 * action, so the action always runs with the listener detached.
 */
package app.view;

import android.view.View;
import android.view.ViewTreeObserver;

import kotlin.jvm.functions.Function0;

/** Removes a one-shot draw listener after its first frame, then runs the action. */
public final class DrawListenerRunnable implements Runnable {
    public final ViewTreeObserver observer;
    public final ViewTreeObserver.OnDrawListener listener;
    public final View view;
    public final Function0 action;

    public DrawListenerRunnable(ViewTreeObserver observer, ViewTreeObserver.OnDrawListener listener, View view, Function0 action) {
        this.observer = observer;
        this.listener = listener;
        this.view = view;
        this.action = action;
    }

    @Override
    public void run() {
        // A ViewTreeObserver that is no longer alive throws when used, so the view's current
        // observer is used instead.
        ViewTreeObserver current = observer.isAlive() ? observer : view.getViewTreeObserver();
        current.removeOnDrawListener(listener);
        action.invoke();
    }
}
