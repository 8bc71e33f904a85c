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

/**
 * Copies the next SurfaceView from the shared iterator. The caller has already checked hasNext.
 */
public final class SurfaceViewCopyStep extends Lambda implements Function0 {
  public final Iterator surfaces;
  public final int[] windowLocation;
  public final SnapshotController controller;
  public final Ref.BooleanRef repeatFactor;
  public final Bitmap bitmap;
  public final Canvas canvas;
  public final Paint paint;
  public final Ref.ObjectRef result;
  public final Function1 callback;

  public SurfaceViewCopyStep(Bitmap bitmap, Canvas canvas, Paint paint, SnapshotController controller, Iterator it, Function1 lambda, Ref.BooleanRef finished, Ref.ObjectRef result, int[] ints) {
    super(0);
    this.surfaces = it;
    this.windowLocation = ints;
    this.controller = controller;
    this.repeatFactor = finished;
    this.bitmap = bitmap;
    this.canvas = canvas;
    this.paint = paint;
    this.result = result;
    this.callback = lambda;
  }

  @Override
  public final Object invoke() {
    SurfaceView surfaceView = (SurfaceView) this.surfaces.next();
    Rect rect = new Rect();
    boolean getLocalVisibleRect = surfaceView.getLocalVisibleRect(rect);
    Ref.ObjectRef result = this.result;
    Bitmap bitmap = this.bitmap;
    Canvas canvas = this.canvas;
    Paint paint = this.paint;
    Ref.BooleanRef finished = this.repeatFactor;
    SnapshotController controller = this.controller;
    // A surface with no visible part is skipped and the chain goes on.
    if (!getLocalVisibleRect) {
      WindowSnapshotCapture.dispatchNextCopy(bitmap, canvas, paint, controller, this.surfaces, this.callback, finished, result, this.windowLocation);
    } else {
      int[] ints = new int[2];
      surfaceView.getLocationInWindow(ints);
      // Turns window coordinates into coordinates relative to the captured view. For example, a
      // surface at y=300 in a view at y=100 lands at y=200.
      int i = ints[0] - this.windowLocation[0];
      int i2 = ints[1] - this.windowLocation[1];
      Rect rect3 = new Rect(i, i2, surfaceView.getWidth() + i, surfaceView.getHeight() + i2);
      // The visible rect is local to the surface, so the same shift makes it the clip rect.
      rect.offset(i, i2);
      // The copy is taken at the surface's own size and scaled into rect3 when drawn.
      Bitmap bitmap2 = SnapshotController.createBitmap(controller, surfaceView.getWidth(), surfaceView.getHeight());
      CopyBridge bridge = (CopyBridge) controller.copyBridge;
      PixelCopyDispatcher dispatcher = new PixelCopyDispatcher(finished, canvas, rect,
          bitmap2, rect3,
          paint, controller, result,
          this.callback, this.surfaces,
          bitmap, this.windowLocation);
      ((MainThreadHandlerHolder) bridge).getClass();
      // The result arrives on MainThreadHandlerHolder.handler and goes through PixelCopyDispatcher, which
      // continues the chain.
      PixelCopy.request(surfaceView, bitmap2, new PixelCopyCallback(dispatcher, 0), MainThreadHandlerHolder.handler);
    }
    return Unit.INSTANCE;
  }
}
