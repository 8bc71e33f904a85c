/*
 * Receives the integer status of one SurfaceView PixelCopy and passes it to
 * SnapshotController.runCopy inside a SurfaceCopyCallback, together with all the shared drawing
 * state. The finished flag and the result holder are shared by reference with every step of the
 * capture chain. Because this object checks that flag first, a capture that has already completed
 * ignores late copy results.
 */
package app.live.container;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.Unit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Iterator;

import snapshot.SnapshotController;

public final class PixelCopyDispatcher extends Lambda implements Function1 {
  public final Ref.BooleanRef finished;
  public final Canvas canvas;
  public final Rect clipRect;
  public final Bitmap surfaceBitmap;
  public final Rect destRect;
  public final Paint paint;
  public final SnapshotController controller;
  public final Ref.ObjectRef result;
  public final Function1 callback;
  public final Iterator surfaces;
  public final Bitmap bitmap;
  public final int[] windowLocation;

  public PixelCopyDispatcher(Ref.BooleanRef finished, Canvas canvas, Rect clipRect, Bitmap surfaceBitmap, Rect destRect, Paint paint, SnapshotController controller, Ref.ObjectRef result, Function1 callback, Iterator surfaces, Bitmap bitmap, int[] windowLocation) {
    super(1);
    this.finished = finished;
    this.canvas = canvas;
    this.clipRect = clipRect;
    this.surfaceBitmap = surfaceBitmap;
    this.destRect = destRect;
    this.paint = paint;
    this.controller = controller;
    this.result = result;
    this.callback = callback;
    this.surfaces = surfaces;
    this.bitmap = bitmap;
    this.windowLocation = windowLocation;
  }

  @Override
  public final Object invoke(Object obj) {
    // The status arrives boxed; SurfaceCopyCallback interprets it, and 0 counts as success there.
    int copyResult = ((Number) obj).intValue();
    Ref.BooleanRef finished = this.finished;
    // Once finished is set, the status is dropped and nothing more runs for this capture.
    if (!finished.element) {
      SnapshotController.runCopy(finished, this.controller, this.result, this.callback, new SurfaceCopyCallback(copyResult, this.canvas, this.clipRect, this.surfaceBitmap, this.destRect, this.paint, finished, this.controller, this.result, this.callback, this.surfaces, this.bitmap, this.windowLocation));
    }
    return Unit.INSTANCE;
  }
}
