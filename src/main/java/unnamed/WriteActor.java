package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/** The single consumer of a store's updates; it runs while messages are pending. */
public final class WriteActor {
    public final Scope scope;
    public final DataStoreCore store;
    public final BufferedChannel channel = new BufferedChannel(Integer.MAX_VALUE);
    public final Holder pending = new Holder(0, new AtomicInteger(0));

    public WriteActor(Scope scope, DataStoreCore store) {
        this.scope = scope;
        this.store = store;
    }
}
