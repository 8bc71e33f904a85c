package sounds

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import com.zb.live.sdk.onevone.OnevoneCallActivity

/** Kind 17: the call screen's ringtone; each ring is a tone of its own, let go once it has played. */
class SoundHelper(private val kind: Int, private val activity: OnevoneCallActivity) {
    private val handler = Handler(Looper.getMainLooper())

    fun ring() {
        val tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2)
        tone.startTone(ToneGenerator.TONE_SUP_RINGTONE, RING_MS)
        handler.postDelayed(tone::release, RING_MS.toLong())
    }

    private companion object {
        const val RING_MS = 1_000
    }
}
