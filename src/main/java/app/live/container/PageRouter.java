package app.live.container;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PageRouter {
    public static String normalizePath(String str) {
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        String lowerCase = StringsKt.trim((CharSequence) str).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String strSubstringBefore = StringsKt.substringBefore(lowerCase, "#", lowerCase);
        String pathPart = StringsKt.substringBefore(strSubstringBefore, '?', strSubstringBefore);
        String strTrimChar = StringsKt.trim(pathPart, '/');
        // An empty result maps to "home", so root paths compare equal.
        return strTrimChar.length() == 0 ? "home" : strTrimChar;
    }

    public static PageLevel resolvePageLevel(ContainerPage containerPage, String str, boolean z, boolean z2) {
        Intrinsics.checkNotNullParameter(containerPage, "entryPage");
        Intrinsics.checkNotNullParameter(str, "currentPage");
        // Either flag forces SECONDARY, whatever the path.
        if (z || z2) {
            return PageLevel.SECONDARY;
        }
        return normalizePath(str).equals(normalizePath(containerPage.getPath())) ? PageLevel.PRIMARY : PageLevel.SECONDARY;
    }
}
