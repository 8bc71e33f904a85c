package observers

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/**
 * Tells the Dart side on [channel] that a system setting changed, with the setting's name (null
 * when unknown, as on the first report after listening starts).
 */
class SettingsObserver(private val channel: MethodChannel) : ContentObserver(Handler(Looper.getMainLooper())) {
    override fun onChange(selfChange: Boolean, uri: Uri?) {
        channel.invokeMethod("onSettingsChanged", uri?.lastPathSegment)
    }
}
