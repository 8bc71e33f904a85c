package app.live.container;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class PageRouter {
    public static String normalizePath(String str) {
        // Locale.ROOT keeps the lowercasing independent of the device locale.
        String lowerCase = D6.f_2.H(str).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String strSubstringBefore = D6.f_2.y(lowerCase, "#");
        String pathPart = D6.f_2.E(strSubstringBefore, '?', strSubstringBefore);
        String strTrimChar = D6.f_2.I(pathPart, '/');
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
