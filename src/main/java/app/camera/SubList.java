/*
 * A view of a contiguous slice of another ImmutableListBase that shifts each index by offset
 * instead of copying, sharing the delegate's backing array.
 */
package app.camera;

import com.google.common.base.Preconditions;

public final class SubList extends ImmutableListBase {
    public final transient int length;
    public final transient int offset;
    public final ImmutableListBase delegate;

    public SubList(ImmutableListBase delegate, int offset, int length) {
        this.delegate = delegate;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final Object get(int index) {
        // Bounds come from the slice length, not the delegate's; e.g. offset 2, length 3, get(1)
        // reads delegate index 3.
        Preconditions.checkElementIndex(index, this.length);
        return this.delegate.get(index + this.offset);
    }

    @Override
    public final int startIndex() {
        return this.delegate.startIndex() + this.offset;
    }

    @Override
    public final int endIndex() {
        // The slice's end is its start plus length, giving a half-open range.
        return this.delegate.startIndex() + this.offset + this.length;
    }

    @Override
    public final Object[] internalArray() {
        return this.delegate.internalArray();
    }

    @Override
    public final ImmutableListBase subList(int fromIndex, int toIndex) {
        Preconditions.checkPositionIndexes(fromIndex, toIndex, this.length);
        int offset = this.offset;
        // Slices the delegate directly with shifted bounds; e.g. offset 2, subList(1, 3) asks the
        // delegate for 3 to 5.
        return this.delegate.subList(fromIndex + offset, toIndex + offset);
    }

    @Override
    public final int size() {
        return this.length;
    }
}
