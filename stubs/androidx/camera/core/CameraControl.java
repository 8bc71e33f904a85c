// Stand-in for CameraX's CameraControl (a device camera; CameraX is not served): the torch and the zoom
// ratio (1 to 4) of the stand-in camera.
package androidx.camera.core;

public final class CameraControl {
    private static final float MAX_ZOOM = 4f;

    private final CameraInfo cameraInfo;
    volatile float zoomRatio = 1f;

    CameraControl(CameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    /** Without a flash unit the torch stays off. */
    public void enableTorch(boolean torch) {
        if (cameraInfo.hasFlashUnit()) cameraInfo.torchState.setValue(torch ? 1 : 0);
    }

    public void setZoomRatio(float ratio) {
        zoomRatio = Math.max(1f, Math.min(MAX_ZOOM, ratio));
    }

    /** 0 to 1, so that the cropped width changes linearly from the full frame to 1/4 of it. */
    public void setLinearZoom(float linearZoom) {
        setZoomRatio(1f / (1f - linearZoom * (1f - 1f / MAX_ZOOM)));
    }
}
