// Stand-in for the Flutter engine's BinaryMessenger (a host program, not served). The real one carries
// encoded bytes between the Dart VM and the platform; here calls stay decoded objects. The platform side
// registers handlers by channel name; the Dart side (played by the README's start example and the tests)
// sends calls and listens to streams through invokeMethod/listen/cancel, and gets what the platform sends
// it through setDartHandler.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    void setMessageHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler handler = dartHandlers.get(channel);
        if (handler == null) return;
        try {
            // The platform awaits no reply to these calls, so the handler gets no result.
            handler.onMethodCall(call, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Dart side: a call on a method channel; with no handler registered it is not implemented. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        if (!(handler instanceof MethodChannel.MethodCallHandler)) {
            result.notImplemented();
            return;
        }
        try {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
        }
    }

    /** Dart side: starts listening to an event channel. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(arguments, events);
    }

    /** Dart side: stops listening to an event channel. */
    public void cancel(String channel, Object arguments) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onCancel(arguments);
    }

    /** Dart side: receives the calls the platform sends on a method channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }
}
