/*
 * Handles the status of the whole-window PixelCopy that starts a snapshot. On success it moves on
 * to copying the SurfaceViews one by one through WindowSnapshotCapture.dispatchNextCopy. On
 * failure it logs a warning and completes the capture with a null bitmap. Nothing happens if the
 * shared finished flag is already set.
 */
package app.live.container;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.Unit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Iterator;

import logging.AppLog;
import snapshot.SnapshotController;

public final class WindowCopyCallback extends Lambda implements Function1 {
  public final Ref.BooleanRef finished;
  public final Iterator surfaces;
  public final Bitmap bitmap;
  public final SnapshotController controller;
  public final Ref.ObjectRef result;
  public final Function1 callback;
  public final int[] windowLocation;
  public final Canvas canvas;
  public final Paint paint;

  public WindowCopyCallback(Bitmap bitmap, Canvas canvas, Paint paint, SnapshotController controller, Iterator surfaces, Function1 callback, Ref.BooleanRef finished, Ref.ObjectRef result, int[] windowLocation) {
    super(1);
    this.finished = finished;
    this.surfaces = surfaces;
    this.bitmap = bitmap;
    this.controller = controller;
    this.result = result;
    this.callback = callback;
    this.windowLocation = windowLocation;
    this.canvas = canvas;
    this.paint = paint;
  }

  @Override
  public final Object invoke(Object obj) {
    int copyResult = ((Number) obj).intValue();
    Ref.BooleanRef finished = this.finished;
    if (!finished.element) {
      Ref.ObjectRef result = this.result;
      SnapshotController controller = this.controller;
      // A status of 0 counts as success; any other value, including one passed in directly instead
      // of coming from PixelCopy, takes the failure path.
      if (copyResult == 0) {
        Bitmap bitmap = this.bitmap;
        Canvas canvas = this.canvas;
        Paint paint = this.paint;
        WindowSnapshotCapture.dispatchNextCopy(bitmap, canvas, paint, controller, this.surfaces, this.callback, finished, result, this.windowLocation);
      } else {
        AppLog.warn("WindowSnapshotCapture", "Window copy failed (" + copyResult + "); using opaque cover", null);
        SnapshotController.finishCopy(finished, controller, result, this.callback, null);
      }
    }
    return Unit.INSTANCE;
  }
}
