package im

import app.live.container.SubmissionEntry
import com.zb.live.sdk.LiveContainerFragment

/** Kind 2: after the cover, ends a cancelled room entry. */
class RoomExitAction(
    private val fragment: LiveContainerFragment,
    private val roomId: String?,
    private val reason: String?,
    private val pending: SubmissionEntry,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        TODO("issue 11: finish the cancelled room entry (dismiss the secondary, exit the room)")
    }
}
