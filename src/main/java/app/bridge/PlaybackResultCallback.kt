package app.bridge

import callback.ResultCallback
import org.json.JSONObject

/**
 * Replies to gift_play: success with the play count once the gift is queued (the loops GiftManager
 * plays, 1 to 520), 400 for a blank url.
 */
class PlaybackResultCallback(private val callback: ResultCallback, private val count: Int) {
    fun invoke(queued: Boolean) {
        if (queued) callback.complete(0, "success", JSONObject().put("count", count.coerceIn(1, 520)))
        else callback.complete(400, "url required", null)
    }
}
