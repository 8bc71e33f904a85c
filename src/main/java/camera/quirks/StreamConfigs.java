/*
 * Caches the device's repeating-stream video-recording quirk, null when absent. It also holds
 * shared constants: a 320x240 default size and an area-based size comparator built with false.
 */
package camera.quirks;

import android.util.Size;

import androidx.camera.camera2.internal.compat.quirk.RepeatingStreamConstraintForVideoRecordingQuirk;

import androidx.camera.core.impl.utils.CompareSizesByArea;

import androidx.camera.camera2.internal.compat.quirk.DeviceQuirks;

public final class StreamConfigs {

    public static final Size DEFAULT_SIZE = new Size(320, 240);
    public static final CompareSizesByArea DEFAULT_CONFIG = new CompareSizesByArea(false);
    public final RepeatingStreamConstraintForVideoRecordingQuirk repeatingQuirk;

    public StreamConfigs() {
        this.repeatingQuirk = DeviceQuirks.get(RepeatingStreamConstraintForVideoRecordingQuirk.class);
    }
}
