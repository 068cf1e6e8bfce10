/*
 * Window onto a parent ImmutableList that shares its storage. Index i maps to parent index offset
 * + i, and the start and end offsets add the parent's start.
 */
package app.immutable;

import scanning.Preconditions;

public final class ImmutableSubList<E> extends ImmutableList<E> {
    public final ImmutableList<E> parent;
    public final transient int offset;
    public final transient int length;

    public ImmutableSubList(ImmutableList<E> parent, int offset, int length) {
        this.parent = parent;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public final int getEndOffset() {
        return this.parent.getStartOffset() + this.offset + this.length;
    }

    @Override
    public final int getStartOffset() {
        return this.parent.getStartOffset() + this.offset;
    }

    @Override
    public final Object[] getInternalArray() {
        return this.parent.getInternalArray();
    }

    @Override
    public final ImmutableList<E> subList(int fromIndex, int toIndex) {
        Preconditions.checkPositionIndexes(fromIndex, toIndex, this.length);
        int offset = this.offset;
        // Delegates with shifted bounds, so the new view wraps this view's parent and not this
        // view: at offset 2, subList(1, 3) becomes parent.subList(3, 5).
        return this.parent.subList(fromIndex + offset, toIndex + offset);
    }

    @Override // java.util.List
    public final E get(int index) {
        // The index is checked against this view's length before offsetting, so indexes past the
        // view fail even where the parent has elements.
        Preconditions.checkElementIndex(index, this.length);
        return this.parent.get(index + this.offset);
    }

    @Override
    public final int size() {
        return this.length;
    }
}
