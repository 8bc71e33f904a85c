package app.net

import android.net.Network

/** The default network as the runtime last saw it (guarded by its own monitor). */
class NetworkRef(@JvmField var current: Network?)
