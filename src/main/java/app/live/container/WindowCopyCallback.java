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

/**
 * Handles the whole-window PixelCopy result code, where 0 means success.
 */
public final class WindowCopyCallback extends Lambda implements Function1 {
  public final Ref.BooleanRef BrowserInitOptions;
  public final Iterator KeyboardModeResult;
  public final Bitmap base64Img;
  public final SnapshotController CameraSessionResult;
  public final Ref.ObjectRef CookieBlobResponse;
  public final Function1 blob;
  public final int[] NukeBlobUrlOptions;
  public final Canvas LocationResult;
  public final Paint paint;

  public WindowCopyCallback(Bitmap bitmap, Canvas canvas, Paint paint, SnapshotController controller, Iterator it, Function1 lambda, Ref.BooleanRef finished, Ref.ObjectRef result, int[] ints) {
    super(1);
    this.BrowserInitOptions = finished;
    this.KeyboardModeResult = it;
    this.base64Img = bitmap;
    this.CameraSessionResult = controller;
    this.CookieBlobResponse = result;
    this.blob = lambda;
    this.NukeBlobUrlOptions = ints;
    this.LocationResult = canvas;
    this.paint = paint;
  }

  @Override
  public final Object invoke(Object obj) {
    int number = ((Number) obj).intValue();
    Ref.BooleanRef finished = this.BrowserInitOptions;
    // Once the capture is marked finished, a late result does nothing.
    if (!finished.element) {
      Ref.ObjectRef result = this.CookieBlobResponse;
      SnapshotController controller = this.CameraSessionResult;
      // On success the chain moves on to the SurfaceView copies. Any other code finishes with a
      // null bitmap, which the log calls an opaque cover.
      if (number == 0) {
        Bitmap bitmap = this.base64Img;
        Canvas canvas = this.LocationResult;
        Paint paint = this.paint;
        WindowSnapshotCapture.dispatchNextCopy(bitmap, canvas, paint, controller, this.KeyboardModeResult, this.blob, finished, result, this.NukeBlobUrlOptions);
      } else {
        AppLog.warn("WindowSnapshotCapture", "Window copy failed (" + number + "); using opaque cover", null);
        SnapshotController.finishCopy(finished, controller, result, this.blob, null);
      }
    }
    return Unit.INSTANCE;
  }
}
