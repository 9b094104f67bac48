/*
 * A map of Comparable keys that keeps up to 16 entries in an ascending list searched by binary
 * search and places larger keys in a TreeMap. The overflow map holds entries only while the list
 * holds 16, and each overflow key is greater than every list key, so lookups try the list first
 * and then overflow. Inserting into a full list pushes its last entry into overflow, and removing
 * from the list pulls the smallest overflow entry back onto the list's end. Both collections start
 * as shared empty singletons and are replaced on first write; mutators throw while immutable is
 * set.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Keeps up to 16 entries in a sorted list and any further ones in an overflow tree map.
 */
public final class SortedArrayMap extends AbstractMap {
	public static final int ZERO = 0;

	public List entries;

	public Map overflow, descendingOverflow;

	/**
	 * Once true, every method that calls checkMutable, including overflowMap, throws
	 * UnsupportedOperationException.
	 */
	public boolean immutable;

	/**
	 * Entry-set view of kind 1, created on first request and reused afterwards.
	 */
	public volatile SortedView entrySetView;

	public static SortedArrayMap create() {
		SortedArrayMap map = new SortedArrayMap();
		map.entries = Collections.EMPTY_LIST;
		map.descendingOverflow = map.overflow = Collections.EMPTY_MAP;
		return map;
	}

	// Binary search over the sorted list; returns -(insertion point + 1) when the key is absent.
	public final int findIndex(Comparable comparable) {
		int size = entries.size();
		int high = size - 1;
		// Checking the last entry first answers appends without the loop; with keys 2, 5, 8, key 9
		// returns -(3 + 1) = -4, which is insertion point 3.
		if (high >= 0) {
			int compare = comparable.compareTo(((SortedEntry) entries.get(high)).key);
			if (compare > 0) {
				return -(size + 1);
			}
			if (compare == 0) {
				return high;
			}
		}
		int low = 0;
		while (low <= high) {
			// Parses as (high + low) >>> 1 because + binds tighter than the shift.
			int middle = high + low >>> 1;
			int compare = comparable.compareTo(((SortedEntry) entries.get(middle)).key);
			if (compare < 0) {
				high = middle - 1;
				continue;
			}
			if (compare <= 0) {
				return middle;
			}
			low = middle + 1;
		}
		// Here low is the insertion point, so a gap before index 2 returns -3.
		low = -low;
		return low - 1;
	}

	public final void checkMutable() {
		if (!immutable) return;
		UnsupportedOperationException unsupportedOperationException = new UnsupportedOperationException();
		throw unsupportedOperationException;
	}

	public final Entry entryAt(int index) {
		return (Entry) entries.get(index);
	}

	@Override
	public final void clear() {
		checkMutable();
		if (!entries.isEmpty()) {
			entries.clear();
		}
		if (!overflow.isEmpty()) {
			overflow.clear();
		}
	}

	@Override
	public final boolean containsKey(Object object) {
		// A key that is not Comparable fails this cast; a key missing from the list is then looked
		// up in overflow.
		object = (Comparable) object;
		boolean contains = findIndex((Comparable) object) >= 0 || overflow.containsKey(object);
		return contains;
	}

	public final Set overflowEntrySet() {
		if (overflow.isEmpty()) return Collections.EMPTY_SET;
		return overflow.entrySet();
	}

	public final SortedMap overflowMap() {
		checkMutable();
		// Swaps the shared empty map for a real TreeMap on first use so overflow stays ordered
		// with its smallest key first; descendingOverflow is a view of the same tree.
		if (overflow.isEmpty() && !(overflow instanceof TreeMap)) {
			TreeMap treeMap = new TreeMap();
			overflow = treeMap;
			descendingOverflow = treeMap.descendingMap();
		}
		return (SortedMap) overflow;
	}

	@Override
	public final Set entrySet() {
		if (entrySetView != null) return entrySetView;
		entrySetView = new SortedView(1, this);
		return entrySetView;
	}

	@Override
	public final boolean equals(Object object) {
		if (this == object) return true;
		if (!(object instanceof SortedArrayMap)) {
			return super.equals(object);
		}
		SortedArrayMap other = (SortedArrayMap) object;
		int size = this.size();
		int otherSize = other.size();
		if (size != otherSize) {
			return false;
		}
		int listSize = this.entries.size();
		int otherListSize = other.entries.size();
		// When the list sizes are equal, sorted entries can be compared by position; because the
		// total sizes already match, the overflow sizes match too.
		if (listSize == otherListSize) {
			int index = 0;
			while (index < listSize) {
				if (!this.entryAt(index).equals(other.entryAt(index))) {
					return false;
				}
				++index;
			}
			if (listSize == size) return true;
			return this.overflow.equals(other.overflow);
		}
		// Maps whose entries are split differently between list and overflow are compared as entry
		// sets.
		Set set = this.entrySet();
		Set otherSet = other.entrySet();
		return ((AbstractSet) set).equals(otherSet);
	}

	public final Object putEntry(Comparable comparable, Object object) {
		this.checkMutable();
		int index = this.findIndex(comparable);
		if (index >= 0) {
			return ((SortedEntry) this.entries.get(index)).setValue(object);
		}
		checkMutable();
		boolean empty = this.entries.isEmpty();
		// The first insert replaces the shared empty list with an ArrayList sized for 16 entries.
		if (empty && !(entries instanceof ArrayList)) {
			entries = new ArrayList(16);
		}
		int insertAt = -(index + 1);
		// Insertion point 16 means the key sorts after every list entry, so it goes to overflow,
		// where put also replaces an existing overflow key and returns its old value.
		if (insertAt >= 16) {
			return this.overflowMap().put(comparable, object);
		}
		// Example: with 16 entries and insertion point 3, the entry at index 15 moves to overflow
		// and the new entry goes in at index 3, so the list stays at 16.
		if (entries.size() == 16) {
			SortedEntry last = (SortedEntry) entries.remove(15);
			overflowMap().put(last.key, last.value);
		}
		entries.add(insertAt, new SortedEntry(this, comparable, object));
		return null;
	}

	@Override
	public final Object get(Object object) {
		object = (Comparable) object;
		int index = this.findIndex((Comparable) object);
		if (index >= 0) {
			return ((SortedEntry) this.entries.get(index)).value;
		}
		return this.overflow.get(object);
	}

	public final Object removeAt(int index) {
		this.checkMutable();
		Object value = ((SortedEntry) this.entries.remove(index)).value;
		// Refills the freed slot with the smallest overflow key; appending keeps the list sorted
		// because that key is larger than every list key.
		if (!this.overflow.isEmpty()) {
			Iterator iterator = this.overflowMap().entrySet().iterator();
			Entry entry = (Entry) iterator.next();
			this.entries.add(new SortedEntry(this, (Comparable) entry.getKey(), entry.getValue()));
			iterator.remove();
		}
		return value;
	}

	@Override
	public final int hashCode() {
		// Adds the list entries' hashes to the overflow map's hash, which for a TreeMap is itself
		// the sum of its entry hashes.
		int size = this.entries.size();
		int index = 0;
		int hash = 0;
		while (index < size) {
			hash += ((SortedEntry) this.entries.get(index)).hashCode();
			++index;
		}
		int overflowSize = this.overflow.size();
		if (overflowSize <= 0) return hash;
		return hash + this.overflow.hashCode();
	}

	@Override
	public final Object put(Object object, Object value) {
		return this.putEntry((Comparable) object, value);
	}

	@Override
	public final Object remove(Object object) {
		this.checkMutable();
		object = (Comparable) object;
		int index = this.findIndex((Comparable) object);
		if (index >= 0) {
			return this.removeAt(index);
		}
		// Keys absent from the list can only be in overflow; removing there leaves the full list
		// unchanged.
		if (this.overflow.isEmpty()) {
			return null;
		}
		return this.overflow.remove(object);
	}

	@Override
	public final int size() {
		return this.entries.size() + this.overflow.size();
	}
}
