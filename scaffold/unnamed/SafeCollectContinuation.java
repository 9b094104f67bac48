// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public final class SafeCollectContinuation extends CallResult {
    public int label; public Object result; public AbortingCollector collector;
    public SafeCollectContinuation(PlatformChannelHandler owner, Resumable completion) { super(completion); }
}
