package com.zb.live.sdk.feed

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.widget.FrameLayout
import app.live.feed.CoverWaitStyle
import app.live.feed.FeedPagerListener
import app.live.feed.RoomInfo
import app.live.feed.VideoSlot

/**
 * The native feed: a vertical pager of live rooms, each page a room cover over a video slot. The
 * centre page (slot 1) shows the settled room's stream.
 */
class LiveFeedPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var items: List<RoomInfo> = emptyList()
    var pageIndex = 0
    var pageListener: FeedPagerListener? = null
    @JvmField val slots: Array<VideoSlot> = Array(3) { VideoSlot(null, null) }
    var dragOffsetY = 0f
    var roomIdA = ""
    var roomIdB = ""
    var offsetA = 0f
    var offsetB = 0f
    var flagA = false
    var flagB = false
    var countA = 0
    var enteredRoomId = ""
    var enteredChannel = ""
    private var scrollEnabled = true
    private var pullRefreshEnabled = true
    private var keepCoversVisible = true
    private var coverWaitStyle = CoverWaitStyle.BLANK_LOADING
    private var centerStreamReady: ((String) -> Any?)? = null
    private var neighborVideoReady: ((String) -> Any?)? = null
    private var ticketVideoMaskState: ((String) -> Any?)? = null
    private var appLiveAccessGuardRequired: ((String) -> Any?)? = null
    private var roomLiveAccessState: ((String) -> Any?)? = null

    fun setListener(listener: FeedPagerListener?) {
        pageListener = listener
    }

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    fun getScrollEnabled(): Boolean = scrollEnabled

    fun setPullRefreshEnabled(enabled: Boolean) {
        pullRefreshEnabled = enabled
    }

    fun setKeepCoversVisible(keep: Boolean) {
        keepCoversVisible = keep
    }

    fun setCoverWaitStyle(style: CoverWaitStyle) {
        coverWaitStyle = style
    }

    fun setCenterStreamReady(query: ((String) -> Any?)?) {
        centerStreamReady = query
    }

    fun setNeighborVideoReady(query: ((String) -> Any?)?) {
        neighborVideoReady = query
    }

    fun setTicketVideoMaskState(query: ((String) -> Any?)?) {
        ticketVideoMaskState = query
    }

    fun setAppLiveAccessGuardRequired(query: ((String) -> Any?)?) {
        appLiveAccessGuardRequired = query
    }

    fun setRoomLiveAccessState(query: ((String) -> Any?)?) {
        roomLiveAccessState = query
    }

    /** The video view of a slot (1 is the centre page). */
    fun getTexture(slot: Int): TextureView? = slots.getOrNull(slot)?.view

    fun viewAt(slot: Int): TextureView? = getTexture(slot)

    fun updatePages(count: Int, index: Int) {
        TODO("issue 9: lay out the pages around index")
    }

    fun requestLayoutItems() {
        TODO("issue 9: rebind covers and slots to the items")
    }

    fun bindPages() {
        TODO("issue 9: bind the pages to the items")
    }

    fun notifyDataChanged() {
        TODO("issue 9: redraw after the items changed")
    }

    fun reset() {
        TODO("issue 9: stop any fling and reset the drag state")
    }

    fun scrollTo(index: Int) {
        TODO("issue 9: show the page at index")
    }

    fun refresh() {
        TODO("issue 9: refresh the feed pages")
    }
}
