/*
 * Holds a key and a mutable value for its owning map; setValue first asks the map to check that it
 * may change, and equality follows the Map.Entry contract.
 */
package unnamed;

import java.util.Map;
import java.util.Objects;

/** An entry in the sorted list of a SortedArrayMap. */
public final class SortedEntry implements Map.Entry {
    public final SortedArrayMap map;
    public final Comparable key;
    public Object value;

    public SortedEntry(SortedArrayMap map, Comparable key, Object value) {
        this.map = map;
        this.key = key;
        this.value = value;
    }

    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Object setValue(Object value) {
        map.checkMutable();
        Object old = this.value;
        this.value = value;
        return old;
    }

    @Override
    public boolean equals(Object other) {
        // Equal to any Map.Entry with an equal key and value, not only a SortedEntry, so
        // comparisons with entries of other map types work.
        return other == this || other instanceof Map.Entry && Objects.equals(key, ((Map.Entry) other).getKey())
                && Objects.equals(value, ((Map.Entry) other).getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key) ^ Objects.hashCode(value);
    }
}
