// Stand-in for CameraX's CameraInfo (a device camera; CameraX is not served).
package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * A final class here; in CameraX, CameraInfo is an interface.
 */
public final class CameraInfo {
    private final int lensFacing;
    private final boolean flashUnit;
    final MutableLiveData<Integer> torchState = new MutableLiveData<>(0);

    CameraInfo(int lensFacing, boolean flashUnit) {
        this.lensFacing = lensFacing;
        this.flashUnit = flashUnit;
    }

    public int getLensFacing() {
        return lensFacing;
    }

    public boolean hasFlashUnit() {
        return flashUnit;
    }

    /** 0 off, 1 on. */
    public LiveData<Integer> getTorchState() {
        return torchState;
    }
}
