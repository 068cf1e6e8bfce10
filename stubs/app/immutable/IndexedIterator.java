// Compile-only stand-in for an outside library's indexed iterator base (dead path in this app).
package app.immutable;

import java.util.Iterator;

public abstract class IndexedIterator implements Iterator {
    public IndexedIterator(int position) {
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
