package camera.quirks;

import compat.AppContainer;
import compat.QuirkLookup;

import device.DeviceQuirks;

import androidx.camera.camera2.internal.compat.quirk.CaptureSessionOnClosedNotCalledQuirk;
import androidx.camera.camera2.internal.compat.quirk.ExtraCroppingQuirk;

public final class CaptureSessionQuirkHolder {

    public final AppContainer quirk;

    public CaptureSessionQuirkHolder() {
        // This reads ExtraCroppingQuirk from the device-wide list. The other constructor reads a
        // different quirk from the given lookup.
        this.quirk = DeviceQuirks.instance.get(ExtraCroppingQuirk.class);
    }

    public CaptureSessionQuirkHolder(QuirkLookup quirks) {
        this.quirk = quirks.get(CaptureSessionOnClosedNotCalledQuirk.class);
    }
}
