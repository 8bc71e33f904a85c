/*
 * Runs one of several one-argument callbacks chosen by index, each casting the single captured
 * target to what it needs. The branches complete a deferred with a client-domains response, open
 * the pay web page, apply a block to a window slot, read a string from a map, post a message to
 * the live controller, and launch a feed load on the IO dispatcher. The default branch marks the
 * call as connecting and builds the RTC callbacks, which bind the call activity's views to methods
 * of the CallSession passed in.
 */
package datastore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.TextureView;

import com.zb.live.sdk.PayH5Activity;
import com.zb.live.sdk.onevone.OnevoneCallActivity;

import adapters.RefreshRef;
import app.bridge.AppContainer;
import call.CallSession;
import feed.FeedLoader;
import rtc.LiveController;
import live.RtcCallbacks;
import app.net.ClientDomainsResponse;
import refs.FunctionRef;
import tracing.TraceRef;
import ui.WindowSlot;

import java.lang.ref.Reference;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * There is no case for 0 or 1, so those and any other unlisted index build RTC callbacks in the
 * default branch.
 */
public final class CallUiHandler extends Lambda implements Function1 {
    public final int index;
    public final Object target;

    public CallUiHandler(int index, Object target) {
        super(1);
        this.index = index;
        this.target = target;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.index) {
            case 2: {
                ClientDomainsResponse domains = (ClientDomainsResponse) arg;
                ((CompletableDeferred) this.target).complete(domains);
                return Unit.INSTANCE;
            }
            case 3: {
                String url = (String) arg;
                Reference activityRef = AppContainer.currentActivity;
                // The current activity is read through a reference that may be cleared, so the
                // target's application context serves as the fallback.
                Activity activity = activityRef != null ? (Activity) activityRef.get() : null;
                Context ctx;
                if (activity != null) {
                    ctx = activity;
                } else {
                    ctx = ((Context) this.target).getApplicationContext();
                }
                Intent intent = new Intent(ctx, PayH5Activity.class);
                intent.putExtra("extra_pay_url", url);
                if (!(ctx instanceof Activity)) {
                    // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                    // non-Activity context such as the application context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (activity == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                ctx.startActivity(intent);
                return Unit.INSTANCE;
            }
            case 4: {
                Function1 block = (Function1) arg;
                block.invoke((WindowSlot) this.target);
                return Unit.INSTANCE;
            }
            case 5: {
                String key = (String) arg;
                Map gifts = (Map) this.target;
                Object value = gifts.get(key);
                String string;
                if (value != null)
                    string = value.toString();
                else
                    string = null;
                // Missing keys and null values both yield an empty string, never null; for
                // example, a stored 5 returns "5".
                return string != null ? string : "";
            }
            case 6: {
                String message = (String) arg;
                LiveController controller = (LiveController) this.target;
                controller.post(message);
                return Unit.INSTANCE;
            }
            case 7: {
                String request = (String) arg;
                CoroutineScope scope = (CoroutineScope) this.target;
                // The returned Job lets the caller cancel the feed load, which runs on the IO
                // dispatcher and is scheduled at once.
                return BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new FeedLoader(request, null));
            }
            default: {
                CallSession session = (CallSession) arg;
                OnevoneCallActivity callActivity = (OnevoneCallActivity) this.target;
                // Connecting is reported with ending false before the RTC callbacks exist, so the
                // heartbeat shows progress while RTC setup runs.
                callActivity.heartbeat.update("connecting", false);
                LiveController controller = AppContainer.controller();
                TextureView remoteView = callActivity.remoteView;
                TextureView localView = callActivity.localView;
                // Each reference binds a CallSession method to the session argument, so RTC events
                // about connection, peer presence, refresh, failure, tracing and peer camera reach
                // that session; the first number is the method's parameter count, such as 2 for
                // traceRtc and 0 for refresh.
                return new RtcCallbacks(callActivity, controller, remoteView, localView,
                                new FunctionRef(1, session, CallSession.class, "connection",
                                                "connection(Z)V", 0, 0, 8),
                                new FunctionRef(1, session, CallSession.class, "peer",
                                                "peer(Z)V", 0, 0, 9),
                                new RefreshRef(0, session, CallSession.class, "refresh",
                                               "refresh()V", 0, 0, 5),
                                new FunctionRef(1, session, CallSession.class, "fail",
                                                "fail(Ljava/lang/String;)V", 0, 0, 10),
                                new TraceRef(2, session, CallSession.class, "traceRtc",
                                             "traceRtc(Ljava/lang/String;Ljava/util/Map;)V", 0, 0, 4),
                                new FunctionRef(1, session, CallSession.class, "peerCameraOff",
                                                "peerCameraOff(Z)V", 0, 0, 11));
            }
        }
    }
}
