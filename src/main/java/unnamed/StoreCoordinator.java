package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/** Versions the writes of a store used by one process. */
public final class StoreCoordinator {
    public final Holder version = new Holder(0, new AtomicInteger(0));
}
