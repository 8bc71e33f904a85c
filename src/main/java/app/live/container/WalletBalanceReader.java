/*
 * Converts one JSON field to a long, throwing instead of falling back to a default.
 */
package app.live.container;

import org.json.JSONObject;

import kotlin.text.StringsKt;

/**
 * Reads a wallet balance field as a long; accepts numbers and numeric strings, otherwise throws.
 */
public final class WalletBalanceReader {
    public static final long readBalance(String name, JSONObject payload) {
        Object value = payload.opt(name);
        Number number;
        // Numbers are truncated through longValue, so 3.9 reads as 3.
        if (value instanceof Number) {
            number = ((Number) value).longValue();
        } else if (value instanceof String) {
            // Strings are trimmed and must be whole integers: " 42 " gives 42, while "4.5" gives
            // null and throws below. A missing key or JSON null also throws.
            number = StringsKt.toLongOrNull(StringsKt.trim((CharSequence) value).toString());
        } else {
            number = null;
        }
        if (number == null) {
            throw new IllegalArgumentException("wallet balance field '" + name + "' is missing or invalid");
        }
        return number.longValue();
    }
}
