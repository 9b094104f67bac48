package unnamed;

/**
 * A frame of a suspend function. resumeWith runs its step and hands the outcome on to the
 * completion, walking up through completions that are frames themselves without recursion.
 */
public abstract class CallResult implements Resumable {
    public final Resumable completion;

    private Resumable intercepted;

    public CallResult(Resumable completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public final void resumeWith(Object result) {
        CallResult current = this;
        Object argument = result;
        while (true) {
            Object outcome;
            try {
                outcome = current.invokeSuspend(argument);
                if (outcome == SuspendMarker.COROUTINE_SUSPENDED) {
                    return;
                }
            } catch (Throwable e) {
                outcome = new FailureResult(e);
            }
            current.releaseIntercepted();
            if (!(current.completion instanceof CallResult)) {
                current.completion.resumeWith(outcome);
                return;
            }
            current = (CallResult) current.completion;
            argument = outcome;
        }
    }

    @Override
    public CoroutineContext getContext() {
        return completion.getContext();
    }

    /** This frame as resumed through its context's dispatcher, made once. */
    public Resumable intercepted() {
        if (intercepted == null) {
            DispatchHandle dispatcher = (DispatchHandle) getContext().get(Helpers.INTERCEPTOR_KEY);
            intercepted = dispatcher == null ? this : dispatcher.interceptContinuation(this);
        }
        return intercepted;
    }

    /** Called when the frame is done: a later intercepted() gives ALREADY_COMPLETE, whose resume throws. */
    public void releaseIntercepted() {
        intercepted = CompletedContinuation.ALREADY_COMPLETE;
    }
}
