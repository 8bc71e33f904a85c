/*
 * Bridges a Flutter method channel and event channel to the live SDK. Each method call is
 * dispatched by name to a static LiveSDK entry point with the activity given at construction, and
 * is answered on its Result, either at once or from a callback. Events flow the other way:
 * onListen installs a callback on the shared holder that forwards each event to the sink, and
 * onCancel removes it.
 */
package app.bridge2;

import android.app.Activity;

import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveSDK;
import com.zb.live.sdk.LiveTheme;

import app.net.DelegatingCallback;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import wallet.ResultHandler;

/**
 * The host plugin's side of the live SDK: its method channel calls LiveSDK, and its event channel
 * gets the container events that a LiveCallbackForwarder over [holder] emits, each as
 * {event, data}. initialize takes the host's config (appId, appSecret, debuggable) with the host
 * user (hostUid) and the API's base URL (apiBaseUrl); a call that LiveSDK refuses, e.g. before
 * initialize, answers the error "LIVE_SDK" with LiveSDK's message.
 */
public final class LiveMethodHandler implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    public final CallbackHolder holder = new CallbackHolder();
    private final Activity activity;

    public LiveMethodHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            // This is parsed before the switch for every method. An unknown theme name therefore
            // makes even close fail, since valueOf throws IllegalArgumentException and that is
            // reported as LIVE_SDK.
            String themeName = call.argument("theme");
            LiveTheme theme = themeName == null ? null : LiveTheme.valueOf(themeName);
            switch (call.method) {
                case "initialize":
                    // Only an actual Boolean true counts; a missing argument or the string "true"
                    // gives false.
                    BundledConfig config = new BundledConfig(call.argument("appId"), call.argument("appSecret"), Boolean.TRUE.equals(call.argument("debuggable")));
                    LiveConfig liveConfig = new LiveConfig(config.appId, call.argument("hostUid"), call.argument("apiBaseUrl"), config.debuggable);
                    // Without a theme, LIGHT is used; the result is answered later from this
                    // callback, carrying the ready flag alone.
                    LiveSDK.initialize(activity, liveConfig, theme == null ? LiveTheme.LIGHT : theme, (ready, error) -> {
                        result.success(ready);
                        return Unit.INSTANCE;
                    });
                    break;
                case "open":
                    // Unlike openRecharge, open and openBottomTabs pass a null theme through
                    // unchanged.
                    LiveSDK.open(activity, theme);
                    result.success(null);
                    break;
                case "openBottomTabs":
                    LiveSDK.openBottomTabs(activity, theme);
                    result.success(null);
                    break;
                case "openRecharge":
                    LiveSDK.openRecharge(activity, theme == null ? LiveTheme.LIGHT : theme);
                    result.success(null);
                    break;
                case "close":
                    LiveSDK.close();
                    result.success(null);
                    break;
                case "handleBack":
                    result.success(LiveSDK.handleBack());
                    break;
                case "getWalletBalance":
                    // Answered asynchronously: the balance reply is turned into a map for the
                    // channel.
                    LiveSDK.getWalletBalance(new DelegatingCallback(3, (ResultHandler) reply -> result.success(reply.toMap())));
                    break;
                case "isInitialized":
                    result.success(LiveSDK.isInitialized());
                    break;
                default:
                    result.notImplemented();
            }
        } catch (IllegalStateException | IllegalArgumentException e) {
            result.error("LIVE_SDK", e.getMessage(), null);
        }
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Each event is wrapped as a two-entry map; a later onListen replaces this callback.
        holder.callback = (event, data) -> events.success(MapsKt.mapOf(new Pair<>("event", event), new Pair<>("data", data)));
    }

    @Override
    public void onCancel(Object arguments) {
        // Drops the reference to the sink, so the holder no longer reaches it.
        holder.callback = null;
    }
}
