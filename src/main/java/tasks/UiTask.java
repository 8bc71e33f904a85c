package tasks;

import io.flutter.plugin.common.MethodChannel;

/**
 * Delivers one reply to a channel result when run on the UI thread: kinds 7 (picked file paths)
 * and 23 (compressed image bytes) answer the value, kind 8 answers the exception as COPY_ERROR.
 */
public final class UiTask implements Runnable {
    private final MethodChannel.Result result;
    private final int kind;
    private final Object value;

    public UiTask(MethodChannel.Result result, int kind, Object value) {
        this.result = result;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        if (kind == 8) {
            result.error("COPY_ERROR", ((Exception) value).getMessage(), null);
        } else {
            result.success(value);
        }
    }
}
