/*
 * Drives the live SDK through MainActivity's two live channels under Robolectric, playing the Dart
 * side by invoking methods through the engine's Dart executor and reading each answer from a
 * Reply. One test also listens on the event channel. A LiveStart instance owns the backend and the
 * started activities: launch starts MainActivity before every test, and stop tears everything down
 * after it. The initialize helper points the SDK's API base at that backend, so wallet calls
 * answer whatever the backend's user record holds at that moment.
 */
package com.example.flutter_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.sdk.LiveContainerLightActivity;
import com.zb.live.sdk.LiveSDK;
import com.zb.live.sdk.LiveStart;

import app.bridge.AppContainer;
import backend.LiveBackend;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live SDK from the host app: MainActivity's live channels, the Dart side played through the messenger. */
@RunWith(RobolectricTestRunner.class)
public class LivePluginTest {
    private final LiveStart start = new LiveStart();
    /**
     * Taken from start so tests reach the same backend whose URL initialize hands to the SDK, and
     * can edit the records it serves.
     */
    private final LiveBackend backend = start.backend;
    private MainActivity activity;
    private BinaryMessenger dart;

    @Before
    public void launch() {
        activity = start.start(MainActivity.class);
        // Every call and listen below goes through this messenger, the executor of the engine the
        // activity's channels live on.
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    @After
    public void stop() {
        start.stop();
    }

    /**
     * Blocks in Reply.await, which idles the main looper until the platform answers; a call that
     * never answers comes back with both value and error null.
     */
    private Reply call(String method, Object arguments) throws InterruptedException {
        Reply reply = new Reply();
        dart.invokeMethod(MainActivity.LIVE_METHODS, method, arguments, reply);
        return reply.await();
    }

    private void initialize() throws InterruptedException {
        // initialize must answer true; apiBaseUrl is the backend's URL, so later wallet calls
        // reach it.
        assertEquals(true, call("initialize", Map.of("appId", "app-1", "appSecret", "s3", "debuggable", true,
                "hostUid", "host-7", "apiBaseUrl", backend.getUrl())).value);
    }

    @Test
    public void beforeInitializeTheCallsAnswerAnError() throws Exception {
        // Before initialize, queries answer plain false while every call that needs the SDK
        // answers the error code LIVE_SDK.
        assertEquals(false, call("isInitialized", null).value);
        assertEquals("LIVE_SDK", call("open", null).error);
        assertEquals("LIVE_SDK", call("openRecharge", Map.of("theme", "DARK")).error);
        assertEquals("LIVE_SDK", call("getWalletBalance", null).error);
        assertEquals(false, call("handleBack", null).value);
    }

    @Test
    public void initializeThenOpenStartsTheContainerAndTheWalletAnswersTheServersBalance() throws Exception {
        initialize();
        assertEquals(true, call("isInitialized", null).value);
        assertEquals(null, call("open", null).value);
        // open only answers success; the container is the activity open asked for, which
        // Robolectric does not launch by itself, so the test starts it from the recorded intent.
        start.start(LiveContainerLightActivity.class, shadowOf(activity).getNextStartedActivity());
        assertTrue(AppContainer.containerRef.get() instanceof LiveContainerFragment);
        assertEquals("{code=0, message=null, data={diamond=0, diamondDebt=0}}", call("getWalletBalance", null).value.toString());
        // The backend keys users by the numeric form of the id the auth store recovered, so
        // editing that record changes the next fetch: 120 and 15 here, against 0 and 0 just
        // before, which shows the balance is read from the server on each call.
        LiveBackend.User user = backend.user(Long.parseLong(AppContainer.requireAuthStore().getRecoveredUserId()));
        user.diamond = 120L;
        user.diamondDebt = 15L;
        Map<?, ?> balance = (Map<?, ?>) call("getWalletBalance", null).value;
        assertEquals(0, balance.get("code"));
        assertEquals(Map.of("diamond", 120L, "diamondDebt", 15L), balance.get("data"));
    }

    @Test
    public void theContainersEventsReachTheEventChannel() throws Exception {
        List<Object> events = new ArrayList<>();
        // Listening starts before initialize, so every event the container sends from then on
        // lands in events, in order.
        dart.listen(MainActivity.LIVE_EVENTS, null, new EventChannel.EventSink() {
            public void success(Object event) {
                events.add(event);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
            }

            public void endOfStream() {
            }
        });
        initialize();
        // The host embeds the container in its own activity.
        LiveContainerFragment fragment = (LiveContainerFragment) LiveSDK.createFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        start.idle();
        // The page's app_close message, posted through the container's WebView, reaches Dart as
        // requestClose after a pageLevelChanged event with level PRIMARY.
        start.post(fragment.webView, "{\"action\":\"app_close\",\"params\":{},\"callbackId\":\"h5_1\"}");
        start.idle();
        assertEquals(List.of(Map.of("event", "pageLevelChanged", "data", Map.of("level", "PRIMARY")),
                Map.of("event", "requestClose", "data", Map.of())), events);
    }
}
