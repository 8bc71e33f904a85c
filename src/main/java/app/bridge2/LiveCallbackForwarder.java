/*
 * Turns LiveContainerCallback notifications into named events on the EventSink kept in a shared
 * CallbackHolder. Each callback reads the holder's current sink at call time, so the sink can be
 * set, replaced or cleared after the forwarder is built; with no sink the event is dropped. The
 * secondary-page and close callbacks send an empty map. Direction, mode and page-level changes
 * send a single-entry map, with enum-like values turned into their name strings.
 */
package app.bridge2;

import com.zb.live.sdk.LiveContainerCallback;
import com.zb.live.sdk.LiveTabDirection;

import kotlin.collections.MapsKt;

import app.live.container.PageLevel;

import kotlin.Pair;

import events.EventSink;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class LiveCallbackForwarder implements LiveContainerCallback {

    /**
     * Owned jointly with whoever assigns the sink; the forwarder keeps no copy of it.
     */
    public final CallbackHolder holder;

    public LiveCallbackForwarder(CallbackHolder holder) {
        this.holder = holder;
    }

    @Override
    public void didEnterSecondary() {
        // The field is read once into a local, so the null check and the emit use the same sink
        // even if the field is reassigned between them.
        EventSink eventSink = this.holder.callback;
        if (eventSink != null) {
            eventSink.emit("didEnterSecondary", MapsKt.emptyMap());
        }
    }

    @Override
    public void didExitSecondary() {
        EventSink eventSink = this.holder.callback;
        if (eventSink != null) {
            eventSink.emit("didExitSecondary", MapsKt.emptyMap());
        }
    }

    @Override
    public void onHostTabSwitchRequested(LiveTabDirection direction) {
        Intrinsics.checkNotNullParameter(direction, "direction");

        EventSink eventSink = this.holder.callback;
        if (eventSink != null) {
            // The receiver gets the string from name(), not the direction object itself.
            String directionName = direction.name();
            Pair entry = new Pair("direction", directionName);
            Map map = MapsKt.mapOf(entry);
            eventSink.emit("hostTabSwitchRequested", map);
        }
    }

    @Override
    public void onModeChanged(String mode) {
        // A null mode throws here, before any event is emitted.
        Intrinsics.checkNotNullParameter(mode, "mode");

        EventSink eventSink = this.holder.callback;
        if (eventSink != null) {
            Pair entry = new Pair("mode", mode);
            Map map = MapsKt.mapOf(entry);
            eventSink.emit("modeChanged", map);
        }
    }

    @Override
    public void onPageLevelChanged(PageLevel level) {
        Intrinsics.checkNotNullParameter(level, "level");

        EventSink eventSink = this.holder.callback;
        if (eventSink != null) {
            String levelName = level.name();
            Pair entry = new Pair("level", levelName);
            Map map = MapsKt.mapOf(entry);
            eventSink.emit("pageLevelChanged", map);
        }
    }

    @Override
    public void onRequestClose() {
        EventSink eventSink = this.holder.callback;
        if (eventSink != null) {
            eventSink.emit("requestClose", MapsKt.emptyMap());
        }
    }

    @Override
    public void willEnterSecondary() {
        EventSink eventSink = this.holder.callback;
        if (eventSink != null) {
            eventSink.emit("willEnterSecondary", MapsKt.emptyMap());
        }
    }

    @Override
    public void willExitSecondary() {
        EventSink eventSink = this.holder.callback;
        if (eventSink != null) {
            eventSink.emit("willExitSecondary", MapsKt.emptyMap());
        }
    }
}
