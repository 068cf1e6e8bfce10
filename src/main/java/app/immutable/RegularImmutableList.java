/*
 * Immutable list backed by the first length slots of an array, which may be longer. get rejects
 * null slots, and EMPTY is the shared zero-length instance.
 */
package app.immutable;

import java.util.Objects;

import scanning.Preconditions;

public final class RegularImmutableList<E> extends ImmutableList<E> {
    public static final RegularImmutableList EMPTY = new RegularImmutableList(new Object[0], 0);
    public final transient Object[] array;
    public final transient int length;

    public RegularImmutableList(Object[] array, int length) {
        this.array = array;
        this.length = length;
    }

    @Override
    public final int copyIntoArray(Object[] dst) {
        int length = this.length;
        // Bulk-copies length slots; dst must hold at least that many, or arraycopy throws.
        System.arraycopy(this.array, 0, dst, 0, length);
        return length;
    }

    @Override
    public final int getEndOffset() {
        // Start 0 and end length mark the live range that sublist views offset into through
        // getInternalArray.
        return this.length;
    }

    @Override
    public final int getStartOffset() {
        return 0;
    }

    @Override
    public final Object[] getInternalArray() {
        return this.array;
    }

    @Override // java.util.List
    public final E get(int index) {
        Preconditions.checkElementIndex(index, this.length);
        E e = (E) this.array[index];
        Objects.requireNonNull(e);
        return e;
    }

    @Override
    public final int size() {
        return this.length;
    }
}
