package tasks;

import androidx.fragment.app.Fragment;

import com.zb.live.sdk.R;
import com.zb.live.web.LiveGestureFrameLayout;

import gift.GiftManager;

/**
 * Kind 3 is posted on GiftManager.handler when the room video starts or is lost: it sets visible,
 * which lets visible and background preloads run, and drains the load queue. Kind 4 is posted on
 * the container's view for live_setHorizontalGestureLock: a locked page keeps horizontal drags.
 */
public final class FlagRunnable implements Runnable {
    public final GiftManager manager;
    public final Fragment fragment;
    public final boolean flag;

    public FlagRunnable(GiftManager manager, boolean flag, int kind) {
        this.manager = manager;
        this.fragment = null;
        this.flag = flag;
    }

    public FlagRunnable(Fragment fragment, boolean flag, int kind) {
        this.manager = null;
        this.fragment = fragment;
        this.flag = flag;
    }

    @Override
    public final void run() {
        if (this.fragment != null) {
            LiveGestureFrameLayout root = this.fragment.requireView().findViewById(R.id.live_gesture_root);
            if (root != null) {
                root.setSdkOwnsHorizontalGesture(!this.flag);
            }
            return;
        }
        this.manager.visible = this.flag;
        this.manager.drainLoadQueue();
    }
}
