/*
 * Bidirectional cursor over an ImmutableList. Position sits between elements: next reads the
 * element at position and then advances, while previous steps back and then reads. Every read goes
 * through the list's get. The size is captured once at construction, and set and add are rejected.
 */
package app.immutable;

import java.util.ListIterator;
import java.util.NoSuchElementException;

import scanning.Preconditions;

public final class ImmutableListIterator extends IndexedIterator implements ListIterator {
    public final int size;
    /**
     * Ranges from 0 to size, and nextIndex reports it directly.
     */
    public int position;
    public final ImmutableList list;

    public ImmutableListIterator(ImmutableList list, int position) {
        super(0);
        int size = list.size();
        Preconditions.checkPositionIndex(position, size);
        this.size = size;
        this.position = position;
        this.list = list;
    }

    public final Object getElement(int index) {
        return list.get(index);
    }

    @Override // java.util.Iterator, java.util.ListIterator
    public final boolean hasNext() {
        return position < size;
    }

    @Override // java.util.ListIterator
    public final boolean hasPrevious() {
        return position > 0;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Example: on [a, b] at position 1, next returns b and leaves position at 2; previous then
        // returns b again and restores position 1.
        return getElement(position++);
    }

    @Override // java.util.ListIterator
    public final int nextIndex() {
        return position;
    }

    @Override // java.util.ListIterator
    public final Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        return getElement(--position);
    }

    @Override // java.util.ListIterator
    public final int previousIndex() {
        // Returns -1 at the start, following the ListIterator convention.
        return position - 1;
    }

    @Override // java.util.ListIterator
    public final void set(Object e) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.ListIterator
    public final void add(Object e) {
        throw new UnsupportedOperationException();
    }
}
