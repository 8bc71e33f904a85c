package datastore;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import gift.ByteToHex;
import gift.PlaybackStateException;
import gift.ResumeContinuation;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.CancellableContinuationImpl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The gift file cache: one file per source under the app's cache dir, named by the hex MD5 of the
 * source, downloaded over HTTP on first use. Kind 25 is this store.
 */
public final class FileStore {
    public final File dir;
    public final OkHttpClient client = new OkHttpClient();

    public FileStore(Context context, int kind) {
        this.dir = new File(context.getCacheDir(), "gifts");
    }

    public final File fileFor(String source) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
            return new File(this.dir, ArraysKt.joinToString(digest, "", "", "", -1, "...", ByteToHex.INSTANCE));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public final boolean isCached(String source) {
        return fileFor(source).isFile();
    }

    /** Deletes the cached file; true if there was one. */
    public final boolean invalidate(String source) {
        return fileFor(source).delete();
    }

    /**
     * Suspends until source is in the cache and returns its File. A cached file is returned at
     * once; otherwise it is downloaded to a part file that is renamed into place, so a cached
     * file is always whole. ResumeContinuation re-enters here with label 1 when the download ends.
     */
    public static Object fetch(FileStore store, String source, Continuation completion) {
        ResumeContinuation frame;
        if (completion instanceof ResumeContinuation && (((ResumeContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            frame = (ResumeContinuation) completion;
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new ResumeContinuation(store, completion);
        }
        if (frame.label == 1) {
            ResultKt.throwOnFailure(frame.result);
            return frame.result;
        }
        File target = store.fileFor(source);
        if (target.isFile()) {
            return target;
        }
        Request request = new Request.Builder().url(source).build();
        frame.owner = store;
        frame.source = source;
        frame.label = 1;
        CancellableContinuationImpl waiter = new CancellableContinuationImpl(IntrinsicsKt.intercepted(frame), 1);
        waiter.initCancellability();
        store.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                try (Response body = response) {
                    if (!body.isSuccessful()) {
                        throw new PlaybackStateException("gift download failed code=" + body.code() + " source=" + source, body.code() >= 500);
                    }
                    store.dir.mkdirs();
                    File part = File.createTempFile(target.getName(), ".part", store.dir);
                    Files.copy(body.body().byteStream(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    if (!part.renameTo(target)) {
                        part.delete();
                        throw new IOException("gift cache rename failed " + target);
                    }
                    waiter.resumeWith(target);
                } catch (IOException | RuntimeException e) {
                    waiter.resumeWith(ResultKt.createFailure(e));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                waiter.resumeWith(ResultKt.createFailure(e));
            }
        });
        return waiter.getResult();
    }
}
