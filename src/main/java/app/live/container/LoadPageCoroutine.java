/*
 * Coroutine body that loads the container's H5 page into the fragment's WebView using the given
 * version info. It stops early if the fragment is detached, its views are not ready, or the
 * generation captured at launch no longer equals entryLoadGeneration. Otherwise it hands the
 * version info to the bridge, records a base URL for the page's directory, adds a hash route for
 * non-home entry pages, loads the URL and asks the fragment to enter the live module.
 */
package app.live.container;

import android.webkit.WebView;

import com.zb.live.sdk.LiveContainerFragment;
import com.zb.live.web.LiveBridge;

import transfer.VersionInfo;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class LoadPageCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LiveContainerFragment fragment;
    public final int generation;
    public final VersionInfo versionInfo;
    public final String url;
    public LoadPageCoroutine(LiveContainerFragment fragment, int generation, VersionInfo versionInfo, String url, Continuation continuation) {
        super(2, continuation);
        this.fragment = fragment;
        this.generation = generation;
        this.versionInfo = versionInfo;
        this.url = url;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Builds a fresh instance bound to the continuation and runs it at once; create ignores
        // the scope argument.
        return ((LoadPageCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new LoadPageCoroutine(fragment, generation, versionInfo, url, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        LiveContainerFragment liveContainerFragment = fragment;
        // A generation that differs from entryLoadGeneration means another load was started after
        // this one was launched, so this run does nothing.
        if (!liveContainerFragment.isAdded() || !liveContainerFragment.viewsReady || generation != liveContainerFragment.entryLoadGeneration) {
            return Unit.INSTANCE;
        }
        LiveBridge liveBridge = liveContainerFragment.bridge;
        if (liveBridge != null) {
            liveBridge.setVersionInfo$live_core_release(versionInfo);
            String str = url;
            // The base is everything before the last '/', with a '/' added if it does not already
            // end in one; for example, a/b/index.html gives a/b/. If the URL has no '/', the whole
            // URL is kept and '/' is appended.
            String strTrimEnd = StringsKt.substringBeforeLast(str, '/', str);
            int length = strTrimEnd.length();
            if (length <= 0 || !CharsKt.equals(strTrimEnd.charAt(StringsKt.getLastIndex(strTrimEnd)), '/', false)) {
                strTrimEnd = strTrimEnd.concat("/");
            }
            liveContainerFragment.h5BaseUrl = strTrimEnd;
            // For URLs containing android_asset, the base is worked out again the same way, but
            // '/' is appended without the trailing-slash check.
            if (StringsKt.contains(str, "android_asset", false)) {
                liveContainerFragment.h5BaseUrl = StringsKt.substringBeforeLast(str, '/', str).concat("/");
            }
            WebView webView = liveContainerFragment.webView;
            if (webView != null) {
                ContainerPage containerPage = liveContainerFragment.containerPage;
                String route = null;
                // HOME adds no route. RECHARGE replaces any existing fragment, so x/index.html#old
                // becomes x/index.html#/recharge?host=1.
                switch (containerPage.ordinal()) {
                    case 0:
                        break;
                    case 1:
                        route = "/recharge?host=1";
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                if (route != null) {
                    str = StringsKt.substringBefore(str, '#', str) + '#' + route;
                }
                webView.loadUrl(str);
                liveContainerFragment.enterLiveModuleIfNeeded(versionInfo);
                return Unit.INSTANCE;
            }
            // A null webView or bridge means that late-initialized property was never set, so an
            // uninitialized-property exception is thrown.
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("bridge");
        throw null;
    }
}
