package actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * Container callbacks that forward to one target, chosen by kind: 11 (coordinator) a room picked in
 * the feed, 12 (a ready callback) answers true, 16 (feed controller) whether a room needs the app's
 * live access guard.
 */
public final class ForwardingCallback extends Lambda implements Function0, Function1, Function2 {
    public final int kind;
    public final Object target;

    public ForwardingCallback(int kind, Object target) {
        super(kind == 12 ? 0 : kind == 16 ? 1 : 2);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object invoke() {
        ((Function1) target).invoke(true);
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object roomId) {
        throw new UnsupportedOperationException("issue 9: whether the room needs the live access guard (target: FeedController)");
    }

    @Override
    public Object invoke(Object room, Object index) {
        throw new UnsupportedOperationException("issue 9: enter the picked room (target: LiveRoomCoordinator)");
    }
}
