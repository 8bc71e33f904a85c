/*
 * Lets one listener class serve two kinds of PixelCopy request by casting target according to
 * kind.
 */
package app.live.container;

import android.view.PixelCopy;

import kotlin.jvm.internal.Lambda;

/**
 * Forwards a PixelCopy result code to the target callback chosen by kind.
 */
public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final int kind;
    public final Lambda target;

    public PixelCopyCallback(Lambda target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        // Kind 0 needs a PixelCopyDispatcher and any other kind needs a WindowCopyCallback; any
        // other target type throws ClassCastException.
        switch (kind) {
            case 0:
                ((PixelCopyDispatcher) target).invoke(copyResult);
                return;
            default:
                ((WindowCopyCallback) target).invoke(copyResult);
                return;
        }
    }
}
