/*
 * Base for read-only random-access lists: subclasses supply get and size, and the queries,
 * equality, hashing, iteration and sublists here are built on those two calls. The index-based
 * mutators here throw UnsupportedOperationException. Iterators are ImmutableListIterator cursors
 * over the list, and sublists are ImmutableSubList views that refer to the parent instead of
 * copying it.
 */
package app.immutable;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

import scanning.Preconditions;

public abstract class ImmutableList<E> extends AbstractImmutableCollection<E> implements List<E>, RandomAccess {
    /**
     * Shared by every empty list; its position stays at 0 because next and previous both throw
     * before moving it.
     */
    public static final ImmutableListIterator EMPTY_ITR = new ImmutableListIterator(RegularImmutableList.EMPTY, 0);

    @Override // java.util.List
    public final ListIterator<E> listIterator() {
        return listIterator(0);
    }

    @Override // java.util.List
    public final void add(int index, E e) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.List
    public final boolean addAll(int index, Collection<? extends E> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int copyIntoArray(Object[] dst) {
        int size = size();
        for (int i = 0; i < size; i++) {
            dst[i] = get(i);
        }
        return size;
    }

    @Override // java.util.Collection, java.util.List
    public final boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != this) {
            if (obj instanceof List) {
                List<?> other = (List) obj;
                int size = size();
                if (size == other.size()) {
                    // When the other list is also random-access, elements are compared by index;
                    // otherwise both lists are walked with iterators.
                    if (other instanceof RandomAccess) {
                        for (int i = 0; i < size; i++) {
                            E element = get(i);
                            Object otherElement = other.get(i);
                            // A null element matches only a null counterpart: identical references
                            // pass, and otherwise a null element fails before equals is called.
                            if (element != otherElement && (element == null || !element.equals(otherElement))) {
                                return false;
                            }
                        }
                        return true;
                    }
                    Iterator<E> it1 = listIterator(0);
                    Iterator<?> it2 = other.iterator();
                    do {
                        if (!it1.hasNext()) {
                            return !it2.hasNext();
                        }
                        if (!it2.hasNext()) {
                            return false;
                        }
                        E element = it1.next();
                        Object otherElement = it2.next();
                        if (!(element == otherElement || (element != null && element.equals(otherElement)))) {
                            return false;
                        }
                    } while (true);
                }
            }
            return false;
        }
        return true;
    }

    @Override // java.util.List
    public ImmutableList<E> subList(int fromIndex, int toIndex) {
        // Example: on a list of 5, subList(1, 3) gives a view with offset 1 and length 2,
        // subList(0, 5) returns this, and subList(2, 2) returns the shared EMPTY list.
        Preconditions.checkPositionIndexes(fromIndex, toIndex, size());
        int length = toIndex - fromIndex;
        if (length == size()) {
            return this;
        }
        if (length == 0) {
            return RegularImmutableList.EMPTY;
        }
        return new ImmutableSubList<>(this, fromIndex, length);
    }

    @Override // java.util.List
    public final ImmutableListIterator listIterator(int index) {
        Preconditions.checkPositionIndex(index, size());
        if (isEmpty()) {
            return EMPTY_ITR;
        }
        return new ImmutableListIterator(this, index);
    }

    @Override
    public final int hashCode() {
        int size = size();
        int hashCode = 1;
        for (int i = 0; i < size; i++) {
            // Uses the same formula as List.hashCode; for the single element "a" (hash 97) the
            // result is 31 * 1 + 97 = 128.
            hashCode = hashCode * 31 + get(i).hashCode();
        }
        return hashCode;
    }

    @Override // java.util.List
    public final int indexOf(Object o) {
        // A null argument is never found, since RegularImmutableList, OffsetImmutableList and
        // ImmutableEntryList reject null elements in get; contains depends on this through
        // indexOf.
        if (o == null) {
            return -1;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            if (o.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override // java.util.List, java.util.Collection
    public final Iterator<E> iterator() {
        return listIterator(0);
    }

    @Override // java.util.List
    public final int lastIndexOf(Object o) {
        if (o == null) {
            return -1;
        }
        for (int i = size() - 1; i >= 0; i--) {
            if (o.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override // java.util.List
    public final E remove(int index) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.List
    public final E set(int index, E e) {
        throw new UnsupportedOperationException();
    }
}
