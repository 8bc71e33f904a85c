/*
 * Reduces a camera's quirk set to two booleans fixed at construction. Which quirks feed each field
 * depends on the variant. Under the default branch both fields hold auto-flash results despite
 * their names.
 */
package camera.quirks;

import androidx.camera.core.impl.Quirks;

import androidx.camera.camera2.internal.compat.quirk.DeviceQuirks;

import androidx.camera.camera2.internal.compat.quirk.CaptureIntentPreviewQuirk;
import androidx.camera.camera2.internal.compat.quirk.CrashWhenTakingPhotoWithAutoFlashAEModeQuirk;
import androidx.camera.camera2.internal.compat.quirk.ImageCaptureFailWithAutoFlashQuirk;
import androidx.camera.camera2.internal.compat.quirk.ImageCaptureFailedForVideoSnapshotQuirk;

public final class CaptureQuirks {

    public final boolean needsPreviewWorkaround;
    public final boolean needsSnapshotWorkaround;

    // Variant 1 reads the preview and video-snapshot quirks; any other value reads the auto-flash quirks.
    public CaptureQuirks(Quirks quirks, int variant) {
        switch (variant) {
            case 1: {
                boolean found;
                label26: {
                    // The labeled block works as a search. The first quirk whose
                    // workaroundByCaptureIntentPreview returns true sets found and leaves the
                    // loop; an empty list or no match falls through to false.
                    for (Object item : quirks.getAll(CaptureIntentPreviewQuirk.class)) {
                        if (((CaptureIntentPreviewQuirk) item).workaroundByCaptureIntentPreview()) {
                            found = true;
                            break label26;
                        }
                    }

                    found = false;
                }

                this.needsPreviewWorkaround = found;

                boolean snapshotQuirk = quirks.contains(ImageCaptureFailedForVideoSnapshotQuirk.class);
                this.needsSnapshotWorkaround = snapshotQuirk;
                return;
            }
            default:
                // The first flag checks the quirks passed in. The second asks the global
                // DeviceQuirks, so it does not depend on the quirks argument.
                this.needsPreviewWorkaround = quirks.contains(ImageCaptureFailWithAutoFlashQuirk.class);
                this.needsSnapshotWorkaround = DeviceQuirks.get(CrashWhenTakingPhotoWithAutoFlashAEModeQuirk.class) != null;
                return;
        }
    }
}
