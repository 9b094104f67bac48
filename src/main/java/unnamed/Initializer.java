package unnamed;

public final class Initializer {
    private Initializer() {
    }

    /** Process-wide preparation before the engine attaches; the engine stand-in needs none. */
    static void preSDKInit() {
    }
}
