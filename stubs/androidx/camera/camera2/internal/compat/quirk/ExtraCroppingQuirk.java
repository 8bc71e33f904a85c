// Stand-in for CameraX's ExtraCroppingQuirk (CameraX is not served): the quirk's type only.
package androidx.camera.camera2.internal.compat.quirk;

import androidx.camera.core.impl.Quirk;

public class ExtraCroppingQuirk implements Quirk {
}
