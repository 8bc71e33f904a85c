// Stand-in for SVGAPlayer-Android's SVGAImageView (a renderer, not served): "plays" the loaded
// animation for LOOP_MS per loop on the main thread, then calls onFinished.
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {
    public static final long LOOP_MS = 500;

    private int loops;
    private boolean clearsAfterStop = true;
    private SVGACallback callback;
    private SVGAVideoEntity videoItem;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable finish = this::finish;

    public SVGAImageView(Context context) {
        super(context);
    }

    public void setLoops(int loops) {
        this.loops = loops;
    }

    public void setClearsAfterStop(boolean clearsAfterStop) {
        this.clearsAfterStop = clearsAfterStop;
    }

    public void setCallback(SVGACallback callback) {
        this.callback = callback;
    }

    public void setVideoItem(SVGAVideoEntity videoItem) {
        this.videoItem = videoItem;
    }

    public void startAnimation() {
        main.removeCallbacks(finish);
        // Loops of 0 or less give one 500 ms pass here, whereas SVGAPlayer treats 0 as endless
        // looping.
        if (videoItem != null) main.postDelayed(finish, Math.max(1, loops) * LOOP_MS);
    }

    public void stopAnimation(boolean clear) {
        main.removeCallbacks(finish);
        if (clear) clear();
    }

    public void clear() {
        videoItem = null;
    }

    private void finish() {
        if (clearsAfterStop) clear();
        if (callback != null) callback.onFinished();
    }
}
