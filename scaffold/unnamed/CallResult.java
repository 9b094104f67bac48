// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public abstract class CallResult implements Resumable {
    public final Resumable completion;
    public CallResult(Resumable completion) { this.completion = completion; }
    public CoroutineContext getContext() { throw new UnsupportedOperationException(); }
    public void resumeWith(Object result) { throw new UnsupportedOperationException(); }
    public void releaseIntercepted() { throw new UnsupportedOperationException(); }
}
