/*
 * Holds one Handler bound to the main Looper, created at class load, so work posted to it runs on
 * the UI thread.
 */
package app.live.container;

import android.os.Handler;
import android.os.Looper;

/**
 * Shared main-thread [Handler] singleton.
 */
public final class MainThreadHandlerHolder implements CopyBridge {
    public static final MainThreadHandlerHolder INSTANCE = new MainThreadHandlerHolder();

    public static final Handler handler = new Handler(Looper.getMainLooper());

}
