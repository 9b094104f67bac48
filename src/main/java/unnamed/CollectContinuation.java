/*
 * A suspended frame of PlatformChannelHandler.run. invokeSuspend stores the resumed result, sets
 * the sign bit of label and re-enters run with this frame, whose fields keep the label and the
 * saved locals.
 */
package unnamed;

/** Frame of PlatformChannelHandler role 9 (onStart). */
public final class CollectContinuation extends CallResult {
    public final PlatformChannelHandler owner;
    public int label;
    public Object result;
    public PlatformChannelHandler handler;
    public Collector collector;
    public ScopedCollector scope;

    public CollectContinuation(PlatformChannelHandler owner, Resumable completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return owner.run(null, this);
    }
}
