/*
 * Drives a two-step coroutine: label 0 starts the fetch, and on resume label 1 takes the fetched
 * File from the result. The epoch and current-item check runs after the fetch, so a stop or a
 * newer item during the download leaves the file unplayed. Decoding goes to svgaParser, which
 * reports to the parse callback.
 */
package gift;

import com.opensource.svgaplayer.SVGAImageView;

import java.io.File;
import java.io.FileInputStream;

import datastore.FileStore;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine body of an SVGA play from the network, on playScope: fetches the file through
 * fileStore, then, if the item is still the current one of this epoch, decodes it into the parse
 * callback. A failed fetch or open goes to onPlaybackFailed.
 */
public final class SvgaPlayTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final GiftManager manager;
    public final String source;
    public final SVGAImageView view;
    public final int epoch;
    public final GiftItem item;
    public final SvgaParseCallback parseCallback;
    public int label;

    public SvgaPlayTask(GiftManager manager, String source, SVGAImageView view, int epoch, GiftItem item, SvgaParseCallback parseCallback, Continuation completion) {
        super(2, completion);
        this.manager = manager;
        this.source = source;
        this.view = view;
        this.epoch = epoch;
        this.item = item;
        this.parseCallback = parseCallback;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new SvgaPlayTask(this.manager, this.source, this.view, this.epoch, this.item, this.parseCallback, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SvgaPlayTask) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        try {
            ResultKt.throwOnFailure(result);
            if (this.label == 0) {
                this.label = 1;
                // fetch returns either the File at once or the suspended marker; in the second
                // case the resume passes the File back in as result.
                result = FileStore.fetch(this.manager.fileStore, this.source, this);
                if (result == suspended) {
                    return suspended;
                }
            }
            // Example: a task made in epoch 3 that resumes after the manager's epoch has become 4
            // returns here without decoding or reporting a failure.
            if (this.epoch != this.manager.epoch || this.manager.currentItem != this.item) {
                return Unit.INSTANCE;
            }
            this.manager.svgaParser.decodeFromInputStream(new FileInputStream((File) result), this.source, this.parseCallback, true);
        } catch (Exception e) {
            GiftManager.onPlaybackFailed(this.manager, this.item, "svga load failed " + e);
        }
        return Unit.INSTANCE;
    }
}
