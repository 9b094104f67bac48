/*
 * Small static helpers that number enum values from 1, map a stored value back to its ordinal,
 * join strings, and turn a Brightness name into its stored value.
 */
package unnamed;

/** Helpers for enums kept as ints: value n stands for ordinal n - 1, and 0 for null. */
public final class EnumUtils {
    private EnumUtils() {
    }

    /**
     * range(3) gives {1, 2, 3}, which leaves 0 free to mean null.
     */
    public static int[] range(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    public static int ordinalOf(int value) {
        if (value == 0) {
            // A stored 0 means null, so asking for its ordinal throws.
            throw new NullPointerException();
        }
        return value - 1;
    }

    public static int ordinal(int value) {
        return ordinalOf(value);
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static int brightnessOf(String name) throws NoSuchFieldException {
        if ("Brightness.light".equals(name)) {
            return 1;
        }
        if ("Brightness.dark".equals(name)) {
            return 2;
        }
        throw new NoSuchFieldException("No such Brightness: " + name);
    }
}
