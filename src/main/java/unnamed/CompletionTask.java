/*
 * Decrements the store's collector count when a data-flow collection ends. The decrement is done
 * under the store's lock so that concurrent changes are not lost. invoke ignores the collector and
 * the cause and runs the body at once.
 */
package unnamed;

/** The data flow's onCompletion action: one collector fewer. */
public final class CompletionTask extends CoroutineBlock {
    public final DataStoreCore store;

    public CompletionTask(DataStoreCore store, Resumable completion) {
        super(3, completion);
        this.store = store;
    }

    public Object invoke(Object collector, Object cause, Object completion) {
        return new CompletionTask(store, (Resumable) completion).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public Object invokeSuspend(Object result) {
        KtSupport.throwOnFailure(result);
        synchronized (store) {
            store.collectors--;
        }
        return UnitValue.INSTANCE;
    }
}
