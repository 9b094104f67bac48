package unnamed;

/** A context holding only itself, under its key. */
public interface ContextElement extends CoroutineContext {
    Object getKey();

    @Override
    default ContextElement get(Object key) {
        return key == getKey() ? this : null;
    }

    @Override
    default ContextElement[] elements() {
        return new ContextElement[] {this};
    }
}
