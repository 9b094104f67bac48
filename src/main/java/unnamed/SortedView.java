/*
 * Set view over a backing map whose behaviour depends on kind. For kind 1 it views a
 * SortedArrayMap's entries, turning add, contains and remove into putEntry, get and remove on that
 * map and passing clear through. Kind 0 takes its iterator from a LinearMap and its size from that
 * map's size field, and leaves add, clear, contains and remove to AbstractSet. Any kind other than
 * 0 uses the SortedArrayMap iterator and size.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

public class SortedView extends AbstractSet {
    public final int kind;
    public final Map backing;

    public SortedView(int kind, Map backing) {
        this.kind = kind;
        this.backing = backing;
    }

    @Override
    public boolean add(Object object) {
        switch (this.kind) {
            default: {
                return super.add(object);
            }
            case 1: 
        }
        Map.Entry entry = (Map.Entry) object;
        // An entry already present with an equal value is a no-op returning false; a present key
        // with a different value gets overwritten.
        if (this.contains(entry)) {
            return false;
        }
        ((SortedArrayMap) this.backing).putEntry((Comparable) entry.getKey(), entry.getValue());
        return true;
    }

    @Override
    public void clear() {
        switch (this.kind) {
            default: {
                super.clear();
                return;
            }
            case 1: 
        }
        ((SortedArrayMap) this.backing).clear();
    }

    @Override
    public boolean contains(Object object) {
        switch (this.kind) {
            default: {
                return super.contains(object);
            }
            case 1: 
        }
        Map.Entry entry = (Map.Entry) object;
        Object stored = ((SortedArrayMap) this.backing).get(entry.getKey());
        Object value = entry.getValue();
        // Null-aware comparison. An absent key also reads as null, so (k, null) counts as
        // contained only when k is in the map.
        boolean equal = stored == value || stored != null && stored.equals(value);
        return equal && (stored != null || ((SortedArrayMap) this.backing).containsKey(entry.getKey()));
    }

    @Override
    public Iterator iterator() {
        switch (this.kind) {
            default: {
                return new SortedMapIterator((SortedArrayMap) this.backing);
            }
            case 0: 
        }
        return new LinearMapIterator((LinearMap) this.backing);
    }

    @Override
    public boolean remove(Object object) {
        switch (this.kind) {
            default: {
                return super.remove(object);
            }
            case 1: 
        }
        Map.Entry entry = (Map.Entry) object;
        // The key is removed only when the entry's value also matches; otherwise the map is left
        // alone and false is returned.
        if (this.contains(entry)) {
            ((SortedArrayMap) this.backing).remove(entry.getKey());
            return true;
        }
        return false;
    }

    @Override
    public final int size() {
        switch (this.kind) {
            default: {
                return ((SortedArrayMap) this.backing).size();
            }
            case 0: 
        }
        return ((LinearMap) this.backing).size;
    }
}
