/*
 * Packs many small deferred steps into one zero-argument function, with kind choosing the step and
 * owner and extra supplying its objects. Kinds 0 and 1 return Boolean checks on the active room
 * and stored credentials, and kinds 2 to 6 drive the chat loop and chat room joins. Kinds 7 and 8
 * attach the live video overlay and texture to a LiveController, and kinds 9 and 10 act on the
 * live container. Any other kind delivers a frame event to an event source's target. Each branch
 * casts owner and extra to its own types, so a caller must pass the pair its kind expects.
 */
package app.bridge;

import android.graphics.Color;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.zb.live.sdk.LiveContainerFragment;

import io.agora.chat.ChatClient;

import app.chat.ChatFrame;
import app.chat.ChatJoinTask;
import app.chat.ChatLoop;
import app.chat.ChatRequest;
import app.chat.ChatSdk;
import app.connect.ChatConnector;
import app.frame.FrameEvent;
import app.net.DelegatingCallback;
import app.join.JoinRoomListener;
import app.live.container.LiveContainerRunnable;
import app.live.container.WindowSnapshotCover;
import app.live.feed.FeedController;
import rtc.LiveController;
import app.sink.EventTarget;
import app.source.EventSource;
import app.sync.ChatCredentials;
import app.sync.CredentialStore;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DeferredAction extends Lambda implements Function0, FeedRefreshCallback {

    public final int kind;
    public final Object owner;
    public final Object extra;

    /**
     * General constructor; the two further constructors fix kinds 6 and 4 and set owner and extra
     * for them.
     */
    public DeferredAction(Object owner, int kind, Object extra) {
        super(0);
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final Object invoke() {
        ViewGroup group = null;
        switch (this.kind) {
            case 0:
                return Intrinsics.areEqual(AppContainer.roomState().roomId, (String) this.extra);
            case 1: {
                CredentialStore store = ((RoomInfo) this.owner).config.credentials;
                ChatCredentials credentials = (ChatCredentials) this.extra;
                return store.matches(credentials.uid, credentials.appId, credentials.token, credentials.channel);
            }
            case 2: {
                ChatLoop loop = (ChatLoop) this.owner;
                long sequence = loop.sequence;
                // The sequence saturates instead of overflowing: at Long.MAX_VALUE it stays there,
                // otherwise it goes up by one, and only then is the frame dispatched.
                loop.sequence = sequence != Long.MAX_VALUE ? 1L + sequence : Long.MAX_VALUE;
                ChatLoop.dispatch(loop, (ChatFrame) this.extra);
                return Unit.INSTANCE;
            }
            case 3: {
                ChatLoop loop = (ChatLoop) this.owner;
                ChatRequest pending = loop.pendingRequest;
                ChatRequest request = (ChatRequest) this.extra;
                // Acts only if this same request is still pending; if another request replaced it
                // or the slot was already cleared, nothing happens. On a match the slot is cleared
                // first, then the request is finished with -2.
                if (Intrinsics.areEqual(pending, request)) {
                    loop.pendingRequest = null;
                    loop.finish(request, -2);
                }
                return Unit.INSTANCE;
            }
            case 4:
                // The wrapped action is skipped once the loop is closed.
                if (!((ChatLoop) this.owner).closed) {
                    ((Function0) this.extra).invoke();
                }
                return Unit.INSTANCE;
            case 5: {
                ChatConnector connector = (ChatConnector) this.owner;
                String roomId = (String) this.extra;
                connector.submit(new ChatJoinTask(roomId, connector.loop));
                return Unit.INSTANCE;
            }
            case 6: {
                JoinRoomListener listener = (JoinRoomListener) this.owner;
                try {
                    // Anything thrown synchronously by the join call is logged and reported to the
                    // listener as -1; other outcomes reach the listener through the
                    // DelegatingCallback.
                    ChatClient.getInstance().chatroomManager().joinChatRoom((String) this.extra, new DelegatingCallback(12, listener));
                } catch (Throwable e) {
                    ChatSdk.logError("joinChatRoom throw", e);
                    listener.onResult(-1);
                }
                return Unit.INSTANCE;
            }
            case 7: {
                LiveController controller = (LiveController) this.owner;
                ViewGroup container = (ViewGroup) this.extra;
                controller.container = container;
                View overlay = controller.overlay;
                // The overlay is created once as a transparent full-size FrameLayout and is reused
                // for later containers.
                if (overlay == null) {
                    FrameLayout layout = new FrameLayout(container.getContext());
                    layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    layout.setBackgroundColor(Color.TRANSPARENT);
                    controller.overlay = layout;
                } else {
                    // 先从旧父布局中移除，才能挂到新容器上
                    ViewParent parent = overlay.getParent();
                    if (parent instanceof ViewGroup) {
                        group = (ViewGroup) parent;
                    }
                    if (group != null) {
                        group.removeView(overlay);
                    }
                }
                // The container is emptied before the overlay is added, so it ends up holding only
                // the overlay.
                container.removeAllViews();
                container.addView(controller.overlay);
                return Unit.INSTANCE;
            }
            case 8: {
                TextureView texture = (TextureView) this.owner;
                if (texture != null) {
                    LiveController controller = (LiveController) this.extra;
                    controller.textureView = texture;
                    int uid = controller.remoteUid;
                    // Nothing is rebound until the controller has joined and knows a non-zero
                    // remote uid; otherwise only the texture reference is stored.
                    if (controller.joined && uid != 0) {
                        String logRoom = controller.roomId;
                        controller.log(new StringBuilder("RTC_REATTACH_FEED room=")
                                .append(logRoom == null ? "" : logRoom).append(' ')
                                .append(texture.getWidth()).append('x')
                                .append(texture.getHeight()).toString());
                        // With the engine, video and remote stream all ready, the texture is bound
                        // at once and a cached feed for the room is resumed when restore succeeds.
                        // Without a room id or a cached feed, the remote feed is set up fresh.
                        if (controller.engine != null && controller.videoReady && controller.remoteVisible) {
                            controller.bindTexture(texture);
                            controller.updateLayout();
                            String roomId = controller.roomId;
                            if (roomId != null) {
                                if (controller.feedCache.restore(roomId, texture, false)) {
                                    controller.resumeRemoteFeed(texture, uid);
                                } else {
                                    controller.setupRemoteFeed(texture, uid);
                                }
                            } else {
                                controller.setupRemoteFeed(texture, uid);
                            }
                        } else {
                            // Otherwise the controller is marked as waiting for a first frame and
                            // subscribes to the uid again; the first-frame listener is called
                            // right away only while the controller is active.
                            controller.awaitingFrame = true;
                            controller.frameRendered = false;
                            controller.subscribe(uid, true);
                            controller.updateLayout();
                            if (uid != 0 && controller.isActive()) {
                                Function1 listener = controller.firstFrameListener;
                                if (listener != null) {
                                    listener.invoke(uid);
                                }
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            case 9: {
                LiveContainerFragment fragment = (LiveContainerFragment) this.owner;
                View view = fragment.getView();
                // A fragment without a view gets nothing posted; otherwise the work runs later
                // from the view's message queue.
                if (view != null) {
                    FeedController feedController = (FeedController) this.extra;
                    view.post(new LiveContainerRunnable(fragment, feedController));
                }
                return Unit.INSTANCE;
            }
            case 10:
                ((WindowSnapshotCover) this.owner).showOnReady = true;
                ((Function0) this.extra).invoke();
                return Unit.INSTANCE;
            default:
                ((EventTarget) ((EventSource) this.owner).target).deliver((FrameEvent) this.extra);
                return Unit.INSTANCE;
        }
    }

    public DeferredAction(String roomId, ChatSdk chatSdk, JoinRoomListener listener) {
        super(0);
        this.kind = 6;
        this.extra = roomId;
        this.owner = listener;
    }

    public DeferredAction(ChatLoop loop, Function0 action) {
        super(0);
        this.kind = 4;
        this.owner = loop;
        this.extra = action;
    }
}
