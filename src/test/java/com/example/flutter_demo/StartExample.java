/*
 * Runs everything in one method and asserts nothing; each step's outcome is only printed. send
 * invokes a method through the activity's Dart executor and prints channel, method, arguments and
 * the Reply's text, which is "code: message" for an error and the value otherwise. The scanner
 * part hands analyzeImage a PNG of a QR code drawn into the cache directory. The live part first
 * marks the active network validated, then drives the SDK and its container from the activity
 * LiveSDK.open asked for.
 */
package com.example.flutter_demo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import backend.LiveBackend;
import com.zb.live.sdk.LiveContainerLightActivity;
import com.zb.live.sdk.R;
import com.zb.live.web.LiveBridge;
import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The README's start: runs MainActivity under Robolectric and plays the Dart side, sending a few
 * channel calls and printing each reply; then it starts the backend stand-in, drives the live SDK
 * through its channels, plays the H5 page's part for one bridge action and prints the answers.
 * Not a test (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private BinaryMessenger dart;

    private void send(String channel, String method, Object arguments) throws InterruptedException {
        Reply reply = new Reply();
        dart.invokeMethod(channel, method, arguments, reply);
        // A call still unanswered after Reply's wait prints as null, since neither error nor value
        // is set.
        System.out.println(channel + " " + method + (arguments == null ? "" : " " + arguments) + " -> " + reply.await());
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        // The icon is read before and after setIcon, so the printed pair shows the alias switch.
        send(MainActivity.CHANNELS.get(1), "getCurrentIcon", null);
        send(MainActivity.CHANNELS.get(1), "setIcon", Map.of("iconName", "1"));
        send(MainActivity.CHANNELS.get(1), "getCurrentIcon", null);
        send(MainActivity.CHANNELS.get(2), "setSoftInputMode", Map.of("mode", "nothing"));
        send(MainActivity.CHANNELS.get(3), "getChannel", null);
        send(MainActivity.CHANNELS.get(4), "getVueDeviceId", null);
        send(MainActivity.CHANNELS.get(4), "writeExternalUuid", Map.of("fileName", ".demo_uuid", "content", "6f1c"));
        send(MainActivity.CHANNELS.get(4), "readExternalUuid", Map.of("fileName", ".demo_uuid"));
        send(MainActivity.SCANNER_METHODS, "state", null);
        send(MainActivity.SCANNER_METHODS, "start", Map.of("facing", 1));
        // Encodes the text as a 240 by 240 matrix and paints one pixel per cell, black where a bit
        // is set, so analyzeImage has a real code to find.
        BitMatrix matrix = new QRCodeWriter().encode("hello from the start example", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap code = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        File image = new File(activity.getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // PNG is lossless, so the quality argument of 100 has no effect on it.
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        send(MainActivity.SCANNER_METHODS, "analyzeImage", Map.of("filePath", image.getPath()));
        send(MainActivity.SCANNER_METHODS, "stop", null);

        // The live SDK against the backend stand-in, on a network that has validated.
        LiveBackend backend = new LiveBackend().start();
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // Capabilities with INTERNET and VALIDATED set on the active network, so code asking the
        // ConnectivityManager finds it validated.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), validated);
        // Sent before initialize, so this prints the error the SDK answers when it is not yet
        // initialized.
        send(MainActivity.LIVE_METHODS, "getWalletBalance", null);
        send(MainActivity.LIVE_METHODS, "initialize", Map.of("appId", "demo-app", "appSecret", "demo-secret",
                "debuggable", true, "hostUid", "host-1", "apiBaseUrl", backend.getUrl()));
        send(MainActivity.LIVE_METHODS, "isInitialized", null);
        send(MainActivity.LIVE_METHODS, "open", null);
        // The container activity LiveSDK.open asked for; its page sends one bridge message.
        LiveContainerLightActivity container = Robolectric.buildActivity(LiveContainerLightActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView web = container.findViewById(R.id.live_web_view);
        // Twenty rounds of idling with 20 ms sleeps give the container's background work time to
        // load its page before the bridge message.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        String message = "{\"action\":\"live_getContainerState\",\"params\":{},\"callbackId\":\"h5_1\"}";
        ((LiveBridge) shadowOf(web).getJavascriptInterface("NativeBridge")).postMessage(message);
        shadowOf(Looper.getMainLooper()).idle();
        // The bridge's answer is read as the last JavaScript evaluated in the WebView.
        System.out.println("NativeBridge " + message + " -> " + shadowOf(web).getLastEvaluatedJavascript());
        send(MainActivity.LIVE_METHODS, "getWalletBalance", null);
        send(MainActivity.LIVE_METHODS, "handleBack", null);
        send(MainActivity.LIVE_METHODS, "close", null);
        // Stopped by hand, since this class has no teardown.
        backend.stop();
    }
}
