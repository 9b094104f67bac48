// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public final class CollectContinuation extends CallResult {
    public int label; public Object result; public PlatformChannelHandler handler; public Collector collector; public ScopedCollector scope;
    public CollectContinuation(PlatformChannelHandler owner, Resumable completion) { super(completion); }
}
