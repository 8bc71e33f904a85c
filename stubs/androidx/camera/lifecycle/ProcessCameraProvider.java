// Stand-in for CameraX's ProcessCameraProvider (CameraX drives a device camera and is not served): the
// device has a back camera with a flash unit and a front camera without one. A bound camera feeds frames
// drawn from `scene` to its ImageAnalysis while its lifecycle owner is started.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProcessCameraProvider {
    /** What the lenses see: each frame is drawn from it (black while it is null). */
    public static volatile Bitmap scene;

    private static ProcessCameraProvider instance;

    private final Context application;
    private final List<Camera> cameras = Arrays.asList(
            new Camera(CameraSelector.LENS_FACING_BACK, true), new Camera(CameraSelector.LENS_FACING_FRONT, false));

    private ProcessCameraProvider(Context application) {
        this.application = application;
    }

    /** One provider per process (here, per application instance). */
    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new ProcessCameraProvider(context.getApplicationContext());
        }
        return Futures.immediateFuture(instance);
    }

    public List<CameraInfo> getAvailableCameraInfos() {
        List<CameraInfo> infos = new ArrayList<>();
        for (Camera camera : cameras) infos.add(camera.getCameraInfo());
        return infos;
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to create use case mediator with destroyed lifecycle.");
        }
        for (Camera camera : cameras) {
            if (camera.getCameraInfo().getLensFacing() == selector.getLensFacing()) {
                camera.bind(owner, useCases);
                return camera;
            }
        }
        throw new IllegalArgumentException("No available camera can be found");
    }

    public void unbindAll() {
        for (Camera camera : cameras) camera.unbind();
    }
}
