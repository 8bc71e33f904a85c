// Stand-in for CameraX's Quirk (CameraX is not served): the type every device or camera
// workaround has.
package androidx.camera.core.impl;

public interface Quirk {
}
