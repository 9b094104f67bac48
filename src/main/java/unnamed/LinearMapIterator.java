/*
 * Iterates a LinearMap's entries while acting as the entry for the current index. next advances
 * index and marks the entry usable. The getters and setValue read or write the map at that index.
 * remove deletes the pair and steps index back, so the shifted-in pair is visited next.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

/** Entry-set iterator of a LinearMap that is itself the current entry. */
public final class LinearMapIterator implements Iterator, Map.Entry {
    private final LinearMap map;
    /**
     * Starts before the first pair; the first next moves it to 0.
     */
    private int index = -1;
    /**
     * True only between a next and a remove; every accessor throws while it is false.
     */
    private boolean entryValid;

    public LinearMapIterator(LinearMap map) {
        this.map = map;
    }

    @Override
    public boolean hasNext() {
        return index + 1 < map.size;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        index++;
        entryValid = true;
        return this;
    }

    @Override
    public void remove() {
        checkEntry();
        // After removing index 2, index becomes 1, so the following next returns index 2 again,
        // which now holds the former third pair.
        map.removeAt(index--);
        entryValid = false;
    }

    @Override
    public Object getKey() {
        checkEntry();
        return map.keyAt(index);
    }

    @Override
    public Object getValue() {
        checkEntry();
        return map.valueAt(index);
    }

    @Override
    public Object setValue(Object value) {
        checkEntry();
        return map.setValueAt(index, value);
    }

    private void checkEntry() {
        if (!entryValid) {
            throw new IllegalStateException("This container does not support retaining Map.Entry objects");
        }
    }

    @Override
    public boolean equals(Object other) {
        // Compares against whatever pair is current at call time, so the result changes as
        // iteration moves on.
        return other instanceof Map.Entry && Objects.equals(((Map.Entry) other).getKey(), getKey())
                && Objects.equals(((Map.Entry) other).getValue(), getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getKey()) ^ Objects.hashCode(getValue());
    }
}
