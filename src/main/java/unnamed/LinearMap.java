/*
 * A map that keeps its entries in insertion order as key/value pairs in one flat array. put scans
 * every pair and either replaces the value or appends a pair, doubling the array when it is full.
 * removeAt shifts later pairs down, so indexes of entries after a removed one drop by one. keySet
 * and values are live views that read the current size field.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

/**
 * A small map in one array, key at 2i and value at 2i+1, found by linear search. Lookups and
 * removal by key go through the entry set.
 */
public class LinearMap extends AbstractMap {
    /**
     * Two slots per entry, so the starting 8 slots hold 4 entries before the first growth.
     */
    public Object[] array = new Object[8];
    public int size;

    public Object keyAt(int index) {
        return array[2 * index];
    }

    public Object valueAt(int index) {
        return array[2 * index + 1];
    }

    public Object setValueAt(int index, Object value) {
        Object old = array[2 * index + 1];
        array[2 * index + 1] = value;
        return old;
    }

    public Object removeAt(int index) {
        Object old = array[2 * index + 1];
        // Moves every later pair down two slots. With size 3 and index 0, this copies 4 slots from
        // position 2 to position 0.
        System.arraycopy(array, 2 * index + 2, array, 2 * index, 2 * (size - index - 1));
        size--;
        // Clears the now-unused last pair so the array keeps no reference to the moved entry.
        array[2 * size] = null;
        array[2 * size + 1] = null;
        return old;
    }

    @Override
    public Object put(Object key, Object value) {
        for (int i = 0; i < size; i++) {
            // Objects.equals allows a null key and matches it like any other key.
            if (Objects.equals(array[2 * i], key)) {
                return setValueAt(i, value);
            }
        }
        // Growth doubles the slots: when size reaches 4 with 8 slots, the array grows to 16 slots.
        if (2 * size == array.length) {
            array = Arrays.copyOf(array, 2 * array.length);
        }
        array[2 * size] = key;
        array[2 * size + 1] = value;
        size++;
        return null;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public Set entrySet() {
        return new SortedView(0, this);
    }

    @Override
    public Set keySet() {
        return new AbstractSet() {
            @Override
            public Iterator iterator() {
                return new CollectionIterator(LinearMap.this, 0);
            }

            @Override
            public int size() {
                // Reads the map's field on each call, so the view reflects later puts and
                // removals.
                return size;
            }
        };
    }

    @Override
    public Collection values() {
        return new AbstractCollection() {
            @Override
            public Iterator iterator() {
                return new CollectionIterator(LinearMap.this, 1);
            }

            @Override
            public int size() {
                return size;
            }
        };
    }
}
