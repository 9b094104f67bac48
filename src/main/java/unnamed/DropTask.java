package unnamed;

/** Role 2: the data flow's takeWhile predicate, true until the store is closed. */
public final class DropTask extends CoroutineBlock implements TwoArgFunction {
    private Object value;

    public DropTask(int type, Resumable completion) {
        super(2, completion);
    }

    @Override
    public Resumable create(Resumable completion, Object value) {
        DropTask task = new DropTask(2, completion);
        task.value = value;
        return task;
    }

    @Override
    public Object invokeSuspend(Object result) {
        KtSupport.throwOnFailure(result);
        return !(value instanceof FinalState);
    }
}
