// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package unnamed;
public final class FilteringCollector implements Collector {
    public FilteringCollector(ValueRef ref, Collector downstream, TwoArgFunction predicate) {}
    public Object emit(Object value, Resumable cont) { throw new UnsupportedOperationException(); }
}
