package unnamed;

public final class Initializer {
    private Initializer() {
    }

    /** Process-wide preparation before the engine attaches; there is none to do. */
    static void preSDKInit() {
    }
}
