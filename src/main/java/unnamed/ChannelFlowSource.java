package unnamed;

/** A flow whose producer block sends its values through a channel (channelFlow, callbackFlow). */
public final class ChannelFlowSource implements FlowSource {
    /** Run with the ProducerCoroutine as receiver. */
    public final TwoArgFunction block;
    public final CoroutineContext context;
    public final int capacity;
    public final int overflow;

    public ChannelFlowSource(TwoArgFunction block, CoroutineContext context, int capacity, int overflow) {
        this.block = block;
        this.context = context;
        this.capacity = capacity;
        this.overflow = overflow;
    }

    /** Collects in a scope coroutine that resumes the continuation, perhaps before this returns. */
    @Override
    public Object run(Collector collector, Resumable continuation) {
        AbstractCoroutine scope = new AbstractCoroutine(continuation.getContext(), true) {
            @Override
            public void onCompleted(Object value) {
                continuation.resumeWith(value);
            }

            @Override
            public void onCancelled(Throwable cause, boolean handled) {
                continuation.resumeWith(new FailureResult(cause));
            }
        };
        scope.start(4, scope, new BrowserCallContinuation(collector, this, continuation, 1));
        return SuspendMarker.COROUTINE_SUSPENDED;
    }
}
