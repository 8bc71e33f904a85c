// Stand-in for Tencent VAP's AnimView (a renderer, not served). A play checks that the source is
// an MP4 (an "ftyp" box first), then "plays" it for LOOP_MS per loop on its own thread and calls
// the listener there, as the real decoder thread does.
package com.tencent.qgame.animplayer;

import android.content.Context;
import android.content.res.AssetManager;
import android.widget.FrameLayout;

import com.tencent.qgame.animplayer.util.ScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AnimView extends FrameLayout {
    public static final long LOOP_MS = 500;
    public static final int ERROR_TYPE_PARSE = 10005;

    private int loop = 1;
    private IAnimListener listener;
    private volatile int generation;

    public AnimView(Context context) {
        super(context);
    }

    /**
     * This setter and the mute, version-1 and video mode setters below ignore their argument in
     * this stub, while VAP applies them to playback.
     */
    public void setScaleType(ScaleType scaleType) {
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public void setMute(boolean mute) {
    }

    public void enableVersion1(boolean enable) {
    }

    public void setVideoMode(int mode) {
    }

    public void setAnimListener(IAnimListener listener) {
        this.listener = listener;
    }

    public void startPlay(AssetManager assets, String assetsPath) {
        play(() -> assets.open(assetsPath));
    }

    public void startPlay(File file) {
        play(() -> new FileInputStream(file));
    }

    public void stopPlay() {
        generation++;
    }

    private interface Source {
        InputStream open() throws IOException;
    }

    private void play(Source source) {
        int played = ++generation;
        IAnimListener target = listener;
        long duration = Math.max(1, loop) * LOOP_MS;
        new Thread(() -> {
            byte[] head = new byte[8];
            int read;
            try (InputStream in = source.open()) {
                read = in.readNBytes(head, 0, 8);
            } catch (IOException e) {
                read = 0;
            }
            if (read < 8 || head[4] != 'f' || head[5] != 't' || head[6] != 'y' || head[7] != 'p') {
                if (target != null) target.onFailed(ERROR_TYPE_PARSE, "not an mp4 file");
                return;
            }
            try {
                Thread.sleep(duration);
            } catch (InterruptedException e) {
                return;
            }
            if (played == generation && target != null) target.onVideoComplete();
        }, "vap-decode").start();
    }
}
