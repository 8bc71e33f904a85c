/*
 * Handles the outcome of one SurfaceView copy in the window snapshot chain. On failure it ends the
 * whole capture with no bitmap. On success it composites the copied surface into the shared
 * snapshot canvas and calls WindowSnapshotCapture.dispatchNextCopy for the next surface, so the
 * chain advances one surface per callback.
 */
package app.live.container;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.Unit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Iterator;

import logging.AppLog;
import snapshot.SnapshotController;

public final class SurfaceCopyCallback extends Lambda implements Function0 {
  public final int copyResult;
  public final Canvas canvas;
  public final Rect clipRect;
  public final Bitmap surfaceBitmap;
  public final Rect destRect;
  public final Paint paint;
  public final Ref.BooleanRef finished;
  public final SnapshotController controller;
  public final Ref.ObjectRef result;
  public final Function1 callback;
  public final Iterator surfaces;
  public final Bitmap bitmap;
  public final int[] windowLocation;

  public SurfaceCopyCallback(int copyResult, Canvas canvas, Rect clipRect, Bitmap surfaceBitmap, Rect destRect, Paint paint, Ref.BooleanRef finished, SnapshotController controller, Ref.ObjectRef result, Function1 callback, Iterator surfaces, Bitmap bitmap, int[] windowLocation) {
    super(0);
    this.copyResult = copyResult;
    this.canvas = canvas;
    this.clipRect = clipRect;
    this.surfaceBitmap = surfaceBitmap;
    this.destRect = destRect;
    this.paint = paint;
    this.finished = finished;
    this.controller = controller;
    this.result = result;
    this.callback = callback;
    this.surfaces = surfaces;
    this.bitmap = bitmap;
    this.windowLocation = windowLocation;
  }

  @Override
  public final Object invoke() {
    Bitmap bitmap;
    Ref.ObjectRef result = this.result;
    SnapshotController controller = this.controller;
    Ref.BooleanRef finished = this.finished;
    int copyResult = this.copyResult;
    // Any non-zero status abandons the whole snapshot, not only this surface; finishCopy gets
    // null, so surfaces already composited are discarded as well.
    if (copyResult != 0) {
      AppLog.warn("WindowSnapshotCapture", "Surface copy failed (" + copyResult + "); using opaque cover", null);
      SnapshotController.finishCopy(finished, controller, result, this.callback, null);
    } else {
      Canvas canvas = this.canvas;
      // The save and restore bracket the clip, so clipping to this surface's visible rect does not
      // limit later surfaces.
      int saveCount = canvas.save();
      canvas.clipRect(this.clipRect);
      Bitmap surfaceBitmap = this.surfaceBitmap;
      Rect destRect = this.destRect;
      Paint paint = this.paint;
      // A null source rect takes the whole surface bitmap and scales it into destRect. The paint
      // set up by WindowSnapshotCapture carries DST_OVER, so the surface shows only under pixels
      // not already covered.
      canvas.drawBitmap(surfaceBitmap, (Rect) null, destRect, paint);
      canvas.restoreToCount(saveCount);
      bitmap = this.bitmap;
      Iterator surfaces = this.surfaces;
      Function1 callback = this.callback;
      int[] windowLocation = this.windowLocation;
      // Continues the chain; dispatchNextCopy itself returns at once if the capture has already
      // finished.
      WindowSnapshotCapture.dispatchNextCopy(bitmap, canvas, paint, controller, surfaces, callback, finished, result, windowLocation);
    }
    return Unit.INSTANCE;
  }
}
