// Stand-in for the Flutter engine's io.flutter.plugin.common.MethodChannel (a host program, not served):
// a named channel whose handler the messenger calls, and whose invokeMethod reaches the Dart side.
package io.flutter.plugin.common;

public final class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** Sends a call to the Dart side; it is dropped when nothing listens there. */
    public void invokeMethod(String method, Object arguments) {
        messenger.sendToDart(name, new MethodCall(method, arguments));
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        // The messenger answers an exception that leaves a handler as an error reply.
        void onMethodCall(MethodCall call, Result result) throws Exception;
    }
}
