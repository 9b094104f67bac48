package unnamed;

/** An immutable set of elements, at most one per key. */
public interface CoroutineContext {
    ContextElement get(Object key);

    default CoroutineContext plus(CoroutineContext other) {
        return ExecutionContext.combine(this, other);
    }

    ContextElement[] elements();
}
