/*
 * A continuation frame for a DataStoreCore call. Resuming stores the result and re-enters
 * DataStoreCore.run for owner with false.
 */
package unnamed;

public final class SuspendContinuation extends CallResult {
    public DataStoreCore parent;
    public StoreState state;
    public int label;

    public final DataStoreCore owner;
    public Object result;
    public boolean completed;

    public SuspendContinuation(DataStoreCore owner, CallResult completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit keeps the rest of label intact. For example, label 1 becomes
        // Integer.MIN_VALUE + 1.
        this.label |= Integer.MIN_VALUE;
        return DataStoreCore.run(this.owner, false, this);
    }
}
