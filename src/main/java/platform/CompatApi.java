/*
 * Static wrappers that each forward one call to an Android platform API: image reader creation,
 * audio capture policy, status bar contrast and TLS session tickets.
 */
package platform;

import android.media.AudioAttributes;
import android.media.ImageReader;
import android.net.ssl.SSLSockets;
import android.view.Window;

import javax.net.ssl.SSLSocket;

import static android.graphics.PixelFormat.RGBA_8888;
import static android.hardware.HardwareBuffer.USAGE_GPU_COLOR_OUTPUT;
import static android.hardware.HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE;

public abstract class CompatApi {

    public static ImageReader newImageReader(int width,int height) {
        // The reader holds up to 3 RGBA_8888 images whose buffers the GPU can both sample and
        // render into.
        return ImageReader.newInstance(width,height,RGBA_8888, 3, USAGE_GPU_SAMPLED_IMAGE | USAGE_GPU_COLOR_OUTPUT);
    }

    public static void applyCapturePolicy(AudioAttributes.Builder builder,int capturePolicy) {
        builder.setAllowedCapturePolicy(capturePolicy);
    }

    public static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static void enableSessionTickets(SSLSocket socket) {
        // Session tickets are switched on, never off.
        SSLSockets.setUseSessionTickets(socket,true);
    }
}
