package unnamed;

/**
 * A suspend lambda. A template (made without a real completion) creates the running instance,
 * bound to a receiver and a completion.
 */
public abstract class CoroutineBlock extends CallResult {
    private final int arity;

    public CoroutineBlock(int arity, Resumable completion) {
        super(completion);
        this.arity = arity;
    }

    public int getArity() {
        return arity;
    }

    public Resumable create(Resumable completion, Object value) {
        throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
    }

    public Object invoke(Object receiver, Object completion) {
        return ((CoroutineBlock) create((Resumable) completion, receiver)).invokeSuspend(UnitValue.INSTANCE);
    }
}
