package feedcore

import app.live.feed.FeedController

/** RTC events for the feed: kind 0 room changed, 1 first frame, 2 stream state. */
class FeedRtcCallback(private val controller: FeedController, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        TODO("issue 9: hand the RTC event (kind $kind) to the feed")
    }
}
