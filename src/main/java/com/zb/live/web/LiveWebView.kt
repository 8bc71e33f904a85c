package com.zb.live.web

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The transparent H5 WebView over the native feed: outside the top header strip its touches pass
 * through to the pager below unless a panel, the keyboard or room chrome blocks them (the touch
 * routing is issue 11).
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
}
