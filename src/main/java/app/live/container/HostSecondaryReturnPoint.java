/*
 * Immutable value that records where to return after a secondary page. Equality and hashing cover
 * all three fields; url may be null and page is required.
 */
package app.live.container;

import kotlin.jvm.internal.Intrinsics;

/** A secondary-page restore point: history index, URL and page. */
public final class HostSecondaryReturnPoint {
    public final int historyIndex;
    public final String url;
    public final String page;

    public HostSecondaryReturnPoint(int historyIndex, String url, String page) {
        Intrinsics.checkNotNullParameter(page, "page");
        this.historyIndex = historyIndex;
        this.url = url;
        this.page = page;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HostSecondaryReturnPoint)) {
            return false;
        }
        HostSecondaryReturnPoint other = (HostSecondaryReturnPoint) o;
        if (this.historyIndex != other.historyIndex) {
            return false;
        }
        // url may be null on either side; areEqual treats two nulls as equal.
        if (!Intrinsics.areEqual(this.url, other.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.page, other.page)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fields are mixed with factor 31. For historyIndex 2, a null url and page "a" (hash 97),
        // the result is (2*31+0)*31+97 = 2019.
        int urlHash = (Integer.hashCode(this.historyIndex) * 31 + (this.url == null ? 0 : this.url.hashCode())) * 31;
        return this.page.hashCode() + urlHash;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("HostSecondaryReturnPoint(historyIndex=");
        sb.append(this.historyIndex);
        sb.append(", url=");
        sb.append(this.url);
        sb.append(", page=");
        return sb.append(this.page).append(')').toString();
    }
}
