package app.netstate

/** Whether the default network is online (INTERNET and VALIDATED). */
class NetworkState(@Volatile @JvmField var online: Boolean) {
    fun assumeOnline() {
        online = true
    }
}
