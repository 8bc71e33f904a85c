/*
 * A reference bound to a ViewDrawWaiter receiver that, when called with a view and a callback,
 * forwards to one of the waiter's two frame waits.
 */
package function;

import android.view.View;
import android.webkit.WebView;

import app.live.container.ViewDrawWaiter;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Bound references to ViewDrawWaiter's frame waits, chosen by index: 2 afterWindowFrame, 3
 * afterWebFrame.
 */
public final class FunctionRef extends FunctionReferenceImpl implements Function2 {
    public final int index;

    public FunctionRef(int arity, Object receiver, Class owner, String name, String signature, int flags, int unused, int index) {
        super(arity, receiver, owner, name, signature, flags);
        this.index = index;
    }

    @Override
    public Object invoke(Object view, Object action) {
        ViewDrawWaiter waiter = (ViewDrawWaiter) this.receiver;
        // Any index other than 2 takes the web-frame branch, so the view must then be a WebView or
        // the cast throws.
        if (index == 2) {
            waiter.afterWindowFrame((View) view, (Function0<Unit>) action);
        } else {
            waiter.afterWebFrame((WebView) view, (Function0<Unit>) action);
        }
        return Unit.INSTANCE;
    }
}
