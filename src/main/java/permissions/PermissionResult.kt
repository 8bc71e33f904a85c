package permissions

import androidx.activity.result.ActivityResultCallback
import com.zb.live.sdk.onevone.OnevoneCallActivity

/** Kind 10: the call's permissions; all granted starts the call, else it ends. */
class PermissionResult(private val kind: Int, private val activity: OnevoneCallActivity) :
    ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>) {
        if (result.isNotEmpty() && result.values.all { it }) {
            activity.session.start()
        } else {
            activity.session.fail("未获得通话权限，通话已结束")
        }
    }
}
