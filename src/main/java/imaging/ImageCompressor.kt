package imaging

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/** The host's image compression (TaskRunner kind 1): results go out on handler. */
class ImageCompressor(@JvmField val handler: Any?) {
    companion object {
        /** JPEG of the bitmap scaled to fit maxWidth x maxHeight. */
        @JvmStatic
        fun compressBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int, quality: Int): ByteArray {
            val scale = minOf(1f, maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
            } else {
                bitmap
            }
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            return out.toByteArray()
        }
    }
}
