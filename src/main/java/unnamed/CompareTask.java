/*
 * A two-argument suspend predicate bound to a start state. create binds each element to a fresh
 * copy, and invokeSuspend answers true only for a DataState that is no newer than start.
 */
package unnamed;

/** The data flow's dropWhile predicate: drops data no newer than the state already emitted. */
public final class CompareTask extends CoroutineBlock implements TwoArgFunction {
    public final StoreState start;
    private Object value;

    public CompareTask(StoreState start, Resumable completion) {
        super(2, completion);
        this.start = start;
    }

    @Override
    public Resumable create(Resumable completion, Object value) {
        CompareTask task = new CompareTask(start, completion);
        task.value = value;
        return task;
    }

    @Override
    public Object invokeSuspend(Object result) {
        KtSupport.throwOnFailure(result);
        // Example: with start version 3, an element at version 3 gives true and one at version 4
        // gives false; a non-DataState element, such as a failure, is never dropped.
        return value instanceof DataState && ((DataState) value).version <= start.version;
    }
}
