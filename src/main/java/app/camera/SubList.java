package app.camera;

/**
 * A window of length elements over delegate, starting at offset. Reads go through to delegate.
 */
public final class SubList extends SeamlessEnterTask {
    public final transient int length;
    public final transient int offset;
    public final SeamlessEnterTask delegate;

    public SubList(SeamlessEnterTask delegate, int offset, int length) {
        this.delegate = delegate;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final Object get(int index) {
        // The index is checked against length before offset is added, so reads cannot pass the
        // window's end.
        app.camera.P6_2.a(index, this.length);
        return this.delegate.get(index + this.offset);
    }

    @Override
    public final int startIndex() {
        return this.delegate.startIndex() + this.offset;
    }

    @Override
    public final int endIndex() {
        // Example: delegate start 2, offset 3, length 4 gives start 5 and end 9.
        return this.delegate.startIndex() + this.offset + this.length;
    }

    @Override
    public final Object[] internalArray() {
        return this.delegate.internalArray();
    }

    @Override
    public final SeamlessEnterTask subList(int fromIndex, int toIndex) {
        app.camera.P6_2.b(fromIndex, toIndex, this.length);
        int offset = this.offset;
        // A nested view is built directly on delegate, so offsets never stack view on view.
        return this.delegate.subList(fromIndex + offset, toIndex + offset);
    }

    @Override
    public final int size() {
        return this.length;
    }
}
