package com.example.flutter_demo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

/** Plays the Dart side's end of one channel call: keeps the reply the platform sends. */
public final class Reply implements MethodChannel.Result {
    public volatile boolean done;
    public Object value;
    public String error;

    @Override
    public void success(Object result) {
        value = result;
        done = true;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        error = errorCode;
        value = errorMessage;
        done = true;
    }

    @Override
    public void notImplemented() {
        error = "notImplemented";
        done = true;
    }

    /** Runs the main looper until the reply arrives (replies may come from other threads). */
    public Reply await() throws InterruptedException {
        for (int i = 0; i < 500 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!done) Thread.sleep(10);
        }
        return this;
    }

    @Override
    public String toString() {
        return error != null ? error + ": " + value : String.valueOf(value);
    }
}
