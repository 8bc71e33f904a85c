package platform;

import android.media.AudioAttributes;
import android.media.ImageReader;
import android.net.ssl.SSLSockets;
import android.view.Window;

import javax.net.ssl.SSLSocket;

/**
 * Each method calls a platform API added in API level 29, so callers must check the SDK level
 * first.
 */
public abstract class CompatApi {

    public static ImageReader newImageReader(int width,int height) {
        return ImageReader.newInstance(width,height,1, 3, 768);
    }

    public static void applyCapturePolicy(AudioAttributes.Builder builder,int i) {
        builder.setAllowedCapturePolicy(i);
    }

    public static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static void enableSessionTickets(SSLSocket socket) {
        SSLSockets.setUseSessionTickets(socket,true);
    }
}
