package actions

import app.bridge.AppContainer
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.LiveTabDirection

/** Kind 29: the page asks the host to switch tabs ("previous" or "next"). */
class TabSwitchTask(private val fragment: LiveContainerFragment, private val kind: Int, private val direction: String) : Runnable {
    override fun run() {
        val tab = if (direction == "previous") LiveTabDirection.PREVIOUS else LiveTabDirection.NEXT
        AppContainer.containerCallback?.onHostTabSwitchRequested(tab)
    }
}
