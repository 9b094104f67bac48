package unnamed;

/** A continuation: resumed once with a value, or with a FailureResult. */
public interface Resumable {
    void resumeWith(Object result);

    CoroutineContext getContext();
}
