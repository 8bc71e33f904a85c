/*
 * Exercises MainActivity's utility channels under Robolectric: settings observation, launcher icon
 * aliases, soft input mode, the distribution channel read from the APK's signing block, device ids
 * with an external UUID file, and the image picker. Each test plays the Dart side by invoking a
 * method on one of MainActivity.CHANNELS through the engine's Dart executor and waiting on a
 * Reply. Calls the platform sends to Dart are caught with a Dart handler. A fresh activity is
 * built and set up before every test.
 */
package com.example.flutter_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * operation indexes MainActivity.CHANNELS: as the tests use them, 0 is settings, 1 icons, 2
     * soft input, 3 channel, 4 device ids and 5 the picker.
     */
    private Reply call(int operation, String method, Object arguments) throws InterruptedException {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().invokeMethod(MainActivity.CHANNELS.get(operation), method, arguments, reply);
        return reply.await();
    }

    @Test
    public void settingsListeningRegistersTheObserverAndReportsChanges() throws Exception {
        List<Object> toDart = new ArrayList<>();
        // Records the arguments of every call the activity sends to Dart on the settings channel.
        activity.getFlutterEngine().getDartExecutor().setDartHandler(MainActivity.CHANNELS.get(0), (call, result) -> toDart.add(call.arguments));
        assertNull(call(0, "setListening", Map.of("enabled", true)).value);
        // Enabling registers exactly one observer on Settings.System.CONTENT_URI.
        assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).size());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 10);
        call(0, "setListening", Map.of("enabled", true));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Two calls reach Dart in this order: the first with null arguments, then one naming the
        // brightness key that was just written.
        assertEquals(java.util.Arrays.asList(null, Settings.System.SCREEN_BRIGHTNESS), toDart);
        call(0, "setListening", Map.of("enabled", false));
        // Disabling unregisters the observer, leaving none on that URI.
        assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void setIconEnablesExactlyOneAlias() throws Exception {
        PackageManager pm = activity.getPackageManager();
        // The two launcher aliases setIcon switches between: icon "1" enables AltIcon and disables
        // DefaultIcon, and "0" turns AltIcon off again.
        ComponentName altIcon = new ComponentName(activity, "com.example.flutter_demo.AltIcon");
        ComponentName defaultIcon = new ComponentName(activity, "com.example.flutter_demo.DefaultIcon");
        assertEquals(true, call(1, "isSupported", null).value);
        // With no alias chosen yet, the current icon reads as null.
        assertNull(call(1, "getCurrentIcon", null).value);
        assertEquals(true, call(1, "setIcon", Map.of("iconName", "1")).value);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(altIcon));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(defaultIcon));
        assertEquals("1", call(1, "getCurrentIcon", null).value);
        // An unknown icon name answers false.
        assertEquals(false, call(1, "setIcon", Map.of("iconName", "unknown")).value);
        assertEquals(true, call(1, "setIcon", Map.of("iconName", "0")).value);
        // Back on "0", AltIcon is disabled and the current icon reads null, as at the start.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(altIcon));
        assertNull(call(1, "getCurrentIcon", null).value);
    }

    @Test
    public void setSoftInputModeChoosesNothingOrResize() throws Exception {
        call(2, "setSoftInputMode", Map.of("mode", "nothing"));
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, activity.getWindow().getAttributes().softInputMode);
        // Any mode other than "nothing", "pan" included, ends as ADJUST_RESIZE.
        call(2, "setSoftInputMode", Map.of("mode", "pan"));
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, activity.getWindow().getAttributes().softInputMode);
        // An unknown method reaches Reply.notImplemented, which records the error
        // "notImplemented".
        assertEquals("notImplemented", call(2, "other", null).error);
    }

    @Test
    public void getChannelReadsTheSigningBlock() throws Exception {
        File apk = File.createTempFile("app", ".apk");
        activity.getApplicationInfo().sourceDir = apk.getPath();
        // An empty file holds no signing block, so no channel is found and the reply is null.
        assertNull(call(3, "getChannel", null).value);
        // An empty zip whose signing block holds the channel entry: block, then the end record.
        byte[] value = "{\"channel\":\"store_a\",\"extra\":\"1\"}".getBytes(StandardCharsets.UTF_8);
        // The block size counts everything after the leading size field: pair length 8, id 4, the
        // value, trailing size 8 and magic 16. With the 33-byte value that is 69, so the file is 8
        // + 69 + 22 = 99 bytes.
        int size = 8 + 4 + value.length + 8 + 16;
        ByteBuffer bytes = ByteBuffer.allocate(8 + size + 22).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian, in the APK Signing Block layout: size, one length-prefixed id-value pair,
        // the size again, then the magic.
        bytes.putLong(size).putLong(4 + value.length).putInt(0x71777777).put(value).putLong(size)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The zip end-of-central-directory record: signature, zero entries, an empty directory,
        // and a directory offset of 8 + size, because the block must end where the central
        // directory begins.
        bytes.putInt(0x06054b50).putInt(0).putShort((short) 0).putShort((short) 0).putInt(0).putInt(8 + size).putShort((short) 0);
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(bytes.array());
        }
        // Only the channel field of the JSON value is answered.
        assertEquals("store_a", call(3, "getChannel", null).value);
    }

    @Test
    public void deviceIdsAndTheExternalUuidFile() throws Exception {
        // The id is 40 lowercase hex characters.
        assertTrue(((String) call(4, "getVueDeviceId", null).value).matches("[0-9a-f]{40}"));
        assertEquals(Settings.Secure.getString(activity.getContentResolver(), "android_id"), call(4, "getAndroidId", null).value);
        assertEquals(true, call(4, "writeExternalUuid", Map.of("fileName", ".uuid", "content", "abc-123")).value);
        assertEquals("abc-123", call(4, "readExternalUuid", Map.of("fileName", ".uuid")).value);
        // Writing without content answers INVALID_ARGS, as does reading without arguments; reading
        // a file that does not exist answers READ_ERROR.
        assertEquals("INVALID_ARGS", call(4, "writeExternalUuid", Map.of("fileName", ".uuid")).error);
        assertEquals("INVALID_ARGS", call(4, "readExternalUuid", null).error);
        assertEquals("READ_ERROR", call(4, "readExternalUuid", Map.of("fileName", "missing")).error);
    }

    @Test
    public void pickImagesAnswersTheLocalCopies() throws Exception {
        Reply reply = new Reply();
        // Invoked without await: the answer comes only after the picker's activity result, which
        // is delivered below.
        activity.getFlutterEngine().getDartExecutor().invokeMethod(MainActivity.CHANNELS.get(5), "pickImages", Map.of("limit", 9), reply);
        // The picker opens on the external images collection and allows several picks.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri[] picked = new Uri[4];
        for (int i = 0; i < picked.length; i++) {
            picked[i] = Uri.parse("content://com.example.picker/images/" + i);
            // Each URI reads back as "image0" to "image3", so a copy's content shows which pick it
            // came from.
            shadowOf(activity.getContentResolver()).registerInputStream(picked[i], new ByteArrayInputStream(("image" + i).getBytes()));
        }
        ClipData clip = ClipData.newRawUri(null, picked[0]);
        for (int i = 1; i < picked.length; i++) clip.addItem(new ClipData.Item(picked[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        // Delivering the result with four picks in ClipData lets the pending call answer.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        List<?> paths = (List<?>) reply.await().value;
        // The limit is clamped to 3.
        assertEquals(3, paths.size());
        // The third path holds "image2", so the copies are local files kept in pick order.
        assertEquals("image2", new String(Files.readAllBytes(new File((String) paths.get(2)).toPath())));
    }
}
