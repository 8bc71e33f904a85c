package datastore;

public final class ValueState extends StoreResult {
    public final Object value;
    public final int count;

    /**
     * Holds a value with its count. The version is handed to StoreResult.
     */
    public ValueState(Object value, int count, int version) {
        super(version);
        this.value = value;
        this.count = count;
    }
}
