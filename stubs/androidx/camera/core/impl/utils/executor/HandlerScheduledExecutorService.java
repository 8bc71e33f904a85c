// Stand-in for CameraX's HandlerScheduledExecutorService (CameraX is not served): a type only, for the dormant capture
// session opener copy in app.runtime.PackageRuntime.
package androidx.camera.core.impl.utils.executor;

public class HandlerScheduledExecutorService {
}
