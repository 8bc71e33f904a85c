/*
 * No-argument function that passes its captured generation, cover, action, flag holder and timeout
 * holder to WindowSnapshotCover.onTimeout when invoked. The flag and timeout are shared Ref
 * holders, so onTimeout reads and changes the same state that whoever built this action sees.
 */
package app.live.container;

import kotlin.jvm.internal.Ref;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class PresentDelayedAction extends Lambda<Object> implements Function0<Object> {
    public final Ref.BooleanRef ref;
    public final WindowSnapshotCover controller;
    public final Ref.ObjectRef timeoutRef;
    public final int generation;
    public final Function0<Unit> action;

    public PresentDelayedAction(int generation, WindowSnapshotCover windowSnapshotCover, Function0<Unit> action, Ref.BooleanRef ref, Ref.ObjectRef timeoutRef) {
        super(0);
        this.ref = ref;
        controller = windowSnapshotCover;
        this.timeoutRef = timeoutRef;
        this.generation = generation;
        this.action = action;
    }

    @Override
    public final Object invoke() {
        WindowSnapshotCover.onTimeout(generation, controller, action, ref, timeoutRef);
        return Unit.INSTANCE;
    }
}
