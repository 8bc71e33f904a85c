/*
 * Singleton that reads the current window insets for a context and wraps them as
 * WindowInsetsCompat, passing no view for the conversion.
 */
package app.insets;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.internal.Intrinsics;

public final class WindowInsetsProvider {
    public static final WindowInsetsProvider INSTANCE = new WindowInsetsProvider();

    public final WindowInsetsCompat getWindowInsets(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");

        // getCurrentWindowMetrics exists from API level 30. The context must also return a
        // WindowManager service, or this chain throws.
        WindowInsets windowInsets = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();

        Intrinsics.checkNotNullExpressionValue(windowInsets, "context.getSystemService…indowMetrics.windowInsets");
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null);
    }
}
