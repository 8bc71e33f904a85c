/*
 * Builds a container with a pager view underneath and a page view on top, each recording the
 * actions it receives. It then sends drags through the container's dispatch and checks which view
 * saw which actions, first normally and then with the panel block set.
 */
package com.zb.live.web

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The container's touch routing: the page on top takes taps, the feed pager below takes vertical drags. */
@RunWith(RobolectricTestRunner::class)
class LiveGestureFrameLayoutTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val root = LiveGestureFrameLayout(activity)
    private val toPager = ArrayList<Int>()
    private val toPage = ArrayList<Int>()

    init {
        val pager = object : View(activity) {
            override fun onTouchEvent(event: MotionEvent) = toPager.add(event.actionMasked)
        }
        // The pager is added first, so the page, added last, is hit-tested first and gets the
        // DOWN. Both views return the true from ArrayList.add, so each consumes whatever reaches
        // it.
        root.addView(pager)
        root.addView(View(activity).apply { setOnTouchListener { _, event -> toPage.add(event.actionMasked) } })
        activity.setContentView(root)
        // Running the looper lays the views out, so that touches at x = 100 land inside them.
        shadowOf(Looper.getMainLooper()).idle()
        root.setPagerView(pager)
        root.setInterceptVerticalForPager(true)
    }

    private fun drag(vararg moves: Pair<Int, Float>) = moves.forEach { (action, y) ->
        root.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, 100f, y, 0))
    }

    @Test
    fun aVerticalDragOverThePageGoesToThePagerUnlessAPanelBlocksIt() {
        drag(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_UP to 150f)
        // The page sees no MOVE: the first one (300 to 200) is taken from it and arrives as
        // CANCEL. The pager still gets the DOWN and every later event.
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL), toPage)
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP), toPager)
        toPage.clear()
        toPager.clear()
        root.setPanelBlocksPager(true)
        drag(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 200f)
        assertEquals(listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP), toPage)
        // With the block set, the page keeps the whole stream and the pager does not even get the
        // DOWN.
        assertEquals(emptyList<Int>(), toPager)
    }
}
