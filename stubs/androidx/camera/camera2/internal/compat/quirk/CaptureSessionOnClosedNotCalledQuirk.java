// Stand-in for CameraX's CaptureSessionOnClosedNotCalledQuirk (CameraX is not served): the quirk's type only.
package androidx.camera.camera2.internal.compat.quirk;

import androidx.camera.core.impl.Quirk;

public class CaptureSessionOnClosedNotCalledQuirk implements Quirk {
}
