package app.live.container;

import android.view.View;

import com.zb.live.sdk.LiveContainerFragment;

import app.dispatch.TaskRunner;
import kotlin.jvm.functions.Function1;

/**
 * Hooks the container registers for the bridge, posted on its view: kind 0 the room entry events
 * (TaskRunner kind 8), kind 1 the page's paint signal.
 */
public final class ViewHostCallback implements RoomEntryCoordinator, PageRenderer {
    public final View view;
    public final LiveContainerFragment fragment;
    public final int kind;

    public ViewHostCallback(View view, LiveContainerFragment fragment, int kind) {
        this.view = view;
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onEvent(String action, String entryId, Function1 ready) {
        view.post(new TaskRunner(fragment, action, entryId, ready, 8));
    }

    @Override
    public void invoke(String page, boolean roomVisible) {
        view.post(() -> fragment.onSecondaryPageRendered(page, roomVisible));
    }
}
