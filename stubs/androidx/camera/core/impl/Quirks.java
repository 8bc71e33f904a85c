// Stand-in for CameraX's Quirks (CameraX is not served): a type only, for the dormant capture
// session opener copy in app.runtime.PackageRuntime.
package androidx.camera.core.impl;

public class Quirks {
}
