package unnamed;

/** Receives the values of a flow; emit returns Unit or SuspendMarker.COROUTINE_SUSPENDED. */
public interface Collector {
    Object emit(Object value, Resumable continuation);
}
