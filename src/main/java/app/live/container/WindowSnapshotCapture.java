/*
 * Takes a bitmap snapshot of a view, including the content of its visible SurfaceViews. On API 26
 * and later it copies the window into the target bitmap with PixelCopy. It then chains
 * WindowCopyCallback, SurfaceViewCopyStep, PixelCopyDispatcher and SurfaceCopyCallback to copy and
 * composite each visible SurfaceView in turn. All of these share one canvas, paint, iterator,
 * finished flag and result holder. Below API 26 it draws the view directly when no SurfaceView is
 * visible, and otherwise finishes with null.
 */
package app.live.container;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.Unit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.Iterator;

import snapshot.SnapshotController;

public final class WindowSnapshotCapture extends Lambda implements Function0 {
  public final View view;
  public final SnapshotController controller;
  public final Window window;
  public final Ref.BooleanRef finished;
  public final Ref.ObjectRef result;
  public final Function1 callback;

  public WindowSnapshotCapture(SnapshotController controller, View view, Window window, Ref.BooleanRef finished, Ref.ObjectRef result, Function1 callback) {
    super(0);
    this.controller = controller;
    this.view = view;
    this.window = window;
    this.finished = finished;
    this.result = result;
    this.callback = callback;
  }

  public static final void dispatchNextCopy(Bitmap bitmap, Canvas canvas, Paint paint, SnapshotController controller, Iterator surfaces, Function1 callback, Ref.BooleanRef finished, Ref.ObjectRef result, int[] windowLocation) {
    // A finished capture stops the chain here. Otherwise an exhausted iterator completes the
    // capture with the composited bitmap, and a remaining surface is handed to a new
    // SurfaceViewCopyStep through runCopy.
    if (finished.element) return;
    if (!surfaces.hasNext()) {
      SnapshotController.finishCopy(finished, controller, result, callback, bitmap);
      return;
    }
    SnapshotController.runCopy(finished, controller, result, callback, new SurfaceViewCopyStep(bitmap, canvas, paint, controller, surfaces, callback, finished, result, windowLocation));
  }

  public static final void collectSurfaceViews(View view, ArrayList surfaces) {
    // A view that is not shown, or has alpha at or below zero, is skipped together with its whole
    // subtree.
    if (view.isShown() && !(view.getAlpha() <= 0.0f)) {
      if (view instanceof SurfaceView) {
        SurfaceView surfaceView = (SurfaceView) view;
        // Zero-size SurfaceViews are left out, so they never reach PixelCopy.
        if (surfaceView.getWidth() > 0 && surfaceView.getHeight() > 0) {
          surfaces.add(view);
        }
      }
      if (view instanceof ViewGroup) {
        ViewGroup viewGroup = (ViewGroup) view;
        int childCount = viewGroup.getChildCount();
        // Children are visited in index order, so the list comes out in depth-first pre-order.
        for (int i = 0; i < childCount; i++) {
          View childView = viewGroup.getChildAt(i);
          Intrinsics.checkNotNullExpressionValue(childView, "getChildAt(...)");
          collectSurfaceViews(childView, surfaces);
        }
      }
    }
  }

  @Override
  public final Object invoke() {
    SnapshotController controller = this.controller;
    View view = this.view;
    // The target bitmap's size comes from SnapshotController.createBitmap and may differ from the
    // view's size; the canvas scale below maps view coordinates onto it.
    Bitmap targetBmp = SnapshotController.createBitmap(controller, view.getWidth(), view.getHeight());
    ArrayList surfaces = new ArrayList();
    collectSurfaceViews(view, surfaces);
    Ref.BooleanRef finished = this.finished;
    Ref.ObjectRef result = this.result;
    Function1 callback = this.callback;
    if (Build.VERSION.SDK_INT < 26) {
      if (surfaces.isEmpty()) {
        Canvas canvas = new Canvas(targetBmp);
        // Scales view coordinates to bitmap pixels; for example, a 1080x1920 view and a 540x960
        // bitmap give a factor of 0.5 on both axes.
        canvas.scale((float) targetBmp.getWidth() / view.getWidth(), (float) targetBmp.getHeight() / view.getHeight());
        view.draw(canvas);
        SnapshotController.finishCopy(finished, controller, result, callback, targetBmp);
      } else {
        // When SurfaceViews are visible and window PixelCopy is not available, the snapshot
        // finishes with null instead of a bitmap that lacks the surfaces.
        SnapshotController.finishCopy(finished, controller, result, callback, null);
      }
    } else {
      // Reversed so the surface collected last is composited first. With DST_OVER, each later
      // surface only fills pixels still uncovered, so where surfaces overlap, the one collected
      // later stays on top.
      Iterator surfaceIterator = CollectionsKt.asReversed(surfaces).iterator();
      // view in window coordinates
      int[] loc = new int[2];
      // These window coordinates are subtracted from each surface's own window position in
      // SurfaceViewCopyStep.
      view.getLocationInWindow(loc);
      Canvas canvas = new Canvas(targetBmp);
      canvas.scale((float) targetBmp.getWidth() / view.getWidth(), (float) targetBmp.getHeight() / view.getHeight());
      // FILTER_BITMAP_FLAG gives smoother scaling. DST_OVER makes each surface fill in
      // only beneath pixels already drawn.
      Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
      CopyBridge bridge = (CopyBridge) controller.copyBridge;
      WindowCopyCallback windowCallback = new WindowCopyCallback(targetBmp, canvas, paint, controller, surfaceIterator, this.callback, finished, result, loc);
      ((MainThreadHandlerHolder) bridge).getClass();
      Window window = this.window;
      Intrinsics.checkNotNullParameter(window, "window");
      if (Build.VERSION.SDK_INT >= 26) {
        View decorView = window.getDecorView();
        Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
        // Copies the whole decor view area into the target bitmap; its status reaches
        // WindowCopyCallback on the main-thread handler, which starts the surface chain.
        PixelCopy.request(window, new Rect(0, 0, decorView.getWidth(), decorView.getHeight()), targetBmp,
            new PixelCopyCallback(windowCallback, 1), MainThreadHandlerHolder.handler);
      } else {
        windowCallback.invoke(4);
      }
    }
    return Unit.INSTANCE;
  }
}
