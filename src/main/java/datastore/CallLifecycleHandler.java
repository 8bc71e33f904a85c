package datastore;

import E6.F0_2;
import E6.n0_2;
import E6.v0_2;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.onevone.OnevoneCallActivity;
import com.zb.live.web.LiveBridge;

import bridge.ActionCallback;
import call.CallHeartbeat;
import call.CallSession;
import callback.ResultCallback;
import mini.LiveMiniWindow;
import slots.SlotHolder;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

import org.json.JSONObject;

/**
 * One-argument callback picked by index. Both target and extra hold different types in each case.
 */
public final class CallLifecycleHandler extends u6.j implements t6.l_2 {
    public final int index;
    public final Object target;
    public final Object extra;

    public CallLifecycleHandler(Object target, int index, Object extra) {
        super(1);
        this.index = index;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final Object invoke(Object p0) {
        switch (this.index) {
            case 0: {
                f6.k_2 unit = f6.k_2.a;
                Throwable finishedException = (Throwable) p0;
                ((CallUiHandler) this.target).invoke(finishedException);
                G6.c_2 channel = (G6.c_2) ((DataStoreEngine) this.extra).channel;
                // The channel is closed with the same cause before the drain loop begins.
                channel.f(finishedException, false);
                f6.k_2 drained;
                // Fail every update that is still queued in the channel.
                do {
                    channel.getClass();
                    Object result = G6.j.a_3;
                    AtomicLongFieldUpdater receivers = G6.c_2.c;
                    long receiversCounter = receivers.get(channel);
                    AtomicLongFieldUpdater senders = G6.c_2.b;
                    long sendersCounter = senders.get(channel);
                    if (channel.r(sendersCounter, true)) {
                        Throwable closeCause = channel.m();
                        result = new G6.h_2(closeCause);
                    } else if (receiversCounter < (sendersCounter & 0xfffffffffffffffL)) {
                        J6.u_2 token = G6.e_2.k;
                        G6.k_2 segment = (G6.k_2) G6.c_2.g.get(channel);
                        while (true) {
                            if (channel.r(senders.get(channel), true)) {
                                Throwable closeCause = channel.m();
                                result = new G6.h_2(closeCause);
                                break;
                            }
                            // Claims the next index, then splits it into segment and cell. For
                            // example, a size of 32 turns index 70 into segment 2, cell 6.
                            long andIncrement = receivers.getAndIncrement(channel);
                            long segmentSize = G6.e_2.b;
                            long segmentId = andIncrement / segmentSize;
                            int cellIndex = (int) (andIncrement % segmentSize);
                            if (segment.c != segmentId) {
                                G6.k_2 found = channel.l(segmentId, segment);
                                // No segment exists for that id, so the loop claims a new index.
                                if (found == null) {
                                    continue;
                                }
                                segment = found;
                            }
                            Object cell = channel.A(segment, cellIndex, andIncrement, token);
                            if (cell == G6.e_2.m) {
                                F0_2 waiter = (Object) token instanceof F0_2 ? (F0_2) (Object) token : null;
                                if (waiter != null) {
                                    waiter.a(segment, cellIndex);
                                }
                                channel.C(andIncrement);
                                segment.i();
                                break;
                            }
                            if (cell != G6.e_2.o) {
                                if (cell == G6.e_2.n) {
                                    throw new IllegalStateException("unexpected");
                                }
                                // Any cell other than m, n or o is the element that was received.
                                segment.b();
                                result = cell;
                                break;
                            }
                            if (andIncrement < channel.p()) {
                                segment.b();
                            }
                        }
                    }
                    drained = null;
                    // A G6.i result counts as nothing received and ends the drain.
                    if (result instanceof G6.i) {
                        result = null;
                    }
                    // Every received element is a DataStoreContext, and its writer is given the
                    // cause. The loop repeats until a pass receives nothing.
                    if (result != null) {
                        n0_2 writer = ((DataStoreContext) result).writer;
                        // With no cause the scope ended without an error, so a
                        // CancellationException is used instead.
                        Throwable cause = finishedException == null
                                ? new CancellationException("DataStore scope was cancelled before updateData could complete")
                                : finishedException;
                        writer.R(new E6.t_2(cause, false));
                        drained = unit;
                    }
                } while (drained != null);
                return unit;
            }
            case 1: {
                // Unboxing throws NullPointerException when p0 is null. False reports the room
                // entry as cancelled with code -1.
                if ((Boolean) p0) {
                    ((ActionCallback) this.target).invoke();
                }
                else {
                    ((ResultCallback) this.extra).onResult(-1, "room_entry_cancelled", null);
                }

                return f6.k_2.a;
            }
            case 2: {
                SlotHolder holder = (SlotHolder) this.target;
                v0_2 job = (v0_2) this.extra;
                // The slot is cleared only if it still holds this job, so a newer job stored in
                // the meantime is kept. This runs under the holder's lock.
                synchronized (holder) {
                    if ((v0_2) holder.slot == job) {
                        holder.slot = null;
                        if (E6.E_2.o((J6.d_2) holder.scope)) {
                            holder.cancelIfIdle();
                        }
                    }
                }
                return f6.k_2.a;
            }
            case 3: {
                t6.l_2 ready = (t6.l_2) p0;
                u6.i.f(ready, "ready");
                ((LiveContainerFragment) this.target).prepareSecondaryPresentation((String) this.extra, ready);
                return f6.k_2.a;
            }
            case 4: {
                t6.a onReady = (t6.a) p0;
                u6.i.f(onReady, "ready");
                ((LiveMiniWindow) this.target).frameWatcher.awaitFrame((View) this.extra, onReady);
                return f6.k_2.a;
            }
            default: {
                JSONObject state = (JSONObject) p0;
                u6.i.f(state, "state");

                OnevoneCallActivity callActivity = (OnevoneCallActivity) this.target;
                CallHeartbeat heartbeat = callActivity.heartbeat;
                // optString returns an empty string when phase is missing, so update never
                // receives null.
                String phase = state.optString("phase");
                u6.i.e(phase, "optString(...)");
                heartbeat.update(phase, state.optBoolean("ending"));
                View root = (FrameLayout) this.extra;
                View remoteView = callActivity.remoteView;
                // This branch always ends in a throw. The view is used only when it has been set.
                if (remoteView == null) {
                    u6.i.m("remote");
                    throw null;
                }
                View localView = callActivity.localView;
                if (localView == null) {
                    u6.i.m("local");
                    throw null;
                }
                u6.i.f(root, "root");
                boolean video = u6.i.a(state.optString("kind"), "video");
                // Video counts as active only in the active phase and only while not ending. In
                // every other case the local view is hidden and the remote view is transparent.
                boolean videoActive = video && u6.i.a(state.optString("phase"), "active") && !state.optBoolean("ending");
                // camera defaults to true, so a missing key still shows the local view.
                localView.setVisibility(videoActive && state.optBoolean("camera", true) ? View.VISIBLE : View.GONE);
                boolean peerCameraOff = videoActive && state.optBoolean("peerCameraOff");
                // Alpha 0 leaves the remote view in the layout but invisible.
                remoteView.setAlpha(videoActive && !peerCameraOff && state.optBoolean("peerPresent") ? 1.0F : 0.0F);
                // The background is black only when the peer's camera is off during active video.
                // Every other state uses the fixed dark colour.
                root.setBackgroundColor(peerCameraOff ? Color.BLACK : Color.rgb(5, 12, 25));
                CallSession session = callActivity.session;
                if (session == null) {
                    u6.i.m("session");
                    throw null;
                }
                if (session.isConnected()) {
                    // FLAG_KEEP_SCREEN_ON
                    callActivity.getWindow().clearFlags(128);
                }
                LiveBridge bridge = callActivity.bridge;
                if (bridge == null) {
                    u6.i.m("bridge");
                    throw null;
                }
                // The whole state object is sent to the bridge under "state", after the views have
                // been updated.
                bridge.emitEvent("call_state", g6.u_2.c(new f6.d_2("state", state)));

                return f6.k_2.a;
            }
        }
    }
}
