package im

import app.live.container.SubmissionEntry
import com.zb.live.sdk.LiveContainerFragment
import logging.AppLog

/**
 * Kind 2: after the cover, ends a cancelled room entry: an entry already submitted leaves the room
 * it was entering (back to the feed, playback kept), and the secondary presented for it is
 * dismissed, the page level being primary again.
 */
class RoomExitAction(
    private val fragment: LiveContainerFragment,
    private val roomId: String?,
    private val reason: String?,
    private val pending: SubmissionEntry,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        if (!fragment.isAdded || !fragment.viewsReady) return
        AppLog.info("LiveContainerFragment", "room entry cancelled room=$roomId reason=$reason")
        if (pending.submitted) fragment.roomCoordinator?.exitToFeed(true, false, true)
        fragment.dismissSecondaryPresentation()
    }
}
