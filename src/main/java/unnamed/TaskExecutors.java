/*
 * Holds the shared CallbackExecutor that UpdateTask listeners run on; it cannot be instantiated.
 */
package unnamed;

public final class TaskExecutors {
    public static final CallbackExecutor mainThread = new CallbackExecutor();

    private TaskExecutors() {
    }
}
