// Stand-in for the Flutter engine's FlutterEngine (a host program, not served): it runs no Dart VM
// and renders nothing; it only holds the platform-channel messenger.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();

    public FlutterEngine(Context context) {
    }

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }
}
