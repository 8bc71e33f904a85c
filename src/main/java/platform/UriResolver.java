/*
 * Runs as a no-argument job that returns Unit. It copies the chosen Uris to files one at a time,
 * in order. The callback is reached only through a UiTask posted with runOnUiThread, carrying
 * either the path list or the exception.
 */
package platform;

import io.flutter.plugin.common.MethodChannel;

import android.net.Uri;

import com.example.flutter_demo.MainActivity;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

import app.dispatch.ChannelResult;

import tasks.UiTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Resolves the picked Uris to local file paths and posts the list back on the UI thread;
 * on failure deletes the files created so far and posts the error instead.
 */
public final class UriResolver implements Function0 {

    /**
     * Insertion order is kept, so take picks the earliest choices and no Uri repeats.
     */
    public final LinkedHashSet uris;
    public final int limit;
    public final MainActivity activity;
    public final MethodChannel.Result callback;

    public UriResolver(LinkedHashSet uris, int limit, MainActivity activity, ChannelResult callback) {
        this.uris = uris;
        this.limit = limit;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        LinkedHashSet uris = this.uris;
        int limit = this.limit;
        MainActivity activity = this.activity;
        MethodChannel.Result callback = this.callback;
        ArrayList paths = new ArrayList();
        try {
            // At most limit Uris are copied; the rest of the set is ignored.
            Iterator it = CollectionsKt.take(uris, limit).iterator();
            while (it.hasNext()) {
                paths.add(activity.copyUriToFile((Uri) it.next()));
            }
            activity.runOnUiThread(new UiTask(callback, 7, paths));
        } catch (Exception ex) {
            // paths holds only copies that completed, so only those files are deleted before the
            // error is posted.
            Iterator created = paths.iterator();
            while (created.hasNext()) {
                new File((String) created.next()).delete();
            }
            activity.runOnUiThread(new UiTask(callback, 8, ex));
        }
        return Unit.INSTANCE;
    }
}
