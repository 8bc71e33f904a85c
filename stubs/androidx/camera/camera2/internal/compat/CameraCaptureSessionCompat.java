package androidx.camera.camera2.internal.compat;

import android.hardware.camera2.CameraCaptureSession;

/** Stand-in for CameraX's CameraCaptureSessionCompat (CameraX is not served): the wrapper field TaskRunner reads. */
public final class CameraCaptureSessionCompat {
    public static final class CaptureCallbackExecutorWrapper {
        public final CameraCaptureSession.CaptureCallback mWrappedCallback;

        public CaptureCallbackExecutorWrapper(CameraCaptureSession.CaptureCallback wrappedCallback) {
            this.mWrappedCallback = wrappedCallback;
        }
    }
}
