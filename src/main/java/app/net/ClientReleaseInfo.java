/*
 * Immutable record of one published client release: platform, version name and codes, download
 * link, package SHA-256 digest and size, notes and publish time. Beyond value equality, hashing
 * and a text form built from all nine fields, it has no behavior of its own.
 */
package app.net;

import app.sync.LogBuilder;
import kotlin.jvm.internal.Intrinsics;

public final class ClientReleaseInfo {
    public final String platform;
    public final String versionName;
    public final long versionCode;
    public final long minSupportedVersionCode;
    public final String downloadUrl;
    public final String packageSha256;
    public final long packageSizeBytes;
    public final String releaseNotes;
    public final long publishedAt;

    /**
     * Stores each value as given; nothing checks that the digest, the size or the version codes
     * are well formed.
     */
    public ClientReleaseInfo(String platform, String versionName, long versionCode, long minSupportedVersionCode, String downloadUrl, String packageSha256, long packageSizeBytes, String releaseNotes, long publishedAt) {
        this.platform = platform;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.minSupportedVersionCode = minSupportedVersionCode;
        this.downloadUrl = downloadUrl;
        this.packageSha256 = packageSha256;
        this.packageSizeBytes = packageSizeBytes;
        this.releaseNotes = releaseNotes;
        this.publishedAt = publishedAt;
    }

    /**
     * Equal only when all nine fields match; strings compare null-safely through
     * Intrinsics.areEqual and numbers by value.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClientReleaseInfo)) {
            return false;
        }
        ClientReleaseInfo clientReleaseInfo = (ClientReleaseInfo) obj;
        if (!Intrinsics.areEqual(platform, clientReleaseInfo.platform)) {
            return false;
        }
        if (!Intrinsics.areEqual(versionName, clientReleaseInfo.versionName)) {
            return false;
        }
        if (versionCode != clientReleaseInfo.versionCode) {
            return false;
        }
        if (minSupportedVersionCode != clientReleaseInfo.minSupportedVersionCode) {
            return false;
        }
        if (!Intrinsics.areEqual(downloadUrl, clientReleaseInfo.downloadUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(packageSha256, clientReleaseInfo.packageSha256)) {
            return false;
        }
        if (packageSizeBytes != clientReleaseInfo.packageSizeBytes) {
            return false;
        }
        if (!Intrinsics.areEqual(releaseNotes, clientReleaseInfo.releaseNotes)) {
            return false;
        }
        return publishedAt == clientReleaseInfo.publishedAt;
    }

    @Override
    public final int hashCode() {
        // platform.hashCode() is called directly, so platform must be non-null before hashing. The
        // remaining fields are folded in the order equals checks them, through LogBuilder helpers
        // with multiplier 31.
        int hash1 = LogBuilder.hashString(platform.hashCode() * 31, 31, versionName);
        int hash2 = LogBuilder.hashLong(versionCode, hash1, 31);
        int hash3 = LogBuilder.hashString(LogBuilder.hashString(LogBuilder.hashLong(minSupportedVersionCode, hash2, 31), 31, downloadUrl), 31, packageSha256);
        int hash4 = LogBuilder.hashString(LogBuilder.hashLong(packageSizeBytes, hash3, 31), 31, releaseNotes);
        // publishedAt is added last with no further multiply.
        return Long.hashCode(publishedAt) + hash4;
    }

    @Override
    public final String toString() {
        String str = platform;
        String str2 = versionName;
        long j = versionCode;
        long j2 = minSupportedVersionCode;
        String str3 = downloadUrl;
        String str4 = packageSha256;
        long j3 = packageSizeBytes;
        String str5 = releaseNotes;
        long j4 = publishedAt;
        StringBuilder sb = new StringBuilder("ClientReleaseInfo(platform=");
        sb.append(str);
        sb.append(", versionName=");
        sb.append(str2);
        sb.append(", versionCode=");
        sb.append(j);
        sb.append(", minSupportedVersionCode=");
        sb.append(j2);
        sb.append(", downloadUrl=");
        sb.append(str3);
        sb.append(", packageSha256=");
        sb.append(str4);
        sb.append(", packageSizeBytes=");
        sb.append(j3);
        sb.append(", releaseNotes=");
        sb.append(str5);
        sb.append(", publishedAt=");
        // publishedAt and the closing ')' go to LogBuilder.finishWith, whose result is the
        // returned text.
        return LogBuilder.finishWith(sb, j4, ')');
    }
}
