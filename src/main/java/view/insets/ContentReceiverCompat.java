package view.insets;

import android.view.ContentInfo;
import android.view.View;

import java.util.Objects;

import app.camera.u7;
import view.insets.g_2;

public abstract class ContentReceiverCompat {
    public static String[] getMimeTypes(View view) {
        return view.getReceiveContentMimeTypes();
    }

    /**
     * A null result means the view consumed all content. The same object back means nothing was
     * consumed, so the original wrapper is returned. Otherwise the remainder gets a new wrapper.
     */
    public static g_2 performReceiveContent(View view, g_2 contentInfoCompat) {
        ContentInfo contentInfo;
        ContentInfo contentInfo2;
        ContentInfo performReceiveContent;
        g_2 contentInfoCompat2;
        contentInfo = contentInfoCompat.a.g();
        // Throws if the wrapper yields no platform content.
        Objects.requireNonNull(contentInfo);
        performReceiveContent = view.performReceiveContent(contentInfo);
        if (performReceiveContent == null) {
            return null;
        }
        if (performReceiveContent == contentInfo) {
            return contentInfoCompat;
        }
        contentInfo2 = performReceiveContent;
        contentInfoCompat2 = new g_2(new u7(contentInfo2));
        return contentInfoCompat2;
    }
}
