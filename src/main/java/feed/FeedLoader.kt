package feed

import app.bridge.AppContainer
import app.live.feed.FeedContext
import app.live.feed.PoolRequest
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One feed request of CallUiHandler kind 7 (nothing builds that kind yet): loads the named pool's first page into the feed. */
class FeedLoader(private val request: String, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val feed = AppContainer.liveRoomCoordinator?.feedController ?: return
        val context = FeedContext.parse(request) ?: FeedContext.RECOMMEND
        val page = PoolRequest(context, 1, "", LinkedHashSet()).execute() ?: return
        withContext(Dispatchers.Main) {
            feed.applyRoomPool(page.rooms, page.rooms.firstOrNull()?.id.orEmpty(), context, true, 1, page.hasMore)
        }
    }
}
