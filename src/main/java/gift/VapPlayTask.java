package gift;

import com.tencent.qgame.animplayer.AnimView;

import java.io.File;

import datastore.FileStore;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine body of a VAP play from the network, on playScope: fetches the file through fileStore,
 * then, if the item is still the current one of this epoch, plays it. A failed fetch goes to
 * onPlaybackFailed; the player reports its own end or failure to the AnimListener.
 */
public final class VapPlayTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final GiftManager manager;
    public final String source;
    public final AnimView view;
    public final int epoch;
    public final GiftItem item;
    public int label;

    public VapPlayTask(GiftManager manager, String source, AnimView view, int epoch, GiftItem item, Continuation completion) {
        super(2, completion);
        this.manager = manager;
        this.source = source;
        this.view = view;
        this.epoch = epoch;
        this.item = item;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new VapPlayTask(this.manager, this.source, this.view, this.epoch, this.item, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((VapPlayTask) create(scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        try {
            ResultKt.throwOnFailure(result);
            if (this.label == 0) {
                this.label = 1;
                result = FileStore.fetch(this.manager.fileStore, this.source, this);
                if (result == suspended) {
                    return suspended;
                }
            }
            if (this.epoch != this.manager.epoch || this.manager.currentItem != this.item) {
                return Unit.INSTANCE;
            }
            this.view.startPlay((File) result);
        } catch (Exception e) {
            GiftManager.onPlaybackFailed(this.manager, this.item, "vap load failed " + e);
        }
        return Unit.INSTANCE;
    }
}
