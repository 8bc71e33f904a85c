/*
 * Builds a small JPEG preview of an image file as a data URI and reports it, together with the
 * file path, through a ResultCallback while running as a coroutine body. The file is decoded
 * twice: once for bounds only, then at a power-of-two sample size. The decoded bitmap is then
 * scaled in memory, compressed and Base64-encoded. Any failure along the way is logged and yields
 * an empty preview, and the callback is completed with success either way.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import callback.ResultCallback;
import logging.AppLog;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ChatImagePreview extends SuspendLambda implements Function2<Object, Object, Object> {

    public final String path;

    public final ResultCallback callback;

    public ChatImagePreview(String path, ResultCallback callback, Continuation completion) {
        super(2, completion);
        this.path = path;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        // Builds a fresh instance bound to the given continuation and runs its body at once with
        // Unit.
        return ((ChatImagePreview) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ChatImagePreview(this.path, callback, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        String preview = null;

        try {
            var opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            // Reads only the dimensions into opts; a file the decoder cannot read leaves them
            // non-positive, which skips decoding and leaves the preview empty.
            BitmapFactory.decodeFile(path, opts);
            var origW = opts.outWidth;
            var origH = opts.outHeight;
            if (origW > 0 && origH > 0) {
                var longEdge = Math.max(origW, origH);
                var sampleSize = 1;
                // Target ~480px long edge: decode with a power-of-two sample size to at most 960px, then scale in memory
                var maxEdge = 960;
                // Integer division: for a 4000x3000 file the loop tests 4000, 2000 and 1000 and
                // stops at sample size 8, giving about 500 pixels on the long edge.
                while (longEdge / sampleSize > maxEdge) {
                    sampleSize *= 2;
                }
                var opts2 = new BitmapFactory.Options();
                opts2.inSampleSize = sampleSize;
                var bmp = BitmapFactory.decodeFile(path, opts2);
                if (bmp != null) {
                    var bw = bmp.getWidth();
                    var bh = bmp.getHeight();
                    var bmpMax = Math.max(bw, bh);
                    if (bmpMax < 1) {
                        bmpMax = 1;
                    }
                    // Scale is capped at 1, so small bitmaps are never enlarged; for a 500x375
                    // bitmap it is 0.96, producing 480x360.
                    var scale = Math.min(1f, 480f / bmpMax);
                    var nw = (int) (bw * scale);
                    if (nw < 1) {
                        nw = 1;
                    }
                    var nh = (int) (bh * scale);
                    if (nh < 1) {
                        nh = 1;
                    }
                    Bitmap scaled;
                    // A bitmap already no larger than 480 pixels on its long edge skips rescaling
                    // and is compressed as decoded.
                    if (nw != bw || nh != bh) {
                        scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true);
                        // createScaledBitmap can hand back the same bitmap, so the source is
                        // recycled only when a new one was made.
                        if (scaled != bmp) {
                            bmp.recycle();
                        }
                    } else {
                        scaled = bmp;
                    }
                    var bos = new ByteArrayOutputStream();
                    scaled.compress(Bitmap.CompressFormat.JPEG, 72, bos);
                    // After compressing, whichever bitmap remains is recycled exactly once.
                    if (scaled != bmp) {
                        scaled.recycle();
                    } else {
                        bmp.recycle();
                    }
                    // NO_WRAP keeps the Base64 text on one line, so the data URI contains no line
                    // breaks.
                    var jpegB64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
                    preview = "data:image/jpeg;base64," + jpegB64;
                }
            }
        } catch (Throwable ex) {
            AppLog.warn("BridgeDispatcher", "chat preview failed: " + ex.getMessage(), null);
        }
        if (preview == null) {
            preview = "";
        }
        JSONObject resp;
        try {
            // The file path fills both path and url; preview is the data URI or an empty string.
            resp = new JSONObject().put("path", path).put("url", path).put("preview", preview);
        } catch (JSONException e) {
            throw rethrow(e);
        }
        callback.complete(0, "success", resp);
        return Unit.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
