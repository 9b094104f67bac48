package unnamed;

import java.util.Iterator;

/** Walks a SortedArrayMap's sorted list, then its overflow entries. */
public final class SortedMapIterator implements Iterator {
    private final SortedArrayMap map;
    private int position = -1;
    private boolean nextCalled;
    private Iterator overflowIterator;

    public SortedMapIterator(SortedArrayMap map) {
        this.map = map;
    }

    // Taken only once the list is exhausted, so removals from the list that refill it from the
    // overflow never disturb it.
    private Iterator overflow() {
        if (overflowIterator == null) {
            overflowIterator = map.overflowEntrySet().iterator();
        }
        return overflowIterator;
    }

    @Override
    public boolean hasNext() {
        return position + 1 < map.entries.size() || !map.overflow.isEmpty() && overflow().hasNext();
    }

    @Override
    public Object next() {
        nextCalled = true;
        if (++position < map.entries.size()) {
            return map.entries.get(position);
        }
        return overflow().next();
    }

    @Override
    public void remove() {
        if (!nextCalled) {
            throw new IllegalStateException("remove() was called before next()");
        }
        nextCalled = false;
        map.checkMutable();
        if (position < map.entries.size()) {
            map.removeAt(position--);
        } else {
            overflow().remove();
        }
    }
}
