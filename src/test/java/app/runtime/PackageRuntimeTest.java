package app.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageRuntimeTest {
    private final MockWebServer server = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private final File root = new File(context.getFilesDir(), "live_h5");
    /**
     * The runtime reads its API base and resource base from the mock server's /api/ and /res/
     * paths.
     */
    private final PackageRuntime runtime = new PackageRuntime(context,
            () -> server.url("/api/").toString(), () -> server.url("/res/").toString());

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    @Test
    public void resolveEntryInstallsAndAnswersTheBundledPackage() {
        assertEquals(entryOf("1.0.0"), runtime.resolveEntry());
    }

    @Test
    public void silentUpdateSwitchesToAVerifiedPackageAndPrunesOthers() throws Exception {
        assertEquals(entryOf("1.0.0"), runtime.resolveEntry());
        // An extra installed version that the update is expected to prune.
        new File(root, "0.9.0").mkdirs();
        byte[] zip = packageZip("2.0.0", 2);
        // Offers version 2.0.0 with the true digest of its zip.
        offer("2.0.0", 2, zip, ByteString.of(zip).sha256().hex());
        runtime.silentUpdate();
        // The latest-package query carries the current version and code; the offer's relative url
        // is then fetched under /res/.
        assertEquals("/api/h5/api/v1/package/latest?version=1.0.0&code=1", server.takeRequest().getPath());
        assertEquals("/res/packages/2.0.0.zip", server.takeRequest().getPath());
        assertEquals(entryOf("2.0.0"), runtime.resolveEntry());
        String[] kept = root.list();
        Arrays.sort(kept);
        // 0.9.0 is removed; 1.0.0 and the new 2.0.0 remain.
        assertArrayEquals(new String[] {"1.0.0", "2.0.0"}, kept);
    }

    @Test
    public void corruptDownloadKeepsTheCurrentEntryAndALaterUpdateRetries() throws Exception {
        byte[] zip = packageZip("2.0.0", 2);
        // The digest of other bytes, so the downloaded zip fails the check.
        offer("2.0.0", 2, zip, ByteString.of(new byte[1]).sha256().hex());
        runtime.silentUpdate();
        assertEquals(entryOf("1.0.0"), runtime.resolveEntry());
        // A second offer with the right digest; the failed attempt did not block it.
        offer("2.0.0", 2, zip, ByteString.of(zip).sha256().hex());
        runtime.silentUpdate();
        assertEquals(entryOf("2.0.0"), runtime.resolveEntry());
    }

    private String entryOf(String version) {
        return "file://" + new File(root, version + "/index.html").getAbsolutePath();
    }

    private void offer(String version, long code, byte[] zip, String sha256) throws Exception {
        // The offer's data: version, code, relative zip url, size and SHA-256.
        JSONObject data = new JSONObject().put("version", version).put("code", code)
                .put("url", "packages/" + version + ".zip").put("size", zip.length).put("sha256", sha256);
        server.enqueue(new MockResponse().setBody(new JSONObject().put("code", 0).put("data", data).toString()));
        // The zip body answers the download that follows the JSON offer.
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
    }

    /**
     * A minimal package: manifest.json naming version, code and entry, plus that entry file.
     */
    private static byte[] packageZip(String version, long code) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(new JSONObject().put("version", version).put("code", code).put("entry", "index.html")
                    .toString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<div id=\"app\"></div>".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
