package feedcore

import app.live.feed.FeedController

/** RTC events for the feed: kind 0 room changed, 1 first frame, 2 stream state; each with the room id. */
class FeedRtcCallback(private val controller: FeedController, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        val roomId = arg as String
        // A first frame hides the covers; a new RTC room or a lost stream shows them again until
        // the settled room renders.
        if (kind == 1) controller.onFirstFrame(roomId) else controller.getCurrentRoom()?.let { controller.showCoverWait(it.id) }
        return Unit
    }
}
