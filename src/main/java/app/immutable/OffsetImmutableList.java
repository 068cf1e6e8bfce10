/*
 * Read-only view over every other slot of a shared array, starting at offset: index i reads slot
 * 2i + offset. Over an array that interleaves keys and values, offset 0 yields keys and offset 1
 * yields values; for example, index 2 with offset 1 reads slot 5.
 */
package app.immutable;

import java.util.Objects;

import scanning.Preconditions;

public final class OffsetImmutableList<E> extends ImmutableList<E> {
    public final transient Object[] array;
    public final transient int offset;
    public final transient int length;

    public OffsetImmutableList(Object[] array, int offset, int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;
    }

    @Override // java.util.List
    public final E get(int index) {
        Preconditions.checkElementIndex(index, this.length);
        int keyIndex = index + index + this.offset;
        E e = (E) this.array[keyIndex];
        Objects.requireNonNull(e);
        return e;
    }

    @Override
    public final int size() {
        return this.length;
    }
}
