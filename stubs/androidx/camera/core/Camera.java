// Stand-in for CameraX's Camera (a device camera; CameraX is not served): while bound to a started
// lifecycle owner it captures a frame every 100 ms from ProcessCameraProvider.scene, cropped by the zoom
// ratio, and hands it to the bound ImageAnalysis.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.Arrays;

/**
 * In CameraX, Camera is an interface returned by ProcessCameraProvider.bindToLifecycle and has no
 * bind or unbind. This stub is a class that binds itself to an owner and makes its frames in code
 * instead of reading a sensor.
 */
public final class Camera implements LifecycleEventObserver {
    private static final long FRAME_INTERVAL_MS = 100;

    private final CameraInfo cameraInfo;
    private final CameraControl cameraControl;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = this::captureFrame;
    private LifecycleOwner owner;
    private ImageAnalysis analysis;

    public Camera(int lensFacing, boolean flashUnit) {
        cameraInfo = new CameraInfo(lensFacing, flashUnit);
        cameraControl = new CameraControl(cameraInfo);
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }

    public void bind(LifecycleOwner owner, UseCase... useCases) {
        unbind();
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) analysis = (ImageAnalysis) useCase;
        }
        this.owner = owner;
        // Adding the observer replays the owner's state so far, ON_START included when started.
        owner.getLifecycle().addObserver(this);
    }

    public void unbind() {
        if (owner != null) owner.getLifecycle().removeObserver(this);
        owner = null;
        analysis = null;
        handler.removeCallbacks(frame);
        cameraControl.enableTorch(false);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            handler.post(frame);
        } else if (event == Lifecycle.Event.ON_STOP) {
            handler.removeCallbacks(frame);
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            unbind();
        }
    }

    private void captureFrame() {
        handler.postDelayed(frame, FRAME_INTERVAL_MS);
        ImageAnalysis analysis = this.analysis;
        if (analysis == null) return;
        Size size = analysis.getResolutionInfo().getResolution();
        int frameWidth = size.getWidth(), frameHeight = size.getHeight();
        int[] frame = new int[frameWidth * frameHeight];
        // With no scene set, every frame is solid black.
        Arrays.fill(frame, Color.BLACK);
        Bitmap scene = ProcessCameraProvider.scene;
        if (scene != null) {
            // The zoom crops the scene's centre; the crop fills the frame (nearest pixel).
            int sceneWidth = scene.getWidth(), sceneHeight = scene.getHeight();
            int[] pixels = new int[sceneWidth * sceneHeight];
            scene.getPixels(pixels, 0, sceneWidth, 0, 0, sceneWidth, sceneHeight);
            float zoom = cameraControl.zoomRatio;
            float cropWidth = sceneWidth / zoom, cropHeight = sceneHeight / zoom;
            float left = (sceneWidth - cropWidth) / 2, top = (sceneHeight - cropHeight) / 2;
            for (int y = 0; y < frameHeight; y++) {
                int row = (int) (top + y * cropHeight / frameHeight) * sceneWidth;
                for (int x = 0; x < frameWidth; x++) {
                    frame[y * frameWidth + x] = pixels[row + (int) (left + x * cropWidth / frameWidth)];
                }
            }
        }
        Bitmap image = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        image.setPixels(frame, 0, frameWidth, 0, 0, frameWidth, frameHeight);
        analysis.deliver(image);
    }
}
