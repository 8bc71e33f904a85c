package live

import android.view.TextureView
import com.zb.live.sdk.onevone.OnevoneCallActivity
import rtc.LiveController

/** The RTC events of a 1v1 call, handed to its CallSession through the bound references. */
class RtcCallbacks(
    private val activity: OnevoneCallActivity,
    private val controller: LiveController,
    private val remoteView: TextureView,
    private val localView: TextureView,
    private val onConnection: (Any?) -> Any?,
    private val onPeer: (Any?) -> Any?,
    private val onRefresh: () -> Any?,
    private val onFail: (Any?) -> Any?,
    private val onTrace: (Any?, Any?) -> Any?,
    private val onPeerCameraOff: (Any?) -> Any?,
)
