package unnamed;

/** Role 2: the data flow's takeWhile predicate, true until the store is closed. */
public final class DropTask extends CoroutineBlock implements TwoArgFunction {
    public final int type;
    private Object value;

    public DropTask(int type, Resumable completion) {
        super(2, completion);
        this.type = type;
    }

    @Override
    public Resumable create(Resumable completion, Object value) {
        DropTask task = new DropTask(type, completion);
        task.value = value;
        return task;
    }

    @Override
    public Object invokeSuspend(Object result) {
        KtSupport.throwOnFailure(result);
        return !(value instanceof FinalState);
    }
}
