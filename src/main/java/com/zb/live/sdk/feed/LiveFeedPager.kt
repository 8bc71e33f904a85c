/*
 * Stacks three pages, each a TextureView under a cover ImageView, and shifts them by translationY
 * to fake a vertical pager. bindPages maps items around pageIndex onto the three slots, placePages
 * positions them from height and dragOffsetY, and requestLayoutItems decides each cover from the
 * host's room-id queries. Touches move the pages while dragging and settleDrag picks the room on
 * release, telling pageListener about drags, offsets and settled pages. After changing items, call
 * notifyDataChanged or scrollTo so the slots follow.
 */
package com.zb.live.sdk.feed

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import app.bridge.AppContainer
import app.live.feed.CoverWaitStyle
import app.live.feed.FeedPagerListener
import app.live.feed.RoomInfo
import app.live.feed.VideoSlot
import kotlin.math.abs

/**
 * The native feed: a vertical pager of live rooms, each page a room cover over a video slot. The
 * centre page (slot 1) shows the settled room's stream; a vertical swipe past a quarter of the
 * height settles on the next or previous room.
 */
class LiveFeedPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Plain field: assigning it rebinds nothing by itself.
     */
    var items: List<RoomInfo> = emptyList()
    /**
     * Index in items of the centre page; pages 0, 1 and 2 show items pageIndex-1, pageIndex and
     * pageIndex+1.
     */
    var pageIndex = 0
    var pageListener: FeedPagerListener? = null
    /**
     * Slot i holds page i's TextureView, set in init, and the room id bindPages gives it, null
     * where no room falls.
     */
    @JvmField val slots: Array<VideoSlot> = Array(3) { VideoSlot(null, null) }
    /**
     * Vertical drag distance in px added to every page's translationY; negative pulls the next
     * room up.
     */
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
    /**
     * Read only when a drag would start, so turning it off mid-drag does not stop that drag.
     */
    private var scrollEnabled = true
    private var pullRefreshEnabled = true
    private var keepCoversVisible = true
    private var coverWaitStyle = CoverWaitStyle.BLANK_LOADING
    /**
     * These host queries take a room id; only a result equal to true counts, so an unset query or
     * any other value reads as false.
     */
    private var centerStreamReady: ((String) -> Any?)? = null
    private var neighborVideoReady: ((String) -> Any?)? = null
    private var ticketVideoMaskState: ((String) -> Any?)? = null
    private var appLiveAccessGuardRequired: ((String) -> Any?)? = null
    private var roomLiveAccessState: ((String) -> Any?)? = null

    /** A page: the slot's video under the room's cover. */
    private class Page(context: Context) {
        val video = TextureView(context)
        val cover = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(COVER_COLOR)
        }
        val root = FrameLayout(context).apply {
            addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            // Added after the video, so the cover draws on top of it.
            addView(cover, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * Always three pages, index 1 being the centre.
     */
    private val pages = Array(3) { Page(context) }
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f
    private var dragging = false

    init {
        pages.forEachIndexed { i, page ->
            addView(page.root, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            // Slot i and page i share an index, so slot 1 is the centre page's video.
            slots[i].view = page.video
        }
    }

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
        // Covers are re-evaluated at once, since the centre cover depends on this flag.
        requestLayoutItems()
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
        bindPages()
    }

    /**
     * A page's cover stays up unless its room's video is ready (the centre room's only once covers
     * are released); a masked room, or a guarded room without access, keeps it too.
     */
    fun requestLayoutItems() {
        // A page with no room bound keeps its previous cover visibility.
        pages.forEachIndexed { i, page ->
            val roomId = slots[i].roomId ?: return@forEachIndexed
            // The centre page hides its cover only when covers are released and centerStreamReady
            // is true; the side pages need only neighborVideoReady.
            val ready = if (i == 1) !keepCoversVisible && centerStreamReady?.invoke(roomId) == true else neighborVideoReady?.invoke(roomId) == true
            // A room is guarded when it needs the access guard and roomLiveAccessState is not true
            // for it.
            val guarded = appLiveAccessGuardRequired?.invoke(roomId) == true && roomLiveAccessState?.invoke(roomId) != true
            val masked = ticketVideoMaskState?.invoke(roomId) == true
            page.cover.visibility = if (ready && !guarded && !masked) View.GONE else View.VISIBLE
        }
    }

    /** Binds the three pages to the rooms around pageIndex. */
    fun bindPages() {
        pages.forEachIndexed { i, page ->
            val room = items.getOrNull(pageIndex - 1 + i)
            slots[i].roomId = room?.id
            page.root.visibility = if (room == null) View.INVISIBLE else View.VISIBLE
            // Only bitmaps already in AppContainer.covers show; a miss passes null and clears the
            // previous room's image.
            page.cover.setImageBitmap(room?.coverUrl?.let { AppContainer.covers.get(it) })
        }
        // Positions first, then covers, whose state depends on the newly bound room ids.
        placePages()
        requestLayoutItems()
    }

    fun notifyDataChanged() {
        bindPages()
        invalidate()
    }

    fun reset() {
        dragging = false
        dragOffsetY = 0f
        placePages()
    }

    fun scrollTo(index: Int) {
        // Clamped to the list, and 0 when it is empty; e.g. 7 with five items becomes 4.
        pageIndex = index.coerceIn(0, maxOf(items.lastIndex, 0))
        // The reset clears any drag offset, so the new centre page lands at rest.
        reset()
        bindPages()
    }

    fun refresh() {
        notifyDataChanged()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Height can change on layout, and the translations are multiples of it.
        placePages()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = event.y
            MotionEvent.ACTION_MOVE -> {
                val dy = event.y - downY
                // The drag starts only once the finger passes touch slop, and its offset counts
                // from the down point, slop included.
                if (!dragging && scrollEnabled && abs(dy) > touchSlop) {
                    dragging = true
                    pageListener?.onPagerDrag(true)
                }
                // e.g. with height 2000 at index 0 of several rooms, dy is clamped to -2000..0, so
                // only the next room can be pulled up.
                if (dragging) {
                    // No page beyond the first or the last room to drag in.
                    dragOffsetY = dy.coerceIn(if (pageIndex < items.lastIndex) -height.toFloat() else 0f, if (pageIndex > 0) height.toFloat() else 0f)
                    placePages()
                    pageListener?.onPagerOffset(dragOffsetY, "dragging")
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A release without a drag, near where it went down, is a tap.
                if (dragging) settleDrag() else if (event.actionMasked == MotionEvent.ACTION_UP && abs(event.y - downY) <= touchSlop) performClick()
            }
        }
        // Every event is consumed, so the down is kept and later moves keep arriving here.
        return true
    }

    private fun settleDrag() {
        // Past a quarter of the height the room changes: with height 2000, an offset of -600 goes
        // to pageIndex+1, while -400 stays.
        val target = when {
            dragOffsetY < -height / 4f -> pageIndex + 1
            dragOffsetY > height / 4f -> pageIndex - 1
            else -> pageIndex
        }
        // Clears dragOffsetY before the reports below, so the idle offset is always 0.
        reset()
        pageListener?.onPagerDrag(false)
        if (target != pageIndex) {
            pageIndex = target
            bindPages()
            // The listener is told after the slots are rebound to the new centre room.
            pageListener?.onPageSettled(target, items[target])
        }
        // Sent on every release of a drag, whether or not the room changed.
        pageListener?.onPagerOffset(dragOffsetY, "idle")
    }

    private fun placePages() {
        // With height 2000 and a drag of -300, the pages sit at -2300, -300 and 1700.
        pages.forEachIndexed { i, page -> page.root.translationY = (i - 1) * height + dragOffsetY }
    }

    private companion object {
        /**
         * Background of each cover, visible where no cover bitmap is set.
         */
        const val COVER_COLOR = 0xFF2B2D42.toInt()
    }
}
