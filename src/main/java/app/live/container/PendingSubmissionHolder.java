/*
 * Hands a stored entry back at most once, to the caller that asks with its id.
 */
package app.live.container;

import kotlin.jvm.internal.Intrinsics;


/**
 * Holds at most one pending [SubmissionEntry].
 */
public final class PendingSubmissionHolder {
    public SubmissionEntry pending;

    /**
     * 一次性读取并清空：命中 id 返回对应 [SubmissionEntry]；未命中或为空返回 null。
     */
    public final SubmissionEntry take(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        SubmissionEntry pending = this.pending;
        if (pending == null) {
            return null;
        }

        // A different id leaves the stored entry in place for a later matching take.
        if (!Intrinsics.areEqual(pending.id, id)) {
            return null;
        }

        this.pending = null;
        return pending;
    }

}
