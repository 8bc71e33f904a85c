package app.bridge

import app.runtime.PackageRuntime
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** initialize's background package update, skipped once a newer runtime generation exists. */
class PackageWarmUpdate(
    private val packages: PackageRuntime?,
    private val generation: Long,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (generation == AppContainer.generation.get()) packages?.silentUpdate()
    }
}
