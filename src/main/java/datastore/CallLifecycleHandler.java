/*
 * Implements one callback type whose behaviour is picked by the index fixed at construction, with
 * target and extra holding the captured objects that branch casts. Four branches handle small
 * jobs: a room-entry confirmation, clearing a finished coroutine job from its slot, and passing a
 * readiness callback on to a fragment or a window cover hook. The default branch takes a
 * call-state JSON object and applies it to the one-on-one call activity: heartbeat, local and
 * remote video views, background colour and the keep-screen-on flag. It then forwards the same
 * object to the web bridge.
 */
package datastore;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.onevone.OnevoneCallActivity;
import com.zb.live.web.LiveBridge;

import bridge.ActionCallback;
import call.Heartbeat;
import call.CallSession;
import callback.ResultCallback;
import app.live.container.WindowSnapshotCover;
import slots.SlotHolder;

import org.json.JSONObject;

import static kotlin.jvm.internal.Intrinsics.checkNotNullParameter;
import static kotlinx.coroutines.CoroutineScopeKt.isActive;

/**
 * Each instance is a one-argument function; target and extra must match the types the chosen
 * branch casts to, or invoke throws ClassCastException.
 */
public final class CallLifecycleHandler extends Lambda implements Function1 {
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
    public final Object invoke(Object arg) {
        // Only 1 to 4 have their own branches; 0 and any other value fall to the call-state
        // branch.
        switch (this.index) {
            case 1: {
                // Unboxing throws NullPointerException when arg is null. False reports the room
                // entry as cancelled with code -1.
                if ((Boolean) arg) {
                    ((ActionCallback) this.target).invoke();
                }
                else {
                    ((ResultCallback) this.extra).complete(-1, "room_entry_cancelled", null);
                }

                return Unit.INSTANCE;
            }
            case 2: {
                SlotHolder holder = (SlotHolder) this.target;
                Job job = (Job) this.extra;
                // Locking the holder makes the compare and clear one step, so a late completion of
                // an older job can never clear a newer job stored in the slot.
                synchronized (holder) {
                    if (holder.slot == job) {
                        holder.slot = null;
                        // cancelIfIdle runs only while the holder's scope is still active.
                        if (isActive((CoroutineScope) holder.scope)) {
                            holder.cancelIfIdle();
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            case 3: {
                Function1 ready = (Function1) arg;
                // A null readiness callback throws here before the fragment is touched.
                checkNotNullParameter(ready, "ready");
                ((LiveContainerFragment) this.target).prepareSecondaryPresentation((String) this.extra, ready);
                return Unit.INSTANCE;
            }
            case 4: {
                Function0 onReady = (Function0) arg;
                checkNotNullParameter(onReady, "ready");
                ((WindowSnapshotCover) this.target).windowFrameHook.invoke((View) this.extra, onReady);
                return Unit.INSTANCE;
            }
            default: {
                JSONObject state = (JSONObject) arg;
                checkNotNullParameter(state, "state");

                OnevoneCallActivity callActivity = (OnevoneCallActivity) this.target;
                Heartbeat heartbeat = callActivity.heartbeat;
                String phase = state.optString("phase");
                Intrinsics.checkNotNullExpressionValue(phase, "optString(...)");
                // The heartbeat gets the phase before the view checks below, so it is updated even
                // if a later property is not yet set.
                heartbeat.update(phase, state.optBoolean("ending"));
                View root = (FrameLayout) this.extra;
                View remoteView = callActivity.remoteView;
                // These properties are set later by the activity; reaching this branch before they
                // are assigned throws UninitializedPropertyAccessException.
                if (remoteView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("remote");
                    throw null;
                }
                View localView = callActivity.localView;
                if (localView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("local");
                    throw null;
                }
                checkNotNullParameter(root, "root");
                boolean video = Intrinsics.areEqual(state.optString("kind"), "video");
                // Example: kind "video", phase "active", ending false gives videoActive true; with
                // "camera" absent it defaults to true, so the local view shows. Any "audio" state
                // hides it.
                boolean videoActive = video && Intrinsics.areEqual(state.optString("phase"), "active") && !state.optBoolean("ending");
                localView.setVisibility(videoActive && state.optBoolean("camera", true) ? View.VISIBLE : View.GONE);
                boolean peerCameraOff = videoActive && state.optBoolean("peerCameraOff");
                // The remote view is fully opaque only when video is active, the peer is present
                // and its camera is on; otherwise it is made transparent rather than hidden.
                remoteView.setAlpha(videoActive && !peerCameraOff && state.optBoolean("peerPresent") ? 1.0F : 0.0F);
                // Black marks a peer camera that is off during active video; every other state
                // gets the dark blue rgb(5, 12, 25).
                root.setBackgroundColor(peerCameraOff ? Color.BLACK : Color.rgb(5, 12, 25));
                CallSession session = callActivity.session;
                if (session == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                if (session.ended) {
                    // FLAG_KEEP_SCREEN_ON
                    // It stays on while the call runs (a locked screen hangs up), until the call ends.
                    callActivity.getWindow().clearFlags(128);
                }
                LiveBridge bridge = callActivity.bridge;
                if (bridge == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("bridge");
                    throw null;
                }
                // The web side receives the unchanged state object under the key "state" only
                // after the native views have been updated.
                bridge.emitEvent("call_state", MapsKt.mapOf(new Pair("state", state)));

                return Unit.INSTANCE;
            }
        }
    }
}
