// Stand-in for CameraX's CaptureIntentPreviewQuirk (CameraX is not served): a quirk whose
// workaround is a preview capture intent.
package androidx.camera.camera2.internal.compat.quirk;

import androidx.camera.core.impl.Quirk;

public interface CaptureIntentPreviewQuirk extends Quirk {
    default boolean workaroundByCaptureIntentPreview() {
        return true;
    }
}
