package datastore;

import camera.ContextOps;

/**
 * Context element that links each update to its store, and to the update it is nested in, through
 * parent.
 */
public final class UpdateContext implements k6.f_2 {
    public final UpdateContext parent;
    public final DataStoreImpl store;

    public UpdateContext(UpdateContext parent, DataStoreImpl store) {
        this.parent = parent;
        this.store = store;
    }

    @Override
    public final k6.f_2 B(k6.g_2 key) {
        return ContextOps.get(this, key);
    }

    @Override
    public final k6.h_2 G(k6.h_2 context) {
        return ContextOps.plus(this, context);
    }

    @Override
    public final k6.h_2 N(k6.g_2 key) {
        return ContextOps.minusKey(this, key);
    }

    @Override
    public final Object P(Object initial, t6.p_2 operation) {
        // Folding over a single element applies operation exactly once.
        return operation.h(initial, this);
    }

    /**
     * Walks the whole parent chain and throws if this store appears anywhere in it. An update
     * nested in another on the same store therefore fails at any depth, and the recursion goes as
     * deep as the nesting.
     */
    public final void checkNested(DataStoreImpl store) {
        if (this.store == store) {
            throw new IllegalStateException("Calling updateData inside updateData on the same DataStore instance is not supported\nsince updates made in the parent updateData call will not be visible to the nested\nupdateData call. See https://issuetracker.google.com/issues/241760537 for details.".toString());
        }
        UpdateContext updateContext = this.parent;
        if (updateContext != null) {
            updateContext.checkNested(store);
        }
    }

    @Override
    public final k6.g_2 getKey() {
        return DataStoreKey.INSTANCE;
    }
}
