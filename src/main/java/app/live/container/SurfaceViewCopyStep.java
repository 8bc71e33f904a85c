package app.live.container;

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
public final class SurfaceViewCopyStep extends u6.j implements t6.a {
  public final Iterator surfaces;
  public final int[] windowLocation;
  public final SnapshotController controller;
  public final u6.o_2 repeatFactor;
  public final Bitmap bitmap;
  public final Canvas canvas;
  public final Paint paint;
  public final u6.r_2 result;
  public final t6.l_2 callback;

  public SurfaceViewCopyStep(Bitmap bitmap, Canvas canvas, Paint paint, SnapshotController controller, Iterator it, t6.l_2 lambda, u6.o_2 finished, u6.r_2 result, int[] ints) {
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
    u6.r_2 result = this.result;
    Bitmap bitmap = this.bitmap;
    Canvas canvas = this.canvas;
    Paint paint = this.paint;
    u6.o_2 finished = this.repeatFactor;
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
      ((CopyBridgeImpl) bridge).getClass();
      // The result arrives on CopyBridgeImpl.handler and goes through PixelCopyDispatcher, which
      // continues the chain.
      PixelCopy.request(surfaceView, bitmap2, new CopyFinishedListener(dispatcher, 0), CopyBridgeImpl.handler);
    }
    return f6.k_2.a;
  }
}
