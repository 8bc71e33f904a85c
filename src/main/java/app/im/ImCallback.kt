package app.im

import app.live.coord.LiveRoomCoordinator

/** The IM join's check for a room enter (kind 3): true while the coordinator is still on it. */
class ImCallback(
    private val coordinator: LiveRoomCoordinator,
    private val roomId: String,
    private val generation: Int,
    private val kind: Int,
) : () -> Boolean {
    override fun invoke(): Boolean = coordinator.isCurrentGeneration(generation, roomId)
}
