/*
 * Gives subclasses two static helpers that pass straight to ResourceUtils: reporting a missing
 * property, and closing a resource after a failure. The owner argument is not kept.
 */
package unnamed;

/** Base of BaseTask. */
public abstract class TaskSupport {
    protected TaskSupport(Object owner) {
    }

    public static void fail(String property) {
        ResourceUtils.reportMissing(property);
    }

    public static void closeWithError(AutoCloseable closeable, Throwable cause) {
        ResourceUtils.closeFinally(closeable, cause);
    }
}
