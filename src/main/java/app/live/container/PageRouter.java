/*
 * Decides whether the container is showing its entry page by comparing normalized paths.
 */
package app.live.container;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PageRouter {
    /**
     * Trims and lowercases the path, strips any #fragment and then any ?query, and trims slashes;
     * an empty result becomes "home". For example, " /Recharge?x=1 " gives "recharge", and "/"
     * gives "home".
     */
    public static String normalizePath(String path) {
        String lowerCase = StringsKt.trim((CharSequence) path).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String withoutFragment = StringsKt.substringBefore(lowerCase, "#", lowerCase);
        String pathPart = StringsKt.substringBefore(withoutFragment, '?', withoutFragment);
        String trimmed = StringsKt.trim(pathPart, '/');
        return trimmed.length() == 0 ? "home" : trimmed;
    }

    public static PageLevel resolvePageLevel(ContainerPage entryPage, String currentPage, boolean roomVisible, boolean entryPending) {
        Intrinsics.checkNotNullParameter(entryPage, "entryPage");
        Intrinsics.checkNotNullParameter(currentPage, "currentPage");
        // A visible room or a pending entry counts as secondary whatever the path is. Otherwise a
        // page is primary only when its normalized path equals the entry page's normalized path.
        if (roomVisible || entryPending) {
            return PageLevel.SECONDARY;
        }
        return normalizePath(currentPage).equals(normalizePath(entryPage.getPath())) ? PageLevel.PRIMARY : PageLevel.SECONDARY;
    }
}
