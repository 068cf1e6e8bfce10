// Compile-only stand-in for an outside library's read-only collection base (dead path in this app).
package app.immutable;

import java.util.AbstractCollection;
import java.util.Collection;

/**
 * Every mutator throws UnsupportedOperationException; the array accessors return 0 or null instead
 * of any contents.
 */
public abstract class AbstractImmutableCollection<E> extends AbstractCollection<E> {
    @Override
    public boolean add(E e) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    public int copyIntoArray(Object[] dst) {
        return 0;
    }

    public Object[] getInternalArray() {
        return null;
    }

    public int getStartOffset() {
        return 0;
    }

    public int getEndOffset() {
        return 0;
    }
}
