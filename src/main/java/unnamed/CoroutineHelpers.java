package unnamed;

public final class CoroutineHelpers {
    /** Returned by makeCompleting while children still run: the job completes when the last one ends. */
    public static final Object COMPLETING_WAITING_CHILDREN = new Object();

    private CoroutineHelpers() {
    }

    /** Hands an exception nobody handled to the current thread's uncaught-exception handler. */
    public static void handleCoroutineException(CoroutineContext context, Throwable exception) {
        Thread thread = Thread.currentThread();
        try {
            thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
        } catch (Throwable ignored) {
            // Reporting must not fail the coroutine that reports.
        }
    }
}
