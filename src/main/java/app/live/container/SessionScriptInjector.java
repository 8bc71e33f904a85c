/*
 * Pushes an auth session into the web page as a coroutine body. It builds the session JSON, stores
 * it as window.__LIVE_SESSION__ and, when the page exposes LiveBridge.onNativeEvent, also delivers
 * it there as an auth_session event. The fragment's webView must already be set; otherwise
 * invokeSuspend throws an uninitialized-property exception.
 */
package app.live.container;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;

import android.webkit.WebView;

import com.zb.live.sdk.LiveContainerFragment;

import org.json.JSONObject;

import app.camera.SessionJson;

public final class SessionScriptInjector extends SuspendLambda implements Function2<Object, Object, Object> {
  public final JSONObject session;
  public final LiveContainerFragment fragment;

  public SessionScriptInjector(JSONObject session, LiveContainerFragment fragment, Continuation continuation) {
    super(2, continuation);
    this.session = session;
    this.fragment = fragment;
  }

  @Override
  public final Object invoke(Object scope, Object continuation) {
    // Builds a fresh instance bound to the given continuation and runs its body at once; the body
    // has no suspension point, so Unit is always the outcome.
    SessionScriptInjector injector = (SessionScriptInjector) create((CoroutineScope) scope, (Continuation) continuation);
    Unit unit = Unit.INSTANCE;
    injector.invokeSuspend(unit);
    return unit;
  }

  @Override
  public final Continuation create(Object obj, Continuation continuation) {
    return new SessionScriptInjector(this.session, this.fragment, continuation);
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
    // Rethrows if the coroutine was resumed with a failure, before any script is built.
    ResultKt.throwOnFailure(obj);
    JSONObject sessionJson = SessionJson.build(this.session);
    // The JSON text is inserted twice as a JavaScript object literal, once for the global and once
    // as the event data. The onNativeEvent call is guarded, so a page without the bridge still
    // gets the global.
    String js = "window.__LIVE_SESSION__=" + sessionJson
        + ";window.LiveBridge && window.LiveBridge.onNativeEvent && window.LiveBridge.onNativeEvent({event:'auth_session',data:"
        + sessionJson + "});";
    WebView webView = this.fragment.webView;
    if (webView == null) {
      Intrinsics.throwUninitializedPropertyAccessException("webView");
      throw null;
    }
    webView.evaluateJavascript(js, null);
    return Unit.INSTANCE;
  }
}
