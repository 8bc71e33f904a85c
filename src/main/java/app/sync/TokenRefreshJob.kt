package app.sync

/**
 * Calls refreshToken with null; this function takes no lock itself.
 */
internal suspend fun tokenRefreshJob(store: AccountStore) = store.refreshToken(null)
