// Stand-in for CameraX's ImageCaptureFailedForVideoSnapshotQuirk (CameraX is not served): the quirk's type only.
package androidx.camera.camera2.internal.compat.quirk;

import androidx.camera.core.impl.Quirk;

public class ImageCaptureFailedForVideoSnapshotQuirk implements Quirk {
}
