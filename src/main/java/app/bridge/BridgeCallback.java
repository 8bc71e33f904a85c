/*
 * Turns two-argument callbacks into bridge results, with kind choosing one of four behaviours. The
 * four are: reporting a picked chat image back through a ResultCallback, forwarding private chat
 * stream events as "chat_event" emissions, moving a LiveContainerFragment onto a new room, and
 * running a page request on the UI thread. What owner and extra mean depends on kind, and each
 * branch casts its two arguments to the types it expects, so a caller must pair kind with matching
 * objects. Image results with a usable path are finished later by ChatImagePreview; every other
 * branch does its work before returning Unit.
 */
package app.bridge;

import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.zb.live.sdk.LiveContainerFragment;

import org.json.JSONException;
import org.json.JSONObject;

import callback.ResultCallback;
import app.live.coord.RoomSession;
import app.live.feed.FeedController;
import app.live.feed.FeedTask;
import app.live.feed.RoomInfo;
import app.task.PageTask;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class BridgeCallback extends Lambda implements Function2 {
    public final int kind;
    public final Object owner;
    public final Object extra;

    /**
     * Fixes kind 1, so invoke treats its arguments as an event type and its JSON text and tags
     * them with this streamId.
     */
    public BridgeCallback(BridgeDispatcher bridgeDispatcher, String streamId) {
        super(2);
        this.kind = 1;
        this.owner = bridgeDispatcher;
        this.extra = streamId;
    }

    /**
     * The argument order here is extra, kind, owner.
     */
    public BridgeCallback(Object extra, int kind, Object owner) {
        super(2);
        this.kind = kind;
        this.extra = extra;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.kind) {
            case 0: {
                String path = (String) first;
                String error = (String) second;
                ResultCallback callback = (ResultCallback) this.extra;
                // The exact "permission_denied" text is checked before the generic error branch,
                // so it gets its own code 40001 instead of 500 with the raw error text.
                if (Intrinsics.areEqual(error, "permission_denied")) {
                    callback.complete(40001, "permission denied", null);
                } else if (error != null && !StringsKt.isBlank(error)) {
                    callback.complete(500, error, null);
                } else if (path != null && !StringsKt.isBlank(path)) {
                    // 预览图在协程中生成，完成后再回调
                    BuildersKt.launch(AppContainer.scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new ChatImagePreview(path, callback, null));
                } else {
                    // With neither an error nor a path the call still succeeds, returning path,
                    // url and preview all as empty strings.
                    JSONObject empty;
                    try {
                        empty = new JSONObject().put("path", "").put("url", "").put("preview", "");
                    } catch (JSONException e) {
                        throw rethrow(e);
                    }
                    callback.complete(0, "success", empty);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                String event = (String) first;
                String data = (String) second;
                Pair[] pairs = new Pair[3];
                pairs[0] = new Pair("streamId", this.extra);
                pairs[1] = new Pair("type", event);
                pairs[2] = new Pair("json", data);
                AppContainer.emitEvent("chat_event", MapsKt.mapOf(pairs));
                return Unit.INSTANCE;
            }
            case 2: {
                RoomInfo room = (RoomInfo) first;
                RoomSession roomSession = (RoomSession) second;
                // Here extra is the fragment and owner the feed controller; the video layer and
                // pager are set up before any page is opened or updated.
                LiveContainerFragment fragment = (LiveContainerFragment) this.extra;
                fragment.ensureRoomVideoLayer();
                FeedController feedController = (FeedController) this.owner;
                feedController.showPager();
                feedController.postToPager(new FeedTask(feedController, room, 1));
                WebView webView = fragment.webView;
                String url = webView.getUrl();
                // A null URL becomes empty, which matches neither page name and so falls through
                // to openRoomPage.
                if (url == null) {
                    url = "";
                }
                if (StringsKt.contains(url, "index.html", false)) {
                    fragment.openRoomPage(room, roomSession);
                    return Unit.INSTANCE;
                }
                // Only a page already on room.html gets the room payload injected in place;
                // index.html and any other URL load the room page.
                if (StringsKt.contains(url, "room.html", false)) {
                    fragment.reinjectRoomPayload(room, roomSession);
                    return Unit.INSTANCE;
                }
                fragment.openRoomPage(room, roomSession);
                return Unit.INSTANCE;
            }
            default: {
                String page = (String) first;
                Function1 ready = (Function1) second;
                // In this branch extra is the activity and owner the fragment; PageTask with code
                // 22 is run through runOnUiThread, so the page name and ready callback are handled
                // on the UI thread.
                Activity activity = (FragmentActivity) this.extra;
                activity.runOnUiThread(new PageTask((LiveContainerFragment) this.owner, ready, page, 22));
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Throws the given throwable unchecked, so a JSONException leaves invoke unwrapped; the
     * RuntimeException return type only lets callers write throw rethrow(e) so the compiler sees
     * the branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
