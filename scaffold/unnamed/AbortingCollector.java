// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public final class AbortingCollector implements Collector {
    public AbortingCollector(TwoArgFunction predicate, Collector downstream) {}
    public Object emit(Object value, Resumable cont) { throw new UnsupportedOperationException(); }
}
