package unnamed;

/**
 * Wraps the downstream collector for a block that emits: emissions must come from the collecting
 * coroutine. It is itself the continuation the downstream resumes, and passes that on to the
 * emitting caller.
 */
public final class ScopedCollector extends CallResult implements Collector {
    public final Collector downstream;
    public final CoroutineContext collectContext;
    private Resumable caller;

    public ScopedCollector(Collector downstream, CoroutineContext collectContext) {
        super(CompletedContinuation.EMPTY_CONTEXT);
        this.downstream = downstream;
        this.collectContext = collectContext;
    }

    @Override
    public Object emit(Object value, Resumable continuation) {
        if (continuation.getContext().get(JobKey.INSTANCE) != collectContext.get(JobKey.INSTANCE)) {
            throw new IllegalStateException("Flow invariant is violated: emission from another coroutine is detected");
        }
        caller = continuation;
        Object outcome = downstream.emit(value, this);
        if (outcome != SuspendMarker.COROUTINE_SUSPENDED) {
            caller = null;
        }
        return outcome;
    }

    @Override
    public Object invokeSuspend(Object result) {
        Resumable continuation = caller;
        caller = null;
        continuation.resumeWith(result);
        // The EMPTY_CONTEXT completion is never resumed.
        return SuspendMarker.COROUTINE_SUSPENDED;
    }

    @Override
    public CoroutineContext getContext() {
        Resumable continuation = caller;
        return continuation != null ? continuation.getContext() : collectContext;
    }
}
