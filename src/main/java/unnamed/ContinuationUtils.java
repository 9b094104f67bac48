package unnamed;

public final class ContinuationUtils {
    private ContinuationUtils() {
    }

    public static Resumable intercepted(Resumable continuation) {
        return continuation instanceof CallResult ? ((CallResult) continuation).intercepted() : continuation;
    }

    /** No context element of this program keeps state on the thread, so there is nothing to install. */
    public static Object updateThreadContext(CoroutineContext context, Object countOrElement) {
        return null;
    }

    public static void restoreThreadContext(CoroutineContext context, Object oldState) {
    }
}
