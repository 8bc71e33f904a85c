/*
 * Processes the next SurfaceView in the snapshot chain. A surface with no visible part is skipped.
 * For a visible one, the code works out where it sits relative to the captured view and requests
 * an asynchronous PixelCopy of it. The caller must first check that the iterator has a next
 * element, as dispatchNextCopy does.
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
import android.view.PixelCopy;
import android.view.SurfaceView;

import java.util.Iterator;

import snapshot.SnapshotController;

public final class SurfaceViewCopyStep extends Lambda implements Function0 {
  public final Iterator surfaces;
  public final int[] windowLocation;
  public final SnapshotController controller;
  public final Ref.BooleanRef finished;
  public final Bitmap bitmap;
  public final Canvas canvas;
  public final Paint paint;
  public final Ref.ObjectRef result;
  public final Function1 callback;

  public SurfaceViewCopyStep(Bitmap bitmap, Canvas canvas, Paint paint, SnapshotController controller, Iterator surfaces, Function1 callback, Ref.BooleanRef finished, Ref.ObjectRef result, int[] windowLocation) {
    super(0);
    this.surfaces = surfaces;
    this.windowLocation = windowLocation;
    this.controller = controller;
    this.finished = finished;
    this.bitmap = bitmap;
    this.canvas = canvas;
    this.paint = paint;
    this.result = result;
    this.callback = callback;
  }

  @Override
  public final Object invoke() {
    // Advances the shared iterator, so each step consumes exactly one surface.
    SurfaceView surfaceView = (SurfaceView) this.surfaces.next();
    Rect rect = new Rect();
    boolean visible = surfaceView.getLocalVisibleRect(rect);
    Ref.ObjectRef result = this.result;
    Bitmap bitmap = this.bitmap;
    Canvas canvas = this.canvas;
    Paint paint = this.paint;
    Ref.BooleanRef finished = this.finished;
    SnapshotController controller = this.controller;
    // A surface with no locally visible rect moves straight on to the next one without being
    // copied.
    if (!visible) {
      WindowSnapshotCapture.dispatchNextCopy(bitmap, canvas, paint, controller, this.surfaces, this.callback, finished, result, this.windowLocation);
    } else {
      int[] location = new int[2];
      surfaceView.getLocationInWindow(location);
      int left = location[0] - this.windowLocation[0];
      // Offsets are relative to the captured view, matching the canvas coordinates. For example, a
      // surface at window position (100, 300) with the view at (0, 200) and a size of 720x405
      // gives left 100, top 100 and destRect (100, 100, 820, 505).
      int top = location[1] - this.windowLocation[1];
      Rect destRect = new Rect(left, top, surfaceView.getWidth() + left, surfaceView.getHeight() + top);
      // The local visible rect is shifted by the same offset so that it becomes the clip rect in
      // view coordinates.
      rect.offset(left, top);
      // The copy is taken at the surface's own size and scaled into destRect when drawn.
      Bitmap surfaceBitmap = SnapshotController.createBitmap(controller, surfaceView.getWidth(), surfaceView.getHeight());
      CopyBridge bridge = (CopyBridge) controller.copyBridge;
      PixelCopyDispatcher dispatcher = new PixelCopyDispatcher(finished, canvas, rect,
          surfaceBitmap, destRect,
          paint, controller, result,
          this.callback, this.surfaces,
          bitmap, this.windowLocation);
      ((MainThreadHandlerHolder) bridge).getClass();
      // The result arrives on MainThreadHandlerHolder.handler and goes through PixelCopyDispatcher, which
      // continues the chain.
      PixelCopy.request(surfaceView, surfaceBitmap, new PixelCopyCallback(dispatcher, 0), MainThreadHandlerHolder.handler);
    }
    return Unit.INSTANCE;
  }
}
