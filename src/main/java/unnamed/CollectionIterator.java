/*
 * Walks a LinearMap's keys (type 0), a LinearMap's values (type 1) or a LinearSet's elements (type
 * 2) by position, from 0 up to a size taken at construction. remove deletes the element last
 * returned and steps index and size back by one, so iteration goes on at the same position.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class CollectionIterator implements Iterator, KotlinMarker {

    public Object source;

    /**
     * Set by next and cleared by remove, so each remove needs its own next before it.
     */
    public boolean removable;

    public int size;
    public int index;
    public CollectionIterator(LinearSet set) {
        this(set.size);
        this.type = 2;
        this.source = set;
    }

    public int type;
    public CollectionIterator(LinearMap linearMap, int type) {
        this(linearMap.size);
        this.type = type;
        this.source = linearMap;
    }

    @Override
    public final boolean hasNext() {
        return index < size;
    }

    @Override
    public final Object next() {
        Object object;
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int position = index;
        int currentType = type;
        Object target = source;

        switch (currentType) {
            case 0:
                object = ((LinearMap)target).keyAt(position);
                break;
            case 1:
                object = ((LinearMap)target).valueAt(position);
                break;
            default:
                object = ((LinearSet)target).array[position];
                break;
        }
        index++;
        removable = true;
        return object;
    }

    @Override
    public final void remove() {
        int position = 0;
        if (removable) {
            // Example: after next has returned positions 0 and 1, index is 2. remove deletes
            // position 1 and sets index to 1, and size drops by one so hasNext stays in step with
            // the shorter collection.
            position = index - 1;
            index = position;
            int currentType = type;
            Object target = source;

            switch (currentType) {
                case 0:
                    ((LinearMap)target).removeAt(position);
                    break;
                case 1:
                    ((LinearMap)target).removeAt(position);
                    break;
                default:
                    ((LinearSet)target).removeAt(position);
                    break;
            }
            size = size - 1;
            removable = false;
        } else {
            ErrorLog.fail("Call next() before removing an element.");
        }

    }
    public CollectionIterator(int size) {
        this.size = size;
    }
}
