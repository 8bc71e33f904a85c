package com.zb.live.web

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import app.bridge.AppContainer
import kotlin.math.abs

/**
 * Root of the container's surface: intercepts vertical drags for the feed pager unless a panel or
 * the keyboard blocks it, and horizontal drags for the host tabs when the SDK owns them (a drag
 * past a fifth of the width asks the host for the next or previous tab, as live_requestHostTabSwitch
 * does). Everything else goes to the children (the WebView on top).
 */
class LiveGestureFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private var panelBlocks = false
    val panelBlocksPager: Boolean get() = panelBlocks
    private var pagerView: View? = null
    private var sdkControlsHostTabGestures = false
    private var sdkOwnsHorizontalGesture = true
    private var interceptVerticalForPager = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var pagerHasGesture = false

    /** The gesture under way: none, to the pager, or a horizontal host tab drag. */
    private var gesture = NONE

    fun setPanelBlocksPager(blocks: Boolean) {
        panelBlocks = blocks
    }

    fun setPagerView(view: View?) {
        pagerView = view
        // A pager that got the down itself (nothing above took it) keeps the gesture.
        view?.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) pagerHasGesture = true
            false
        }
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

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                gesture = NONE
                pagerHasGesture = false
            }
            MotionEvent.ACTION_MOVE -> if (gesture == NONE) {
                val dx = abs(ev.x - downX)
                val dy = abs(ev.y - downY)
                val pager = pagerView
                if (dy > touchSlop && dy > dx && interceptVerticalForPager && !panelBlocks && pager != null && pager.isShown && !pagerHasGesture) {
                    gesture = PAGER
                    // The pager missed the down, which went to the view on top.
                    forwardToPager(ev, MotionEvent.ACTION_DOWN, downX, downY)
                    forwardToPager(ev, ev.action, ev.x, ev.y)
                } else if (dx > touchSlop && dx > dy && sdkControlsHostTabGestures && sdkOwnsHorizontalGesture) {
                    gesture = HOST_TABS
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> gesture = NONE
        }
        return gesture != NONE
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (gesture == PAGER) forwardToPager(ev, ev.action, ev.x, ev.y)
        if (ev.actionMasked == MotionEvent.ACTION_UP && gesture == HOST_TABS) {
            val dx = ev.x - downX
            if (abs(dx) > width / 5f) AppContainer.hostTabHandler?.invoke(if (dx < 0) "next" else "previous")
        }
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) gesture = NONE
        return gesture != NONE || ev.actionMasked != MotionEvent.ACTION_DOWN
    }

    /** Drops the gesture under way; a pager in the middle of a drag gets a cancel. */
    fun resetGesture() {
        if (gesture == PAGER) {
            val now = System.currentTimeMillis()
            val cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0)
            pagerView?.dispatchTouchEvent(cancel)
            cancel.recycle()
        }
        gesture = NONE
    }

    private fun forwardToPager(ev: MotionEvent, action: Int, x: Float, y: Float) {
        val pager = pagerView ?: return
        val event = MotionEvent.obtain(ev)
        event.action = action
        event.setLocation(x + scrollX - pager.left, y + scrollY - pager.top)
        pager.dispatchTouchEvent(event)
        event.recycle()
    }

    private companion object {
        const val NONE = 0
        const val PAGER = 1
        const val HOST_TABS = 2
    }
}
