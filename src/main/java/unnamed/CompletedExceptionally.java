/*
 * Records the cause of a failed or cancelled job and whether it has been handled; _handled is 0 or
 * 1, and the shared field updater flips it atomically.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/** The final state of a job that failed or was cancelled. */
public final class CompletedExceptionally {
    /**
     * CoroutineBase uses this updater to mark a child's failure handled once the parent has taken
     * the cause.
     */
    public static final AtomicIntegerFieldUpdater<CompletedExceptionally> handledUpdater =
            AtomicIntegerFieldUpdater.newUpdater(CompletedExceptionally.class, "_handled");

    public final Throwable cause;
    private volatile int _handled;

    public CompletedExceptionally(Throwable cause, boolean handled) {
        this.cause = cause;
        this._handled = handled ? 1 : 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + cause + "]";
    }
}
