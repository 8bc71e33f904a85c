package app.camera;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContentInfo;
import android.view.View;

import androidx.camera.camera2.internal.compat.quirk.ExtraCroppingQuirk;
import androidx.camera.camera2.internal.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk;
import androidx.camera.camera2.internal.compat.quirk.SmallDisplaySizeQuirk;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.security.NoSuchAlgorithmException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.crypto.NoSuchPaddingException;

import accessibility.CallbackV24;
import accessibility.CallbackV26;
import accessibility.Ref;
import accessibility.Reporter;
import app.net.DelegatingCallback;
import clip.ClipboardSourceApi25;
import clipcompat.ClipboardSourceCompat;
import compat.DeviceHandlerExecutor;
import compat.DeviceImplApi21;
import compat.DeviceImplApi28;
import compat.HandlerExecutor;
import compat.SessionImplApi21;
import compat.SessionImplApi28;
import connection.Connection;
import connection.ConnectionCallback;
import connection.ConnectionRegistry;
import crypto.ClipDataSource;
import crypto.CryptoProvider;
import futures.Listener;
import layoutinfo.ProxyListener;
import quirks.QuirkRegistry;
import readiness.Readiness;
import reporting.ErrorHolder;
import scheduling.DelayedTask;
import scheduling.NamedThreadFactory;
import surface.Releasable;
import windowlayout.ListenerRegistration;
import windowlayout.ProxyHandler;

/**
 * The kind field picks the role, and value holds that role's object. Every method casts value to
 * what its role expects, so calling a method meant for another kind throws ClassCastException.
 */
public class MultiTypeHolder implements ClipDataSource, p1.i, t0.f_2, ConnectionCallback, Listener, Reporter {
    public final int kind;
    public Object value;

    /**
     * value must be a ClassLoader. A missing Consumer class surfaces as ClassNotFoundException.
     */
    public Class loadConsumerClass() throws ClassNotFoundException {
        Class<?> consumerClass = ((ClassLoader) this.value).loadClass("java.util.function.Consumer");
        u6.i.e(consumerClass, "loader.loadClass(\"java.util.function.Consumer\")");
        return consumerClass;
    }

    public MultiTypeHolder(int kind) {
        this.kind = kind;
        // Kinds not listed here leave value null. Other kinds get their value from the
        // two-argument constructor.
        switch (kind) {
            case 2: {
                // A single worker runs scheduled tasks one at a time. Cancelled tasks leave the
                // queue at once instead of waiting out their delay.
                ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(0));
                executor.setRemoveOnCancelPolicy(true);
                this.value = executor;
                return;
            }
            case 9:
                this.value = new R0.q_2(10);
                return;
            case 13:
                this.value = new ConnectionRegistry();
                return;
            case 25:
                // Kinds 23 to 25 capture the quirk once, at construction time.
                this.value = (ExtraCroppingQuirk) QuirkRegistry.INSTANCE.get(ExtraCroppingQuirk.class);
                return;
            case 23:
                this.value = (SmallDisplaySizeQuirk) QuirkRegistry.INSTANCE.get(SmallDisplaySizeQuirk.class);
                return;
            case 24:
                this.value = (ExtraSupportedSurfaceCombinationsQuirk) QuirkRegistry.INSTANCE.get(ExtraSupportedSurfaceCombinationsQuirk.class);
                return;
            case 11:
                // API 26 and up get the newer callback. Both callbacks receive this holder.
                if (Build.VERSION.SDK_INT >= 26) {
                    this.value = new CallbackV26(this);
                    return;
                } else {
                    this.value = new CallbackV24(this);
                    return;
                }
            case 3:
                this.value = new LinkedHashSet();
                return;
            default:
                return;
        }
    }

    public MultiTypeHolder(ContentInfo contentInfo) {
        this.kind = 8;
        // Makes a null argument fail here instead of at first use.
        contentInfo.getClass();
        this.value = (ContentInfo) contentInfo;
    }

    public MultiTypeHolder(CameraCaptureSession cameraCaptureSession, Handler handler) {
        this.kind = 18;
        // From API 28 on, the handler is ignored and no executor wraps it.
        if (Build.VERSION.SDK_INT >= 28) {
            this.value = new SessionImplApi28(cameraCaptureSession, null);
        } else {
            this.value = new SessionImplApi21(cameraCaptureSession, new HandlerExecutor(handler));
        }
    }

    public MultiTypeHolder(CameraDevice cameraDevice, Handler handler) {
        this.kind = 19;
        // The device is null-checked only on the API 28 path.
        if (Build.VERSION.SDK_INT >= 28) {
            this.value = new DeviceImplApi28((CameraDevice) Objects.requireNonNull(cameraDevice), null);
        } else {
            this.value = new DeviceImplApi21(cameraDevice, new DeviceHandlerExecutor(handler));
        }
    }

    public MultiTypeHolder(Uri uri, ClipDescription clipDescription, Uri linkUri) {
        this.kind = 17;
        if (Build.VERSION.SDK_INT >= 25) {
            this.value = new ClipboardSourceApi25(uri, clipDescription, linkUri);
        } else {
            this.value = new ClipboardSourceCompat(uri, clipDescription, linkUri);
        }
    }

    public MultiTypeHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public a2.e_2 c(p1.k_2 loadable, long startMs, long durationMs, IOException error, int errorCount) {
        ((ErrorHolder) this.value).reporter.report(error);
        return p1.n_2.e;
    }

    @Override
    public void C(p1.k_2 loadable, long startMs, long durationMs, boolean released) {
    }

    @Override
    public void f(p1.k_2 loadable, long startMs, long durationMs) {
        boolean ready;
        // Reads the flag under the shared lock so a value written on another thread is seen.
        synchronized (Readiness.LOCK) {
            ready = Readiness.ready;
        }
        // When not ready, start() is skipped and an IOException wrapping
        // ConcurrentModificationException is reported instead.
        if (!ready) {
            IOException error = new IOException(new ConcurrentModificationException());
            ((ErrorHolder) this.value).reporter.report(error);
        } else {
            ((ErrorHolder) this.value).start();
        }
    }

    public Ref getRef(int id) {
        return null;
    }

    @Override
    public void onFailure(Throwable error) {
        switch (this.kind) {
            case 15:
                // The whole check runs under the session lock. A CancellationException never
                // triggers the log or e(), whatever the ordinal.
                synchronized (((v.T_2) this.value).a_3) {
                    ((v.T_2) this.value).d.p();
                    int ordinal = ((v.T_2) this.value).j.ordinal();
                    if ((ordinal == 4 || ordinal == 5 || ordinal == 6) && !(error instanceof CancellationException)) {
                        K.h_2.j("CaptureSession", "Opening session with fail " + ((v.T_2) this.value).j, error);
                        ((v.T_2) this.value).e();
                    }
                }
                return;
            default:
                // Releases each held item once, then nulls the list so a second failure releases
                // nothing again.
                v.l0_2 pipeline = (v.l0_2) this.value;
                synchronized (pipeline.a) {
                    List list = pipeline.k;
                    if (list != null) {
                        Iterator it = list.iterator();
                        while (it.hasNext()) {
                            ((Releasable) it.next()).release();
                        }
                        pipeline.k = null;
                    }
                }
                // These run after pipeline.a is released, so on this path the two locks are never
                // held together.
                pipeline.u.o();
                v.b0_2 pipelineRegistry = pipeline.b;
                pipelineRegistry.h(pipeline);
                synchronized (pipelineRegistry.b) {
                    ((LinkedHashSet) pipelineRegistry.e).remove(pipeline);
                }
                return;
        }
    }

    public Ref findRef(int id) {
        return null;
    }

    @Override
    public void onSuccess(Object result) {
        // Only kind 12 acts on success. Kind 15 and all others ignore it.
        switch (this.kind) {
            case 15:
                return;
            case 12:
                ((Connection) ((DelegatingCallback) this.value).target).controller.onReady();
                return;
            default:
                return;
        }
    }

    /**
     * value must be the ClassLoader. The same proxy instance goes to add and into the
     * registration, so removal passes the identical listener.
     */
    public ListenerRegistration registerWindowLayoutListener(Object component, u6.d_2 consumerType, Activity activity, ProxyListener proxyListener) {
        try {
            Object[] args = new Object[2];
            args[0] = activity;
            ProxyHandler proxyHandler = new ProxyHandler(consumerType, proxyListener);
            Object newProxyInstance = Proxy.newProxyInstance((ClassLoader) this.value, new Class[]{loadConsumerClass()}, proxyHandler);
            u6.i.e(newProxyInstance, "newProxyInstance(loader,\u2026onsumerClass()), handler)");
            args[1] = newProxyInstance;
            component.getClass().getMethod("addWindowLayoutInfoListener", Activity.class, loadConsumerClass()).invoke(component, args);
            return new ListenerRegistration(component.getClass().getMethod("removeWindowLayoutInfoListener", loadConsumerClass()), component, newProxyInstance);
        } catch (Throwable thrown) {
            // Any failure, checked or not, propagates unwrapped.
            throw rethrow(thrown);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown as is.
        throw (T) thrown;
    }

    /**
     * Keeps up to 512 roomId|key pairs, and true means the pair was new. A key that D6.f_2.w
     * accepts returns true and is never stored.
     */
    public synchronized boolean addIfNew(String roomId, String key) {
        u6.i.f(roomId, "roomId");
        if (D6.f_2.w(key)) {
            return true;
        }
        if (!((LinkedHashSet) this.value).add(roomId + "|" + key)) {
            return false;
        }
        // LinkedHashSet iterates in insertion order, so the oldest pairs go first. A repeated pair
        // keeps its old position.
        while (((LinkedHashSet) this.value).size() > 512) {
            Iterator it = ((LinkedHashSet) this.value).iterator();
            u6.i.e(it, "iterator(...)");
            it.next();
            it.remove();
        }
        return true;
    }

    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return false;
    }

    /**
     * value must be the executor built for kind 2. The delay is in milliseconds.
     */
    public void scheduleDelayed(long delayMs, t6.a task) {
        ((ScheduledThreadPoolExecutor) this.value).schedule(new DelayedTask(task, 0), delayMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean performSwipeDismiss(View view) {
        SwipeDismissBehavior swipeDismissBehavior = (SwipeDismissBehavior) this.value;
        // When the behavior rejects the view, nothing moves and false is returned.
        if (!swipeDismissBehavior.r(view)) {
            return false;
        }
        boolean dismissToStart = true;
        WeakHashMap viewCompatMap = view.insets.T_2.a;
        boolean rtl = view.getLayoutDirection() == 1;
        int direction = swipeDismissBehavior.d;
        // Moves left by a full width for direction 0 in RTL or direction 1 in LTR. Every other
        // case, including other direction values, moves right.
        if ((direction != 0 || !rtl) && (direction != 1 || rtl)) {
            dismissToStart = false;
        }
        view.offsetLeftAndRight(dismissToStart ? -view.getWidth() : view.getWidth());
        view.setAlpha(0.0f);
        return true;
    }

    @Override
    public ContentInfo g() {
        return (ContentInfo) this.value;
    }

    @Override
    public ClipData a() {
        return ((ContentInfo) this.value).getClip();
    }

    @Override
    public Object obtain(String algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return ((CryptoProvider) this.value).create(algorithm, null);
    }

    @Override
    public int e() {
        return ((ContentInfo) this.value).getFlags();
    }

    @Override
    public int h() {
        return ((ContentInfo) this.value).getSource();
    }

    @Override
    public String toString() {
        // Only kind 8 has its own string form.
        switch (this.kind) {
            case 8:
                return "ContentInfoCompat{" + ((ContentInfo) this.value) + "}";
            default:
                return super.toString();
        }
    }
}
