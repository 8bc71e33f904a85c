/*
 * Checks a page name against a fixed set of restricted names after trimming and lower-casing it.
 */
package app.live.container;

import java.util.Locale;
import java.util.Set;

import kotlin.text.StringsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Pages that are not allowed by default; "following" is allowed when the flag permits it.
 */
public abstract class PageRestrictions {
    public static final Set restrictedPages;

    static {
        restrictedPages = SetsKt.setOf(
                new String[]{"profile", "edit-profile", "edit-nickname", "following", "level", "consumption", "recharge", "exchange", "recharge-records", "exchange-records"});
    }

    public static boolean isPageAllowed(String page, boolean backendAllowedPages) {
        // Locale.ROOT keeps lower-casing independent of the device language; for example "
        // Recharge " becomes "recharge" and is refused.
        String normalized = StringsKt.trim((CharSequence) page).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
        // The flag exempts only "following"; every other listed name stays refused, and any
        // unlisted name, such as "home", is allowed.
        if (normalized.equals("following") && backendAllowedPages) {
            return true;
        }
        return !restrictedPages.contains(normalized);
    }
}
