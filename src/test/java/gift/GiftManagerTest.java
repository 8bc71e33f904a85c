/*
 * Exercises the gift player and preloader against a mock server whose dispatcher counts hits per
 * path, records arrival order and tracks the peak number of requests in flight. The server serves
 * a short media body, or HTML for broken paths and for the first hit on flaky ones. Tests queue
 * plays or preloads, then run the main looper until the manager's fields show the expected state:
 * current item, pending queue, shown view and cached files. Play callbacks add their reply codes
 * to a list in order.
 */
package gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;


import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.bridge.PlaybackResultCallback;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import tasks.FlagRunnable;

@RunWith(RobolectricTestRunner.class)
public class GiftManagerTest {
    private static final byte[] SVGA = {'P', 'K', 3, 4, 1, 2};
    private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'};

    private final MockWebServer server = new MockWebServer();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final List<String> order = new ArrayList<>();
    private final AtomicInteger inFlight = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final List<Integer> replies = new ArrayList<>();
    private GiftManager gm;
    /** The gift layer: the manager holds it only weakly, as the container's view tree holds it. */
    private FrameLayout container;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                int hit = hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
                // The dispatcher runs on server threads, so appends to the plain list are locked.
                synchronized (order) {
                    order.add(path);
                }
                peak.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
                // Holding each response for 100 ms makes concurrent downloads overlap, so peak
                // shows how many run at once.
                Thread.sleep(100);
                inFlight.decrementAndGet();
                boolean broken = path.startsWith("/broken") || (path.startsWith("/flaky") && hit == 1);
                byte[] body = broken ? "<html>".getBytes() : path.contains(".mp4") ? MP4 : SVGA;
                return new MockResponse().setBody(new Buffer().write(body));
            }
        });
        server.start();
        gm = new GiftManager(RuntimeEnvironment.getApplication());
        // The test field keeps the container reachable, since a WeakReference alone would not.
        container = new FrameLayout(gm.appContext);
        gm.containerRef = new WeakReference<>(container);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void playsInTurnAndReplaysFromTheCache() {
        // The blank source is refused with 400 and the two valid ones get 0. a.svga plays first
        // while b.mp4 waits in pendingPlays.
        gm.playGift(" ", 1, true, reply());
        gm.playGift(url("/a.svga"), 1, true, reply());
        gm.playGift(url("/b.mp4?v=1"), 2, false, reply());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(400, 0, 0), replies);
        assertEquals(url("/a.svga"), gm.currentItem.source);
        assertEquals(1, gm.pendingPlays.size());

        waitFor(() -> gm.currentItem != null && gm.currentItem.source.equals(url("/b.mp4?v=1")));
        // The .mp4 source shows in the VAP view, with the SVGA view hidden.
        assertEquals(View.VISIBLE, gm.vapView.getVisibility());
        assertEquals(View.GONE, gm.svgaView.getVisibility());
        waitFor(() -> gm.currentItem == null);

        gm.playGift(url("/a.svga"), 1, true, reply());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, gm.svgaView.getVisibility());
        waitFor(() -> gm.currentItem == null);
        // Each URL was downloaded once, so the replay came from the cache. The query string is
        // part of the recorded path.
        assertEquals(1, hits.get("/a.svga").get());
        assertEquals(1, hits.get("/b.mp4?v=1").get());
    }

    @Test
    public void aCachedFileThatFailsIsFetchedOnceMoreThenGivenUp() {
        gm.playGift(url("/flaky.svga"), 1, true, reply());
        gm.playGift(url("/broken.svga"), 1, true, reply());
        // Waits for the second and last hit on broken.svga and for playback to end.
        waitFor(() -> hits.containsKey("/broken.svga") && hits.get("/broken.svga").get() == 2 && gm.currentItem == null);
        // flaky.svga failed on its first body and worked after the single refetch, so it stays
        // cached. broken.svga failed both times and is not kept.
        assertEquals(2, hits.get("/flaky.svga").get());
        assertTrue(gm.fileStore.isCached(url("/flaky.svga")));
        assertFalse(gm.fileStore.isCached(url("/broken.svga")));
        assertTrue(gm.pendingPlays.isEmpty());
    }

    @Test
    public void preloadsTwoAtOnceEventsFirstAndVisibleOnesOnlyWhileTheVideoShows() {
        gm.schedulePreload(list("/bg.svga"), PlayPriority.BACKGROUND);
        gm.schedulePreload(list("/v1.svga", "/v2.svga", "/v3.svga"), PlayPriority.VISIBLE);
        gm.schedulePreload(list("/e1.svga", "/e2.svga", "/e3.svga"), PlayPriority.EVENT);
        // Only the three EVENT URLs are fetched at first, while the VISIBLE and BACKGROUND ones
        // are held back.
        waitFor(() -> gm.fileStore.isCached(url("/e3.svga")) && gm.activeCount == 0);
        assertEquals(new HashSet<>(Arrays.asList("/e1.svga", "/e2.svga", "/e3.svga")), new HashSet<>(order));

        // After this task runs, the VISIBLE batch is fetched next and BACKGROUND comes last, at
        // order index 6.
        gm.handler.post(new FlagRunnable(gm, true, 3));
        waitFor(() -> gm.fileStore.isCached(url("/bg.svga")));
        assertEquals(new HashSet<>(Arrays.asList("/v1.svga", "/v2.svga", "/v3.svga")), new HashSet<>(order.subList(3, 6)));
        assertEquals("/bg.svga", order.get(6));
        // Across all seven downloads, at most two were served at once.
        assertEquals(2, peak.get());
    }

    @Test
    public void stopEndsThePlayAndClearsTheQueueButLaterPlaysRun() {
        gm.playGift(url("/a.svga"), 3, true, reply());
        gm.playGift(url("/b.svga"), 1, true, reply());
        ShadowLooper.idleMainLooper();
        // The stop task, run on the manager's handler, ends the current play, empties the queue
        // and hides the SVGA view.
        gm.handler.post(new GiftStopTask(gm, 2));
        ShadowLooper.idleMainLooper();
        assertNull(gm.currentItem);
        assertTrue(gm.pendingPlays.isEmpty());
        assertEquals(View.GONE, gm.svgaView.getVisibility());

        gm.playGift(url("/c.svga"), 1, true, reply());
        waitFor(() -> gm.currentItem != null && gm.svgaView.getVisibility() == View.VISIBLE && gm.fileStore.isCached(url("/c.svga")));
        waitFor(() -> gm.currentItem == null);
        // b.svga was dropped with the queue and never requested. A play started after the stop
        // still runs normally.
        assertFalse(hits.containsKey("/b.svga"));
    }

    private PlaybackResultCallback reply() {
        return new PlaybackResultCallback((code, message, data) -> replies.add(code), 1);
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private ArrayList<String> list(String... paths) {
        ArrayList<String> urls = new ArrayList<>();
        for (String path : paths) urls.add(url(path));
        return urls;
    }

    /** Runs the main looper, its clock included, until done holds or ten seconds pass. */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round advances the looper clock by 50 ms so that delayed posts fire, then
            // sleeps 10 ms of real time so that download threads can progress.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Fails the test if the condition still does not hold when time runs out.
        assertTrue(done.getAsBoolean());
    }
}
