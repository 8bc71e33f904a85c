/*
 * Holds one optional quirk looked up at construction, and null when the device lacks it. The
 * no-argument constructor takes the extra-cropping quirk from global DeviceQuirks; the other takes
 * the closed-callback quirk from the given set.
 */
package camera.quirks;

import androidx.camera.core.impl.Quirk;
import androidx.camera.core.impl.Quirks;

import androidx.camera.camera2.internal.compat.quirk.DeviceQuirks;

import androidx.camera.camera2.internal.compat.quirk.CaptureSessionOnClosedNotCalledQuirk;
import androidx.camera.camera2.internal.compat.quirk.ExtraCroppingQuirk;

public final class CaptureSessionQuirkHolder {

    public final Quirk quirk;

    public CaptureSessionQuirkHolder() {
        this.quirk = DeviceQuirks.get(ExtraCroppingQuirk.class);
    }

    public CaptureSessionQuirkHolder(Quirks quirks) {
        this.quirk = quirks.get(CaptureSessionOnClosedNotCalledQuirk.class);
    }
}
