package unnamed;

public final class ResumableCall extends CallResult {
    public final SuspendDelegate delegate;
    public Object collector;
    public Object result;
    public int label;
    public ValueRef resultBox;

    public ResumableCall(SuspendDelegate delegate,
            Resumable completion) {
        super(completion);
        this.delegate = delegate;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the top bit of label to mark a resumption, then re-enters the delegate with the
        // stored result.
        this.label |= Integer.MIN_VALUE;
        return delegate.run(null, this);
    }
}
