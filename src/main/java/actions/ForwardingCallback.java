package actions;

import app.live.coord.LiveRoomCoordinator;
import app.live.feed.FeedController;
import app.live.feed.RoomInfo;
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

    /** Under paid access every room needs the guard until it is marked allowed. */
    @Override
    public Object invoke(Object roomId) {
        return ((FeedController) target).isPaidAccess();
    }

    @Override
    public Object invoke(Object room, Object index) {
        ((LiveRoomCoordinator) target).enterRoom((RoomInfo) room, false, false);
        return Unit.INSTANCE;
    }
}
