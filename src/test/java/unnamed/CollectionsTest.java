/*
 * Tests the small collection types. LinearMap and LinearSet keep insertion order and allow removal
 * through iterators. SortedArrayMap keeps sixteen sorted entries with the rest in an overflow,
 * returns insertion points for missing keys and can be made immutable. ByteArraySlice checks its
 * bounds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    @Test
    public void linearMapAndSetIterateAndRemoveWhileIterating() {
        LinearMap map = new LinearMap();
        for (int i = 0; i < 10; i++) {
            map.put("k" + i, i);
        }
        // put on an existing key replaces the value and returns the old one, here 3.
        assertEquals(3, map.put("k3", 30));
        assertEquals(30, map.get("k3"));
        Iterator keys = map.keySet().iterator();
        keys.next();
        // The first key in insertion order, k0, is removed; a second remove without a call to next
        // is illegal.
        keys.remove();
        assertThrows(IllegalStateException.class, keys::remove);
        while (keys.hasNext()) {
            // Keys compare as strings, so this removes k1 through k4 and keeps k5 through k9.
            if (((String) keys.next()).compareTo("k5") < 0) {
                keys.remove();
            }
        }
        assertEquals(List.of(5, 6, 7, 8, 9), new ArrayList<>(map.values()));
        // setValue on an entry writes through to the map.
        for (Object entry : map.entrySet()) {
            ((Map.Entry) entry).setValue(0);
        }
        assertEquals(0, map.remove("k9"));
        assertEquals(Map.of("k5", 0, "k6", 0, "k7", 0, "k8", 0), map);

        LinearSet set = new LinearSet();
        assertTrue(set.add("a"));
        assertTrue(set.add("b"));
        assertTrue(set.add("c"));
        // A duplicate add returns false and leaves the order unchanged.
        assertFalse(set.add("b"));
        assertTrue(set.remove("a"));
        assertEquals(List.of("b", "c"), new ArrayList<>(set));
    }

    @Test
    public void sortedMapKeepsSixteenSortedThenOverflows() {
        SortedArrayMap map = SortedArrayMap.create();
        // Keys 38 down to 0 in steps of 2 give 20 entries. The 16 smallest, 0 through 30, stay in
        // the list, and 32 through 38 overflow.
        for (int i = 19; i >= 0; i--) {
            map.put(i * 2, "v" + i);
        }
        assertEquals(16, map.entries.size());
        assertEquals(4, map.overflow.size());
        List<Object> keys = new ArrayList<>();
        // Iteration yields all 20 keys in ascending order, 0 first and 38 last.
        for (Object entry : map.entrySet()) {
            keys.add(((Map.Entry) entry).getKey());
        }
        assertEquals(20, keys.size());
        assertEquals(0, keys.get(0));
        assertEquals(38, keys.get(19));
        // Removing from the list refills it from the overflow.
        assertEquals("v0", map.remove(0));
        assertEquals(16, map.entries.size());
        // After 0 leaves, the list holds 2 through 32, so 32 is its last entry.
        assertEquals(32, ((SortedEntry) map.entries.get(15)).key);
    }

    @Test
    public void findIndexFastPathAndInsertionPoints() {
        SortedArrayMap map = SortedArrayMap.create();
        map.put(10, "a");
        map.put(20, "b");
        map.put(30, "c");
        // A missing key gives minus its insertion point minus one. 40 would go at index 3, giving
        // -4; 15 at index 1 gives -2; 5 at index 0 gives -1.
        assertEquals(-4, map.findIndex(40));
        assertEquals(2, map.findIndex(30));
        assertEquals(1, map.findIndex(20));
        assertEquals(-2, map.findIndex(15));
        assertEquals(-1, map.findIndex(5));
    }

    @Test
    public void entrySetAddRemoveAndImmutability() {
        SortedArrayMap map = SortedArrayMap.create();
        map.put(1, "one");
        // An equal entry is not added again. The same key with a new value replaces it and counts
        // as a change, while removing with the stale value fails.
        assertFalse(map.entrySet().add(new SimpleEntry<>(1, "one")));
        assertTrue(map.entrySet().add(new SimpleEntry<>(1, "uno")));
        assertFalse(map.entrySet().remove(new SimpleEntry<>(1, "one")));
        assertTrue(map.entrySet().add(new SimpleEntry<>(2, "two")));
        assertTrue(map.entrySet().remove(new SimpleEntry<>(2, "two")));
        assertEquals(Map.of(1, "uno"), map);
        // Once the map is immutable, put and entry setValue throw, and remove on an iterator
        // before next is illegal.
        map.immutable = true;
        assertThrows(UnsupportedOperationException.class, () -> map.put(3, "three"));
        Map.Entry entry = (Map.Entry) map.entrySet().iterator().next();
        assertThrows(UnsupportedOperationException.class, () -> entry.setValue("x"));
        Iterator iterator = map.entrySet().iterator();
        assertThrows(IllegalStateException.class, iterator::remove);
    }

    @Test
    public void byteArraySliceBoundsCopyAndOffset() {
        byte[] source = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // The slice covers source bytes 3 through 6 from offset 3, so byteAt(3) is 6.
        ByteArraySlice slice = new ByteArraySlice(source, 3, 4);
        assertEquals(4, slice.size());
        assertEquals(3, slice.getOffset());
        assertEquals(6, slice.byteAt(3));
        // internalByteAt adds the offset without checking the size: 4 plus 3 reads source[7].
        assertEquals(7, slice.internalByteAt(4));
        byte[] copy = new byte[2];
        slice.copyTo(copy, 2);
        assertArrayEquals(new byte[] {3, 4}, copy);
        assertEquals("Index > length: 4, 4",
                assertThrows(ArrayIndexOutOfBoundsException.class, () -> slice.byteAt(4)).getMessage());
        assertEquals("Index < 0: -1",
                assertThrows(ArrayIndexOutOfBoundsException.class, () -> slice.byteAt(-1)).getMessage());
        // Offset 8 plus length 4 ends at 12, past the 10-byte source.
        assertEquals("End index: 12 >= 10",
                assertThrows(IndexOutOfBoundsException.class, () -> new ByteArraySlice(source, 8, 4)).getMessage());
        assertEquals("Beginning index: -1 < 0",
                assertThrows(IndexOutOfBoundsException.class, () -> new ByteArraySlice(source, -1, 2)).getMessage());
    }
}
