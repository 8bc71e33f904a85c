/*
 * Holds at most one bitmap and stretches it over the whole view on each draw, skipping a missing
 * or recycled one; setSnapshot swaps it and redraws.
 */
package app.live.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/** The cover of a WindowSnapshotCover: draws its snapshot scaled to its bounds over its background. */
public final class SnapshotView extends View {
    public Bitmap bitmap;
    private final Rect bounds = new Rect();

    public SnapshotView(Context context) {
        super(context);
    }

    public boolean getHasSnapshot() {
        return bitmap != null;
    }

    public void setSnapshot(Bitmap snapshot) {
        bitmap = snapshot;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap snapshot = bitmap;
        // A recycled bitmap is skipped, leaving only the background until a new snapshot is set.
        if (snapshot != null && !snapshot.isRecycled()) {
            bounds.set(0, 0, getWidth(), getHeight());
            // A null source takes the whole bitmap: 1080x1920 in a 540x960 view draws at half
            // size.
            canvas.drawBitmap(snapshot, null, bounds, null);
        }
    }
}
