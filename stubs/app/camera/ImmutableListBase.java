// Stand-in for the part of Guava's ImmutableList that the SubList copy builds on and that Guava
// keeps package-private (its constructor and the backing-array members internalArray,
// internalArrayStart and internalArrayEnd, here startIndex and endIndex); the list itself is
// java.util.AbstractList, which refuses changes as an immutable list does.
package app.camera;

import java.util.AbstractList;

public abstract class ImmutableListBase extends AbstractList {
    public abstract int startIndex();

    public abstract int endIndex();

    public abstract Object[] internalArray();

    @Override
    public abstract ImmutableListBase subList(int fromIndex, int toIndex);
}
