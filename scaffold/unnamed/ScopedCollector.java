// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public final class ScopedCollector extends CallResult implements Collector {
    public ScopedCollector(Collector downstream, CoroutineContext context) { super(null); }
    public Object emit(Object value, Resumable cont) { throw new UnsupportedOperationException(); }
}
