package files

import android.net.Uri

/** The Uri the host's picker is working on. */
object UriState {
    @JvmField var current: Uri? = null
}
