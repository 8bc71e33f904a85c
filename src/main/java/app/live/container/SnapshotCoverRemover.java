/*
 * Takes the snapshot cover off the host FrameLayout and clears its bitmap, so the cover stops
 * holding the old frame.
 */
package app.live.container;

import android.view.ViewGroup;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Removes the snapshot cover from the host and drops its bitmap.
 * Kind 0 only removes the cover; any other kind also clears the host's switch flags first.
 */
public final class SnapshotCoverRemover extends Lambda implements Function0 {
    public final int kind;
    public final WindowSnapshotCover host;

    public SnapshotCoverRemover(WindowSnapshotCover host, int kind) {
        super(0);
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            // Kind 0 is what refreshWebFrame passes, and it leaves the switch flags untouched.
            case 0:
                WindowSnapshotCover host = this.host;
                ViewGroup container = host.host;
                SnapshotView cover = host.cover;
                container.removeView(cover);
                // Dropping the bitmap and invalidating keeps the removed cover from drawing or
                // retaining the old snapshot.
                cover.bitmap = null;
                cover.invalidate();
                return Unit.INSTANCE;
            default:
                host = this.host;
                // Clearing contentChanging lets a later refreshWebFrame run, since that method
                // returns early while the flag is set.
                host.hideWhenReady = false;
                host.showOnReady = false;
                host.contentChanging = false;
                container = host.host;
                cover = host.cover;
                container.removeView(cover);
                cover.bitmap = null;
                cover.invalidate();
                return Unit.INSTANCE;
        }
    }
}
