/*
 * Builds the insets of a view's root window for InsetsCompat.ofView, returning null when the view
 * has no root window insets.
 */
package view.insets;

import android.view.View;
import android.view.WindowInsets;

public abstract class RootInsetsHelper {
    public static InsetsCompat getRootInsets(View view) {
        WindowInsets rootWindowInsets = view.getRootWindowInsets();
        if (rootWindowInsets == null) {
            return null;
        }
        // The null view keeps ofView from fetching root insets again. The result is then set as
        // its own root insets.
        InsetsCompat compat = InsetsCompat.ofView(null, rootWindowInsets);
        InsetsImplBase insetsImplBase = compat.insetsImpl;
        insetsImplBase.setRootInsets(compat);
        View rootView = view.getRootView();
        insetsImplBase.attachRootView(rootView);
        insetsImplBase.bindRootView(rootView);
        insetsImplBase.updateInsets();
        return compat;
    }
}
