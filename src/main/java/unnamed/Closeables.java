/*
 * Closes a resource after a failure by delegating to ResourceUtils.closeFinally.
 */
package unnamed;

public final class Closeables {
    private Closeables() {
    }

    public static void closeSuppressed(AutoCloseable closeable, Throwable cause) {
        ResourceUtils.closeFinally(closeable, cause);
    }
}
