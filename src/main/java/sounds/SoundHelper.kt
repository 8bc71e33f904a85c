package sounds

import com.zb.live.sdk.onevone.OnevoneCallActivity

/** Kind 17: the call screen's sound effects (never read by the screen yet). */
class SoundHelper(private val kind: Int, private val activity: OnevoneCallActivity)
