/*
 * A continuation frame that, on resume, stores the result, sets label's sign bit and re-enters
 * RuntimeSupport.runSuspending with null and itself.
 */
package unnamed;

public final class SuspendingContinuation extends CallResult {
    public DispatchHandle dispatcher;
    public int label;
    public Object result;
    public OneArgFunction owner;

    public SuspendingContinuation(Resumable completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return RuntimeSupport.runSuspending(null, this);
    }
}
