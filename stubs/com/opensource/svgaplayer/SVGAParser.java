// Stand-in for SVGAPlayer-Android's SVGAParser (a renderer, not served). It accepts what an SVGA
// file is made of, a zip (1.x) or a zlib stream (2.x), and reports on the main thread like the
// real parser; anything else is a parse error.
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

public final class SVGAParser {

    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    public SVGAParser(Context context) {
        this.context = context;
    }

    public void decodeFromAssets(String name, ParseCompletion callback) {
        try {
            decodeFromInputStream(context.getAssets().open(name), name, callback, true);
        } catch (IOException e) {
            main.post(callback::onError);
        }
    }

    public void decodeFromInputStream(InputStream input, String cacheKey, ParseCompletion callback, boolean closeInputStream) {
        byte[] bytes;
        try {
            bytes = input.readAllBytes();
            if (closeInputStream) input.close();
        } catch (IOException e) {
            bytes = new byte[0];
        }
        boolean zip = bytes.length > 3 && bytes[0] == 'P' && bytes[1] == 'K' && bytes[2] == 3 && bytes[3] == 4;
        boolean zlib = bytes.length > 1 && bytes[0] == 0x78;
        SVGAVideoEntity entity = zip || zlib ? new SVGAVideoEntity() : null;
        main.post(() -> {
            if (entity != null) callback.onComplete(entity);
            else callback.onError();
        });
    }
}
