/*
 * A set that stores elements in insertion order in one array. add rejects duplicates by a linear
 * Objects.equals scan and doubles the array when it is full. removeAt closes the gap by shifting.
 * Membership tests and removal go through the iterator.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/** A small set in one array, searched linearly; contains and remove go through the iterator. */
public class LinearSet extends AbstractSet {
    public Object[] array = new Object[4];
    public int size;

    @Override
    public boolean add(Object element) {
        for (int i = 0; i < size; i++) {
            if (Objects.equals(array[i], element)) {
                return false;
            }
        }
        // Capacity doubles when full: 4 slots become 8 when a fifth element arrives.
        if (size == array.length) {
            array = Arrays.copyOf(array, 2 * size);
        }
        array[size++] = element;
        return true;
    }

    public Object removeAt(int index) {
        Object old = array[index];
        // Shifts later elements left by one and then clears the freed last slot.
        System.arraycopy(array, index + 1, array, index, size - index - 1);
        array[--size] = null;
        return old;
    }

    @Override
    public Iterator iterator() {
        return new CollectionIterator(this);
    }

    @Override
    public int size() {
        return size;
    }
}
