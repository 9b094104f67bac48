package unnamed;

public final class Helpers {
    /** The key of the dispatcher element in a context. */
    public static final Object INTERCEPTOR_KEY = new Object();

    private Helpers() {
    }
}
