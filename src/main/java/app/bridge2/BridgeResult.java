/*
 * Immutable result carrying a numeric code, a message and a data map, compared by value. toMap
 * packs the three fields under the keys "code", "message" and "data" so the result can be passed
 * where plain maps are expected.
 */
package app.bridge2;

import kotlin.collections.MapsKt;

import java.util.Map;

import kotlin.Pair;

import kotlin.jvm.internal.Intrinsics;

public final class BridgeResult {

    public final int code;
    public final String message;
    public final Map data;

    public BridgeResult(int code, String message, Map data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * The code is boxed to an Integer, and a null message or data stays in the map as a null value
     * under its key. Kotlin's mapOf keeps the key order shown.
     */
    public final Map toMap() {
        return MapsKt.mapOf(
                new Pair("code", this.code),
                new Pair("message", this.message),
                new Pair("data", this.data)
        );
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof BridgeResult)) {
            return false;
        } else {
            BridgeResult that = (BridgeResult)other;
            if (this.code != that.code) {
                return false;
            } else if (!Intrinsics.areEqual(this.message, that.message)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.data, that.data);
            }
        }
    }

    @Override
    public final int hashCode() {
        // Each field is folded in as result * 31 + fieldHash, with a null message or data counting
        // as 0, so the hash agrees with equals. For example, code 1 with both fields null gives
        // (31 + 0) * 31 + 0 = 961.
        int result = Integer.hashCode(this.code) * 31;
        String message = this.message;
        result = (result + (message == null ? 0 : message.hashCode())) * 31;
        Map data = this.data;
        return result + (data != null ? data.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "BridgeResult(code=" + this.code + ", message=" + this.message + ", data=" + this.data + ')';
    }
}
