package unnamed;

public final class Initializer {
    private static boolean initialized;

    private Initializer() {
    }

    /** One-time, process-wide preparation before the engine attaches; later calls do nothing. */
    static synchronized void preSDKInit() {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
