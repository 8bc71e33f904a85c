/*
 * A Runnable that, when run, hands page and the ready callback to the fragment's secondary
 * presentation preparation.
 */
package app.task

import com.zb.live.sdk.LiveContainerFragment

/** Kind 22: live_prepareSecondary on the UI thread. */
class PageTask(
    private val fragment: LiveContainerFragment,
    private val ready: (Boolean) -> Any?,
    private val page: String,
    private val kind: Int,
) : Runnable {
    override fun run() {
        fragment.prepareSecondaryPresentation(page, ready)
    }
}
