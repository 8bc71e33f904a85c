package transfer

import app.bridge.AppContainer

/**
 * The loaded H5 package's versions: the bridge reports them to the page, and each API request
 * made for the page carries them as its tag.
 */
class VersionInfo {
    @JvmField
    var sdkVersion = ""

    @JvmField
    var h5Version = ""

    @JvmField
    var h5VersionCode = 0L

    /** The H5 package's version. */
    val version: String
        get() = h5Version

    /** The live module's one-time enter when the container first loads this package (LiveModuleEntry). */
    fun enter() {
        AppContainer.metrics().track(
            "live_module_enter",
            mapOf("sdkVersion" to sdkVersion, "h5Version" to h5Version, "h5VersionCode" to h5VersionCode),
        )
    }
}
