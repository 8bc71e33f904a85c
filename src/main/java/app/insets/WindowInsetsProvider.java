package app.insets;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import view.insets.InsetsCompat;

import intrinsics.Intrinsics;

public final class WindowInsetsProvider {
    public static final WindowInsetsProvider INSTANCE = new WindowInsetsProvider();

    public final InsetsCompat getWindowInsets2(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        // WindowManager.getCurrentWindowMetrics exists only from API level 30, so callers must run
        // on API 30 or newer.
        WindowInsets windowInsets = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();

        Intrinsics.checkNotNullExpressionValue(windowInsets, "context.getSystemService…indowMetrics.windowInsets");
        return InsetsCompat.ofView(null, windowInsets);
    }
}
