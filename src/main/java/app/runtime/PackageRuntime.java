/*
 * Combines several unrelated roles in one final class: whichever constructor runs sets variant and
 * fills the six shared Object fields store, loader, settings, lock, cache and started with objects
 * for its role, and the other methods cast those fields back to the types that one constructor
 * stored, so a method only works on an instance built by the matching constructor. The web-package
 * role (variant 5) resolves a file URL for the current local package via resolveEntry and
 * computeEntryUrl, and silentUpdate checks for a newer package, commits it and prunes old ones
 * under the lock object. The RenderScript role (variant 1) sizes YUV input and RGBA output
 * allocations through needsReconfigure and createAllocations. The HTTP request role (variant 2)
 * copies itself into an UpdateRequest with toBuilder and prints itself through toString, and the
 * key role (variant 0) is built by create after its prefix and id checks.
 */
package app.runtime;

import androidx.camera.camera2.internal.CaptureSessionRepository;
import androidx.camera.core.impl.Quirks;
import androidx.camera.core.impl.utils.executor.HandlerScheduledExecutorService;
import androidx.camera.core.impl.utils.executor.SequentialExecutor;

import android.content.Context;
import android.media.Image;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import app.bridge.ClientHook;

import com.google.android.gms.signin.SignInOptions;
import com.google.crypto.tink.internal.Util;
import com.google.crypto.tink.proto.KeyData.KeyMaterialType;
import com.google.crypto.tink.proto.OutputPrefixType;

import core.IteratorErrors;
import core.YuvFrame;

import datastore.PackageStore;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.text.StringsKt;

import logging.AppLog;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.internal.concurrent.TaskRunner;
import okhttp3.internal.http2.Http2Connection;

import org.json.JSONException;

import request.UpdateRequest;

import snapshot.SnapshotController;

import update.PackageEntry;
import update.UpdateResult;

public final class PackageRuntime {

    /**
     * Page returned when the package entry cannot be used: computeEntryUrl returns it for an
     * invalid version or a missing entry file, and resolveEntry caches it when computeEntryUrl
     * throws.
     */
    private static final String ASSET_FALLBACK = "file:///android_asset/live_h5/index.html";

    /** 该实例承担的角色，决定 toString 的行为。 */
    public final int variant;

    /**
     * Holds the PackageStore in variant 5, the RenderScript context in variant 1, the method
     * string in variant 2, the type URL in variant 0, the client package name in variant 4 and the
     * SequentialExecutor in variant 7.
     */
    public Object store;

    /**
     * Holds the SnapshotController in variant 5, the YUV-to-RGB intrinsic in variant 1, the
     * HttpUrl in variant 2, the type URL bytes in variant 0, the required scopes in variant 4, the
     * scheduled executor in variant 7 and the TaskRunner in variant 3.
     */
    public Object loader;

    /**
     * Holds the UpdateRequest in variant 5, the Headers in variant 2, the key material in variant
     * 0, the all-scopes set in variant 4 and the Handler in variant 7.
     */
    public Object settings;

    /**
     * In variant 5 this is the monitor that guards store commits and entry recomputation; in
     * variant 1 it is a byte array sized to the frame buffer; in variant 2 it is the request body.
     */
    public Object lock;

    /**
     * In variant 5 this is an AtomicReference to the resolved entry URL, null until first
     * resolution; in variant 1 the input Allocation; in variant 2 the tags map.
     */
    public Object cache;

    /**
     * In variant 5 this AtomicBoolean admits one silentUpdate; it is cleared only on failure, so
     * after a success or a no-change result later calls are skipped. In variant 1 it is the RGBA
     * output Allocation.
     */
    public Object started;

    /**
     * Leaves all six fields null; toString uses the Object default for variant 6.
     */
    public PackageRuntime() {
        variant = 6;
    }

    /**
     * Requires an id requirement exactly when the prefix type is not RAW, then calls the unchecked
     * constructor. For example RAW with id 5 throws, TINK with null throws, while RAW with null
     * and TINK with 5 both succeed.
     */
    public static PackageRuntime create(String typeUrl,
                                         com.google.crypto.tink.shaded.protobuf.ByteString keyMaterial,
                                         KeyMaterialType keyTemplate,
                                         OutputPrefixType outputPrefixType,
                                         Integer idRequirement) throws GeneralSecurityException {
        if (outputPrefixType == OutputPrefixType.RAW) {
            if (idRequirement != null) {
                throw new GeneralSecurityException(
                        "Keys with output prefix type raw should not have an id requirement.");
            }
        } else if (idRequirement == null) {
            throw new GeneralSecurityException(
                    "Keys with output prefix type different from raw should have an id requirement.");
        }
        return new PackageRuntime(typeUrl, keyMaterial, keyTemplate, outputPrefixType, idRequirement);
    }

    /**
     * Needs the variant 1 fields. Builds a U8 input allocation typed with the image width, height
     * and the frame's YUV format, a byte array in lock as large as the frame buffer's capacity,
     * and an RGBA_8888 output allocation of the same width and height.
     */
    public void createAllocations(Image image, YuvFrame frame) {
        RenderScript rs = (RenderScript) store;
        // Allocations of an earlier configuration are released before they are replaced.
        if (cache instanceof Allocation) ((Allocation) cache).destroy();
        if (started instanceof Allocation) ((Allocation) started).destroy();
        Element elemU8 = Element.U8(rs);
        cache = Allocation.createTyped(rs,
                new Type.Builder(rs, elemU8)
                        .setX(image.getWidth()).setY(image.getHeight())
                        .setYuvFormat(frame.format)
                        .create(), Allocation.USAGE_SCRIPT);
        lock = new byte[frame.buffer.capacity()];
        Element elemRgba = Element.RGBA_8888(rs);
        started = Allocation.createTyped(rs,
                new Type.Builder(rs, elemRgba)
                        .setX(image.getWidth()).setY(image.getHeight())
                        .create(), Allocation.USAGE_SCRIPT);
    }

    /**
     * Double-checked lazy initialisation: the unlocked read returns an already cached URL, and the
     * second read under lock keeps two threads that both saw null from computing twice. A
     * throwable from computeEntryUrl is logged and the asset page is cached instead, so later
     * calls return it until silentUpdate sets a new entry.
     */
    public String resolveEntry() {
        String cur = ((AtomicReference<String>) cache).get();
        if (cur != null) return cur;
        synchronized (lock) {
            String again = ((AtomicReference<String>) cache).get();
            if (again != null) return again;
            String entry;
            try {
                entry = computeEntryUrl();
            } catch (Throwable e) {
                AppLog.error("PackageRuntime", "ensureReady failed, asset fallback", e);
                entry = ASSET_FALLBACK;
            }
            ((AtomicReference<String>) cache).set(entry);
            return entry;
        }
    }

    /** 输入尺寸或 YUV 格式与已建的 Allocation 不一致时返回 true。 */
    public boolean needsReconfigure(Image image, YuvFrame frame) {
        Allocation input = (Allocation) cache;
        Type type = input == null ? null : input.getType();
        // A null cache or type, as before the first createAllocations, counts as a mismatch.
        // Example: a 640x480 allocation with a 1280x720 image returns true here at the width
        // check.
        if (type == null || type.getX() != image.getWidth()) return true;
        Allocation input2 = (Allocation) cache;
        Type type2 = input2 == null ? null : input2.getType();
        if (type2 == null || type2.getY() != image.getHeight()) return true;
        Allocation input3 = (Allocation) cache;
        Type type3 = input3 == null ? null : input3.getType();
        return type3 == null || type3.getYuv() != frame.format;
    }

    /**
     * Needs the variant 2 fields. The builder gets its own LinkedHashMap of the tags, so changes
     * to the builder's map do not reach this instance's map, and a Headers builder started from
     * the stored headers.
     */
    public UpdateRequest toBuilder() {
        UpdateRequest builder = new UpdateRequest(0);
        builder.holder = new LinkedHashMap<>();

        builder.source = (HttpUrl) loader;
        builder.key = (String) store;
        builder.payload = (RequestBody) lock;
        Map tagsSnapshot = (Map) cache;
        builder.holder = tagsSnapshot.isEmpty()
                ? new LinkedHashMap<>()
                : new LinkedHashMap<>(tagsSnapshot);
        builder.extra = ((Headers) settings).newBuilder();
        return builder;
    }

    public void silentUpdate() {
        // compareAndSet lets only the first caller through; any other call logs and returns while
        // started is true.
        if (!((AtomicBoolean) started).compareAndSet(false, true)) {
            AppLog.info("PackageRuntime", "silent update already started \u2014 skip");
            return;
        }
        try {
            // On the first call resolveEntry runs computeEntryUrl, which may commit the bundled
            // package as current, before current and code are read under the lock.
            resolveEntry();
            String current;
            long code;
            synchronized (lock) {
                current = ((PackageStore) store).currentVersion();
                if (current == null) {
                    current = "";
                }
                code = ((PackageStore) store).currentCode();
            }
            AppLog.debug("PackageRuntime", "silent update start current=" + current + " code=" + code);
            // current 为空时以 bundled 版本查询更新
            String requestVersion = StringsKt.isBlank(current)
                    ? ((SnapshotController) loader).bundledVersion() : current;
            // The update check runs outside the lock, so other holders of lock are not blocked
            // while it runs; a null result means no newer package.
            UpdateResult result = ((UpdateRequest) settings).checkUpdate(requestVersion, code);
            if (result == null) {
                AppLog.debug("PackageRuntime", "silent update: no change");
                return;
            }
            synchronized (lock) {
                // current is read again under the lock because it may have changed during the
                // check; that value, or the earlier one if null, is recorded as the parent of the
                // new version.
                String parent = ((PackageStore) store).currentVersion();
                if (parent == null) {
                    parent = current;
                }
                PackageStore packageStore = (PackageStore) store;
                packageStore.commit(result.code, result.version, parent);
                Object bundled;
                try {
                    bundled = ((SnapshotController) loader).bundledVersion();
                } catch (Throwable e) {
                    // A failed bundled lookup must not undo the commit above. A Result.Failure is
                    // treated as no bundled version.
                    bundled = ResultKt.createFailure(e);
                }
                String bundledVer = (String) (bundled instanceof Result.Failure ? null : bundled);
                // 保留 current、pending 与 bundled 三个版本，其余本地包清理
                String[] versions = new String[3];
                versions[0] = ((PackageStore) store).currentVersion();
                versions[1] = ((PackageStore) store).pendingVersion();
                versions[2] = bundledVer;
                // Example: current 1.2.0, pending null and bundled 1.0.0 give the keep set {1.2.0,
                // 1.0.0}; null and blank names are dropped before retainNames.
                List keep = CollectionsKt.listOfNotNull(versions);
                ArrayList<String> notBlank = new ArrayList<>();
                for (Object o : keep) {
                    String it = (String) o;
                    if (!StringsKt.isBlank(it)) {
                        notBlank.add(it);
                    }
                }
                Set keepSet = CollectionsKt.toSet(notBlank);
                ((PackageStore) store).retainNames(keepSet);
                // The entry is recomputed after the commit and pruning, so resolveEntry returns
                // the new package from here on.
                String entry = computeEntryUrl();
                ((AtomicReference<String>) cache).set(entry);
                AppLog.debug("PackageRuntime",
                        "silent update applied current=" + result.version
                                + " code=" + result.code + " previous=" + parent
                                + " entry=" + entry);
            }
        } catch (Throwable e) {
            // Any failure from the check, commit or pruning is logged, the cached entry is left as
            // it was, and started is cleared so a later call can retry.
            AppLog.warn("PackageRuntime", "silent update failed, keep current: "
                    + e.getMessage(), null);
            ((AtomicBoolean) started).set(false);
        }
    }

    /**
     * 计算入口 URL。
     * - current 为空 / 无效 → 装载 bundled；
     * - bundled 的 code 高于 current 且 current 仍在本地包目录中 → 前进到 bundled；
     * - 否则维持 current；入口无效或缺失时回退 asset 页。
     */
    public String computeEntryUrl() throws IOException, JSONException {
        SnapshotController bundledPackages = (SnapshotController) loader;
        String bundledVer = bundledPackages.bundledVersion();
        PackageEntry bundledEntry = bundledPackages.entryFor(bundledVer);
        // A manifest entry for the bundled version is required; its code is the baseline for the
        // upgrade decisions below.
        long bundledCode = bundledEntry.code;
        PackageStore store = (PackageStore) this.store;
        String current = store.currentVersion();
        // An empty, blank or invalid current is replaced by the bundled version with no parent
        // version.
        if (current == null || StringsKt.isBlank(current) || !store.isValid(current)) {
            store.commit(bundledCode, bundledVer, null);
            AppLog.debug("PackageRuntime", "current \u2192 bundled " + bundledVer);
            current = bundledVer;
        }
        long curCode = store.currentCode();
        String manifestVersion = bundledEntry.version;
        if (current.equals(manifestVersion)) {
            // current 已是 bundled：按 bundled 回填 code
            if (curCode != bundledCode) {
                store.commit(bundledCode, manifestVersion, store.pendingVersion());
            }
        } else if (bundledCode > curCode && store.isValid(manifestVersion)) {
            // 本地包目录名（排除 .staging），current 在其中才前进
            File[] children = ((File) store.rootDir).listFiles();
            List packageNames;
            if (children != null) {
                ArrayList<File> dirs = new ArrayList<>();
                for (File child : children) {
                    if (child.isDirectory()) {
                        String name = child.getName();
                        if (!StringsKt.endsWith(name, ".staging", false)) {
                            dirs.add(child);
                        }
                    }
                }
                ArrayList<String> names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(dirs, 10));
                packageNames = names;
                for (File dir : dirs) {
                    names.add(dir.getName());
                }
            } else {
                // listFiles gives null when rootDir cannot be listed; that is treated as no
                // package names, so no upgrade happens.
                packageNames = null;
            }
            if ((packageNames == null ? EmptyList.INSTANCE : packageNames).contains(current)) {
                store.commit(bundledCode, manifestVersion, current);
                AppLog.debug("PackageRuntime",
                        "bundled upgraded " + current + "(" + curCode + ") \u2192 "
                                + manifestVersion + "(" + bundledCode + ")");
            }
        }
        String committed = store.currentVersion();
        // Falls back to the bundled version if the store reports no current version after the
        // commits above.
        String useVer = committed == null ? bundledVer : committed;
        if (!store.isValid(useVer)) {
            AppLog.warn("PackageRuntime", "current invalid, asset fallback", null);
            return ASSET_FALLBACK;
        }
        PackageEntry siteEntry = bundledPackages.entryFor(useVer);
        // The entry file name comes from the manifest entry for the chosen version and is resolved
        // inside that version's directory.
        File entry = new File(store.dirFor(useVer), siteEntry.entry);
        if (!entry.isFile()) {
            AppLog.warn("PackageRuntime", "entry missing, asset fallback", null);
            return ASSET_FALLBACK;
        }
        String path = entry.getAbsolutePath();
        String rawUrl = (StringsKt.startsWith(path, "/", false) ? "file://" : "file:///").concat(path);
        AppLog.debug("PackageRuntime", "load package version=" + useVer + " entry=" + rawUrl);
        return rawUrl;
    }

    @Override
    public String toString() {
        // Only variant 2 has its own form, such as Request{method=GET, url=..., headers=[a:1,
        // b:2], tags={...}}; the headers and tags parts are left out when empty.
        switch (variant) {
            case 2: {
                Map tags = (Map) cache;
                StringBuilder sb = new StringBuilder();
                sb.append("Request{");
                sb.append("method=");
                sb.append((String) store);
                sb.append(", url=");
                sb.append((HttpUrl) loader);
                Headers headers = (Headers) settings;
                if (headers.size() != 0) {
                    sb.append(", headers=[");
                    int index = 0;
                    Iterator iter = headers.iterator();
                    while (iter.hasNext()) {
                        Pair pair = (Pair) iter.next();
                        String name = (String) pair.getFirst();
                        String value = (String) pair.getSecond();
                        // The separator goes before every header except the first.
                        if (index > 0) sb.append(", ");
                        sb.append(name);
                        sb.append(':');
                        sb.append(value);
                        index++;
                    }
                    sb.append(']');
                }
                if (!tags.isEmpty()) {
                    sb.append(", tags=");
                    sb.append(tags);
                }
                sb.append('}');
                return sb.toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * Sign-in role: store holds the client package name, lock the class name, loader the required
     * scopes and settings a second unmodifiable set built from them.
     */
    public PackageRuntime(Set scopes, String realClientPackageName, String realClientClassName) {
        // A null scopes set becomes an empty set. Both sets are stored unmodifiable.
        variant = 4;
        Set requiredScopes = (scopes == null) ? Collections.EMPTY_SET : Collections.unmodifiableSet(scopes);
        this.loader = requiredScopes;
        Map optionalApiSettings = Collections.EMPTY_MAP;
        this.store = realClientPackageName;
        this.lock = realClientClassName;
        this.cache = SignInOptions.zaa;
        // A separate HashSet is made so settings holds its own set rather than a view of loader.
        HashSet allScopes = new HashSet<>(requiredScopes);
        Iterator iterator = optionalApiSettings.values().iterator();
        if (iterator.hasNext()) {
            throw IteratorErrors.fromNext(iterator);
        }
        this.settings = Collections.unmodifiableSet(allScopes);
    }

    /**
     * Package runtime role: one PackageStore is shared by the SnapshotController and the
     * UpdateRequest, so all three work on the same local package state, and the request gets an
     * OkHttp client with a 20 s connect timeout and 60 s read and write timeouts.
     */
    public PackageRuntime(Context context, ClientHook extra, ClientHook coordinator) {
        variant = 5;
        Context appContext = context.getApplicationContext();
        PackageStore packageStore = new PackageStore(appContext, 24);
        this.store = packageStore;
        SnapshotController controller = new SnapshotController(appContext, 9, packageStore);
        this.loader = controller;
        UpdateRequest request = new UpdateRequest(0);
        request.source = extra;
        request.key = packageStore;
        request.holder = controller;
        request.extra = coordinator;
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(20L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(60L, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(60L, TimeUnit.SECONDS);
        request.payload = clientBuilder.build();
        this.settings = request;
        this.lock = new Object();
        // Starting with a null entry and started false makes the first resolveEntry compute the
        // URL and the first silentUpdate proceed.
        this.cache = new AtomicReference<String>(null);
        this.started = new AtomicBoolean(false);
    }

    /**
     * RenderScript role: creates the context and a YUV-to-RGB intrinsic with U8_4 output; cache
     * and started stay null until createAllocations, so needsReconfigure returns true for the
     * first frame.
     */
    public PackageRuntime(Context context) {
        variant = 1;
        RenderScript script = RenderScript.create(context);
        this.store = script;
        this.loader = ScriptIntrinsicYuvToRGB.create(script, Element.U8_4(script));
        this.lock = new byte[0];
    }

    /**
     * HTTP request role read by toBuilder and toString; the tags map is stored as given, not
     * copied.
     */
    public PackageRuntime(HttpUrl url, String method, Headers headers,
                          RequestBody body, Map tags) {
        variant = 2;
        this.loader = url;
        this.store = method;
        this.settings = headers;
        this.lock = body;
        this.cache = tags;
    }

    public PackageRuntime(String typeUrl, com.google.crypto.tink.shaded.protobuf.ByteString keyMaterial,
                          KeyMaterialType keyTemplate, OutputPrefixType outputPrefixType, Integer idRequirement) {
        // Stores the values without validation; create checks them before calling this.
        variant = 0;
        this.store = typeUrl;
        // loader keeps the type URL as bytes from Util.toBytesFromPrintableAscii, alongside the
        // string in store.
        this.loader = Util.toBytesFromPrintableAscii(typeUrl);
        this.settings = keyMaterial;
        this.lock = keyTemplate;
        this.cache = outputPrefixType;
        this.started = idRequirement;
    }

    /**
     * Camera role: stores the sequential and scheduled executors, the Handler, the capture-session
     * repository and both quirk sets without checks.
     */
    public PackageRuntime(Quirks cameraQuirks, Quirks deviceQuirks, HandlerScheduledExecutorService timer,
                          SequentialExecutor clock, Handler serial, CaptureSessionRepository mainHandler) {
        variant = 7;
        this.store = clock;
        this.loader = timer;
        this.settings = serial;
        this.lock = mainHandler;
        this.cache = cameraQuirks;
        this.started = deviceQuirks;
    }

    /**
     * Task-runner role: only loader and started are set, started holding the listener that refuses
     * incoming HTTP/2 streams; the other fields stay null.
     */
    public PackageRuntime(TaskRunner taskRunner) {
        variant = 3;
        this.loader = taskRunner;
        this.started = Http2Connection.Listener.REFUSE_INCOMING_STREAMS;
    }
}
