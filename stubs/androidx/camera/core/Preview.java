// Stand-in for CameraX's Preview use case (CameraX is not served): the stand-in camera draws no preview.
package androidx.camera.core;

public final class Preview extends UseCase {
    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
