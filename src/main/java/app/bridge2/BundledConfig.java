/*
 * Immutable triple of app id, app secret and debug flag, compared by value. toString starts its
 * text through LogBuilder.startBuilder, then appends the flag and the closing parenthesis itself.
 */
package app.bridge2;

import app.sync.LogBuilder;
import kotlin.jvm.internal.Intrinsics;

public final class BundledConfig {

    public final String appId;
    public final String appSecret;
    public final boolean debuggable;

    public BundledConfig(String appId, String appSecret, boolean debuggable) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.debuggable = debuggable;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof BundledConfig)) {
            return false;
        } else {
            BundledConfig that = (BundledConfig)other;
            if (!Intrinsics.areEqual(this.appId, that.appId)) {
                return false;
            } else if (!Intrinsics.areEqual(this.appSecret, that.appSecret)) {
                return false;
            } else {
                return this.debuggable == that.debuggable;
            }
        }
    }

    @Override
    public final int hashCode() {
        // appId is hashed without a null check, so hashCode throws if it is null, while a null
        // appSecret counts as 0. Equal objects give equal hashes because equals compares the same
        // three fields.
        return ((this.appId.hashCode() * 31 + (this.appSecret == null ? 0 : this.appSecret.hashCode())) * 31 + Boolean.hashCode(this.debuggable));
    }

    @Override
    public final String toString() {
        StringBuilder sb = LogBuilder.startBuilder("BundledConfig(appId=", this.appId, ", appSecret=", this.appSecret, ", debuggable=");
        sb.append(this.debuggable);
        sb.append(')');
        return sb.toString();
    }
}
