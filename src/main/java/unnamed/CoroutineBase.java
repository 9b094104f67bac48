/*
 * Tracks a job's lifecycle under its own lock. attachParent registers the job as a child, and
 * cancelWith records the first cause and spreads it to the children. makeCompleting proposes a
 * final state, which waits while children run, and finish publishes that state and tells the
 * parent. Completion flows upward through childDone, which finishes a completing parent when its
 * last child ends. Failures that are not cancellations also travel upward by cancelling the
 * parent.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;

/**
 * A job: active until its body completes, then completing while children still run, then final
 * with a value or a CompletedExceptionally. A cancelled job ends cancelled whatever its body
 * returns; a child that fails cancels its parent.
 */
public abstract class CoroutineBase implements CancellableJob {
    /**
     * Sentinel meaning no final state has been set; null cannot serve, because a final state may
     * itself be null.
     */
    private static final Object INCOMPLETE = new Object();

    private Object finalState = INCOMPLETE;
    private boolean completing;
    /**
     * The proposed state, held while children finish and cleared once it is used.
     */
    private Object pending;
    /**
     * The first cancellation cause, or null; cancelWith never replaces a cause once it is set.
     */
    private Throwable cancelCause;
    private CoroutineBase parent;
    private final ArrayList<CoroutineBase> children = new ArrayList<>();

    /** No coroutine here is created lazy: each one is active from the start. */
    public CoroutineBase(boolean active) {
    }

    /** Runs while a subclass is still being constructed, so it calls no overridable method of this job. */
    public final void attachParent(CoroutineBase parent) {
        if (parent == null) {
            return;
        }
        // Locking the parent keeps its check-and-add from interleaving with the parent's own
        // cancellation or completion.
        synchronized (parent) {
            if (parent.cancelCause == null && parent.finalState == INCOMPLETE) {
                parent.children.add(this);
                this.parent = parent;
                return;
            }
        }
        synchronized (this) {
            // A parent that is already cancelled or final makes this job start cancelled, with the
            // parent's cause or a new CancellationException.
            cancelCause = parent.cancelCause != null ? parent.cancelCause : new CancellationException("Parent job is complete");
        }
    }

    public final Object makeCompleting(Object proposed) {
        synchronized (this) {
            // A second completion attempt throws IllegalStateException.
            if (completing || finalState != INCOMPLETE) {
                throw new IllegalStateException("Job " + this + " is already complete or completing, but is being completed with " + proposed);
            }
            completing = true;
            // While children remain, completion is deferred; childDone finishes with pending when
            // the last child ends.
            if (!children.isEmpty()) {
                pending = proposed;
                return CoroutineHelpers.COMPLETING_WAITING_CHILDREN;
            }
        }
        // finish runs outside the lock because it calls into the parent.
        return finish(proposed);
    }

    private Object finish(Object state) {
        CoroutineBase parent;
        synchronized (this) {
            // A cancelled job ends exceptionally with its cancellation cause, whatever it
            // proposed; an exceptional proposal is kept as given.
            if (cancelCause != null && !(state instanceof CompletedExceptionally)) {
                state = new CompletedExceptionally(cancelCause, false);
            }
            finalState = state;
            parent = this.parent;
            // The parent link is cleared, so the parent is told only once.
            this.parent = null;
        }
        if (parent != null) {
            Throwable cause = state instanceof CompletedExceptionally ? ((CompletedExceptionally) state).cause : null;
            // Only non-cancellation failures cancel the parent, and the state is then marked
            // handled. Example: a child failing with an IOException cancels its parent and sets
            // _handled to 1, while a CancellationException leaves the parent running.
            if (cause != null && !(cause instanceof CancellationException)) {
                parent.cancelWith(cause);
                CompletedExceptionally.handledUpdater.compareAndSet((CompletedExceptionally) state, 0, 1);
            }
            parent.childDone(this);
        }
        return state;
    }

    private void childDone(CoroutineBase child) {
        Object state;
        synchronized (this) {
            children.remove(child);
            // The parent finishes only if it has begun completing, has no children left and is not
            // yet final.
            if (!completing || !children.isEmpty() || finalState != INCOMPLETE) {
                return;
            }
            state = pending;
            pending = null;
        }
        // The deferred final state is delivered through afterCompletion, because makeCompleting's
        // caller has already returned.
        afterCompletion(finish(state));
    }

    public void afterResume(Object state) {
        afterCompletion(state);
    }

    public abstract void afterCompletion(Object state);

    public abstract void handleOnCompletionException(CoroutineException exception);

    public abstract String cancellationExceptionMessage();

    @Override
    public final Object getKey() {
        return JobKey.INSTANCE;
    }

    @Override
    public void cancel(CancellationException cause) {
        // A null cause is replaced by a CancellationException carrying the subclass's message.
        cancelWith(cause != null ? cause : new CancellationException(cancellationExceptionMessage()));
    }

    /** The first cause wins; children are cancelled with it, then onCancelling runs. */
    final void cancelWith(Throwable cause) {
        ArrayList<CoroutineBase> running;
        synchronized (this) {
            // Later causes are ignored, and so is a cancel that arrives after the job is final.
            if (finalState != INCOMPLETE || cancelCause != null) {
                return;
            }
            cancelCause = cause;
            // Children are copied so that they are cancelled outside this lock.
            running = new ArrayList<>(children);
        }
        for (CoroutineBase child : running) {
            child.cancelWith(cause);
        }
        onCancelling(cause);
    }

    protected void onCancelling(Throwable cause) {
    }

    public final synchronized boolean isActive() {
        // A completing job whose children still run counts as active, until it is either final or
        // cancelled.
        return finalState == INCOMPLETE && cancelCause == null;
    }

    public final synchronized CancellationException getCancellationException() {
        Throwable cause = cancelCause;
        if (cause == null && finalState instanceof CompletedExceptionally) {
            cause = ((CompletedExceptionally) finalState).cause;
        }
        // A cancellation cause is returned as it is; any other cause, or none, is wrapped in a new
        // CancellationException.
        if (cause instanceof CancellationException) {
            return (CancellationException) cause;
        }
        CancellationException exception = new CancellationException(cancellationExceptionMessage());
        exception.initCause(cause);
        return exception;
    }
}
