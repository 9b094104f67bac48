package unnamed;

/** A DataStore's in-memory state; newer versions win and a closed store stays closed. */
public final class StoreCache {
    public final CacheFlow flow = new CacheFlow(UninitializedState.INSTANCE);

    public StoreState current() {
        return flow.getValue();
    }

    public synchronized StoreState update(StoreState state) {
        StoreState current = flow.getValue();
        boolean take = current instanceof UninitializedState || current instanceof FailedState
                || current instanceof DataState && state.version > current.version;
        if (take) {
            flow.setValue(state);
            return state;
        }
        return current;
    }
}
