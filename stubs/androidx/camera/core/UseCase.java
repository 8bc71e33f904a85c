// Stand-in for CameraX's UseCase (CameraX is not served): what a camera is bound with.
package androidx.camera.core;

public abstract class UseCase {
}
