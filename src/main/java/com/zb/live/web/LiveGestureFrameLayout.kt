package com.zb.live.web

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Root of the container's surface: intercepts vertical drags for the feed pager unless a panel or
 * the keyboard blocks it, and horizontal drags for the host tabs when the SDK owns them.
 */
class LiveGestureFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private var panelBlocks = false
    val panelBlocksPager: Boolean get() = panelBlocks
    private var pagerView: View? = null
    private var sdkControlsHostTabGestures = false
    private var sdkOwnsHorizontalGesture = false
    private var interceptVerticalForPager = false

    fun setPanelBlocksPager(blocks: Boolean) {
        panelBlocks = blocks
    }

    fun setPagerView(view: View?) {
        pagerView = view
    }

    fun setSdkControlsHostTabGestures(controls: Boolean) {
        sdkControlsHostTabGestures = controls
    }

    fun setSdkOwnsHorizontalGesture(owns: Boolean) {
        sdkOwnsHorizontalGesture = owns
    }

    fun setInterceptVerticalForPager(intercept: Boolean) {
        interceptVerticalForPager = intercept
    }

    fun resetGesture() {
        TODO("issue 11: drop the gesture under way (touch routing: vertical drags to the pager)")
    }
}
