package app.net

import com.zb.live.sdk.LiveContainerFragment

/** Kind 3: the secondary presentation of a room entry is ready or not; a failure drops the entry. */
class RoomPrepareTask(
    private val fragment: LiveContainerFragment,
    private val entryId: String,
    private val ready: (Boolean) -> Unit,
    private val kind: Int,
) : (Boolean) -> Unit {
    override fun invoke(prepared: Boolean) {
        val presentation = fragment.roomEntryPresentation
        if (!prepared && presentation.pending?.id == entryId) presentation.pending = null
        ready(prepared)
    }
}
