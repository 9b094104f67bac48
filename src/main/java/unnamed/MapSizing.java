package unnamed;

public final class MapSizing {
    private MapSizing() {
    }

    /** A hash capacity that holds expectedSize entries without growing. */
    public static int capacityFor(int expectedSize) {
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < (1 << 30)) {
            return (int) (expectedSize / 0.75f + 1f);
        }
        return Integer.MAX_VALUE;
    }
}
