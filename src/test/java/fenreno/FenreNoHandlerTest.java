/*
 * Drives the scanner method and event channels of a Robolectric MainActivity and checks the
 * replies. It covers camera-permission state and request; start, pause and stop with torch and
 * scale controls; decoding a QR code from a file; and reporting a code seen by the camera as a
 * single event. QR images are drawn with ZXing and fed to the camera through the static
 * ProcessCameraProvider.scene. setUp clears that field, so frames stay black unless a test sets
 * it. Each call blocks on its Reply until the answer arrives.
 */
package fenreno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.camera.core.CameraInfo;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.example.flutter_demo.MainActivity;
import com.example.flutter_demo.Reply;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FenreNoHandlerTest {
    private MainActivity activity;
    private BinaryMessenger dart;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        ProcessCameraProvider.scene = null;
    }

    private Reply call(String method, Object arguments) throws InterruptedException {
        Reply reply = new Reply();
        dart.invokeMethod(MainActivity.SCANNER_METHODS, method, arguments, reply);
        return reply.await();
    }

    private static Bitmap qr(String text) throws Exception {
        // Each module of the 300 by 300 matrix becomes one black or white pixel, which gives the
        // decoder a plain image.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        return bitmap;
    }

    /** Answers the system's permission dialog as the framework does. */
    private void answerPermission(int grant) {
        // The permission request appears as the next activity started for result. Replying to that
        // same intent routes the answer back to the activity.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant});
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
    }

    @Test
    public void stateAndRequestFollowTheCameraPermission() throws Exception {
        // state is 2 before the permission is granted and 1 after, as checked further down.
        assertEquals(2, call("state", null).value);
        Reply first = new Reply();
        dart.invokeMethod(MainActivity.SCANNER_METHODS, "request", null, first);
        // first stays unanswered while the dialog for request code 1926 is open.
        assertEquals(1926, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A second request while one is open is refused at once rather than queued.
        assertEquals("MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING", call("request", null).error);
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals(false, first.value);
        Reply second = new Reply();
        dart.invokeMethod(MainActivity.SCANNER_METHODS, "request", null, second);
        // Granting on the application shadow makes later permission checks see CAMERA, which the
        // state call below depends on. The answer intent by itself only resolves second.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(true, second.value);
        assertEquals(1, call("state", null).value);
        assertEquals(true, call("request", null).value);
    }

    @Test
    public void startPauseStopAndTheCameraControls() throws Exception {
        Map<?, ?> started = (Map<?, ?>) call("start", Map.of("facing", 1, "speed", 2, "cameraResolution", List.of(800, 600))).value;
        // The size comes back as doubles for the requested 800 by 600. The torch reads 0 until the
        // toggle below sets the first camera's state to 1.
        assertEquals(Map.of("width", 800.0, "height", 600.0), started.get("size"));
        assertEquals(0, started.get("currentTorchState"));
        assertEquals(2, started.get("numberOfCameras"));
        // A second start is refused while the camera runs, even with no arguments.
        assertEquals("MOBILE_SCANNER_ALREADY_STARTED_ERROR", call("start", Map.of()).error);
        CameraInfo back = ProcessCameraProvider.getInstance(activity).get().getAvailableCameraInfos().get(0);
        assertNull(call("toggleTorch", null).value);
        assertEquals(Integer.valueOf(1), back.getTorchState().getValue());
        assertNull(call("setScale", 0.5).value);
        // 0.5 is accepted, while 1.5 is refused with the generic error.
        assertEquals("MOBILE_SCANNER_GENERIC_ERROR", call("setScale", 1.5).error);
        assertNull(call("resetScale", null).value);
        assertNull(call("pause", null).value);
        // A paused scanner starts again; the front camera has no torch.
        assertEquals(-1, ((Map<?, ?>) call("start", Map.of("facing", 0)).value).get("currentTorchState"));
        assertNull(call("stop", null).value);
        // Stopping twice is not an error. Once stopped, both scale calls get their own error code.
        assertNull(call("stop", null).value);
        assertEquals("MOBILE_SCANNER_SET_SCALE_WHEN_STOPPED_ERROR", call("setScale", 0.5).error);
        assertEquals("MOBILE_SCANNER_SET_SCALE_WHEN_STOPPED_ERROR", call("resetScale", null).error);
    }

    @Test
    public void analyzeImageFindsTheQrCodeInAFile() throws Exception {
        File file = File.createTempFile("code", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            qr("https://example.com/room/42").compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The reply wraps the codes found under data, and each code carries back the format that
        // was asked for.
        Map<?, ?> found = (Map<?, ?>) call("analyzeImage", Map.of("filePath", file.getPath(), "formats", List.of(256))).value;
        assertEquals("barcode", found.get("name"));
        Map<?, ?> barcode = (Map<?, ?>) ((List<?>) found.get("data")).get(0);
        assertEquals("https://example.com/room/42", barcode.get("rawValue"));
        assertEquals(256, barcode.get("format"));
        assertEquals(8, barcode.get("type"));
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            blank.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With no formats list and no code in the image, data is null rather than an empty list.
        found = (Map<?, ?>) call("analyzeImage", Map.of("filePath", file.getPath())).value;
        assertNull(found.get("data"));
    }

    @Test
    public void aCodeBeforeTheCameraIsSentOnceAsAnEvent() throws Exception {
        List<Object> events = new ArrayList<>();
        // Successes and error codes share one list, so an error event would also change the count.
        dart.listen(MainActivity.SCANNER_EVENTS, null, new EventChannel.EventSink() {
            public void success(Object event) { events.add(event); }
            public void error(String code, String message, Object details) { events.add(code); }
            public void endOfStream() { }
        });
        ProcessCameraProvider.scene = qr("ticket-7");
        // No cameraResolution is given here, and the image returned with the event is 640 wide.
        call("start", Map.of("speed", 0, "formats", List.of(256), "returnImage", true));
        // One second of looper time is about ten frames at the camera's 100 ms interval, each
        // showing the same code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // NO_DUPLICATES: the same code in every frame is reported once.
        assertEquals(1, events.size());
        Map<?, ?> event = (Map<?, ?>) events.get(0);
        assertEquals("ticket-7", ((Map<?, ?>) ((List<?>) event.get("data")).get(0)).get("rawValue"));
        assertEquals(640, ((Map<?, ?>) event.get("image")).get("width"));
    }
}
