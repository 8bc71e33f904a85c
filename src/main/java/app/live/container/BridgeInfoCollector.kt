/*
 * Collects the stored app settings plus device, version and container-layout values into one JSON
 * object, then runs it through SessionInitScript on the container's web view. A settings refresh
 * is tried first so the snapshot can include fresh values. Only the final script call is switched
 * to the main thread.
 */
package app.live.container

import android.os.Build
import com.zb.live.sdk.LiveContainerFragment
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.bridge.AppContainer
import app.bridge.NavigationMode

suspend fun collectBridgeInfo(fragment: LiveContainerFragment) {
    // A failed refresh is ignored; the stored settings are used either way.
    runCatching {
        AppContainer.settings().refresh(null)
    }
    val info = AppContainer.settings().toJson()
    info.put("packageVersion", fragment.bridge.versionInfo.version)
    info.put("deviceId", AppContainer.device().deviceId)
    AppContainer.roomState()
    // True on API 31 (S) and later, false below it.
    info.put("nativeVideoBlur", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
    info.put("nativeFeedPager", true)
    // True when closing the container leaves the host activity running.
    info.put("tabEmbed", !fragment.finishHostOnClose)
    info.put("embedMode", fragment.embedMode.h5Value)
    info.put("navigationMode", when (fragment.navigationMode) {
        NavigationMode.HEADER_ENTRIES -> "header-entries"
        NavigationMode.BOTTOM_TABS -> "bottom-tabs"
    })
    // Only pages other than HOME send a host entry, as their enum name in lowercase.
    if (fragment.containerPage != ContainerPage.HOME) {
        info.put("hostEntry", fragment.containerPage.name.lowercase(Locale.ROOT))
    }
    // WebView methods must be called on the UI thread, so this step hops to Main.
    withContext(Dispatchers.Main) {
        fragment.webView.evaluateJavascript(SessionInitScript.sessionInitScript(info), null)
    }
}
