// Stand-in for CameraX's DeviceQuirks (CameraX is not served): the device-wide workarounds. No
// camera device is known here, so the list is empty.
package androidx.camera.camera2.internal.compat.quirk;

import androidx.camera.core.impl.Quirk;
import androidx.camera.core.impl.Quirks;

import java.util.ArrayList;

public class DeviceQuirks {
    private static final Quirks QUIRKS = new Quirks(new ArrayList<>());

    public static <T extends Quirk> T get(Class<T> quirkClass) {
        return QUIRKS.get(quirkClass);
    }
}
