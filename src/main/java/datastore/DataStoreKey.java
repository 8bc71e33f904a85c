package datastore;

public final class DataStoreKey implements k6.g_2 {
    /**
     * The one shared key. Every UpdateContext returns this same instance from getKey.
     */
    public static final DataStoreKey INSTANCE = new DataStoreKey();
}
