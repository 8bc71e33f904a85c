// Stand-in for the unknown library class (shrunk name A4.a) that the ViewHelperCompat copy
// extends: a class built from a view, of which the copy uses only that constructor. It may be the
// private view-based Impl20 of androidx.core's SoftwareKeyboardControllerCompat.
package view.insets;

import android.view.View;

public class ViewHelperBase {
    public final View view;

    public ViewHelperBase(View view) {
        this.view = view;
    }
}
