package callbacks

import app.live.coord.RoomSession
import app.live.feed.RoomInfo
import com.zb.live.sdk.LiveContainerFragment

/** Kind 4: opens the room page once the room's secondary presentation is ready. */
class RoomOpenAction(
    private val fragment: LiveContainerFragment,
    private val room: RoomInfo,
    private val session: RoomSession,
    private val kind: Int,
) : (Boolean) -> Unit {
    override fun invoke(ready: Boolean) {
        if (ready) fragment.openRoomPage(room, session)
    }
}
