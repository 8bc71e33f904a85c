/*
 * Queues gift animations and plays them one at a time inside a weakly held container. It picks an
 * SVGA view, or a VAP view when the source ends in .mp4 once the query and fragment are removed.
 * playGift posts an enqueue task to the main thread, and playNext pops pendingPlays. resetItem or
 * onPlaybackFailed tear the finished item down and call playNext again, which keeps the chain
 * going. An epoch counter, raised by stopPlayback, marks queued items and makes stale callbacks do
 * nothing. Separately, drainLoadQueue starts fetches for sources from three priority queues while
 * activeCount is below two.
 */
package gift;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import anim.AnimListener;
import app.bridge.PlaybackResultCallback;
import datastore.FileStore;
import app.camera.GiftAssets;
import kotlin.Pair;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.SupervisorKt;
import tasks.PreloadSchedule;

public final class GiftManager {

    private static final String TAG = "GiftManager";

    /**
     * Coroutines here start on the main thread without redispatch when already on it. Because of
     * the SupervisorJob, a failing child does not cancel its siblings.
     */
    public final CoroutineScope playScope;

    /**
     * Runs preload fetches on the IO dispatcher.
     */
    public final CoroutineScope loadScope;

    /**
     * Decodes SVGA data; playNext calls it directly for sources that have an asset path.
     */
    public final com.opensource.svgaplayer.SVGAParser svgaParser;

    /**
     * drainLoadQueue queries it to skip stored sources, and onPlaybackFailed invalidates an entry
     * before deciding on a retry.
     */
    public final datastore.FileStore fileStore;

    public final Handler handler;

    public final Context appContext;

    /**
     * Queue of GiftItem consumed by playNext; retries after cache invalidation are pushed to the
     * front so they play before older entries.
     */
    public final ArrayDeque pendingPlays;

    /**
     * Held weakly; if the container has been collected, playNext drops the item it just popped and
     * stops.
     */
    public WeakReference containerRef;

    /**
     * Generation counter, raised only by stopPlayback. Items carrying an older value are ignored
     * by playNext, resetItem and onPlaybackFailed.
     */
    public int epoch;

    /**
     * Set when a player is started and cleared on reset, failure or stop; playNext does nothing
     * while it is true.
     */
    public boolean playing;

    /**
     * Compared by identity in resetItem and onPlaybackFailed, so a call for an item that is no
     * longer current has no effect.
     */
    public GiftItem currentItem;

    /**
     * Coroutine that loads a non-asset source for the current item; cancelled when replaced, and
     * nulled on reset and stop.
     */
    public Job playJob;

    /**
     * Created lazily by obtainSvgaView and reused while it stays in the same container.
     */
    public com.opensource.svgaplayer.SVGAImageView svgaView;

    /**
     * Created lazily by obtainVapView, with the same reuse rule as svgaView.
     */
    public com.tencent.qgame.animplayer.AnimView vapView;

    /**
     * Source strings awaiting preload, one deque per PlayPriority; drainLoadQueue polls them in
     * EVENT, VISIBLE, BACKGROUND order.
     */
    public final ArrayDeque backgroundQueue;

    public final ArrayDeque visibleQueue;

    public final ArrayDeque eventQueue;

    /**
     * Sources whose fetch has been launched; a failed add means one is already in flight, so no
     * second fetch starts.
     */
    public final LinkedHashSet loadingSources;

    /**
     * Count of launched preload fetches, checked against the limit of two in drainLoadQueue.
     */
    public int activeCount;

    /**
     * When false, drainLoadQueue takes only event sources and leaves the visible and background
     * queues untouched.
     */
    public boolean visible;
    public GiftManager(Context context) {
        super();
        this.appContext = context.getApplicationContext();
        // Main-looper handler, so the posts from playGift and schedulePreload run on the UI thread
        // whatever thread calls them.
        this.handler = new Handler(Looper.getMainLooper());

        CompletableJob playJobSupervisor = SupervisorKt.SupervisorJob(null);
        CoroutineDispatcher defaultDispatcher = Dispatchers.getDefault();
        this.playScope = CoroutineScopeKt.CoroutineScope(playJobSupervisor.plus(Dispatchers.getMain().getImmediate()));

        // Has its own SupervisorJob, separate from playScope. stopPlayback acts only on playScope.
        this.loadScope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()));
        this.svgaParser = new com.opensource.svgaplayer.SVGAParser(appContext);
        Context context2 = this.appContext;
        this.fileStore = new FileStore(context2, 25);
        this.pendingPlays = new ArrayDeque();
        this.backgroundQueue = new ArrayDeque();
        this.visibleQueue = new ArrayDeque();
        this.eventQueue = new ArrayDeque();
        this.loadingSources = new LinkedHashSet();
    }

    /**
     * Failure path for a playing item. It does nothing unless the item is still current in the
     * current epoch. Otherwise it tears down both views and may requeue one retry before moving
     * on.
     */
    public static final void onPlaybackFailed(GiftManager gm, GiftItem item, String reason) {
        int itemEpoch = item.epoch;
        int attempt = item.attempt;
        String source = item.source;
        if (itemEpoch != gm.epoch || gm.currentItem != item) {
            return;
        }
        gm.currentItem = null;
        gm.playing = false;
        gm.playJob = null;

        if (gm.svgaView != null) {
            gm.svgaView.stopAnimation(true);
        }
        if (gm.svgaView != null) {
            gm.svgaView.clear();
        }
        if (gm.svgaView != null) {
            int viewGone = View.GONE;
            gm.svgaView.setVisibility(viewGone);
        }
        if (gm.vapView != null) {
            gm.vapView.stopPlay();
        }
        if (gm.vapView != null) {
            int viewGone = View.GONE;
            gm.vapView.setVisibility(viewGone);
        }

        // A retry happens only when the cache entry was actually invalidated and this was the
        // first attempt. Example: attempt 0 fails and invalidate returns true, so a copy with
        // attempt 1 goes to the front. If that copy fails too, 1 < 1 is false and the source is
        // abandoned.
        boolean invalidated = gm.fileStore.invalidate(source);
        if (invalidated && attempt < 1) {
            int nextAttempt = attempt + 1;
            int loops = item.loops;
            boolean centerCrop = item.centerCrop;
            // The retry keeps the original epoch, so a stopPlayback before it runs makes playNext
            // discard it.
            int epochCopy = item.epoch;
            GiftItem retry = new GiftItem(source, loops, centerCrop, epochCopy, nextAttempt);
            gm.pendingPlays.addFirst(retry);
            Log.w(TAG, "gift cache invalidated — retrying reason=" + reason + " attempt=" + nextAttempt + " source=" + source);
        } else {
            Log.e(TAG, "gift playback abandoned reason=" + reason + " invalidated=" + invalidated + " attempt=" + attempt + " source=" + source);
        }

        // playing is false by now, so this starts the retry or the next queued item.
        gm.playNext();
    }

    /**
     * With center-crop the view fills the container; otherwise it is centered at 90% of the width
     * and 65% of the height.
     */
    public final void applyLayoutParams(View view, ViewGroup container, boolean centerCrop) {
        android.widget.FrameLayout.LayoutParams lp;
        if (centerCrop) {
            lp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        } else {
            // A zero size means the container has not been measured yet, so display metrics are
            // used instead. Example: a 1080x1920 container gives 972x1248.
            int containerW = container.getWidth();
            Integer wArg = containerW > 0 ? containerW : null;
            Context ctx = this.appContext;
            int widthVal = wArg != null ? wArg.intValue() : ctx.getResources().getDisplayMetrics().widthPixels;
            int containerH = container.getHeight();
            Integer hArg = containerH > 0 ? containerH : null;
            int heightVal = hArg != null ? hArg.intValue() : ctx.getResources().getDisplayMetrics().heightPixels;
            float scale = 0.9f;
            float hScale = 0.65f;
            int w = (int) (widthVal * scale);
            // Keeps both sides at least one pixel even when the base size is tiny.
            if (w < 1) w = 1;
            int h = (int) (heightVal * hScale);
            if (h < 1) h = 1;
            lp = new android.widget.FrameLayout.LayoutParams(w, h, Gravity.CENTER);
        }
        view.setLayoutParams(lp);
    }

    /**
     * Reuses the VAP view while it sits in this container. Otherwise the old one is stopped and
     * detached, and a new one is added filling the container and hidden (View.GONE).
     */
    public final com.tencent.qgame.animplayer.AnimView obtainVapView(ViewGroup container) {
        com.tencent.qgame.animplayer.AnimView current = this.vapView;
        if (current != null && current.getParent() == container) {
            return current;
        }
        if (current != null) {
            com.tencent.qgame.animplayer.AnimView curView = current;
            curView.stopPlay();
            android.view.ViewParent parent = current.getParent();
            ViewGroup parentGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (parentGroup != null) {
                View childView = curView;
                parentGroup.removeView(childView);
            }
        }
        Context ctx = container.getContext();
        com.tencent.qgame.animplayer.AnimView fresh = new com.tencent.qgame.animplayer.AnimView(ctx);
        fresh.setVisibility(View.GONE);
        fresh.setScaleType(com.tencent.qgame.animplayer.util.ScaleType.FIT_CENTER);
        // The loop count and visibility here are only defaults; playNext sets both for each item
        // before playing.
        fresh.setLoop(1);
        fresh.setMute(false);
        fresh.enableVersion1(true);
        fresh.setVideoMode(1);
        android.view.ViewGroup.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(fresh, lp);
        this.vapView = fresh;
        return fresh;
    }

    /**
     * Reuses the SVGA view while its parent is this container. Otherwise the old view is removed
     * from its parent and a new one is added, hidden and filling the container, set to clear its
     * frames after stopping.
     */
    public final com.opensource.svgaplayer.SVGAImageView obtainSvgaView(ViewGroup container) {
        com.opensource.svgaplayer.SVGAImageView current = this.svgaView;
        if (current != null && current.getParent() == container) {
            return current;
        }
        if (current != null) {
            com.opensource.svgaplayer.SVGAImageView curView = current;
            android.view.ViewParent parent = curView.getParent();
            ViewGroup parentGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (parentGroup != null) {
                View childView = curView;
                parentGroup.removeView(childView);
            }
        }
        Context ctx = container.getContext();
        com.opensource.svgaplayer.SVGAImageView fresh = new com.opensource.svgaplayer.SVGAImageView(ctx);
        fresh.setLoops(1);
        fresh.setClearsAfterStop(true);
        fresh.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        fresh.setVisibility(View.GONE);
        android.view.ViewGroup.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(fresh, lp);
        this.svgaView = fresh;
        return fresh;
    }

    /**
     * Normal end or local error path. It applies the same guard and teardown as onPlaybackFailed
     * but leaves the cache alone and never retries, then playNext starts the next item.
     */
    public final void resetItem(GiftItem item) {
        if (item.epoch != this.epoch || this.currentItem != item) {
            return;
        }
        this.currentItem = null;
        this.playing = false;
        this.playJob = null;
        if (this.svgaView != null) {
            this.svgaView.stopAnimation(true);
        }
        if (this.svgaView != null) {
            this.svgaView.clear();
        }
        if (this.svgaView != null) {
            int viewGone = View.GONE;
            this.svgaView.setVisibility(viewGone);
        }
        if (this.vapView != null) {
            this.vapView.stopPlay();
        }
        if (this.vapView != null) {
            int viewGone = View.GONE;
            this.vapView.setVisibility(viewGone);
        }
        this.playNext();
    }

    /**
     * If the trimmed source is blank, false is reported at once on the caller's
     * thread. Otherwise the work is posted to the main thread together with the epoch taken now.
     */
    public final void playGift(String source, int loops, boolean centerCrop, PlaybackResultCallback callback) {
        String trimmed = StringsKt.trim((CharSequence) source).toString();
        if (StringsKt.isBlank(trimmed)) {
            callback.invoke(false);
            return;
        }

        // Clamps the loop count to 1..520; for example 0 becomes 1 and 1000 becomes 520.
        int targetLoops = RangesKt.coerceIn(loops, 1, 520);
        // Read before posting, so a stopPlayback that runs before the task leaves the task holding
        // an older epoch than the manager's.
        int epochSnapshot = this.epoch;
        EnqueuePlayTask task = new EnqueuePlayTask(epochSnapshot, this, trimmed, callback, targetLoops, centerCrop);
        this.handler.post(task);
    }

    /**
     * Empty lists are ignored; otherwise the list and priority are handed to a task posted to the
     * main thread.
     */
    public final void schedulePreload(ArrayList sources, PlayPriority priority) {
        if (sources.isEmpty()) {
            return;
        }
        PreloadSchedule task = new PreloadSchedule(sources, this, priority, 19);
        handler.post(task);
    }

    public final void playNext() {
        // Only one item plays at a time; each completion path clears playing and calls back here.
        if (playing) return;

        GiftItem item = (GiftItem) this.pendingPlays.pollFirst();
        if (item == null) return;

        int loops = item.loops;
        boolean centerCrop = item.centerCrop;
        String source = item.source;
        // Items from before the last stopPlayback are discarded. The recursion pops one per call
        // until it reaches a current item or an empty queue.
        if (item.epoch != this.epoch) {
            playNext(); // Stale — drain the rest.
            return;
        }

        ViewGroup container = this.containerRef != null ? (ViewGroup) this.containerRef.get() : null;
        // The popped item is not put back, and playing stays false.
        if (container == null) {
            Log.w(TAG, "play skipped — no container source=" + source);
            this.currentItem = null;
            return;
        }

        // Set before the player starts so the reset and failure paths can match against it.
        this.currentItem = item;
        int viewVisible = View.VISIBLE;
        // Strip query and fragment, then pick the player by file extension.
        String withoutQuery = StringsKt.substringBefore(source, '?', source);
        // Example: "gifts/a.MP4?v=2#x" is cut to "gifts/a.MP4", which ends in .mp4 once
        // lowercased, so VAP is used; "gifts/b.svga" falls to SVGA.
        PlayerKind kind = StringsKt.endsWith(StringsKt.substringBefore(withoutQuery, '#', withoutQuery).toLowerCase(Locale.ROOT), ".mp4", false) ? PlayerKind.VAP : PlayerKind.SVGA;

        // Case 0 drives the SVGA view and case 1 the VAP view, so this relies on the declaration
        // order of PlayerKind.
        switch (kind.ordinal()) {
            case 0: {
                String itemSource = item.source;
                int itemEpoch = item.epoch;

                // Stops and hides the VAP player so only the SVGA view is shown.
                if (this.vapView != null) {
                    this.vapView.stopPlay();
                }
                if (this.vapView != null) {
                    int viewGone = View.GONE;
                    this.vapView.setVisibility(viewGone);
                }

                com.opensource.svgaplayer.SVGAImageView view = obtainSvgaView(container);
                // A fresh callback is attached for each play, carrying this item and this view.
                view.setCallback(new SvgaCallback(this, item, view));
                this.applyLayoutParams(view, container, centerCrop);
                view.setScaleType(centerCrop ? android.widget.ImageView.ScaleType.CENTER_CROP : android.widget.ImageView.ScaleType.FIT_CENTER);
                // Set before decoding starts; the parse result arrives later through
                // parseCallback.
                this.playing = true;
                view.setLoops(loops);
                view.setVisibility(viewVisible);

                SvgaParseCallback parseCallback = new SvgaParseCallback(this, view, itemEpoch, item, itemSource);

                // A non-null asset path is decoded from the app's assets right here; otherwise the
                // source is loaded in a playScope coroutine.
                String assetPath = GiftAssets.assetPath(itemSource);
                if (assetPath != null) {
                    try {
                        this.svgaParser.decodeFromAssets(assetPath, parseCallback);
                    } catch (Throwable t) {
                        Log.e(TAG, "svga asset play failed source=" + itemSource, t);
                        // A synchronous throw ends the item here and moves on to the next one.
                        resetItem(item);
                    }
                } else {
                    // Only one playJob is kept. The earlier one is cancelled before it is
                    // replaced.
                    if (this.playJob != null) {
                        this.playJob.cancel((CancellationException) null);
                    }
                    this.playJob = BuildersKt.launch(this.playScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SvgaPlayTask(this, itemSource, view, itemEpoch, item, parseCallback, null));
                }
                return;
            }
            case 1: {
                int itemEpoch = item.epoch;

                // Mirrors the SVGA branch: the SVGA view is stopped, cleared and hidden first.
                if (this.svgaView != null) {
                    this.svgaView.stopAnimation(true);
                }
                if (this.svgaView != null) {
                    this.svgaView.clear();
                }
                if (this.svgaView != null) {
                    int viewGone = View.GONE;
                    this.svgaView.setVisibility(viewGone);
                }

                com.tencent.qgame.animplayer.AnimView view = this.obtainVapView(container);
                view.setAnimListener(new AnimListener(this, item, view, 29));
                this.applyLayoutParams(view, container, centerCrop);
                view.setScaleType(centerCrop ? com.tencent.qgame.animplayer.util.ScaleType.CENTER_CROP : com.tencent.qgame.animplayer.util.ScaleType.FIT_CENTER);
                this.playing = true;
                view.setLoop(loops);
                view.setVisibility(viewVisible);

                String assetPath = GiftAssets.assetPath(source);
                if (assetPath != null) {
                    // The epoch is checked again just before starting; on a mismatch the view is
                    // hidden and playing cleared, and playNext is not called.
                    if (itemEpoch != this.epoch) {
                        this.playing = false;
                        int viewGone = View.GONE;
                        view.setVisibility(viewGone);
                        return;
                    }
                    try {
                        AssetManager assets = this.appContext.getAssets();
                        // Asset playback starts synchronously; a throw is handled the same way as
                        // on the SVGA asset path.
                        view.startPlay(assets, assetPath);
                        Log.i(TAG, "playing vap asset=" + assetPath + " loops=" + loops);
                    } catch (Throwable t) {
                        Log.e(TAG, "vap asset play failed source=" + source, t);
                        resetItem(item);
                    }
                } else {
                    // Same single-job rule as the SVGA branch.
                    if (this.playJob != null) {
                        this.playJob.cancel((CancellationException) null);
                    }
                    this.playJob = BuildersKt.launch(this.playScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new VapPlayTask(this, source, view, itemEpoch, item, null));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Starts preload fetches until two are active or nothing is eligible. Event sources always
     * come first, visible sources only while visible is true, and background sources only while
     * visible and with no fetch active.
     */
    public final void drainLoadQueue() {
        while (this.activeCount < 2) {
            Pair next = null;
            String sEvent = (String) this.eventQueue.pollFirst();
            if (sEvent != null) {
                PlayPriority pEvent = PlayPriority.EVENT;
                next = new Pair(sEvent, pEvent);
            } else if (this.visible) {
                String sVisible = (String) this.visibleQueue.pollFirst();
                if (sVisible != null) {
                    PlayPriority pVisible = PlayPriority.VISIBLE;
                    next = new Pair(sVisible, pVisible);
                } else if (this.activeCount < 1) {
                    String sBg = (String) this.backgroundQueue.pollFirst();
                    if (sBg != null) {
                        PlayPriority pBg = PlayPriority.BACKGROUND;
                        next = new Pair(sBg, pBg);
                    }
                }
            }
            if (next == null) {
                return;
            }

            String source = (String) next.getFirst();
            PlayPriority priority = (PlayPriority) next.getSecond();
            // Cached and already-loading sources are skipped without being counted, so the loop
            // goes on to the next queued source.
            if (!this.fileStore.isCached(source)) {
                if (this.loadingSources.add(source)) {
                    // Counted before launch so the loop's limit sees it at once.
                    this.activeCount++;
                    PreloadFetchTask task = new PreloadFetchTask(this, source, priority, null);
                    BuildersKt.launch(this.loadScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, task);
                }
            }
        }
    }

    /**
     * Raising the epoch makes queued items stale, and makes resetItem and onPlaybackFailed ignore
     * any item from before this call.
     */
    public final void stopPlayback() {
        this.epoch++;

        if (this.playJob != null) {
            this.playJob.cancel((CancellationException) null);
        }
        this.playJob = null;

        // Cancels every remaining child of playScope, not only playJob, while the scope itself
        // stays usable for later plays.
        JobKt.cancelChildren(this.playScope.getCoroutineContext(), (CancellationException) null);

        // Only the play queue is cleared; the preload queues keep their entries.
        this.pendingPlays.clear();
        this.playing = false;
        this.currentItem = null;

        if (this.svgaView != null) {
            this.svgaView.stopAnimation(true);
        }
        if (this.svgaView != null) {
            this.svgaView.clear();
        }
        if (this.svgaView != null) {
            int viewGone = View.GONE;
            this.svgaView.setVisibility(viewGone);
        }

        if (this.vapView != null) {
            this.vapView.stopPlay();
        }
        if (this.vapView != null) {
            int viewGone = View.GONE;
            this.vapView.setVisibility(viewGone);
        }

        Log.i(TAG, "playback stopped — queue cleared epoch=" + this.epoch);
    }

}
