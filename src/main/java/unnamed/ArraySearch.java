/*
 * Binary searches over the first size elements of sorted int or long arrays. Each returns the
 * index of a match, or the bitwise complement of the insertion point.
 */
package unnamed;

public final class ArraySearch {
    private ArraySearch() {
    }

    /** Index of value in array[0, size), or the bitwise complement of its insertion point. */
    public static int searchInts(int size, int value, int[] array) {
        int lo = 0;
        // With size 0, hi is -1 and the loop never runs, so the result is ~0, that is -1.
        int hi = size - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even when lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            int midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // Searching 5 in [1, 3, 7] ends with lo at 2 and returns -3. Applying ~ recovers 2.
        return ~lo;
    }

    public static int searchLongs(long[] array, int size, long value) {
        int lo = 0;
        int hi = size - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            long midVal = array[mid];
            if (midVal < value) {
                lo = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return ~lo;
    }
}
