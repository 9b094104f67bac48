package unnamed;

/**
 * Role 0 is the data flow's onStart action: the first collector loads the cache. Role 2 reads the
 * store's state.
 */
public final class StoreTask extends CoroutineBlock implements TwoArgFunction, FlowBlock {
    public final DataStoreCore store;
    public final int type;

    public StoreTask(DataStoreCore store, Resumable completion, int type) {
        super(2, completion);
        this.store = store;
        this.type = type;
    }

    @Override
    public Resumable create(Resumable completion, Object value) {
        return new StoreTask(store, completion, type);
    }

    @Override
    public Object runBlock(Collector receiver, Resumable continuation) {
        return invoke(receiver, continuation);
    }

    @Override
    public Object invokeSuspend(Object result) {
        KtSupport.throwOnFailure(result);
        if (type == 2) {
            return store.readState();
        }
        synchronized (store) {
            // A failed read stays in the cache for the data flow to report.
            if (++store.collectors == 1) {
                store.readState();
            }
        }
        return UnitValue.INSTANCE;
    }
}
