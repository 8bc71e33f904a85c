/*
 * Adds nothing to ViewHelperBase; it only passes the view to the base constructor.
 */
package view.insets;

import android.view.View;

public final class ViewHelperCompat extends ViewHelperBase {
    public ViewHelperCompat(View view) {
        super(view);
    }
}
