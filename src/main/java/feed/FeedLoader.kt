package feed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** One feed request of CallUiHandler kind 7 (nothing builds that kind yet). */
class FeedLoader(private val request: String, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit = TODO("issue 9: load the feed request")
}
