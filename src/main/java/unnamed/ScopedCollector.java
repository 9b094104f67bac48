package unnamed;

/**
 * Wraps the downstream collector for a block that emits: emissions must come from the collecting
 * coroutine.
 */
public final class ScopedCollector extends CallResult implements Collector {
    public final Collector downstream;
    public final CoroutineContext collectContext;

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
        return downstream.emit(value, continuation);
    }

    /** Never resumed: an emission hands the emitter's own continuation to the downstream. */
    @Override
    public Object invokeSuspend(Object result) {
        return result;
    }
}
