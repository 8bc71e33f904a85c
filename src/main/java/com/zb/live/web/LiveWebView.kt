package com.zb.live.web

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView

/**
 * The transparent H5 WebView over the native feed: while pass-through is on (for the page or for the
 * room chrome), its touches outside the top header strip pass through to the views below unless a
 * panel or the keyboard blocks them.
 */
@SuppressLint("SetJavaScriptEnabled")
class LiveWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    private var panelBlocksPassThrough = false
    private var passThroughTouches = false
    private var roomChromePassThrough = false
    private var passThroughTopInsetPx = 0

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }

    fun setPanelBlocksPassThrough(blocks: Boolean) {
        panelBlocksPassThrough = blocks
    }

    fun setPassThroughTouches(passThrough: Boolean) {
        passThroughTouches = passThrough
    }

    fun setRoomChromePassThrough(passThrough: Boolean) {
        roomChromePassThrough = passThrough
    }

    fun setPassThroughTopInsetPx(px: Int) {
        passThroughTopInsetPx = px
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val passThrough = (passThroughTouches || roomChromePassThrough) && !panelBlocksPassThrough
        // False hands the gesture to the sibling below (the pager), which then gets the rest of it.
        if (passThrough && event.actionMasked == MotionEvent.ACTION_DOWN && event.y >= passThroughTopInsetPx) return false
        return super.dispatchTouchEvent(event)
    }
}
