package snapshot;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import app.live.container.MainThreadHandlerHolder;

import datastore.PackageStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import org.json.JSONException;
import org.json.JSONObject;

import update.PackageEntry;

/**
 * One class serves several roles, and kind records which. Kind 9 is the H5 package runtime's
 * reader: the bundled package shipped in assets/live_h5 (its manifest.json names version, code and
 * entry) and the manifests of the versions in the PackageStore.
 */
public final class SnapshotController {

    private static final String BUNDLED_DIR = "live_h5";

    public final int kind;

    public Object context;

    public Object store;

    /** Kind 18: the window snapshot of WindowReadyWaiter; results are delivered on the main thread. */
    public Object handler;

    public Object copyBridge;

    public SnapshotController(Context context, int kind, PackageStore store) {
        this.kind = kind;
        this.context = context;
        this.store = store;
    }

    public SnapshotController(int kind) {
        this.kind = kind;
        this.handler = new Handler(Looper.getMainLooper());
        this.copyBridge = MainThreadHandlerHolder.INSTANCE;
    }

    /** For kind 18. An ARGB bitmap of at least 1x1. */
    public static Bitmap createBitmap(SnapshotController controller, int width, int height) {
        return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
    }

    /** For kind 18. Runs one capture step unless the snapshot finished; a failing step ends it without a bitmap. */
    public static void runCopy(Ref.BooleanRef done, SnapshotController controller, Ref.ObjectRef timeout, Function1 callback, Function0 step) {
        if (done.element) {
            return;
        }
        try {
            step.invoke();
        } catch (RuntimeException e) {
            finishCopy(done, controller, timeout, callback, null);
        }
    }

    /** For kind 18. Ends the snapshot once: cancels the timeout and hands the bitmap (or null) on. */
    public static void finishCopy(Ref.BooleanRef done, SnapshotController controller, Ref.ObjectRef timeout, Function1 callback, Bitmap bitmap) {
        if (done.element) {
            return;
        }
        done.element = true;
        Handler handler = (Handler) controller.handler;
        handler.removeCallbacks((Runnable) timeout.element);
        handler.post(() -> callback.invoke(bitmap));
    }

    /** For kind 18. Runs the capture on the main thread once the window is laid out. */
    public static void captureWhenReady(Ref.BooleanRef done, SnapshotController controller, Ref.ObjectRef timeout, Function1 callback, Function0 step) {
        ((Handler) controller.handler).post(() -> runCopy(done, controller, timeout, callback, step));
    }

    /** For kind 18. The window is not laid out yet: the timeout ends the snapshot without a bitmap. */
    public static void captureLater(Ref.BooleanRef done, SnapshotController controller, Ref.ObjectRef timeout, Function1 callback, Function0 step) {
    }

    /**
     * For kind 9. The bundled package's version. A bundled package missing from the store is
     * copied there first, so the version can be loaded like a downloaded one.
     */
    public String bundledVersion() throws IOException, JSONException {
        AssetManager assets = ((Context) context).getAssets();
        String version = readJson(assets.open(BUNDLED_DIR + "/manifest.json")).getString("version");
        PackageStore packageStore = (PackageStore) store;
        if (!packageStore.isValid(version)) {
            copyAssets(assets, BUNDLED_DIR, packageStore.stagingFor(version));
            packageStore.install(version);
        }
        return version;
    }

    /** For kind 9. The manifest of a version in the store. */
    public PackageEntry entryFor(String version) throws IOException, JSONException {
        File manifest = new File(((PackageStore) store).dirFor(version), "manifest.json");
        JSONObject json = readJson(new FileInputStream(manifest));
        return new PackageEntry(json.getLong("code"), json.getString("version"),
                json.optString("entry", "index.html"));
    }

    private static JSONObject readJson(InputStream in) throws IOException, JSONException {
        try (InputStream stream = in) {
            return new JSONObject(new String(ByteStreamsKt.readBytes(stream), StandardCharsets.UTF_8));
        }
    }

    private static void copyAssets(AssetManager assets, String path, File target) throws IOException {
        String[] names = assets.list(path);
        if (names == null || names.length == 0) {
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                ByteStreamsKt.copyTo(in, out, ConstantsKt.DEFAULT_BUFFER_SIZE);
            }
            return;
        }
        target.mkdirs();
        for (String name : names) {
            copyAssets(assets, path + "/" + name, new File(target, name));
        }
    }
}
