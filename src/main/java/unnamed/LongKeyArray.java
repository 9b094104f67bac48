/*
 * A map from long keys to values, kept sorted in parallel arrays for binary search. Removed slots
 * hold the DELETED marker and the garbage flag, and put reuses a marked slot or compacts before
 * growing.
 */
package unnamed;

import java.util.Arrays;

/** Sorted long keys with parallel values; removed entries stay as DELETED until compacted. */
public final class LongKeyArray {
    public long[] keys = new long[0];
    public Object[] values = new Object[0];
    public int size;
    public boolean garbage;

    public void put(long key, Object value) {
        // searchLongs gives a match index, or a negative value whose complement is the insertion
        // point.
        int i = ArraySearch.searchLongs(keys, size, key);
        if (i >= 0) {
            values[i] = value;
            return;
        }
        i = ~i;
        // A deleted slot at the insertion point can take the key directly, because the new key
        // still sorts between its neighbours.
        if (i < size && values[i] == LongArrayMarkers.DELETED) {
            keys[i] = key;
            values[i] = value;
            return;
        }
        // Compaction happens only when the arrays are full, and it moves entries, so the insertion
        // point is searched again.
        if (garbage && size >= keys.length) {
            compact();
            i = ~ArraySearch.searchLongs(keys, size, key);
        }
        if (size >= keys.length) {
            // Capacity in bytes, as for the int cache: (size + 1) * 8 rounded up to the next 2^n - 12.
            int capacity = (size + 1) * 8;
            for (int bits = 4; bits < 32; bits++) {
                int ideal = (1 << bits) - 12;
                if (capacity <= ideal) {
                    capacity = ideal;
                    break;
                }
            }
            keys = Arrays.copyOf(keys, capacity / 8);
            values = Arrays.copyOf(values, capacity / 8);
        }
        // Shifts the tail right by one in both arrays to open slot i, keeping keys sorted.
        if (size - i != 0) {
            System.arraycopy(keys, i, keys, i + 1, size - i);
            System.arraycopy(values, i, values, i + 1, size - i);
        }
        keys[i] = key;
        values[i] = value;
        size++;
    }

    private void compact() {
        int live = 0;
        for (int i = 0; i < size; i++) {
            if (values[i] != LongArrayMarkers.DELETED) {
                keys[live] = keys[i];
                values[live] = values[i];
                live++;
            }
        }
        // Clears the values left past the live count so they are not retained.
        for (int i = live; i < size; i++) {
            values[i] = null;
        }
        garbage = false;
        size = live;
    }
}
