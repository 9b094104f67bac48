package unnamed;

/** Something that runs coroutines in a context. */
public interface Scope {
    CoroutineContext getCoroutineContext();

    default CoroutineContext context() {
        return getCoroutineContext();
    }
}
