// Stand-in for CameraX's CaptureSessionRepository (CameraX is not served): a type only, for the dormant capture
// session opener copy in app.runtime.PackageRuntime.
package androidx.camera.camera2.internal;

public class CaptureSessionRepository {
}
