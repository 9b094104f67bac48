package unnamed;

public final class ContinuationUtils {
    private static final ThreadLocal<CoroutineContext> CURRENT = new ThreadLocal<>();

    private ContinuationUtils() {
    }

    public static Resumable intercepted(Resumable continuation) {
        return continuation instanceof CallResult ? ((CallResult) continuation).intercepted() : continuation;
    }

    /** Makes context the thread's current coroutine context; returns the one it replaces. */
    public static Object updateThreadContext(CoroutineContext context, Object countOrElement) {
        CoroutineContext old = CURRENT.get();
        CURRENT.set(context);
        return old;
    }

    public static void restoreThreadContext(CoroutineContext context, Object oldState) {
        CURRENT.set((CoroutineContext) oldState);
    }
}
