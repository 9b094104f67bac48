package unnamed;

/** An immutable set of elements, at most one per key. */
public interface CoroutineContext {
    ContextElement get(Object key);

    CoroutineContext plus(CoroutineContext other);

    ContextElement[] elements();
}
