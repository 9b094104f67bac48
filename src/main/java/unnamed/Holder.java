package unnamed;

/**
 * Roles: 0 a counter (value is an AtomicInteger); 1 a store's data flow (value is the
 * DataStoreCore); 10 the flow of the data held by the states of an upstream flow; 11 the collector
 * of role 10, passing each state's data on to the collector in value.
 */
public final class Holder implements FlowSource, Collector {
    public final int type;
    public Object value;

    public Holder(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public Object run(Collector collector, Resumable continuation) {
        switch (type) {
            case 1:
                return new BrowserCallContinuation((DataStoreCore) value, continuation).invoke(collector, continuation);
            default:
                return ((FlowSource) value).run(new Holder(11, collector), continuation);
        }
    }

    @Override
    public Object emit(Object state, Resumable continuation) {
        if (state instanceof FailedState) {
            throw ResourceUtils.<RuntimeException>rethrow(((FailedState) state).error);
        }
        if (!(state instanceof DataState)) {
            Checks.illegalState("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542");
        }
        return ((Collector) value).emit(((DataState) state).value, continuation);
    }
}
