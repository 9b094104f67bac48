package unnamed;

public final class LongArrayMarkers {
    /** Marks a removed LongKeyArray slot; compared by identity. */
    public static final Object DELETED = new Object();

    private LongArrayMarkers() {
    }
}
