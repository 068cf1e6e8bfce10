package app.immutable;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Objects;

import scanning.Preconditions;

/**
 * View of an ImmutableMap whose array interleaves keys and values. Entry i's key is at slot 2i and
 * its value at slot 2i+1.
 */
public final class ImmutableEntryList<K, V> extends ImmutableList<Map.Entry<K, V>> {
    public final ImmutableMap table;

    public ImmutableEntryList(ImmutableMap table) {
        this.table = table;
    }

    @Override // java.util.List
    public final Map.Entry<K, V> get(int index) {
        ImmutableMap table = this.table;
        Preconditions.checkElementIndex(index, table.size);
        // For example, index 3 reads the key from slot 6 and the value from slot 7.
        int keyIndex = index + index;
        Object[] array = table.array;
        K key = (K) array[keyIndex];
        Objects.requireNonNull(key);
        V value = (V) array[keyIndex + 1];
        Objects.requireNonNull(value);
        // A new entry object is built on every get.
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }

    @Override
    public final int size() {
        return this.table.size;
    }
}
