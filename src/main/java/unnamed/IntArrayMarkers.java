package unnamed;

public final class IntArrayMarkers {
    /** Marks a removed IntKeyArray slot; compared by identity. */
    public static final Object DELETED = new Object();

    private IntArrayMarkers() {
    }
}
