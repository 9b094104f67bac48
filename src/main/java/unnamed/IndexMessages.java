/*
 * Builds a message from a prefix and an index, or from an index, a separator and a length. For
 * example (3, 5, "Index ", ", size ") gives "Index 3, size 5".
 */
package unnamed;

public final class IndexMessages {
    private IndexMessages() {
    }

    static String withIndex(int index, String prefix) {
        return prefix + index;
    }

    static String withIndexAndLength(int index, int length, String prefix, String separator) {
        return prefix + index + separator + length;
    }
}
