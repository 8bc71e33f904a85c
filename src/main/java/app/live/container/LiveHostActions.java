/*
 * Maps zero-argument host callbacks onto LiveContainerFragment actions, with the kind chosen at
 * construction deciding which one each invoke performs. Most kinds return Unit. Kind 4 returns
 * whatever dispatchBack yields and kind 9 returns the bridge's version info, so callers of those
 * two kinds receive a real value.
 */
package app.live.container;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

import android.webkit.WebView;

import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.web.LiveBridge;

// Zero-argument callbacks of LiveContainerFragment; the kind selects the action.
public final class LiveHostActions extends Lambda implements Function0 {
  public final LiveContainerFragment fragment;
  public final int kind;

  public LiveHostActions(LiveContainerFragment fragment, int kind) {
    super(0);
    this.fragment = fragment;
    this.kind = kind;
  }

  @Override
  public final Object invoke() {
    switch (this.kind) {
      case 0: {
        this.fragment.openFeedPage();
        return Unit.INSTANCE;
      }
      case 1: {
        LiveContainerFragment fragment = this.fragment;
        // Covers the view before leaving the room and passes a kind-0 instance, which calls
        // openFeedPage, as the action to run.
        fragment.coverBeforeRoomExit(new LiveHostActions(fragment, 0));
        return Unit.INSTANCE;
      }
      case 2: {
        LiveContainerFragment fragment = this.fragment;
        fragment.prepareSecondaryPresentation("room", new ContainerEventHandler(fragment, 9));
        return Unit.INSTANCE;
      }
      case 3: {
        this.fragment.performClose();
        return Unit.INSTANCE;
      }
      case 4: {
        // Unlike kind 7, this kind returns dispatchBack's result to the caller.
        return this.fragment.dispatchBack();
      }
      case 5: {
        LiveContainerFragment fragment = this.fragment;
        // The script runs only while the fragment is added, its views are ready and the host
        // opened the secondary root; otherwise this kind does nothing. The script records the
        // recharge entry in a window global and in sessionStorage, ignoring storage errors, then
        // routes the page to the recharge hash with host=1.
        if (fragment.isAdded() && fragment.viewsReady && fragment.hostOpenedSecondaryRoot) {
          String script = "(function(){window.__LIVE_HOST_ENTRY__='recharge';try{sessionStorage.setItem('__LIVE_HOST_ENTRY__','recharge')}catch(e){}location.hash='#/recharge?host=1';})();";
          WebView webView = fragment.webView;
          if (webView != null) {
            webView.evaluateJavascript(script, null);
          } else {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
          }
        }
        return Unit.INSTANCE;
      }
      case 6: {
        LiveContainerFragment fragment = this.fragment;
        // Clears the secondary-root flag and its return point together, which also stops kind 5
        // from running its script until the flag is set again.
        fragment.hostOpenedSecondaryRoot = false;
        fragment.hostSecondaryReturnPoint = null;
        return Unit.INSTANCE;
      }
      case 7: {
        this.fragment.dispatchBack();
        return Unit.INSTANCE;
      }
      case 8: {
        this.fragment.finishSecondaryDismiss(true);
        return Unit.INSTANCE;
      }
      case 9: {
        LiveBridge bridge = this.fragment.bridge;
        if (bridge != null) {
          return bridge.getVersionInfo$live_core_release();
        }
        Intrinsics.throwUninitializedPropertyAccessException("bridge");
        throw null;
      }
      case 10: {
        this.fragment.resolveAndLoadEntry();
        return Unit.INSTANCE;
      }
      default: {
        // Any kind above 10, or any negative kind, closes the same way as kind 3.
        this.fragment.performClose();
        return Unit.INSTANCE;
      }
    }
  }
}
