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

/**
 * Runs with one SurfaceView's copy result. It either composites that surface into the target
 * bitmap or ends the capture.
 */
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
  public final Iterator KeyboardModeResult;
  public final Bitmap base64Img;
  public final int[] NukeBlobUrlOptions;

  public SurfaceCopyCallback(int copyResult, Canvas canvas, Rect rect, Bitmap surfaceBitmap, Rect rect2, Paint paint, Ref.BooleanRef finished, SnapshotController controller, Ref.ObjectRef result, Function1 lambda, Iterator it, Bitmap bitmap, int[] ints) {
    super(0);
    this.copyResult = copyResult;
    this.canvas = canvas;
    this.clipRect = rect;
    this.surfaceBitmap = surfaceBitmap;
    this.destRect = rect2;
    this.paint = paint;
    this.finished = finished;
    this.controller = controller;
    this.result = result;
    this.callback = lambda;
    this.KeyboardModeResult = it;
    this.base64Img = bitmap;
    this.NukeBlobUrlOptions = ints;
  }

  @Override
  public final Object invoke() {
    Bitmap bitmap;
    Ref.ObjectRef result = this.result;
    SnapshotController controller = this.controller;
    Ref.BooleanRef finished = this.finished;
    int copyResult = this.copyResult;
    // A non-zero code drops the surfaces still left and finishes with a null bitmap.
    if (copyResult != 0) {
      AppLog.warn("WindowSnapshotCapture", "Surface copy failed (" + copyResult + "); using opaque cover", null);
      SnapshotController.finishCopy(finished, controller, result, this.callback, null);
    } else {
      Canvas canvas = this.canvas;
      // Clipping to the surface's visible part keeps its hidden area out. restoreToCount removes
      // the clip so the next surface is not limited by it.
      int iSave = canvas.save();
      canvas.clipRect(this.clipRect);
      Bitmap bitmap2 = this.surfaceBitmap;
      Rect rect = this.destRect;
      Paint paint = this.paint;
      // The whole surface bitmap is scaled into its bounds. The paint's DST_OVER mode leaves the
      // window pixels already drawn on top.
      canvas.drawBitmap(bitmap2, (Rect) null, rect, paint);
      canvas.restoreToCount(iSave);
      bitmap = this.base64Img;
      Iterator it = this.KeyboardModeResult;
      Function1 lambda = this.callback;
      int[] ints = this.NukeBlobUrlOptions;
      // The same iterator is passed on, so each surface is visited once.
      WindowSnapshotCapture.dispatchNextCopy(bitmap, canvas, paint, controller, it, lambda, finished, result, ints);
    }
    return Unit.INSTANCE;
  }
}
