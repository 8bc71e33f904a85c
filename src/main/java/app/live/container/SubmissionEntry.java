/*
 * Pairs an id with a mutable submitted flag; PendingSubmissionHolder matches entries by id alone.
 */
package app.live.container;

import kotlin.jvm.internal.Intrinsics;

/**
 * An entry id together with whether it has been submitted.
 */
public final class SubmissionEntry {
    public final String id;
    public boolean submitted;

    public SubmissionEntry(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.submitted = false;
    }

    /**
     * Equality needs both the same id and the same submitted value.
     */
    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof SubmissionEntry) {
                SubmissionEntry other = (SubmissionEntry) o;
                if (Intrinsics.areEqual(this.id, other.id) && this.submitted == other.submitted) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false. So id "a" (hash 97), not yet
        // submitted, hashes to 97*31+1237 = 4244.
        int m = this.id.hashCode() * 31;
        return Boolean.hashCode(this.submitted) + m;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Entry(id=");
        sb.append(this.id);
        sb.append(", submitted=");
        return sb.append(this.submitted).append(')').toString();
    }
}
