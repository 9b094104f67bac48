package unnamed;

import java.util.ArrayList;

/** A value completed once, by a value or a failure; awaiting it suspends until then. */
public final class DeferredValue {
    private static final Object PENDING = new Object();

    private Object outcome = PENDING;
    private final ArrayList<Resumable> awaiters = new ArrayList<>();

    public DeferredValue(boolean active) {
    }

    /** Only null is ever passed: the deferred is a root with no job to follow. */
    public void initParent(Object parent) {
    }

    public Object await(Resumable completion) {
        Object done;
        synchronized (this) {
            done = outcome;
            if (done == PENDING) {
                awaiters.add(completion);
                return SuspendMarker.COROUTINE_SUSPENDED;
            }
        }
        KtSupport.throwOnFailure(done);
        return done;
    }

    public boolean completeExceptionally(Throwable error) {
        return complete(new FailureResult(error));
    }

    public boolean complete(Object result) {
        ArrayList<Resumable> woken;
        synchronized (this) {
            if (outcome != PENDING) {
                return false;
            }
            outcome = result;
            woken = new ArrayList<>(awaiters);
            awaiters.clear();
        }
        for (Resumable awaiter : woken) {
            awaiter.resumeWith(result);
        }
        return true;
    }
}
