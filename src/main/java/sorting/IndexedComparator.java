package sorting;

import java.util.Comparator;

import app.net.PoolDomain;

/**
 * Orders the domains of a pool. Kind 5 (API domains) and kind 6 (resource domains) both put the
 * lowest priority number first.
 */
public final class IndexedComparator implements Comparator<Object> {
    public final int kind;

    public IndexedComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        return Integer.compare(((PoolDomain) a).priority, ((PoolDomain) b).priority);
    }
}
