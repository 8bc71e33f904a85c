package com.zb.live.sdk

import app.live.container.PageLevel

/** Container events for the host; every method has an empty default. */
interface LiveContainerCallback {
    fun onPageLevelChanged(level: PageLevel) {}
    fun onRequestClose() {}
    fun onModeChanged(mode: String) {}
    fun onHostTabSwitchRequested(direction: LiveTabDirection) {}
    fun willEnterSecondary() {}
    fun didEnterSecondary() {}
    fun willExitSecondary() {}
    fun didExitSecondary() {}
}
