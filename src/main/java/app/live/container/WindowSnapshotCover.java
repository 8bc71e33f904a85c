package app.live.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import java.util.LinkedHashSet;
import java.util.Set;

import app.bridge.DeferredAction;
import function.FunctionRef;
import gift.TimeoutRunnable;
import logging.AppLog;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Covers the host with a snapshot while its content changes, and removes the cover once a new
 * frame has been drawn or a timeout has passed.
 */
public final class WindowSnapshotCover {
    /**
     * One helper, shared by every instance, supplies both frame hooks.
     */
    public static final ViewDrawWaiter snapshotHelper = new ViewDrawWaiter();
    public final Function2 windowFrameHook;
    /**
     * 每次新切换请求先自增，回调先校验 generation，避免过期帧覆盖当前内容。
     */
    public int generation;

    /** Once set, content switches and frame callbacks are ignored. */
    public boolean closed;
    /** While set, content changes run at once without waiting for a frame. */
    public boolean animating;
    public final Function2 webFrameHook;

    /** Cover view drawn over the host during content switches. */
    public final SnapshotView cover;
    public final boolean hasWindow;

    /** Set when a content switch is not animated. */
    public boolean hideWhenReady;

    public boolean showOnReady;
    public final FrameLayout host;
    public Function0 pendingAction;
    /** Set while a content switch is in progress. */
    public boolean contentChanging;
    /** Timeouts posted by awaitFrame that have not run yet. */
    public final LinkedHashSet pendingTimeouts;

    public WindowSnapshotCover(FrameLayout host, Window windowNullable) {
        ViewDrawWaiter snapshotHelper = WindowSnapshotCover.snapshotHelper;
        // The hooks are references to the helper's afterWindowFrame and afterWebFrame methods.
        FunctionRef window = new FunctionRef(2, snapshotHelper, ViewDrawWaiter.class, "afterWindowFrame", "afterWindowFrame(Landroid/view/View;Lkotlin/jvm/functions/Function0;)V", 0, 0, 2);
        FunctionRef web = new FunctionRef(2, snapshotHelper, ViewDrawWaiter.class, "afterWebFrame", "afterWebFrame(Landroid/webkit/WebView;Lkotlin/jvm/functions/Function0;)V", 0, 0, 3);
        this.host = host;
        this.windowFrameHook = window;
        this.webFrameHook = web;
        this.hasWindow = windowNullable != null;

        Context context = host.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        SnapshotView imageView = new SnapshotView(context);
        // The default cover colour is opaque black (0xFF000000). With a window, a solid
        // ColorDrawable background colour is used instead; any other drawable keeps black.
        int color = Color.BLACK;
        if (this.hasWindow) {
            Drawable background = host.getBackground();
            ColorDrawable colorDrawable = background instanceof ColorDrawable ? (ColorDrawable) background : null;
            if (colorDrawable != null) {
                color = colorDrawable.getColor();
            }
        }
        imageView.setBackgroundColor(color);
        // A clickable cover consumes touches, so the content underneath gets none while the cover
        // is attached.
        imageView.setClickable(true);
        this.cover = imageView;
        this.pendingTimeouts = new LinkedHashSet();
        // The cover is added at construction, so the host starts covered.
        ensureCover();
    }

    /**
     * Runs changeContent behind the cover. Calls after closed are ignored. contentChanging is set
     * here, and nothing in this method clears it.
     */
    public final void changeContent(boolean animate, Function0 changeContent) {
        Intrinsics.checkNotNullParameter(changeContent, "changeContent");
        if (this.closed) {
            return;
        }
        this.contentChanging = true;
        // While animating, the change runs at once. No generation bump and no wait occurs, and
        // contentChanging stays set.
        if (this.animating) {
            changeContent.invoke();
            return;
        }
        this.hideWhenReady = !animate;
        this.showOnReady = false;

        // Incrementing first makes every earlier pending awaitFrame stale, so its action is
        // skipped in onTimeout.
        int requestGeneration = ++this.generation;
        this.ensureCover();

        // changeContent becomes the awaitFrame action. It runs at most once, after the cover is in
        // place and the frame callback or one-second timeout fires.
        awaitFrame(
                requestGeneration,
                new ReadyCallback(this, 0),
                new DeferredAction(this, 10, changeContent));
    }

    /**
     * Waits for the next web frame and then removes the cover, unless a content switch is
     * under way or the cover is not shown.
     */
    public final void refreshWebFrame(WebView webView) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        // The current generation is reused without incrementing, so a later changeContent cancels
        // this removal.
        if (!this.closed && !this.contentChanging && !this.animating && this.cover.getParent() != null) {
            this.awaitFrame(this.generation, new WebFrameReadyHandler(this, webView, 1), new SnapshotCoverRemover(this, 0));
        }
    }

    /**
     * put snapshot cover into the host for visual stability.
     * Safe to call repeatedly — re-adding the cover to the same parent is a no-op.
     */
    public final void ensureCover() {
        SnapshotView cover = this.cover;
        // An attached cover keeps its snapshot; only bringToFront runs.
        if (cover.getParent() == null) {
            if (this.hasWindow && !cover.getHasSnapshot()) {
                FrameLayout host = this.host;
                cover.getClass();
                Intrinsics.checkNotNullParameter(host, "source");
                // A host that is not laid out yet (zero width or height) gets no snapshot, but the
                // cover is still added with its background colour.
                if (host.getWidth() > 0 && host.getHeight() > 0) {
                    // Scale the snapshot down to at most about two million pixels.
                    double min = Math.min(1.0d, Math.sqrt(2000000.0d / ((double) host.getWidth() * host.getHeight())));
                    int width = (int) (host.getWidth() * min);
                    // The int cast truncates. Sizes are clamped to 1 because Bitmap.createBitmap
                    // throws for zero sizes.
                    if (width < 1) {
                        width = 1;
                    }
                    int height = (int) (host.getHeight() * min);
                    if (height < 1) {
                        height = 1;
                    }
                    try {
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
                        Canvas canvas = new Canvas(bitmap);
                        // The canvas is scaled by the same factor, so the whole host fits into the
                        // smaller bitmap.
                        canvas.scale((float) width / host.getWidth(), (float) height / host.getHeight());
                        host.draw(canvas);
                        cover.bitmap = bitmap;
                        cover.invalidate();
                    } catch (RuntimeException e) {
                        AppLog.warn("WindowSnapshotCover", "Snapshot unavailable: " + e.getMessage(), null);
                    } catch (OutOfMemoryError e2) {
                        AppLog.warn("WindowSnapshotCover", "Snapshot unavailable: low memory", null);
                    }
                }
            }
            // MATCH_PARENT in both directions, so the cover spans the host.
            host.addView(cover, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        // Runs on every call, so the cover stays above views the host gained since it was added.
        cover.bringToFront();
    }

    /**
     * Runs action once, after the frame callback or a one-second timeout, whichever comes first.
     */
    public final void awaitFrame(int generation, Function1 requestFrame, Function0 action) {
        // state is shared by the timeout and the frame path, so action runs at most once.
        // finalizer holds the timeout runnable so either path can cancel it.
        Ref.BooleanRef state = new Ref.BooleanRef();
        Ref.ObjectRef finalizer = new Ref.ObjectRef();
        TimeoutRunnable timeout = new TimeoutRunnable(generation, this, action, state, finalizer);
        // The holder is filled before posting, so onTimeout removes and cancels the same runnable
        // that was posted.
        finalizer.element = timeout;
        pendingTimeouts.add(timeout);
        this.host.postDelayed((Runnable) finalizer.element, 1000L);

        requestFrame.invoke(
                new PresentDelayedAction(generation, this, action, state, finalizer));
    }

    /**
     * Marks completion first, so any later call returns at once. The timeout is cancelled and
     * untracked even when closed or stale. action runs only if not closed and the generation is
     * still current.
     */
    public static final void onTimeout(int generation, WindowSnapshotCover owner, Function0 action, Ref.BooleanRef completed, Ref.ObjectRef timeout) {
        if (completed.element) {
            return;
        }
        completed.element = true;

        View host = owner.host;

        // Cancels the posted timeout when the frame path gets here first.
        host.removeCallbacks((Runnable) timeout.element);

        Set set = owner.pendingTimeouts;

        set.remove((Runnable) timeout.element);
        if (owner.closed) {
            return;
        }
        if (generation != owner.generation) {
            return;
        }
        action.invoke();
    }

}
