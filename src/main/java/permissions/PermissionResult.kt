package permissions

import androidx.activity.result.ActivityResultCallback
import com.zb.live.sdk.onevone.OnevoneCallActivity

/** Kind 10: the call's permissions; all granted starts the call, else it ends. */
class PermissionResult(private val kind: Int, private val activity: OnevoneCallActivity) :
    ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>): Unit =
        TODO("issue 13: start the call when every permission is granted, else end it")
}
