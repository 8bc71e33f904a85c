package app.live.container;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Iterator;

import snapshot.SnapshotController;

public final class PixelCopyDispatcher extends u6.j implements t6.l_2 {
  public final u6.o_2 finished;
  public final Canvas canvas;
  public final Rect clipRect;
  public final Bitmap surfaceBitmap;
  public final Rect destRect;
  public final Paint paint;
  public final SnapshotController controller;
  public final u6.r_2 result;
  public final t6.l_2 callback;
  public final Iterator surfaces;
  public final Bitmap CursorHeartbeat;
  public final int[] NukeBlobUrlOptions;

  public PixelCopyDispatcher(u6.o_2 finished, Canvas canvas, Rect rect, Bitmap bitmap2, Rect rect2, Paint paint, SnapshotController controller, u6.r_2 result, t6.l_2 lambda, Iterator it, Bitmap bitmap, int[] ints) {
    super(1);
    this.finished = finished;
    this.canvas = canvas;
    this.clipRect = rect;
    this.surfaceBitmap = bitmap2;
    this.destRect = rect2;
    this.paint = paint;
    this.controller = controller;
    this.result = result;
    this.callback = lambda;
    this.surfaces = it;
    this.CursorHeartbeat = bitmap;
    this.NukeBlobUrlOptions = ints;
  }

  @Override
  public final Object invoke(Object obj) {
    int number = ((Number) obj).intValue();
    u6.o_2 finished = this.finished;
    if (!finished.a) {
      SnapshotController.runCopy(finished, this.controller, this.result, this.callback, new SurfaceCopyCallback(number, this.canvas, this.clipRect, this.surfaceBitmap, this.destRect, this.paint, finished, this.controller, this.result, this.callback, this.surfaces, this.CursorHeartbeat, this.NukeBlobUrlOptions));
    }
    return f6.k_2.a;
  }
}
