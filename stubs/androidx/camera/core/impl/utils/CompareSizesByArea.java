// Stand-in for CameraX's CompareSizesByArea (CameraX is not served): orders sizes by area,
// largest first when reversed.
package androidx.camera.core.impl.utils;

import android.util.Size;

import java.util.Comparator;

public final class CompareSizesByArea implements Comparator<Size> {
    private final boolean reverse;

    public CompareSizesByArea(boolean reverse) {
        this.reverse = reverse;
    }

    @Override
    public int compare(Size lhs, Size rhs) {
        int result = Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        return reverse ? -result : result;
    }
}
