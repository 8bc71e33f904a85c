package imaging

import android.graphics.Bitmap
import android.os.Handler

/** The host's image compression (TaskRunner kind 1): results go out on handler. */
class DefaultIdSupplier(@JvmField val handler: Any?) {
    companion object {
        /** JPEG of the bitmap scaled to fit maxWidth x maxHeight. */
        @JvmStatic
        fun compressBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int, quality: Int): ByteArray =
            TODO("issue 15: scale and compress the image")
    }
}
