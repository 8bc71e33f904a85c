// Stand-in for androidx.core ViewCompat's private static view map, which the shrunk library
// copies (InsetsCompat, SwipeDismissDragCallback) read and never use.
package view.insets;

import java.util.WeakHashMap;

public final class ViewCompatState {
    public static final WeakHashMap viewMap = new WeakHashMap();
}
