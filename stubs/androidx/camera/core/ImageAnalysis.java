// Stand-in for CameraX's ImageAnalysis use case (CameraX is not served): hands the camera's frames to
// the analyzer on its executor, one at a time; a frame that comes while the analyzer still holds the
// last one is dropped (CameraX's keep-only-latest strategy). The stand-in camera takes any resolution;
// the default is 640x480.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    private final Size resolution;
    private Executor executor;
    private Analyzer analyzer;
    private volatile ImageProxy open;

    private ImageAnalysis(Size resolution) {
        this.resolution = resolution;
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public ResolutionInfo getResolutionInfo() {
        return new ResolutionInfo(resolution);
    }

    void deliver(Bitmap frame) {
        Analyzer analyzer = this.analyzer;
        if (analyzer == null || open != null) return;
        ImageProxy image = new ImageProxy(frame, () -> open = null);
        open = image;
        executor.execute(() -> analyzer.analyze(image));
    }

    public static final class Builder {
        private Size resolution = new Size(640, 480);

        public Builder setTargetResolution(Size resolution) {
            this.resolution = resolution;
            return this;
        }

        public Builder setResolutionSelector(ResolutionSelector selector) {
            if (selector.getResolutionStrategy() != null) resolution = selector.getResolutionStrategy().getBoundSize();
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(resolution);
        }
    }
}
