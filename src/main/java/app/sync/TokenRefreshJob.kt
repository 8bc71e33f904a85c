package app.sync

/**
 * Calls fetchToken with null; this function takes no lock itself.
 */
internal suspend fun tokenRefreshJob(store: ApiRepository) = store.fetchToken(null)
