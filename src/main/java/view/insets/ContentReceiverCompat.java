/*
 * Bridges androidx ContentInfoCompat to the platform content-receiving calls on a View, converting
 * the payload both ways.
 */
package view.insets;

import android.view.ContentInfo;
import android.view.View;

import androidx.core.view.ContentInfoCompat;

import java.util.Objects;

public abstract class ContentReceiverCompat {
    public static String[] getMimeTypes(View view) {
        return view.getReceiveContentMimeTypes();
    }

    public static ContentInfoCompat performReceiveContent(View view, ContentInfoCompat contentInfoCompat) {
        ContentInfo contentInfo;
        ContentInfo contentInfo2;
        ContentInfo remaining;
        ContentInfoCompat contentInfoCompat2;
        contentInfo = contentInfoCompat.toContentInfo();
        Objects.requireNonNull(contentInfo);
        // The view returns what it did not consume. Null means everything was taken, so null is
        // returned. The same object back means nothing was taken, so the caller's own wrapper is
        // returned without a new one. Any other object is the remainder and gets wrapped.
        remaining = view.performReceiveContent(contentInfo);
        if (remaining == null) {
            return null;
        }
        if (remaining == contentInfo) {
            return contentInfoCompat;
        }
        contentInfo2 = remaining;
        contentInfoCompat2 = ContentInfoCompat.toContentInfoCompat(contentInfo2);
        return contentInfoCompat2;
    }
}
