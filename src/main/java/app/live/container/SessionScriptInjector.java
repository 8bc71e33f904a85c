package app.live.container;

import android.webkit.WebView;

import com.zb.live.sdk.LiveContainerFragment;

import org.json.JSONObject;

import app.camera.SessionJson;
import app.camera.L5_2;

/**
 * Chained to run after its work is done with the session passed in at construction. It injects the
 * session into the fragment's WebView.
 */
public final class SessionScriptInjector extends m6.h_2 implements t6.p_2 {
  public final JSONObject session;
  public final LiveContainerFragment CameraSessionResult;

  public SessionScriptInjector(JSONObject session, LiveContainerFragment fragment, k6.c_2 continuation) {
    super(2, continuation);
    this.session = session;
    this.CameraSessionResult = fragment;
  }

  @Override
  public final Object h(Object scope, Object continuation) {
    SessionScriptInjector injector = (SessionScriptInjector) j((E6.A_2) scope, (k6.c_2) continuation);
    f6.k_2 unit = f6.k_2.a;
    injector.m(unit);
    return unit;
  }

  @Override
  public final k6.c_2 j(Object obj, k6.c_2 continuation) {
    return new SessionScriptInjector(this.session, this.CameraSessionResult, continuation);
  }

  @Override
  public final Object m(Object obj) {
    l6.a suspended = l6.a.COROUTINE_SUSPENDED;
    L5_2.b(obj);
    // The built JSON goes in twice. It is stored on window.__LIVE_SESSION__, and it is sent as an
    // 'auth_session' event. The event is skipped when LiveBridge or onNativeEvent is missing on
    // the page.
    JSONObject sessionJson = SessionJson.build(this.session);
    String js = "window.__LIVE_SESSION__=" + sessionJson
        + ";window.LiveBridge && window.LiveBridge.onNativeEvent && window.LiveBridge.onNativeEvent({event:'auth_session',data:"
        + sessionJson + "});";
    WebView webView = this.CameraSessionResult.webView;
    // With no webView this throws, so the script is never queued.
    if (webView == null) {
      u6.i.m("webView");
      throw null;
    }
    webView.evaluateJavascript(js, null);
    return f6.k_2.a;
  }
}
