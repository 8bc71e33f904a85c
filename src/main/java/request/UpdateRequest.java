package request;

import app.bridge.ClientHook;

import datastore.PackageStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

import update.UpdateResult;

/**
 * One holder class serves several roles; what each Object field holds depends on who filled it.
 * For the H5 package runtime, source and extra answer the API and the resource base URL, key is the
 * PackageStore, holder the bundled-package reader and payload the OkHttpClient.
 */
public final class UpdateRequest {

    public final int kind;

    public Object source;

    public Object key;

    public Object holder;

    public Object extra;

    public Object payload;

    public UpdateRequest(int kind) {
        this.kind = kind;
    }

    /**
     * Asks the API for the latest H5 package. When its code is above code, downloads it, checks its
     * size and SHA-256 and unpacks it into the store. Returns null when nothing is newer; a failed
     * request or a corrupt package throws and leaves the store's current version as it is.
     */
    public UpdateResult checkUpdate(String version, long code) throws IOException, JSONException {
        OkHttpClient client = (OkHttpClient) payload;
        HttpUrl url = HttpUrl.get((String) ((ClientHook) source).invoke()).newBuilder()
                .addPathSegments("h5/api/v1/package/latest")
                .addQueryParameter("version", version)
                .addQueryParameter("code", String.valueOf(code))
                .build();
        JSONObject data;
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("update check HTTP " + response.code());
            JSONObject json = new JSONObject(response.body().string());
            if (json.optInt("code", 0) != 0) {
                throw new IOException("update check failed: " + json.optString("message"));
            }
            data = json.optJSONObject("data");
        }
        if (data == null || data.optLong("code") <= code) return null;
        String newVersion = data.getString("version");
        HttpUrl download = HttpUrl.get((String) ((ClientHook) extra).invoke())
                .resolve(data.getString("url"));
        byte[] zip;
        try (Response response = client.newCall(new Request.Builder().url(download).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("package download HTTP " + response.code());
            zip = response.body().bytes();
        }
        if (zip.length != data.getLong("size")
                || !ByteString.of(zip).sha256().hex().equalsIgnoreCase(data.getString("sha256"))) {
            throw new IOException("package " + newVersion + " failed its size or SHA-256 check");
        }
        PackageStore store = (PackageStore) key;
        File staging = store.stagingFor(newVersion);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File target = new File(staging, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(target)) {
                    ByteStreamsKt.copyTo(in, out, ConstantsKt.DEFAULT_BUFFER_SIZE);
                }
            }
        }
        store.install(newVersion);
        return new UpdateResult(data.getLong("code"), newVersion);
    }
}
