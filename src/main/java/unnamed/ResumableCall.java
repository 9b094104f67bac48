package unnamed;

public final class ResumableCall extends m8 {
    public final SuspendDelegate delegate;
    public Object pendingValue;
    public Object result;
    public int state;
    public ef resultBox;

    public ResumableCall(SuspendDelegate delegate,
            m8 completion) {
        super(completion);
        this.delegate = delegate;
    }

    @Override
    public final Object n(Object result) {
        this.result = result;
        // Sets the top bit of state to mark a resumption, then re-enters the delegate with the
        // stored result.
        this.state |= Integer.MIN_VALUE;
        return delegate.run(null, this);
    }
}
