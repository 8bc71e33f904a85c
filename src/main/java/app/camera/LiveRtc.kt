package app.camera

/** The RTC engine's debug log switch (LiveSDK sets it from LiveConfig.debuggable). */
object LiveRtc {
    @JvmField var debugLogging = false
}
