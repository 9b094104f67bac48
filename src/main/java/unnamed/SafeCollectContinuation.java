/*
 * Frame that keeps the label and last result between entries into the takeWhile role.
 */
package unnamed;

/** Frame of PlatformChannelHandler role 11 (takeWhile). */
public final class SafeCollectContinuation extends CallResult {
    public final PlatformChannelHandler owner;
    public int label;
    public Object result;
    public AbortingCollector collector;

    public SafeCollectContinuation(PlatformChannelHandler owner, Resumable completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit marks this as a re-entry of an existing frame, not a fresh call.
        this.label |= Integer.MIN_VALUE;
        return owner.run(null, this);
    }
}
